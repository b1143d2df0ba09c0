// Stand-in for the Paper API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> data;

    public PluginDescriptionFile(InputStream in) { this(new Yaml().<Map<String, Object>>load(in)); }

    public PluginDescriptionFile(Map<String, Object> data) { this.data = data; }

    /**
     * A missing key gives the text null here, where Paper rejects a plugin.yml lacking name,
     * version or main.
     */
    public String getName() { return String.valueOf(data.get("name")); }
    public String getVersion() { return String.valueOf(data.get("version")); }
    public String getMain() { return String.valueOf(data.get("main")); }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() { return (List<String>) data.getOrDefault("softdepend", List.of()); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) data.getOrDefault("commands", Map.of());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) data.getOrDefault("permissions", Map.of());
    }
}
