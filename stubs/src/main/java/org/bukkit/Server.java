// Stand-in for the Paper API: the server's state (players, the world, plug-ins, commands, scheduler)
// as the server stand-in program runs it. Players are kept for the run and saved to
// world/playerdata/, so they are known again after a restart.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File workDir;
    private final Consumer<String> out;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    public Server(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        Bukkit.setServer(this);
        File[] saved = new File(workDir, "world/playerdata").listFiles((d, n) -> n.endsWith(".yml"));
        for (File f : saved == null ? new File[0] : saved) loadPlayer(YamlConfiguration.loadConfiguration(f));
    }

    public synchronized void print(String line) { out.accept(line); }

    public static String strip(String text) { return text == null ? "" : text.replaceAll("\u00A7[0-9a-fk-orx]", ""); }

    public static String plain(Component c) { return strip(PlainTextComponentSerializer.plainText().serialize(c)); }

    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        StandInMeta meta = (StandInMeta) item.getItemMeta();
        if (meta.hasDamage()) sb.append(" damage ").append(meta.getDamage());
        if (meta.hasEnchant(Enchantment.MENDING)) sb.append(" mending");
        if (meta.hasDisplayName()) sb.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.lore() != null) meta.lore().forEach(line -> sb.append(" | ").append(plain(line)));
        return sb.toString();
    }

    // ─── Plug-ins ───────────────────────────────────────────────────

    public File getPluginsFolder() { return new File(workDir, "plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    /**
     * Fixed at 20 here; Bukkit reports the server's configured player limit.
     */
    public int getMaxPlayers() { return 20; }

    /** Creates a plug-in from its description's main class and declares its commands. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, loader);
        description.getCommands().forEach((name, info) -> commands.put(name.toLowerCase(), new PluginCommand(name,
                info == null ? "/" + name : String.valueOf(info.getOrDefault("usage", "/" + name)), plugin)));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Loads every jar in plugins/ by its plugin.yml. */
    public void loadPluginJars() throws IOException, ReflectiveOperationException {
        File[] jars = getPluginsFolder().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file name order, with none of the depend, softdepend or loadbefore ordering
        // Bukkit applies.
        Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                print("[server] " + jar.getName() + " has no plugin.yml");
                continue;
            }
            try (InputStream in = yml.openStream()) {
                loadPlugin(new PluginDescriptionFile(in), loader);
            }
        }
    }

    /** Calls onLoad on every plug-in, then enables them in load order. */
    public void start() {
        for (JavaPlugin p : pluginManager.getPlugins()) {
            print("[server] Loading " + p.getName() + " v" + p.getDescription().getVersion());
            p.onLoad();
        }
        for (JavaPlugin p : pluginManager.getPlugins()) {
            print("[server] Enabling " + p.getName());
            p.setEnabled(true);
        }
        print("[server] Done");
    }

    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            print("[server] Disabling " + plugins.get(i).getName());
            plugins.get(i).setEnabled(false);
            flush();
        }
        for (Player p : getOnlinePlayers()) savePlayer(p);
        scheduler.shutdown();
    }

    public void tick() {
        scheduler.tick();
        flush();
    }

    public void flush() {
        for (Player p : getOnlinePlayers()) p.flush();
    }

    // ─── Commands and permissions ───────────────────────────────────

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // The executor runs without Bukkit's checks that the command's permission is held and its
        // plug-in is enabled.
        if (!command.getExecutor().onCommand(sender, command, parts[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
        return true;
    }

    /** Completions for a partial command line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) return List.of();
        List<String> args = new ArrayList<>(Arrays.asList(parts).subList(1, parts.length));
        if (line.endsWith(" ")) args.add("");
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], args.toArray(new String[0]));
        // A null from the completer gives no completions here, where Bukkit falls back to the
        // names of online players.
        return result == null ? List.of() : result;
    }

    /** plugin.yml permission defaults: true, false, op, not op; an undeclared permission is for ops. */
    public boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin p : pluginManager.getPlugins()) {
            Map<String, Object> info = p.getDescription().getPermissions().get(permission);
            if (info != null) {
                String def = String.valueOf(info.getOrDefault("default", "op")).toLowerCase();
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op", "notop" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    /**
     * Only prints to the console; Bukkit's broadcast also reaches online players.
     */
    public void broadcast(Component message) { print("[broadcast] " + plain(message)); }

    // ─── Players ────────────────────────────────────────────────────

    /** The player of that name, known from before or created at the world spawn. */
    public synchronized Player player(String name) {
        return known.computeIfAbsent(name.toLowerCase(), k -> new Player(this,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name,
                world.getSpawnLocation()));
    }

    public synchronized List<Player> getOnlinePlayers() {
        return known.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(uuid)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        Player p;
        synchronized (this) {
            p = known.get(name.toLowerCase());
        }
        return p != null && p.isOnline() ? p : null;
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : known.values()) if (p.getUniqueId().equals(uuid)) return p;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return uuid; }
            @Override public String getName() { return null; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public boolean isOnline() { return false; }
        };
    }

    public synchronized OfflinePlayer getOfflinePlayerIfCached(String name) { return known.get(name.toLowerCase()); }

    public synchronized OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    /** Writes the player's op status, health, place and inventory to world/playerdata/<uuid>.yml. */
    public void savePlayer(Player p) {
        YamlConfiguration data = new YamlConfiguration();
        data.set("name", p.getName());
        data.set("op", p.isOp());
        data.set("health", p.getHealth());
        data.set("location", List.of(p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()));
        List<String> items = new ArrayList<>();
        slots(p).forEach((slot, item) -> items.add(slot + " " + item(item)));
        data.set("items", items);
        try {
            data.save(new File(workDir, "world/playerdata/" + p.getUniqueId() + ".yml"));
        } catch (IOException e) {
            print("[server] could not save " + p.getName() + ": " + e);
        }
    }

    /** The player's items by the slot names giveItem takes: inventory index, feet, legs, chest, head, offhand. */
    public static Map<String, ItemStack> slots(Player p) {
        Map<String, ItemStack> slots = new LinkedHashMap<>();
        ItemStack[] contents = p.getInventory().getStorageContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) slots.put(String.valueOf(i), contents[i]);
        ItemStack[] armor = p.getInventory().getArmorContents();
        String[] armorSlots = {"feet", "legs", "chest", "head"};
        for (int i = 0; i < 4; i++) if (armor[i] != null) slots.put(armorSlots[i], armor[i]);
        if (p.getInventory().getItemInOffHand() != null) slots.put("offhand", p.getInventory().getItemInOffHand());
        return slots;
    }

    private static String item(ItemStack item) {
        StandInMeta meta = (StandInMeta) item.getItemMeta();
        return item.getType() + " " + meta.getDamage() + (meta.hasEnchant(Enchantment.MENDING) ? " mending" : "");
    }

    private void loadPlayer(YamlConfiguration data) {
        Player p = player(data.getString("name", "unknown"));
        p.setOnline(false);
        p.setOp(data.getBoolean("op", false));
        p.restoreHealth(data.getDouble("health", 20));
        List<String> loc = data.getStringList("location");
        if (loc.size() == 3) {
            p.setLocation(new Location(world, Double.parseDouble(loc.get(0)), Double.parseDouble(loc.get(1)),
                    Double.parseDouble(loc.get(2))));
        }
        for (String entry : data.getStringList("items")) {
            String[] f = entry.split(" ");
            giveItem(p, f[0], Material.valueOf(f[1]), Integer.parseInt(f[2]), f.length > 3);
        }
    }

    /** Puts an item in a slot: hand, offhand, head, chest, legs, feet or an inventory index. */
    public static void giveItem(Player p, String slot, Material type, int damage, boolean mending) {
        ItemStack item = new ItemStack(type);
        StandInMeta meta = (StandInMeta) item.getItemMeta();
        meta.setDamage(damage);
        if (mending) meta.addEnchant(Enchantment.MENDING);
        item.setItemMeta(meta);
        switch (slot) {
            case "hand" -> p.getInventory().setItem(0, item);
            case "offhand" -> p.getInventory().setItemInOffHand(item);
            case "feet" -> p.getInventory().setArmor(0, item);
            case "legs" -> p.getInventory().setArmor(1, item);
            case "chest" -> p.getInventory().setArmor(2, item);
            case "head" -> p.getInventory().setArmor(3, item);
            default -> p.getInventory().setItem(Integer.parseInt(slot), item);
        }
    }
}
