/*
 * Serves /stats. With no subcommand it shows the stats of the sender or of a named player, while
 * "edit" and "clear" change or wipe stored stats through the stats manager. Every path first
 * requires the base stats permission and the config's stats switch, and edit and clear then check
 * their own permissions. Player lookups try online players by exact name and fall back to the
 * storage manager's name lookup, so offline players with stored data can be targeted.
 * openStatsMenu is static and is also called from AceCombatCommand.
 */
package unnamed;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceCombat.AceCombat;

public class StatsCommand implements CommandExecutor, TabCompleter {
    private final AceCombat plugin;

    public StatsCommand(AceCombat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // This base permission gates edit and clear as well, so those need acecombat.stats on top
        // of their own permission.
        if (!sender.hasPermission("acecombat.stats")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return true;
        }
        if (!plugin.getConfigManager().isStatsEnabled()) {
            sender.sendMessage("§cStats are disabled in the configuration.");
            return true;
        }

        // A first argument of "edit" or "clear", in any case, selects a subcommand; any other
        // first argument is read as a player name, so a player named edit or clear cannot be
        // viewed this way.
        if (args.length >= 1 && args[0].equalsIgnoreCase("edit")) {
            return editStats(sender, args);
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("clear")) {
            return clearStats(sender, args);
        }

        return showStats(sender, args);
    }

    private boolean showStats(CommandSender sender, String[] args) {
        PlayerStats stats = null;
        // With a name, the online player is tried first and then storage; a name that yields no
        // stats from either path gets the "not found" message.
        if (args.length >= 1) {
            Player target = org.bukkit.Bukkit.getPlayerExact(args[0]);
            if (target != null) {
                stats = plugin.getStatsManager().getStats(target.getUniqueId());
            } else {
                java.util.UUID uuid = plugin.getStorageManager().findUuidByName(args[0]);
                if (uuid != null)
                    stats = plugin.getStorageManager().getStats(uuid);
            }
            if (stats == null) {
                sender.sendMessage("§cPlayer not found. Make sure the name is correct and they have played before.");
                return true;
            }
        } else {
            // Without a name only a player can view stats, since the console has no stats of its
            // own.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cUsage: /stats [player]");
                return true;
            }
            stats = plugin.getStatsManager().getStats(player.getUniqueId());
            if (stats == null) {
                sender.sendMessage("§cNo stats found for you.");
                return true;
            }
        }

        // Players get the inventory menu; other senders get config text lines with their
        // placeholders filled in.
        if (sender instanceof Player player) {
            openStatsMenu(player, stats, plugin);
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
        return true;
    }

    public static void openStatsMenu(Player viewer, PlayerStats stats, AceCombat plugin) {
        StatsMenuHolder holder = new StatsMenuHolder();
        // Chest inventory of 27 slots, three rows of nine, titled with the config's stats header;
        // the holder is created first and linked afterwards, because createInventory needs the
        // holder as an argument.
        org.bukkit.inventory.Inventory inv = org.bukkit.Bukkit.createInventory(holder, 27, Component.text(plugin.getConfigManager().getStatsHeader()));
        holder.setInventory(inv);

        // A black glass pane named with a single space fills every slot as background; the head
        // placed later overwrites one of them.
        org.bukkit.inventory.ItemStack glass = new org.bukkit.inventory.ItemStack(
                org.bukkit.Material.BLACK_STAINED_GLASS_PANE);
        org.bukkit.inventory.meta.ItemMeta glassMeta = glass.getItemMeta();
        if (glassMeta != null) {
            glassMeta.displayName(Component.text(" "));
            glass.setItemMeta(glassMeta);
        }
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        org.bukkit.inventory.ItemStack head = new org.bukkit.inventory.ItemStack(org.bukkit.Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) head.getItemMeta();
        if (meta != null) {
            // The head is bound to the stats owner's UUID whether or not that player is online.
            meta.setOwningPlayer(org.bukkit.Bukkit.getOfflinePlayer(stats.getUuid()));
            meta.displayName(Component.text("§6§l" + stats.getName()));

            // The lore starts with an empty spacer line, then one line per stat with a color code,
            // the config's emoji for that stat and its value.
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.text(""));
            ConfigManager cfg = plugin.getConfigManager();

            lore.add(Component.text("§a" + cfg.getKillsEmoji() + " Kills: §f" + stats.getKills()));
            lore.add(Component.text("§c" + cfg.getDeathsEmoji() + " Deaths: §f" + stats.getDeaths()));
            lore.add(Component.text("§7" + cfg.getKdrEmoji() + " K/D: §f" + stats.getKdr()));
            lore.add(Component.text("§e" + cfg.getKillstreakEmoji() + " Killstreak: §f" + stats.getKillstreak()));
            lore.add(Component.text("§e" + cfg.getBestKillstreakEmoji() + " Best Streak: §f" + stats.getBestKillstreak()));
            lore.add(Component.text("§b" + cfg.getEloEmoji() + " ELO: §f" + stats.getElo()));
            lore.add(Component.text(
                    "§d" + cfg.getPlaytimeEmoji() + " Playtime: §f" + plugin.getStatsManager().formatDuration(stats.getPlaytime())));

            meta.lore(lore);
            head.setItemMeta(meta);
        }

