// Stand-in for PlaceholderAPI: the plug-in named "PlaceholderAPI" on the server stand-in, with the
// registered expansions and the console command "papi parse <player|--null> <text>".
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]+)%");

    /**
     * Expansions sit in one static map emptied on each construction, where PlaceholderAPI keeps
     * them in its plug-in's expansion manager.
     */
    public PlaceholderAPIPlugin() { EXPANSIONS.clear(); }

    /** Replaces each placeholder whose expansion answers; the others stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        OfflinePlayer player = args[1].equals("--null") ? null : getServer().getOfflinePlayerIfCached(args[1]);
        if (player == null && !args[1].equals("--null")) {
            sender.sendMessage("Unknown player: " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
