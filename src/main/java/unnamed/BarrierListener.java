/*
 * Keeps players who are in combat inside or outside flagged regions by hooking Bukkit events. A
 * move or teleport that would leave an exit-denied region or enter an enter-denied one is
 * cancelled and the player gets an action-bar message; a cancelled move also pushes the player
 * back and asks BarrierManager for a wall. Ordinary moves near a border ask BarrierManager for a
 * client-side wall, throttled by the last position where one was built. Every handler first
 * requires barriers to be enabled and the player to be in combat without bypass.
 */
package unnamed;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.brisaTor.aceCombat.AceCombat;

/**
 * Listener for barrier enforcement during combat.
 * Uses inline region flag checks for immediate, synchronous cancellation.
 */
public class BarrierListener implements Listener {

    private final AceCombat plugin;
    private final BarrierManager barrierManager;
    private final RegionFlagHandler regionFlagHandler;
    private final ConfigManager configManager;

    /**
     * Player position at the last successful wall build, or at the last check that found no
     * border. The move handler compares against it to decide whether a rebuild is worth trying;
     * only forget removes entries.
     */
    private final Map<UUID, Location> lastPositionMap = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last knockback, read by knockBack to space pushes at
     * least 500 ms apart.
     */
    private final Map<UUID, Long> lastPushTimeMap = new ConcurrentHashMap<>();

    public BarrierListener(AceCombat plugin, BarrierManager barrierManager,
                           RegionFlagHandler regionFlagHandler, ConfigManager configManager) {
        this.plugin = plugin;
        this.barrierManager = barrierManager;
        this.regionFlagHandler = regionFlagHandler;
        this.configManager = configManager;
    }

