// Stand-in for the Paper API (not Paper): an entity is about to take damage; handlers may change or cancel it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public static HandlerList getHandlerList() { return HandlerList.of(EntityDamageEvent.class); }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /** What is dealt: the stand-in has no armour or other reductions. */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, CUSTOM, FALL, STARVATION, SUICIDE, ENTITY_EXPLOSION,
        BLOCK_EXPLOSION, MAGIC, FIRE
    }
}
