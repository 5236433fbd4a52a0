// Stand-in for the Paper API (not Paper): a living entity with a target and a pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.GoalType;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.util.Vector;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean aggressive;
    private int attackCooldown;
    private final Pathfinder pathfinder = new Pathfinder(this);

    public Mob() {
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.25);
        getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(3);
    }

    public LivingEntity getTarget() { return target; }

    /** Fires EntityTargetEvent; a cancelled event keeps the old target. */
    public void setTarget(LivingEntity target) {
        if (target == this.target) return;
        EntityTargetEvent event = new EntityTargetEvent(this, target, EntityTargetEvent.TargetReason.CUSTOM);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) this.target = event.getTarget() instanceof LivingEntity l ? l : null;
    }

    public Pathfinder getPathfinder() { return pathfinder; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    /** Steps toward a point at the mob's speed, facing it. */
    public void stepToward(Location to, double speed) {
        Location here = getLocation();
        Vector d = to.toVector().subtract(here.toVector()).setY(0);
        if (d.lengthSquared() < 0.01) return;
        double step = Math.min(d.length(), getAttribute(Attribute.MOVEMENT_SPEED).getValue() * speed * 2);
        here.setDirection(d);
        teleport(here.add(d.normalize().multiply(step)));
    }

    /** A hostile mob picks its own target, unless a running TARGET goal picks it. */
    protected boolean seeksTargets() { return this instanceof Monster && !Bukkit.getMobGoals().isRunning(this, GoalType.TARGET); }

    /** With AI: a mob that seeks targets picks the nearest player in reach, walks to its target and hits it once a second within 2 blocks. */
    @Override
    public void tick() {
        super.tick();
        if (isDead() || !hasAI()) return;
        if (attackCooldown > 0) attackCooldown--;
        if (target != null && (!target.isValid() || target.getWorld() != getWorld())) setTarget(null);
        if (target == null && seeksTargets()) {
            Player nearest = null;
            for (Player p : getWorld().getPlayers()) {
                if (!p.isTargetable() || p.getLocation().distance(getLocation()) > 16) continue;
                if (nearest == null || p.getLocation().distance(getLocation()) < nearest.getLocation().distance(getLocation())) nearest = p;
            }
            if (nearest != null) {
                EntityTargetEvent event = new EntityTargetEvent(this, nearest, EntityTargetEvent.TargetReason.CLOSEST_PLAYER);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled() && event.getTarget() instanceof LivingEntity l) target = l;
            }
        }
        if (target != null) {
            if (getLocation().distance(target.getLocation()) > 2) stepToward(target.getLocation(), 1);
            else if (attackCooldown == 0) {
                attackCooldown = 20;
                target.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this);
            }
        } else {
            pathfinder.tick();
        }
    }
}
