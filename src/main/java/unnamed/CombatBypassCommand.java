/*
 * Toggles a player's combat bypass through the combat manager. When bypass turns on, any current
 * combat tag is removed straight away, so the player is not left tagged. Only players holding the
 * bypass permission can run it.
 */
package unnamed;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceCombat.AceCombat;

public class CombatBypassCommand implements CommandExecutor {
    private final AceCombat plugin;

    public CombatBypassCommand(AceCombat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        if (!player.hasPermission("acecombat.combatbypass")) {
            player.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return true;
        }

        // toggleBypass returns the state after the toggle, so true means bypass is now on.
        boolean newState = plugin.getCombatManager().toggleBypass(player.getUniqueId());
        if (newState) {
            player.sendMessage(ChatColor.GREEN + "⚔ Combat bypass enabled! You will no longer be tagged in combat.");
            // Untagging after enabling clears a tag that was applied before the toggle.
            plugin.getCombatManager().untagCombat(player.getUniqueId());
        } else {
            player.sendMessage(ChatColor.RED + "⚔ Combat bypass disabled! You will be tagged in combat normally.");
        }

        return true;
    }
}
