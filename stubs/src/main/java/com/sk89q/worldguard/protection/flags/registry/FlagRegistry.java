// Stand-in for WorldGuard: flags by name. A name is taken once, and registration closes when
// WorldGuard enables.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

public class FlagRegistry {
    private final Map<String, Flag> flags = new ConcurrentHashMap<>();
    private boolean initialized;

    public Flag get(String name) { return flags.get(name.toLowerCase()); }

    public void register(Flag flag) {
        if (initialized) throw new IllegalStateException("New flags cannot be registered at this time");
        if (flags.putIfAbsent(flag.getName().toLowerCase(), flag) != null) {
            throw new IllegalArgumentException("A flag already exists by the name " + flag.getName());
        }
    }

    public void setInitialized(boolean initialized) { this.initialized = initialized; }
}
