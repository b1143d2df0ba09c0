/*
 * Redirects each Mending repair to the most worn mendable piece among armour and both hands. When
 * enabled, it gathers items that have Mending and some damage, and picks the one with the least
 * durability left. If that is not the item already being mended, it cancels the vanilla repair and
 * applies the orb's repair points to the chosen item. The orb is then shrunk to the unused amount
 * or removed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.brisaTor.aceCombat.AceCombat;

/**
 * Redirects Mending repairs. It finds your lowest durability
 * piece and repairs it instead of what was about to be mended.
 * Picks the lowest total durability left.
 */
public class MendingListener implements Listener {

    private final AceCombat plugin;

    public MendingListener(AceCombat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerItemMend(PlayerItemMendEvent event) {
        if (!plugin.getConfigManager().isSmoothMendingEnabled()) return;
        Player player = event.getPlayer();

        // Find the one item with least durability left and repair it instead.
        List<ItemStack> mendable = new ArrayList<>();
        for (ItemStack item : player.getEquipment().getArmorContents()) {
            if (isMendable(item)) mendable.add(item);
        }
        ItemStack mainHand = player.getEquipment().getItemInMainHand();
        if (isMendable(mainHand)) mendable.add(mainHand);
        ItemStack offHand = player.getEquipment().getItemInOffHand();
        if (isMendable(offHand)) mendable.add(offHand);

        if (mendable.isEmpty()) return;

        ItemStack target = null;
        int lowestRemaining = Integer.MAX_VALUE;
        // Ties on remaining durability go to the item with more damage. Example: a helmet with max
        // 363 and damage 300, and a sword with max 1561 and damage 1498, both have 63 left, so the
        // sword wins.
        int highestDamageAmongTies = -1;

        for (ItemStack item : mendable) {
            if (!(item.getItemMeta() instanceof Damageable meta)) continue;
            int max = item.getType().getMaxDurability();
            int current = meta.getDamage();
            int remaining = max - current;

            if (remaining < lowestRemaining) {
                lowestRemaining = remaining;
                highestDamageAmongTies = current;
                target = item;
            } else if (remaining == lowestRemaining && current > highestDamageAmongTies) {
                highestDamageAmongTies = current;
                target = item;
            }
        }

        // When the most worn piece is the one already being mended, the vanilla repair runs
        // unchanged.
        if (target == null || target.equals(event.getItem())) return;

        if (!(target.getItemMeta() instanceof Damageable meta)) return;
        event.setCancelled(true);

        int repairAmount = event.getRepairAmount();
        int currentDamage = meta.getDamage();
        // Repair is capped at the current damage so damage never drops below zero. With damage 5
        // and repair 12, the deduction is 5 and 7 points are left over.
        int deduction = Math.min(currentDamage, repairAmount);

        meta.setDamage(currentDamage - deduction);
        // getItemMeta returns a copy, so the change only takes effect once it is written back.
        target.setItemMeta(meta);

        ExperienceOrb orb = event.getExperienceOrb();
        if (orb != null && orb.isValid()) {
            // Leftover repair goes back to the orb at two points per experience, so 7 becomes 3. A
            // leftover of 1 rounds down to 0, and the orb is removed.
            int leftover = (repairAmount - deduction) / 2;
            if (leftover > 0) {
                orb.setExperience(leftover);
            } else {
                orb.remove();
            }
        }
    }

    private boolean isMendable(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return false;
        if (!item.containsEnchantment(Enchantment.MENDING)) return false;
        if (!item.hasItemMeta()) return false;
        // Only items that actually carry damage qualify, so fully repaired Mending gear is never
        // chosen.
        return item.getItemMeta() instanceof Damageable damageable && damageable.hasDamage() && damageable.getDamage() > 0;
    }
}
