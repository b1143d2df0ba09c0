// Stand-in for the Paper API: a potion effect given to a player.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
        boolean icon) {

    @Override
    public String toString() { return type + " amplifier " + amplifier + " for " + duration + " ticks"; }
}
