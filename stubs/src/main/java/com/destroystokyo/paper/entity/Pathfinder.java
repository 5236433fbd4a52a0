// Stand-in for the Paper API (not Paper): walks a mob toward a location or an entity.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

public class Pathfinder {
    private final Mob mob;
    private Entity toEntity;
    private Location toLocation;
    private double speed = 1;

    public Pathfinder(Mob mob) { this.mob = mob; }

    public boolean moveTo(Location loc) { return moveTo(loc, 1); }
    public boolean moveTo(Location loc, double speed) { toLocation = loc.clone(); toEntity = null; this.speed = speed; return true; }
    public boolean moveTo(Entity e) { return moveTo(e, 1); }
    public boolean moveTo(Entity e, double speed) { toEntity = e; toLocation = null; this.speed = speed; return true; }
    public void stopPathfinding() { toEntity = null; toLocation = null; }

    /** One step along the current path; it ends within a block of the goal. */
    public void tick() {
        Location goal = toEntity != null ? (toEntity.isValid() ? toEntity.getLocation() : null) : toLocation;
        if (goal == null || goal.getWorld() != mob.getWorld() || goal.distance(mob.getLocation()) < 1) {
            stopPathfinding();
            return;
        }
        mob.stepToward(goal, speed);
    }
}
