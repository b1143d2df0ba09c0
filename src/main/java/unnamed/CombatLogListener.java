/*
 * Turns damage, death, quit, join and respawn events into combat tags, stats and penalties. A
 * player hit by another player or that player's projectile is tagged in CombatManager. Quitting
 * while tagged drops the player's items, kills them, credits the opponent and persists their UUID
 * in combatlog.yml, so the next join or respawn wipes any inventory that comes back. Deaths fall
 * back to the tagged opponent as killer, skip stats for repeat kills within the cooldown, and
 * broadcast a random death message. The quit and death handlers cooperate through combat-logged
 * metadata set before the forced death.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.brisaTor.aceCombat.AceCombat;

public class CombatLogListener implements Listener {

    final AceCombat plugin;
    /**
     * Gank memory: killer UUID -> (victim UUID -> timestamp of last kill).
     * Stored in ms epoch. Pure memory — not persisted.
     */
    private final Map<UUID, Map<UUID, Long>> lastKillTimes = new HashMap<>();
    /**
     * UUIDs that logged out in combat and have not rejoined or respawned since; mirrored to
     * combatlog.yml on every change so the penalty survives a restart.
     */
    private final Set<UUID> combatLoggedIds = ConcurrentHashMap.newKeySet();
    /**
     * Holds a UUID while its post-join inventory wipe is still repeating; added in onPlayerJoin
     * and removed when that task stops.
     */
    final Set<UUID> joinCleanupIds = ConcurrentHashMap.newKeySet();
    private final File logFile;

    public CombatLogListener(AceCombat plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "combatlog.yml");
        // Loaded in the constructor so marks from a previous run are known before the first join
        // event.
        loadCombatLog();
    }

    /**
     * MONITOR with ignoreCancelled means tagging only follows hits that no other handler
     * cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim))
            return;

        // The attacker is either the damager itself or the player who shot the projectile; damage
        // from mobs, dispensers or any other non-player source returns early.
        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj) {
            if (proj.getShooter() instanceof Player shooter) {
                attacker = shooter;
            }
        }
        if (attacker == null)
            return;
        if (attacker.equals(victim))
            return; // Self-damage

        // Both sides are tagged with each other as opponent, and every hit replaces the entries
        // with fresh full-length timers.
        plugin.getCombatManager().tagCombat(victim.getUniqueId(), attacker.getUniqueId());
        plugin.getCombatManager().tagCombat(attacker.getUniqueId(), victim.getUniqueId());

        // Runs after tagging, so both players are already tagged when enforcement is checked.
        if (plugin.getForceFieldListener() != null) {
            plugin.getForceFieldListener().enforce(victim);
            plugin.getForceFieldListener().enforce(attacker);
        }

        int seconds = plugin.getConfigManager().getTagDuration();
        // %seconds% must be replaced before %s, because %s is a prefix of %seconds% and replacing
        // it first would leave seconds% behind. A 1-second tag drops the plural s; 15 seconds
        // gives s.
        String startMsg = plugin.getConfigManager().getCombatStartMessage()
                .replace("%seconds%", String.valueOf(seconds))
                .replace("%s", seconds > 1 ? "s" : "");

        // The combat-notified flag limits the start message to once per fight; this class removes
        // it on death and on quit.
        if (!victim.hasMetadata("combat-notified")) {
            victim.sendMessage(startMsg);
            victim.setMetadata("combat-notified", new FixedMetadataValue(plugin, true));
        }
        if (!attacker.hasMetadata("combat-notified")) {
            attacker.sendMessage(startMsg);
            attacker.setMetadata("combat-notified", new FixedMetadataValue(plugin, true));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Vanilla getKiller is null for deaths without a recent player hit, such as a fall; a
        // tagged victim's stored opponent is used instead, or killer stays null when that player
        // is offline.
        Player killer = victim.getKiller();

        if (killer == null && plugin.getCombatManager().isInCombat(victim.getUniqueId())) {
            UUID opponent = plugin.getCombatManager().getOpponent(victim.getUniqueId());
            if (opponent != null)
                killer = plugin.getServer().getPlayer(opponent);
        }

        // Combat-logged victim
        if (victim.hasMetadata("combat-logged")) {
            // Reached from the forced death in onPlayerQuit, which sets combat-logged first; the
            // message is blanked and the handler returns before untagging or stats, because the
            // quit handler records those itself.
            event.deathMessage(Component.empty());
            clearInventory(victim);
            // The mark is only persisted when no newer session of the same UUID is online, so a
            // player who has already reconnected is not marked for another wipe.
            if (!isLoggedInElsewhere(victim))
                markCombatLogged(victim.getUniqueId());
            victim.removeMetadata("combat-logged", plugin);
            return;
        }

        // Normal death
        if (plugin.getConfigManager().isDeathMessagesEnabled()) {
            // With custom messages on, the vanilla message is blanked and replaced by the
            // broadcast built below.
            event.deathMessage(Component.empty());
        }
        plugin.getCombatManager().untagCombat(victim.getUniqueId());
        victim.removeMetadata("combat-notified", plugin);
        if (plugin.getForceFieldListener() != null)
            plugin.getForceFieldListener().forget(victim);

        // Gank resistance check
        boolean isGank = false;
        // A kill inside the cooldown for the same pair counts as a gank: no kill, death or ELO is
        // recorded for either side, and the timestamp is not refreshed, so the window keeps
        // running from the last counted kill.
        if (killer != null) {
            isGank = isGankLimited(killer.getUniqueId(), victim.getUniqueId());
        }

        // ELO stats & ELO tracking
        int killerEloGain = 0;
        int victimEloLoss = 0;
        if (killer != null && plugin.getConfigManager().isStatsEnabled() && !isGank) {
            // The ELO change is measured by reading both ratings before and after recordKill, e.g.
            // killer 1000 to 1016 gives +16 and victim 1000 to 984 gives -16.
            int kBefore = plugin.getStatsManager().getElo(killer.getUniqueId());
            int vBefore = plugin.getStatsManager().getElo(victim.getUniqueId());
            plugin.getStatsManager().recordKill(killer.getUniqueId(), victim.getUniqueId());
            int kAfter = plugin.getStatsManager().getElo(killer.getUniqueId());
            int vAfter = plugin.getStatsManager().getElo(victim.getUniqueId());
            killerEloGain = kAfter - kBefore;
            victimEloLoss = vAfter - vBefore;
            recordKill(killer.getUniqueId(), victim.getUniqueId());
        }
        // Without any killer, only a death is recorded.
        if (killer == null && plugin.getConfigManager().isStatsEnabled()) {
            plugin.getStatsManager().recordDeath(victim.getUniqueId());
        }

        // Kill message
        if (plugin.getConfigManager().isDeathMessagesEnabled()) {
            // Respects the world's showDeathMessages game rule; a null value is treated as
            // enabled.
            Boolean gameruleVal = victim.getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES);
            if (gameruleVal == null || gameruleVal) {
                String deathMsg = buildDeathMessage(victim, killer);
                // buildDeathMessage returns null when the matching list is empty or missing, and
                // then nothing is broadcast.
                if (deathMsg != null) {
                    // hasElo needs a nonzero gain, so a kill that moved no rating shows no suffix.
                    boolean hasElo = killer != null && plugin.getConfigManager().isStatsEnabled()
                            && plugin.getConfigManager().isEloEnabled() && killerEloGain != 0;
                    boolean isGankVictim = killer != null && isGank && plugin.getConfigManager().isStatsEnabled()
                            && plugin.getConfigManager().getCooldownSeconds() > 0;
                    String cooldownMsg = "";
                    if (isGankVictim) {
                        String ganked = plugin.getConfigManager().getCooldownMessage();
                        if (ganked != null && !ganked.isEmpty()) {
                            cooldownMsg = " \u00a77(" + ganked + "\u00a77)";
                        }
                    }
                    // Send to all online players
                    for (Player p : plugin.getServer().getOnlinePlayers()) {
                        // The cooldown note goes to every player and takes priority over the ELO
                        // suffix; otherwise only the killer sees the gain with a plus sign, and
                        // only the victim sees their change, whose minus sign comes from the
                        // number itself.
                        String extra = cooldownMsg;
                        if (extra.isEmpty() && hasElo && p.equals(killer)) {
                            extra = " \u00a77(+" + killerEloGain + " ELO)";
                        } else if (extra.isEmpty() && hasElo && p.equals(victim)) {
                            extra = " \u00a77(" + victimEloLoss + " ELO)";
                        }
                        p.sendMessage(deathMsg + extra);
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Runs at MONITOR so other quit handlers have finished; the penalty needs combat logout
        // enabled and an active tag.
        if (plugin.getConfigManager().isCombatLogoutEnabled()
                && plugin.getCombatManager().isInCombat(player.getUniqueId())) {

            // Read before anything below untags the player.
            UUID opponentId = plugin.getCombatManager().getOpponent(player.getUniqueId());
            // Set before setHealth(0) so the death event that follows takes the combat-logged
            // branch in onPlayerDeath.
            player.setMetadata("combat-logged", new FixedMetadataValue(plugin, true));

            if (!isLoggedInElsewhere(player)) {
                markCombatLogged(player.getUniqueId());
            }

            // Items are dropped at the logout spot and the emptied inventory is saved before the
            // kill, so the stored player file no longer holds them.
            dropInventory(player);
            savePlayerData(player);
            player.setHealth(0);

            // Message
            if (plugin.getConfigManager().isBroadcastEnabled()) {
                String msg = plugin.getConfigManager().getBroadcastMessage()
                        .replace("%player%", player.getName());
                plugin.getServer().broadcast(Component.text(msg));
            } else if (opponentId != null) {
                // With broadcast off, only the opponent, if online, gets the same message.
                Player opponent = plugin.getServer().getPlayer(opponentId);
                if (opponent != null && opponent.isOnline()) {
                    opponent.sendMessage(plugin.getConfigManager().getBroadcastMessage()
                            .replace("%player%", player.getName()));
                }
            }

            // Count combat log as a death
            if (plugin.getCombatManager().isInCombat(player.getUniqueId())) {
                if (plugin.getConfigManager().isStatsEnabled()) {
                    // A known opponent is credited with a kill unless the pair is within the gank
                    // cooldown, in which case nothing is recorded; with no opponent, only a death
                    // counts.
                    if (opponentId != null) {
                        // Gank check for combat logs
                        if (!isGankLimited(opponentId, player.getUniqueId())) {
                            plugin.getStatsManager().recordKill(opponentId, player.getUniqueId());
                            recordKill(opponentId, player.getUniqueId());
                        }
                    } else {
                        plugin.getStatsManager().recordDeath(player.getUniqueId());
                    }
                }
                // Boss bar, force-field memory and tag are all removed so nothing of this fight
                // remains for the offline player.
                if (plugin.getCombatTask() != null) {
                    plugin.getCombatTask().removePlayerBar(player.getUniqueId());
                }
                if (plugin.getForceFieldListener() != null) {
                    plugin.getForceFieldListener().forget(player);
                }
                plugin.getCombatManager().untagCombat(player.getUniqueId());
            }
        }

        player.removeMetadata("combat-notified", plugin);

        // Runs for every quit, tagged or not: the session is closed and the stats object handed to
        // storage.
        if (plugin.getConfigManager().isStatsEnabled()) {
            PlayerStats stats = plugin.getStatsManager().getStats(player.getUniqueId());
            if (stats != null) {
                stats.endSession();
                plugin.getStorageManager().putStats(stats);
            }
        }
    }

    /**
     * LOWEST runs before other join handlers, so they already see the wiped inventory.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // unmarkCombatLogged comes first in the || so the persisted mark is always consumed, even
        // when the player is also still tagged.
        boolean shouldCleanup = unmarkCombatLogged(uuid)
                || (plugin.getConfigManager().isCombatLogoutEnabled()
                        && plugin.getCombatManager().isInCombat(uuid));

        if (shouldCleanup) {
            clearInventory(player);
            savePlayerData(player);

            // Keep wiping the inventory for the next five ticks, then save once more.
            joinCleanupIds.add(uuid);
            // Starts one tick later and runs each tick: ticks 1 to 5 clear the inventory, tick 5
            // also saves, and tick 6 or a departed player ends the task and releases
            // joinCleanupIds.
            new BukkitRunnable() {
                private int ticks = 0;

                @Override
                public void run() {
                    ticks++;
                    Player p = plugin.getServer().getPlayer(uuid);
                    if (ticks > 5 || p == null || !p.isOnline()) {
                        joinCleanupIds.remove(uuid);
                        cancel();
                        return;
                    }
                    clearInventory(p);
                    if (ticks == 5) {
                        savePlayerData(p);
                    }
                }
            }.runTaskTimer(plugin, 1L, 1L);
        }

        if (plugin.getConfigManager().isStatsEnabled()) {
            // Stats are loaded on every join, wiped or not.
            plugin.getStatsManager().loadStats(uuid, player.getName());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Because of short-circuit order, the persisted mark is consumed here only when respawn
        // wiping is off; with it on, the wipe happens anyway and the mark stays until the next
        // join.
        if (plugin.getConfigManager().isWipeInventoryOnRespawn()
                || unmarkCombatLogged(player.getUniqueId())
                || (plugin.getConfigManager().isCombatLogoutEnabled()
                        && plugin.getCombatManager().isInCombat(player.getUniqueId()))) {
            clearInventory(player);
            savePlayerData(player);
        }
    }

    /**
     * Malformed UUID strings are skipped one by one; any other failure is logged and keeps
     * whatever was read so far.
     */
    private void loadCombatLog() {
        try {
            if (logFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(logFile);
                for (String uuidString : config.getStringList("uuids")) {
                    try {
                        combatLoggedIds.add(UUID.fromString(uuidString));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not load combatlog.yml", e);
        }
    }

    /**
     * Rewrites the whole list under uuids each time; a write failure is logged and the in-memory
     * set is left unchanged.
     */
    private void saveCombatLog() {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.set("uuids", combatLoggedIds.stream()
                    .map(UUID::toString)
                    .toList());
            config.save(logFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save combatlog.yml", e);
        }
    }

    private void markCombatLogged(UUID uuid) {
        combatLoggedIds.add(uuid);
        saveCombatLog();
    }

    /**
     * Returns whether a mark existed and only touches the file when one was removed, so callers
     * can use the result as the wipe decision.
     */
    private boolean unmarkCombatLogged(UUID uuid) {
        boolean removed = combatLoggedIds.remove(uuid);
        if (removed) {
            saveCombatLog();
        }
        return removed;
    }

    /**
     * The server's current Player for this UUID differs from the given object only when a newer
     * session of the same account is online.
     */
    private boolean isLoggedInElsewhere(Player player) {
        Player active = plugin.getServer().getPlayer(player.getUniqueId());
        return active != null && !active.equals(player);
    }

    /**
     * Clears storage slots and worn equipment; used by the join, respawn and combat-logged death
     * paths.
     */
    void clearInventory(Player player) {
        player.getInventory().clear();
        player.getEquipment().clear();
    }

    /**
     * Writes the player's current state to disk right away, so a wipe is stored even if the server
     * stops before a regular save; failures are logged, not thrown.
     */
    void savePlayerData(Player player) {
        try {
            player.saveData();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not save player data for " + player.getName(), e);
        }
    }

    /**
     * getStorageContents covers only the main slots, so armor and off-hand are dropped separately;
     * the finally block clears everything even if a drop throws, so no item stays in the inventory
     * to drop again at death.
     */
    private void dropInventory(Player player) {
        World world = player.getWorld();
        Location dropLocation = player.getLocation();
        try {
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item == null || item.getType().isAir()) {
                    continue;
                }
                world.dropItemNaturally(dropLocation, item);
            }
            for (ItemStack armor : player.getEquipment().getArmorContents()) {
                if (armor != null && !armor.getType().isAir()) {
                    world.dropItemNaturally(dropLocation, armor);
                }
            }
            ItemStack offHand = player.getInventory().getItemInOffHand();
            if (offHand != null && !offHand.getType().isAir()) {
                world.dropItemNaturally(dropLocation, offHand);
            }
        } finally {
            player.getInventory().clear();
            player.getEquipment().clear();
        }
    }

    // ------------------- Gank Resistance (pure memory) -------------------

    private boolean isGankLimited(UUID killerId, UUID victimId) {
        int cooldownSeconds = plugin.getConfigManager().getCooldownSeconds();
        // A cooldown of zero or less turns the check off.
        if (cooldownSeconds <= 0)
            return false;
        long now = System.currentTimeMillis();
        long cooldownMs = cooldownSeconds * 1000L;

        Map<UUID, Long> victims = lastKillTimes.get(killerId);
        if (victims == null)
            return false;
        Long lastKillTime = victims.get(victimId);
        if (lastKillTime == null)
            return false;

        // With a 60 s cooldown, a kill 30 000 ms after the last one is limited; at 60 000 ms or
        // more the entry is removed, along with the killer's map once empty, and the kill counts.
        if (now - lastKillTime >= cooldownMs) {
            victims.remove(victimId);
            if (victims.isEmpty()) {
                lastKillTimes.remove(killerId);
            }
            return false;
        }
        return true;
    }

    private void recordKill(UUID killerId, UUID victimId) {
        // Overwrites any older timestamp for this pair.
        lastKillTimes.computeIfAbsent(killerId, k -> new HashMap<>())
                .put(victimId, System.currentTimeMillis());
    }

    // ------------------- Death Message Builder -------------------

    private String buildDeathMessage(Player victim, Player killer) {
        List<String> messages;
        if (killer != null) {
            messages = plugin.getConfigManager().getWithKillerMessages();
        } else {
            messages = plugin.getConfigManager().getWithoutKillerMessages();
        }
        if (messages == null || messages.isEmpty())
            return null;

        // Math.random() times size, truncated, gives an index from 0 to size - 1; e.g. 0.74 * 3 =
        // 2.22 picks index 2.
        String message = messages.get((int) (Math.random() * messages.size()));
        message = message.replace("%victim%", victim.getName());

        // %killer% and %weapon% are filled only when a killer exists, so they stay literal in
        // killer-less messages.
        if (killer != null) {
            message = message.replace("%killer%", killer.getName())
                    .replace("%weapon%", getWeaponName(killer));
        }
        return message;
    }

    private String getWeaponName(Player player) {
        ItemStack weapon = player.getInventory().getItemInMainHand();
        // Only Material.AIR counts as bare hands here.
        if (weapon == null || weapon.getType() == Material.AIR) {
            return "fists";
        }
        // A custom display name wins over the material name.
        if (weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName()) {
            return weapon.getItemMeta().getDisplayName();
        }
        // Otherwise the enum name is title-cased word by word, e.g. DIAMOND_SWORD becomes diamond
        // sword, then Diamond Sword.
        String name = weapon.getType().name().replace('_', ' ').toLowerCase();
        String[] parts = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty())
                continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }
}
