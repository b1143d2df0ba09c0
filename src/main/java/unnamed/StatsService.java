package unnamed;

import java.util.Collection;
import java.util.UUID;

/**
 * Stats storage that StatsManager works through; PlayerStatsManager is the one AceCombat builds.
 */
public interface StatsService {

    PlayerStats acquireStats(UUID uuid, String name);

    PlayerStats loadStats(UUID uuid, String name);

    void putStats(PlayerStats stats);

    Collection<PlayerStats> getAllStats();

    void clearAll();
}
