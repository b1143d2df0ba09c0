// Stand-in for the Paper API: a world game rule with its default value.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("showDeathMessages", Boolean.TRUE);

    private final String name;
    private final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public T getDefault() { return defaultValue; }
}
