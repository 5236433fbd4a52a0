/*
 * Implements a four-ability character kit. A right click cycles each player's selection from 1 to
 * 4 and reports whether their grade unlocks it. A left click checks a per-player, per-ability
 * cooldown and the grade, then runs the selected ability through scheduled tasks and, for ability
 * 2, a temporary event listener. State is kept in maps keyed by player UUID. While ability 4 is
 * active, its falseMemories flag and stored rig switch abilities 2 and 3 to combo variants. Those
 * combos set isBeatingDown so the ability 4 loop stops moving the rig while they position it.
 * Cooldowns are stored as absolute epoch-millisecond expiry times.
 */
package me.torvetia.sorcery.characters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.AnimatedJavaTranslation.Rig;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Brother {

    private final Plugin plugin;
    /**
     * Selected ability per player, from 1 to 4. A missing entry reads as 0, which matches no case,
     * so a left click before any right click does nothing.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps ability number to expiry time in epoch milliseconds. A missing entry reads
     * as 0, which is always in the past, so the ability is ready.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    /**
     * True while Unreal Flashback is running for the player. Abilities 2 and 3 read it to pick
     * their combo variants, and the ability 4 loop ends itself if it is cleared.
     */
    private final Map<UUID, Boolean> falseMemories = new HashMap<>();
    /**
     * Set while a combo places the rig itself, so the ability 4 loop stops teleporting the rig
     * beside the player.
     */
    private final Map<UUID, Boolean> isBeatingDown = new HashMap<>();
    /**
     * Rig spawned by ability 4. It stays here until that ability's loop removes it.
     */
    private final Map<UUID, Rig> activeRigs = new HashMap<>();

    /**
     * Built from the SorceryJJK instance looked up statically, not from the plugin passed to the
     * constructor.
     */
    private final SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));

    public Brother(Plugin plugin) {
        this.plugin = plugin;
    }

    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);
        // Cycles 0→1, 1→2, 2→3, 3→4 and 4→(4 % 4)+1 = 1, so an unset player starts at ability 1.
        current = (current % 4) + 1;
        abilities.put(id, current);

        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();
        Grades.Grade playerGrade = gradeSystem.getPlayerGrade(player);

        // The selection changes even when the ability is locked; only the message differs. A
        // player passes when their rank value is at most the ability's threshold rank.
        switch (current) {
            case 1 -> player.sendActionBar(playerGrade.rank <= Grades.Grade.GRADE_3.rank ? Component.text("[SWAP] Boogie Woogie Selected!", NamedTextColor.BLUE) : Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
            case 2 -> player.sendActionBar(playerGrade.rank <= Grades.Grade.GRADE_2.rank ? Component.text("[MELEE] Sweeping Kick Selected!", NamedTextColor.DARK_BLUE) : Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
            case 3 -> player.sendActionBar(playerGrade.rank <= Grades.Grade.SEMI_GRADE_1.rank ? Component.text("[PROJECTILE] Heavy Force Selected!", NamedTextColor.GOLD) : Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
            case 4 -> player.sendActionBar(playerGrade.rank <= Grades.Grade.GRADE_1.rank ? Component.text("[ULTIMATE] Unreal Flashback Selected!", NamedTextColor.DARK_PURPLE) : Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
        }
    }

    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();

        // getOrDefault with a fresh map does not store it, so this lookup only reads.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Milliseconds left. For example, an expiry of now+4500 gives 4500, shown as "4s" because
        // of integer division.
        long remaining = playerCooldowns.getOrDefault(ability, 0L) - now;

        if (remaining > 0) {
            String name = getAbilityName(ability);
            player.sendActionBar(Component.text(name + " Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();

        // A locked ability is silently ignored here, and no cooldown is set.
        switch (ability) {
            case 1 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) activateAbilityOne(player, id, now);
            }
            case 2 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) activateAbilityTwo(player, id, now);
            }
            case 3 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) activateAbilityThree(player, id, now);
            }
            case 4 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) activateAbilityFour(player, id, now);
            }
        }
    }

    /**
     * Entity marked by a first Boogie Woogie click, waiting for a second click or the 20-tick
     * automatic swap.
     */
    private final Map<UUID, Entity> firstTarget = new HashMap<>();
    /**
     * Automatic-swap task per player. It is cancelled when a second click arrives first.
     */
    private final Map<UUID, BukkitTask> pendingTasks = new HashMap<>();

    // Ability 1
    private void activateAbilityOne(Player player, UUID id, long now) {
        // Null when the ray hits nothing, or when it hits a block before any entity within 30
        // blocks.
        Entity target = getLookTarget(player, 30);

        // Second-click path. The marked entity is consumed and the pending automatic swap is
        // cancelled whatever the new look target is.
        if (firstTarget.containsKey(id)) {
            Entity first = firstTarget.remove(id);
            if (pendingTasks.containsKey(id)) pendingTasks.remove(id).cancel();
            removeGlow(first);
            // A different entity under the crosshair swaps with the marked one. No target, or the
            // same entity, swaps the player with the marked entity instead.
            if (target != null && !target.equals(first)) {
                removeGlow(target);
                swapEntities(first, target);
            } else {
                swapEntities(player, first);
            }
            // The config value is in seconds. The cooldown is set only when a swap happens; the
            // marking click costs nothing.
            setCooldown(id, 1, config.getBoogieWoogieCooldown() * 1000L);
            startCooldownActionBar(player, id, 1, NamedTextColor.BLUE, "Boogie Woogie Cooldown: ");
            return;
        }
        // A first click that hits nothing marks nothing and sets no cooldown.
        if (target == null) {
            player.sendActionBar(Component.text("No target in front!", NamedTextColor.RED));
            return;
        }
        firstTarget.put(id, target);
        applyGlow(target);
        player.sendActionBar(Component.text("Target locked... click air or target to swap yourself!", NamedTextColor.YELLOW));

        // After 20 ticks with no second click, the player swaps with the marked entity. The
        // containsKey check skips this if a second click already consumed the mark.
        pendingTasks.put(id, Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (firstTarget.containsKey(id)) {
                Entity first = firstTarget.remove(id);
                removeGlow(first);
                swapEntities(player, first);
                setCooldown(id, 1, config.getBoogieWoogieCooldown() * 1000L);
                startCooldownActionBar(player, id, 1, NamedTextColor.BLUE, "Boogie Woogie Cooldown: ");
            }
        }, 20L));
    }

    // Ability 2
    private void activateAbilityTwo(Player player, UUID id, long now) {
        // The cooldown starts when the kick window opens, not when it lands.
        setCooldown(id, 2, config.getSweepingKickCooldown() * 1000L);
        startCooldownActionBar(player, id, 2, NamedTextColor.RED, "Sweeping Kick Cooldown: ");

        AttributeInstance speedAttr = player.getAttribute(Attribute.MOVEMENT_SPEED);
        AttributeInstance stepAttr = player.getAttribute(Attribute.STEP_HEIGHT);
        // Originals are captured so they can be restored. The defaults only matter when the
        // attribute is absent, and then nothing is changed anyway.
        double oldSpeed = speedAttr != null ? speedAttr.getBaseValue() : 0.1;
        double oldStep = stepAttr != null ? stepAttr.getBaseValue() : 0.6;

        // Adds 0.3 to the base speed; a base of 0.1 becomes 0.4 during the window.
        if (speedAttr != null) speedAttr.setBaseValue(oldSpeed + 0.3);
        if (stepAttr != null) stepAttr.setBaseValue(1.0);

        // Atomic holders serve as mutable cells that the anonymous listener and the runnable can
        // both capture.
        AtomicBoolean hitSomeone = new AtomicBoolean(false);
        AtomicReference<BukkitTask> cleanupTask = new AtomicReference<>();

        player.sendActionBar(Component.text("<< HIT AN ENTITY TO PERFORM A SPECIAL ATTACK >>", TextColor.color(255, 128, 0)));

        // A listener is registered for each activation. It lives until the first qualifying hit, a
        // quit, a death, or the 40-tick timeout.
        Listener abilityListener = new Listener() {
            private void endAbility() {
                if (speedAttr != null) speedAttr.setBaseValue(oldSpeed);
                if (stepAttr != null) stepAttr.setBaseValue(oldStep);
                HandlerList.unregisterAll(this);
                if (cleanupTask.get() != null) cleanupTask.get().cancel();
            }

            @EventHandler
            public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
                // Only hits by this player count. hitSomeone lets only the first living entity hit
                // trigger the effect.
                if (!(event.getDamager() instanceof Player damager && damager.equals(player))) return;
                if (hitSomeone.get()) return;

                if (event.getEntity() instanceof LivingEntity target) {
                    hitSomeone.set(true);

                    // False memory mechanic
                    if (falseMemories.getOrDefault(id, false) && activeRigs.containsKey(id)) {
                        event.setCancelled(true); // Stop the normal 1-hit knockback
                        performIdolBeatdown(player, target, activeRigs.get(id), this::endAbility);
                        return;
                    }

                    // Normal Mechanic
                    event.setDamage(config.getSweepingKickBaseDamage());
                    Vessel.blackflash(target.getLocation(),20, 1, 10, plugin);
                    Utilities.playSoundAroundPlayer(player, "minecraft:todobf");
                    // Launches along the player's facing at length 2. setY then overrides the
                    // vertical part with 0.5.
                    target.setVelocity(player.getEyeLocation().getDirection().normalize().multiply(2).setY(0.5));

                    endAbility();
                }
            }

            // A quit or death during the window restores the attributes at once.
            @EventHandler public void onQuit(PlayerQuitEvent e) { if (e.getPlayer().equals(player)) endAbility(); }
            @EventHandler public void onDeath(PlayerDeathEvent e) { if (e.getEntity().equals(player)) endAbility(); }
        };

        Bukkit.getPluginManager().registerEvents(abilityListener, plugin);

        // Timeout when no hit lands within 40 ticks: restores both attributes and unregisters the
        // listener.
        cleanupTask.set(new BukkitRunnable() {
            @Override
            public void run() {
                if (speedAttr != null) speedAttr.setBaseValue(oldSpeed);
                if (stepAttr != null) stepAttr.setBaseValue(oldStep);
                HandlerList.unregisterAll(abilityListener);
            }
        }.runTaskLater(plugin, 40L)); // 2-second window
    }

    /**
     * Roots the target, then punches every 3 ticks totalPunches times. Each punch repositions the
     * player and the rig, and the sequence then hands off to the finisher. onFinish runs either on
     * abort or at the end of the finisher.
     */
    private void performIdolBeatdown(Player player, LivingEntity target, Rig takada, Runnable onFinish) {
        UUID id = player.getUniqueId();
        isBeatingDown.put(id, true);

        // STOP TARGET MOVEMENT
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 120, 10, false, false, false));
        // Each effect lasts 120 ticks at amplifier 10 and is hidden: not ambient, with no
        // particles and no icon.
        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 10, false, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 120, 10, false, false, false));

        takada.stopAnimation("punches");
        takada.setAnimation("punches");

        new BukkitRunnable() {
            int punchCount = 0;
            final int totalPunches = config.getIdolBeatdownPunchCount();

            @Override
            public void run() {
                // Abort path: returns the rig to idle, clears the beatdown flag and still runs the
                // callback.
                if (!player.isOnline() || target.isDead() || !target.isValid()) {
                    takada.stopAnimation("idle");
                    takada.setAnimation("idle");
                    isBeatingDown.put(id, false);
                    onFinish.run();
                    cancel();
                    return;
                }

                // Punches land on runs 0 to totalPunches-1, 3 ticks apart. For example, with 10
                // punches the finisher starts on the run at tick 30.
                if (punchCount >= totalPunches) {
                    performFinisher(player, target, takada, onFinish);
                    cancel();
                    return;
                }

                // Place the player behind the target and the rig beside it
                Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
                // A zero horizontal offset, with the player directly above or below the target,
                // cannot be normalized, so the player's horizontal facing is used instead.
                if (toTarget.lengthSquared() > 0) {
                    toTarget.normalize();
                } else {
                    toTarget = player.getEyeLocation().getDirection().setY(0).normalize();
                }
                target.getWorld().spawnParticle(
                        Particle.DUST,
                        target.getLocation(),
                        10,               // number of particles
                        1.0, 1.0, 1.0,       // offset
                        new Particle.DustOptions(Color.fromRGB(46, 255, 245), 1.5f) // RGB color + size
                );


                // Places the player 1.3 blocks behind the target on the player-to-target line,
                // facing it. A target at (10,64,10) with toTarget (1,0,0) puts the player at
                // (8.7,64.1,10).
                Location pPos = target.getLocation().clone().subtract(toTarget.clone().multiply(1.3));
                pPos.setY(target.getLocation().getY() + 0.1);
                pPos.setDirection(toTarget);
                player.teleport(pPos);

                // Rotates toTarget 90° in the horizontal plane, (x,z)→(-z,x), then scales it to
                // 1.2. For toTarget (1,0,0) the rig lands at (10,64.1,11.2), facing the target.
                Vector side = new Vector(-toTarget.getZ(), 0, toTarget.getX()).normalize().multiply(1.2);
                Location tPos = target.getLocation().clone().add(side);
                tPos.setY(target.getLocation().getY() + 0.1);
                tPos.setDirection(target.getLocation().toVector().subtract(tPos.toVector()).normalize());
                takada.teleport(tPos);

                player.swingOffHand();
                // Clearing the no-damage ticks lets every 3-tick punch deal damage despite the
                // target's invulnerability frames.
                target.setNoDamageTicks(0);
                target.damage(config.getIdolBeatdownPunchDamage(), player);
                // Replaces any knockback with a small upward nudge so the target stays in place.
                target.setVelocity(new Vector(0, 0.1, 0));
                player.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 1f, 1.2f);
                player.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 5, 0.2, 0.2, 0.2, 0.1);

                punchCount++;
            }
        }.runTaskTimer(plugin, 0L, 3L);
    }

    /**
     * Deals one heavy hit and launches the target along the player's facing with 1.0 lift. A
     * 40-tick loop then zeroes the player's velocity each tick before restoring idle and running
     * onFinish.
     */
    private void performFinisher(Player player, LivingEntity target, Rig takada, Runnable onFinish) {
        UUID id = player.getUniqueId();
        target.setNoDamageTicks(0);
        target.damage(config.getIdolBeatdownFinisherDamage(), player);
        target.setVelocity(player.getEyeLocation().getDirection().multiply(2.5).setY(1.0));

        takada.stopAnimation("boxwin");
        takada.setAnimation("boxwin");

        // Trigger Sounds & Particles
        Utilities.playSoundAroundPlayer(player, "minecraft:todowin");
        Utilities.playSoundAroundPlayer(player, "minecraft:todobf");
        Vessel.blackflash(target.getLocation(), 40, 1, 15, plugin);

        // THE DURATION LOOP
        // Runs for 40 ticks (2 seconds), holding the player in place
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Only stop early if the player disconnects or animation duration is reached
                if (ticks >= 40 || !player.isOnline()) {
                    takada.stopAnimation("idle");
                    takada.setAnimation("idle");
                    isBeatingDown.put(id, false);
                    onFinish.run();
                    cancel();
                    return;
                }

                player.setVelocity(new Vector(0, 0, 0));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Ability 3
    private void activateAbilityThree(Player player, UUID id, long now) {
        // The cooldown starts at once, whether or not anything is hit.
        setCooldown(id, 3, config.getHeavyForceCooldown() * 1000L);
        startCooldownActionBar(player, id, 3, NamedTextColor.GOLD, "Heavy Force Cooldown: ");

        Location origin = player.getEyeLocation();
        Vector direction = origin.getDirection().normalize();

        player.getWorld().spawnParticle(Particle.SONIC_BOOM, origin.clone().add(direction.clone().multiply(1.5)), 1);
        player.getWorld().playSound(origin, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.5f, 1.0f);

        LivingEntity primaryTarget = null;
        double maxHp = -1;
        List<LivingEntity> nearby = new ArrayList<>();
        // Candidates are living entities within an 8-block box whose direction from the eye has a
        // dot product of at least 0.4 with the facing, a cone about 66° off axis.
        for (Entity e : player.getNearbyEntities(8, 8, 8)) {
            if (e instanceof LivingEntity le && e != player) {
                Vector toEntity = le.getLocation().toVector().subtract(origin.toVector());
                if (direction.dot(toEntity.normalize()) < 0.4) continue;
                nearby.add(le);
                // Primary target rules: the first candidate wins, then any player replaces a
                // non-player, then an entity of the exact same class with more health replaces it.
                // Zombie at 20 HP, then player at 10 HP gives the player; a later zombie at 30 HP
                // does not replace the player.
                if (primaryTarget == null) { primaryTarget = le; maxHp = le.getHealth(); continue; }
                if (le instanceof Player && !(primaryTarget instanceof Player)) { primaryTarget = le; maxHp = le.getHealth(); continue; }
                if (le.getClass() == primaryTarget.getClass() && le.getHealth() > maxHp) { primaryTarget = le; maxHp = le.getHealth(); }
            }
        }

        for (LivingEntity le : nearby) {
            // Every candidate takes blast damage, including the primary. The primary is held still
            // for the slam; the others are pushed along the facing at 1.2 with 0.3 lift.
            le.damage(config.getHeavyForceBlastDamage(), player);
            if (le == primaryTarget) le.setVelocity(new Vector(0, 0, 0));
            else le.setVelocity(direction.clone().multiply(1.2).setY(0.3));
        }

        // Triggered ONLY if Unreal Flashback memory is active
        if (primaryTarget != null && falseMemories.getOrDefault(id, false) && activeRigs.containsKey(id)) {
            performHeavyForceSlam(player, primaryTarget, activeRigs.get(id));
        }

        Vector forward = direction.clone();
        // Right and up are built from forward by cross products, giving a frame around the view
        // line for the disc sampling below.
        Vector right = forward.clone().crossProduct(new Vector(0, 1, 0)).normalize();
        Vector up = right.clone().crossProduct(forward).normalize();
        // Samples discs every 0.5 blocks from 3 to 7.5 along the view: 10 discs, 16 angles each,
        // radii 0 to 2.5 in steps of 0.5, so 960 sample points. Only solid blocks accepted by
        // Infinity.canDestroy are destroyed.
        for (double i = 3; i < 8.0; i += 0.5) {
            Location center = origin.clone().add(forward.clone().multiply(i));
            for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 8) {
                for (double r = 0; r <= 2.5; r += 0.5) {
                    Block b = center.clone().add(right.clone().multiply(Math.cos(angle) * r)).add(up.clone().multiply(Math.sin(angle) * r)).getBlock();
                    if (b.getType().isSolid() && Infinity.canDestroy(b)) Utilities.destroy(b, player);
                }
            }
        }
    }

    /**
     * Clears the target's damage immunity and stops it. One tick later it is lifted and launched
     * upward, and the slam timeline starts.
     */
    private void performHeavyForceSlam(Player player, LivingEntity target, Rig takada) {
        UUID id = player.getUniqueId();
        isBeatingDown.put(id, true);

        // Freeze target
        target.setNoDamageTicks(0);
        target.setVelocity(new Vector(0, 0, 0));

        // Launch the target and start the slam after 1 tick
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the target or player is gone by the next tick, only the flag is cleared and the
            // slam does not start.
            if (!target.isValid() || target.isDead() || !player.isOnline()) {
                isBeatingDown.put(id, false);
                return;
            }
            target.teleport(target.getLocation().add(0, 0.2, 0));
            target.setVelocity(new Vector(0, 2.0, 0));
            target.setFallDistance(0);

            runSlamSequence(player, target, takada, id);
        }, 1L);
    }

    /**
     * Timeline: ticks 0–9 let the target rise. Ticks 10–25 hold it with 0.02 upward velocity and
     * the rig 3.2 blocks above, facing down, with the kick animation at tick 12. Tick 26 slams.
     * Tick 41 restores idle. Above 70 is a safety cutoff.
     */
    private void runSlamSequence(Player player, LivingEntity target, Rig takada, UUID id) {
        new BukkitRunnable() {
            int ticks = 0;
            final int risingTicks = 10;
            final int slamTick = 26;

            @Override
            public void run() {
                if (!player.isOnline() || !target.isValid() || target.isDead() || ticks > 70) {
                    isBeatingDown.put(id, false);
                    takada.stopAnimation("idle");
                    takada.setAnimation("idle");
                    cancel();
                    return;
                }

                if (ticks < risingTicks) {
                    // Resetting fall distance every tick keeps the launch and hover from counting
                    // toward fall damage.
                    target.setFallDistance(0);
                    ticks++;
                    return;
                }

                if (ticks < slamTick) {
                    target.setVelocity(new Vector(0, 0.02, 0));
                    target.setFallDistance(0);

                    // Keep the rig above the target, facing down
                    Location above = target.getLocation().add(0, 3.2, 0);
                    above.setDirection(new Vector(0, -1, 0)); // Always face target from above
                    takada.teleport(above);

                    if (ticks == risingTicks + 2) {
                        takada.stopAnimation("kick");
                        takada.setAnimation("kick");
                        player.getWorld().playSound(target.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
                    }
                }

                if (ticks == slamTick) {
                    target.setNoDamageTicks(0);
                    // Hurls the target down at -12 blocks per tick, then applies the slam damage.
                    target.setVelocity(new Vector(0, -12.0, 0));
                    target.damage(config.getHeavyForceSlamDamage(), player);

                    World world = target.getWorld();
                    world.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 2.0f, 0.5f);
                    world.playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.6f);
                    world.spawnParticle(Particle.EXPLOSION_EMITTER, target.getLocation(), 1);
                }

                // Fifteen ticks after the slam, the rig returns to idle and the flag clears. The
                // increment that follows cancel has no effect.
                if (ticks == slamTick + 15) {
                    takada.stopAnimation("idle");
                    takada.setAnimation("idle");
                    isBeatingDown.put(id, false);
                    cancel();
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Ability 4
    private void activateAbilityFour(Player player, UUID id, long now) {
        // The cooldown starts on activation, so it runs down alongside the effect.
        setCooldown(id, 4, config.getUnrealFlashbackCooldown() * 1000L);
        startCooldownActionBar(player, id, 4, NamedTextColor.DARK_PURPLE, "Unreal Flashback Cooldown: ");

        falseMemories.put(id, true);

        // Spawns the rig 1.5 blocks to the player's right.
        Rig takada = new Rig("takada", getRightSide(player.getLocation(), 1.5), plugin);
        takada.stopAnimation("idle");
        takada.setAnimation("idle");

        activeRigs.put(id, takada);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1, true, true, true));

        new BukkitRunnable() {
            int ticks = 0;
            // The duration is in ticks. The loop ends once ticks exceeds maxTicks, so a value of
            // 200 gives 201 active runs.
            final int maxTicks = config.getUnrealFlashbackDuration();

            @Override
            public void run() {
                // Ends when the player is offline, the duration passes, or the flag is cleared
                // elsewhere. Cleanup removes the rig and clears all combo state for the player.
                if (!player.isOnline() || ticks > maxTicks || !falseMemories.getOrDefault(id, false)) {
                    takada.remove();
                    activeRigs.remove(id);
                    falseMemories.put(id, false);
                    isBeatingDown.remove(id);
                    cancel();
                    return;
                }

                // The rig follows the player unless a combo is positioning it.
                if (!isBeatingDown.getOrDefault(id, false)) {
                    takada.teleport(getRightSide(player.getLocation(), 1.5));
                }

                // One small red dust particle just behind the eye, each tick.
                player.getWorld().spawnParticle(Particle.DUST, player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(-0.2)), 1, 0.05, 0.2, 0.05, 1.5, new Particle.DustOptions(Color.fromRGB(200, 0, 0), 0.8f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Label for the cooldown message; "Ability" covers any number outside 1–4.
     */
    private String getAbilityName(int ability) {
        return switch (ability) {
            case 1 -> "Boogie Woogie";
            case 2 -> "Sweeping Kick";
            case 3 -> "Heavy Force";
            case 4 -> "Unreal Flashback";
            default -> "Ability";
        };
    }

    /**
     * Stores the expiry as now+ms. The per-player map is created on the first write and stored.
     */
    private void setCooldown(UUID id, int ability, long ms) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, System.currentTimeMillis() + ms);
        cooldowns.put(id, playerCooldowns);
    }

    private Location getRightSide(Location loc, double distance) {
        // Uses the Minecraft yaw convention, where direction is (-sin yaw, cos yaw). Adding 90°
        // turns to the right: at yaw 0 (facing +Z) the offset is (-1.5, 0.1, 0).
        float angle = loc.getYaw() + 90;
        return loc.clone().add(-Math.sin(Math.toRadians(angle)) * distance, 0.1, Math.cos(Math.toRadians(angle)) * distance);
    }

    private Entity getLookTarget(Player player, double range) {
        // Traces blocks and entities, ignores fluids and passable blocks, widens entity hitboxes
        // by 0.1 and excludes the player. A block hit yields no entity, so the method returns
        // null.
        RayTraceResult hit = player.getWorld().rayTrace(player.getEyeLocation(), player.getEyeLocation().getDirection(), range, FluidCollisionMode.NEVER, true, 0.1, e -> e != player);
        return hit != null ? hit.getHitEntity() : null;
    }

    private void swapEntities(Entity a, Entity b) {
        // Both locations and velocities are snapshotted first because teleporting a would
        // otherwise change what is read for b.
        Location la = a.getLocation().clone(); Location lb = b.getLocation().clone();
        Vector va = a.getVelocity().clone(); Vector vb = b.getVelocity().clone();
        a.teleport(lb, PlayerTeleportEvent.TeleportCause.PLUGIN);
        b.teleport(la, PlayerTeleportEvent.TeleportCause.PLUGIN);
        a.setVelocity(vb); b.setVelocity(va);
        // add mutates the snapshot Locations; by this point both teleports are done, so this is
        // harmless.
        a.getWorld().spawnParticle(Particle.CLOUD, la.add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.05);
        b.getWorld().spawnParticle(Particle.CLOUD, lb.add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.05);
    }

    /**
     * Glow lasts 40 ticks, longer than the 20-tick wait for the second click.
     */
    private void applyGlow(Entity e) { if (e instanceof LivingEntity le) le.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0)); }
    private void removeGlow(Entity e) { if (e instanceof LivingEntity le) le.removePotionEffect(PotionEffectType.GLOWING); }

    /**
     * Updates once per second. Text is shown only while this ability is the selected one. The task
     * stops at expiry, showing [READY] if still selected, or when the player logs off.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override public void run() {
                if (!player.isOnline()) { cancel(); return; }
                // Integer division truncates, so 1999 ms remaining shows "1s".
                long rem = cooldowns.getOrDefault(id, new HashMap<>()).getOrDefault(ability, 0L) - System.currentTimeMillis();
                if (rem <= 0) {
                    if (abilities.getOrDefault(id, 0) == ability) player.sendActionBar(Component.text("[READY]", color));
                    cancel();
                } else if (abilities.getOrDefault(id, 0) == ability) {
                    player.sendActionBar(Component.text(prefix + (rem / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
}
