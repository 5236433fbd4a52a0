// Stand-in for the Paper API (not Paper): a thing in a world with position, motion and tags.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity implements CommandSender {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Location location;
    private Vector velocity = new Vector();
    private boolean gravity = true, onGround, invulnerable, silent, dead;
    private final Set<String> tags = new HashSet<>();
    private int ticksLived, fireTicks;
    private float fallDistance;
    private Component customName;
    private EntityDamageEvent lastDamageCause;
    private CreatureSpawnEvent.SpawnReason spawnReason = CreatureSpawnEvent.SpawnReason.CUSTOM;

    /** A new entity of the class, not yet in a world. */
    public static <T extends Entity> T create(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return EntityType.of(getClass()); }
    public double getWidth() { return getType().width; }
    public double getHeight() { return getType().height; }
    /**
     * Ignores customName(); in Paper the name is the custom name whenever one is set.
     */
    @Override public String getName() { return getType().name().toLowerCase().replace('_', ' '); }
    public Server getServer() { return Bukkit.getServer(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void setLocationRaw(Location l) { location = l; }

    /**
     * Always moves and returns true, firing no event; Paper fires teleport events, can refuse the
     * move and then returns false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public boolean teleport(Location to, org.bukkit.event.player.PlayerTeleportEvent.TeleportCause cause) { return teleport(to); }
    public boolean teleport(Entity to) { return teleport(to.getLocation()); }
    /**
     * Completes at once on the calling thread; Paper may finish the move later, once the target
     * chunk is loaded.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); if (v.getY() > 0) onGround = false; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isOnGround() { return onGround; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    /** Nothing here rides another entity. */
    public List<Entity> getPassengers() { return new ArrayList<>(); }
    public boolean removePassenger(Entity e) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public int getTicksLived() { return ticksLived; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float d) { fallDistance = d; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent e) { lastDamageCause = e; }
    public CreatureSpawnEvent.SpawnReason getEntitySpawnReason() { return spawnReason; }
    public void setEntitySpawnReason(CreatureSpawnEvent.SpawnReason reason) { spawnReason = reason; }

    /** In a world and not dead. */
    public boolean isValid() { return !dead && location != null && getWorld().getEntities().contains(this); }
    public boolean isDead() { return dead; }
    protected void setDead(boolean dead) { this.dead = dead; }

    public void remove() {
        dead = true;
        if (location != null) getWorld().removeEntity(this);
    }

    public BoundingBox getBoundingBox() {
        double hw = getWidth() / 2;
        return new BoundingBox(location.getX() - hw, location.getY(), location.getZ() - hw,
                location.getX() + hw, location.getY() + getHeight(), location.getZ() + hw);
    }

    /** Whether the point lies in this entity's box grown by the margin. */
    public boolean contains(Location p, double margin) {
        double hw = getWidth() / 2 + margin;
        return Math.abs(p.getX() - location.getX()) <= hw && Math.abs(p.getZ() - location.getZ()) <= hw
                && p.getY() >= location.getY() - margin && p.getY() <= location.getY() + getHeight() + margin;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Collection<Entity> near = getWorld().getNearbyEntities(location, x, y, z);
        near.remove(this);
        return new ArrayList<>(near);
    }

    /** One tick of life and motion: gravity, drag, and stopping on solid ground. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
        if (velocity.getY() <= 0) onGround = location.clone().add(0, -0.01, 0).getBlock().isSolid();
        if (gravity && !onGround) velocity.setY(velocity.getY() - 0.08);
        if (velocity.isZero()) return;
        Location next = location.clone().add(velocity);
        if (velocity.getY() < 0) fallDistance -= (float) velocity.getY();
        if (next.getBlock().isSolid() && velocity.getY() <= 0 && !location.getBlock().isSolid()) {
            while (next.getBlock().isSolid()) next.setY(Math.floor(next.getY()) + 1);
            velocity.setY(0);
            onGround = true;
        } else if (velocity.getY() != 0) {
            onGround = false;
        }
        teleport(next);
        double drag = onGround ? 0.546 : 0.91;
        velocity.setX(velocity.getX() * drag).setZ(velocity.getZ() * drag).setY(velocity.getY() * 0.98);
        if (velocity.lengthSquared() < 1e-6) velocity.zero();
    }

    @Override public void sendMessage(String message) { }
    @Override public void sendMessage(Component message) { }
    @Override public boolean isOp() { return false; }
    @Override public boolean hasPermission(String permission) { return isOp(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "#" + id; }
}
