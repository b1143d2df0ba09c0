// Stand-in for the Paper API: a player's 36 storage slots plus armour and off hand; slot 0 is held.
// getStorageContents gives the 36 storage slots, getContents all 41 (storage, armour from boots
// to helmet, off hand); clear empties everything.
package org.bukkit.inventory;

import java.util.Arrays;

public class PlayerInventory extends Inventory {
    final ItemStack[] armor = new ItemStack[4];
    ItemStack offHand;

    public PlayerInventory(InventoryHolder holder) { super(holder, 36, "Inventory"); }

    public ItemStack getItemInMainHand() { return items[0]; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInOffHand(ItemStack item) { offHand = item; }
    public ItemStack[] getArmorContents() { return armor.clone(); }
    public ItemStack[] getStorageContents() { return items.clone(); }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] all = Arrays.copyOf(items, 41);
        System.arraycopy(armor, 0, all, 36, 4);
        all[40] = offHand;
        return all;
    }

    /** Armour slots: 0 boots, 1 leggings, 2 chestplate, 3 helmet. */
    public void setArmor(int slot, ItemStack item) { armor[slot] = item; }

    @Override
    public void clear() {
        super.clear();
        Arrays.fill(armor, null);
        offHand = null;
    }
}
