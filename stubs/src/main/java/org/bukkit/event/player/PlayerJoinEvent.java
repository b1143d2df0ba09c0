// Stand-in for the Paper API: a player event that cannot be cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }

    @Override
    public void setCancelled(boolean cancel) { throw new UnsupportedOperationException("PlayerJoinEvent cannot be cancelled"); }
}
