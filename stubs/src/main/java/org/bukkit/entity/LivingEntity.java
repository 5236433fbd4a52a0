// Stand-in for the Paper API (not Paper): an entity with health, attributes, potion effects and damage.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * A hit fires the damage event, then takes the event's amount from absorption and then health with
 * no armour, enchantment or resistance reduction, all of which Paper's damage applies.
 */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20, absorption, lastDamage;
    private int noDamageTicks;
    private boolean ai = true, collidable = true, invisible, gliding;
    private Player killer;
    protected final EntityEquipment equipment = new EntityEquipment();

    public LivingEntity() {
        // Every attribute is present with its default value, so getAttribute never gives null
        // here, unlike Paper, which gives null for an attribute the entity lacks.
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a, a.getDefault()));
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }

    public double getHealth() { return health; }
    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", was " + h);
        health = h;
        if (h <= 0) die();
    }

    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double a) { absorption = a; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean c) { collidable = c; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean i) { invisible = i; }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean g) { gliding = g; }
    public Player getKiller() { return killer; }
    public void setKiller(Player p) { killer = p; }
    public EntityEquipment getEquipment() { return equipment; }
    /**
     * Eye height is 0.85 of the height for every entity here, while Paper gives each type its own.
     * A standing player's eye height in Paper is 1.62, not the 1.53 this yields from 1.8.
     */
    public double getEyeHeight() { return getHeight() * 0.85; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    // ---- potion effects ----

    public boolean addPotionEffect(PotionEffect effect) {
        if (effect.getType() == PotionEffectType.INSTANT_HEALTH) {
            health = Math.min(getMaxHealth(), health + (4 << Math.min(effect.getAmplifier(), 8)));
            return true;
        }
        // As in the game, a weaker effect leaves a stronger one of its type in place.
        PotionEffect old = effects.get(effect.getType());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return true;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean clearActivePotionEffects() { effects.clear(); return true; }

    // ---- damage ----

    /** Whether this entity takes no damage at all, whatever the event says. */
    protected boolean immune() { return isInvulnerable() || isDead(); }

    public void damage(double amount) { damage(amount, null); }

    /**
     * Fires the damage event (by entity when there is a source); a hit within 10 ticks of the last
     * one lands only by what it exceeds it.
     */
    public void damage(double amount, Entity source) {
        if (immune()) return;
        double dealt = amount;
        if (noDamageTicks > 10) {
            if (amount <= lastDamage) return;
            dealt = amount - lastDamage;
        }
        EntityDamageEvent event = source != null
                ? new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, dealt)
                : new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, dealt);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        setLastDamageCause(event);
        Player by = source == null ? null : responsiblePlayer(source);
        if (by != null) killer = by;
        lastDamage = noDamageTicks > 10 ? amount : dealt;
        noDamageTicks = 20;
        double left = event.getDamage();
        double soaked = Math.min(absorption, left);
        absorption -= soaked;
        health = Math.max(0, health - (left - soaked));
        if (health <= 0) die();
    }

    /** The player behind a hit: the player, the shooter of the projectile, the owner of the wolf. */
    public static Player responsiblePlayer(Entity source) {
        if (source instanceof Projectile p && p.getShooter() instanceof Entity shooter) source = shooter;
        if (source instanceof Wolf w && w.getOwner() instanceof Player owner) source = owner;
        return source instanceof Player p ? p : null;
    }

    /** The death event with the drops, then out of the world. */
    protected void die() {
        if (isDead()) return;
        setDead(true);
        // The death event starts with no drops, so a mob leaves only what a listener adds, unlike
        // Paper, where the event carries the mob's loot.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(List.of()));
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    public <T extends Projectile> T launchProjectile(Class<T> type) { return launchProjectile(type, null); }

    public <T extends Projectile> T launchProjectile(Class<T> type, Vector velocity) {
        Vector v = velocity != null ? velocity : getLocation().getDirection().multiply(1.5);
        T p = getWorld().spawn(getEyeLocation(), type, e -> e.setShooter(this));
        p.setVelocity(v);
        return p;
    }

    /** The first entity along the look direction within the distance. */
    public Entity getTargetEntity(int maxDistance) {
        var hit = getWorld().rayTraceEntities(getEyeLocation(), getLocation().getDirection(), maxDistance, e -> e != this);
        return hit == null ? null : hit.getHitEntity();
    }

    /** Effects count down each tick; an effect of duration -1 stays. */
    @Override
    public void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : e.withDuration(e.getDuration() - 1));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }
}
