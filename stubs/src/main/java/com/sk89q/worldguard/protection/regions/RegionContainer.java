// Stand-in for WorldGuard: the region managers of every world.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /**
     * Never null here, unlike WorldGuard for worlds without regions.
     */
    public RegionManager get(World world) { return managers.computeIfAbsent(world.name(), k -> new RegionManager()); }

    public RegionQuery createQuery() { return new RegionQuery(this); }
}
