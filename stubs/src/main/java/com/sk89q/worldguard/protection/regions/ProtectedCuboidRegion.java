// Stand-in for WorldGuard: a box-shaped region with its flags.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class ProtectedCuboidRegion {
    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    /**
     * Holds only state flags; WorldGuard regions also carry other flag types, owners, members,
     * priority and a parent.
     */
    private final Map<StateFlag, StateFlag.State> flags = new ConcurrentHashMap<>();

    public ProtectedCuboidRegion(String id, BlockVector3 a, BlockVector3 b) {
        this.id = id;
        this.min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        this.max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    public String getId() { return id; }
    public BlockVector3 getMinimumPoint() { return min; }
    public BlockVector3 getMaximumPoint() { return max; }
    public StateFlag.State getFlag(StateFlag flag) { return flags.get(flag); }
    public void setFlag(StateFlag flag, StateFlag.State state) { flags.put(flag, state); }

    public boolean contains(BlockVector3 p) {
        return p.x() >= min.x() && p.x() <= max.x() && p.y() >= min.y() && p.y() <= max.y()
                && p.z() >= min.z() && p.z() <= max.z();
    }

    public boolean intersects(ProtectedCuboidRegion o) {
        return min.x() <= o.max.x() && max.x() >= o.min.x() && min.y() <= o.max.y() && max.y() >= o.min.y()
                && min.z() <= o.max.z() && max.z() >= o.min.z();
    }
}
