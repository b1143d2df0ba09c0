// Stand-in for WorldEdit: converts server locations and worlds to WorldEdit's.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location loc) {
        // Floors to blocks; WorldEdit keeps exact position and rotation.
        return new Location(adapt(loc.getWorld()), BlockVector3.at(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
    }

    public static World adapt(org.bukkit.World world) { return new World(world.getName()); }
}
