/*
 * Repeating task that drives the visible side of combat tags. Each run first asks the combat
 * manager to advance timers and return the players whose tag ran out; those players are told
 * combat ended, and their boss bar and barrier state are dropped. It then updates the action bar
 * and boss bar of every player still tagged. When the plugin is AceCombat with an enabled barrier
 * manager, it also restores barrier blocks every fifth run and applies region damage every tenth
 * run.
 */
package unnamed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.brisaTor.aceCombat.AceCombat;

public class CombatTicker extends BukkitRunnable {

    private final JavaPlugin plugin;
    private final CombatManager tracker;
    private final ConfigManager config;
    /**
     * One boss bar per tagged player UUID, created lazily in updateBossBar and removed through
     * removeBar or clearBossBars.
     */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /**
     * Counts runs of this task; the modulo checks below use it to spread barrier and region work
     * over every fifth and tenth run.
     */
    private int tickCount = 0;

    public CombatTicker(JavaPlugin plugin, CombatManager tracker, ConfigManager config) {
        this.plugin  = plugin;
        this.tracker = tracker;
        this.config  = config;
    }

    @Override
    public void run() {
        tickCount++;

        // Expired tags are processed first, so their end message and bar removal happen before the
        // remaining entries are drawn.
        for (UUID uuid : tracker.tickAndCollectExpired()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.sendActionBar(Component.text(config.getCombatEndMessage()));
                p.sendMessage(config.getCombatEndMessage());
                p.removeMetadata("combat-notified", plugin);

                if (plugin instanceof AceCombat ace) {
                    BarrierListener fl = ace.getForceFieldListener();
                    if (fl != null) fl.forget(p);
                }
            }
            // The bar is removed even when the player is offline, so bars of players who left do
            // not stay in the map.
            removeBar(uuid);
        }

        for (Map.Entry<UUID, CombatManager.CombatEntry> entry : tracker.getEntries().entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null || !p.isOnline()) continue;

            // Ticks become whole seconds rounded up at 20 ticks per second: 35 ticks left gives
            // ceil(1.75) = 2, and 1 tick left still shows 1 rather than 0.
            int secondsLeft = (int) Math.ceil(entry.getValue().getTicksLeft() / 20.0);

            if (config.isActionBarEnabled()) {
                sendTimeActionBar(p, secondsLeft);
            }

            if (config.isUseBossBar()) {
                int totalSeconds = (int) Math.ceil(entry.getValue().getInitialTicks() / 20.0);
                updateBossBar(p, entry.getKey(), secondsLeft, totalSeconds);
            }

            if (plugin instanceof AceCombat ace) {
                BarrierManager ff = ace.getForceFieldManager();
                if (ff != null && ff.isEnabled()) {

                    // Block restore runs on runs 5, 10, 15 and so on; the region damage below runs
                    // on runs 10, 20 and so on.
                    if (tickCount % 5 == 0) {
                        ff.restoreBlocksFor(p);
                    }

                    if (tickCount % 10 == 0) {
                        RegionFlagHandler wg = ace.getWorldGuardBridge();
                        // Damage is applied only when the region bridge exists, has its flags
                        // registered and denies entry at the player's current location, and only
                        // for a configured amount above zero.
                        if (wg != null && wg.hasFlagsRegistered()
                                && wg.isEnterDenied(p, p.getLocation())) {
                            double dmg = config.getInsideRegionDamage();
                            if (dmg > 0) {
                                p.damage(dmg);
                                p.sendMessage(config.getInsideRegionDamageMessage());
                            }
                        }
                    }
                }
            }
        }
    }


    private void sendTimeActionBar(Player player, int secondsLeft) {
        // %seconds% is replaced before %s, because the shorter placeholder would otherwise also
        // match the start of "%seconds%"; %s then becomes "s" for more than one second and empty
        // otherwise.
        String msg = config.getActionBarText()
            .replace("%seconds%", String.valueOf(secondsLeft))
            .replace("%s", secondsLeft > 1 ? "s" : "");
        player.sendActionBar(Component.text(msg));
    }

    private void updateBossBar(Player player, UUID uuid, int secondsLeft, int totalSeconds) {
        BossBar bar = bars.get(uuid);
        if (bar == null) {
            bar = Bukkit.createBossBar(buildBarTitle(secondsLeft),
                    config.getBossBarColor(), config.getBossBarStyle());
            bar.addPlayer(player);
            bars.put(uuid, bar);
        }
        // Progress is the share of the original duration left, e.g. 3 of 10 seconds gives 0.3; a
        // zero total gives 0, and the clamp keeps the value in the 0 to 1 range that boss bars
        // accept.
        double progress = totalSeconds > 0 ? (double) secondsLeft / totalSeconds : 0;
        bar.setProgress(Math.max(0, Math.min(1, progress)));
        bar.setTitle(buildBarTitle(secondsLeft));
    }

    private String buildBarTitle(int secondsLeft) {
        return config.getBossBarTitle()
            .replace("%seconds%", String.valueOf(secondsLeft))
            .replace("%s", secondsLeft > 1 ? "s" : "");
    }

    private void removeBar(UUID uuid) {
        BossBar bar = bars.remove(uuid);
        if (bar != null) bar.removeAll();
    }

    public void removePlayerBar(UUID uuid) { removeBar(uuid); }

    /**
     * Hides every bar from its players and then empties the map.
     */
    public void clearBossBars() {
        for (BossBar bar : bars.values()) bar.removeAll();
        bars.clear();
    }

}
