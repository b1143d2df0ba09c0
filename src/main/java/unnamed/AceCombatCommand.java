/*
 * Handles the /acecombat command. The first argument picks a subcommand: reload and stats are
 * served here, while edit and clear are rebuilt into StatsCommand's argument layout and handed to
 * a fresh instance of it. The stats path here and StatsCommand both open the same inventory menu
 * for players and print config-driven text lines for console senders. Tab completion offers only
 * the subcommands the sender holds a permission for, plus online player names after "stats".
 */
package unnamed;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceCombat.AceCombat;

public class AceCombatCommand implements CommandExecutor, TabCompleter {
    private final AceCombat plugin;

    public AceCombatCommand(AceCombat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // With no arguments the sender gets the stats usage text from the config rather than a
        // stats lookup.
        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().getStatsUsageMessage());
            return true;
        }

        // Subcommand matching is case-insensitive, so "RELOAD" and "reload" take the same branch;
        // anything unmatched falls to the usage message.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "stats" -> handleStats(sender, args);
            case "edit" -> {
                // A new StatsCommand is built per call; it holds only the plugin reference, so no
                // state carries over between invocations.
                StatsCommand statsCmd = new StatsCommand(plugin);
                // The copy keeps the array length and every argument after the first, only
                // rewriting the first word; e.g. /acecombat edit Steve kills add 5 becomes
                // {"edit","Steve","kills","add","5"}, which StatsCommand routes to its edit
                // handler, where its own permission and stats-enabled checks still apply.
                String[] editArgs = new String[args.length];
                editArgs[0] = "edit";
                System.arraycopy(args, 1, editArgs, 1, args.length - 1);
                statsCmd.onCommand(sender, command, label, editArgs);
            }
            case "clear" -> {
                StatsCommand statsCmd = new StatsCommand(plugin);
                // Same rewrite as for edit, e.g. /acecombat clear * becomes {"clear","*"} and
                // reaches the clear-all branch in StatsCommand.
                String[] clearArgs = new String[args.length];
                clearArgs[0] = "clear";
                System.arraycopy(args, 1, clearArgs, 1, args.length - 1);
                statsCmd.onCommand(sender, command, label, clearArgs);
            }
            default -> sender.sendMessage(plugin.getConfigManager().getStatsUsageMessage());
        }
        // Returning true on every path stops Bukkit from printing the command's registered usage
        // string.
        return true;
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("acecombat.reload")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return;
        }
        // The reload runs before the success message is fetched, so that message comes from the
        // freshly loaded config.
        plugin.reloadPluginConfig();
        sender.sendMessage(plugin.getConfigManager().getReloadSuccessMessage());
    }

    private void handleStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("acecombat.stats")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return;
        }
        // The config switch is checked after permission, so a sender without permission sees the
        // no-permission message even when stats are turned off.
        if (!plugin.getConfigManager().isStatsEnabled()) {
            sender.sendMessage("§cStats are disabled in the configuration.");
            return;
        }

        PlayerStats stats = null;
        // A name is looked up first among online players by exact name, then in storage by name,
        // so offline players with stored data can still be shown; a miss on both ends in one "not
        // found" message.
        if (args.length >= 2) {
            Player target = org.bukkit.Bukkit.getPlayerExact(args[1]);
            if (target != null) {
                stats = plugin.getStatsManager().getStats(target.getUniqueId());
            } else {
                java.util.UUID uuid = plugin.getStorageManager().findUuidByName(args[1]);
                if (uuid != null)
                    stats = plugin.getStorageManager().getStats(uuid);
            }
            if (stats == null) {
                sender.sendMessage("§cPlayer not found. Make sure the name is correct and they have played before.");
                return;
            }
        } else {
            // Without a name the sender's own stats are shown, which only works for a player; the
            // console is told to give a name.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cUsage: /acecombat stats <player>");
                return;
            }
            stats = plugin.getStatsManager().getStats(player.getUniqueId());
            if (stats == null) {
                sender.sendMessage("§cNo stats found for you.");
                return;
            }
        }

        // Players get the inventory menu; other senders get one chat line per stat with its
        // placeholder filled in, and playtime is formatted by the stats manager.
        if (sender instanceof Player player) {
            StatsCommand.openStatsMenu(player, stats, plugin);
        } else {
            sender.sendMessage(plugin.getConfigManager().getStatsHeader());
            sender.sendMessage(plugin.getConfigManager().getStatsKillsMessage().replace("%kills%",
                    String.valueOf(stats.getKills())));
            sender.sendMessage(plugin.getConfigManager().getStatsDeathsMessage().replace("%deaths%",
                    String.valueOf(stats.getDeaths())));
            sender.sendMessage(
                    plugin.getConfigManager().getStatsKdrMessage().replace("%kdr%", String.valueOf(stats.getKdr())));
            sender.sendMessage(plugin.getConfigManager().getStatsKillstreakMessage().replace("%killstreak%",
                    String.valueOf(stats.getKillstreak())));
            sender.sendMessage(plugin.getConfigManager().getStatsBestKillstreakMessage().replace("%best_killstreak%",
                    String.valueOf(stats.getBestKillstreak())));
            sender.sendMessage(
                    plugin.getConfigManager().getStatsEloMessage().replace("%elo%", String.valueOf(stats.getElo())));
            sender.sendMessage(plugin.getConfigManager().getStatsPlaytimeMessage().replace("%playtime%",
                    plugin.getStatsManager().formatDuration(stats.getPlaytime())));
        }
    }

    @Override
    public java.util.List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        java.util.List<String> completions = new java.util.ArrayList<>();

        // At the first argument each subcommand is offered only when the sender has its
        // permission; these suggestions are not filtered by what has been typed.
        if (args.length == 1) {
            if (sender.hasPermission("acecombat.reload"))
                completions.add("reload");
            if (sender.hasPermission("acecombat.stats"))
                completions.add("stats");
            if (sender.hasPermission("acecombat.stats.edit"))
                completions.add("edit");
            if (sender.hasPermission("acecombat.stats.clear"))
                completions.add("clear");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase()))
                    completions.add(player.getName());
            }
        }

        return completions;
    }
}