        // Slot 13 is the middle of the 27 slots, the center of the second row.
        inv.setItem(13, head);
        viewer.openInventory(inv);
    }

    private boolean editStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("acecombat.stats.edit")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return true;
        }
        // Edit needs the subcommand, player, stat, operation and value, which is args[0] through
        // args[4]; extra arguments are ignored.
        if (args.length < 5) {
            sender.sendMessage(
                    "§cUsage: /stats edit <player> <kills|deaths|killstreak|bestkillstreak|elo|playtime> <add|remove|set> <value>");
            return true;
        }

        String targetName = args[1];
        String statName = args[2].toLowerCase();
        String operation = args[3].toLowerCase();
        int value;
        try {
            // Non-numeric text and negative numbers are both rejected, so a decrease is written as
            // "remove 5" rather than a value of "-5"; text beyond the int range also throws
            // NumberFormatException and gets the invalid-number message.
            value = Integer.parseInt(args[4]);
            if (value < 0) {
                sender.sendMessage("§cValue must be a positive number.");
                return true;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid number: " + args[4]);
            return true;
        }

        // Stat and operation were lowercased above, so "KILLS" and "Set" pass these fixed lists.
        if (!java.util.List.of("kills", "deaths", "killstreak", "bestkillstreak", "elo", "playtime")
                .contains(statName)) {
            sender.sendMessage("§cInvalid stat. Valid stats: kills, deaths, killstreak, bestkillstreak, elo, playtime");
            return true;
        }
        if (!java.util.List.of("add", "remove", "set").contains(operation)) {
            sender.sendMessage("§cInvalid operation. Valid operations: add, remove, set");
            return true;
        }

        // The display name stays as typed when the player is offline and takes the online player's
        // exact name otherwise.
        Player target = org.bukkit.Bukkit.getPlayerExact(targetName);
        java.util.UUID uuid;
        String displayName = targetName;
        if (target != null) {
            uuid = target.getUniqueId();
            displayName = target.getName();
        } else {
            uuid = plugin.getStorageManager().findUuidByName(targetName);
            if (uuid == null) {
                sender.sendMessage("§cPlayer not found. Make sure the name is correct and they have played before.");
                return true;
            }
        }

        // modifyStat returning false leads to the "no stats data" message below.
        if (plugin.getStatsManager().modifyStat(uuid, statName, operation, value)) {
            // Maps the operation to a verb for the confirmation, e.g. set on elo with 1200 reads
            // "elo: set to 1200."
            String opVerb = switch (operation) {
                case "add" -> "added";
                case "remove" -> "removed";
                case "set" -> "set to";
                default -> operation;
            };
            sender.sendMessage("§aEdited §e" + displayName + "§a's " + statName + ": " + opVerb + " " + value + ".");
        } else {
            sender.sendMessage("§cCould not edit stats for " + displayName + ". Player has no stats data.");
        }
        return true;
    }

    private boolean clearStats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("acecombat.stats.clear")) {
            sender.sendMessage(plugin.getConfigManager().getNoPermissionMessage());
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /stats clear <player>");
            sender.sendMessage("§c       /stats clear *  (clears ALL players)");
            return true;
        }

        String targetName = args[1];
        // The literal "*" resets every player's stats through resetAll instead of resolving a
        // name.
        if (targetName.equals("*")) {
            plugin.getStatsManager().resetAll();
            sender.sendMessage("§aAll player statistics have been cleared.");
            return true;
        }

        Player target = org.bukkit.Bukkit.getPlayerExact(targetName);
        java.util.UUID uuid;
        String displayName = targetName;
        if (target != null) {
            uuid = target.getUniqueId();
            displayName = target.getName();
        } else {
            uuid = plugin.getStorageManager().findUuidByName(targetName);
            if (uuid == null) {
                sender.sendMessage("§cPlayer not found. Make sure the name is correct and they have played before.");
                return true;
            }
        }

        // Reaching this point means a UUID was found; resetPlayer is called without first checking
        // for existing stats data.
        plugin.getStatsManager().resetPlayer(uuid);
        sender.sendMessage("§aCleared all stats for §e" + displayName + "§a.");
        return true;
    }

    @Override
    public java.util.List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        // Senders without the base stats permission get no suggestions at all.
        if (!sender.hasPermission("acecombat.stats"))
            return java.util.List.of();
        java.util.List<String> completions = new java.util.ArrayList<>();

        // At the first argument, edit and clear are added by permission without prefix filtering,
        // followed by online players whose names start with the typed text.
        if (args.length == 1) {
            if (sender.hasPermission("acecombat.stats.edit"))
                completions.add("edit");
            if (sender.hasPermission("acecombat.stats.clear"))
                completions.add("clear");
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase()))
                    completions.add(player.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("edit")) {
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase()))
                    completions.add(player.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("clear")) {
            // "*" is always offered for clear, unfiltered, alongside matching online names.
            completions.add("*");
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[1].toLowerCase()))
                    completions.add(player.getName());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            // Stat and operation suggestions are filtered by the lowercased prefix typed so far.
            for (String stat : java.util.List.of("kills", "deaths", "killstreak", "bestkillstreak", "elo", "playtime")) {
                if (stat.toLowerCase().startsWith(args[2].toLowerCase()))
                    completions.add(stat);
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("edit")) {
            for (String op : java.util.List.of("add", "remove", "set")) {
                if (op.toLowerCase().startsWith(args[3].toLowerCase()))
                    completions.add(op);
            }
        } else if (args.length == 1 && args[0].equalsIgnoreCase("view")) {
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(args[0].toLowerCase()))
                    completions.add(player.getName());
            }
        }

        return completions;
    }
}
