/*
 * Checks the plugin across its whole life on a server: start-up messages and the config file it
 * writes, shutdown cleanup, live reload of edited settings, fallbacks for bad values, and stats
 * files kept across a restart. Config edits are made on disk with YamlConfiguration and picked up
 * either by /acecombat reload or by a new start.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    /** Job 1: enable writes every key and starts everything; disable saves stats and clears bars and walls. */
    @Test
    void enableAndDisable() throws Exception {
        ServerHarness s = start("combat:\n  use-boss-bar: true\n");
        assertTrue(has(s.out, "AceCombat v1.0.0 enabled!"));
        assertTrue(has(s.out, "Auto-save enabled every 60 seconds."));
        // Only combat.use-boss-bar was written beforehand; the other keys are filled in with
        // defaults, and that value is kept.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dir.resolve("plugins/AceCombat/config.yml").toFile());
        assertEquals(10, config.getInt("forcefield.barrier.border-shortcut-range", -1));
        assertEquals(180, config.getInt("anti-alt-farming.cooldown-seconds", -1));
        assertTrue(config.getBoolean("combat.use-boss-bar", false));

        List<String> lines = s.run("join Alice", "join Bob", "rg define spawn 10 60 -5 20 80 5",
                "rg flag spawn enter-in-combat deny", "hit Alice Bob 2", "wait 21");
        // After 21 ticks of a 20-second tag the boss bar reads 20s with progress 1.0.
        assertTrue(has(lines, "[Bob bossbar] ⚔ Combat: 20s 1.0"), lines.toString());
        assertTrue(has(lines, "[Bob blocks]"));

        // Stopping must remove Bob's boss bar, clear his 117-cell wall to AIR and write Alice's
        // stats; she keeps the starting 1000 ELO because she only dealt 2 damage.
        s.stop();
        assertTrue(has(s.out, "[Bob bossbar] removed"));
        assertTrue(has(s.out, "[Bob blocks] 117 x AIR"));
        String stats = s.file("plugins/AceCombat/playerdata/" + s.player("Alice").getUniqueId() + ".yml");
        assertTrue(stats.contains("name: Alice") && stats.contains("elo: 1000"));
    }

    /** Job 2: reload applies edited messages, whitelist, check interval and forcefield. */
    @Test
    void reloadAppliesEdits() throws Exception {
        ServerHarness s = start(null);
        // Bob is not an operator, so the reload is refused.
        assertTrue(has(s.run("join Bob", "as Bob /acecombat reload"), "[Bob] You don't have permission to use this command!"));

        Path file = dir.resolve("plugins/AceCombat/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        config.set("messages.reload-success", "&aDone.");
        config.set("command-blocking.whitelist", List.of("/spawn"));
        config.set("combat.tag-duration", 1);
        config.set("performance.check-interval", 10);
        config.set("forcefield.enabled", false);
        config.save(file.toFile());
        // The edited reload-success text is used at once, with its & colour code removed from the
        // printed line.
        assertTrue(has(s.run("acecombat reload"), "[console] Done."));

        List<String> lines = s.run("join Alice", "rg define spawn 10 60 -5 20 80 5",
                "rg flag spawn enter-in-combat deny", "hit Alice Bob 1", "as Bob /spawn", "as Bob /msg Alice hi",
                "move Bob 10.5 64 0.5", "wait 30");
        // /spawn is now whitelisted and reaches the server, while /msg, no longer listed, is
        // blocked.
        assertTrue(has(lines, "[Bob] Unknown command"));
        assertTrue(has(lines, "[Bob] You cannot use commands while in combat!"));
        // With forcefield.enabled false, the move into the enter-deny region is allowed.
        assertFalse(has(lines, "move of Bob cancelled"));
        assertTrue(has(lines, "[Bob] ⚔ You are no longer in combat!"), "two runs of 10 ticks end a 20-tick tag");
    }

    /** Unknown names in the config fall back with a warning; an empty whitelist uses the built-in one. */
    @Test
    void badSettingsFallBack() throws Exception {
        // A teal boss bar colour and an unknown barrier material are each rejected with a warning
        // and replaced by a default.
        ServerHarness s = start("combat:\n  boss-bar:\n    color: teal\nforcefield:\n  barrier:\n    material: nope\n"
                + "command-blocking:\n  whitelist: []\n");
        assertTrue(has(s.out, "[WARNING] [AceCombat] Invalid boss bar color in config, using RED."));
        assertTrue(has(s.out, "[WARNING] [AceCombat] Invalid barrier material: nope. Using RED_STAINED_GLASS."));
        // The empty whitelist is replaced by the built-in list, so one of the two commands passes
        // and the other is blocked.
        List<String> lines = s.run("join Alice", "join Bob", "hit Alice Bob 1", "as Bob /tell Alice hi", "as Bob /spawn");
        assertTrue(has(lines, "[Bob] Unknown command"));
        assertTrue(has(lines, "[Bob] You cannot use commands while in combat!"));
    }

    /** Job 14: each player's stats file is written, read back after a restart, and playtime grows. */
    @Test
    void statsSurviveRestart() throws Exception {
        ServerHarness s = start(null);
        // 20 damage kills Bob, so Alice gets a kill and, at equal 1000 ratings, +16 ELO.
        s.run("join Alice", "join Bob", "hit Alice Bob 20");
        // Playtime counts real time, so a 1.1-second pause leaves at least one second to save.
        Thread.sleep(1100);
        // Restart stops the server, which writes the files, and then reads them back on the new
        // start.
        s.restart();
        Path file = dir.resolve("plugins/AceCombat/playerdata/" + s.player("Alice").getUniqueId() + ".yml");
        String saved = Files.readString(file);
        assertTrue(saved.contains("kills: 1") && saved.contains("elo: 1016"), saved);
        assertTrue(YamlConfiguration.loadConfiguration(file.toFile()).getLong("playtime", 0) >= 1);
        List<String> lines = s.run("stats Alice");
        assertTrue(has(lines, "[console] Kills: 1"));
        assertTrue(has(lines, "[console] ELO: 1016"));
    }
}
