// Stand-in for WorldGuard: a player as region queries see it.
package com.sk89q.worldguard;

import org.bukkit.entity.Player;

public record LocalPlayer(Player player) {}