    /**
     * PlayerMoveEvent handler using inline region flag checks:
     * check destination inside the event and cancel immediately.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!barrierManager.isEnabled()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!plugin.getCombatManager().isInCombat(uuid)) return;
        if (plugin.getCombatManager().hasBypass(uuid)) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        // Skip same-block moves (e.g. head rotation)
        if (from.getBlockX() == to.getBlockX() &&
            from.getBlockY() == to.getBlockY() &&
            from.getBlockZ() == to.getBlockZ()) return;

        // The checks below treat this as the position the move starts from. A cancelled move keeps
        // the player here.
        Location oldLoc = player.getLocation();

        // ── Inline cancel decision ──

        // Leaving flag-set → cancel immediately
        if (regionFlagHandler.isLeavingDenied(player, oldLoc, to)) {
            // Cancelling keeps the player at oldLoc, so the exit border is searched from there.
            // placeReactive may skip the build because of its 200 ms limit, but the cancel and
            // knockback still happen.
            event.setCancelled(true);
            RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findExitBorder(player, oldLoc);
            if (barrierBorder != null) barrierManager.placeReactive(player, barrierBorder);
            knockBack(player, to);
            player.sendActionBar(Component.text(configManager.getExitActionBar()));
            return;
        }

        // Entering flag-set → cancel immediately
        if (regionFlagHandler.isEnterDenied(player, to)) {
            // For an entry, the refused region lies ahead, so the nearest border is searched
            // around the destination `to` rather than around the player.
            event.setCancelled(true);
            double detectionRange = configManager.getDetectionRange();
            RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findNearestBorder(player, to, detectionRange);
            if (barrierBorder != null) barrierManager.placeReactive(player, barrierBorder);
            knockBack(player, to);
            player.sendActionBar(Component.text(configManager.getBlockedActionBar()));
            return;
        }

        // ── Normal barrier update ──

        // Downgrade check — cheap, every move when barrier exists
        if (barrierManager.hasBarrier(uuid)) {
            // After a release the position is recorded, and with no barrier left the throttle
            // becomes 0.25. The next full build therefore waits until the player is more than 0.5
            // blocks from here.
            if (barrierManager.releaseIfFar(player)) {
                lastPositionMap.put(uuid, oldLoc.clone());
            }
        }

        // Throttle full barrier build: squared distance 0.25 (no barrier) / 0.0625 (has barrier)
        Location lastPos = lastPositionMap.get(uuid);
        boolean moved;
        if (lastPos != null && lastPos.getWorld().equals(oldLoc.getWorld())) {
            double throttle = barrierManager.hasBarrier(uuid) ? 0.0625 : 0.25;
            moved = oldLoc.distanceSquared(lastPos) > throttle;
        } else {
            moved = true;
        }
        if (moved) {
            // The new position is held to the same rules: standing in an enter-deny region sends
            // the player back out.
            if (regionFlagHandler.isEnterDenied(player, oldLoc)) {
                teleportBack(player, oldLoc);
                return;
            }

            // The last position is only updated when placeProactive succeeds or no border exists.
            // A build refused by the 200 ms limit is therefore tried again on the next move.
            if (regionFlagHandler.isExitDenied(player, oldLoc)) {
                RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findExitBorder(player, oldLoc);
                if (barrierBorder != null) {
                    if (barrierManager.placeProactive(player, barrierBorder)) {
                        lastPositionMap.put(uuid, oldLoc.clone());
                    }
                } else {
                    lastPositionMap.put(uuid, oldLoc.clone());
                }
                return;
            }

            // Outside any region that holds the player, the wall goes at the nearest flagged
            // border within detection range. With none in range, the position is still recorded so
            // the throttle applies.
            double detectionRange = configManager.getDetectionRange();
            RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findNearestBorder(player, oldLoc, detectionRange);
            if (barrierBorder != null) {
                if (barrierManager.placeProactive(player, barrierBorder)) {
                    lastPositionMap.put(uuid, oldLoc.clone());
                }
            } else {
                lastPositionMap.put(uuid, oldLoc.clone());
            }
        }
    }

    /**
     * Cancel teleports (other than plugin or command ones) that would cross a denied border.
     * Uses inline region flag check like onPlayerMove.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (!barrierManager.isEnabled()) return;
        // Teleports caused by plugins or commands always pass, even in combat. Other causes, such
        // as ender pearls, are checked.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN ||
            event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND) return;

        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        Location to = event.getTo();
        if (to == null) return;

        // Leaving → cancel immediately
        if (regionFlagHandler.isLeavingDenied(player, player.getLocation(), to)) {
            // Unlike onPlayerMove, a refused teleport gets no wall and no knockback, only the
            // cancel and the message.
            event.setCancelled(true);
            player.sendActionBar(Component.text(configManager.getExitActionBar()));
            return;
        }

        // Entering → cancel immediately
        if (regionFlagHandler.isEnterDenied(player, to)) {
            event.setCancelled(true);
            player.sendActionBar(Component.text(configManager.getBlockedActionBar()));
        }
    }

    /**
     * Block breaking on barrier blocks — cancel.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!barrierManager.isEnabled()) return;
        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        Location blockLoc = event.getBlock().getLocation();
        // Cells are stored as whole-block Locations, the same form a block's getLocation returns,
        // so equality lookup matches the clicked block.
        if (barrierManager.isBarrierAt(player.getUniqueId(), blockLoc)) {
            event.setCancelled(true);
        }
    }

    /**
     * Block damage on barrier blocks — cancel.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (!barrierManager.isEnabled()) return;
        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        Location blockLoc = event.getBlock().getLocation();
        if (barrierManager.isBarrierAt(player.getUniqueId(), blockLoc)) {
            // Cancelling the damage event stops mining from starting on a cell the client sees as
            // a barrier block.
            event.setCancelled(true);
        }
    }

    /**
     * Block placing on barrier blocks — cancel.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!barrierManager.isEnabled()) return;
        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        Location blockLoc = event.getBlock().getLocation();
        if (barrierManager.isBarrierAt(player.getUniqueId(), blockLoc)) {
            // Cells were air when the wall was built, so without this the server would accept a
            // placement inside the wall.
            event.setCancelled(true);
        }
    }

    /**
     * Block interact with barrier blocks — only punish on right-click, not on left-click (which triggers BlockDamageEvent).
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!barrierManager.isEnabled()) return;
        // Clicks in the air and physical actions carry no clicked block and are ignored.
        if (event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        Location blockLoc = event.getClickedBlock().getLocation();
        if (barrierManager.isBarrierAt(player.getUniqueId(), blockLoc)) {
            event.setCancelled(true);
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Left clicks are cancelled but not punished here, because they also raise
                // BlockDamageEvent.
                punish(player, blockLoc);
            }
        }
    }

    /**
     * Resends the player's wall blocks first, then shows a title (250 ms fade-in, 2000 ms stay,
     * 500 ms fade-out), applies Slowness and pushes the player away from the clicked block.
     */
    private void punish(Player player, Location hitLocation) {
        // Restore the player's barrier before applying punishment
        barrierManager.restoreBlocksFor(player);

        // 1. Send Title
        player.showTitle(Title.title(
                Component.text(configManager.getPunishTitle()),
                Component.text(configManager.getPunishActionBar()),
                Title.Times.times(
                        Duration.ofMillis(250),
                        Duration.ofMillis(2000),
                        Duration.ofMillis(500))));

        // 2. Apply strong Slowness
        int durationTicks = configManager.getSlownessDuration() * 20;
        // Amplifier 4 is Slowness level V. The configured duration is in seconds, so 5 s becomes
        // 100 ticks.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 4, false, true, true));

        // 3. Apply moderate Knockback away from the blocked wall
        Vector kbVec = player.getLocation().toVector().subtract(hitLocation.toVector());
        // Y is set before scaling, so the lift is scaled too. With force 1.0 the strength is 0.3;
        // at 2 blocks horizontal distance the factor is 0.15 and Y ends at 0.045.
        kbVec.setY(0.3); // slight upward launch
        double len = Math.sqrt(kbVec.getX() * kbVec.getX() + kbVec.getZ() * kbVec.getZ());
        // A player standing on the block's column has no horizontal direction, so no velocity is
        // set.
        if (len > 0.01) {
            double knockbackStrength = configManager.getKnockbackForce() * 0.3; // use 30% of normal
            kbVec.multiply(knockbackStrength / len);
            player.setVelocity(kbVec);
        }
    }

