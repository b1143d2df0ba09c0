/*
 * Covers the stats commands: the inventory menu and console text for /stats, stat edits and clears
 * with their saving and argument checks, tab completion, and the placeholders, including the
 * cached top lists. Players are driven by console lines. Results are read from printed lines, the
 * open inventory, the saved playerdata files and papi parse output.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatsTest extends ServerTestBase {

    /** Job 9: the menu for players, text for the console, offline lookup, errors. */
    @Test
    void showStats() throws Exception {
        ServerHarness s = start(null);
        List<String> lines = s.run("join Alice", "join Bob", "as Alice /stats Bob");
        // A player sender gets a 27-slot menu with the target's head in the middle slot 13,
        // carrying every stat as a lore line.
        assertTrue(lines.contains("[Alice inventory] === Player Stats === (27 slots)"));
        assertTrue(has(lines, "slots [13]: PLAYER_HEAD x1 \"Bob\" |  | ⚔ Kills: 0 | ☠ Deaths: 0 | ⚖ K/D: 0.0"
                + " | 🔥 Killstreak: 0 | 🏆 Best Streak: 0 | ⚡ ELO: 1000 | ⌚ Playtime: 0s"));

        // After Bob quits, the console lookup loads his stored stats; the last eight lines are the
        // whole text block, in order.
        lines = s.run("quit Bob", "stats Bob");
        assertEquals(List.of("[console] === Player Stats ===", "[console] Kills: 0", "[console] Deaths: 0",
                "[console] K/D: 0.0", "[console] Killstreak: 0", "[console] Best Killstreak: 0", "[console] ELO: 1000",
                "[console] Playtime: 0s"), lines.subList(lines.size() - 8, lines.size()));
        assertTrue(has(s.run("acecombat stats Bob"), "[console] ELO: 1000"));
        assertTrue(has(s.run("stats Nobody"), "[console] Player not found."));
        assertTrue(has(s.run("acecombat stats Nobody"), "[console] Player not found."));
        // The usage lines differ: /stats takes an optional player, while /acecombat stats requires
        // one.
        assertTrue(has(s.run("stats"), "[console] Usage: /stats [player]"));
        assertTrue(has(s.run("acecombat stats"), "[console] Usage: /acecombat stats <player>"));
    }

    /** Job 10: clicks and drags in the stats menu are cancelled; those elsewhere are left alone. */
    @Test
    void statsMenuIsReadOnly() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "join Bob", "as Alice /stats");
        // Alice's click in her open stats menu is cancelled, and the head stays in slot 13.
        assertTrue(has(s.run("click Alice 13"), "click of Alice on slot 13 cancelled"));
        assertNotNull(s.player("Alice").getOpenInventory().getItem(13));
        assertTrue(has(s.run("drag Alice 13"), "[server] drag of Alice on slot 13 cancelled"));
        // Bob has no menu open, so his drag and click in his own inventory go through.
        assertTrue(has(s.run("drag Bob 3"), "[server] drag of Bob on slot 3 went through"));
        assertTrue(has(s.run("give Bob 4 arrow", "click Bob 4"), "[server] Bob took ARROW x1"));
    }

    /** Job 11: edits change and save a stat; every bad input gets its answer. */
    @Test
    void editStats() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice");
        assertTrue(has(s.run("stats edit Alice kills add 5"), "[console] Edited Alice's kills: added 5."));
        assertTrue(has(s.run("acecombat edit Alice elo set 1500"), "[console] Edited Alice's elo: set to 1500."));
        // One tick lets the save of the edited stats run before the file is read.
        s.run("wait 1");
        String saved = s.file("plugins/AceCombat/playerdata/" + s.player("Alice").getUniqueId() + ".yml");
        assertTrue(saved.contains("kills: 5") && saved.contains("elo: 1500"), saved);
        assertTrue(has(s.run("stats edit Alice"), "[console] Usage: /stats edit <player>"));
        assertTrue(has(s.run("stats edit Alice kills add x"), "[console] Invalid number: x"));
        // -1 is refused as a value even for add.
        assertTrue(has(s.run("stats edit Alice kills add -1"), "[console] Value must be a positive number."));
        // best_killstreak is not one of the editable stats.
        assertTrue(has(s.run("stats edit Alice best_killstreak add 1"), "[console] Invalid stat."));
        assertTrue(has(s.run("stats edit Alice kills mul 1"), "[console] Invalid operation."));
        assertTrue(has(s.run("stats edit Nobody kills add 1"), "[console] Player not found."));
        assertTrue(has(s.run("as Alice /stats edit Alice kills add 1"), "[Alice] You don't have permission"));
    }

    /** Stat arithmetic and display: floors at 0, overflow clamps, K/D rounding, playtime format. */
    @Test
    void editArithmeticAndDisplay() throws Exception {
        ServerHarness s = start(null);
        // Removing 10 from 0 kills stops at 0, and adding 5 to 2147483647 deaths stays at
        // Integer.MAX_VALUE instead of wrapping.
        s.run("join Alice", "stats edit Alice kills remove 10", "stats edit Alice deaths add 2147483647",
                "stats edit Alice deaths add 5");
        assertTrue(has(s.run("papi parse Alice %acecombat_kills% %acecombat_deaths%"), "[console] 0 2147483647"));
        List<String> lines = s.run("stats edit Alice kills set 7", "stats edit Alice deaths set 3",
                "stats edit Alice playtime set 3725", "stats Alice");
        // 7 kills over 3 deaths is 2.333..., shown to two places as 2.33.
        assertTrue(lines.contains("[console] K/D: 2.33"));
        // 3725 seconds are 1h 2m 5s; once hours are shown, the seconds are left out.
        assertTrue(lines.contains("[console] Playtime: 1h 2m"));
        // 90061 seconds are 1d 1h 1m 1s, shown only to the minute.
        assertTrue(has(s.run("stats edit Alice playtime set 90061", "stats Alice"), "[console] Playtime: 1d 1h 1m"));
        assertTrue(has(s.run("stats edit Alice playtime set 61", "stats Alice"), "[console] Playtime: 1m 1s"));
        // With 0 deaths, the K/D is the kill count, 7.0.
        assertTrue(has(s.run("stats edit Alice deaths set 0", "stats Alice"), "[console] K/D: 7.0"));
    }

    /** Job 12: one player's or everyone's stats go back to the start values. */
    @Test
    void clearStats() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "join Bob", "stats edit Alice kills add 3", "stats edit Bob elo set 1400");
        assertTrue(has(s.run("stats clear"), "[console] Usage: /stats clear <player>"));
        // Clearing Alice resets her 3 kills to 0 and her ELO to 1000, while Bob keeps his 1400.
        assertTrue(has(s.run("stats clear Alice"), "[console] Cleared all stats for Alice."));
        assertTrue(has(s.run("papi parse Alice %acecombat_kills% %acecombat_elo%"), "[console] 0 1000"));
        assertTrue(has(s.run("papi parse Bob %acecombat_elo%"), "[console] 1400"));
        // The * target clears every player, so Bob drops back to 1000.
        assertTrue(has(s.run("acecombat clear *"), "[console] All player statistics have been cleared."));
        assertTrue(has(s.run("papi parse Bob %acecombat_elo%"), "[console] 1000"));
    }

    /** Job 13: completions follow the sender's permissions, then names, stats and operations. */
    @Test
    void tabCompletion() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "join Bob");
        // Bob lacks admin permission, so only the stats subcommand is offered to him.
        assertTrue(s.run("tab Bob acecombat ").contains("[tab] stats"));
        assertTrue(s.run("tab console acecombat ").contains("[tab] reload, stats, edit, clear"));
        assertTrue(s.run("tab console acecombat stats A").contains("[tab] Alice"));
        assertTrue(s.run("tab Bob stats ").contains("[tab] Alice, Bob"));
        // After stats, the console gets its admin words first and then the online names.
        assertTrue(s.run("tab console stats ").contains("[tab] edit, clear, Alice, Bob"));
        // Only clear also offers * for everyone.
        assertTrue(s.run("tab console stats clear ").contains("[tab] *, Alice, Bob"));
        // The typed k filters the stat names, so best_killstreak, starting with b, is left out.
        assertTrue(s.run("tab console stats edit Alice k").contains("[tab] kills, killstreak"));
        assertTrue(s.run("tab console stats edit Alice kills ").contains("[tab] add, remove, set"));
    }

    /** Job 15: per-player placeholders and the rankings, which are rebuilt after a kill. */
    @Test
    void placeholders() throws Exception {
        ServerHarness s = start(null);
        // Alice kills Bob (+16, to 1016) and is then hit by Carol, so she is tagged with 20
        // seconds left.
        s.run("join Alice", "join Bob", "hit Alice Bob 20", "join Carol", "hit Carol Alice 1");
        // With no deaths, kdr is the kill count as 1.0; an unknown placeholder is left as typed.
        assertTrue(has(s.run("papi parse Alice %acecombat_kills% %acecombat_deaths% %acecombat_killstreak%"
                + " %acecombat_best_killstreak% %acecombat_elo% %acecombat_kdr% %acecombat_in_combat%"
                + " %acecombat_combat_time% %acecombat_playtime% %acecombat_playtime_formatted% %acecombat_other%"),
                "[console] 1 0 1 1 1016 1.0 true 20 0 0s %acecombat_other%"));
        // 301 ticks pass so that the ranking lists are rebuilt after the kill.
        s.run("wait 301");
        // The ELO order is Alice 1016, Carol 1000, Bob 984, so Bob is third; rank 9 is empty and
        // reads 0.
        assertTrue(has(s.run("papi parse Bob %acecombat_top_kills_1_name% %acecombat_top_kills_1_value%"
                + " %acecombat_top_elo_3_name% %acecombat_top_elo_9_value% %acecombat_top_elo_position%"),
                "[console] Alice 1 Bob 0 3"));
        // With no player given, the personal placeholder resolves to an empty string.
        assertTrue(has(s.run("papi parse --null [%acecombat_kills%]"), "[console] []"));
    }
}
