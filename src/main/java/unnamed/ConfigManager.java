/*
 * Loads the plugin's config.yml into typed fields and serves them through getters. The constructor
 * resolves the file and calls loadConfig. loadConfig copies the bundled config.yml out of the jar
 * when none exists on disk, parses the disk copy, attaches the bundled copy as defaults and then
 * runs readSettings. readSettings turns every key into a field, translating '&' colour codes,
 * parsing enum names with a logged fallback and putting built-in lists in place of empty ones, and
 * ends by calling save(). reload() repeats the parse and read steps; getters only return the
 * cached fields.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    /**
     * Owning plugin; supplies the data folder, the bundled config.yml resource and the logger used
     * for warnings and save failures.
     */
    private final JavaPlugin plugin;
    /**
     * Parsed YAML tree; loadConfig and reload each replace it with a fresh object, and save()
     * writes it back to configFile.
     */
    private FileConfiguration config;
    /**
     * Points at config.yml inside the plugin data folder; set once in the constructor and reused
     * by every load, reload and save.
     */
    private File configFile;
    /**
     * Every field from here down is filled only by readSettings; String fields holding
     * player-facing text already have their '&' codes translated, so getters return ready-to-send
     * text.
     */
    private int tagDuration;
    private boolean actionBarEnabled;
    private String actionBarText;
    private boolean useBossBar;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;
    private String bossBarTitle;
    private boolean combatLogoutEnabled;
    private boolean wipeInventoryOnRespawn;
    private String logoutMessage;
    private String broadcastMessage;
    private boolean broadcastEnabled;
    private boolean commandBlockingEnabled;
    private String commandBlockMessage;
    /**
     * Entries keep their leading slash and are stored exactly as read, without colour translation
     * or lower-casing.
     */
    private List<String> commandWhitelist;
    private boolean eloEnabled;
    private int startElo;
    private int kFactor;
    private int minEloChange;
    private int maxEloChange;
    private boolean statsEnabled;
    private String combatStartMessage;
    private String combatEndMessage;
    private String noPermissionMessage;
    private String reloadSuccessMessage;
    private String statsUsageMessage;
    private String statsHeader;
    private String statsKillsMessage;
    private String statsDeathsMessage;
    private String statsKdrMessage;
    private String statsKillstreakMessage;
    private String statsBestKillstreakMessage;
    private String statsEloMessage;
    private String statsPlaytimeMessage;
    private String killsEmoji;
    private String deathsEmoji;
    private String kdrEmoji;
    private String killstreakEmoji;
    private String bestKillstreakEmoji;
    private String eloEmoji;
    private String playtimeEmoji;
    private boolean forcefieldEnabled;
    private Material barrierMaterial;
    private int barrierDuration;
    private int detectionRange;
    private int borderShortcutRange;
    private int wallWidth;
    private int wallHeight;
    private double knockbackForce;
    private int slownessDuration;
    private String forcefieldTitle;
    private String forcefieldActionBar;
    private String punishTitle;
    private String punishActionBar;
    private String exitActionBar;
    private String databaseType;
    private int autoSaveInterval;
    private int checkInterval;
    private double insideRegionDamage;
    private String insideRegionDamageMessage;
    private int cooldownSeconds;
    private String cooldownMessage;
    private boolean deathMessagesEnabled;
    private List<String> withoutKillerMessages;
    private List<String> withKillerMessages;
    private boolean smoothMendingEnabled;
    private String positionNotRankedText;
    private int maxAttackers;
    private int memorySeconds;
    private String gankLimitMessage;
    private boolean gankKnockbackEnabled;
    private double gankKnockbackStrength;
    private boolean gankTitleEnabled;
    private String gankTitleMain;
    private String gankTitleSubtitle;

    /**
     * Loading runs inside the constructor, so getters return populated values as soon as the
     * object exists.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        loadConfig();
    }

    public void loadConfig() {
        // saveResource copies the bundled config.yml only when no file is on disk yet; passing
        // false means an existing file is never overwritten.
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
        }

        // The disk copy supplies the values, so anything the user edited takes precedence over the
        // bundled defaults attached below.
        config = YamlConfiguration.loadConfiguration(configFile);

        // Load defaults from plugin's built-in config
        InputStream defaultStream = plugin.getResource("config.yml");
        // getResource yields null when the jar carries no config.yml; then no defaults are
        // attached and readSettings relies only on its inline fallbacks.
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
            // copyDefaults(true) makes keys that exist only in the bundled file part of the
            // output, so the save() at the end of readSettings adds them to the user's file
            // without changing values already there.
            config.options().copyDefaults(true);
        }

        // Fields are refreshed only after the YAML tree and its defaults are in place; reading
        // them earlier would see an empty tree.
        readSettings();
    }

    /**
     * Reads every setting from config into its field; the second argument of each getter is the
     * value used when the key is absent. The numeric getters also fall back when the value is not
     * a number, so 'tag-duration: 20s' yields 20 and a value of 20.5 is truncated to 20. No range
     * checks are applied to any number.
     */
    private void readSettings() {
        tagDuration = config.getInt("combat.tag-duration", 20);
        actionBarEnabled = config.getBoolean("combat.action-bar.enabled", true);
        // translateAlternateColorCodes replaces '&' followed by a valid colour or format code with
        // the section sign, so the fallback '&c⚔ Combat: %seconds%s' becomes '§c⚔ Combat:
        // %seconds%s'; the %seconds% token is left untouched.
        actionBarText = ChatColor.translateAlternateColorCodes('&',
                config.getString("combat.action-bar.text", "&c⚔ Combat: %seconds%s"));

        useBossBar = config.getBoolean("combat.use-boss-bar", false);
        // Enum names are upper-cased before valueOf, so 'red' in the file resolves to
        // BarColor.RED. A name matching no constant throws IllegalArgumentException, and the catch
        // puts RED in its place with a logged warning instead of aborting the load.
        try {
            bossBarColor = BarColor.valueOf(
                    config.getString("combat.boss-bar.color", "RED").toUpperCase());
        } catch (IllegalArgumentException e) {
            bossBarColor = BarColor.RED;
            plugin.getLogger().warning("Invalid boss bar color in config, using RED.");
        }
        // Same pattern as the colour: 'segmented_6' resolves to SEGMENTED_6, and unknown names
        // fall back to SOLID.
        try {
            bossBarStyle = BarStyle.valueOf(
                    config.getString("combat.boss-bar.style", "SOLID").toUpperCase());
        } catch (IllegalArgumentException e) {
            bossBarStyle = BarStyle.SOLID;
            plugin.getLogger().warning("Invalid boss bar style in config, using SOLID.");
        }
        bossBarTitle = ChatColor.translateAlternateColorCodes('&',
                config.getString("combat.boss-bar.title", "&c⚔ Combat: %seconds%s"));

        combatLogoutEnabled = config.getBoolean("combat-logout.enabled", true);
        // This key lives under security rather than combat-logout, unlike the settings around it.
        wipeInventoryOnRespawn = config.getBoolean("security.wipe-inventory-on-respawn", false);
        logoutMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("combat-logout.logout-message",
                        "&cYou combat logged and died!"));
        broadcastMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("combat-logout.broadcast-message",
                        "&c%player% combat logged and died!"));
        broadcastEnabled = config.getBoolean("combat-logout.broadcast", true);

        commandBlockingEnabled = config.getBoolean("command-blocking.enabled", true);
        commandBlockMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("command-blocking.message",
                        "&cYou cannot use commands while in combat!"));
        // getStringList returns an empty list when the key is missing or holds no list.
        commandWhitelist = config.getStringList("command-blocking.whitelist");
        // An emptied whitelist in the file is treated the same as a missing one, so both yield the
        // seven built-in commands.
        if (commandWhitelist.isEmpty()) {
            commandWhitelist = Arrays.asList("/msg", "/r", "/reply", "/tell", "/whisper",
                    "/teammsg", "/gc");
        }

        // ELO values are taken as read, with no clamping and no check that min-change stays below
        // max-change.
        eloEnabled = config.getBoolean("elo.enabled", true);
        startElo = config.getInt("elo.start-elo", 1000);
        kFactor = config.getInt("elo.k-factor", 32);
        minEloChange = config.getInt("elo.min-change", 1);
        maxEloChange = config.getInt("elo.max-change", 50);

        statsEnabled = config.getBoolean("stats.enabled", true);
        // Emoji strings also pass through colour translation, so a value such as '&6⚔' produces a
        // coloured symbol.
        killsEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.kills", "⚔"));
        deathsEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.deaths", "☠"));
        kdrEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.kdr", "⚖"));
        killstreakEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.killstreak", "\uD83D\uDD25"));
        bestKillstreakEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.best-killstreak", "\uD83C\uDFC6"));
        eloEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.elo", "⚡"));
        playtimeEmoji = ChatColor.translateAlternateColorCodes('&',
                config.getString("stats.gui-emojis.playtime", "⌚"));

        combatStartMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.combat-start",
                        "&c⚔ You are now in combat for %seconds% seconds!"));
        combatEndMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.combat-end", "&a⚔ You are no longer in combat!"));
        noPermissionMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.no-permission",
                        "&cYou don't have permission to use this command!"));
        reloadSuccessMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.reload-success", "&aConfiguration reloaded successfully!"));

        statsUsageMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-command-usage", "&cUsage: /acecombat <reload|stats>"));
        statsHeader = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-header", "&6&l=== Player Stats ==="));
        statsKillsMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-kills", "&eKills: &f%kills%"));
        statsDeathsMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-deaths", "&eDeaths: &f%deaths%"));
        statsKdrMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-kdr", "&eK/D: &f%kdr%"));
        statsKillstreakMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-killstreak", "&eKillstreak: &f%killstreak%"));
        statsBestKillstreakMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-best-killstreak", "&eBest Killstreak: &f%best_killstreak%"));
        statsEloMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-elo", "&eELO: &f%elo%"));
        statsPlaytimeMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("messages.stats-playtime", "&ePlaytime: &f%playtime%"));

        databaseType = config.getString("database.type", "yaml");
        autoSaveInterval = config.getInt("database.auto-save-interval", 60);

        forcefieldEnabled = config.getBoolean("forcefield.enabled", true);
        // The raw name is kept in a local so the warning can echo exactly what the user wrote.
        String materialName = config.getString("forcefield.barrier.material", "RED_STAINED_GLASS");
        try {
            // valueOf needs the exact enum constant: 'red_stained_glass' works after upper-casing,
            // but a namespaced id such as 'minecraft:red_stained_glass' matches nothing and falls
            // back to RED_STAINED_GLASS.
            barrierMaterial = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            barrierMaterial = Material.RED_STAINED_GLASS;
            plugin.getLogger().warning("Invalid barrier material: " + materialName + ". Using RED_STAINED_GLASS.");
        }
        barrierDuration = config.getInt("forcefield.barrier.duration", 10);
        detectionRange = config.getInt("forcefield.barrier.detection-range", 16);
        borderShortcutRange = config.getInt("forcefield.barrier.border-shortcut-range", 10);
        wallWidth = config.getInt("forcefield.barrier.wall-width", 16);
        wallHeight = config.getInt("forcefield.barrier.wall-height", 16);
        // getDouble also accepts whole numbers, so 'knockback-force: 2' reads as 2.0.
        knockbackForce = config.getDouble("forcefield.knockback-force", 2.0);
        slownessDuration = config.getInt("forcefield.slowness-duration", 5);
        forcefieldTitle = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.title", "&c⚠ Region Blocked"));
        forcefieldActionBar = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.action-bar", "&c⚠ Cannot enter this region while in combat!"));
        punishTitle = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.punish-title", "&c⚠ Stop interacting with the barrier!"));
        punishActionBar = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.punish-action-bar", "&c⚠ Stop! You cannot break the barrier!"));
        exitActionBar = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.exit-action-bar", "&c⚠ Cannot leave this region while in combat!"));
        insideRegionDamage = config.getDouble("forcefield.inside-region-damage", 6.0);
        insideRegionDamageMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("forcefield.inside-region-damage-message",
                        "&c⚠ You are taking damage for being inside a restricted region while in combat!"));

        cooldownSeconds = config.getInt("anti-alt-farming.cooldown-seconds", 180);
        cooldownMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("anti-alt-farming.cooldown-message", "&7⏳ Cooldown - No ELO"));

        checkInterval = config.getInt("performance.check-interval", 2);

        deathMessagesEnabled = config.getBoolean("custom-death-messages.enabled", true);
        // Both death-message lists follow the same steps: read the list, put three built-in lines
        // in its place when empty, then translate each entry.
        withKillerMessages = config.getStringList("custom-death-messages.with-killer");
        if (withKillerMessages.isEmpty()) {
            withKillerMessages = Arrays.asList(
                    "&c☠ &f%victim% &7was slain by &f%killer% &7using &e%weapon%",
                    "&c☠ &f%killer% &7obliterated &f%victim% &7with &e%weapon%",
                    "&c☠ &f%victim% &7couldn't survive &f%killer%&7's &e%weapon%"
            );
        }
        // stream().toList() yields an unmodifiable list, so callers of getWithKillerMessages
        // cannot add or remove entries; translation applies to user lines and fallback lines
        // alike.
        withKillerMessages = withKillerMessages.stream()
                .map(s -> ChatColor.translateAlternateColorCodes('&', s))
                .toList();

        withoutKillerMessages = config.getStringList("custom-death-messages.without-killer");
        if (withoutKillerMessages.isEmpty()) {
            withoutKillerMessages = Arrays.asList(
                    "&c☠ &f%victim% &7died of natural causes",
                    "&c☠ &f%victim% &7made a fatal mistake",
                    "&c☠ &f%victim% &7fell into the void"
            );
        }
        // Same conversion as above; the result is likewise unmodifiable.
        withoutKillerMessages = withoutKillerMessages.stream()
                .map(s -> ChatColor.translateAlternateColorCodes('&', s))
                .toList();

        smoothMendingEnabled = config.getBoolean("smooth-mending.enabled", false);
        positionNotRankedText = ChatColor.translateAlternateColorCodes('&',
                config.getString("placeholders.position-not-ranked", "&7—"));

        // Gank limit settings
        maxAttackers = config.getInt("gank-limit.max-attackers", 0);
        // Like maxAttackers, these gank-limit numbers are read without validation, and the %max%
        // token in the message is kept verbatim.
        memorySeconds = config.getInt("gank-limit.memory-seconds", 4);
        gankLimitMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("gank-limit.message",
                        "&c⚠ Gank limit reached! Only %max% players can attack this player at once."));
        gankKnockbackEnabled = config.getBoolean("gank-limit.knockback.enabled", false);
        gankKnockbackStrength = config.getDouble("gank-limit.knockback.strength", 0.3);
        gankTitleEnabled = config.getBoolean("gank-limit.title.enabled", false);
        gankTitleMain = ChatColor.translateAlternateColorCodes('&',
                config.getString("gank-limit.title.main", "&cGank limit reached"));
        gankTitleSubtitle = ChatColor.translateAlternateColorCodes('&',
                config.getString("gank-limit.title.subtitle", "&creached"));

        // Every read ends with a write of config.yml, so constructing the manager or reloading
        // rewrites the file on disk and adds any keys supplied by the bundled defaults.
        save();
    }

    /**
     * Repeats the parse and read steps of loadConfig but skips its existence check, so a deleted
     * config.yml is not copied out of the jar again. Fields are reassigned, so lists or strings
     * that callers obtained from earlier getter calls keep their old values.
     */
    public void reload() {
        config = YamlConfiguration.loadConfiguration(configFile);

        InputStream defaultStream = plugin.getResource("config.yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
            config.options().copyDefaults(true);
        }

        readSettings();
    }

    /**
     * A failure while writing is logged at SEVERE and swallowed, so load and reload continue with
     * the values already read.
     */
    public void save() {
        try {
            config.save(configFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save config.yml!", e);
        }
    }

    /**
     * Getters return the fields cached by the last readSettings and never consult the YAML tree,
     * so edits to config.yml show up only after reload().
     */
    public int getTagDuration() { return tagDuration; }
    public boolean isActionBarEnabled() { return actionBarEnabled; }
    public String getActionBarText() { return actionBarText; }
    public boolean isUseBossBar() { return useBossBar; }
    public BarColor getBossBarColor() { return bossBarColor; }
    public BarStyle getBossBarStyle() { return bossBarStyle; }
    public String getBossBarTitle() { return bossBarTitle; }
    public boolean isCombatLogoutEnabled() { return combatLogoutEnabled; }
    public boolean isWipeInventoryOnRespawn() { return wipeInventoryOnRespawn; }
    public String getBroadcastMessage() { return broadcastMessage; }
    public boolean isBroadcastEnabled() { return broadcastEnabled; }
    public boolean isCommandBlockingEnabled() { return commandBlockingEnabled; }
    public String getCommandBlockMessage() { return commandBlockMessage; }
    /**
     * Returns the stored list itself, not a copy; it is either the list from getStringList or the
     * fixed-size Arrays.asList fallback.
     */
    public List<String> getCommandWhitelist() { return commandWhitelist; }
    public boolean isEloEnabled() { return eloEnabled; }
    public int getStartElo() { return startElo; }
    public int getKFactor() { return kFactor; }
    public int getMinEloChange() { return minEloChange; }
    public int getMaxEloChange() { return maxEloChange; }
    public boolean isStatsEnabled() { return statsEnabled; }
    public String getCombatStartMessage() { return combatStartMessage; }
    public String getCombatEndMessage() { return combatEndMessage; }
    public String getNoPermissionMessage() { return noPermissionMessage; }
    public String getReloadSuccessMessage() { return reloadSuccessMessage; }
    public String getStatsUsageMessage() { return statsUsageMessage; }
    public String getStatsHeader() { return statsHeader; }
    public String getStatsKillsMessage() { return statsKillsMessage; }
    public String getStatsDeathsMessage() { return statsDeathsMessage; }
    public String getStatsKdrMessage() { return statsKdrMessage; }
    public String getStatsKillstreakMessage() { return statsKillstreakMessage; }
    public String getStatsBestKillstreakMessage() { return statsBestKillstreakMessage; }
    public String getStatsEloMessage() { return statsEloMessage; }
    public String getStatsPlaytimeMessage() { return statsPlaytimeMessage; }
    public boolean isForcefieldEnabled() { return forcefieldEnabled; }
    public Material getBarrierMaterial() { return barrierMaterial; }
    public int getDetectionRange() { return detectionRange; }
    public int getBorderShortcutRange() { return borderShortcutRange; }
    public int getWallWidth() { return wallWidth; }
    public int getWallHeight() { return wallHeight; }
    public double getKnockbackForce() { return knockbackForce; }
    public int getSlownessDuration() { return slownessDuration; }
    /**
     * Exposes the text read from the forcefield.action-bar key; the getter name differs from both
     * the field and the key.
     */
    public String getBlockedActionBar() { return forcefieldActionBar; }
    public String getPunishTitle() { return punishTitle; }
    public String getPunishActionBar() { return punishActionBar; }
    public String getExitActionBar() { return exitActionBar; }
    public double getInsideRegionDamage() { return insideRegionDamage; }
    public String getInsideRegionDamageMessage() { return insideRegionDamageMessage; }
    public int getAutoSaveInterval() { return autoSaveInterval; }
    public int getCheckInterval() { return checkInterval; }
    public String getKillsEmoji() { return killsEmoji; }
    public String getDeathsEmoji() { return deathsEmoji; }
    public String getKdrEmoji() { return kdrEmoji; }
    public String getKillstreakEmoji() { return killstreakEmoji; }
    public String getBestKillstreakEmoji() { return bestKillstreakEmoji; }
    public String getEloEmoji() { return eloEmoji; }
    public String getPlaytimeEmoji() { return playtimeEmoji; }
    public int getCooldownSeconds() { return cooldownSeconds; }
    public String getCooldownMessage() { return cooldownMessage; }
    public boolean isDeathMessagesEnabled() { return deathMessagesEnabled; }
    /**
     * Both death-message getters return the unmodifiable lists built in readSettings.
     */
    public List<String> getWithKillerMessages() { return withKillerMessages; }
    public List<String> getWithoutKillerMessages() { return withoutKillerMessages; }
    public boolean isSmoothMendingEnabled() { return smoothMendingEnabled; }
    public String getPositionNotRankedText() { return positionNotRankedText; }
    public int getMaxAttackers() { return maxAttackers; }
    public int getMemorySeconds() { return memorySeconds; }
    public String getGankLimitMessage() { return gankLimitMessage; }
    public boolean isGankKnockbackEnabled() { return gankKnockbackEnabled; }
    public double getGankKnockbackStrength() { return gankKnockbackStrength; }
    public boolean isGankTitleEnabled() { return gankTitleEnabled; }
    public String getGankTitleMain() { return gankTitleMain; }
    public String getGankTitleSubtitle() { return gankTitleSubtitle; }
}
