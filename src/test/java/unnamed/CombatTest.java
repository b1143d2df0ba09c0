/*
 * Starts a server for each case and checks combat tagging through console lines: tags from hits
 * and shots, the /combattag and /combatbypass commands, command blocking while tagged, and the
 * gank limit on attackers. Each case reads the messages, action bars, velocities and titles the
 * server prints. Tag state is read back through the acecombat_in_combat placeholder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ServerHarness.has;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class CombatTest extends ServerTestBase {

    /** Job 3: both sides tagged, one start message per combat, countdown, end message. */
    @Test
    void pvpTagsBothPlayers() throws Exception {
        // A one-second tag: after 21 ticks the countdown still shows 1s, and after 20 more ticks,
        // 41 in all, the tag has run out for both.
        ServerHarness s = start("combat:\n  tag-duration: 1\n");
        List<String> lines = s.run("join Alice", "join Bob", "shoot Alice Bob 2", "hit Bob Alice 1", "wait 21");
        // Bob is shot and then hits back, yet each side gets the start message only once, because
        // both are already tagged by the second event.
        assertEquals(1, lines.stream().filter(l -> l.equals("[Bob] ⚔ You are now in combat for 1 seconds!")).count());
        assertEquals(1, lines.stream().filter(l -> l.equals("[Alice] ⚔ You are now in combat for 1 seconds!")).count());
        assertTrue(lines.contains("[Bob actionbar] ⚔ Combat: 1s"));
        lines = s.run("wait 20");
        assertTrue(lines.contains("[Alice] ⚔ You are no longer in combat!"));
        // Alice's end notice is checked in chat and Bob's in the action bar.
        assertTrue(lines.contains("[Bob actionbar] ⚔ You are no longer in combat!"));
        assertTrue(has(s.run("papi parse Bob %acecombat_in_combat%"), "[console] false"));
    }

    /** Job 4: /combattag tags and tells both, or answers usage, unknown or bypassed. */
    @Test
    void manualTag() throws Exception {
        ServerHarness s = start(null);
        assertTrue(has(s.run("combattag"), "[console] Usage: /combattag <player>"));
        // Bob is made an operator so he may toggle bypass, which then shields him from the manual
        // tag below.
        s.run("join Alice", "join Bob", "op Bob", "as Bob /combatbypass");
        assertTrue(has(s.run("combattag Nobody"), "[console] Player not found or not online."));
        assertTrue(has(s.run("combattag Bob"), "[console] Bob has combat bypass enabled and cannot be tagged."));
        // Alice lacks the permission, so her attempt is refused even though Bob is online.
        assertTrue(has(s.run("as Alice /combattag Bob"), "[Alice] You don't have permission to use this command!"));
        List<String> lines = s.run("combattag Alice");
        assertTrue(lines.contains("[console] ⚔ Alice is now in combat for 20 seconds!"));
        assertTrue(lines.contains("[Alice] ⚔ You have been tagged in combat for 20 seconds!"));
        assertTrue(has(s.run("papi parse Alice %acecombat_in_combat%"), "[console] true"));
    }

    /** Job 5: the bypass toggles, drops an active tag, and keeps the player from being tagged. */
    @Test
    void bypassToggles() throws Exception {
        // /combatbypass is whitelisted so that a tagged Alice can still run it.
        ServerHarness s = start("command-blocking:\n  whitelist:\n  - /combatbypass\n");
        assertTrue(has(s.run("combatbypass"), "[console] Only players can use this command."));
        // Bob's hit tags Alice before she turns bypass on.
        s.run("join Alice", "join Bob", "op Alice", "hit Bob Alice 1");
        assertTrue(has(s.run("as Alice /combatbypass"), "[Alice] ⚔ Combat bypass enabled!"));
        // With bypass on, the same hit leaves Alice untagged and her earlier tag is gone.
        List<String> lines = s.run("hit Bob Alice 1", "papi parse Alice %acecombat_in_combat%");
        assertTrue(lines.contains("[console] false"));
        assertTrue(has(s.run("as Alice /combatbypass"), "[Alice] ⚔ Combat bypass disabled!"));
        assertTrue(has(s.run("as Bob /combatbypass"), "[Bob] You don't have permission"));
    }

    /** Job 8: in combat only whitelisted commands pass, matched as whole words. */
    @Test
    void commandsBlockedInCombat() throws Exception {
        ServerHarness s = start(null);
        s.run("join Alice", "join Bob");
        // Untagged, /spawn reaches the server, which does not know it.
        assertTrue(has(s.run("as Bob /spawn"), "[Bob] Unknown command"));
        s.run("hit Alice Bob 1");
        assertTrue(has(s.run("as Bob /spawn"), "[Bob] You cannot use commands while in combat!"));
        // /msgx is blocked though it starts with /msg, because whitelist entries match whole
        // command words.
        assertTrue(has(s.run("as Bob /msgx Alice"), "[Bob] You cannot use commands while in combat!"));
        // Upper-case /MSG still matches the whitelisted /msg and passes through to the server.
        assertTrue(has(s.run("as Bob /MSG Alice hi"), "[Bob] Unknown command"));
        // Alice dealt the hit, so the attacker is tagged too and her /stats is blocked.
        assertTrue(has(s.run("as Alice /stats"), "[Alice] You cannot use commands while in combat!"));
    }

    /** Job 16: a third attacker is turned away with message, push and title until memory runs out. */
    @Test
    void gankLimit() throws Exception {
        // Two attackers are allowed and remembered for one second, with push and title turned on.
        ServerHarness s = start("gank-limit:\n  max-attackers: 2\n  memory-seconds: 1\n"
                + "  knockback:\n    enabled: true\n  title:\n    enabled: true\n");
        s.run("join Alice", "join Bob", "join Carol", "join Dave", "hit Alice Carol 1", "hit Bob Carol 1");
        List<String> lines = s.run("hit Dave Carol 1");
        assertTrue(lines.contains("[server] hit cancelled"));
        assertTrue(lines.contains("[Dave] ⚠ Gank limit reached! Only 2 players can attack this player at once."));
        // Dave is pushed 0.30 along z with a 0.15 lift.
        assertTrue(lines.contains("[Dave velocity] 0.00 0.15 0.30"));
        assertTrue(lines.contains("[Dave title] Gank limit reached | reached"));
        assertFalse(has(lines, "[Dave] ⚔ You are now in combat"));
        // Alice is already one of the two remembered attackers, so her hit still lands.
        assertTrue(has(s.run("hit Alice Carol 1"), "[Carol health]"));
        // Attacker memory runs on real time rather than ticks, so the case sleeps 1.1 seconds
        // before Dave's hit is let through.
        Thread.sleep(1100);
        assertTrue(has(s.run("hit Dave Carol 1"), "[Carol health]"));
    }
}
