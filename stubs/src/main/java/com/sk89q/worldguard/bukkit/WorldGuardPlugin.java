// Stand-in for WorldGuard: the plug-in named "WorldGuard" on the server stand-in, with the console
// commands "rg define <id> <x1> <y1> <z1> <x2> <y2> <z2>" and "rg flag <id> <flag> <allow|deny>".
// Regions live for the run, in the server's one world.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin instance;

    public WorldGuardPlugin() {
        instance = this;
        // Every construction swaps in a fresh WorldGuard with no flags or regions; WorldGuard's
        // own instance lives for the process.
        WorldGuard.reset();
    }

    public static WorldGuardPlugin inst() { return instance; }

    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player); }

    @Override
    public void onEnable() { WorldGuard.getInstance().getFlagRegistry().setInitialized(true); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(getServer().getWorld()));
        if (args.length == 8 && args[0].equalsIgnoreCase("define")) {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 2]);
            // An existing id is replaced, where WorldGuard refuses the define.
            regions.addRegion(new ProtectedCuboidRegion(args[1], BlockVector3.at(c[0], c[1], c[2]),
                    BlockVector3.at(c[3], c[4], c[5])));
            sender.sendMessage("Region " + args[1] + " defined.");
            return true;
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("flag")) {
            ProtectedCuboidRegion region = regions.getRegion(args[1]);
            if (region == null) {
                sender.sendMessage("No region named " + args[1] + ".");
            } else if (!(WorldGuard.getInstance().getFlagRegistry().get(args[2]) instanceof StateFlag flag)) {
                sender.sendMessage("Unknown flag: " + args[2]);
            } else {
                // Values other than allow or deny throw here instead of getting WorldGuard's error
                // reply.
                region.setFlag(flag, StateFlag.State.valueOf(args[3].toUpperCase()));
                sender.sendMessage("Region flag " + flag.getName() + " set on " + args[1] + " to " + args[3] + ".");
            }
            return true;
        }
        return false;
    }
}
