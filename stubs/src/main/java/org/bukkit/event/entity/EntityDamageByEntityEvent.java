/*
 * Stand-in for the outside API type org.bukkit.event.entity.EntityDamageByEntityEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * An entity is damaged by another. It shares the handler list of {@link EntityDamageEvent}, so
 * damage listeners receive it too.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The entity dealing the damage (for a shot, the projectile). */
    public Entity getDamager() {
        return damager;
    }
}
