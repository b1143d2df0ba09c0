// Stand-in for the Paper API: a player's worn and held items, read from the player's inventory.
package org.bukkit.inventory;

import java.util.Arrays;

public class EntityEquipment {
    private final PlayerInventory inventory;

    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    public ItemStack[] getArmorContents() { return inventory.getArmorContents(); }
    public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }
    public ItemStack getItemInOffHand() { return inventory.getItemInOffHand(); }

    public void clear() {
        Arrays.fill(inventory.armor, null);
        inventory.setItem(0, null);
        inventory.offHand = null;
    }
}
