// Stand-in for the Paper API: a boss bar shown to players. What a player sees is printed by the
// player when it changes.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public double getProgress() { return progress; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        players.add(player);
        player.showBossBar(this);
    }

    public void removeAll() {
        for (Player p : players) p.hideBossBar(this);
        players.clear();
    }
}
