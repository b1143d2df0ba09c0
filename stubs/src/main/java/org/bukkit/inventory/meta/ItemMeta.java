// Stand-in for the Paper API: an item's name, lore and enchantments; getItemMeta hands out a copy.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
    boolean hasDisplayName();
    String getDisplayName();
    List<Component> lore();
    void lore(List<Component> lore);
    boolean hasEnchant(Enchantment enchantment);
    void addEnchant(Enchantment enchantment);
    boolean isEmpty();
    ItemMeta clone();
}
