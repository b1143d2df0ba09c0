/*
 * Limits how many different players can damage one victim within a configurable memory window.
 * Each hit from a player, or from a projectile a player shot, is checked against that victim's map
 * of attacker timestamps. Entries older than the window are pruned during that same hit. Known
 * attackers pass and get a fresh timestamp. A new attacker who would go over the cap has the hit
 * cancelled and is messaged, and can also be knocked back and shown a title.
 */
package unnamed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;
import org.brisaTor.aceCombat.AceCombat;

/**
 * Stops players from ganking with too many opponents.
 * Per-player attackers are stored with a timestamp so stale entries
 * are dropped on the victim's next hit — no scheduler or cleanup cycles needed.
 */
public class AttackerLimiter implements Listener {

    private final AceCombat plugin;
    /** victim -> attacker -> last seen timestamp (ms). */
    private final Map<UUID, Map<UUID, Long>> recentAttackers = new ConcurrentHashMap<>();

    public AttackerLimiter(AceCombat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        int maxAttackers = plugin.getConfigManager().getMaxAttackers();
        // A cap of zero or less turns the limiter off entirely.
        if (maxAttackers <= 0) return;

        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = null;
        if (event.getDamager() instanceof Player p) {
            attacker = p;
        } else if (event.getDamager() instanceof Projectile proj) {
            if (proj.getShooter() instanceof Player pp) attacker = pp;
        }
        // Hits from non-players, and self-damage such as a player's own arrow, never count toward
        // the cap.
        if (attacker == null || attacker.equals(victim)) return;

        long now = System.currentTimeMillis();
        long memoryMs = plugin.getConfigManager().getMemorySeconds() * 1000L;
        Map<UUID, Long> attackers = recentAttackers.computeIfAbsent(victim.getUniqueId(), k -> new ConcurrentHashMap<>());

        // Drop expired attackers.
        attackers.entrySet().removeIf(e -> now - e.getValue() > memoryMs);

        UUID att = attacker.getUniqueId();
        // An attacker already counted keeps hitting freely even when the set is full, and
        // refreshing the timestamp keeps them inside the window.
        if (attackers.containsKey(att)) {
            attackers.put(att, now); // Refresh timestamp.
            return;
        }
        // Example: with a cap of 2 and A and B recorded, C's hit is cancelled. Once A has been
        // silent longer than the memory window, the next hit prunes A and C can get in.
        if (attackers.size() >= maxAttackers) {
            event.setCancelled(true);
            String msg = plugin.getConfigManager().getGankLimitMessage().replace("%max%", String.valueOf(maxAttackers));
            if (msg != null && !msg.isEmpty()) attacker.sendMessage(msg);
            if (plugin.getConfigManager().isGankKnockbackEnabled()) {
                // The vector points from victim to attacker, so the push moves the attacker away.
                // Identical positions fall back to +Z, because a zero vector cannot be normalised.
                Vector dir = attacker.getLocation().toVector().subtract(victim.getLocation().toVector());
                if (dir.lengthSquared() == 0) dir = new Vector(0, 0, 1);
                else dir.normalize();
                double strength = plugin.getConfigManager().getGankKnockbackStrength();
                dir.multiply(strength);
                // Lift is half the strength, clamped to 0.1–0.4: strength 1.0 gives 0.4, and
                // strength 0.4 gives 0.2.
                dir.setY(Math.min(0.4, Math.max(0.1, strength * 0.5)));
                attacker.setVelocity(dir);
            }
            if (plugin.getConfigManager().isGankTitleEnabled()) {
                String t = plugin.getConfigManager().getGankTitleMain();
                String s = plugin.getConfigManager().getGankTitleSubtitle();
                attacker.showTitle(Title.title(
                    Component.text(t != null ? t : ""),
                    Component.text(s != null ? s : "")
                ));
            }
        } else {
            // A new attacker under the cap is recorded with the current time.
            attackers.put(att, now);
        }
    }
}
