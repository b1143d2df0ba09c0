package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Main;

/**
 * Runs the server stand-in with AceCombat loaded from the class path, the way the start command
 * loads it from plugins/, and drives it with console lines. "wait <ticks>" runs that many ticks at
 * once and lets the async tasks they started finish.
 */
final class ServerHarness {
    final Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    Server server;
    private boolean stopped;

    /** Starts a server in dir; a non-null config is written as plugins/AceCombat/config.yml first. */
    ServerHarness(Path dir, String config) throws Exception {
        this.dir = dir;
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/AceCombat"));
            Files.writeString(dir.resolve("plugins/AceCombat/config.yml"), config);
        }
        start();
    }

    void start() throws Exception {
        server = Main.create(dir.toFile(), out::add);
        stopped = false;
        ClassLoader loader = getClass().getClassLoader();
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            server.loadPlugin(new PluginDescriptionFile(yml), loader);
        }
        server.start();
    }

    /** Runs the lines and returns what the server printed meanwhile. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            if (line.startsWith("wait ")) {
                for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) server.tick();
                server.getScheduler().awaitAsync();
            } else {
                Main.runLine(server, line);
                server.flush();
            }
        }
        return List.copyOf(out.subList(from, out.size()));
    }

    void stop() {
        if (!stopped) server.stop();
        stopped = true;
    }

    void restart() throws Exception {
        stop();
        start();
    }

    Player player(String name) {
        return server.player(name);
    }

    String file(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }
}
