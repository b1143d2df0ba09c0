// Stand-in for the Paper API: an experience orb is about to repair a Mending item.
package org.bukkit.event.player;

import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerItemMendEvent extends PlayerEvent {
    private final ItemStack item;
    private final ExperienceOrb orb;
    private final int repairAmount;

    public PlayerItemMendEvent(Player player, ItemStack item, ExperienceOrb orb, int repairAmount) {
        super(player);
        this.item = item;
        this.orb = orb;
        this.repairAmount = repairAmount;
    }

    public ItemStack getItem() { return item; }
    public ExperienceOrb getExperienceOrb() { return orb; }
    public int getRepairAmount() { return repairAmount; }
}
