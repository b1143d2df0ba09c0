// Stand-in for the Paper API: an experience orb being picked up.
package org.bukkit.entity;

import org.bukkit.Location;

public class ExperienceOrb implements Entity {
    private final Location location;
    private int experience;
    private boolean valid = true;

    public ExperienceOrb(Location location, int experience) {
        this.location = location;
        this.experience = experience;
    }

    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
    public boolean isValid() { return valid; }
    /**
     * Only marks the orb invalid; in Paper, remove also takes the orb out of its world.
     */
    public void remove() { valid = false; }

    @Override
    public Location getLocation() { return location; }
}
