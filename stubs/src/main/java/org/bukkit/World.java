// Stand-in for the Paper API (not Paper): a flat world, solid below y = 64, with its entities.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public static final int GROUND = 64;
    private static final BlockData STONE = BlockData.of(Material.STONE), AIR = BlockData.of(Material.AIR);

    private final String name;
    private final File folder;
    /** Concurrent: async tasks read blocks while the main thread sets them. */
    private final Map<Long, BlockData> blocks = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<String, Object> gameRules = new HashMap<>();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    /**
     * Fixed to the overworld's range here; Paper reports each world's own limits, such as 0 to 256
     * in the Nether.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public BlockData getBlockDataAt(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d : y < GROUND ? STONE : AIR;
    }

    public void setBlockDataAt(int x, int y, int z, BlockData data) { blocks.put(key(x, y, z), data); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    public Block getHighestBlockAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!getBlockDataAt(x, y, z).getMaterial().isAir()) return getBlockAt(x, y, z);
        }
        return getBlockAt(x, getMinHeight(), z);
    }

    public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }

    // ---- entities ----

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public List<Player> getPlayers() { return getEntitiesByClass(Player.class).stream().toList(); }

    /** Entities whose box meets the box of half sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        return getNearbyEntities(c, x, y, z, null);
    }

    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            double hw = e.getWidth() / 2;
            if (l.getX() + hw >= c.getX() - x && l.getX() - hw <= c.getX() + x
                    && l.getY() + e.getHeight() >= c.getY() - y && l.getY() <= c.getY() + y
                    && l.getZ() + hw >= c.getZ() - z && l.getZ() - hw <= c.getZ() + z
                    && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public Entity getEntity(UUID id) { return entities.stream().filter(e -> e.getUniqueId().equals(id)).findFirst().orElse(null); }
    /**
     * Always true in this stub; Paper reports whether the chunk is actually loaded.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public void addEntity(Entity e) { if (!entities.contains(e)) entities.add(e); }
    public void removeEntity(Entity e) { entities.remove(e); }

    public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    /** The consumer runs before the entity is returned, as it is added to the world. */
    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> function) {
        T entity = Entity.create(type);
        entity.setLocationRaw(loc.clone());
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    public Entity spawnEntity(Location loc, EntityType type) { return spawn(loc, type.getEntityClass()); }

    /**
     * Drops at the exact location given; Paper adds a small random offset to where the item
     * appears.
     */
    public Item dropItemNaturally(Location loc, ItemStack item) { return spawn(loc, Item.class, i -> i.setItemStack(item)); }

    // ---- effects ----

    public void spawnParticle(Particle p, Location l, int count) { }
    /**
     * Every spawnParticle overload here does nothing; Paper sends the particles to the players who
     * can see them.
     */
    public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz) { }
    public void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra) { }
    public <T> void spawnParticle(Particle p, Location l, int count, T data) { }
    public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, T data) { }
    public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra, T data) { }
    public <T> void spawnParticle(Particle p, Location l, int count, double ox, double oy, double oz, double extra, T data, boolean force) { }
    public void spawnParticle(Particle p, double x, double y, double z, int count) { }
    public void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra) { }

    /** Recorded on each player within 16 blocks times the volume (at least 16). */
    public void playSound(Location l, Sound sound, float volume, float pitch) {
        double range = 16 * Math.max(1, volume);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(l) <= range * range) p.playSound(l, sound, volume, pitch);
        }
    }

    /**
     * The category is ignored here; in Paper it decides which of the client's volume settings
     * applies.
     */
    public void playSound(Location l, Sound sound, SoundCategory category, float volume, float pitch) { playSound(l, sound, volume, pitch); }

    public void playSound(Entity e, Sound sound, float volume, float pitch) { playSound(e.getLocation(), sound, volume, pitch); }

    /**
     * Strikes nothing and returns null; Paper returns the lightning strike it spawns.
     */
    public Entity strikeLightningEffect(Location l) { return null; }

    /** Damages the living within twice the power, more near the centre, and breaks blocks within the power. */
    public boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        // setFire is ignored, no event is fired and the result is always true; Paper lights fires
        // when asked and returns false when the explosion is cancelled.
        Location c = new Location(this, x, y, z);
        double r = power * 2;
        for (Entity e : getNearbyEntities(c, r, r, r)) {
            if (e instanceof LivingEntity le) {
                double d = le.getLocation().distance(c);
                if (d <= r) le.damage((1 - d / r) * (power * 7 + 1));
            }
        }
        if (breakBlocks) {
            int p = (int) Math.ceil(power);
            for (int dx = -p; dx <= p; dx++) for (int dy = -p; dy <= p; dy++) for (int dz = -p; dz <= p; dz++) {
                Block b = getBlockAt((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                if (dx * dx + dy * dy + dz * dz <= power * power && b.getType() != Material.BEDROCK) b.setType(Material.AIR);
            }
        }
        return true;
    }

    public boolean createExplosion(Location l, float power) { return createExplosion(l.getX(), l.getY(), l.getZ(), power, false, true); }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) gameRules.getOrDefault(rule.getName(), rule.getDefault()); }

    public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule.getName(), value); return true; }

    /** The first solid block or matching entity along the ray, within the distance. */
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid,
                                   boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        // The fluid mode and ignorePassable are ignored here; Paper honours both when it picks the
        // hit block.
        return trace(start, direction, maxDistance, raySize, filter, true);
    }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<? super Entity> filter) {
        return trace(start, direction, maxDistance, 0, filter, false);
    }

    /** Steps of 0.1 along the ray: the first matching entity within raySize, or (with blocks) the first solid block. */
    private RayTraceResult trace(Location start, Vector direction, double maxDistance, double raySize,
                                 Predicate<? super Entity> filter, boolean blocks) {
        Vector dir = direction.clone().normalize();
        for (double d = 0; d <= maxDistance; d += 0.1) {
            Location p = start.clone().add(dir.clone().multiply(d));
            for (Entity e : entities) {
                if ((filter == null || filter.test(e)) && e.contains(p, raySize)) return new RayTraceResult(p.toVector(), null, e);
            }
            Block b = p.getBlock();
            if (blocks && b.isSolid()) return new RayTraceResult(p.toVector(), b, null);
        }
        return null;
    }

    @Override
    public String toString() { return name; }
}
