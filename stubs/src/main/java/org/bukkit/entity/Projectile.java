// Stand-in for the Paper API: an arrow or other projectile, with who shot it.
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile implements Entity {
    private final Object shooter;
    private final Location location;

    public Projectile(Object shooter, Location location) {
        this.shooter = shooter;
        this.location = location;
    }

    public Object getShooter() { return shooter; }

    @Override
    public Location getLocation() { return location; }
}
