// Stand-in for the Paper API: the meta every item gets; it serves as Damageable and SkullMeta alike.
package org.bukkit.inventory.meta;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;

public class StandInMeta implements Damageable, SkullMeta, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private int damage;
    private Set<Enchantment> enchants = new HashSet<>();
    private OfflinePlayer owningPlayer;

    @Override public void setOwningPlayer(OfflinePlayer owner) { owningPlayer = owner; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : Server.plain(displayName); }
    @Override public List<Component> lore() { return lore; }
    @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public int getDamage() { return damage; }

    @Override
    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public boolean hasDamage() { return damage > 0; }

    @Override public boolean hasEnchant(Enchantment e) { return enchants.contains(e); }
    /**
     * Paper's addEnchant also takes a level and a flag to pass level limits; here an enchantment
     * carries no level.
     */
    @Override public void addEnchant(Enchantment e) { enchants.add(e); }

    @Override public boolean isEmpty() { return displayName == null && lore == null && damage == 0 && enchants.isEmpty() && owningPlayer == null; }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.enchants = new HashSet<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInMeta m && Objects.equals(m.owningPlayer, owningPlayer) && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.damage == damage && m.enchants.equals(enchants);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, damage, enchants, owningPlayer); }
}
