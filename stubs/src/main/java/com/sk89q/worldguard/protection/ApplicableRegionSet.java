// Stand-in for WorldGuard: the regions that apply to a point or a box.
package com.sk89q.worldguard.protection;

import java.util.Set;

import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

public record ApplicableRegionSet(Set<ProtectedCuboidRegion> getRegions) {}
