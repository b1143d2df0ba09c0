// Stand-in for the Paper API: the materials the plug-in and the console name, with item durability.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Holds only these materials, unlike Bukkit's enum of every item and block.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, GRASS_BLOCK, BARRIER, GLASS, RED_STAINED_GLASS, ORANGE_STAINED_GLASS, YELLOW_STAINED_GLASS,
    LIGHT_BLUE_STAINED_GLASS, BLACK_STAINED_GLASS, BLACK_STAINED_GLASS_PANE, PLAYER_HEAD,
    DIAMOND_SWORD(1561), IRON_SWORD(250), BOW(384), DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528),
    DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429), IRON_HELMET(165), IRON_CHESTPLATE(240), IRON_LEGGINGS(225),
    IRON_BOOTS(195), ELYTRA(432), SHIELD(336), GOLDEN_APPLE, ARROW, COBBLESTONE;

    private final short maxDurability;

    Material() { this(0); }

    Material(int maxDurability) { this.maxDurability = (short) maxDurability; }

    public short getMaxDurability() { return maxDurability; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public BlockData createBlockData() { return new BlockData(this); }
}
