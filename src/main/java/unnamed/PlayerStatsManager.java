/*
 * Keeps one PlayerStats record per player UUID in memory, backed by one YAML file per player under
 * the plugin's playerdata folder. loadStats is the single path into the cache. It returns a cached
 * record, reads the player's file, or creates a new record with the configured start ELO, and it
 * also maintains a lower-cased name-to-UUID index used by findUuidByName. The constructor starts
 * an asynchronous load of every file, and putStats and saveDirty queue asynchronous writes, so
 * both maps are concurrent and writeStats is synchronized. acquireStats starts a session, and the
 * save paths call updateSession before writing.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.brisaTor.aceCombat.AceCombat;

public class PlayerStatsManager implements StatsService {

    private final JavaPlugin plugin;
    private final File playerDataFolder;
    /**
     * Shared between the main thread and async tasks; it holds at most one record per UUID, and
     * every caller gets that same instance.
     */
    private final Map<UUID, PlayerStats> statsByUuid = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased names. Only clearAll removes entries, so a player's earlier name keeps
     * mapping to the same UUID.
     */
    private final Map<String, UUID> uuidByName = new ConcurrentHashMap<>();

    public PlayerStatsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playerDataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!playerDataFolder.exists()) {
            playerDataFolder.mkdirs();
        }
        // Lookups made before this task finishes still succeed, since a cache miss in loadStats
        // reads the file directly.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::loadAllFromDisk);
    }

    public PlayerStats loadStats(UUID uuid, String name) {
        if (uuid == null) {
            return null;
        }

        PlayerStats cached = statsByUuid.get(uuid);
        if (cached != null) {
            // A changed name is added to the index, but this method does not rename the cached
            // record.
            if (name != null && !name.isEmpty() && !name.equals(cached.getName())) {
                uuidByName.put(name.toLowerCase(), uuid);
            }
            return cached;
        }

        File statsFile = getStatsFile(uuid);
        String resolvedName = name;
        if (resolvedName == null || resolvedName.isEmpty()) {
            // Without a name, the server's offline profile is asked; 'unknown' is used when it has
            // none, and that value is never put in the name index.
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
            resolvedName = offlinePlayer.getName() != null ? offlinePlayer.getName() : "unknown";
        }

        if (resolvedName != null && !resolvedName.equals("unknown")) {
            uuidByName.put(resolvedName.toLowerCase(), uuid);
        }

        if (!statsFile.exists()) {
            // A new record is created and written on the calling thread; the start ELO comes from
            // ConfigManager when the plugin is an AceCombat, otherwise it is 1000.
            int defaultElo = 1000;
            if (this.plugin instanceof AceCombat aceCombat) {
                defaultElo = aceCombat.getConfigManager().getStartElo();
            }
            PlayerStats created = new PlayerStats(uuid, resolvedName, defaultElo);
            statsByUuid.put(uuid, created);
            writeStats(created);
            return created;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(statsFile);
            int kills = config.getInt("kills", 0);
            int deaths = config.getInt("deaths", 0);
            int killstreak = config.getInt("killstreak", 0);
            int bestKillstreak = config.getInt("best-killstreak", 0);
            int defaultElo = 1000;
            if (this.plugin instanceof AceCombat aceCombat) {
                defaultElo = aceCombat.getConfigManager().getStartElo();
            }
            // Absent keys fall back per field: a file holding only 'kills: 5' loads as 5 kills, 0
            // deaths and the start ELO.
            int elo = config.getInt("elo", defaultElo);
            long playtime = config.getLong("playtime", 0L);
            // The name stored in the file takes precedence over the one passed in.
            String storedName = config.getString("name", resolvedName);

            PlayerStats loaded = new PlayerStats(uuid, storedName, kills, deaths, killstreak, bestKillstreak, elo, playtime);
            // The startup load and a lookup may read the same file at once; the first record cached wins.
            PlayerStats raced = statsByUuid.putIfAbsent(uuid, loaded);
            if (raced != null) return raced;
            // Only the record that won the race adds its stored name to the index.
            if (storedName != null && !storedName.isEmpty()) {
                uuidByName.put(storedName.toLowerCase(), uuid);
            }
            return loaded;
        } catch (Exception e) {
            // An unreadable file yields a fresh record that is cached but not written here; a
            // later saveAll overwrites the file with it.
            plugin.getLogger().log(Level.SEVERE, "Failed to load stats for " + uuid, e);
            int defaultElo = 1000;
            if (this.plugin instanceof AceCombat aceCombat) {
                defaultElo = aceCombat.getConfigManager().getStartElo();
            }
            PlayerStats fallback = new PlayerStats(uuid, resolvedName, defaultElo);
            PlayerStats raced = statsByUuid.putIfAbsent(uuid, fallback);
            return raced != null ? raced : fallback;
        }
    }

    public PlayerStats acquireStats(UUID uuid, String name) {
        // Returns null for a null UUID, so startSession is called only on real records.
        PlayerStats stats = loadStats(uuid, name);
        if (stats != null) {
            stats.startSession();
        }
        return stats;
    }

    public void putStats(PlayerStats stats) {
        if (stats == null) {
            return;
        }
        // The session is updated and the record re-indexed before the write is queued, and the
        // write is queued whether or not the record is dirty.
        stats.updateSession();
        statsByUuid.put(stats.getUuid(), stats);
        if (stats.getName() != null) {
            uuidByName.put(stats.getName().toLowerCase(), stats.getUuid());
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> writeStats(stats));
    }

    public void saveAll() {
        // Writes run one after another on the calling thread, and dirty flags are left unchanged.
        for (PlayerStats stats : statsByUuid.values()) {
            stats.updateSession();
            writeStats(stats);
        }
    }

    public void saveDirty() {
        for (PlayerStats stats : statsByUuid.values()) {
            stats.updateSession();
            // The flag is cleared before the write is queued; each dirty record gets its own async
            // task.
            if (stats.isDirty()) {
                stats.setDirty(false);
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> writeStats(stats));
            }
        }
    }

    /**
     * Synchronized on the manager, so writes from several async tasks run one at a time. Each call
     * builds a new YAML document and replaces the whole file; an IOException is logged and not
     * rethrown.
     */
    public synchronized void writeStats(PlayerStats stats) {
        if (stats == null) {
            return;
        }

        File statsFile = getStatsFile(stats.getUuid());
        YamlConfiguration config = new YamlConfiguration();
        config.set("name", stats.getName());
        config.set("kills", stats.getKills());
        config.set("deaths", stats.getDeaths());
        config.set("killstreak", stats.getKillstreak());
        config.set("best-killstreak", stats.getBestKillstreak());
        config.set("elo", stats.getElo());
        config.set("playtime", stats.getPlaytime());
        try {
            config.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save stats for " + stats.getUuid(), e);
        }
    }

    public Collection<PlayerStats> getAllStats() {
        // Returns a snapshot of the cache: records added later are not included, but the records
        // in it are the shared instances.
        return List.copyOf(statsByUuid.values());
    }

    public PlayerStats getStats(UUID uuid) {
        // Never a pure cache read: a miss loads the file, or creates and writes one for a UUID
        // that has no file.
        return loadStats(uuid, null);
    }

    public void clearAll() {
        // Both indexes are emptied before the files are deleted; failed deletions are not
        // reported.
        statsByUuid.clear();
        uuidByName.clear();
        File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public UUID findUuidByName(String name) {
        // Lookup order: the name index, an exact online player, a cached offline profile that has
        // played before or is online, then a case-insensitive scan of all offline players. Each
        // hit is stored under the lower-cased, trimmed key.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        String key = name.toLowerCase().trim();
        UUID cached = uuidByName.get(key);
        if (cached != null) {
            return cached;
        }

        Player online = plugin.getServer().getPlayerExact(name);
        if (online != null) {
            uuidByName.put(key, online.getUniqueId());
            return online.getUniqueId();
        }

        OfflinePlayer offlineExact = plugin.getServer().getOfflinePlayerIfCached(name);
        if (offlineExact != null && (offlineExact.hasPlayedBefore() || offlineExact.isOnline())) {
            uuidByName.put(key, offlineExact.getUniqueId());
            return offlineExact.getUniqueId();
        }

        for (OfflinePlayer offlinePlayer : plugin.getServer().getOfflinePlayers()) {
            if (offlinePlayer.getName() != null && offlinePlayer.getName().equalsIgnoreCase(name)) {
                uuidByName.put(key, offlinePlayer.getUniqueId());
                return offlinePlayer.getUniqueId();
            }
        }

        return null;
    }

    private void loadAllFromDisk() {
        File[] files = playerDataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            try {
                // Files are named by UUID; a file such as 'notes.yml' fails UUID.fromString and is
                // skipped without a log entry.
                UUID uuid = UUID.fromString(file.getName().replace(".yml", ""));
                loadStats(uuid, null);
            } catch (Exception ignored) {
            }
        }
    }

    private File getStatsFile(UUID uuid) {
        return new File(playerDataFolder, uuid.toString() + ".yml");
    }
}
