// Stand-in for WorldGuard: the regions of one world.
package com.sk89q.worldguard.protection.managers;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

public class RegionManager {
    private final Map<String, ProtectedCuboidRegion> regions = new ConcurrentHashMap<>();

    public void addRegion(ProtectedCuboidRegion region) { regions.put(region.getId().toLowerCase(), region); }
    public ProtectedCuboidRegion getRegion(String id) { return regions.get(id.toLowerCase()); }

    public ApplicableRegionSet getApplicableRegions(ProtectedCuboidRegion box) { return select(box::intersects); }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 point) { return select(r -> r.contains(point)); }

    /**
     * Plain containment only, ignoring priority, parents and the global region, which WorldGuard's
     * applicable set takes into account.
     */
    private ApplicableRegionSet select(Predicate<ProtectedCuboidRegion> test) {
        Set<ProtectedCuboidRegion> out = new LinkedHashSet<>();
        for (ProtectedCuboidRegion r : regions.values()) if (test.test(r)) out.add(r);
        return new ApplicableRegionSet(out);
    }
}