    /**
     * Apply knockback when a move across a denied border is cancelled (at most every 500 ms).
     */
    private void knockBack(Player player, Location to) {
        long now = System.currentTimeMillis();
        Long lastPush = lastPushTimeMap.get(player.getUniqueId());
        // The timestamp is stored even when the push below is skipped because the direction is too
        // short.
        if (lastPush != null && now - lastPush < 500) return;
        lastPushTimeMap.put(player.getUniqueId(), now);

        double kbForce = configManager.getKnockbackForce();
        // The direction points from the refused destination `to` back to the current position. If
        // the two are within 0.01 horizontally, no velocity is set.
        Vector kbVec = player.getLocation().toVector().subtract(to.toVector());
        kbVec.setY(0);
        double len = kbVec.length();
        if (len > 0.01) {
            // The horizontal vector is scaled to length kbForce before the fixed 0.4 lift is
            // added. For example, an offset of (0.3, 0, 0.4) with length 0.5 and force 1.0 becomes
            // (0.6, 0.4, 0.8).
            kbVec.multiply(kbForce / len);
            kbVec.setY(0.4);
            player.setVelocity(kbVec);
        }
    }

    /**
     * Teleport player out of a region they may not enter, 3 blocks along the border normal.
     */
    private void teleportBack(Player player, Location oldLoc) {
        RegionFlagHandler.BorderHit entryBorder = regionFlagHandler.findEnterBorder(player, oldLoc);
        // If no entry border is found, the player is not moved.
        if (entryBorder == null) return;

        Location safeLoc = oldLoc.clone();
        Vector push = new Vector(entryBorder.normalX, 0.0, entryBorder.normalZ);
        push.multiply(3.0);
        safeLoc.add(push);
        // The target is the top of the column at the shifted X/Z. For example, oldLoc (10.5, 64,
        // 20.5) with normal (1, 0) lands at X 13.5, Z 20.5, one block above the highest block
        // there.
        safeLoc.setY(oldLoc.getWorld().getHighestBlockYAt(safeLoc) + 1);

        player.teleport(safeLoc);
        player.sendActionBar(Component.text(configManager.getBlockedActionBar()));
    }

    /**
     * Force barrier enforcement for a player.
     */
    public void enforce(Player player) {
        // Runs the same decisions as the movement path, without the distance throttle. A rebuild
        // is still subject to BarrierManager's 200 ms limit.
        if (!barrierManager.isEnabled()) return;
        UUID uuid = player.getUniqueId();
        if (!plugin.getCombatManager().isInCombat(uuid)) return;
        if (plugin.getCombatManager().hasBypass(uuid)) return;

        Location loc = player.getLocation();

        // Entering flag-set → teleport back (inline, no event cancelled)
        if (regionFlagHandler.isEnterDenied(player, loc)) {
            teleportBack(player, loc);
            return;
        }

        // Inside an exit-deny region, the exit border gets a wall.
        if (regionFlagHandler.isExitDenied(player, loc)) {
            RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findExitBorder(player, loc);
            if (barrierBorder != null) {
                if (barrierManager.placeProactive(player, barrierBorder)) {
                    lastPositionMap.put(uuid, loc.clone());
                }
            } else {
                lastPositionMap.put(uuid, loc.clone());
            }
            return;
        }

        double detectionRange = configManager.getDetectionRange();
        RegionFlagHandler.BorderHit barrierBorder = regionFlagHandler.findNearestBorder(player, loc, detectionRange);
        if (barrierBorder != null) {
            if (barrierManager.placeProactive(player, barrierBorder)) {
                lastPositionMap.put(uuid, loc.clone());
            }
        } else {
            lastPositionMap.put(uuid, loc.clone());
        }
    }

    /**
     * Clear tracked state and the barrier of a player.
     */
    public void forget(Player player) {
        // Also reverts the wall on the client through removeBarrier, so a stale barrier is not
        // left behind.
        UUID uuid = player.getUniqueId();
        lastPositionMap.remove(uuid);
        lastPushTimeMap.remove(uuid);
        barrierManager.removeBarrier(uuid);
    }

}
