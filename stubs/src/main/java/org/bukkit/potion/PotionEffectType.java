// Stand-in for the Paper API: the potion effect types the plug-in names.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
