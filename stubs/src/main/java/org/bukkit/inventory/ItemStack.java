// Stand-in for the Paper API: a stack of items; getItemMeta hands out a copy that setItemMeta
// applies.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /**
     * Paper gives null for air; here every type, air too, gets a fresh empty meta.
     */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        return new StandInMeta();
    }

    public void setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : (StandInMeta) meta.clone(); }
    public boolean containsEnchantment(Enchantment enchantment) { return meta != null && meta.hasEnchant(enchantment); }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount
                && Objects.equals(s.hasItemMeta() ? s.meta : null, hasItemMeta() ? meta : null);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
}
