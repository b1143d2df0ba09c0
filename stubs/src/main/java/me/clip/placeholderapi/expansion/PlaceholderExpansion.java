// Stand-in for PlaceholderAPI: a provider of %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Joins the registry; false when it cannot register or the identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPIPlugin.EXPANSIONS.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }

    public boolean unregister() { return PlaceholderAPIPlugin.EXPANSIONS.remove(getIdentifier().toLowerCase(), this); }
}
