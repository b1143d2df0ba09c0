/*
 * Wires the combat plugin together. onLoad registers WorldGuard region flags; onEnable then builds
 * the config, combat, stats and ELO managers, registers listeners and commands, and starts the
 * repeating combat ticker and the optional async auto-save. Each collaborator receives this plugin
 * object and reaches the others through its getters, so the managers must exist before the
 * listeners and commands that read them. reloadPluginConfig re-reads settings and replaces the
 * ticker so its period matches the new check interval. onDisable saves stats first, then stops
 * tasks and clears in-memory state.
 */
package org.brisaTor.aceCombat;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import unnamed.AceCombatCommand;
import unnamed.AceCombatPlaceholders;
import unnamed.AttackerLimiter;
import unnamed.BarrierListener;
import unnamed.BarrierManager;
import unnamed.CombatBypassCommand;
import unnamed.CombatLogListener;
import unnamed.CombatManager;
import unnamed.CombatTagCommand;
import unnamed.CombatTicker;
import unnamed.CommandBlocker;
import unnamed.ConfigManager;
import unnamed.EloCalculator;
import unnamed.MendingListener;
import unnamed.MiscListener;
import unnamed.PlayerStatsManager;
import unnamed.RegionFlagHandler;
import unnamed.StatsCommand;
import unnamed.StatsManager;

public final class AceCombat extends JavaPlugin {

    private ConfigManager configManager;
    private CombatManager combatManager;
    private PlayerStatsManager storageManager;
    private StatsManager statsManager;
    private EloCalculator eloCalculator;
    private CombatTicker combatTask;
    private CommandBlocker commandBlocker;
    private RegionFlagHandler worldGuardBridge;
    private BarrierManager forceFieldManager;
    private BarrierListener forceFieldListener;
    private AttackerLimiter gankLimitListener;
    private MendingListener smoothMendingListener;
    private AceCombatPlaceholders placeholderAPIHook;
    /**
     * Set only when the PlaceholderAPI expansion registered successfully; onDisable uses it to
     * decide whether to unregister.
     */
    private boolean placeholderAPIEnabled = false;

    @Override
    public void onLoad() {
        // Created in onLoad rather than onEnable because region flags are registered during the
        // load phase; the same handler is later passed to the force field code.
        worldGuardBridge = new RegionFlagHandler(this);
        if (worldGuardBridge.isWorldGuardActive()) {
            worldGuardBridge.registerFlags();
            if (worldGuardBridge.hasFlagsRegistered()) {
                getLogger().info("WorldGuard custom flags registered (enter-in-combat, exit-in-combat).");
            } else {
                getLogger().warning("WorldGuard found but custom flags could not be registered.");
            }
        }
    }

    @Override
    public void onEnable() {
        long startTime = System.currentTimeMillis();

        // Config manager
        configManager = new ConfigManager(this);
        getLogger().info("Configuration loaded.");

        // Core managers
        combatManager = new CombatManager(configManager);
        storageManager = new PlayerStatsManager(this);
        eloCalculator = new EloCalculator(configManager);
        // StatsManager wraps the storage manager and the ELO calculator, so both must exist before
        // it is constructed.
        statsManager = new StatsManager(storageManager, eloCalculator, configManager, this);

        // Setup force field (auto-detects WorldGuard)
        setupForceField();

        // Event listeners
        PluginManager pm = getServer().getPluginManager();
        // Listeners are registered only after the managers above exist, because their handlers
        // call the plugin getters as soon as events arrive; several instances are kept in fields
        // so reload and the getters return the same objects.
        pm.registerEvents(new CombatLogListener(this), this);
        commandBlocker = new CommandBlocker(this);
        pm.registerEvents(commandBlocker, this);
        pm.registerEvents(new MiscListener(), this);
        smoothMendingListener = new MendingListener(this);
        pm.registerEvents(smoothMendingListener, this);
        gankLimitListener = new AttackerLimiter(this);
        pm.registerEvents(gankLimitListener, this);

        // Command handlers
        registerCommands();

        // Combat tick task
        int checkInterval = configManager.getCheckInterval();
        // The first run waits 20 ticks (one second), then repeats every checkInterval ticks;
        // CombatManager subtracts that same checkInterval from each tag per run, so the two must
        // stay equal.
        combatTask = new CombatTicker(this, combatManager, configManager);
        combatTask.runTaskTimer(this, 20L, checkInterval);

        // Hook PlaceholderAPI if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is only constructed when PlaceholderAPI is present, and any exception
            // is caught so a failing hook leaves the rest of the plugin enabled.
            try {
                placeholderAPIHook = new AceCombatPlaceholders(this);
                if (placeholderAPIHook.register()) {
                    placeholderAPIEnabled = true;
                    getLogger().info("PlaceholderAPI expansion registered successfully!");
                } else {
                    getLogger().warning("Failed to register PlaceholderAPI expansion.");
                }
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Could not register PlaceholderAPI expansion", e);
            }
        }

        // Auto-save
        startAutoSaveTask();

        // Load stats for online players
        if (configManager.isStatsEnabled()) {
            // Players who are already online when the plugin enables fire no join event for this
            // instance, so their stats are loaded here.
            getServer().getOnlinePlayers().forEach(p -> {
                statsManager.loadStats(p.getUniqueId(), p.getName());
            });
        }

