// Stand-in for the Paper API (not Paper): an entity is about to take damage from another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public static HandlerList getHandlerList() { return HandlerList.of(EntityDamageByEntityEvent.class); }

    public Entity getDamager() { return damager; }
}
