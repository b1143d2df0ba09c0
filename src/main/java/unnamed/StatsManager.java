package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Business-logic layer for PvP statistics.
 *
 * <ul>
 *   <li>Storage is delegated to {@link StatsService}.</li>
 *   <li>ELO arithmetic is delegated to {@link EloCalculator}.</li>
 *   <li>Ranking lists and maps are kept here and rebuilt async on change.</li>
 *   <li>{@code formatDuration} — pure display logic.</li>
 *   <li>{@code applyOperation} — overflow-safe arithmetic for admin commands.</li>
 * </ul>
 */
public class StatsManager {

    private final StatsService storage;
    private final EloCalculator calculator;
    private final ConfigManager config;
    private final JavaPlugin plugin;

    /**
     * Starts true so a ranking query made before the first rebuild starts can rebuild
     * synchronously.
     */
    private volatile boolean stale = true;
    /**
     * True while a rebuild is pending, so at most one is queued at a time.
     */
    private final AtomicBoolean refreshScheduled = new AtomicBoolean(false);

    private final Map<String, List<PlayerStats>> rankedLists = new ConcurrentHashMap<>();
    private final Map<String, Map<UUID, Integer>> rankMaps = new ConcurrentHashMap<>();

    /**
     * Both best-killstreak spellings are separate keys, so placeholders using either one find a
     * ranking.
     */
    private static final List<String> statKeys = List.of(
            "kills", "deaths", "killstreak", "bestkillstreak",
            "best_killstreak", "elo", "kdr", "playtime"
    );

