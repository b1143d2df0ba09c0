// Stand-in for the Paper API: the enchantments the plug-in names.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment MENDING = new Enchantment("MENDING");

    private final String name;

    private Enchantment(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
