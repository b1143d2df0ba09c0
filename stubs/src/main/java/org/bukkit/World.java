// Stand-in for the Paper API: a flat world, solid up to GROUND_LEVEL and air above, with every
// chunk loaded. Blocks set by players are kept for the run.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class World {
    public static final int GROUND_LEVEL = 63;

    private final String name;
    private final Map<String, Material> changed = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Material getType(int x, int y, int z) {
        Material m = changed.get(x + "," + y + "," + z);
        if (m != null) return m;
        return y > GROUND_LEVEL ? Material.AIR : y == GROUND_LEVEL ? Material.GRASS_BLOCK : Material.STONE;
    }

    public void setType(int x, int y, int z, Material type) { changed.put(x + "," + y + "," + z, type); }

    public BlockData getBlockData(int x, int y, int z) { return getType(x, y, z).createBlockData(); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public int getHighestBlockYAt(Location location) {
        for (int y = 319; y > GROUND_LEVEL; y--) {
            if (!getType(location.getBlockX(), y, location.getBlockZ()).isAir()) return y;
        }
        return GROUND_LEVEL;
    }

    /**
     * Always true in this stub, whereas Paper reports whether the chunk is actually loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    /**
     * Gives the rule's default, not the world's current value as Paper does.
     */
    public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getDefault(); }

    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND_LEVEL + 1, 0.5); }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[" + name + "] dropped " + Server.describe(item) + " at " + location);
    }
}
