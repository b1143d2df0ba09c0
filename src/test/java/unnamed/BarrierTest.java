/*
 * Drives a server with a spawn region covering x 10..20, y 60..80, z -5..5 and two joined players,
 * then checks the region flags that refuse combat-tagged players entry or exit. Each case sets a
 * flag, tags a player by a hit or by /combattag, sends console lines through ServerHarness.run and
 * matches the printed lines. Wall blocks are reported as a count, a material and x, y and z
 * ranges. The flat face x=10, y 64..72, z -5..5 is 117 cells (1 × 9 × 13), and the wall grows when
 * the player stands near a corner of the region.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BarrierTest extends ServerTestBase {
    /**
     * Bob's wall on the x=10 face of spawn; the same line is expected when the wall is first drawn
     * and again when a barrier right-click redraws it.
     */
    private static final String WALL = "[Bob blocks] 117 x RED_STAINED_GLASS x 10..10 y 64..72 z -5..5";

    ServerHarness s;

    @BeforeEach
    void spawnRegion() throws Exception {
        // A null config leaves the plugin to write its own defaults, so a tag lasts the default 20
        // seconds that the later wait relies on.
        s = start(null);
        s.run("join Alice", "join Bob", "rg define spawn 10 60 -5 20 80 5");
    }

    /** Job 18: both flags are registered at load and the region command takes them. */
    @Test
    void flagsRegisteredAtLoad() {
        assertTrue(has(s.out, "[AceCombat] WorldGuard custom flag 'enter-in-combat' registered."));
        assertTrue(has(s.out, "[AceCombat] WorldGuard custom flag 'exit-in-combat' registered."));
        // The registration line must be printed before WorldGuard's enabling line, so the flags
        // exist before that plugin enables.
        assertTrue(s.out.indexOf("[server] Enabling WorldGuard") > s.out.indexOf("[INFO] [AceCombat] WorldGuard custom flags registered (enter-in-combat, exit-in-combat)."));
        assertTrue(has(s.run("rg flag spawn enter-in-combat deny"), "[console] Region flag enter-in-combat set on spawn to deny."));
        assertTrue(has(s.run("rg flag spawn exit-in-combat deny"), "[console] Region flag exit-in-combat set on spawn to deny."));
    }

    /** Job 19: refused moves and teleports, push, action bar, and a wall that follows the tag. */
    @Test
    void enterDenyRegionIsWalledOff() {
        s.run("rg flag spawn enter-in-combat deny");
        assertTrue(s.run("hit Alice Bob 1").contains(WALL));
        // Only the two moves onto x 10.5 cross into the region; the first, to x 5.5, stays outside
        // and goes through.
        List<String> lines = s.run("move Bob 5.5 64 0.5", "move Bob 10.5 64 0.5", "move Bob 10.5 64 1.5");
        assertEquals(2, lines.stream().filter(l -> l.startsWith("[server] move of Bob cancelled")).count());
        // A single push along -x at 2.00 with a 0.40 lift is expected, though two moves were
        // refused.
        assertEquals(List.of("[Bob velocity] -2.00 0.40 0.00"), lines.stream().filter(l -> l.contains("velocity")).toList());
        assertTrue(lines.contains("[Bob actionbar] ⚠ Cannot enter this region while in combat!"));
        assertTrue(s.run("tp Bob 15 64 0").contains("[Bob] teleport cancelled"));
        // Moving about forty blocks away takes the wall down, sent as AIR over the same 117 cells.
        assertTrue(s.run("move Bob -30.5 64 0.5", "move Bob -31.5 64 0.5").contains("[Bob blocks] 117 x AIR x 10..10 y 64..72 z -5..5"));
        // Back near the region at x 5.5, the rebuilt wall spans x 10..12: 135 cells, 18 more than
        // the flat face, which is two extra columns of nine heights.
        assertTrue(s.run("move Bob 4.5 64 0.5", "move Bob 5.5 64 0.5")
                .contains("[Bob blocks] 135 x RED_STAINED_GLASS x 10..12 y 64..72 z -5..5"), "the wall turns the near corner");
        // 420 ticks are 21 seconds, past the 20-second tag, so the tag ends and the 135-cell wall
        // is cleared to AIR.
        lines = s.run("wait 420");
        assertTrue(lines.contains("[Bob] ⚔ You are no longer in combat!"));
        assertTrue(lines.contains("[Bob blocks] 135 x AIR x 10..12 y 64..72 z -5..5"));
        assertTrue(s.run("tp Bob 15 64 0").contains("[Bob] teleported to 15.0 64.0 0.0"));
        // The vault region lies underground at y 20..40, and only the two cave_air cells at x 10,
        // y 30..31 are open, so the wall there is 2 cells.
        s.run("rg define vault 10 20 -5 20 40 5", "rg flag vault enter-in-combat deny", "setblock 10 30 0 cave_air",
                "setblock 10 31 0 cave_air", "move Bob 8.5 30 0.5");
        assertTrue(s.run("hit Alice Bob 1").contains("[Bob blocks] 2 x RED_STAINED_GLASS x 10..10 y 30..31 z 0..0"),
                "cave air underground is walled off too");
    }

    /** Job 19: leaving an exit-deny region in combat is refused with its own action bar. */
    @Test
    void exitDenyRegionHoldsPlayer() {
        // Alice stands inside arena (x -50..-40) and is tagged without a hit; the next two moves
        // head toward its x=-40 edge.
        s.run("rg define arena -50 0 -50 -40 255 -40", "rg flag arena exit-in-combat deny", "move Alice -44.5 64 -45.5",
                "combattag Alice");
        List<String> lines = s.run("move Alice -41.5 64 -45.5", "move Alice -38.5 64 -45.5");
        assertTrue(lines.contains("[Alice blocks] 108 x RED_STAINED_GLASS x -50..-40 y 64..72 z -50..-50"), lines.toString());
        // The move to x -38.5 would leave the arena, so it is refused and she stays at -41.5.
        assertTrue(lines.contains("[server] move of Alice cancelled, stays at -41.5 64.0 -45.5"));
        assertTrue(lines.contains("[Alice actionbar] ⚠ Cannot leave this region while in combat!"));
        assertTrue(lines.contains("[Alice velocity] -2.00 0.40 0.00"));
    }

    /** Job 20: breaking, placing and clicking wall cells is refused; a right-click also punishes. */
    @Test
    void wallCellsAreProtected() {
        s.run("rg flag spawn enter-in-combat deny", "hit Alice Bob 1");
        assertTrue(s.run("break Bob 10 65 0").contains("[server] break of Bob at [10, 65, 0] cancelled"));
        assertTrue(s.run("place Bob 10 65 0").contains("[server] place of Bob at [10, 65, 0] cancelled"));
        assertTrue(s.run("leftclick Bob 10 65 0").contains("[server] leftclick of Bob at [10, 65, 0] cancelled"));
        // A block away from the wall can still be broken, so the protection covers wall cells
        // only.
        assertFalse(has(s.run("break Bob 30 63 0"), "cancelled"));
        List<String> lines = s.run("rightclick Bob 10 65 0");
        assertTrue(lines.contains("[Bob title] ⚠ Stop interacting with the barrier! | ⚠ Stop! You cannot break the barrier!"));
        // Slowness at amplifier 4 for 100 ticks, which is five seconds.
        assertTrue(lines.contains("[Bob effect] SLOWNESS amplifier 4 for 100 ticks"));
        assertTrue(has(lines, "[Bob velocity] -0.60"));
        // The right-click also makes Bob's full wall be sent again.
        assertTrue(lines.contains(WALL));
    }

    /** Job 21: standing in an enter-deny region while tagged hurts; a hit puts the player outside. */
    @Test
    void insideDeniedRegion() {
        s.run("rg flag spawn enter-in-combat deny", "move Bob 11.5 64 0.5", "combattag Bob");
        // Nothing happens for 37 ticks; the damage lands on the 38th tick.
        List<String> lines = s.run("wait 37");
        assertFalse(has(lines, "[Bob health]"));
        lines = s.run("wait 1");
        assertTrue(lines.contains("[Bob] ⚠ You are taking damage for being inside a restricted region while in combat!"));
        assertTrue(lines.contains("[Bob health] 14.0"));
        // A hit while inside moves Bob to x 8.5, just outside the region's x=10 face.
        assertTrue(s.run("hit Alice Bob 1").contains("[Bob] teleported to 8.5 64.0 0.5"));
    }

    /** Issue 10: the border shortcut range decides whether a wall near a corner turns it. */
    @Test
    void shortcutRangeDecidesCorner() throws Exception {
        s.run("rg flag spawn enter-in-combat deny", "move Bob 4.5 64 0.5");
        // At x 4.5 Bob is within the default shortcut range of 10, so the wall turns the corner.
        assertTrue(s.run("hit Alice Bob 1").contains("[Bob blocks] 135 x RED_STAINED_GLASS x 10..12 y 64..72 z -5..5"));
        s.stop();
        // A second server in its own folder with border-shortcut-range 5: from the same spot the
        // wall now stays within x 10..10.
        ServerHarness near = start(dir.resolve("near"), "forcefield:\n  barrier:\n    border-shortcut-range: 5\n");
        near.run("join Alice", "join Bob", "rg define spawn 10 60 -5 20 80 5", "rg flag spawn enter-in-combat deny",
                "move Bob 4.5 64 0.5");
        assertTrue(near.run("hit Alice Bob 1").contains("[Bob blocks] 108 x RED_STAINED_GLASS x 10..10 y 64..72 z -5..5"));
    }
}
