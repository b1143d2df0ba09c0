// Stand-in for the Paper API: a player event that cannot be cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) { super(player); }

    @Override
    public void setCancelled(boolean cancel) { throw new UnsupportedOperationException("PlayerRespawnEvent cannot be cancelled"); }
}
