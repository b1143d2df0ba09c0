// Stand-in for WorldGuard: asks what a flag says at a place. DENY in any containing region wins,
// then ALLOW, then the flag's default.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) { this.container = container; }

    public boolean testState(Location location, LocalPlayer player, StateFlag flag) {
        boolean allow = false;
        for (ProtectedCuboidRegion r : container.get(location.world()).getApplicableRegions(location.position()).getRegions()) {
            if (r.getFlag(flag) == StateFlag.State.DENY) return false;
            allow |= r.getFlag(flag) == StateFlag.State.ALLOW;
        }
        return allow || flag.getDefault();
    }
}
