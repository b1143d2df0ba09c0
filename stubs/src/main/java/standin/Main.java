// The server stand-in program: a plain host for plug-ins in place of a Paper server. Run from a
// working folder, it loads the WorldGuard and PlaceholderAPI stand-ins, then each jar in plugins/,
// calls onLoad and onEnable, and ticks at 20 ticks a second. Each console line is a console command
// or a player action (see README.md); "wait <ticks>" lets time run and "stop" (or the end of input)
// disables the plug-ins and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemMendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInMeta;
import org.bukkit.plugin.PluginDescriptionFile;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Server server = create(new File("."), System.out::println);
        server.loadPluginJars();
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long tick = 0;
        long holdUntil = 0;
        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            server.tick();
            tick++;
            String line;
            while (running && tick >= holdUntil && (line = lines.poll()) != null) {
                String[] a = line.trim().split(" +");
                if (a[0].equals("stop")) running = false;
                else if (a[0].equals("wait") && a.length > 1) holdUntil = tick + Long.parseLong(a[1]);
                else if (!line.isBlank()) runLine(server, line);
                server.flush();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.stop();
        System.exit(0);
    }

    /** A server with the WorldGuard and PlaceholderAPI stand-ins loaded, before any other plug-in. */
    public static Server create(File workDir, Consumer<String> out) throws ReflectiveOperationException {
        Server server = new Server(workDir, out);
        server.loadPlugin(new PluginDescriptionFile(Map.of("name", "WorldGuard", "version", "stand-in",
                "main", WorldGuardPlugin.class.getName(), "commands", Map.of("rg", Map.of("usage",
                        "/rg define <id> <x1> <y1> <z1> <x2> <y2> <z2> | /rg flag <id> <flag> <allow|deny>")))),
                Main.class.getClassLoader());
        server.loadPlugin(new PluginDescriptionFile(Map.of("name", "PlaceholderAPI", "version", "stand-in",
                "main", PlaceholderAPIPlugin.class.getName(), "commands", Map.of("papi", Map.of("usage",
                        "/papi parse <player|--null> <text>")))), Main.class.getClassLoader());
        return server;
    }

    /** Runs one console line: a player action, or else a command as the console types it. */
    public static void runLine(Server s, String line) {
        String[] a = line.trim().split(" +");
        try {
            switch (a[0]) {
                case "join" -> {
                    Player p = s.player(a[1]);
                    p.setOnline(true);
                    // The join line prints before the event fires; on Paper listeners can change
                    // or remove the join message through the event.
                    s.print("[server] " + p.getName() + " joined the game");
                    call(s, new PlayerJoinEvent(p));
                }
                case "quit" -> {
                    Player p = online(s, a[1]);
                    call(s, new PlayerQuitEvent(p));
                    p.setOnline(false);
                    s.savePlayer(p);
                    // Likewise this quit line is fixed, not taken from the event as Paper's quit
                    // message is.
                    s.print("[server] " + p.getName() + " left the game");
                }
                case "op" -> s.player(a[1]).setOp(true);
                case "as" -> {
                    Player p = online(s, a[1]);
                    String[] rest = line.trim().split(" +", 3);
                    String text = rest.length > 2 ? rest[2].trim() : "";
                    if (!text.startsWith("/")) {
                        // Chat only prints here; Paper would also fire a chat event.
                        s.print("<" + p.getName() + "> " + text);
                    } else if (!call(s, new PlayerCommandPreprocessEvent(p, text))) {
                        s.dispatchCommand(p, text.substring(1));
                    }
                }
                case "tab" -> {
                    CommandSender sender = a[1].equals("console") ? s.getConsoleSender() : online(s, a[1]);
                    String partial = line.stripLeading().split(" +", 3)[2];
                    s.print("[tab] " + String.join(", ", s.tabComplete(sender, partial)));
                }
                case "hit", "shoot" -> {
                    Player attacker = online(s, a[1]);
                    Player victim = online(s, a[2]);
                    if (victim.isDead()) {
                        s.print("[server] cannot " + a[0] + " " + victim.getName() + ": " + victim.getName() + " is dead");
                        return;
                    }
                    Entity damager = a[0].equals("hit") ? attacker : new Projectile(attacker, attacker.getLocation());
                    EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(damager, victim, Double.parseDouble(a[3]));
                    if (call(s, e)) s.print("[server] " + a[0] + " cancelled");
                    else victim.damage(e.getDamage(), attacker);
                }
                case "damage" -> online(s, a[1]).damage(Double.parseDouble(a[2]));
                case "respawn" -> {
                    Player p = online(s, a[1]);
                    // The player respawns before PlayerRespawnEvent fires, and the event carries
                    // no location, so listeners cannot pick the spawn point as they can on Paper.
                    p.respawn();
                    call(s, new PlayerRespawnEvent(p));
                    s.print("[server] " + p.getName() + " respawned at " + p.getLocation());
                }
                case "move" -> {
                    Player p = online(s, a[1]);
                    Location to = location(s, a, 2);
                    if (call(s, new PlayerMoveEvent(p, p.getLocation(), to))) {
                        s.print("[server] move of " + p.getName() + " cancelled, stays at " + p.getLocation());
                    } else {
                        p.setLocation(to);
                    }
                }
                case "tp" -> online(s, a[1]).teleport(location(s, a, 2), a.length > 5
                        ? PlayerTeleportEvent.TeleportCause.valueOf(a[5].toUpperCase())
                        : PlayerTeleportEvent.TeleportCause.ENDER_PEARL);
                case "break", "place", "leftclick", "rightclick" -> block(s, a);
                case "setblock" -> s.getWorld().setType(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Material.valueOf(a[4].toUpperCase()));
                case "give" -> Server.giveItem(online(s, a[1]), a[2], Material.valueOf(a[3].toUpperCase()),
                        a.length > 4 ? Integer.parseInt(a[4]) : 0, a.length > 5 && a[5].equals("mending"));
                case "mend" -> mend(s, online(s, a[1]), Integer.parseInt(a[2]));
                case "click" -> {
                    Player p = online(s, a[1]);
                    Inventory inv = open(p);
                    int slot = Integer.parseInt(a[2]);
                    if (call(s, new InventoryClickEvent(p, inv, slot))) {
                        s.print("[server] click of " + p.getName() + " on slot " + slot + " cancelled");
                    } else {
                        ItemStack taken = inv.getItem(slot);
                        // The taken item is just removed, not put on the cursor as on Paper.
                        inv.setItem(slot, null);
                        s.print("[server] " + p.getName() + " took " + (taken == null ? "nothing" : Server.describe(taken)));
                    }
                }
                case "drag" -> {
                    Player p = online(s, a[1]);
                    s.print("[server] drag of " + p.getName() + " on slot " + a[2]
                            + (call(s, new InventoryDragEvent(p, open(p), Integer.parseInt(a[2]))) ? " cancelled" : " went through"));
                }
                case "inv" -> {
                    Player p = s.player(a[1]);
                    s.print("[inv] " + p.getName() + " health " + p.getHealth() + " at " + p.getLocation());
                    Server.slots(p).forEach((slot, item) -> s.print("[inv]   " + slot + ": " + Server.describe(item)));
                }
                default -> s.dispatchCommand(s.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            s.print("[server] cannot run '" + line.trim() + "': " + e);
        }
    }

    /** Fires the event and tells whether a listener cancelled it. */
    private static boolean call(Server s, Event event) {
        s.getPluginManager().callEvent(event);
        return event instanceof Cancellable c && c.isCancelled();
    }

    private static Player online(Server s, String name) {
        Player p = s.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** The inventory the player has open, or the player's own when none is open. */
    private static Inventory open(Player p) {
        return p.getOpenInventory() != null ? p.getOpenInventory() : p.getInventory();
    }

    private static Location location(Server s, String[] a, int from) {
        return new Location(s.getWorld(), Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
                Double.parseDouble(a[from + 2]));
    }

    private static void block(Server s, String[] a) {
        Player p = online(s, a[1]);
        Location loc = location(s, a, 2);
        Block b = s.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        String what = a[0] + " of " + p.getName() + " at " + Arrays.toString(Arrays.copyOfRange(a, 2, 5));
        switch (a[0]) {
            case "break" -> {
                // A break that goes through leaves air and drops nothing, unlike Paper.
                if (call(s, new BlockBreakEvent(b, p))) s.print("[server] " + what + " cancelled");
                else b.setType(Material.AIR);
            }
            case "place" -> {
                // Placing always yields cobblestone, whatever the player holds; on Paper the held
                // block is placed.
                if (call(s, new BlockPlaceEvent(b, p))) s.print("[server] " + what + " cancelled");
                else b.setType(Material.COBBLESTONE);
            }
            case "leftclick" -> {
                // Both events always fire, BlockDamageEvent first; on Paper PlayerInteractEvent
                // comes first.
                boolean damage = call(s, new BlockDamageEvent(b, p));
                boolean interact = call(s, new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, b));
                s.print("[server] " + what + (damage || interact ? " cancelled" : " went through"));
            }
            default -> s.print("[server] " + what
                    + (call(s, new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b)) ? " cancelled" : " went through"));
        }
    }

    /** An experience orb worth half the repair reaches a player holding a damaged Mending item. */
    private static void mend(Server s, Player p, int amount) {
        ItemStack held = p.getInventory().getItemInMainHand();
        StandInMeta meta = held == null ? null : (StandInMeta) held.getItemMeta();
        if (meta == null || !meta.hasDamage() || !held.containsEnchantment(org.bukkit.enchantments.Enchantment.MENDING)) {
            s.print("[server] " + p.getName() + " holds no damaged Mending item");
            return;
        }
        ExperienceOrb orb = new ExperienceOrb(p.getLocation(), (amount + 1) / 2);
        if (!call(s, new PlayerItemMendEvent(p, held, orb, amount))) {
            meta.setDamage(meta.getDamage() - Math.min(meta.getDamage(), amount));
            held.setItemMeta(meta);
            orb.remove();
        }
        s.print("[server] after mending, " + p.getName() + " holds " + Server.describe(held) + "; orb "
                + (orb.isValid() ? "keeps " + orb.getExperience() + " experience" : "used up"));
    }
}
