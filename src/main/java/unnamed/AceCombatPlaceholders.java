/*
 * Resolves PlaceholderAPI placeholders under the "acecombat" identifier into text taken from the
 * plugin's stats and combat managers. onRequest lowercases the parameter and tries three shapes in
 * order: the requesting player's own leaderboard position, a leaderboard entry addressed by type,
 * rank and field, and finally a plain stat of the requesting player. Returning null marks the
 * placeholder as unknown, while an empty string is returned when a player is required but absent.
 */
package unnamed;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.brisaTor.aceCombat.AceCombat;

public final class AceCombatPlaceholders extends PlaceholderExpansion {

    private final AceCombat plugin;

    public AceCombatPlaceholders(AceCombat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "acecombat";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        String p = params.toLowerCase();

        // This check must come before the generic top_ branch, otherwise "top_kills_position"
        // would be parsed as a rank entry with no rank number and return null.
        if (p.startsWith("top_") && p.endsWith("_position")) {
            if (player == null) return "";
            // Strips the 4-character "top_" prefix and the 9-character "_position" suffix, so
            // "top_best_killstreak_position" gives the type "best_killstreak".
            String type = p.substring(4, p.length() - 9);
            int rank = plugin.getStatsManager().getRank(type, player.getUniqueId());
            // getRank returns -1 when the player is unranked or stats are disabled, so any
            // non-positive rank shows the configured text.
            return rank > 0 ? String.valueOf(rank) : plugin.getConfigManager().getPositionNotRankedText();
        }

        if (p.startsWith("top_")) {
            String rest = p.substring(4);
            // Splitting from the right keeps types that contain underscores intact:
            // "top_best_killstreak_3_name" gives field "name", rank "3" and type
            // "best_killstreak".
            int idx = rest.lastIndexOf('_');
            if (idx < 0) return null;

            String field = rest.substring(idx + 1);
            String topPart = rest.substring(0, idx);

            int idx2 = topPart.lastIndexOf('_');
            if (idx2 < 0) return null;

            String rankStr = topPart.substring(idx2 + 1);
            String type = topPart.substring(0, idx2);

            int rankPos;
            try {
                rankPos = Integer.parseInt(rankStr);
            } catch (NumberFormatException e) {
                return null;
            }

            PlayerStats stats = plugin.getStatsManager().getPlayerByRank(type, rankPos);
            // An empty slot (a rank below 1, a rank past the list, an unknown type or stats
            // disabled) shows "—" for name and "0" for every other field.
            if (stats == null) return field.equals("name") ? "—" : "0";

            if (field.equals("name")) {
                return stats.getName() != null ? stats.getName() : "Unknown";
            }

            if (field.equals("value")) {
                return switch (type) {
                    case "kills"           -> String.valueOf(stats.getKills());
                    case "deaths"          -> String.valueOf(stats.getDeaths());
                    case "killstreak"      -> String.valueOf(stats.getKillstreak());
                    case "bestkillstreak",
                         "best_killstreak" -> String.valueOf(stats.getBestKillstreak());
                    case "elo"             -> String.valueOf(stats.getElo());
                    case "kdr"             -> String.valueOf(stats.getKdr());
                    // Leaderboard playtime is formatted, while the plain per-player "playtime"
                    // placeholder below returns raw seconds.
                    case "playtime"        -> plugin.getStatsManager().formatDuration(stats.getPlaytime());
                    default                -> "0";
                };
            }

            // Fields other than name and value are treated as unknown.
            return null;
        }

        // Every remaining placeholder reads the requesting player's own data.
        if (player == null) return "";

        return switch (p) {
            case "kills"                          -> String.valueOf(plugin.getStatsManager().getKills(player.getUniqueId()));
            case "deaths"                         -> String.valueOf(plugin.getStatsManager().getDeaths(player.getUniqueId()));
            case "killstreak"                     -> String.valueOf(plugin.getStatsManager().getKillstreak(player.getUniqueId()));
            case "best_killstreak","bestkillstreak" -> String.valueOf(plugin.getStatsManager().getBestKillstreak(player.getUniqueId()));
            case "elo"                            -> String.valueOf(plugin.getStatsManager().getElo(player.getUniqueId()));
            case "kdr"                            -> String.valueOf(plugin.getStatsManager().getKdr(player.getUniqueId()));
            case "combat_time", "combattime"      -> String.valueOf(plugin.getCombatManager().getRemainingSeconds(player.getUniqueId()));
            // Yields the text "true" or "false".
            case "in_combat",   "incombat"        -> String.valueOf(plugin.getCombatManager().isInCombat(player.getUniqueId()));
            case "playtime"                       -> String.valueOf(plugin.getStatsManager().getPlaytime(player.getUniqueId()));
            case "playtime_formatted","playtimeformatted" ->
                plugin.getStatsManager().formatDuration(plugin.getStatsManager().getPlaytime(player.getUniqueId()));
            default -> null;
        };
    }
}
