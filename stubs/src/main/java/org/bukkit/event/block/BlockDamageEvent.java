// Stand-in for the Paper API: a player's block action, fired before it happens.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageEvent extends BlockEvent {
    public BlockDamageEvent(Block block, Player player) { super(block, player); }
}
