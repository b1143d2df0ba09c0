/*
 * Tracks each tagged player as a countdown in ticks plus the last opponent, along with a set of
 * players exempt from tagging. Event handlers tag and untag, while a repeating ticker calls
 * tickAndCollectExpired to age every tag and drop the finished ones.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CombatManager {

    private final ConfigManager config;
    private final Map<UUID, CombatEntry> combatEntries = new ConcurrentHashMap<>();
    private final Set<UUID> bypassIds = ConcurrentHashMap.newKeySet();

    public CombatManager(ConfigManager config) {
        this.config = config;
    }

    // ==================== COMBAT STATE ====================

    public void tagCombat(UUID playerId, UUID opponentId) {
        // Bypass only stops this player from being tagged; the opponent is still tagged by its own
        // call.
        if (bypassIds.contains(playerId)) {
            return;
        }

        // Each call replaces the entry and restarts the timer; a 15 s tag becomes 300 ticks.
        int durationTicks = config.getTagDuration() * 20;
        combatEntries.put(playerId, new CombatEntry(durationTicks, opponentId));
    }

    public void untagCombat(UUID playerId) {
        combatEntries.remove(playerId);
    }

    public boolean isInCombat(UUID playerId) {
        return combatEntries.containsKey(playerId);
    }

    public int getRemainingSeconds(UUID playerId) {
        CombatEntry entry = combatEntries.get(playerId);
        if (entry == null)
            return 0;
        // Rounds up: 30 ticks left is 1.5 s, shown as 2.
        return (int) Math.ceil(entry.ticksLeft / 20.0);
    }

    public UUID getOpponent(UUID playerId) {
        CombatEntry entry = combatEntries.get(playerId);
        return entry != null ? entry.opponent : null;
    }

    // ==================== BYPASS ====================

    public boolean toggleBypass(UUID playerId) {
        if (bypassIds.contains(playerId)) {
            bypassIds.remove(playerId);
            return false;
        } else {
            bypassIds.add(playerId);
            return true;
        }
    }

    public boolean hasBypass(UUID playerId) {
        return bypassIds.contains(playerId);
    }

    // ==================== TICKING ===================

    public List<UUID> tickAndCollectExpired() {
        List<UUID> expired = new ArrayList<>();
        // Subtracts the configured interval, which must match the ticker's period: with interval
        // 20, a 300-tick tag expires on the 15th call.
        int interval = config.getCheckInterval();

        for (Map.Entry<UUID, CombatEntry> entry : combatEntries.entrySet()) {
            CombatEntry combatEntry = entry.getValue();
            combatEntry.ticksLeft -= interval;

            if (combatEntry.ticksLeft <= 0) {
                expired.add(entry.getKey());
            }
        }

        // Removed after the loop, and the same list is returned so the caller can act on each
        // expired player.
        for (UUID id : expired) {
            combatEntries.remove(id);
        }

        return expired;
    }

    public void clearAll() {
        combatEntries.clear();
        bypassIds.clear();
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter combat state.
     */
    public Map<UUID, CombatEntry> getEntries() {
        return combatEntries;
    }

    public static class CombatEntry {
        int ticksLeft;
        /**
         * Fixed starting length, kept unchanged while ticksLeft counts down.
         */
        private final int initialTicks;
        final UUID opponent;

        public CombatEntry(int ticksLeft, UUID opponent) {
            this.ticksLeft = ticksLeft;
            this.initialTicks = ticksLeft;
            this.opponent = opponent;
        }

        public int getTicksLeft() {
            return ticksLeft;
        }

        public int getInitialTicks() {
            return initialTicks;
        }

    }
}
