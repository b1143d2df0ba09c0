// Stand-in for the Paper API: a player acts on a slot of the inventory the player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {
    public InventoryDragEvent(Player player, Inventory inventory, int slot) { super(player, inventory, slot); }
}