    public StatsManager(StatsService storage, EloCalculator calculator,
                        ConfigManager config, JavaPlugin plugin) {
        this.storage = storage;
        this.calculator = calculator;
        this.config = config;
        this.plugin = plugin;

        // Initial async rebuild so ranking queries are available immediately
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::rebuildRankings);
    }

    // ─── Ranking infrastructure ──────────────────────────────────────────────

    /**
     * Signals that rankings are out-of-date. Schedules a debounced async rebuild
     * (300 ticks — picks up multiple rapid kill events in a single pass).
     */
    private void markStale() {
        stale = true;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Only the first call in a window schedules a rebuild; later calls just leave stale set.
        if (refreshScheduled.compareAndSet(false, true)) {
            // 300 ticks is about 15 seconds at 20 ticks per second.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                rebuildRankings();
                // Cleared before the stale check so the markStale below can schedule a new pass.
                refreshScheduled.set(false);
                if (stale) markStale(); // another write arrived during rebuild
            }, 300L);
        }
    }

    /**
     * Rebuilds all ranked lists and rank maps from the current store.
     * Time: O(n log n) per key × 8 keys.
     */
    private void rebuildRankings() {
        // Cleared before the copy, so a write made during the rebuild leaves it set for the next pass.
        stale = false;
        // Works on a copy so the sorts below are not affected by later storage changes.
        List<PlayerStats> all = new ArrayList<>(storage.getAllStats());

        for (String key : statKeys) {
            // Each key sorts its own copy; all orders are descending.
            List<PlayerStats> sorted = new ArrayList<>(all);
            switch (key) {
                case "kills" -> sorted.sort((a, b) -> Integer.compare(b.getKills(), a.getKills()));
                case "deaths" -> sorted.sort((a, b) -> Integer.compare(b.getDeaths(), a.getDeaths()));
                case "killstreak" -> sorted.sort((a, b) -> Integer.compare(b.getKillstreak(), a.getKillstreak()));
                case "bestkillstreak", "best_killstreak" -> sorted.sort((a, b) -> Integer.compare(b.getBestKillstreak(), a.getBestKillstreak()));
                case "elo" -> sorted.sort((a, b) -> Integer.compare(b.getElo(), a.getElo()));
                case "kdr" -> sorted.sort((a, b) -> Double.compare(b.getKdr(), a.getKdr()));
                case "playtime" -> sorted.sort((a, b) -> Long.compare(b.getPlaytime(), a.getPlaytime()));
            }
            // Whole lists and maps are replaced, so readers see either the old or the new ranking,
            // never a half-built one.
            rankedLists.put(key, sorted);

            Map<UUID, Integer> rankMap = new HashMap<>(sorted.size() * 2);
            for (int i = 0; i < sorted.size(); i++) {
                // Ranks are 1-based, and ties get distinct consecutive ranks in sorted order.
                rankMap.put(sorted.get(i).getUuid(), i + 1);
            }
            rankMaps.put(key, Collections.unmodifiableMap(rankMap));
        }
    }

    // ─── Player lookup ───────────────────────────────────────────────────────

    /**
     * Acquires a player's stats from storage and starts a session.
     *
     * @param name the player's current name (passed through to storage)
     */
    public PlayerStats loadStats(UUID uuid, String name) {
        // Every load starts a playtime session and schedules a ranking refresh.
        PlayerStats stats = storage.acquireStats(uuid, name);
        if (stats != null) stats.startSession();
        markStale();
        return stats;
    }

    /**
     * Returns the stats for {@code uuid} from storage.
     * Returns {@code null} if {@code uuid} is null or no stats are found.
     */
    public PlayerStats getStats(UUID uuid) {
        if (uuid == null) return null;
        return storage.loadStats(uuid, null);
    }

    // ─── Kill / death recording ──────────────────────────────────────────────

    /**
     * Records a kill between {@code killerId} and {@code victimId}.
     * Updates kill/death counts and ELO for both players.
     */
    public void recordKill(UUID killerId, UUID victimId) {
        if (!config.isStatsEnabled()) return;

        PlayerStats killer = getStats(killerId);
        PlayerStats victim = getStats(victimId);
        // A kill is recorded only when both players have stats; otherwise neither changes.
        if (killer == null || victim == null) return;

        killer.addKill();
        victim.addDeath();

        if (config.isEloEnabled()) {
            // deltas[1] is negative for the victim, and setElo floors the result at 0.
            int[] deltas = calculator.calculateChanges(killer.getElo(), victim.getElo());
            killer.setElo(killer.getElo() + deltas[0]);
            victim.setElo(victim.getElo() + deltas[1]);
        }

        killer.setDirty(true);
        victim.setDirty(true);
        storage.putStats(killer);
        storage.putStats(victim);
        markStale();
    }

    /**
     * Records a death with no killer.
     */
    public void recordDeath(UUID uuid) {
        if (!config.isStatsEnabled()) return;

        PlayerStats stats = getStats(uuid);
        if (stats == null) return;

        stats.addDeath();
        stats.setDirty(true);
        storage.putStats(stats);
        markStale();
    }

    // ─── Stat getters ────────────────────────────────────────────────────────

    public int getKillstreak(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getKillstreak() : 0;
    }
    public int getKills(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getKills() : 0;
    }
    public int getDeaths(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getDeaths() : 0;
    }
    public int getElo(UUID uuid) {
        // An unknown player reports the starting ELO, not 0.
        PlayerStats s = getStats(uuid); return s != null ? s.getElo() : config.getStartElo();
    }
    public int getBestKillstreak(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getBestKillstreak() : 0;
    }
    public double getKdr(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getKdr() : 0.0;
    }
    public long getPlaytime(UUID uuid) {
        PlayerStats s = getStats(uuid); return s != null ? s.getPlaytime() : 0L;
    }

    // ─── Formatting ──────────────────────────────────────────────────────────

    /**
     * Formats {@code seconds} into a human-readable duration.
     * Examples: {@code "42s"}, {@code "1h 23m"}, {@code "2d 5h 15m"}.
     */
    public String formatDuration(long seconds) {
        // Examples: 59 gives "59s" and 3,725 gives "1h 2m". From one hour up, seconds are dropped;
        // 90,061 gives "1d 1h 1m".
        if (seconds < 60) return seconds + "s";
        long m = seconds / 60, s = seconds % 60;
        if (m < 60) return m + "m " + s + "s";
        long h = m / 60; m %= 60;
        if (h < 24) return h + "h " + m + "m";
        long d = h / 24; h %= 24;
        return d + "d " + h + "h " + m + "m";
    }

    // ─── Admin operations ────────────────────────────────────────────────────

    /**
     * Applies an {@code "add"}, {@code "remove"}, or {@code "set"} operation to
     * a single stat for the given player.  Uses {@link Math#addExact} /
     * {@link Math#subtractExact} for overflow protection.
     *
     * @return {@code true} if the stat was found and updated
     */
    public boolean modifyStat(UUID uuid, String stat, String op, int val) {
        if (!config.isStatsEnabled() || uuid == null) return false;

        PlayerStats s = storage.loadStats(uuid, null);
        if (s == null) return false;

        // Only "bestkillstreak" is accepted here, not the underscore form.
        switch (stat.toLowerCase()) {
            case "kills" -> s.setKills(applyOperation(s.getKills(), op, val));
            case "deaths" -> s.setDeaths(applyOperation(s.getDeaths(), op, val));
            case "killstreak" -> s.setKillstreak(applyOperation(s.getKillstreak(), op, val));
            case "bestkillstreak" -> s.setBestKillstreak(applyOperation(s.getBestKillstreak(), op, val));
            case "elo" -> s.setElo(applyOperation(s.getElo(), op, val));
            // Playtime is capped to the int range before the arithmetic, so totals above
            // Integer.MAX_VALUE seconds are reduced to it.
            case "playtime" -> s.setPlaytime(applyOperation((int) Math.min(Integer.MAX_VALUE, s.getPlaytime()), op, val));
            default -> { return false; }
        }

        s.setDirty(true);
        storage.putStats(s);
        markStale();
        return true;
    }

    /**
     * Resets all stats and ELO for a single player to their starting values.
     */
    public boolean resetPlayer(UUID uuid) {
        if (!config.isStatsEnabled() || uuid == null) return false;
        PlayerStats s = storage.loadStats(uuid, null);
        if (s == null) return false;
        s.resetStats(config.getStartElo());
        storage.putStats(s);
        markStale();
        return true;
    }

    /**
     * Resets stats for every known player, then clears storage.
     * Triggers an async ranking rebuild via {@link #markStale()}.
     */
    public void resetAll() {
        if (!config.isStatsEnabled()) return;
        for (PlayerStats s : storage.getAllStats()) {
            s.resetStats(config.getStartElo());
            storage.putStats(s);
        }
        storage.clearAll();

        markStale();
    }

    // ─── Ranking queries ─────────────────────────────────────────────────────

    /**
     * Returns the 1-indexed rank of {@code uuid} for {@code stat} (O(1) lookup).
     * Returns {@code -1} if unranked or stats are disabled.
     */
    public int getRank(String stat, UUID uuid) {
        if (!config.isStatsEnabled() || uuid == null) return -1;
        // Rebuilds synchronously only when nothing has been built yet; otherwise it serves the
        // last rankings even while stale.
        if (stale && rankMaps.isEmpty()) rebuildRankings();
        Map<UUID, Integer> map = rankMaps.get(stat.toLowerCase());
        if (map == null) return -1;
        Integer r = map.get(uuid);
        return r != null ? r : -1;
    }

    /**
     * Returns the {@link PlayerStats} at the given 1-indexed rank for {@code stat}.
     * Returns {@code null} if out of range or stats are disabled.
     */
    public PlayerStats getPlayerByRank(String stat, int rank) {
        if (rank < 1 || !config.isStatsEnabled()) return null;
        if (stale && rankedLists.isEmpty()) rebuildRankings();
        List<PlayerStats> list = rankedLists.get(stat.toLowerCase());
        if (list == null) return null;
        // Rank 1 maps to index 0; a rank past the end returns null.
        return rank - 1 < list.size() ? list.get(rank - 1) : null;
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    /**
     * Applies an arithmetic operation with overflow / underflow protection.
     * Uses {@link Math#addExact} so overflow throws instead of silently wrapping.
     */
    private int applyOperation(int current, String op, int val) {
        try {
            return switch (op.toLowerCase()) {
                // Both add and remove results are floored at 0.
                case "add" -> Math.max(0,               Math.addExact(current, val));
                case "remove" -> Math.max(0,               Math.subtractExact(current, val));
                case "set" -> Math.max(0, val);
                default -> current; // unknown op — no-op, do not corrupt stats
            };
        } catch (ArithmeticException e) {
            // Overflow on "add" clamps to MAX; underflow on "remove" clamps to 0
            return op.equalsIgnoreCase("add") ? Integer.MAX_VALUE : 0;
        }
    }

}
