/*
 * Cancels commands from players who are in combat and have no bypass, unless the command matches
 * the whitelist. The whitelist is lowercased and stripped of any leading slash when the listener
 * is built, and again on each reloadCommands call, so matching is a plain string comparison
 * against the lowercased, slash-stripped message.
 */
package unnamed;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.brisaTor.aceCombat.AceCombat;

/**
 * Blocks disallowed commands during combat.
 */
public class CommandBlocker implements Listener {

    private final AceCombat plugin;
    /**
     * Volatile, so a list swapped in by reloadCommands is visible to the thread handling later
     * events.
     */
    private volatile List<String> allowedCommands;

    public CommandBlocker(AceCombat plugin) {
        this.plugin = plugin;
        this.allowedCommands = normalizeCommands(plugin.getConfigManager().getCommandWhitelist());
    }

    public void reloadCommands() {
        this.allowedCommands = normalizeCommands(plugin.getConfigManager().getCommandWhitelist());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfigManager().isCommandBlockingEnabled()) return;

        Player player = event.getPlayer();
        if (!plugin.getCombatManager().isInCombat(player.getUniqueId())) return;
        if (plugin.getCombatManager().hasBypass(player.getUniqueId())) return;

        String raw = event.getMessage().toLowerCase().trim();
        String cmd = raw.startsWith("/") ? raw.substring(1) : raw;
        for (String allowed : allowedCommands) {
            // Matches whole command words only: "spawn" allows "/spawn" and "/Spawn home" but not
            // "/spawnpoint".
            if (cmd.equals(allowed) || cmd.startsWith(allowed + " ")) {
                return;
            }
        }

        event.setCancelled(true);
        player.sendMessage(plugin.getConfigManager().getCommandBlockMessage());
    }

    private List<String> normalizeCommands(List<String> raw) {
        return raw.stream().map(s -> {
            String n = s.toLowerCase().trim();
            return n.startsWith("/") ? n.substring(1) : n;
        }).toList();
    }
}
