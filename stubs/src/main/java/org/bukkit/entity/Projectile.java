// Stand-in for the Paper API (not Paper): an entity flying from its shooter.
package org.bukkit.entity;

public class Projectile extends Entity {
    private Object shooter;

    public Object getShooter() { return shooter; }
    public void setShooter(Object shooter) { this.shooter = shooter; }
}
