/*
 * Tags a named online player in combat by hand for the configured tag duration. Players who have
 * bypass enabled are refused, and the duration is reported to both the sender and the target.
 */
package unnamed;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceCombat.AceCombat;

public class CombatTagCommand implements CommandExecutor {
    private final AceCombat plugin;

    public CombatTagCommand(AceCombat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // The argument count is checked before permission, so a sender without permission who
        // gives no name still sees the usage line.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + "Usage: /combattag <player>");
            return true;
        }

        if (!sender.hasPermission("acecombat.combattag")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return true;
        }

        // Only online players matched by exact name can be tagged; there is no storage lookup
        // here.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found or not online.");
            return true;
        }

        if (plugin.getCombatManager().hasBypass(target.getUniqueId())) {
            sender.sendMessage(ChatColor.RED + target.getName() + " has combat bypass enabled and cannot be tagged.");
            return true;
        }

        plugin.getCombatManager().tagCombat(target.getUniqueId(), null);

        int duration = plugin.getConfigManager().getTagDuration();
        // The plural "s" is added only for more than one: 1 gives "1 second", 5 gives "5 seconds",
        // and 0 gives "0 second".
        String durationText = duration + " second" + (duration > 1 ? "s" : "");

        sender.sendMessage(ChatColor.GREEN + "⚔ " + target.getName() + " is now in combat for " + durationText + "!");

        target.sendMessage(ChatColor.RED + "⚔ You have been tagged in combat for " + durationText + "!");

        return true;
    }
}
