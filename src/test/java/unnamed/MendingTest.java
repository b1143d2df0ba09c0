/*
 * Gives players Mending items with set damage, sends an experience orb with the mend command, and
 * reads which item was repaired, with smooth mending on and off.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MendingTest extends ServerTestBase {

    /** Job 17: the repair goes to the worn Mending item with the least durability left. */
    @Test
    void repairGoesToMostWornItem() throws Exception {
        ServerHarness s = start("smooth-mending:\n  enabled: true\n");
        // The chestplate has 28 durability left (528 − 500), fewer than the helmet's 33 (363 −
        // 330) or the sword's 1551, so the repair goes to the chestplate.
        s.run("join Alice", "give Alice hand diamond_sword 10 mending", "give Alice chest diamond_chestplate 500 mending",
                "give Alice head diamond_helmet 330 mending");
        List<String> lines = s.run("mend Alice 10");
        assertTrue(has(lines, "holds DIAMOND_SWORD x1 damage 10 mending; orb used up"), lines.toString());
        assertTrue(has(s.run("inv Alice"), "chest: DIAMOND_CHESTPLATE x1 damage 490 mending"));
        s.run("join Bob", "give Bob hand diamond_sword 10 mending", "give Bob chest iron_chestplate 4 mending");
        // The iron chestplate's 4 damage is fully repaired, and 8 of the orb's 20 experience are
        // left over.
        assertTrue(has(s.run("mend Bob 20"), "orb keeps 8 experience"));
        assertTrue(has(s.run("inv Bob"), "chest: IRON_CHESTPLATE x1 mending"));
    }

    /** With smooth mending off, the held item is repaired as usual. */
    @Test
    void offRepairsHeldItem() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "give Alice hand diamond_sword 10 mending", "give Alice chest diamond_chestplate 500 mending");
        // With smooth mending off, the held sword takes the orb and its damage drops from 10 to 6.
        assertTrue(has(s.run("mend Alice 4"), "holds DIAMOND_SWORD x1 damage 6 mending"));
    }
}
