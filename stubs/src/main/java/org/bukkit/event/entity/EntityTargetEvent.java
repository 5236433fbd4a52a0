// Stand-in for the Paper API (not Paper): a mob picks a target; handlers may change or cancel it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private Entity target;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) { super(entity); this.target = target; }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public enum TargetReason { CLOSEST_PLAYER, CUSTOM, FORGOT_TARGET, TARGET_ATTACKED_ENTITY }
}
