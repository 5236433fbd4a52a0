/*
 * Runs a player's three grade-gated abilities and the dome-shaped domain that the third one
 * builds. Right-click cycles each player's selected ability, and left-click checks a per-ability
 * expiry time and the caller's grade before starting it; activations write their own cooldown and
 * start a once-a-second action-bar task that later clears it. One per-tick task in spawnDomain
 * builds, holds, breaks and restores the domain, saving the original blocks first. Only after
 * building does it record the domain in the static activeDomains and activeDomainTasks registries.
 * The domain queries, the forced and global breaks, and the jackpot roll that Reserve Ball starts
 * inside one's own domain all read those registries, matching blocks and entities by a packed
 * 64-bit block-coordinate key. Much of the work runs in scheduler tasks and short-lived listeners
 * that are unregistered when their work ends.
 */
package me.torvetia.sorcery.characters;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.commands.Moderation.DisableDomains;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Gambler implements Listener {

    private final Plugin plugin;
    /**
     * Built from the plugin's main instance looked up by class, not from the plugin passed to the
     * constructor; it supplies the cooldown lengths, damage multiplier and ball damage, read again
     * at each activation.
     */
    private final SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
    /**
     * Selected ability per player: 1 Rough Energy, 2 Reserve Ball, 3 Idle Death Gamble. A missing
     * entry counts as 0, meaning nothing selected, and the first right-click turns it into 1.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Current jackpot chance per player, between 0.20 and 1.0; a missing entry means the starting
     * 0.20. tryJackpot raises it by 0.2 after each miss and resets it after a jackpot.
     */
    private final Map<UUID, Double> jackpotChances = new HashMap<>();

    //        ACTIVE REGISTRIES
    private static final Map<UUID, Set<Long>> activeDomains = new HashMap<>();
    /**
     * Static, so all instances share them. activeDomains maps an owner to the packed block keys of
     * a finished domain, and this map holds the matching DomainState. spawnDomain fills both only
     * when building completes; its cleanup, forceBreakAndRestore and purgeAllDomainsSynchronously
     * remove them. A domain still being built appears in neither.
     */
    private static final Map<UUID, DomainState> activeDomainTasks = new HashMap<>();
    /**
     * Per player, maps an ability number to the epoch-millisecond time its cooldown ends. An entry
     * is written on activation and removed by the action-bar task once it has passed; a missing
     * entry reads as 0, which is always in the past.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    private static final Map<Integer, Integer> ABILITY_COOLDOWNS = Map.of(
            1, 10, // Ability 1: 10 seconds
            2, 6,  // Ability 2: 6 seconds
            3, 263 // Ability 3: 263 seconds
    );

    /**
     * Keeps the plugin used to schedule every task and register every listener in the instance
     * methods.
     */
    public Gambler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Advances the selection and reports whether it is unlocked; it never activates anything.
     */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);

        // cycle 1->3, 3->1
        current = (current % 3) + 1;
        // Starting from the default 0 this gives 1 on the first click, so the sequence runs 1, 2,
        // 3, 1. The selection is stored even when the caller's grade has not unlocked it;
        // handleLeftClick checks the grade again.
        abilities.put(id, current);

        // Ability 1 needs a rank no greater than GRADE_3's, ability 2 one no greater than
        // GRADE_2's, and ability 3 one no greater than SEMI_GRADE_1's. handleLeftClick uses the
        // same thresholds to gate activation.
        Grades grades = SorceryJJK.getPlugin().getGrades();
        switch (current) {
            case 1:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[AMPLIFIER] Rough Energy Selected!", NamedTextColor.DARK_GREEN));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 2:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Reserve Ball Selected!", NamedTextColor.DARK_GRAY));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 3:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[DOMAIN] Idle Death Gamble Selected!", NamedTextColor.GREEN));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
                break;
            default:
                player.sendActionBar(Component.text("Unknown Ability", NamedTextColor.GRAY));
                break;
        }
    }

    /**
     * Activates the selected ability if its cooldown has passed and the caller's grade allows it.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        // With nothing selected the ability is 0. It has no cooldown entry, so the check below
        // passes and the switch reaches its default message.
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();

        // When the player has no entries an empty map is used, so the lookup below yields 0 and
        // never blocks.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        // Remaining time is shown in whole seconds by integer division, e.g. 4500 ms shows as 4s
        // and 900 ms as 0s, while the ability stays blocked.
        if (remaining > 0) {
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s",
                    NamedTextColor.DARK_PURPLE));
            return;
        }

        // determine whether ability unlocked
        Grades grades = SorceryJJK.getPlugin().getGrades();

        // Checks run in this order: cooldown, then grade, then for ability 3
        // DisableDomains.domains(), which must return true. Only when all pass is the activation
        // method called, and only that method writes the new cooldown.
        switch (ability) {
            case 1:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    activateAbilityOne(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 2:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    activateAbilityTwo(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 3:
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    if (DisableDomains.domains()) {
                        activateAbilityThree(player, id, now);
                    } else {
                        player.sendMessage("Domains are disabled.");
                    }
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
                break;
            default:
                player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * Players whose Rough Energy buff is armed. The damage listener boosts hits only while the
     * attacker's id is here, and removing the id is how a hit or an expiry ends the buff.
     */
    private final Set<UUID> roughEnergyActive = new HashSet<>();

    /**
     * Starts a ten-second buff that boosts the caster's next melee hit on a living entity. The
     * timer task ends when the player is offline, the flag is gone or ten seconds pass, and each
     * time it unregisters the listener. The listener clears the flag and unregisters itself on its
     * first boosted hit.
     */
    private void activateAbilityOne(Player player, UUID id, long now) {
        int ability = 1; // Ability 1
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Converts the configured cooldown in seconds to an expiry timestamp, e.g. 10 s at now =
        // 1,000,000 ms gives 1,010,000.
        playerCooldowns.put(ability, now + config.getGamblerAbility1Cooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        // enable buff
        roughEnergyActive.add(id);
        // The flag is set before the timer and the listener start, since both of them test it.
        player.sendMessage("§9[Rough Energy Activated]");

        // sound + particles
        Utilities.playSoundAroundPlayer(player, "minecraft:entity.ender_dragon.growl");
        // The damage listener below, unregistered here when the buff ends without a hit.
        AtomicReference<Listener> damageListenerRef = new AtomicReference<>();
        // Runs every 10 ticks and adds 10 to ticks each time, so it expires on its 20th run, 200
        // ticks or 10 seconds after start. Crit particles around the player show the buff while it
        // lasts.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Ends early when the player left or a hit already used the buff; in both cases
                // the damage listener is unregistered.
                if (!player.isOnline() || !roughEnergyActive.contains(id)) {
                    HandlerList.unregisterAll(damageListenerRef.get());
                    cancel();
                    return;
                }
                player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0);
                ticks += 10;
                if (ticks >= 20 * 10) { // expire after 10 seconds
                    roughEnergyActive.remove(id);
                    player.sendMessage("§c[Rough Energy expired]");
                    HandlerList.unregisterAll(damageListenerRef.get());
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);

        // cooldown action bar
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GREEN, "Rough Energy Cooldown: ");

        // damage logic
        damageListenerRef.set(new Listener() {
            // A new listener is registered on every activation. It removes itself after its first
            // boosted hit on a living entity; the task above removes it when the buff ends first.
            @EventHandler
            public void onEntityDamage(EntityDamageByEntityEvent event) {
                // Only hits dealt directly by the caster count. The target must be a living
                // entity, so a hit on something like an item frame or a boat passes through
                // unchanged and the buff stays armed.
                if (!(event.getDamager() instanceof Player damager)) return;
                if (!damager.getUniqueId().equals(id)) return;
                if (!roughEnergyActive.contains(id)) return;

                // For a living target the damage is multiplied by the configured factor, read at
                // hit time. The target is pushed along the caster's view direction scaled to
                // length 2, with Y then overwritten by 0.4; looking along +X gives a velocity of
                // (2, 0.4, 0).
                if (event.getEntity() instanceof LivingEntity target) {
                    // custom damage
                    event.setDamage(event.getDamage() * config.getGamblerAbility1DamageMultiplier());

                    // Knockback
                    target.setVelocity(damager.getLocation().getDirection().normalize().multiply(2).setY(0.4));

                    // effects
                    Utilities.playSoundAroundLoc(target.getLocation(), "minecraft:entity.ender_dragon.growl");
                    target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, 1, 0), 1);

                    // disable buff after one hit
                    damager.sendMessage("§c[ROUGH ENERGY HIT - Ability Ended]");
                    // With the flag gone, the timer task stops on its next run, so no expiry
                    // message follows the hit.
                    roughEnergyActive.remove(id);

                    // unregister after one use
                    EntityDamageByEntityEvent.getHandlerList().unregister(this);
                }
            }
        });
        Bukkit.getPluginManager().registerEvents(damageListenerRef.get(), plugin);
    }

    /**
     * Writes the cooldown and rolls the jackpot when the caster stands in a domain they own. It
     * then launches a snowball whose impact is handled by a one-shot listener bound to this exact
     * projectile.
     */
    private void activateAbilityTwo(Player player, UUID id, long now) {
        int ability = 2;
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getGamblerAbility2Cooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        // jackpot trigger
        if (isPlayerOwnerDomain(player)) {
            // tryJackpot repeats the ownership check itself. The ball below is thrown whether or
            // not the roll starts.
            tryJackpot(player, plugin);
        }

        // feedback
        player.sendMessage("§8[Reserve Ball Activated]");
        Utilities.playSoundAroundLoc(player.getLocation(), "minecraft:entity.ender_dragon.growl");
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GRAY, "Reserve Ball Cooldown: ");

        // include the custom model of the item
        ItemStack ballItem = new ItemStack(Material.SNOWBALL);
        ItemMeta meta = ballItem.getItemMeta();
        if (meta != null) {
            // The key has no namespace part, so NamespacedKey.fromString resolves it in the
            // minecraft namespace.
            meta.setItemModel(NamespacedKey.fromString("reserveball"));
            ballItem.setItemMeta(meta);
        }

        // spawn projectile with custom item
        Snowball snowball = player.launchProjectile(Snowball.class);
        snowball.setItem(ballItem);
        // Overrides the launch velocity with the look direction, a unit vector, scaled to a speed
        // of 1.3.
        snowball.setVelocity(player.getLocation().getDirection().multiply(1.3));
        snowball.getWorld().spawnParticle(Particle.SMOKE, player.getEyeLocation(), 10, 0, 0,
                0, 0.02);

        // particle trail while the ball is in flight
        new BukkitRunnable() {
            @Override
            public void run() {
                // The trail ends once the ball is dead, whether the hit listener removed it or
                // something else did, or once it rests on the ground.
                if (snowball.isDead() || snowball.isOnGround()) {
                    cancel();
                    return;
                }
                snowball.getWorld().spawnParticle(Particle.CRIT, snowball.getLocation(), 3, 0, 0, 0, 0.01);
            }
        }.runTaskTimer(plugin, 0L, 2L);

        // collision and damage logic
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onHit(ProjectileHitEvent event) {
                // Every projectile hit passes through this listener while it is registered; the
                // equality check limits it to this one ball.
                if (!(event.getEntity() instanceof Snowball s)) return;
                if (!s.equals(snowball)) return;

                // A living entity takes the configured damage with the caster as the source. Any
                // other outcome, such as hitting a block, plays the ground effects instead.
                if (event.getHitEntity() instanceof LivingEntity target) {
                    // damage target
                    target.damage(config.getGamblerAbility2Damage(), player);

                    // feedback
                    Utilities.playSoundAroundLoc(target.getLocation(), "minecraft:entity.generic.explode");
                    target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, 1, 0), 1);
                } else {
                    // hit ground
                    s.getWorld().spawnParticle(Particle.SMOKE, s.getLocation(), 10, 0.3, 0.3, 0.3, 0);
                    Utilities.playSoundAroundLoc(s.getLocation(), "minecraft:block.anvil.land");
                }

                // The ball is removed and the listener unregistered on the first hit of either
                // kind, so each listener handles at most one impact.
                s.remove();
                ProjectileHitEvent.getHandlerList().unregister(this);
            }
        }, plugin);
    }

    /**
     * Casts the domain in stages. It refuses near an existing domain, writes the cooldown and
     * shows the title, then freezes the caster for a two-second charge that any damage aborts.
     * After a full charge it builds the domain a tick later, rechecking proximity before each
     * stage.
     */
    private void activateAbilityThree(Player player, UUID id, long now) {
        int ability = 3; // Ability 3

        //  cannot cast if inside any domain
        if (isPlayerNearAnyDomain(player, 25)) return;

        //  set cooldown
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // The cooldown is written before the second proximity check and before the charge, so a
        // cast that is then refused or interrupted still spends it.
        playerCooldowns.put(ability, now + config.getGamblerAbility3Cooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        //  initial cast text
        player.sendMessage("§9[Idle Death Gamble Charging]");
        startCooldownActionBar(player, id, ability, NamedTextColor.GREEN, "Idle Death Gamble Cooldown: ");

        // DOMAIN reach
        broadcastDomain(player, 18, NamedTextColor.GREEN);

        // check again for a nearby domain before charging
        if (isPlayerNearAnyDomain(player, 25)) return;


        // freeze movement

        safeFreeze(player);

        // Charge length in ticks. The windup task runs every tick, so the bar shows ticks * 100 /
        // 40 percent, e.g. 10 ticks shows 25% and 40 shows 100%.
        int REQUIRED_TICKS = 20 * 2; // 2 seconds of charging
        // Shared by the listener, the windup task and the scheduled cast. Once it is set, neither
        // the task nor the cast goes on.
        AtomicBoolean interrupted = new AtomicBoolean(false);
        // The listener must cancel the task, but the task is created after the listener, so it
        // passes through this reference. The reference stays null until the task has been
        // scheduled below.
        AtomicReference<BukkitTask> windupTaskRef = new AtomicReference<>();

        // if damage taken, interrupt and restore movements
        Listener interruptListener = new Listener() {
            // MONITOR priority with ignoreCancelled false means even cancelled damage events
            // interrupt the charge. Any damage to the caster counts, not only hits from entities.
            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
            public void onDamage(EntityDamageEvent e) {
                if (!e.getEntity().equals(player)) return;
                interrupted.set(true);
                BukkitTask t = windupTaskRef.get();
                if (t != null) t.cancel();

                // get on the main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage("§c[Idle Death Gamble Interrupted]");
                    Utilities.stopSoundAroundPlayer(player);
                    safeRestoreMovement(player);
                });

                // Unregistering itself keeps later damage from scheduling more interrupt messages
                // and movement restores.
                HandlerList.unregisterAll(this);
            }
        };
        Bukkit.getPluginManager().registerEvents(interruptListener, plugin);
        BukkitRunnable windup = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                player.sendActionBar(Component.text("Charging Idle Death Gamble: " + (ticks * 100 / REQUIRED_TICKS) + "%",
                        NamedTextColor.GREEN));

                // interruption check
                if (interrupted.get()) {
                    // A second path for the same cleanup, reached if the task runs again after the
                    // flag was set.
                    safeRestoreMovement(player);
                    HandlerList.unregisterAll(interruptListener);
                    cancel();
                    return;

                }

                // check for charge completeness
                if (ticks >= REQUIRED_TICKS) {
                    // The listener is removed before movement is restored, so damage taken after a
                    // full charge no longer aborts the cast.
                    HandlerList.unregisterAll(interruptListener); // clean up to not bug up anything
                    safeRestoreMovement(player);


                    Utilities.stopSoundAroundPlayer(player);
                    // run domain logic on main thread in the release phase (cast phase)
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // These checks run a tick after the charge finished. The spawnDomain call
                        // below uses radius 17, 300 blocks per tick and 2400 ticks (120 s) of
                        // standing time, with stone bricks as the floor and white concrete as the
                        // walls.
                        if (!player.isOnline()) return;         // player left
                        if (interrupted.get()) return;         // double-check
                        if (isPlayerNearAnyDomain(player, 25)) return; // again, in case domain was created meanwhile

                        // spawn domain only after charge completion so it doesn't bug out.
                        spawnDomain(player, plugin, 17, 300, 20 * 120, Material.STONE_BRICKS,
                                Material.WHITE_CONCRETE);
                        player.sendMessage("Use the ability Reserve Ball in order to roll! Every roll the chance gets higher!");

                        // Watches the owner while the domain stands. If the owner goes offline or
                        // dies it forces the break, and it stops itself once no domain block lies
                        // within 25 blocks of them.
                        BukkitRunnable domainWatcher = new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (!player.isOnline() || player.isDead()) {
                                    // forceBreakAndRestore returns false and does nothing when the
                                    // domain is not yet registered or is already gone.
                                    forceBreakAndRestore(player, plugin);
                                    cancel();
                                    return;
                                }


                                // stop watching once no domain is near
                                if (!isPlayerNearAnyDomain(player, 25)) {

                                    cancel();
                                }
                            }
                        };

                        // First check after 3 s, once the dome is built and registered, then each second.
                        domainWatcher.runTaskTimer(plugin, 60L, 20L);
                    });

                    cancel();
                }
            }
        };

        // Runs every tick from now. The reference is filled right after so that the damage
        // listener can cancel the task.
        BukkitTask windupTask = windup.runTaskTimer(plugin, 0L, 1L);
        windupTaskRef.set(windupTask);
    }

    /**
     * Once per second it reads the expiry for this ability and shows the remaining whole seconds,
     * but only while this ability is selected. After expiry it shows [READY] if selected, deletes
     * the entry and stops. One bar runs per activation, so several can run together, and each
     * writes only while its own ability is selected.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                // The map is read fresh on each run, so an expiry written later for the same
                // ability is picked up.
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();

                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    // Removes the passed entry; put stores the map back, which also keeps an empty
                    // map when the player had none before.
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                } else {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Returns null, not 0, for a player who never selected anything.
     */
    public Integer getAbility(UUID id) {
        return abilities.get(id);
    }

    /**
     * A negative number clears the selection; any other value is stored as given, including
     * numbers outside 1 to 3.
     */
    public void setAbility(UUID id, int ability) {
        if (ability < 0) abilities.remove(id); else abilities.put(id, ability);
    }

    /*
        INSTANT DOMAIN FORCESTOP.
        Force-break an active domain of the given owner, restore blocks and teleport entities
        to the nearest precomputed safe spot.
        Returns true if a domain was found to break, false otherwise.
    */

    public static boolean forceBreakAndRestore(Player player, Plugin plugin) {

        // Returns true as soon as a registered DomainState exists, but the teardown runs in a task
        // on the next tick, so the domain stays registered until then. Domains still in their
        // build phase are not registered and are left alone.
        if (player == null || plugin == null) return false;
        UUID owner = player.getUniqueId();
        DomainState state = activeDomainTasks.get(owner);
        if (state == null) return false;

        // must run main-thread work for block & task APIs
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Cancel still running domain task to stop its 1-tick restore loop
                if (state.taskRunnable != null) {
                    try {
                        state.taskRunnable.cancel();
                    } catch (Throwable ignored) {}
                }

                World world = player.getWorld();
                // Clear domain blocks with NO physics to prevent cascading block updates
                for (Location loc : state.domainBlocks) {
                    if (loc == null || loc.getWorld() == null) continue;
                    Block b = loc.getWorld().getBlockAt(loc);
                    // only clear if it looks like it's part of the domain
                    Material t = b.getType();
                    // Only blocks still of the floor, wall or light type are cleared, so anything
                    // else standing there now is left as it is.
                    if (t == state.wallMat || t == state.floorMat || t == Material.LIGHT) {
                        try {
                            b.setType(Material.AIR, false);
                        } catch (Throwable ignored) {}
                    }
                }

                // Restore saved BlockState snapshots (applies original blocks)
                for (BlockState s : state.savedBlocks) {
                    try {
                        // update(true, false) forces the saved type back even if the block has
                        // since changed, without physics updates.
                        s.update(true, false);
                    } catch (Throwable ignored) {}
                }

                // Move any entities that are stuck inside the domain to nearest safe spot
                for (Entity e : world.getEntities()) {
                    Location el = e.getLocation();
                    // The key compares block coordinates only; the entities scanned are those of
                    // the owner's current world.
                    long key = encode(el.getBlockX(), el.getBlockY(), el.getBlockZ());
                    if (!state.domainKeys.contains(key)) continue;
                    // Entities tagged sorcery_managed, or carrying any tag that starts with aj,
                    // are not moved.
                    if (e.getScoreboardTags().contains("sorcery_managed")) continue;
                    if (e.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) continue;

                    // find nearest safe spot
                    Location nearest = null;
                    double minDist = Double.MAX_VALUE;
                    for (Location safe : state.safeSpots) {
                        double dist = el.distanceSquared(safe);
                        if (dist < minDist) {
                            minDist = dist;
                            nearest = safe;
                        }
                    }

                    if (nearest != null) {
                        // Yaw and pitch are written onto the Location taken from safeSpots, so the
                        // entity keeps its facing after the teleport.
                        nearest.setYaw(el.getYaw());
                        nearest.setPitch(el.getPitch());
                        try {
                            // teleportAsync is tried first, and a plain teleport is used if that
                            // call throws.
                            e.teleportAsync(nearest);
                        } catch (Throwable ignored) {
                            e.teleport(nearest);
                        }
                    }
                }

                // Ensure the owner is teleported safely (optional)
                try {
                    // The owner goes to one block above the highest block in their current column,
                    // whether or not they were inside the domain.
                    Location safe = player.getWorld().getHighestBlockAt(player.getLocation().getBlockX(), player.getLocation().getBlockZ()).getLocation().add(0, 1, 0);
                    player.teleportAsync(safe);
                } catch (Throwable ignored) {}

                // Unregister protection listener and stop the armor-stand remover if present
                if (state.protectionListener != null) {
                    try { HandlerList.unregisterAll(state.protectionListener); } catch (Throwable ignored) {}
                }
                if (state.armorRemover != null) state.armorRemover.cancel();

                // Remove registries
                activeDomains.remove(owner);
                activeDomainTasks.remove(owner);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        });

        return true;
    }


    /*
       DOMAIN ENTITY LOCATION CONVERSION START
     */

    private static long encode(int x, int y, int z) {
        // Packs block coordinates into one long by cutting each value to its low 21 bits, with X
        // in bits 42–62, Y in 21–41 and Z in 0–20. Negative values keep their two's-complement low
        // bits, e.g. x = -1 becomes 0x1FFFFF. Other methods build the same key inline, so all keys
        // agree. Coordinates outside -1,048,576 to 1,048,575 wrap and can share a key.
        long lx = ((long) x) & 0x1FFFFF;
        long ly = ((long) y) & 0x1FFFFF;
        long lz = ((long) z) & 0x1FFFFF;
        return (lx << 42) | (ly << 21) | lz;
    }

    /**
     * Extracts the 21-bit field at shift and sign-extends it by filling the upper 11 bits with
     * ones when bit 20 is set. So 0x1FFFFF becomes -1 and 0x100000 becomes -1,048,576, while 64
     * stays 64.
     */
    private static int decode(long value, int shift) {
        int v = (int) ((value >> shift) & 0x1FFFFFL);
        if ((v & 0x100000) != 0) {
            v |= 0xFFE00000;
        }
        return v;
    }

    /*
     DOMAIN ENTITY LOCATION CONVERSION END
     */
       /*
   DOMAIN HELPER METHODS START
    */

    public static boolean isPlayerNearAnyDomain(Player player, double range) {
        // True when any block of any registered domain lies within range of the player's block
        // position by straight-line distance, stopping at the first match. Keys hold no world, so
        // domains in other worlds are compared by coordinates alone. The cost grows with the total
        // block count of all registered domains.
        if (player == null || !player.isOnline()) return false;

        // Get player's integer block coordinates (floor of the float coordinates)
        Location loc = player.getLocation();
        long px = loc.getBlockX();
        long py = loc.getBlockY();
        long pz = loc.getBlockZ();

        // Compare squared distances to avoid Math.sqrt
        double rangeSq = range * range;

        // Iterate over all active domains
        for (Set<Long> domainKeys : activeDomains.values()) {
            if (domainKeys == null || domainKeys.isEmpty()) continue;

            // O(N) check per domain where N is the number of domain blocks
            for (long key : domainKeys) {
                // Decode X, Y, Z from the single long key (X << 42 | Y << 21 | Z)
                int bx = decode(key, 42); // (key >> 42) & MASK_21
                int by = decode(key, 21); // (key >> 21) & MASK_21
                int bz = decode(key, 0);  // key & MASK_21

                // Check using squared distance (more performant)
                double dx = px - bx;
                // Example: a player at block (0, 64, 0) and a domain block at (10, 64, 20) give
                // 100 + 0 + 400 = 500, which is within range 25 because 500 <= 625.
                double dy = py - by;
                double dz = pz - bz;

                // Check if distance squared <= range squared
                if ((dx * dx) + (dy * dy) + (dz * dz) <= rangeSq) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Builds a domain around the owner's current block and runs its whole life in scheduled tasks.
     * A first task computes the block list and standing spots. A tick later a second one freezes
     * and moves nearby players and mobs, saves the original blocks and starts the armor-stand
     * remover and the protection listener. A per-tick task then runs BUILD, WAIT, BREAK and
     * RESTORE. maxBlocksPerTick caps the work per tick and durationTicks sets the WAIT length. The
     * return value is null on every path, so callers follow the domain through the registries.
     */
    public static BukkitTask spawnDomain(
            Player player,
            Plugin plugin,
            int radius,
            int maxBlocksPerTick,
            long durationTicks, // how long domain stays before breaking
            Material FloorMaterial,
            Material WallMaterial
            ) {

        if (player == null || !player.isOnline() || plugin == null) return null;

        // The center is taken once, here; later movement by the owner does not shift the domain.
        Location center = player.getLocation().clone();
        World world = center.getWorld();
        if (world == null) return null;

        // Normalize center
        center.setX(Math.floor(center.getX()));
        // After flooring, center is the owner's block corner, e.g. (10.7, 64.0, -3.2) becomes (10,
        // 64, -4), so getBlockX/Y/Z below return these same values.
        center.setY(Math.floor(center.getY()));
        center.setZ(Math.floor(center.getZ()));

        // Precomputation, on the main thread since it reads blocks
        Bukkit.getScheduler().runTask(plugin, () -> {

            // These lists are filled in two steps. safeSpots and domainKeys are filled here,
            // while savedBlocks is filled a tick later. They are shared by reference
            // with DomainState.
            List<BlockState> savedBlocks = new ArrayList<>();
            // domainBlocks keeps loop order, which also sets the order of building and breaking;
            // domainKeys gives constant-time lookups for the same blocks.
            List<Location> domainBlocks = new ArrayList<>();
            Set<Long> domainKeys = new HashSet<>();
            List<Location> safeSpots = new ArrayList<>();

            int cx = center.getBlockX(), cy = center.getBlockY(), cz = center.getBlockZ();
            // The squared inclusion radius, e.g. radius 17 gives 17.5² = 306.25. The test below
            // adds 0.25, so a block is inside when dx² + dy² + dz² <= 306.5.
            double radiusSq = (radius + 0.5) * (radius + 0.5);
            // Squared inner edge of the wall shell, e.g. radius 17 gives 15.7² = 246.49. BUILD
            // places walls where the squared distance runs from 246.24 to 306.5, a shell just
            // under two blocks thick.
            double innerShell = (radius - 1.3) * (radius - 1.3);

            // Compute domain geometry
            for (int dx = -radius; dx <= radius; dx++)
                for (int dy = 0; dy <= radius+1; dy++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Only dy >= 0 is scanned, giving the upper half of a sphere resting on
                        // the owner's level. dy = radius + 1 is scanned but never passes, since (r
                        // + 1)² always exceeds (r + 0.5)² + 0.25, e.g. 324 > 306.5.
                        double distSq = dx * dx + dy * dy + dz * dz;
                        if (distSq <= radiusSq + 0.25) {
                            int bx = cx + dx, by = cy + dy, bz = cz + dz;
                            Location loc = new Location(world, bx, by, bz);
                            domainBlocks.add(loc);
                            // The same packing as encode, written inline.
                            long key = ((long) bx & 0x1FFFFF) << 42 | ((long) by & 0x1FFFFF) << 21 | ((long) bz & 0x1FFFFF);
                            domainKeys.add(key);

                            // Prepare safe spots
                            Block b = world.getBlockAt(loc);
                            Block above = b.getRelative(0, 1, 0);
                            // A spot is kept where the block is already air, light or the floor
                            // material and the block above is passable; the block above is the
                            // position recorded. The test reads the world as it was before
                            // building.
                            if (b.getType() == FloorMaterial || b.getType() == Material.AIR || b.getType() == Material.LIGHT) {
                                if (above.isPassable()) safeSpots.add(above.getLocation());
                            }
                        }
                    }

            // Prepare state container
            DomainState state = new DomainState(domainKeys, domainBlocks, savedBlocks, safeSpots, FloorMaterial, WallMaterial);

            // Next tick for everything else
            Bukkit.getScheduler().runTask(plugin, () -> {

                // Freeze nearby entities
                List<Entity> nearbyEntities = new ArrayList<>(world.getPlayers().stream()
                        .filter(p -> p.getLocation().distanceSquared(center) <= (radius + 3) * (radius + 3))
                        .toList());

                // Players are picked from the whole world by squared distance within radius + 3,
                // e.g. 20² = 400 for radius 17. Other living entities come from getNearbyEntities'
                // box of half-size radius, and players are filtered out of it so that none is
                // listed twice.
                nearbyEntities.addAll(world.getNearbyEntities(center, radius, radius, radius).stream()
                        .filter(e -> e instanceof LivingEntity && !(e instanceof Player))
                        .toList());

                // originalSpeeds lets BUILD give each frozen player back their own walk speed.
                // frozenPlayers and frozenMobs are what the per-tick task holds still until
                // building ends.
                Map<Player, Float> originalSpeeds = new HashMap<>();
                Set<Player> frozenPlayers = new HashSet<>();
                Set<LivingEntity> frozenMobs = new HashSet<>();

                // Teleport entities to nearest safe spot
                for (Entity e : nearbyEntities) {
                    // Picks the nearest precomputed spot by squared distance; if there is none,
                    // the position one block above the center is used.
                    Location loc = e.getLocation();
                    Location safeLoc = null;
                    double minDist = Double.MAX_VALUE;
                    for (Location safe : safeSpots) {
                        double dist = loc.distanceSquared(safe);
                        if (dist < minDist) {
                            minDist = dist;
                            safeLoc = safe;
                        }
                    }
                    if (safeLoc == null) safeLoc = center.clone().add(0, 1, 0);
                    safeLoc.setYaw(loc.getYaw());
                    safeLoc.setPitch(loc.getPitch());
                    e.teleportAsync(safeLoc);

                    // Freeze
                    if (e instanceof Player p) {
                        // Walk speed is saved before it is set to 0, so it can be put back after
                        // building.
                        originalSpeeds.put(p, p.getWalkSpeed());
                        p.setWalkSpeed(0f);
                        frozenPlayers.add(p);
                    } else if (e instanceof LivingEntity le) {
                        // don't freeze entities managed elsewhere (sorcery_managed / aj*)
                        if (!e.getScoreboardTags().contains("sorcery_managed")
                                && e.getScoreboardTags().stream().noneMatch(tag -> tag.startsWith("aj"))) {
                            // Mobs with the excluded tags are moved but never frozen or tracked.
                            le.setAI(false);
                            le.setVelocity(new Vector(0, 0, 0));
                            frozenMobs.add(le);
                        }
                    }
                }

                // Save existing non-air blocks (main thread only)
                for (Location loc : domainBlocks) {
                    Block b = world.getBlockAt(loc);
                    // Only non-air blocks other than light are saved. Air needs no saving because
                    // BREAK leaves domain blocks as air.
                    if (!b.getType().isAir() && b.getType() != Material.LIGHT) {
                        savedBlocks.add(b.getState());
                    }
                }

                // Remove foreign armor stands in or near the domain
                int extraRadius = 5;
                // Armor stands carrying this owner-specific tag are kept, as are sorcery_managed
                // and aj-prefixed ones.
                String ownerTag = "sorcery_owner_" + player.getUniqueId();

                // Each run removes every untagged armor stand in the domain's world that stands on
                // a domain block or within 5 blocks of one along each axis. That takes up to 11 ×
                // 11 × 11 = 1331 key lookups per stand.
                BukkitRunnable armorRemover = new BukkitRunnable() {
                    @Override
                    public void run() {
                        for (var stand : world.getEntitiesByClass(ArmorStand.class)) {
                            // don't remove ArmorStands created by our plugin or clone systems
                            if (stand.getScoreboardTags().contains("sorcery_managed")) continue;
                            if (stand.getScoreboardTags().contains(ownerTag)) continue;
                            if (stand.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) continue;

                            Location loc = stand.getLocation();
                            int sx = loc.getBlockX(), sy = loc.getBlockY(), sz = loc.getBlockZ();
                            long centerKey = ((long) sx & 0x1FFFFF) << 42 | ((long) sy & 0x1FFFFF) << 21 | ((long) sz & 0x1FFFFF);
                            // A stand on a domain block is removed without the neighbourhood scan.
                            if (domainKeys.contains(centerKey)) {
                                stand.remove();
                                continue;
                            }

                            boolean near = false;
                            // The && !near conditions end all three loops at the first domain key
                            // found.
                            for (int dx = -extraRadius; dx <= extraRadius && !near; dx++)
                                for (int dy = -extraRadius; dy <= extraRadius && !near; dy++)
                                    for (int dz = -extraRadius; dz <= extraRadius && !near; dz++) {
                                        long nearKey = ((long) (sx + dx) & 0x1FFFFF) << 42 |
                                                ((long) (sy + dy) & 0x1FFFFF) << 21 |
                                                ((long) (sz + dz) & 0x1FFFFF);
                                        if (domainKeys.contains(nearKey)) near = true;
                                    }
                            if (near) stand.remove();
                        }
                    }
                };
                // Runs every tick from the next tick until RESTORE,
                // a failed build, a forced break or plugin disable cancels it.
                armorRemover.runTaskTimer(plugin, 1L, 1L);
                // Stored so that forceBreakAndRestore and the global purge can cancel it.
                state.armorRemover = armorRemover;

                // Event listeners
                Listener protectionListener = new Listener() {
                    // Block breaks and placements on domain blocks in this world are cancelled.
                    // Explosions keep their other blocks but drop the domain ones from their list.
                    @EventHandler
                    public void onBreak(BlockBreakEvent e) {
                        Block b = e.getBlock();
                        long key = ((long) b.getX() & 0x1FFFFF) << 42 | ((long) b.getY() & 0x1FFFFF) << 21 | ((long) b.getZ() & 0x1FFFFF);
                        if (b.getWorld().equals(world) && domainKeys.contains(key)) e.setCancelled(true);
                    }

                    @EventHandler
                    public void onPlace(BlockPlaceEvent e) {
                        // Placements made while Utilities.isSystemPlacement reads true are never
                        // cancelled here.
                        if (Utilities.isSystemPlacement.get()) return;
                        Block b = e.getBlock();
                        long key = ((long) b.getX() & 0x1FFFFF) << 42 | ((long) b.getY() & 0x1FFFFF) << 21 | ((long) b.getZ() & 0x1FFFFF);
                        if (b.getWorld().equals(world) && domainKeys.contains(key)) e.setCancelled(true);
                    }

                    @EventHandler
                    public void onExplode(EntityExplodeEvent e) {
                        e.blockList().removeIf(block -> {
                            long key = ((long) block.getX() & 0x1FFFFF) << 42 | ((long) block.getY() & 0x1FFFFF) << 21 | ((long) block.getZ() & 0x1FFFFF);
                            return block.getWorld().equals(world) && domainKeys.contains(key);
                        });
                    }
                };
                // Registered before building starts, so each block is protected from its first
                // placement on.
                Bukkit.getPluginManager().registerEvents(protectionListener, plugin);
                state.protectionListener = protectionListener;

                // One task drives all four phases and runs every tick. index is the position in
                // domainBlocks during BUILD and BREAK and in savedBlocks during RESTORE, and it is
                // reset to 0 at each phase change.
                new BukkitRunnable() {
                    int index = 0;
                    long waitTicks = 0;
                    Phase phase = Phase.BUILD;

                    @Override
                    public void run() {
                        // If the plugin is disabled the task only stops itself and its helpers.
                        // Blocks stay as they are and the registries are not touched.
                        if (!plugin.isEnabled()) {
                            HandlerList.unregisterAll(protectionListener);
                            armorRemover.cancel();
                            cancel();
                            return;
                        }

                        // Keep frozen/trapped players and mobs still
                        for (Player p : frozenPlayers) {
                            // On each tick a frozen player gets zero velocity and is put back one
                            // block above floor level, keeping their current X and Z. This repeats
                            // until BUILD finishes and clears the set.
                            p.setVelocity(new Vector(0, 0, 0));
                            Location loc = p.getLocation();
                            loc.setY(center.getY() + 1.0);
                            p.teleport(loc);
                        }
                        for (LivingEntity le : frozenMobs) {
                            le.setVelocity(new Vector(0, 0, 0));
                        }

                        switch (phase) {
                            case BUILD -> {
                                int placed = 0;
                                // Places at most maxBlocksPerTick blocks per run, e.g. at 300 per
                                // tick a list of 3000 blocks takes 10 runs.
                                while (index < domainBlocks.size() && placed < maxBlocksPerTick) {
                                    Location loc = domainBlocks.get(index++);
                                    Block b = world.getBlockAt(loc);
                                    double distSq = loc.distanceSquared(center);

                                    boolean placeSuccess;
                                    // Blocks on the center's level become floor, shell blocks
                                    // become walls and the rest of the interior becomes light. On
                                    // the bottom ring the floor takes precedence over the wall.
                                    if (Math.abs(loc.getY() - center.getY()) <= 0.5) {
                                        placeSuccess = Utilities.place(b, player, FloorMaterial);
                                    } else if (distSq >= innerShell - 0.25 && distSq <= radiusSq + 0.25) {
                                        placeSuccess = Utilities.place(b, player, WallMaterial);
                                    } else {
                                        placeSuccess = Utilities.place(b, player, Material.LIGHT);

                                        // Only do this if a light block was actually placed
                                        if (placeSuccess) {
                                            try {
                                                // The block data is set to light level 15 without
                                                // physics; a failure here is ignored and the block
                                                // stays as placed.
                                                b.setBlockData(Bukkit.createBlockData("minecraft:light[level=15]"), false);
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    }
                                    // A single failed placement aborts the whole domain. Placed
                                    // blocks are cleared, saved blocks restored, players and mobs
                                    // unfrozen, the helpers stopped and the task cancelled. The
                                    // domain was never registered, so nothing else saw it.
                                    if (!placeSuccess) {
                                        // Fail fast: Clean up any blocks already placed in this domain attempt
                                        // (which includes the current block that just failed)
                                        for (int i = 0; i < index; i++) {
                                            // index already moved past the failing block, so
                                            // positions 0 to index - 1 cover every block tried,
                                            // including that one.
                                            Location cleanupLoc = domainBlocks.get(i);
                                            Block cleanupBlock = world.getBlockAt(cleanupLoc);

                                            // Assume the system is only placing these three types
                                            if (cleanupBlock.getType() == WallMaterial ||
                                                    cleanupBlock.getType() == FloorMaterial ||
                                                    cleanupBlock.getType() == Material.LIGHT) {
                                                cleanupBlock.setType(Material.AIR, false); // Use false for no physics
                                            }
                                        }

                                        // Restore any blocks that were in the area before we started
                                        for (BlockState originalState : savedBlocks) {
                                            originalState.update(true, false);
                                        }

                                        // Restore player speeds and clear effects
                                        for (var entry : originalSpeeds.entrySet()) {
                                            // Each player gets back their saved speed only if
                                            // still online, and slowness is removed as well.
                                            Player p = entry.getKey();
                                            if (p.isOnline()) {
                                                p.setWalkSpeed(entry.getValue());
                                                p.removePotionEffect(PotionEffectType.SLOWNESS);
                                            }
                                        }
                                        frozenPlayers.clear();

                                        // Re-enable mobs
                                        for (LivingEntity le : frozenMobs) {
                                            // Never touch critical mobs
                                            if (le.getScoreboardTags().contains("sorcery_managed")) continue;
                                            if (le.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) continue;
                                            // Mobs that died or were removed are skipped.
                                            if (!le.isValid()) continue;

                                            // If vanilla mob → normal restore
                                            le.setAI(true);
                                        }

                                        frozenMobs.clear();

                                        // Clean up listeners, tasks, and registries
                                        HandlerList.unregisterAll(protectionListener);
                                        armorRemover.cancel();
                                        activeDomains.remove(player.getUniqueId());
                                        activeDomainTasks.remove(player.getUniqueId());

                                        // Remove domain keys set from memory
                                        domainKeys.clear();

                                        cancel(); // Terminate the runnable
                                        return;
                                    }
                                    placed++;
                                }
                                // Building is done, so frozen players and mobs are released and
                                // the domain is registered. From here on the queries,
                                // forceBreakAndRestore and the purge can see it.
                                if (index >= domainBlocks.size()) {
                                    index = 0;
                                    phase = Phase.WAIT;
                                    // Unfreeze players (restore walk speed and remove slow)
                                    for (Player p : frozenPlayers) {
                                        // 0.2 is used only when no speed was saved for this
                                        // player.
                                        p.setWalkSpeed(originalSpeeds.getOrDefault(p, 0.2f));
                                        p.removePotionEffect(PotionEffectType.SLOWNESS);
                                    }
                                    frozenPlayers.clear();

                                    // Unfreeze mobs
                                    for (LivingEntity le : frozenMobs) {
                                        // Never touch critical mobs
                                        if (le.getScoreboardTags().contains("sorcery_managed")) continue;
                                        if (le.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) continue;
                                        if (!le.isValid()) continue;

                                        // If vanilla mob → normal restore
                                        le.setAI(true);
                                    }
                                    frozenMobs.clear();
                                    activeDomains.put(player.getUniqueId(), domainKeys);
                                    // Stores this running task so that forceBreakAndRestore and
                                    // the purge can cancel it before tearing the domain down.
                                    state.taskRunnable = this;
                                    activeDomainTasks.put(player.getUniqueId(), state);
                                }
                            }

                            // WAIT PHASE (duration)
                            case WAIT -> {
                                waitTicks++;
                                // Every fifth tick the owner's presence is checked; if they left,
                                // waitTicks jumps to the end and the break starts at once.
                                if (waitTicks % 5 == 0 && !player.isOnline())
                                    waitTicks = durationTicks;
                                // With durationTicks at 2400 this is reached after 2400 runs,
                                // about 120 seconds at 20 ticks per second.
                                if (waitTicks >= durationTicks) {
                                    waitTicks = 0;
                                    phase = Phase.BREAK;
                                }
                            }

                            // BREAK BLOCKS SEQUENTIALLY
                            case BREAK -> {
                                int removed = 0;
                                // Every visited block counts toward the per-tick limit, whether it
                                // is cleared or not.
                                while (index < domainBlocks.size() && removed < maxBlocksPerTick) {
                                    Location loc = domainBlocks.get(index++);
                                    Block b = world.getBlockAt(loc);
                                    // Only blocks still of the floor, wall or light type become
                                    // air; anything else found there is left.
                                    if (b.getType() == WallMaterial || b.getType() == FloorMaterial || b.getType() == Material.LIGHT) {
                                        b.setType(Material.AIR, false);
                                    }
                                    removed++;
                                }
                                if (index >= domainBlocks.size()) {
                                    index = 0;
                                    phase = Phase.RESTORE;
                                }
                            }

                            // RESTORE BLOCKS SEQUENTIALLY
                            case RESTORE -> {
                                int restored = 0;
                                // States are written back in the order they were saved, up to the
                                // per-tick limit.
                                while (index < savedBlocks.size() && restored < maxBlocksPerTick) {
                                    BlockState s = savedBlocks.get(index++);
                                    s.update(true, false);
                                    restored++;
                                }

                                // TELEPORT ENTITIES BACK TO NEAREST SAFE SPOT
                                if (index >= savedBlocks.size()) {
                                    // After the last restore, each untagged entity in this world
                                    // still on a domain block is moved. It goes to the spot that
                                    // findNearestSafeSpot finds within 100 blocks horizontally and
                                    // 100 vertically, or stays where it is when none is found.
                                    for (Entity e : world.getEntities()) {
                                        if (e.getScoreboardTags().contains("sorcery_managed")) continue;
                                        if (e.getScoreboardTags().stream().anyMatch(t -> t.startsWith("aj"))) continue;

                                        long key = ((long) e.getLocation().getBlockX() & 0x1FFFFF) << 42 |
                                                ((long) e.getLocation().getBlockY() & 0x1FFFFF) << 21 |
                                                ((long) e.getLocation().getBlockZ() & 0x1FFFFF);
                                        if (domainKeys.contains(key)) {
                                            Location original = e.getLocation();
                                            Location safe = findNearestSafeSpot(original,100, 100, plugin);
                                            if (safe != null) {
                                                safe.setYaw(original.getYaw());
                                                safe.setPitch(original.getPitch());
                                                e.teleportAsync(safe);
                                            }
                                        }
                                    }

                                    // Cleanup
                                    HandlerList.unregisterAll(protectionListener);
                                    armorRemover.cancel();
                                    activeDomains.remove(player.getUniqueId());
                                    // The registry entries go before domainKeys is cleared, so the
                                    // shared set can no longer be reached through activeDomains
                                    // when it empties.
                                    state.taskRunnable = null;
                                    activeDomainTasks.remove(player.getUniqueId());
                                    domainKeys.clear();
                                    cancel();
                                }
                            }
                        }
                    }
                }.runTaskTimer(plugin, 0L, 1L);
            });
        });

        return null;
    }


    /**
     * True only between the end of BUILD and the domain's cleanup, because that is when
     * activeDomainTasks holds the entry.
     */
    public static boolean isDomainActive(UUID uuid) {
        return activeDomainTasks.containsKey(uuid);
    }

    public static boolean isPlayerOwnerDomain(Player player) {
        // True only when the player's block belongs to a domain they own; inside someone else's
        // domain, or outside all of them, it is false. Where domains overlap, the first match in
        // HashMap iteration order decides.
        if(player == null || !player.isOnline()) return false;

        // Get block coordinates and encode them into the standard long key format
        Location loc = player.getLocation();
        long key = ((long) loc.getBlockX() & 0x1FFFFF) << 42
                | ((long) loc.getBlockY() & 0x1FFFFF) << 21
                | ((long) loc.getBlockZ() & 0x1FFFFF);

        // Iterate through all active domains to find the one the player is standing in
        for (Map.Entry<UUID, Set<Long>> entry : activeDomains.entrySet()) {
            // The first domain that contains the key ends the search, whoever owns it.
            UUID ownerId = entry.getKey();
            Set<Long> domainKeys = entry.getValue();

            // Check if the encoded player location is one of the keys in the owner's set
            if (domainKeys.contains(key)) {
                // If found, return TRUE if the input player is the owner.
                return player.getUniqueId().equals(ownerId);
            }
        }

        // The player is not inside any active domain
        return false;
    }

    // Find the nearest safe tiles
    public static Location findNearestSafeSpot(Location origin, int maxRadius, int maxVertical, Plugin plugin) {
        // Searches outward in square rings around origin's block, where ring r holds every column
        // whose larger of |dx| and |dz| equals r. In each column it tries y offsets 0, -1, +1, -2,
        // +2 and so on up to maxVertical. A spot needs a solid, non-hazard floor and two passable,
        // non-liquid blocks above it. The nearest candidate by squared distance wins within the
        // first ring that has any, so a closer point in a later ring is never checked. Returns
        // null, with a logged warning, when nothing is found.
        if (origin == null || origin.getWorld() == null) return null;
        World world = origin.getWorld();

        int ox = origin.getBlockX();
        int oy = origin.getBlockY();
        int oz = origin.getBlockZ();

        // Hazards to avoid for floor target
        Set<Material> dangerousFloors = Set.of(
                Material.MAGMA_BLOCK,
                Material.CAMPFIRE,
                Material.SOUL_CAMPFIRE,
                Material.LAVA,
                Material.LAVA_CAULDRON,
                Material.POWDER_SNOW
        );

        // Worst case at 100 and 100: 201 × 201 columns times 201 heights, about 8.1 million
        // positions with three block reads each.
        Location best = null;
        double bestDist = Double.MAX_VALUE;

        // Search rings by horizontal radius r
        for (int r = 0; r <= maxRadius; r++) {
            // for each dx,dz on the square ring where max(abs(dx),abs(dz)) == r
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips the ring's interior, which earlier rings already covered; r = 0 keeps
                    // only the center column and r = 1 keeps the 8 columns around it.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;

                    int x = ox + dx;
                    int z = oz + dz;

                    // For each vertical offset (0,±1,...,±maxVertical), trying oy - vy before oy + vy
                    for (int vy = 0; vy <= maxVertical; vy++) {
                        // try same level first
                        int[] yChecks = (vy == 0) ? new int[]{0} : new int[]{-vy, vy};
                        for (int yOff : yChecks) {
                            int y = oy + yOff;
                            // y must be strictly above the world's minimum height and below its
                            // maximum height minus 2, which keeps the floor below y and the blocks
                            // at y and y + 1 inside the world.
                            if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 2) continue;

                            Block floor = world.getBlockAt(x, y - 1, z);
                            Block head  = world.getBlockAt(x, y, z);
                            Block head2 = world.getBlockAt(x, y + 1, z);

                            // floor must be solid
                            if (!floor.getType().isSolid()) continue;
                            // floor must not be liquid or dangerous
                            if (floor.isLiquid() || dangerousFloors.contains(floor.getType())) continue;

                            // passable two blocks
                            if (!head.isPassable()) continue;
                            if (head.isLiquid()) continue;
                            if (!head2.isPassable()) continue;
                            if (head2.isLiquid()) continue;

                            // candidate location found
                            Location candidate = new Location(world, x + 0.5, y, z + 0.5);
                            // The candidate is the block center at foot level, e.g. column (3, -5)
                            // at y 70 gives (3.5, 70, -5.5).
                            double dist = origin.distanceSquared(candidate);
                            // On a tie the earlier candidate stays, since only a strictly smaller
                            // distance replaces it.
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = candidate;
                            }
                        }
                    }
                }
            }

            // If we found something in this radius, prefer that (the whole ring was checked for the closest)
            if (best != null) break;
        }

        if (best == null) {
            plugin.getLogger().warning("[SafeTeleport] no safe spot found around " + origin + " within radius " + maxRadius + " and vertical " + maxVertical);
        }
        return best;
    }

    // Get players inside a specific Domain Expansion.
    public static List<Player> getPlayersInDomain(Player owner) {
        // Players are matched from every world by coordinates only, since keys hold no world, and
        // the owner is excluded. An owner whose domain is not registered, including one still
        // being built, gets an empty list.
        if (owner == null || !owner.isOnline()) return Collections.emptyList();

        UUID ownerId = owner.getUniqueId();
        Set<Long> domainKeys = activeDomains.get(ownerId);

        // If the owner doesn't have an active domain, return an empty list
        if (domainKeys == null || domainKeys.isEmpty()) return Collections.emptyList();

        List<Player> result = new ArrayList<>();

        // Iterate over all online players on the server
        for (Player p : Bukkit.getOnlinePlayers()) {

            if (p.getUniqueId().equals(ownerId)) continue; // Skip the owner

            // Get player's current block coordinates and encode them
            Location loc = p.getLocation();
            // The same inline packing as encode, so it matches the stored keys exactly.
            long key = ((long) loc.getBlockX() & 0x1FFFFF) << 42
                    | ((long) loc.getBlockY() & 0x1FFFFF) << 21
                    | ((long) loc.getBlockZ() & 0x1FFFFF);

            // Check if the encoded player location is one of the keys in the owner's set
            if (domainKeys.contains(key)) {
                // Player is inside the owner's domain
                result.add(p);
            }
        }

        return result;
    }

    // get the entities inside a specific expansion
    public static List<Entity> getEntitiesInDomain(Player owner) {
        // Unlike getPlayersInDomain, this scans only the owner's current world and returns
        // entities of every kind, not only living ones.
        if (owner == null || !owner.isOnline()) return Collections.emptyList();

        UUID ownerId = owner.getUniqueId();
        Set<Long> domainKeys = activeDomains.get(ownerId);

        if (domainKeys == null || domainKeys.isEmpty()) return Collections.emptyList();

        List<Entity> result = new ArrayList<>();

        for (Entity e : owner.getWorld().getEntities()) {

            if (e.getUniqueId().equals(ownerId)) continue; // skip owner

            Location loc = e.getLocation();
            long key = ((long) loc.getBlockX() & 0x1FFFFF) << 42
                    | ((long) loc.getBlockY() & 0x1FFFFF) << 21
                    | ((long) loc.getBlockZ() & 0x1FFFFF);

            if (domainKeys.contains(key)) {
                result.add(e);
            }
        }

        return result;
    }


    /**
     * Order of the domain task: BUILD places blocks, WAIT holds for durationTicks, BREAK clears
     * domain blocks and RESTORE writes the saved states back.
     */
    private enum Phase { BUILD, WAIT, BREAK, RESTORE }

    // Synchronously breaks every active domain, restores blocks and moves trapped entities out
    public static void purgeAllDomainsSynchronously(Plugin plugin) {
        // Runs directly on the calling thread instead of in a task. It tears down each registered
        // domain the way forceBreakAndRestore does, but it also moves tagged entities, leaves
        // owners where they are and uses plain teleports. Domains still building are not
        // registered, so the purge does not reach them; their task stops itself once the plugin is
        // disabled.
        plugin.getLogger().info("[Sorcery] Initiating heavy-duty global domain expansion purge...");

        // Iterates a copy, and the live registries are cleared in one step after the loop.
        Map<UUID, DomainState> tasksSnapshot = new HashMap<>(activeDomainTasks);
        for (Map.Entry<UUID, DomainState> entry : tasksSnapshot.entrySet()) {
            UUID ownerId = entry.getKey();
            DomainState state = entry.getValue();
            if (state == null) continue;

            try {
                // stop the running domain task
                if (state.taskRunnable != null) {
                    try {
                        state.taskRunnable.cancel();
                    } catch (Throwable ignored) {}
                }

                // clear domain blocks without physics
                for (Location loc : state.domainBlocks) {
                    if (loc == null || loc.getWorld() == null) continue;
                    Block b = loc.getWorld().getBlockAt(loc);
                    Material t = b.getType();
                    if (t == state.wallMat || t == state.floorMat || t == Material.LIGHT) {
                        try {
                            b.setType(Material.AIR, false);
                        } catch (Throwable ignored) {}
                    }
                }

                // restore saved blocks
                for (BlockState s : state.savedBlocks) {
                    try {
                        s.update(true, false);
                    } catch (Throwable ignored) {}
                }

                // move entities still inside the domain to the nearest safe spot
                Set<Long> domainKeys = activeDomains.get(ownerId);
                // Entities are moved only while the owner's keys are still registered. The
                // domain's world is taken from its first block.
                if (domainKeys != null && !domainKeys.isEmpty() && !state.domainBlocks.isEmpty()) {
                    World world = state.domainBlocks.getFirst().getWorld();
                    if (world != null) {
                        for (Entity e : world.getEntities()) {
                            Location el = e.getLocation();
                            long key = ((long) el.getBlockX() & 0x1FFFFF) << 42
                                    | ((long) el.getBlockY() & 0x1FFFFF) << 21
                                    | ((long) el.getBlockZ() & 0x1FFFFF);
                            if (!domainKeys.contains(key)) continue;

                            Location nearest = null;
                            double minDist = Double.MAX_VALUE;
                            for (Location safe : state.safeSpots) {
                                double dist = el.distanceSquared(safe);
                                if (dist < minDist) {
                                    minDist = dist;
                                    nearest = safe;
                                }
                            }
                            // With no precomputed spot, the entity goes one block above the
                            // highest block in its column.
                            if (nearest == null) {
                                nearest = world.getHighestBlockAt(el.getBlockX(), el.getBlockZ()).getLocation().add(0, 1, 0);
                            }
                            nearest.setYaw(el.getYaw());
                            nearest.setPitch(el.getPitch());
                            e.teleport(nearest);
                        }
                    }
                }

                if (state.protectionListener != null) {
                    try { HandlerList.unregisterAll(state.protectionListener); } catch (Throwable ignored) {}
                }
                if (state.armorRemover != null) state.armorRemover.cancel();
            } catch (Throwable t) {
                plugin.getLogger().severe("[Sorcery] Serious error encountered while purging domain owned by: " + ownerId);
                t.printStackTrace();
            }
        }

        // Also clears entries whose teardown threw, after the error has been logged.
        activeDomains.clear();
        activeDomainTasks.clear();
        plugin.getLogger().info("[Sorcery] Global domain expansion purge completed successfully.");
    }

    /**
     * Block version of isPlayerNearAnyDomain: it decodes every key of every registered domain,
     * compares coordinates only and returns true at the first one within range.
     */
    public static boolean isBlockNearAnyDomain(Block block, double range) {
        if (block == null) return false;

        Location loc = block.getLocation();
        long bx = loc.getBlockX();
        long by = loc.getBlockY();
        long bz = loc.getBlockZ();

        double rangeSq = range * range;

        for (Set<Long> domainKeys : activeDomains.values()) {
            if (domainKeys == null || domainKeys.isEmpty()) continue;

            for (long key : domainKeys) {
                int dx = decode(key, 42);
                int dy = decode(key, 21);
                int dz = decode(key, 0);

                double diffX = bx - dx;
                double diffY = by - dy;
                double diffZ = bz - dz;

                if ((diffX * diffX) + (diffY * diffY) + (diffZ * diffZ) <= rangeSq) {
                    return true;
                }
            }
        }

        return false;
    }

    // Show the domain expansion title and sounds to players around the caster
    public static void broadcastDomain(Player player, double radius, NamedTextColor color) {
        Location center = player.getLocation();

        Component mainTitle = Component.text("DOMAIN EXPANSION").color(color).decorate(TextDecoration.BOLD);
        Component subTitle = Component.text(" - " + player.getName()).color(NamedTextColor.GRAY);
        // Title timing is a 250 ms fade-in, 1 s on screen and a 250 ms fade-out.
        Title.Times times = Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1000), Duration.ofMillis(250));
        Title title = Title.title(mainTitle, subTitle, times);

        // Players within radius of the caster, the caster included, see the title and hear a
        // wither spawn at pitch 0.6 and a bell resonance at volume 1.5 and pitch 0.5, each played
        // at the listener's own position.
        for (Player nearbyPlayer : center.getNearbyPlayers(radius)) {
            nearbyPlayer.showTitle(title);
            nearbyPlayer.playSound(nearbyPlayer.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.6f);
            nearbyPlayer.playSound(nearbyPlayer.getLocation(), Sound.BLOCK_BELL_RESONATE, 1.5f, 0.5f);
        }
    }
    /*
    DOMAIN HELPER METHODS END
     */

    /*
     DOMAIN STATE CLASS HELPER START
     */
    private static class DomainState {
        /**
         * Holds what a teardown needs for one domain. The collections are the ones spawnDomain's
         * task also uses, and floorMat and wallMat tell the teardown which block types belong to
         * the domain.
         */
        final Set<Long> domainKeys;
        final List<Location> domainBlocks;
        final List<BlockState> savedBlocks;
        final List<Location> safeSpots;
        final Material floorMat;
        final Material wallMat;

        /**
         * Set during spawnDomain's second step; the teardown code checks these for null before
         * using them.
         */
        Listener protectionListener;
        BukkitRunnable armorRemover;
        BukkitRunnable taskRunnable; // set once the build phase finishes

        DomainState(Set<Long> domainKeys, List<Location> domainBlocks,
                    List<BlockState> savedBlocks, List<Location> safeSpots,
                    Material floorMat, Material wallMat) {
            this.domainKeys = domainKeys;
            this.domainBlocks = domainBlocks;
            this.savedBlocks = savedBlocks;
            this.safeSpots = safeSpots;
            this.floorMat = floorMat;
            this.wallMat = wallMat;
            this.protectionListener = null;
            this.taskRunnable = null;
        }
    }

    /*
     DOMAIN STATE CLASS HELPER END
     */

    /*
    JACKPOT SYSTEM START
     */

    public void tryJackpot(Player player, Plugin plugin) {
        // Returns at once unless the player stands inside their own registered domain.
        if(!isPlayerOwnerDomain(player)) return;
        UUID id = player.getUniqueId();

        // The chance is read once, when the roll starts; a second roll started before this one
        // ends uses the same old value.
        double currentChance = jackpotChances.getOrDefault(id, 0.20);

        new BukkitRunnable() {
            int ticks = 0;
            // Runs every 2 ticks, and on its 40th run, 80 ticks or 4 seconds in, it decides the
            // outcome.
            final Random random = new Random();

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                ticks++;

                // rolling fake animation (0-9 cycle)
                String r1 = String.valueOf(random.nextInt(10));
                String r2 = String.valueOf(random.nextInt(10));
                String r3 = String.valueOf(random.nextInt(10));
                Title rolling = Title.title(
                        Component.text(r1 + " " + r2 + " " + r3).color(NamedTextColor.GOLD),
                        Component.text("Jackpot Machine...").color(NamedTextColor.GRAY)
                );
                player.showTitle(rolling);

                // 40 rolls, 2 ticks apart
                if (ticks >= 40) {
                    // determine jackpot
                    boolean jackpot = Math.random() < currentChance;

                    // A jackpot happens when Math.random() falls below the chance, e.g. at 0.20
                    // about one roll in five wins.
                    if (!jackpot) {
                        // stop at random non-777
                        String f1, f2, f3;
                        // Redraws until the digits are not all 7, so a miss never shows the
                        // jackpot digits.
                        do {
                            f1 = String.valueOf(random.nextInt(10));
                            f2 = String.valueOf(random.nextInt(10));
                            f3 = String.valueOf(random.nextInt(10));
                        } while (f1.equals("7") && f2.equals("7") && f3.equals("7"));

                        Title fail = Title.title(
                                Component.text(f1 + " " + f2 + " " + f3).color(NamedTextColor.RED),
                                Component.text("No Jackpot").color(NamedTextColor.GRAY)
                        );
                        player.showTitle(fail);

                        // increase jackpot chance (max 100%)
                        double newChance = Math.min(currentChance + 0.2, 1.0);
                        // Each miss adds 0.2 up to 1.0, so the chance goes 20%, 40%, 60%, 80%,
                        // 100%. At 1.0 the next roll always wins, because Math.random() is always
                        // below 1.
                        jackpotChances.put(id, newChance);
                        // Amplifier 1 means level II; one tick is enough for an instant effect.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.INSTANT_HEALTH,1,1));
                        player.sendMessage("§7[No jackpot yet, chance increased to " + (int) (newChance * 100) + "%]");
                    } else {
                        // jackpot!
                        Title result = Title.title(
                                Component.text("7 7 7").color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD),
                                Component.text("JACKPOT!!!").color(NamedTextColor.RED)
                        );
                        player.showTitle(result);

                        player.sendMessage("§6[JACKPOT!] Your domain is being broken and restored!");
                        // Breaks the owner's domain on the next tick, while the rewards below
                        // apply right away.
                        forceBreakAndRestore(player, plugin);

                        // rewards
                        player.addPotionEffect(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 5020, 20, true, false,  true)); // instant health
                        // 5020 ticks is 251 seconds. Amplifiers count from 0, so 100 gives
                        // regeneration level 101, 2 gives strength III and 1 gives speed II.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,5020,100,true, false, true));       // regeneration
                        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,5020,2,true, true, true)); // strength 3
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,5020,1,true, false, true));        // speed 2

                        // reset jackpot chance
                        jackpotChances.put(id, 0.20);
                    }

                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 2L); // 2 ticks per rolling update
    }

    /**
     * Stops the player by setting the movement-speed attribute base to 0 and the walk speed to 0;
     * an exception leaves whatever was set before it.
     */
    private void safeFreeze(Player p) {
        if (p == null || !p.isOnline()) return;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.MOVEMENT_SPEED);
            if (attr != null) {
                attr.setBaseValue(0.0); // hard freeze
            }
            p.setWalkSpeed(0f); // fallback freeze
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets fixed values, an attribute base of 0.1 and a walk speed of 0.2, not values saved at
     * freeze time, so a player whose speed differed before ends up with these.
     */
    private void safeRestoreMovement(Player p) {
        if (p == null || !p.isOnline()) return;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.MOVEMENT_SPEED);
            if (attr != null) {
                attr.setBaseValue(0.1); // restore default attribute
            }
            p.setWalkSpeed(0.2f); // restore walk speed (Bukkit default)
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores movement for a quitting player within 25 blocks of any registered domain block;
     * players farther away keep whatever speed they have.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();

        // Restore movement for players leaving near a domain
        if (isPlayerNearAnyDomain(p, 25)) {
            safeRestoreMovement(p);
        }

    }

}
