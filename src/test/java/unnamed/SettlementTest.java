/*
 * Checks what a death settles: kill and death counts, streaks, and ELO with its clamp, floor and
 * cooldown. It also checks credit for a tagged player's death from other damage, and combat
 * logging on quit with the inventory wipe on the next join.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SettlementTest extends ServerTestBase {

    /** Job 6: kills, deaths, streaks and clamped ELO; tagged deaths credit the opponent; cooldown. */
    @Test
    void killsSettleStatsAndElo() throws Exception {
        // max-change 10 clamps the rating swing, so the kill moves Alice to 1010 and Bob to 990.
        ServerHarness s = start("elo:\n  max-change: 10\n");
        List<String> lines = s.run("join Alice", "join Bob", "join Carol", "give Alice hand diamond_sword",
                "hit Alice Bob 20");
        assertTrue(has(lines, "[Alice] ☠") && has(lines, "Diamond Sword (+10 ELO)"));
        assertTrue(has(lines, "(-10 ELO)"));
        // Carol, a bystander, sees the death message without the weapon-and-ELO ending.
        assertTrue(has(lines, "[Carol] ☠") && !has(lines, "[Carol] ☠ Bob was slain by Alice using Diamond Sword ("));
        assertTrue(has(s.run("papi parse Alice %acecombat_kills% %acecombat_killstreak% %acecombat_elo%"), "[console] 1 1 1010"));
        assertTrue(has(s.run("papi parse Bob %acecombat_deaths% %acecombat_elo%"), "[console] 1 990"));

        // A second kill of the same victim within the cooldown gives no ELO and adds no kill.
        lines = s.run("respawn Bob", "hit Alice Bob 20");
        assertTrue(has(lines, "(⏳ Cooldown - No ELO)"));
        assertTrue(has(s.run("papi parse Alice %acecombat_kills%"), "[console] 1"));

        // Carol's hit tags Bob; the later 30 damage with no attacker kills him, and the kill and
        // +10 go to Carol.
        lines = s.run("respawn Bob", "hit Carol Bob 1", "damage Bob 30");
        assertTrue(has(lines, "[Carol] ☠") && has(lines, "(+10 ELO)"));
        assertTrue(has(s.run("papi parse Carol %acecombat_kills%"), "[console] 1"));
        // After two deaths Bob has 2 deaths and his streak is back to 0.
        assertTrue(has(s.run("papi parse Bob %acecombat_deaths% %acecombat_killstreak%"), "[console] 2 0"));
    }

    /** A kill far below the winner's rating still moves the minimum change. */
    @Test
    void eloChangeNeverBelowMinimum() throws Exception {
        ServerHarness s = start(null);
        // The rating gap is 2000, yet each side still moves by 1.
        List<String> lines = s.run("join Alice", "join Bob", "stats edit Alice elo set 3000", "hit Alice Bob 20");
        assertTrue(has(lines, "(+1 ELO)") && has(lines, "(-1 ELO)"));
        assertTrue(has(s.run("papi parse Bob %acecombat_elo%"), "[console] 999"));
    }

    /** Job 7: a tagged quit drops the items, kills, credits the opponent and marks the next join. */
    @Test
    void combatLogout() throws Exception {
        ServerHarness s = start(null);
        List<String> lines = s.run("join Alice", "join Bob", "give Alice hand diamond_sword",
                "give Alice chest iron_chestplate", "give Alice offhand shield", "hit Bob Alice 1", "quit Alice");
        // The drops are compared as an exact list, so an item dropped twice would fail the check.
        assertEquals(List.of("[world] dropped DIAMOND_SWORD x1 at 0.5 64.0 0.5",
                "[world] dropped IRON_CHESTPLATE x1 at 0.5 64.0 0.5", "[world] dropped SHIELD x1 at 0.5 64.0 0.5"),
                lines.stream().filter(l -> l.contains(" dropped ")).toList(), "each item drops once");
        assertTrue(lines.contains("[broadcast] Alice combat logged and died!"));
        assertTrue(has(s.run("papi parse Bob %acecombat_kills%"), "[console] 1"));
        String uuid = s.player("Alice").getUniqueId().toString();

        s.restart();
        // The combat-log mark survives the restart in combatlog.yml.
        assertTrue(s.file("plugins/AceCombat/combatlog.yml").contains(uuid));
        // Three ticks after joining, an arrow put into slot 1 has already been wiped.
        s.run("join Alice", "give Alice 1 arrow", "wait 3");
        assertEquals(null, s.player("Alice").getInventory().getItem(1));
        // Seven ticks in, the wipe is over: an arrow placed now stays, and Alice's mark is removed
        // from the file.
        s.run("wait 4", "give Alice 2 arrow", "wait 3");
        assertTrue(s.player("Alice").getInventory().getItem(2) != null, "the wipe ends after five ticks");
        assertFalse(s.file("plugins/AceCombat/combatlog.yml").contains(uuid));
    }

    /** Job 7: respawn wipes the inventory only when security.wipe-inventory-on-respawn is on. */
    @Test
    void respawnWipeFollowsSetting() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "give Alice hand diamond_sword", "damage Alice 20", "respawn Alice");
        assertTrue(s.player("Alice").getInventory().getItemInMainHand() != null);
        s.stop();
        // A second server in its own folder, so the first server's config file is not reused.
        s = start(dir.resolve("wipe"), "security:\n  wipe-inventory-on-respawn: true\n");
        s.run("join Alice", "give Alice hand diamond_sword", "damage Alice 20", "respawn Alice");
        assertEquals(null, s.player("Alice").getInventory().getItemInMainHand());
    }
}
