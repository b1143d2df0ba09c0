// Stand-in for the Paper API: a player acts on a slot of the inventory the player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public abstract class InventoryInteractEvent extends CancellableEvent {
    private final Player player;
    private final Inventory inventory;
    private final int slot;

    protected InventoryInteractEvent(Player player, Inventory inventory, int slot) {
        this.player = player;
        this.inventory = inventory;
        this.slot = slot;
    }

    public Player getWhoClicked() { return player; }
    public Inventory getInventory() { return inventory; }
    public int getSlot() { return slot; }
}