        long elapsed = System.currentTimeMillis() - startTime;
        getLogger().info("AceCombat v" + getDescription().getVersion() + " enabled! (" + elapsed + "ms)");
        getLogger().info("Combat system ready for " + Bukkit.getMaxPlayers() + " players.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped partway; stats are saved
        // before the ticker and combat state are torn down.
        if (storageManager != null) {
            storageManager.saveAll();
        }
        if (combatTask != null) {
            combatTask.cancel();
            combatTask.clearBossBars();
        }
        if (forceFieldManager != null) {
            forceFieldManager.clearAll();
        }
        if (combatManager != null) {
            combatManager.clearAll();
        }
        if (placeholderAPIEnabled && placeholderAPIHook != null) {
            placeholderAPIHook.unregister();
        }
        getLogger().info("AceCombat disabled. All data saved.");
    }

    /**
     * Each command name must be declared in plugin.yml, since getCommand returns null otherwise.
     * One object serves as both executor and tab completer for acecombat and stats; combatbypass
     * and combattag get no completer.
     */
    private void registerCommands() {
        // Main command
        AceCombatCommand mainCmd = new AceCombatCommand(this);
        getCommand("acecombat").setExecutor(mainCmd);
        getCommand("acecombat").setTabCompleter(mainCmd);

        // Bypass command
        CombatBypassCommand bypassCmd = new CombatBypassCommand(this);
        getCommand("combatbypass").setExecutor(bypassCmd);

        // Stats command
        StatsCommand statsCmd = new StatsCommand(this);
        getCommand("stats").setExecutor(statsCmd);
        getCommand("stats").setTabCompleter(statsCmd);

        // Tag command
        CombatTagCommand tagCmd = new CombatTagCommand(this);
        getCommand("combattag").setExecutor(tagCmd);
    }

    /**
     * Reloads the plugin configuration without restarting the server.
     */
    public void reloadPluginConfig() {
        // The config is reloaded first so the command blocker, ticker and force field all read the
        // new values.
        configManager.reload();
        commandBlocker.reloadCommands();

        // Restart combat task with new interval
        if (combatTask != null) {
            // The old ticker is cancelled and its boss bars cleared before a new one is scheduled,
            // because a cancelled BukkitRunnable cannot be scheduled again and the check interval
            // may have changed.
            combatTask.cancel();
            combatTask.clearBossBars();
        }
        int checkInterval = configManager.getCheckInterval();
        combatTask = new CombatTicker(this, combatManager, configManager);
        combatTask.runTaskTimer(this, 20L, checkInterval);

        // Refresh forcefield
        setupForceField();

        getLogger().info("Configuration reloaded.");
    }

    /**
     * Sets up the force field system by detecting WorldGuard.
     * Refreshes hooks if already created.
     */
    private void setupForceField() {
        // Create manager only once
        if (forceFieldManager == null) {
            // Only the first call creates the manager, so reloads keep its state.
            forceFieldManager = new BarrierManager(this, configManager, worldGuardBridge);
        }

        // Always refresh hooks
        if (worldGuardBridge != null) {
            worldGuardBridge.refreshHooks();
        }

        // Create listener only if WorldGuard flags are active and not yet created
        if (worldGuardBridge != null && worldGuardBridge.hasFlagsRegistered()) {
            // The null check keeps reloads from registering a second BarrierListener, which would
            // make every event run its handlers twice.
            if (forceFieldListener == null) {
                forceFieldListener = new BarrierListener(this, forceFieldManager, worldGuardBridge, configManager);
                Bukkit.getPluginManager().registerEvents(forceFieldListener, this);
            }
            getLogger().info("WorldGuard found! Forcefield system enabled. " +
                    "Use /rg flag <name> enter-in-combat deny | exit-in-combat deny");
        } else if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            // Reached when WorldGuard is installed but onLoad could not register the flags, so no
            // listener is created and getForceFieldListener stays null.
            getLogger().warning("WorldGuard is installed but custom flags could not be registered.");
        } else {
            getLogger().info("WorldGuard not found. Forcefield disabled. " +
                    "Install WorldGuard for barrier regions.");
        }
    }

    private void startAutoSaveTask() {
        int interval = configManager.getAutoSaveInterval(); // seconds
        // Zero or less disables auto-save. Seconds become ticks, e.g. 300 s gives 6000 ticks for
        // both the first delay and the period; the task runs off the main thread and only asks
        // storage to save dirty entries.
        if (interval > 0) {
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                if (storageManager != null) {
                    storageManager.saveDirty();
                }
            }, 20L * interval, 20L * interval);
            getLogger().info("Auto-save enabled every " + interval + " seconds.");
        }
    }

    // Getters
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public CombatManager getCombatManager() {
        return combatManager;
    }

    /**
     * Replaced on every reload, so callers should fetch it each time rather than keep a reference.
     */
    public CombatTicker getCombatTask() {
        return combatTask;
    }

    public PlayerStatsManager getStorageManager() {
        return storageManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public EloCalculator getEloCalculator() {
        return eloCalculator;
    }

    public RegionFlagHandler getWorldGuardBridge() {
        return worldGuardBridge;
    }

    public BarrierManager getForceFieldManager() {
        return forceFieldManager;
    }

    /**
     * Null unless WorldGuard flags were registered; callers such as CombatLogListener check for
     * null before use.
     */
    public BarrierListener getForceFieldListener() {
        return forceFieldListener;
    }

    public AttackerLimiter getGankLimitListener() {
        return gankLimitListener;
    }

    public MendingListener getSmoothMendingListener() {
        return smoothMendingListener;
    }

    public boolean isPlaceholderAPIEnabled() {
        return placeholderAPIEnabled;
    }
}
