package unnamed;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.brisaTor.aceCombat.AceCombat;

/**
 * Handles WorldGuard region flag queries for combat zones.
 * No-ops gracefully if WorldGuard is not installed.
 *
 * WorldGuard may not be present when this handler is created, so
 * {@link #refreshHooks()} re-probes for it and registers the flags
 * and the region query once they become available.
 */
public class RegionFlagHandler {

    /**
     * Every query below answers "not denied" or null until WorldGuard is present and both flags
     * are set, so the plugin runs without WorldGuard.
     */
    private final AceCombat plugin;
    private boolean worldGuardActive = false;
    private StateFlag enterCombatFlag;
    private StateFlag exitCombatFlag;
    private RegionQuery regionQuery;

    public RegionFlagHandler(AceCombat plugin) {
        this.plugin = plugin;
        // Only the plugin's presence is checked here. Flags are registered separately through
        // registerFlags, and refreshHooks can turn this on later but never back off.
        this.worldGuardActive = Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        if (worldGuardActive) {
            try {
                // A failure leaves regionQuery null. refreshHooks retries while it stays null, and
                // until then the allow/deny checks answer false.
                this.regionQuery = WorldGuard.getInstance().getPlatform()
                        .getRegionContainer().createQuery();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Try to register the enter‑in‑combat and exit‑in‑combat flags.
     * Safe to call multiple times — an already registered flag is re-used.
     */
    public void registerFlags() {
        // Without WorldGuard both flag fields stay null, which keeps hasFlagsRegistered false.
        if (!worldGuardActive) return;

        registerFlag("enter-in-combat", flag -> this.enterCombatFlag = flag);
        registerFlag("exit-in-combat", flag -> this.exitCombatFlag = flag);
    }

    private void registerFlag(String name, Consumer<StateFlag> setter) {
        try {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();

            // If the flag was already registered, fetch it.
            if (registry.get(name) instanceof StateFlag existing) {
                // Re-using avoids a second register call under the same name, which the registry
                // rejects. A same-named flag of another type skips this branch, so register
                // throws, the catch logs it and the field stays null.
                setter.accept(existing);
                plugin.getLogger().info("WorldGuard flag '" + name + "' re-used from existing.");
                return;
            }

            // Default true means allowed wherever a region does not set the flag; only an explicit
            // deny blocks.
            StateFlag flag = new StateFlag(name, true);
            registry.register(flag);
            setter.accept(flag);
            plugin.getLogger().info("WorldGuard custom flag '" + name + "' registered.");
        } catch (Exception e) {
            // The setter is not called, so the field keeps its previous value (null on a first
            // attempt), and refreshHooks will retry.
            plugin.getLogger().log(Level.WARNING, "Failed to register WorldGuard flag '" + name + "'", e);
        }
    }

    /**
     * Re-checks if WorldGuard has loaded since construction.
     * Retries flag registration and region query if they were previously unavailable.
     */
    public void refreshHooks() {
        // Once true it is never re-probed, so a later removal of WorldGuard is not seen here.
        if (!worldGuardActive) {
            worldGuardActive = Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        }

        // Retry flag registration if WG has loaded but we aren't hooked yet.
        if (worldGuardActive && (enterCombatFlag == null || exitCombatFlag == null)) {
            // registerFlags redoes both flags; one already set is fetched back from the registry,
            // not registered again.
            registerFlags();
        }

        // Retry region query creation if it failed earlier.
        if (worldGuardActive && regionQuery == null) {
            try {
                this.regionQuery = WorldGuard.getInstance().getPlatform()
                        .getRegionContainer().createQuery();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns true if the given flag is not allowed for the player at the location.
     */
    private boolean isDeniedByFlag(Player player, Location location, StateFlag flag) {
        // Any missing piece or error counts as allowed, so combat rules go unenforced instead of
        // throwing from a listener.
        if (!hasFlagsRegistered() || regionQuery == null || flag == null) return false;
        try {
            var localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);
            // testState returns true if ALLOWED; we want to deny when not allowed.
            return !regionQuery.testState(BukkitAdapter.adapt(location), localPlayer, flag);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true if entering combat is denied at the player's current location.
     */
    public boolean isEnterDenied(Player player, Location location) {
        return isDeniedByFlag(player, location, enterCombatFlag);
    }

    /**
     * Returns true if leaving combat is denied at the player's current location.
     */
    public boolean isExitDenied(Player player, Location location) {
        return isDeniedByFlag(player, location, exitCombatFlag);
    }

    /**
     * Checks if a player is trying to leave combat by moving from a denied region
     * to a non-denied region (i.e., stepping *out* of the "no combat exit" zone).
     */
    public boolean isLeavingDenied(Player player, Location from, Location to) {
        if (!hasFlagsRegistered() || regionQuery == null || exitCombatFlag == null) return false;
        try {
            var localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);
            // Both points use the same flag. Example: deny to deny, or allow to allow, returns
            // false; only deny to allow returns true.
            boolean deniedFrom = !regionQuery.testState(BukkitAdapter.adapt(from), localPlayer, exitCombatFlag);
            boolean deniedTo   = !regionQuery.testState(BukkitAdapter.adapt(to),   localPlayer, exitCombatFlag);
            // Only deny if leaving a denied region into an allowed region.
            return deniedFrom && !deniedTo;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the nearest block coordinate of a WorldGuard region that contains
     * enter‑in‑combat=deny, within `radius` blocks of the player.
     *
     * If the player is outside the region on only one horizontal axis and a
     * side on the other horizontal axis is close enough, that axis is used too,
     * so the returned point may lie on a corner or edge.
     *
     * Returns null if no such region is found.
     */
    public BorderHit findNearestBorder(Player player, Location center, double radius) {
        // Unlike the allow/deny checks, this reads the region container directly and does not need
        // regionQuery.
        if (!hasFlagsRegistered()) return null;
        World world = center.getWorld();
        if (world == null) return null;

        try {
            var regions = WorldGuard.getInstance().getPlatform()
                    .getRegionContainer()
                    .get(BukkitAdapter.adapt(world));
            if (regions == null) return null;

            int cx = center.getBlockX();
            int cy = center.getBlockY();
            int cz = center.getBlockZ();
            BlockVector3 playerPos = BlockVector3.at(cx, cy, cz);

            double bestDistSq = Double.MAX_VALUE;
            BorderHit best = null;
            double rSq = radius * radius;

            // Only inspect regions that overlap the local search volume.
            var searchVolume = new ProtectedCuboidRegion("temp",
                BlockVector3.at(cx - (int) radius, cy - (int) radius, cz - (int) radius),
                BlockVector3.at(cx + (int) radius, cy + (int) radius, cz + (int) radius));
            // The search cube uses the radius truncated to whole blocks: radius 5.7 spans cx-5 to
            // cx+5 on each axis. Only regions overlapping that cube are looked at.
            var nearbyRegions = regions.getApplicableRegions(searchVolume).getRegions();

            for (var region : nearbyRegions) {
                // Only regions denying the flag that the player is not inside.
                if (region.getFlag(enterCombatFlag) != StateFlag.State.DENY) continue;
                // Regions the player stands in are left to findEnterBorder.
                if (region.contains(playerPos)) continue;

                BlockVector3 min = region.getMinimumPoint();
                BlockVector3 max = region.getMaximumPoint();
                int minX = min.x(), maxX = max.x();
                int minY = min.y(), maxY = max.y();
                int minZ = min.z(), maxZ = max.z();

                // Nearest point on region surface along each axis.
                int nx = clamp(cx, minX, maxX);
                // Clamping gives the region block nearest the player on each axis. Example: cy=60
                // with region Y 64..80 gives 64; a coordinate already within the span is kept.
                int ny = clamp(cy, minY, maxY);
                int nz = clamp(cz, minZ, maxZ);

                // Check if the player is outside along each axis.
                boolean outX = (cx < minX || cx > maxX);
                boolean outY = (cy < minY || cy > maxY);
                boolean outZ = (cz < minZ || cz > maxZ);

                // Only process if player is actually outside this region.
                if (!outX && !outY && !outZ) continue;

                double dx = nx - cx, dy = ny - cy, dz = nz - cz;

                // Only treat axes within radius as in-range.
                if (outX && Math.abs(dx) > radius) outX = false;
                // An axis whose gap exceeds radius stops counting as outside, so a region out of
                // reach on every outside axis is skipped below. Example: gap dx=9 with radius 6
                // clears outX.
                if (outZ && Math.abs(dz) > radius) outZ = false;
                if (outY && Math.abs(dy) > radius) outY = false;

                // If none of the in-range axes are outside, skip.
                if (!outX && !outY && !outZ) continue;

                double avoidX = cx;
                double avoidZ = cz;
                // Range for pulling in the second horizontal axis. Example: shortcut range 10 and
                // radius 8 give min(8, max(2, 6)) = 6; shortcut range 5 gives 2.
                int maxDistFromPlayer = Math.min((int) radius, Math.max(2, plugin.getConfigManager().getBorderShortcutRange() - 4));

                // When outside on only one horizontal axis, also use the other one if a side is close.
                if (outX && !outZ) {
                    // Picks one block beyond the nearer Z side that lies within maxDistFromPlayer,
                    // preferring minZ on a tie; minZ itself means neither side is close enough.
                    // Example: cz=12, Z 10..40, range 6: the gap to minZ is 2, so avoidZ becomes 9
                    // and the target lands on a corner.
                    int nearestZ = (Math.abs(cz - minZ) <= maxDistFromPlayer && Math.abs(cz - minZ) <= Math.abs(cz - maxZ))
                        ? minZ - 1 : (Math.abs(cz - maxZ) <= maxDistFromPlayer) ? maxZ + 1 : minZ;
                    if (nearestZ != minZ || Math.abs(cz - minZ) <= maxDistFromPlayer) {
                        outZ = true;
                        avoidZ = nearestZ;
                    } else if (Math.abs(cz - maxZ) <= maxDistFromPlayer) {
                        outZ = true;
                        avoidZ = maxZ + 1;
                    }
                } else if (outZ && !outX) {
                    // Mirror of the Z case for X, with minX as the "no side close enough" value.
                    int nearestX = (Math.abs(cx - minX) <= maxDistFromPlayer && Math.abs(cx - minX) <= Math.abs(cx - maxX))
                        ? minX - 1 : (Math.abs(cx - maxX) <= maxDistFromPlayer) ? maxX + 1 : minX;
                    if (nearestX != minX || Math.abs(cx - minX) <= maxDistFromPlayer) {
                        outX = true;
                        avoidX = nearestX;
                    } else if (Math.abs(cx - maxX) <= maxDistFromPlayer) {
                        outX = true;
                        avoidX = maxX + 1;
                    }
                }

                // Snap the target onto the facing side on each outside axis.
                int targetX = nx, targetY = ny, targetZ = nz;
                // Each normal points from the player toward the region along that axis: a player
                // below minX gets +1. The target stays on the region's own edge block, not one
                // outside it.
                double normX = 0, normY = 0, normZ = 0;

                if (outX) {
                    targetX = avoidX < minX ? minX : maxX;
                    normX = (avoidX < minX) ? 1.0 : -1.0;
                }
                if (outZ) {
                    targetZ = avoidZ < minZ ? minZ : maxZ;
                    normZ = (avoidZ < minZ) ? 1.0 : -1.0;
                }

                // Y normal.
                if (outY) {
                    // Y has no shortcut step and uses the player's own block height.
                    targetY = cy < minY ? minY : maxY;
                    normY = (cy < minY) ? 1.0 : -1.0;
                }

                // Normalise the direction.
                double len = Math.sqrt(normX * normX + normY * normY + normZ * normZ);
                // At least one axis is outside here, so the length is at least 1. Example: X and Z
                // both set gives 0.707 on each.
                if (len > 0.001) {
                    normX /= len;
                    normY /= len;
                    normZ /= len;
                }

                // Squared distance from the player to the target.
                double ds = (targetX - cx) * (targetX - cx) + (targetY - cy) * (targetY - cy) + (targetZ - cz) * (targetZ - cz);

                // Squared block distance is enough to compare regions; on equal distance the first
                // region found is kept.
                if (ds < bestDistSq) {
                    bestDistSq = ds;
                    // X and Z are moved to the block centre; Y stays at the block's bottom.
                    Location out = new Location(world, targetX + 0.5, targetY, targetZ + 0.5);
                    best = new BorderHit(out, normX, normY, normZ, minX, maxX, minY, maxY, minZ, maxZ);
                }
            }

            return best;
        } catch (Exception e) {
            // Logged at FINE, so hidden under default logging; the caller sees the same null as
            // "no region found".
            plugin.getLogger().log(Level.FINE, "Border scan error", e);
            return null;
        }
    }

    /**
     * Finds the nearest side of a region containing the location in which
     * exit-in-combat is denied.
     *
     * Returns null if no such region is found.
     */
    public BorderHit findExitBorder(Player player, Location center) {
        return findInsideBorder(player, center, exitCombatFlag);
    }

    /**
     * Finds the nearest side of a region containing the location in which
     * enter-in-combat is denied. Same logic as findExitBorder.
     *
     * Returns null if no such region is found.
     */
    public BorderHit findEnterBorder(Player player, Location center) {
        return findInsideBorder(player, center, enterCombatFlag);
    }

    /**
     * Shared logic for finding the nearest side of the border we are
     * currently inside of, for a given flag.
     */
    private BorderHit findInsideBorder(Player player, Location center, StateFlag flag) {
        if (!hasFlagsRegistered() || flag == null) return null;
        World world = center.getWorld();
        if (world == null) return null;

        try {
            var regions = WorldGuard.getInstance().getPlatform()
                    .getRegionContainer()
                    .get(BukkitAdapter.adapt(world));
            if (regions == null) return null;

            int cx = center.getBlockX();
            int cy = center.getBlockY();
            int cz = center.getBlockZ();
            BlockVector3 playerPos = BlockVector3.at(cx, cy, cz);

            double bestDistSq = Double.MAX_VALUE;
            BorderHit best = null;
            // The set holds regions at the player's block; the contains check below repeats that
            // per region.
            var containingRegions = regions.getApplicableRegions(playerPos).getRegions();

            for (var region : containingRegions) {
                if (region.getFlag(flag) != StateFlag.State.DENY) continue;
                if (!region.contains(playerPos)) continue;

                BlockVector3 min = region.getMinimumPoint();
                BlockVector3 max = region.getMaximumPoint();
                int minX = min.x(), maxX = max.x();
                int minY = min.y(), maxY = max.y();
                int minZ = min.z(), maxZ = max.z();

                // Distance to each of the six sides of the bounding box; all are zero or more when
                // the block lies within it. Example: cx=15 in X 10..30 gives 5 and 15.
                int insideX = cx - minX, insideEx = maxX - cx;
                int insideY = cy - minY, insideEy = maxY - cy;
                int insideZ = cz - minZ, insideEz = maxZ - cz;

                int minInside = Math.min(insideX, insideEx);
                minInside = Math.min(minInside, Math.min(insideY, insideEy));
                minInside = Math.min(minInside, Math.min(insideZ, insideEz));
                if (minInside < 0) continue;

                // Follow the perpendicular axis to the nearest surface.
                double normX = 0, normY = 0, normZ = 0;
                int exitX = clamp(cx, minX, maxX);
                int exitY = clamp(cy, minY, maxY);
                int exitZ = clamp(cz, minZ, maxZ);

                // Ties resolve in the order min X, max X, min Y, max Y, min Z, max Z. The normal
                // points out through the chosen side, the way the player moves to leave.
                if (minInside == insideX) {
                    exitX = minX;
                    normX = -1.0;
                } else if (minInside == insideEx) {
                    exitX = maxX;
                    normX = 1.0;
                } else if (minInside == insideY) {
                    exitY = minY;
                    normY = -1.0;
                } else if (minInside == insideEy) {
                    exitY = maxY;
                    normY = 1.0;
                } else if (minInside == insideZ) {
                    exitZ = minZ;
                    normZ = -1.0;
                } else {
                    exitZ = maxZ;
                    normZ = 1.0;
                }

                int dx = exitX - cx;
                int dy = exitY - cy;
                int dz = exitZ - cz;
                double ds = dx * dx + dy * dy + dz * dz;
                // One is taken off so a block touching the side and the side block itself both
                // score 0; the floor at 0 stops negatives.
                ds = Math.max(0, ds - 1.0);

                if (ds < bestDistSq || best == null) {
                    bestDistSq = ds;
                    // The point is the region's last block on that side, still inside the region.
                    Location out = new Location(world, exitX + 0.5, exitY, exitZ + 0.5);
                    best = new BorderHit(out, normX, normY, normZ,
                        minX, maxX, minY, maxY, minZ, maxZ);
                }
            }

            return best;
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Inside-border scan error", e);
            return null;
        }
    }

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    public boolean isWorldGuardActive() { return worldGuardActive; }
    public boolean hasFlagsRegistered() { return worldGuardActive && enterCombatFlag != null && exitCombatFlag != null; }

    /**
     * Result of a border scan.
     * <p>
     * {@code location} is the computed point on the region's side.
     * The normal is normalised so callers can use it directly.
     * {@code multiAxial} is true when the normal has two or more
     * non-zero components.
     * <p>
     * The region's bounds are included as well.
     */
    public static final class BorderHit {
        public final Location location;
        public final double normalX, normalY, normalZ;
        /** True when the normal has two or more non-zero components. */
        public final boolean multiAxial;
        /** True if normalY is non-zero. */
        public final boolean hasYComponent;
        /** Bounds of the source region. */
        public final int minX, maxX, minY, maxY, minZ, maxZ;

        public BorderHit(Location loc, double nx, double ny, double nz,
                         int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            this.location = loc;
            this.minX = minX; this.maxX = maxX;
            this.minY = minY; this.maxY = maxY;
            this.minZ = minZ; this.maxZ = maxZ;

            // A zero normal gives a hit with no direction and both flags false.
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len < 0.001) {
                this.normalX = 0; this.normalY = 0; this.normalZ = 0;
                this.multiAxial = false;
                this.hasYComponent = false;
            } else {
                this.normalX = nx / len;
                this.normalY = ny / len;
                this.normalZ = nz / len;
                int axes = 0;
                // Components at or below 0.01 count as zero for the axis count.
                if (Math.abs(normalX) > 0.01) axes++;
                if (Math.abs(normalY) > 0.01) axes++;
                if (Math.abs(normalZ) > 0.01) axes++;
                this.multiAxial = axes >= 2;
                this.hasYComponent = Math.abs(normalY) > 0.01;
            }
        }
    }
}
