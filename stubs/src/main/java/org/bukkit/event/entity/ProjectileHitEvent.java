// Stand-in for the Paper API (not Paper): a projectile hits an entity or a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Drops the hit block, which Paper keeps and returns from getHitBlock.
 */
public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    private final Entity hitEntity;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock) {
        super(projectile);
        this.hitEntity = hitEntity;
    }

    public static HandlerList getHandlerList() { return HandlerList.of(ProjectileHitEvent.class); }

    @Override public Projectile getEntity() { return (Projectile) super.getEntity(); }
    public Entity getHitEntity() { return hitEntity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
