// Stand-in for the Paper API: a player head's meta, with the player whose skin it shows.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    void setOwningPlayer(OfflinePlayer owner);
}
