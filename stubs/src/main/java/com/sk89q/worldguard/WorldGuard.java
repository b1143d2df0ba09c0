// Stand-in for WorldGuard: the flag registry and the region container of the running server.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static WorldGuard instance = new WorldGuard();

    private final FlagRegistry flagRegistry = new FlagRegistry();
    private final Platform platform = new Platform();

    public static final class Platform {
        private final RegionContainer container = new RegionContainer();

        public RegionContainer getRegionContainer() { return container; }
    }

    public static WorldGuard getInstance() { return instance; }

    /** A new server run starts with no flags and no regions. */
    public static void reset() { instance = new WorldGuard(); }

    public FlagRegistry getFlagRegistry() { return flagRegistry; }
    public Platform getPlatform() { return platform; }
}
