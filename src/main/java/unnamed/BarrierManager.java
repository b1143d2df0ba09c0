/*
 * Keeps one client-side wall per player. Cells come from a BorderHit and the player's position,
 * are shown with sendBlockChange, and are reverted by resending the world's real block data.
 * placeProactive and placeReactive share a same-anchor shortcut and a 200 ms limit before
 * buildBarrier. buildBarrier computes the new cell set with fillBarrier, sends only the difference
 * from the old set, then stores it. Only air cells in loaded chunks are included.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages client-side barrier walls via sendBlockChange packets.
 *   - Blocks are only sent for cells in loaded chunks
 *   - Blocks are tracked per player by Location
 */
public class BarrierManager {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionFlagHandler regionFlagHandler;

    /**
     * Current wall of each player; buildBarrier replaces the whole state on every build.
     */
    private final Map<UUID, BarrierState> barriers = new ConcurrentHashMap<>();
    /**
     * Time of each player's last build attempt, kept for the 200 ms limit and cleared by
     * removeBarrier.
     */
    private final Map<UUID, Long> lastPlaceTimeMap = new ConcurrentHashMap<>();

    public BarrierManager(JavaPlugin plugin, ConfigManager configManager, RegionFlagHandler regionFlagHandler) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionFlagHandler = regionFlagHandler;
    }

    public boolean isEnabled() {
        // Needs both the config switch and registered region flags; every public placement path
        // and the listener check this.
        return configManager.isForcefieldEnabled() && regionFlagHandler.hasFlagsRegistered();
    }

    /**
     * Place proactive barrier walls on the clear side of restricted zones.
     */
    public boolean placeProactive(Player player, RegionFlagHandler.BorderHit hit) {
        if (!isEnabled()) return false;

        UUID uuid = player.getUniqueId();
        BarrierState state = barriers.get(uuid);

        // Same anchor block and same player X/Z column as the stored wall counts as done. It
        // returns true without rebuilding and without touching the rate limit; the player's Y is
        // not compared.
        if (state != null && state.anchor != null
                && state.anchor.getBlockX() == hit.location.getBlockX()
                && state.anchor.getBlockY() == hit.location.getBlockY()
                && state.anchor.getBlockZ() == hit.location.getBlockZ()
                && state.blockX == player.getLocation().getBlockX()
                && state.blockZ == player.getLocation().getBlockZ()) {
            return true;
        }

        Long lastPlace = lastPlaceTimeMap.get(uuid);
        long now = System.currentTimeMillis();
        // The timestamp is written before building, so a build that throws also blocks the next
        // attempt for 200 ms.
        if (lastPlace != null && (now - lastPlace) < 200) return false;
        lastPlaceTimeMap.put(uuid, now);

        try {
            buildBarrier(player, hit);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Failed to place proactive barrier for " + player.getName(), e);
            // Returning false makes the listener keep its old position record, so the build is
            // tried again later.
            return false;
        }
    }

    /**
     * Place reactive barrier walls (same logic, used when a flag-set crossing is cancelled).
     */
    public boolean placeReactive(Player player, RegionFlagHandler.BorderHit hit) {
        if (!isEnabled()) return false;

        UUID uuid = player.getUniqueId();
        BarrierState state = barriers.get(uuid);

        // Same shortcut, 200 ms limit and build as placeProactive; only the log text differs.
        if (state != null && state.anchor != null
                && state.anchor.getBlockX() == hit.location.getBlockX()
                && state.anchor.getBlockY() == hit.location.getBlockY()
                && state.anchor.getBlockZ() == hit.location.getBlockZ()
                && state.blockX == player.getLocation().getBlockX()
                && state.blockZ == player.getLocation().getBlockZ()) {
            return true;
        }

        Long lastPlace = lastPlaceTimeMap.get(uuid);
        long now = System.currentTimeMillis();
        if (lastPlace != null && (now - lastPlace) < 200) return false;
        lastPlaceTimeMap.put(uuid, now);

        try {
            buildBarrier(player, hit);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "Failed to place reactive barrier for " + player.getName(), e);
            return false;
        }
    }

    /**
     * Resend all barrier blocks of a player's current barrier to that player.
     */
    public void restoreBlocksFor(Player player) {
        BarrierState state = barriers.get(player.getUniqueId());
        if (state == null) return;

        Material barrierMat = configManager.getBarrierMaterial();
        // Redraws every stored cell without changing the state. Cells in unloaded chunks or with
        // no world are skipped, and send errors are swallowed per cell.
        for (Location loc : state.cells) {
            if (loc == null || loc.getWorld() == null) continue;
            if (!isChunkLoaded(loc.getWorld(), loc.getBlockX(), loc.getBlockZ())) continue;
            try {
                player.sendBlockChange(loc, barrierMat.createBlockData());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Remove a player's barrier and restore blocks via player.sendBlockChange().
     */
    public void removeBarrier(UUID uuid) {
        // The state is dropped before the online check, so an offline player's wall is forgotten
        // even though nothing can be sent.
        BarrierState state = barriers.remove(uuid);
        lastPlaceTimeMap.remove(uuid);

        if (state == null) return;

        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null || !player.isOnline()) return;

        for (Location loc : state.cells) {
            if (loc == null || loc.getWorld() == null) continue;
            if (!isChunkLoaded(loc.getWorld(), loc.getBlockX(), loc.getBlockZ())) continue;
            try {
                // Reverting sends the world's current block at that cell, which may differ from
                // the air that was there at build time.
                player.sendBlockChange(loc, loc.getWorld().getBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
            } catch (Exception ignored) {
            }
        }
    }

    public boolean hasBarrier(UUID uuid) {
        return barriers.containsKey(uuid);
    }

    public boolean isBarrierAt(UUID uuid, Location loc) {
        BarrierState state = barriers.get(uuid);
        if (state == null) return false;
        // A linear scan using Location equality; cells hold whole-block coordinates, so callers
        // must pass a block location.
        return state.cells.contains(loc);
    }

    public boolean releaseIfFar(Player player) {
        BarrierState state = barriers.get(player.getUniqueId());
        if (state == null) return false;

        double range = configManager.getDetectionRange();
        // A wall anchored in another world is always released. Otherwise, with a range of 8, the
        // wall stays while the squared distance is at most 64, i.e. within 8 blocks of the anchor.
        if (state.anchor != null && state.anchor.getWorld().equals(player.getWorld())) {
            double distSq = player.getLocation().distanceSquared(state.anchor);
            if (distSq <= range * range) return false;
        }

        removeBarrier(player.getUniqueId());
        return true;
    }

    public void clearAll() {
        // Iterates a snapshot of the keys while removeBarrier deletes entries from the map.
        List<UUID> uuids = new ArrayList<>(barriers.keySet());
        for (UUID uuid : uuids) {
            removeBarrier(uuid);
        }
    }

    // ─── Barrier construction ───────────────────────────────────────

    private void buildBarrier(Player player, RegionFlagHandler.BorderHit hit) {
        UUID uuid = player.getUniqueId();
        Material material = configManager.getBarrierMaterial();

        BarrierState newState = new BarrierState();
        // The player's block column is stored so the shortcut in the place methods can tell if the
        // player has moved.
        newState.blockX = player.getLocation().getBlockX();
        newState.blockZ = player.getLocation().getBlockZ();
        fillBarrier(player, hit, newState);

        // Restore old barrier's non-overlapping cells
        BarrierState oldState = barriers.get(uuid);
        // Only the difference is sent: cells that leave the wall are reverted and new cells are
        // drawn. Shared cells are not resent.
        if (oldState != null) {
            for (Location oldLoc : oldState.cells) {
                if (!newState.cells.contains(oldLoc) && oldLoc != null && oldLoc.getWorld() != null) {
                    if (!isChunkLoaded(oldLoc.getWorld(), oldLoc.getBlockX(), oldLoc.getBlockZ())) continue;
                    try {
                        player.sendBlockChange(oldLoc, oldLoc.getWorld().getBlockData(oldLoc.getBlockX(), oldLoc.getBlockY(), oldLoc.getBlockZ()));
                    } catch (Exception ignored) {
                    }
                }
            }
            // Send barrier blocks only for cells not already in old state
            for (Location newLoc : newState.cells) {
                if (!oldState.cells.contains(newLoc) && newLoc != null && newLoc.getWorld() != null) {
                    if (!isChunkLoaded(newLoc.getWorld(), newLoc.getBlockX(), newLoc.getBlockZ())) continue;
                    try {
                        player.sendBlockChange(newLoc, material.createBlockData());
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            // No old state: send all barrier blocks
            for (Location loc : newState.cells) {
                if (loc != null && loc.getWorld() != null) {
                    if (!isChunkLoaded(loc.getWorld(), loc.getBlockX(), loc.getBlockZ())) continue;
                    try {
                        player.sendBlockChange(loc, material.createBlockData());
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // The new state is stored only after all sends, and it replaces the old one whole.
        barriers.put(uuid, newState);
    }

    /**
     * Determine which blocks should be included in the barrier wall.
     */
    private void fillBarrier(Player player, RegionFlagHandler.BorderHit hit, BarrierState state) {
        Location playerLoc = player.getLocation();
        Location anchorLoc = hit.location.clone();
        // The anchor is snapped to the block centre with Y floored. For example, (12.7, 65.3,
        // -3.2) becomes (12.5, 65, -3.5).
        anchorLoc.setX(Math.floor(anchorLoc.getX()) + 0.5);
        anchorLoc.setY(Math.floor(anchorLoc.getY()));
        anchorLoc.setZ(Math.floor(anchorLoc.getZ()) + 0.5);
        state.anchor = anchorLoc.clone();

        int wallWidth = configManager.getWallWidth();
        int wallHeight = configManager.getWallHeight();

        int levelMinY = hit.minY;
        int levelMaxY = hit.maxY;
        // A normal with both X and Z parts marks a corner, and both walls below are built.
        boolean isXBorder = Math.abs(hit.normalX) > 0.01;
        boolean isZBorder = Math.abs(hit.normalZ) > 0.01;
        boolean hasYExpansion = hit.hasYComponent;

        // Vertical walls for X and Z directions
        if (isXBorder) {
            Location wallCenter = anchorLoc.clone();
            // A wall on an X border runs along Z at the anchor's X, centred on the player's Z
            // column. Width 5 gives offsets -2..2; width 4 gives -1..2.
            wallCenter.setZ(Math.floor(playerLoc.getZ()) + 0.5);
            int playerBlockZ = wallCenter.getBlockZ();

            int wStart = -(wallWidth - 1) / 2;
            int wEnd = wallWidth / 2;

            // At a corner, the wall is stretched toward the region's Z range. For example, player
            // Z 10 with minZ 14 raises wEnd from 2 to 4; addWallSegment then clips to minZ..maxZ.
            if (isZBorder) {
                if (playerBlockZ < hit.minZ) {
                    wEnd = Math.max(wEnd, hit.minZ - playerBlockZ);
                } else if (playerBlockZ > hit.maxZ) {
                    wStart = Math.min(wStart, hit.maxZ - playerBlockZ);
                } else {
                    int distToMin = Math.abs(playerBlockZ - hit.minZ);
                    int distToMax = Math.abs(playerBlockZ - hit.maxZ);
                    if (distToMin < distToMax) {
                        wStart = Math.min(wStart, hit.minZ - playerBlockZ);
                    } else {
                        wEnd = Math.max(wEnd, hit.maxZ - playerBlockZ);
                    }
                }
            }

            addWallSegment(state, wallCenter, 0, 1, hit.minZ, hit.maxZ,
                           wStart, wEnd, wallHeight, levelMinY, levelMaxY);
        }

        if (isZBorder) {
            Location wallCenter = anchorLoc.clone();
            // A wall on a Z border runs along X at the anchor's Z, centred on the player's X
            // column, with the same corner stretch toward minX..maxX.
            wallCenter.setX(Math.floor(playerLoc.getX()) + 0.5);
            int playerBlockX = wallCenter.getBlockX();

            int wStart = -(wallWidth - 1) / 2;
            int wEnd = wallWidth / 2;

            if (isXBorder) {
                if (playerBlockX < hit.minX) {
                    wEnd = Math.max(wEnd, hit.minX - playerBlockX);
                } else if (playerBlockX > hit.maxX) {
                    wStart = Math.min(wStart, hit.maxX - playerBlockX);
                } else {
                    int distToMin = Math.abs(playerBlockX - hit.minX);
                    int distToMax = Math.abs(playerBlockX - hit.maxX);
                    if (distToMin < distToMax) {
                        wStart = Math.min(wStart, hit.minX - playerBlockX);
                    } else {
                        wEnd = Math.max(wEnd, hit.maxX - playerBlockX);
                    }
                }
            }

            addWallSegment(state, wallCenter, 1, 0, hit.minX, hit.maxX,
                           wStart, wEnd, wallHeight, levelMinY, levelMaxY);
        }

        // Horizontal square for Y direction
        if (hasYExpansion) {
            // A border with a vertical part gets a flat width-by-width square at the anchor's Y,
            // clipped to the region's X/Z bounds.
            addSquare(state, anchorLoc, hit.minX, hit.maxX, hit.minZ, hit.maxZ, wallWidth);
        }

        // Vertical column
        if (isXBorder || isZBorder) {
            // A column at the anchor itself, so the border point is covered even when the wall is
            // clipped away.
            addColumn(state, anchorLoc, wallHeight, levelMinY, levelMaxY);
        }
    }

    // ─── Chunk loaded check ─────────────────────────────────────────

    private static boolean isChunkLoaded(World world, int x, int z) {
        try {
            // Shifting by 4 turns a block coordinate into a chunk coordinate, e.g. 17 becomes 1
            // and -1 becomes -1. Any exception counts as not loaded.
            return world.isChunkLoaded(x >> 4, z >> 4);
        } catch (Exception e) {
            return false;
        }
    }

    private void addSquare(BarrierState state, Location center,
                           int minX, int maxX, int minZ, int maxZ, int width) {
        int centerX = center.getBlockX();
        int y = center.getBlockY();
        int centerZ = center.getBlockZ();
        World world = center.getWorld();
        if (world == null) return;

        // Offsets are centred with the extra cell on the positive side, matching the wall
        // segments.
        int xStart = -(width - 1) / 2, xEnd = width / 2;
        int zStart = -(width - 1) / 2, zEnd = width / 2;

        for (int dx = xStart; dx <= xEnd; dx++) {
            int x = centerX + dx;
            // Cells outside the region's X or Z bounds are skipped, so the square never extends
            // past the flagged area.
            if (x < minX || x > maxX) continue;
            for (int dz = zStart; dz <= zEnd; dz++) {
                int z = centerZ + dz;
                if (z < minZ || z > maxZ) continue;
                if (!isChunkLoaded(world, x, z)) continue;
                // Only air cells become barrier cells
                if (world.getType(x, y, z).isAir()) {
                    state.cells.add(new Location(world, x, y, z));
                }
            }
        }
    }

    private void addWallSegment(BarrierState state, Location center, int fixedDx, int fixedDz,
                                 int bMin, int bMax, int wStart, int wEnd, int height, int minY, int maxY) {
        int centerX = center.getBlockX();
        int centerY = center.getBlockY();
        int centerZ = center.getBlockZ();
        // The along-wall coordinate is X when the wall steps in X, otherwise Z. Bounds bMin..bMax
        // are tested against it.
        int centerAlongAxis = fixedDx != 0 ? centerX : centerZ;
        World world = center.getWorld();
        if (world == null) return;

        // Height 3 gives dy -1..1 around the anchor's Y; results are further clipped to the hit's
        // minY..maxY.
        int hStart = -(height - 1) / 2, hEnd = height / 2;

        for (int w = wStart; w <= wEnd; w++) {
            int wallPos = centerAlongAxis + w;
            if (wallPos < bMin || wallPos > bMax) continue;

            int x = centerX + fixedDx * w;
            int z = centerZ + fixedDz * w;
            if (!isChunkLoaded(world, x, z)) continue;

            for (int dy = hStart; dy <= hEnd; dy++) {
                int y = centerY + dy;
                if (y < minY || y > maxY) continue;
                // Non-air blocks are left out, so the wall never hides a real block on the client.
                if (world.getType(x, y, z).isAir()) {
                    state.cells.add(new Location(world, x, y, z));
                }
            }
        }
    }

    private void addColumn(BarrierState state, Location center, int height, int minY, int maxY) {
        int x = center.getBlockX();
        int y = center.getBlockY();
        int z = center.getBlockZ();
        World world = center.getWorld();
        if (world == null) return;

        // The whole column lies in one chunk, so a single check covers every cell.
        if (!isChunkLoaded(world, x, z)) return;

        int hStart = -(height - 1) / 2, hEnd = height / 2;
        for (int dy = hStart; dy <= hEnd; dy++) {
            int cy = y + dy;
            if (cy < minY || cy > maxY) continue;
            if (world.getType(x, cy, z).isAir()) {
                state.cells.add(new Location(world, x, cy, z));
            }
        }
    }

    /**
     * One player's wall: the cell list, the block-centred anchor it was built from, and the
     * player's block X/Z at build time.
     */
    static class BarrierState {
        final List<Location> cells = new ArrayList<>();
        Location anchor;
        int blockX;
        int blockZ;
    }
}
