// Stand-in for the Paper API: item meta that carries damage.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
    boolean hasDamage();
}
