// Stand-in for the Paper API: a player on the server stand-in. What the player is sent (chat, action
// bar, title, boss bar, block changes, an opened inventory, velocity, effects) is printed on the
// server's output with the player's name.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public class Player implements Entity, CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final UUID uuid;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final EntityEquipment equipment = new EntityEquipment(inventory);
    private final Map<String, Map<JavaPlugin, FixedMetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Map<BossBar, String> bossBars = new LinkedHashMap<>();
    private final Map<Material, List<Location>> pendingBlocks = new TreeMap<>();
    private Location location;
    private double health = 20;
    private boolean online;
    private boolean op;
    private boolean playedBefore;
    private Player killer;
    private Vector velocity = new Vector(0, 0, 0);
    private Inventory openInventory;
    private String actionBar;

    public Player(Server server, UUID uuid, String name, Location location) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    public void setOnline(boolean online) { this.online = online; playedBefore = true; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) { return server.permissionDefault(permission, op); }

    @Override public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public World getWorld() { return location.getWorld(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    public EntityEquipment getEquipment() { return equipment; }
    /**
     * Null until an inventory is opened, whereas Paper returns an InventoryView, the player's own
     * crafting view when nothing else is open.
     */
    public Inventory getOpenInventory() { return openInventory; }
    public double getHealth() { return health; }
    public boolean isDead() { return health <= 0; }
    public Player getKiller() { return killer; }
    public Vector getVelocity() { return velocity; }

    @Override
    public void sendMessage(String message) { out("", Server.strip(message)); }

    public void sendActionBar(Component message) {
        String text = Server.plain(message);
        if (!text.equals(actionBar)) out(" actionbar", text);
        actionBar = text;
    }

    public void showTitle(Title title) {
        out(" title", Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    public void showBossBar(BossBar bar) { bossBars.put(bar, ""); }

    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar) != null) out(" bossbar", "removed");
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
        out(" velocity", velocity.toString());
    }

    /**
     * The effect is printed but not kept, so it never becomes active as it would in Paper.
     */
    public void addPotionEffect(PotionEffect effect) { out(" effect", effect.toString()); }

    public void sendBlockChange(Location loc, BlockData data) {
        // Changes wait here, grouped by material, until flush, whereas Paper sends each change to
        // the client at once.
        pendingBlocks.computeIfAbsent(data.getMaterial(), k -> new ArrayList<>()).add(loc.clone());
    }

    public void openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired and no view is returned, whereas Paper fires the event
        // and returns the opened InventoryView.
        openInventory = inv;
        out(" inventory", inv.getTitle() + " (" + inv.getSize() + " slots)");
        Map<ItemStack, List<Integer>> slots = new LinkedHashMap<>();
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) slots.computeIfAbsent(inv.getItem(i), k -> new ArrayList<>()).add(i);
        }
        slots.forEach((item, list) -> out(" inventory", "slots " + list + ": " + Server.describe(item)));
    }

    public void setMetadata(String key, FixedMetadataValue value) {
        metadata.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(value.owningPlugin(), value);
    }

    public boolean hasMetadata(String key) { return metadata.containsKey(key) && !metadata.get(key).isEmpty(); }

    public void removeMetadata(String key, JavaPlugin plugin) {
        Map<JavaPlugin, FixedMetadataValue> values = metadata.get(key);
        if (values != null) values.remove(plugin);
    }

    /** Sets health; reaching 0 kills the player with no killer. */
    public void setHealth(double health) {
        // A dead player's health is left unchanged and a negative value is clamped to 0, whereas
        // Paper throws IllegalArgumentException for values outside 0 to the maximum health.
        if (isDead()) return;
        this.health = Math.max(0, health);
        if (this.health == 0) die(null);
    }

    /** Sets health as saved, without killing. */
    public void restoreHealth(double health) { this.health = health; }

    public void damage(double amount) { damage(amount, null); }

    /** Applies damage dealt by the given player, who becomes the killer if it is lethal. */
    public void damage(double amount, Player attacker) {
        if (isDead()) return;
        // Health drops by the raw amount with no damage event or armour, both of which Paper's
        // damage applies.
        health = Math.max(0, health - amount);
        out(" health", String.format("%.1f", health));
        if (health == 0) die(attacker);
    }

    private void die(Player killer) {
        this.killer = killer;
        health = 0;
        Component message = Component.text(name + (killer != null ? " was slain by " + killer.getName() : " died"));
        PlayerDeathEvent event = server.getPluginManager().callEvent(new PlayerDeathEvent(this, message));
        String text = event.deathMessage() == null ? "" : Server.plain(event.deathMessage());
        if (!text.isEmpty()) server.print("[death] " + text);
    }

    public void respawn() {
        health = 20;
        killer = null;
        location = getWorld().getSpawnLocation();
    }

    /** Teleports with cause PLUGIN, unless a listener cancels it. */
    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        if (server.getPluginManager().callEvent(event).isCancelled()) {
            out("", "teleport cancelled");
            return false;
        }
        location = to.clone();
        out("", "teleported to " + location);
        return true;
    }

    public void saveData() { server.savePlayer(this); }

    /** Prints the block changes and boss bars sent since the last flush. */
    public void flush() {
        pendingBlocks.forEach((type, locs) -> out(" blocks", locs.size() + " x " + type
                + range(locs, "x", Location::getBlockX) + range(locs, "y", Location::getBlockY)
                + range(locs, "z", Location::getBlockZ)));
        pendingBlocks.clear();
        for (Map.Entry<BossBar, String> e : bossBars.entrySet()) {
            String shown = e.getKey().getTitle() + " " + e.getKey().getProgress();
            if (!shown.equals(e.getValue())) out(" bossbar", Server.strip(shown));
            e.setValue(shown);
        }
    }

    private static String range(List<Location> locs, String axis, java.util.function.ToIntFunction<Location> f) {
        int min = locs.stream().mapToInt(f).min().orElse(0);
        int max = locs.stream().mapToInt(f).max().orElse(0);
        return " " + axis + " " + min + ".." + max;
    }

    private void out(String channel, String text) { server.print("[" + name + channel + "] " + text); }

    @Override
    public String toString() { return name; }
}
