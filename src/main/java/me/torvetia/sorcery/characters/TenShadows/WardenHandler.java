package me.torvetia.sorcery.characters.TenShadows;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;

import java.util.EnumSet;
import java.util.List;

import me.torvetia.sorcery.SorceryJJK;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;
import org.jetbrains.annotations.NotNull;

/**
 * Mob goal of the husk that carries a pet warden. TenShadows.setPet keeps the warden on the husk
 * and turns the husk's hits into warden attacks, so this goal only decides where the husk walks and
 * whom it targets.
 */
public class WardenHandler implements Goal<Zombie> {

    /**
     * Squared, so the husk walks back once it is more than 4 blocks from its owner.
     */
    private static final double FOLLOW_DISTANCE_SQUARED = 16.0;
    private static final double SEARCH_RADIUS = 10.0;
    private static final double SPEED = 1.2;

    private final GoalKey<Zombie> key = GoalKey.of(Zombie.class, new NamespacedKey(SorceryJJK.getPlugin(), "warden_handler"));
    private final Zombie husk;
    private final Player owner;
    private final boolean following;
    private final boolean attacking;

    public WardenHandler(Zombie husk, Player owner, boolean following, boolean attacking) {
        this.husk = husk;
        this.owner = owner;
        this.following = following;
        this.attacking = attacking;
    }

    @Override
    public boolean shouldActivate() {
        // Distances cannot be measured across worlds, so the goal also rests while the owner is
        // in another one.
        return husk.isValid() && owner.isOnline() && husk.getWorld().equals(owner.getWorld());
    }

    @Override
    public void stop() {
        husk.setTarget(null);
    }

    @Override
    public void tick() {
        if (attacking) {
            List<Entity> nearby = owner.getNearbyEntities(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS);
            LivingEntity target = husk.getTarget();
            // The current target is kept while it lives near the owner, so the husk does not switch
            // mobs every tick.
            if (target == null || target.isDead() || !nearby.contains(target)) {
                target = null;
                for (Entity e : nearby) {
                    if (isHostile(e)) {
                        target = (LivingEntity) e;
                        break;
                    }
                }
            }
            husk.setTarget(target);
            if (target != null) {
                husk.getPathfinder().moveTo(target, SPEED);
                return;
            }
        }
        if (following && husk.getLocation().distanceSquared(owner.getLocation()) > FOLLOW_DISTANCE_SQUARED) {
            husk.getPathfinder().moveTo(owner, SPEED);
        }
    }

    /**
     * getNearbyEntities never lists the owner. The husk is a Monster itself, and the pet warden is
     * one too; setPet turns its AI off, which is how it is told apart from a hostile warden.
     */
    private boolean isHostile(Entity e) {
        if (!(e instanceof Monster) || e.equals(husk)) return false;
        return !(e instanceof Warden w && !w.hasAI());
    }

    @Override
    public @NotNull GoalKey<Zombie> getKey() {
        return key;
    }

    @Override
    public @NotNull EnumSet<GoalType> getTypes() {
        return EnumSet.of(GoalType.MOVE, GoalType.TARGET);
    }
}
