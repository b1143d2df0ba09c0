// Stand-in for the Paper API: a player event that cannot be cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }

    @Override
    public void setCancelled(boolean cancel) { throw new UnsupportedOperationException("PlayerQuitEvent cannot be cancelled"); }
}
