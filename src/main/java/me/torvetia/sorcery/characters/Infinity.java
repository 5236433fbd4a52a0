/*
 * Implements a four-slot ability kit as a Bukkit listener: right-click cycles the selected slot,
 * and left-click casts it after checking nearby domains, per-slot cooldowns and the player's
 * grade. Slots 1 to 3 spawn invisible armor stands that wear model sticks. Repeating scheduler
 * tasks move those stands, break blocks and damage entities. Slot 4 charges for a short time and
 * then runs a domain that freezes what it holds, tracked in per-caster maps. Every stand spawned
 * here joins a shared spinner registry that one global task rotates every two ticks. A Lapse Blue
 * that killed something is held in place and recorded in one shared field, and a Reversal Red
 * touching it becomes a larger delayed blast.
 */
package me.torvetia.sorcery.characters;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.commands.Moderation.DisableDomains;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

/**
 * Must be registered as an event listener for the join and quit handlers to run. The click
 * handlers are public and are called from outside. All state lives in instance maps keyed by
 * player or stand UUID, so every caller must share one instance.
 */
public class Infinity implements Listener {
    /**
     * Starting gap between the two Hollow Purple orbs and the centre. Also the Lapse Blue hit
     * radius, because that radius is min(2.5, 7.0) = 2.5.
     */
    private static final double SIDE_OFFSET = 2.5;
    /**
     * Distance in blocks ahead of the player where Blue and Red spawn, and how far Blue keeps
     * trailing the player's view.
     */
    private static final double SPAWN_FORWARD = 3.0;
    /**
     * Added to SPAWN_FORWARD, so the Hollow Purple centre sits 3 + 4 = 7 blocks ahead.
     */
    private static final double EXTRA_SPAWN_FORWARD = 4.0;
    /**
     * Amount each Hollow Purple orb closes toward the centre per tick. From 2.5 it reaches 2.5 -
     * 34 * 0.06 = 0.46 on the 34th tick, which is the first value at or under MERGE_THRESHOLD.
     */
    private static final double SPEED_PER_TICK = 0.06;
    private static final double MERGE_THRESHOLD = 0.5;
    /**
     * Radius of the merged Hollow Purple's block and entity sweep, and the upper cap on the Lapse
     * Blue radius.
     */
    private static final double DESTRUCTION_RADIUS = 7.0;

    /**
     * Velocity added each entity check, along the unit vector toward the Blue centre.
     */
    private static final double PULL_STRENGTH = 0.45;

    /* Task intervals */
    private static final int SPINNER_TICK_INTERVAL = 2;
    /**
     * Blue and merged Purple break blocks only on ticks divisible by this. Breaking a sphere every
     * tick would multiply the block work by four.
     */
    private static final int BLOCK_CHECK_INTERVAL = 4;
    private static final int ENTITY_CHECK_INTERVAL = 4;

    /**
     * Source of every cooldown and damage value used below. Cooldowns are read as seconds and
     * multiplied by 1000 to compare with wall-clock milliseconds.
     */
    private SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));

    private final Plugin plugin;
    /**
     * Selected slot per player. The right-click cycle keeps it in 1..4, but setAbility can store
     * any non-negative number.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps a slot number to the epoch millisecond at which it becomes usable again.
     * Entries are removed by the cooldown display task once they expire.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    // Spinner registry (global)
    private final Map<UUID, ArmorStand> spinningStands = new HashMap<>();
    /**
     * Accumulated rotation in radians per registered stand. It grows without bound, and only its
     * remainder mod 2π is used for yaw.
     */
    private final Map<UUID, Double> spinningAngles = new HashMap<>();
    private final Map<UUID, Double> spinningSpeeds = new HashMap<>(); // deg/tick

    /**
     * UUID of the one Lapse Blue currently held in place after a kill. Reversal Red looks for it
     * to trigger the nuke. Only one value is kept, so a newer frozen Blue replaces an older one.
     */
    private UUID frozenLapseBlue = null;

    public Infinity(Plugin plugin) {
        this.plugin = plugin;
        config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
        // Starts the repeating spinner as soon as the object exists, so each instance owns one
        // spinner task for its whole life.
        startGlobalSpinner();
    }

    /**
     * Materials canDestroy refuses even when they are solid, shared by every block sweep in this
     * class.
     */
    private static final Set<Material> INDESTRUCTIBLE_BLOCKS = EnumSet.of(
            Material.BEDROCK,
            Material.BARRIER,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.JIGSAW,
            Material.END_PORTAL,
            Material.END_PORTAL_FRAME,
            Material.AIR,
            Material.TEST_BLOCK,
            Material.TEST_INSTANCE_BLOCK,
            Material.LIGHT
    );

    /* ======================
       ABILITY SELECTION
       ====================== */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        // A player who never selected starts at 0, so the first click gives (0 % 4) + 1 = 1.
        int current = abilities.getOrDefault(id, 0);
        // Cycles 1→2→3→4→1. A value stored through setAbility also re-enters the cycle: 5 gives (5
        // % 4) + 1 = 2, and 0 gives 1.
        current = (current % 4) + 1;
        abilities.put(id, current);

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (current) {
            case 1 -> {
                // Each slot has its own threshold: a grade unlocks the slot when its rank number
                // is at most the required grade's rank. Selection is still stored when locked;
                // left-click repeats the check.
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Blue Selected!", NamedTextColor.BLUE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Red Selected!", NamedTextColor.RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Hollow Purple Selected!", NamedTextColor.LIGHT_PURPLE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    player.sendActionBar(Component.text("[DOMAIN] Infinite Void Selected!", NamedTextColor.DARK_BLUE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            // Not reachable from the cycle above, since current is always 1 to 4 after the modulo
            // step.
            default -> player.sendActionBar(Component.text("idk", NamedTextColor.GRAY));
        }
    }

    /* ======================
       ABILITY ACTIVATION
       ====================== */
    public void handleLeftClick(Player player) {
        // Casting order: domain proximity, then cooldown, then grade, then the ability itself. A
        // locked slot therefore still reports a running cooldown first.
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        // 0 means nothing was selected yet and falls to the default branch below.
        int ability = abilities.getOrDefault(id, 0);

        // Inside 25 blocks of some domain the cast is dropped silently, unless this player owns a
        // domain.
        if(Gambler.isPlayerNearAnyDomain(player, 25) && !Gambler.isPlayerOwnerDomain(player)){
            return;
        }

        // The fallback map is not stored in cooldowns, so any new entry must be put back with
        // cooldowns.put, as the branches below do.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;
        // Integer division rounds down: 2,500 ms left shows as "2s", and 900 ms shows as "0s"
        // while still blocking.
        if (remaining > 0) {
            player.sendActionBar(Component.text(
                    "Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        Grades grades = SorceryJJK.getPlugin().getGrades();

        // Slots 1 and 2 set their own cooldown inside the activate methods. Slots 3 and 4 set it
        // here after the cast.
        switch (ability) {
            case 1 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    activateLapseBlue(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    activateReversalRed(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    spawnHollowPurpleSequence(player);
                    // Hollow Purple starts its cooldown right after the sequence is scheduled,
                    // even though the projectile merges and flies only later.
                    playerCooldowns.put(ability, now + config.getHollowPurpleCooldown() * 1000L);
                    cooldowns.put(id, playerCooldowns);
                    startCooldownActionBar(player, id, ability, NamedTextColor.LIGHT_PURPLE,
                            "Hollow Purple Cooldown: ");
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    // DisableDomains.domains() returning false blocks the cast before any windup
                    // or cooldown.
                    if(!DisableDomains.domains()){
                        player.sendMessage("Domains are disabled.");
                        return;
                    }

                    activateInfiniteVoid(player, id);
                    // A cast refused beside a domain starts no windup and costs no cooldown.
                    if (!infiniteVoidWindupTasks.containsKey(id))
                        return;
                    // Reached only when a windup task was registered for this player, which here
                    // means the charge has begun.
                    playerCooldowns.put(ability, now + config.getInfiniteVoidCooldown() * 1000L);
                    cooldowns.put(id, playerCooldowns);
                    startCooldownActionBar(player, id, ability, NamedTextColor.DARK_BLUE,
                            "Infinite Void Cooldown: ");
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            default -> player.sendActionBar(Component.text("idk", NamedTextColor.BLACK));
        }
    }

    private final Set<UUID> infiniteVoidActive = new HashSet<>();
    /**
     * Charging task per caster. An entry means a charge is in progress, and handleLeftClick uses
     * its presence to decide whether to charge a cooldown.
     */
    private final Map<UUID, BukkitTask> infiniteVoidWindupTasks = new HashMap<>();
    /**
     * Damage listener per charging caster, kept so join and quit handlers can unregister it along
     * with the windup.
     */
    private final Map<UUID, Listener> infiniteVoidInterruptListeners = new HashMap<>();
    /**
     * Running domain task per caster, cancelled and removed by collapseInfiniteVoid.
     */
    private final Map<UUID, BukkitTask> infiniteVoidDomainTasks = new HashMap<>();
    /**
     * Players each caster's domain has frozen, so they can be thawed when they leave the radius or
     * when the domain ends.
     */
    private final Map<UUID, Set<UUID>> infiniteVoidFrozenPlayers = new HashMap<>();

    /**
     * Charges for 30 ticks while the caster stands frozen. Damage to the caster during the charge
     * cancels it, and a finished charge hands over to startInfiniteVoidDomain. The domain check
     * runs before the charge and again at its end.
     */
    private void activateInfiniteVoid(Player caster, UUID id) {
        if (Gambler.isPlayerNearAnyDomain(caster, 25))
            return;

        // A second click while charging starts nothing new.
        if (infiniteVoidWindupTasks.containsKey(id))
            return;

        // Charge length in ticks. With one run per tick, that is 1.5 seconds at 20 ticks per
        // second.
        final int REQUIRED_TICKS = 30;
        caster.sendMessage(Component.text("[DOMAIN] Charging Infinite Void...", NamedTextColor.DARK_BLUE));

        Gambler.broadcastDomain(caster, 17, NamedTextColor.BLUE);

        // The caster cannot walk during the charge. Completion, interruption, join or quit restore
        // movement.
        safeFreeze(caster);
        Utilities.playSoundAroundPlayer(caster, "minecraft:limitlessdomain");

        Listener interruptListener = new Listener() {
            // MONITOR priority with ignoreCancelled false means damage events other listeners
            // cancelled also interrupt the charge.
            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
            public void onDamage(EntityDamageEvent event) {
                if (!event.getEntity().equals(caster))
                    return;

                // Feedback and movement restore are deferred one tick through the scheduler. The
                // task cancel and unregister below happen immediately.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    caster.sendMessage(Component.text("[DOMAIN] Infinite Void was interrupted!", NamedTextColor.RED));
                    Utilities.stopSoundAroundPlayer(caster);
                    safeRestoreMovement(caster);
                });

                // Removing the windup entry is what tells handleLeftClick and the join and quit
                // handlers that no charge is pending.
                BukkitTask task = infiniteVoidWindupTasks.remove(id);
                if (task != null)
                    task.cancel();
                HandlerList.unregisterAll(this);
            }
        };
        Bukkit.getPluginManager().registerEvents(interruptListener, plugin);
        infiniteVoidInterruptListeners.put(id, interruptListener);

        // Counts ticks and shows progress as ticks * 100 / 30 with integer division: tick 1 shows
        // 3%, tick 15 shows 50% and tick 30 shows 100%.
        BukkitRunnable windup = new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                caster.sendActionBar(
                        Component.text("Charging Infinite Void: " + ((ticks * 100) / REQUIRED_TICKS) + "%", NamedTextColor.DARK_BLUE));

                if (ticks >= REQUIRED_TICKS) {
                    infiniteVoidWindupTasks.remove(id);
                    // Movement is restored before the domain starts, and the domain then freezes
                    // only other players.
                    safeRestoreMovement(caster);

                    HandlerList.unregisterAll(interruptListener);

                    // If another domain appeared nearby during the charge, the cast ends here with
                    // the cooldown already applied.
                    if (Gambler.isPlayerNearAnyDomain(caster, 25)) {
                        this.cancel();
                        return;
                    }

                    // Radius 16 and 20 * 15 = 300 ticks, which is 15 seconds.
                    startInfiniteVoidDomain(caster, 16, 20L * 15);

                    this.cancel();
                }
            }
        };
        BukkitTask task = windup.runTaskTimer(plugin, 0L, 1L);
        infiniteVoidWindupTasks.put(id, task);
    }

    /**
     * Runs the domain's per-tick loop from 2 ticks after start. For the first 60 ticks it freezes
     * nearby players. Then it captures the domain's entity list once and keeps zeroing their
     * motion until durationTicks or until the caster dies or leaves.
     */
    private void startInfiniteVoidDomain(Player caster, int radius, long durationTicks) {
        if (Gambler.isPlayerNearAnyDomain(caster, 25))
            return;

        caster.sendMessage(Component.text("[DOMAIN] Infinite Void Activated!", NamedTextColor.DARK_BLUE));
        // A fresh frozen set per activation. The loop reads it back from the map each tick so
        // collapse can take it away.
        infiniteVoidFrozenPlayers.put(caster.getUniqueId(), new HashSet<>());

        // The domain built by Gambler lasts durationTicks - 20 ticks, so 280 for the usual 300,
        // ending before this loop's own limit.
        Gambler.spawnDomain(caster, plugin, radius, 300, durationTicks - 20L, Material.BLACK_CONCRETE,
                Material.BLACK_CONCRETE);

        BukkitRunnable domainRunnable = new BukkitRunnable() {
            List<Entity> entities = new ArrayList<>();
            long tick = 0;
            boolean captured = false;

            @Override
            public void run() {
                tick++;
                // An offline or dead caster ends the domain at once, which thaws everyone frozen
                // by it.
                if (!caster.isOnline() || caster.isDead()) {
                    collapseInfiniteVoid(caster);
                    return;
                }

                // When collapse has already removed the set, the loop works on a throwaway empty
                // set for the rest of this tick.
                Set<UUID> frozenPlayers = infiniteVoidFrozenPlayers.getOrDefault(caster.getUniqueId(),
                        new HashSet<>());
                Iterator<UUID> iterator = frozenPlayers.iterator();
                while (iterator.hasNext()) {
                    UUID uuid = iterator.next();
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null) {
                        iterator.remove();
                        continue;
                    }

                    // Frozen players in another world or farther than radius blocks get their
                    // movement back. With radius 16, that means a squared distance over 256.
                    if (!p.getWorld().equals(caster.getWorld())
                            || p.getLocation().distanceSquared(caster.getLocation()) > (radius * radius)) {
                        safeRestoreMovement(p);
                        iterator.remove();
                    }
                }

                // During the first 60 ticks only players in the caster's box are held. Each gets a
                // 10-tick slowness that these repeated runs keep renewing.
                if (tick < 60) {
                    // getNearbyEntities takes half-extents, so this is a cube reaching radius
                    // blocks each way, not a sphere.
                    for (Entity e : caster.getNearbyEntities(radius, radius, radius)) {
                        if (!(e instanceof Player target) || target.equals(caster)
                                || HeavenlyRestriction.isInBaseRestriction(target.getUniqueId()))
                            continue;

                        frozenPlayers.add(target.getUniqueId());
                        safeFreeze(target);
                        target.setVelocity(new Vector(0, 0, 0));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 10, 10, false, false, true));
                    }
                    return;
                }

                // The entity list is taken once, after the opening phase. Entities entering
                // afterwards are not affected.
                if (!captured) {
                    if (!Gambler.isDomainActive(caster.getUniqueId())) {
                        collapseInfiniteVoid(caster);
                        return;
                    }

                    // If Gambler no longer reports the domain as active at capture time, the
                    // domain collapses instead.
                    entities = new ArrayList<>(Gambler.getEntitiesInDomain(caster));
                    captured = true;
                }

                // Runs every tick after capture, so velocity and the 40-tick effects are reapplied
                // long before they lapse.
                for (Entity e : entities) {
                    if (e == null || !e.isValid() || e.getUniqueId().equals(caster.getUniqueId()))
                        continue;
                    if (HeavenlyRestriction.isInBaseRestriction(e.getUniqueId()))
                        continue;

                    // Entities tagged sorcery_managed, or with any tag starting with "aj", are
                    // left moving.
                    if (e.getScoreboardTags().contains("sorcery_managed")
                            || e.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) {
                        continue;
                    }

                    // Zeroing velocity every tick plus disabling AI holds mobs in place.
                    // collapseInfiniteVoid turns AI back on.
                    e.setVelocity(new Vector(0, 0, 0));
                    if (e instanceof LivingEntity le) {
                        le.setAI(false);
                    }

                    if (e instanceof Player target) {
                        frozenPlayers.add(target.getUniqueId());
                        safeFreeze(target);
                        target.sendActionBar(Component.text(
                                "§kDKFLHSJKLFDSJHGHSFGFJKDFHGHDFJGDFJGJKFDJGHFKDJ"));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1, false, false, true));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 100, false, false, true));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 128, false, false, true));
                    }
                }

                // tick counts from the task's first run, so the opening 60 ticks fall inside
                // durationTicks.
                if (tick >= durationTicks) {
                    collapseInfiniteVoid(caster);
                }
            }
        };

        // The task is stored under the caster so collapseInfiniteVoid can cancel it from anywhere,
        // including from inside the task.
        BukkitTask task = domainRunnable.runTaskTimer(plugin, 2L, 1L);
        infiniteVoidDomainTasks.put(caster.getUniqueId(), task);
    }

    /**
     * Ends a domain: cancels its loop, thaws and clears effects on its frozen players, gives AI
     * back to untagged mobs within 25 blocks of the caster, and restores the caster a second
     * later. Calling it twice is harmless, because the map removals return null the second time.
     */
    public void collapseInfiniteVoid(Player caster) {
        UUID casterId = caster.getUniqueId();
        // Removing first keeps a repeated call from cancelling the task again.
        BukkitTask task = infiniteVoidDomainTasks.remove(casterId);
        if (task != null) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }

        infiniteVoidActive.remove(casterId);
        // Frozen players who are offline are skipped. They are restored on their next join by
        // onPlayerJoin.
        Set<UUID> frozenPlayers = infiniteVoidFrozenPlayers.remove(casterId);
        if (frozenPlayers != null) {
            for (UUID uuid : frozenPlayers) {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null || !p.isOnline())
                    continue;

                // Clears sounds and plays glass breaking before the thaw as the end cue.
                p.stopAllSounds();
                p.playSound(p, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);

                safeRestoreMovement(p);
                p.removePotionEffect(PotionEffectType.BLINDNESS);
                p.removePotionEffect(PotionEffectType.SLOWNESS);
                p.removePotionEffect(PotionEffectType.WEAKNESS);
            }
        }

        // Mobs get their AI back even when the caster has gone offline.
        for (Entity e : caster.getNearbyEntities(25, 25, 25)) {
            if (!(e instanceof LivingEntity le))
                continue;
            if (le instanceof Player)
                continue;

            if (le.getScoreboardTags().contains("sorcery_managed")
                    || le.getScoreboardTags().stream().anyMatch(tag -> tag.startsWith("aj"))) {
                continue;
            }

            le.setAI(true);
        }

        // The caster's restore is delayed 20 ticks and checks again that the caster is still
        // online when it runs.
        if (caster.isOnline()) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (caster.isOnline()) {
                    caster.stopAllSounds();
                    caster.playSound(caster, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
                    safeRestoreMovement(caster);
                }
            }, 20L);
        }
    }

    /**
     * Stops a player walking by zeroing both the movement-speed attribute base and the walk speed.
     * It does nothing for offline players, and any exception from the platform is swallowed.
     */
    private void safeFreeze(Player p) {
        if (p == null || !p.isOnline())
            return;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.MOVEMENT_SPEED);
            if (attr != null)
                attr.setBaseValue(0.0);
            p.setWalkSpeed(0.0f);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets movement back to 0.1 attribute base and 0.2 walk speed, the platform's defaults. It
     * does not restore any other custom value the player had.
     */
    private void safeRestoreMovement(Player p) {
        if (p == null || !p.isOnline())
            return;
        try {
            AttributeInstance attr = p.getAttribute(Attribute.MOVEMENT_SPEED);
            if (attr != null)
                attr.setBaseValue(0.1);
            p.setWalkSpeed(0.2f);
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets movement on every join, so a player who left while frozen comes back able to move.
     * safeRestoreMovement skips offline players, so it cannot do this for them while they are
     * away.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        try {
            if (p.getAttribute(Attribute.MOVEMENT_SPEED) != null)
                Objects.requireNonNull(p.getAttribute(Attribute.MOVEMENT_SPEED)).setBaseValue(0.1);
        } catch (Exception ignored) {
        }
        try {
            p.setWalkSpeed(0.2f);
        } catch (Exception ignored) {
        }
        // A windup entry can only still exist here if it was left over. It is cancelled together
        // with its damage listener.
        BukkitTask windupTask = infiniteVoidWindupTasks.remove(p.getUniqueId());
        if (windupTask != null) {
            windupTask.cancel();
            HandlerList.unregisterAll(infiniteVoidInterruptListeners.remove(p.getUniqueId()));
        }
        // Clears slowness from freezes too, including any unrelated slowness the player had.
        p.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();

        // Quitting mid-charge cancels the charge so the task does not keep running for an absent
        // caster.
        BukkitTask windupTask = infiniteVoidWindupTasks.remove(id);
        if (windupTask != null) {
            windupTask.cancel();
            // The windup's interrupt hook goes with it.
            HandlerList.unregisterAll(infiniteVoidInterruptListeners.remove(id));
        }

        // A player leaving near a domain is thawed before the quit completes.
        if (Gambler.isPlayerNearAnyDomain(p, 25)) {
            safeRestoreMovement(p);
            p.removePotionEffect(PotionEffectType.SLOWNESS);
        }
    }

    /* ======================
       LAPSE BLUE
       ====================== */
    private void activateLapseBlue(Player player, UUID id, long now) {
        // Slot number under which this cast's cooldown is stored.
        final int ability = 1;
        // The cooldown starts the moment the cast begins, before the projectile exists.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getLapseBlueCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9LAPSE BLUE!");

        // Spawns 3 blocks ahead of the eye, along the body facing.
        Location spawnLoc = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(SPAWN_FORWARD));
        // Setup runs in the spawn callback, before the stand enters the world. The owner tag
        // carries the caster's UUID.
        ArmorStand lapse = player.getWorld().spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(false);
            stand.addScoreboardTag("sorcery_projectile");
            stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
            stand.getEquipment().setHelmet(createStickWithModel("lapse_blue"));
        });

        // 12 degrees per tick, applied as 24 degrees every two ticks by the global spinner.
        startSpinningArmorStand(lapse, 12.0); // deg/tick

        startCooldownActionBar(player, id, ability, NamedTextColor.BLUE, "Lapse Blue Cooldown: ");

        Utilities.playSoundAroundPlayer(player, "minecraft:item.elytra.flying");

        // Follows the player's view for up to 101 ticks, pulling and damaging living entities and
        // breaking blocks within 2.5 blocks. If it killed anything it then holds still for 60
        // ticks as the frozen Blue; otherwise it ends right away.
        new BukkitRunnable() {
            final double radius = Math.min(SIDE_OFFSET, DESTRUCTION_RADIUS);
            final double followDistance = SPAWN_FORWARD;
            final int durationTicks = 100;
            final int FREEZE_TICKS = 60;
            int ticks = 0;
            int freezeTicks = 0;
            boolean killedEntity = false;
            boolean frozen = false;
            Location frozenLocation = null;

            public void run() {
                if (!player.isOnline() || !lapse.isValid()) {
                    end();
                    return;
                }

                // While frozen, the stand is put back at the saved spot each tick until 60 ticks
                // have passed.
                if (frozen) {
                    freezeTicks++;
                    lapse.teleport(frozenLocation, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    if (freezeTicks >= FREEZE_TICKS)
                        end();
                    return;
                }

                // The orb is placed at the current view, not moved toward it, so it jumps with
                // every turn of the player's head.
                Vector dir = player.getEyeLocation().getDirection().normalize();
                Location target = player.getEyeLocation().add(dir.clone().multiply(followDistance));
                lapse.teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);

                World world = target.getWorld();
                if (world == null)
                    return;

                // ticks starts at 0, so blocks and entities are checked on the first run and then
                // on ticks 4, 8, and so on.
                if (ticks % BLOCK_CHECK_INTERVAL == 0) {
                    removeBlocksAround(world, target, radius, player);
                }

                // Both the player and the orb stand are living entities, so they are excluded by
                // identity here.
                if (ticks % ENTITY_CHECK_INTERVAL == 0) {
                    for (Entity e : world.getNearbyEntities(target, radius, radius, radius)) {
                        if (!(e instanceof LivingEntity le))
                            continue;
                        if (e.equals(player) || e.equals(lapse))
                            continue;

                        Vector toCenter = target.toVector().subtract(e.getLocation().toVector());
                        // An entity exactly at the centre would give a zero vector, and
                        // normalizing it fails. The guard skips the pull then.
                        if (toCenter.lengthSquared() > 0.0001) {
                            e.setVelocity(e.getVelocity().add(toCenter.normalize().multiply(PULL_STRENGTH)));
                        }

                        // Health is read before the hit so only entities this hit brought from
                        // alive to dead count as kills.
                        double hpBefore = le.getHealth();
                        le.damage(config.getLapseBlueDamage(), player);

                        if (le instanceof Player p && p.isGliding())
                            p.setGliding(false);

                        if (hpBefore > 0.0 && le.isDead())
                            killedEntity = true;
                    }
                }

                if (ticks % 6 == 0)
                    world.spawnParticle(Particle.END_ROD, target, 2, 0.15, 0.15, 0.15, 0.01);

                if (ticks % 40 == 0)
                    Utilities.playSoundAroundPlayer(player, "minecraft:item.elytra.flying");

                // ticks > 100 is first true on the 101st moving run, a little over five seconds.
                ticks++;
                if (ticks > durationTicks) {
                    // Freezing records this stand in frozenLapseBlue, the only place Reversal Red
                    // looks for a nuke trigger.
                    if (killedEntity) {
                        frozen = true;
                        frozenLocation = lapse.getLocation().clone();
                        frozenLapseBlue = lapse.getUniqueId();
                    } else {
                        end();
                    }
                }
            }

            // Shared exit for the offline, invalid, frozen-time-up and no-kill cases. The stand is
            // unregistered from the spinner before removal so the registry holds no dead entry.
            private void end() {
                unregisterSpinningStand(lapse.getUniqueId());
                if (lapse.isValid())
                    lapse.remove();
                // Clears the shared field only when it still names this stand, so a newer frozen
                // Blue is not forgotten.
                if (frozenLapseBlue != null && frozenLapseBlue.equals(lapse.getUniqueId()))
                    frozenLapseBlue = null;
                Utilities.stopSoundAroundPlayer(player);
                cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /* ======================
       BLOCK REMOVAL
       ====================== */
    private void removeBlocksAround(World world, Location center, double radius, Player player) {
        // Breaks each destroyable block whose integer offset from the centre block lies within
        // radius. Offsets with unloaded chunks are skipped.
        if (world == null) return;

        // The loop box is the radius rounded up: 2.5 becomes 3, and 7.0 stays 7.
        int r = (int) Math.ceil(radius);
        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();
        // Squared radius for the sphere test. For 2.5 that is 6.25, so offset (2,1,1) at 6 is kept
        // and (2,2,0) at 8 is skipped.
        double rr = radius * radius;

        for (int dx = -r; dx <= r; dx++) {
            double dx2 = (double) dx * dx;
            int bx = cx + dx;
            for (int dy = -r; dy <= r; dy++) {
                double dy2 = (double) dy * dy;
                int by = cy + dy;
                for (int dz = -r; dz <= r; dz++) {
                    double dz2 = (double) dz * dz;
                    // Distance is measured between block coordinates, not block centres.
                    if (dx2 + dy2 + dz2 > rr) continue;
                    int bz = cz + dz;

                    // Shifting by 4 gives the chunk index and floors negatives: block -1 is in
                    // chunk -1, block 15 in chunk 0.
                    int chunkX = bx >> 4;
                    int chunkZ = bz >> 4;
                    if (!world.isChunkLoaded(chunkX, chunkZ)) continue;

                    Block block = world.getBlockAt(bx, by, bz);
                    // Whether the block breaks is left to canDestroy; the actual breaking goes to
                    // Utilities.destroy with the player as cause.
                    if (canDestroy(block)) {
                        Utilities.destroy(block, player);
                    }
                }
            }
        }
    }

    /* ======================
       HOLLOW PURPLE SEQUENCE
       ====================== */
    private void spawnHollowPurpleSequence(Player player) {
        // Two orbs start 2.5 blocks to either side of a point 7 blocks ahead and slide inward by
        // 0.06 per tick while tracking the player's view. On the 34th tick they merge into one
        // stand, which waits 20 ticks and then flies along the player's facing for 101 ticks,
        // sweeping a 7-block radius.
        player.sendMessage("§dHOLLOW PURPLE!");
        Location base = player.getLocation();
        Vector dir = base.getDirection().normalize();
        // 3 + 4 = 7 blocks ahead.
        double spawnDist = SPAWN_FORWARD + EXTRA_SPAWN_FORWARD;
        Utilities.playSoundAroundPlayer(player, "minecraft:hollowpurple");

        // A one-element array so the inner runnable can replace the centre each tick. A plain
        // local captured by an inner class must stay effectively final.
        Location[] center = new Location[]{ base.clone().add(dir.clone().multiply(spawnDist)) };

        Vector up = new Vector(0, 1, 0);
        // Up × look gives a horizontal vector to the player's left, whose length shrinks as the
        // look turns vertical.
        Vector leftDir = up.clone().crossProduct(dir);
        // The guard replaces a near-zero cross product before normalizing.
        if (leftDir.lengthSquared() < 1e-6)
            leftDir = dir.clone().rotateAroundY(Math.toRadians(90));
        leftDir.normalize();

        // Right is the exact opposite of left, so the orbs stay mirrored across the centre.
        Vector rightDir = leftDir.clone().multiply(-1);

        ArmorStand left = player.getWorld().spawn(center[0].clone().add(leftDir.clone().multiply(SIDE_OFFSET)),
                ArmorStand.class);
        ArmorStand right = player.getWorld().spawn(center[0].clone().add(rightDir.clone().multiply(SIDE_OFFSET)),
                ArmorStand.class);

        // The left orb shows the lapse_blue model and the right one reversal_red.
        for (ArmorStand stand : new ArmorStand[]{ left, right }) {
            stand.setGravity(false);
            stand.setInvisible(true);
            stand.setMarker(false);
            stand.getEquipment().setHelmet(createStickWithModel(stand == left ? "lapse_blue" : "reversal_red"));
            stand.addScoreboardTag("sorcery_projectile");
            stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
            startSpinningArmorStand(stand, 12.0);
        }

        // Stops without merging if either orb becomes invalid or the player leaves.
        new BukkitRunnable() {
            double sideOffset = SIDE_OFFSET;

            public void run() {
                if (!left.isValid() || !right.isValid() || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location eye = player.getEyeLocation();
                Vector lookDir = eye.getDirection().normalize();
                // The centre follows the eye location after the first tick. The initial placement
                // used the feet location.
                center[0] = eye.clone().add(lookDir.multiply(spawnDist));

                Vector up2 = new Vector(0, 1, 0);
                Vector leftDir2 = up2.clone().crossProduct(lookDir);
                if (leftDir2.lengthSquared() < 1e-6)
                    leftDir2 = lookDir.clone().rotateAroundY(Math.toRadians(90));
                leftDir2.normalize();

                Vector rightDir2 = leftDir2.clone().multiply(-1);

                // Clamped at 0, so the offset never goes negative even though the merge check
                // below fires earlier.
                sideOffset -= SPEED_PER_TICK;
                sideOffset = Math.max(0.0, sideOffset);

                left.teleport(center[0].clone().add(leftDir2.clone().multiply(sideOffset)));
                right.teleport(center[0].clone().add(rightDir2.clone().multiply(sideOffset)));

                // Merge happens at offset 0.46 on the 34th tick, about 1.7 seconds after the cast.
                if (sideOffset <= MERGE_THRESHOLD) {
                    left.remove();
                    right.remove();

                    // The two orbs are unregistered right after removal. The spinner would also
                    // drop them once they are no longer valid.
                    unregisterSpinningStand(left.getUniqueId());
                    unregisterSpinningStand(right.getUniqueId());

                    // The merged stand appears at the current centre and spins faster, at 16
                    // degrees per tick.
                    ArmorStand result = player.getWorld().spawn(center[0].clone(), ArmorStand.class);
                    result.setGravity(false);
                    result.setInvisible(true);
                    result.setMarker(false);
                    result.getEquipment().setHelmet(createStickWithModel("hollow_purple"));
                    result.addScoreboardTag("sorcery_projectile");
                    result.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
                    startSpinningArmorStand(result, 16.0);

                    // Starts 20 ticks after the merge and then runs each tick.
                    new BukkitRunnable() {
                        final double radius = DESTRUCTION_RADIUS;
                        final double speed = 1.5;
                        final int maxTicks = 100;
                        int ticks = 0;

                        public void run() {
                            if (!result.isValid()) {
                                unregisterSpinningStand(result.getUniqueId());
                                cancel();
                                return;
                            }

                            Location loc = result.getLocation();
                            // The direction is read from the player each tick, so the projectile
                            // bends as the player turns. At 1.5 blocks per tick for 101 ticks it
                            // covers about 150 blocks.
                            loc.add(player.getLocation().getDirection().normalize().multiply(speed));
                            result.teleport(loc);

                            World world = loc.getWorld();
                            if (world == null)
                                return;

                            // The block sweep and the portal particles share the 4-tick rhythm.
                            if (ticks % BLOCK_CHECK_INTERVAL == 0)
                                removeBlocksAround(world, loc, radius, player);

                            // Hits everything living within a 7-block cube of the projectile
                            // except the caster and the stand itself, once per 4 ticks.
                            if (ticks % ENTITY_CHECK_INTERVAL == 0) {
                                for (Entity e : world.getNearbyEntities(loc, radius, radius, radius)) {
                                    if (!(e instanceof LivingEntity target))
                                        continue;
                                    if (e == player || e == result)
                                        continue;
                                    target.damage(config.getHollowPurpleDamage(), player);
                                    if (e instanceof Player p && p.isGliding())
                                        p.setGliding(false);
                                }
                            }

                            if (ticks % BLOCK_CHECK_INTERVAL == 0)
                                world.spawnParticle(Particle.PORTAL, loc, 6, 0.3, 0.3, 0.3, 0.05);

                            ticks++;
                            // Ends after 101 runs, or earlier if the stand becomes invalid.
                            if (ticks > maxTicks) {
                                unregisterSpinningStand(result.getUniqueId());
                                result.remove();
                                cancel();
                            }
                        }
                    }.runTaskTimer(plugin, 20L, 1L);

                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Fires a red orb 0.8 blocks per tick along the aim fixed at cast. It explodes on a solid
     * non-bedrock block or a living entity, or it triggers spawnHollowNuke if it meets the frozen
     * Lapse Blue. Otherwise it disappears after 61 ticks, about 49 blocks.
     */
    private void activateReversalRed(Player player, UUID id, long now) {
        final int ability = 2;
        // Cooldown is committed before the orb spawns, as in Lapse Blue.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getReversalRedCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§cREVERSAL RED!");

        // Spawns 3 blocks ahead of the eye along the body facing, while the flight direction below
        // uses the eye direction.
        Location spawnLoc = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(SPAWN_FORWARD));
        ArmorStand redOrb = player.getWorld().spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(false);
            stand.getEquipment().setHelmet(createStickWithModel("reversal_red"));
            stand.addScoreboardTag("sorcery_projectile");
            stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
        });

        startSpinningArmorStand(redOrb, 12.0);

        startCooldownActionBar(player, id, ability, NamedTextColor.RED, "Reversal Red Cooldown: ");

        World world = player.getWorld();
        // Captured once, so later turning of the head does not steer the orb.
        Vector direction = player.getEyeLocation().getDirection().normalize().multiply(0.8);

        // Each tick the orb moves first and then tests the new spot, so an impact is detected at
        // the new position.
        new BukkitRunnable() {
            final int maxTicks = 60;
            final double explosionRadius = 5.0;
            final double explosionDamage = config.getReversalRedDamage();
            int ticks = 0;
            boolean exploded = false;

            public void run() {
                // The exploded flag makes any run after an explosion only clean up.
                if (exploded || !redOrb.isValid() || !player.isOnline()) {
                    cleanup();
                    return;
                }

                Location nextLoc = redOrb.getLocation().clone().add(direction);
                redOrb.teleport(nextLoc, PlayerTeleportEvent.TeleportCause.PLUGIN);

                boolean hit = false;

                // Bedrock alone is excluded here, so the orb passes through it. Other
                // indestructible solids still stop it.
                if (nextLoc.getBlock().getType().isSolid() && nextLoc.getBlock().getType() != Material.BEDROCK) {
                    hit = true;
                }

                // A 0.5-block half-extent around the orb forms the contact box.
                for (Entity e : world.getNearbyEntities(nextLoc, 0.5, 0.5, 0.5)) {
                    // The frozen-Blue check comes before the entity check and returns at once, so
                    // meeting it never produces the normal explosion.
                    if (e instanceof ArmorStand stand && (frozenLapseBlue != null && stand.getUniqueId().equals(frozenLapseBlue))) {
                        exploded = true;
                        spawnHollowNuke(stand.getLocation(), player);
                        cleanup();
                        return;
                    }
                    // Armor stands are living entities too, so other projectile stands in the box
                    // count as hits.
                    if (e instanceof LivingEntity le && le != player && le != redOrb) {
                        hit = true;
                    }
                }

                if (hit) {
                    exploded = true;
                    // The blast centre is pulled back 0.6 blocks along the path so it sits just
                    // outside what was hit.
                    Location explosionLoc = nextLoc.clone().subtract(direction.clone().normalize().multiply(0.6));
                    Utilities.playSoundAroundPlayer(player, "minecraft:entity.generic.explode");

                    // Damage and knockback reach the 5-block cube around the blast, skipping only
                    // the caster.
                    for (Entity e : world.getNearbyEntities(explosionLoc, explosionRadius, explosionRadius, explosionRadius)) {
                        if (!(e instanceof LivingEntity le))
                            continue;
                        if (le == player)
                            continue;

                        le.damage(explosionDamage, player);

                        if (le instanceof Player p && p.isGliding())
                            p.setGliding(false);

                        // Pushes each hit entity 1.5 away from the blast centre, added to its
                        // current velocity.
                        Vector knockback = le.getLocation().toVector().subtract(explosionLoc.toVector()).normalize().multiply(1.5);
                        le.setVelocity(le.getVelocity().add(knockback));
                    }

                    // Block removal is centred on the middle of the blast's block. Only blocks
                    // within 5 blocks of it, squared distance 25 or less, are tested with
                    // canDestroy.
                    Location center = explosionLoc.getBlock().getLocation().add(0.5, 0.5, 0.5);
                    int r = (int) Math.ceil(explosionRadius);
                    for (int x = -r; x <= r; x++) {
                        for (int y = -r; y <= r; y++) {
                            for (int z = -r; z <= r; z++) {
                                Location bLoc = center.clone().add(x, y, z);
                                if (bLoc.distanceSquared(center) > explosionRadius * explosionRadius)
                                    continue;

                                Block b = bLoc.getBlock();
                                if (canDestroy(b))
                                    Utilities.destroy(b, player);
                            }
                        }
                    }

                    cleanup();
                    return;
                }

                // 61 moves of 0.8 is about 48.8 blocks of travel at most.
                ticks++;
                if (ticks > maxTicks)
                    cleanup();
            }

            private void cleanup() {
                unregisterSpinningStand(redOrb.getUniqueId());
                if (redOrb.isValid())
                    redOrb.remove();
                cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawns a double-size spinning hollow_purple stand and runs once a second. Runs 0 to 8 send
     * one chant line each to players within 50 blocks, run 9 plays a sound over a large area, and
     * run 10 deals the damage and then cancels. The blast therefore lands about 10 seconds after
     * the trigger.
     */
    private void spawnHollowNuke(Location loc, Player plr) {
        final World world = loc.getWorld();
        if (world == null) return;
        // Base value of the SCALE attribute set below, which makes the stand twice its normal
        // size.
        final float NUKE_SCALE = 2;

        final String[] CHANT = {
                "§7PHASE",
                "§7TWILIGHT",
                "§7EYES OF WISDOM",
                "§7NINE ROPES",
                "§7POLARIZED LIGHT",
                "§7CROW AND DECLARATION",
                "§7BETWEEN FRONT AND BACK",
                "§5HOLLOW...",
                "§d§lPURPLE"
        };

        // No owner or projectile tags are added to this stand, unlike the other spawns.
        final ArmorStand nuke = world.spawn(loc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(false);
        });
        nuke.getEquipment().setHelmet(createStickWithModel("hollow_purple"));

        // requireNonNull throws if the stand has no SCALE attribute, before the spinner is
        // started.
        Objects.requireNonNull(nuke.getAttribute(Attribute.SCALE)).setBaseValue(NUKE_SCALE);

        // Spins at 30 degrees per tick, the fastest rate used here.
        startSpinningArmorStand(nuke, 30.0);

        // index counts once-a-second runs, since the period is 20 ticks.
        new BukkitRunnable() {
            int index = 0;

            public void run() {
                // Scans every entity in the world each run and keeps those within 50 blocks of the
                // trigger point.
                for (Entity e : loc.getWorld().getEntities()) {
                    if (e.getLocation().distance(loc) <= 50) {
                        if (e instanceof Player p) {

                            // With 9 lines, only runs 0 to 8 send chant text and the beacon sound.
                            if (index < CHANT.length) {
                                p.sendMessage(CHANT[index]);
                                Utilities.playSoundAroundPlayer(plr, "minecraft:block.beacon.power_select");
                            }

                            if (p.isGliding())
                                p.setGliding(false);
                        }

                        // index > 9 is only true on run 10, the same run that cancels. Every other
                        // living entity in range takes 80 damage and 80 ticks of blindness. The
                        // nuke stand is removed as soon as one such entity is found.
                        if (e instanceof LivingEntity le && !e.equals(plr) && index > 9) {
                            unregisterSpinningStand(nuke.getUniqueId());
                            nuke.remove();
                            le.damage(80.0);
                            le.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 80, 1));
                        }

                        // The caster is not spared: being within 50 blocks at run 10 costs 60
                        // damage and 60 ticks of blindness.
                        if (e.equals(plr) && index > 9) {
                            plr.damage(60.0);
                            plr.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1));
                        }
                    }
                }

                if (index == 9)
                    Utilities.playSoundAroundBigArea(plr, "minecraft:maxpurple", 2);
                // CHANT.length + 1 = 10, so the task stops after the damage run.
                if (index == CHANT.length + 1)
                    cancel();

                index++;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /* ======================
       GLOBAL SPINNER TASK
       ====================== */

    /**
     * One global task handles all registered ArmorStands.
     * Runs every SPINNER_TICK_INTERVAL ticks, applies head pose rotation
     * and sets body yaw.
     */
    private void startGlobalSpinner() {
        // One repeating task rotates all registered stands every SPINNER_TICK_INTERVAL ticks.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Returns early when nothing is registered, so the idle spinner costs only this
                // check.
                if (spinningStands.isEmpty()) return;

                Iterator<Map.Entry<UUID, ArmorStand>> it = spinningStands.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, ArmorStand> entry = it.next();
                    UUID id = entry.getKey();
                    ArmorStand stand = entry.getValue();

                    // Removal goes through the iterator because the entry set is being iterated.
                    // Removing from the map directly would throw ConcurrentModificationException.
                    if (stand == null || !stand.isValid()) {
                        // disappeared or removed; clean up
                        it.remove();
                        spinningAngles.remove(id);
                        spinningSpeeds.remove(id);
                        continue;
                    }

                    double angle = spinningAngles.getOrDefault(id, 0.0);
                    // A missing speed falls back to 12 degrees per tick, the rate most stands use.
                    double speedDeg = spinningSpeeds.getOrDefault(id, 12.0); // deg/tick

                    // apply over SPINNER_TICK_INTERVAL ticks
                    double delta = Math.toRadians(speedDeg) * SPINNER_TICK_INTERVAL;
                    angle += delta;
                    spinningAngles.put(id, angle);

                    // Some pitch / roll oscillation with small amplitude
                    double pitch = Math.sin(angle * 0.8) * 0.25; // small forward/back tilt
                    // Yaw in radians wraps to 0..2π. At 12 degrees per tick each run adds 24
                    // degrees (about 0.42 rad), so a full turn takes 15 runs or 30 ticks.
                    double headYaw = angle % (2 * Math.PI);
                    double roll = Math.cos(angle * 0.9) * 0.45; // small roll oscillation

                    EulerAngle headPose = new EulerAngle(pitch, headYaw, roll);
                    stand.setHeadPose(headPose);

                    // Also set body yaw
                    Location loc = stand.getLocation();
                    // The same wrapped angle in degrees turns the whole stand, not only its head.
                    float newYaw = (float) Math.toDegrees(angle % (2 * Math.PI));
                    loc.setYaw(newYaw);
                    // Teleport to apply the new yaw
                    stand.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                }
            }
        }.runTaskTimer(plugin, 0L, SPINNER_TICK_INTERVAL);
    }

    /**
     * Register an ArmorStand to be spun by the global spinner.
     * speedDegreesPerTick is in degrees per actual tick (will be scaled by SPINNER_TICK_INTERVAL)
     */
    private void startSpinningArmorStand(ArmorStand stand, double speedDegreesPerTick) {
        // Registration resets the angle to zero and stores the speed. The stand is put in full
        // size, with no base plate, not a marker and without gravity.
        if (stand == null) return;
        UUID id = stand.getUniqueId();

        // Keyed by the stand's UUID, so registering the same stand again only overwrites its
        // entries.
        spinningStands.put(id, stand);
        // start at angle zero
        spinningAngles.put(id, 0.0);
        spinningSpeeds.put(id, speedDegreesPerTick);

        stand.setSmall(false);
        stand.setBasePlate(false);
        stand.setMarker(false);
        stand.setGravity(false);
    }

    /** Remove a stand from the spinner registry */
    private void unregisterSpinningStand(UUID id) {
        // Clears all three spinner maps so no stale angle or speed is left behind.
        if (id == null) return;
        spinningStands.remove(id);
        spinningAngles.remove(id);
        spinningSpeeds.remove(id);
    }

    /* ======================
       UTILS
       ====================== */

    private ItemStack createStickWithModel(String modelName) {
        // Gives a plain stick whose item model is set from modelName. The stands wear it as a
        // helmet to show the projectile's look.
        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            // A name with no namespace, such as "lapse_blue", is read in the minecraft namespace.
            NamespacedKey key = NamespacedKey.fromString(modelName);
            meta.setItemModel(key);
            stick.setItemMeta(meta);
        }
        return stick;
    }

    /**
     * Null means the player has never selected a slot here, or it was cleared through setAbility
     * with a negative value.
     */
    @Nullable
    public Integer getAbility(UUID playerId) {
        return abilities.get(playerId);
    }

    /**
     * Negative clears the selection, and any other value is stored as is. 0 or values above 4
     * reach the default branch on left-click, and the next right-click folds them back into 1..4.
     */
    public void setAbility(UUID playerId, int ability) {
        if (ability < 0) {
            abilities.remove(playerId);
        } else {
            abilities.put(playerId, ability);
        }
    }

    /**
     * Updates the action bar once a second while the player has this slot selected, and says READY
     * at expiry. It also removes the expired cooldown entry and stops itself when the player goes
     * offline.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Stops when the player goes offline, leaving the stored cooldown to be checked on
                // the next cast.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                // A missing cooldown counts as expired, since the map default of 0 gives a
                // negative remainder.
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();
                // The display is silent when another slot is selected, but the entry is still
                // removed so the slot is free.
                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                    return;
                }

                // Shows whole seconds rounded down, matching the message in handleLeftClick.
                int selected = abilities.getOrDefault(id, 0);
                if (selected == ability) {
                    player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Shared by every block sweep here. Null, air, non-solid blocks and anything listed in
     * INDESTRUCTIBLE_BLOCKS are refused; any other solid block can be broken.
     */
    public static boolean canDestroy(Block block) {
        if (block == null)
            return false;

        Material type = block.getType();

        // Air and non-solid blocks such as plants and fluids are never broken.
        if (type.isAir())
            return false;
        if (!type.isSolid())
            return false;

        // Checked after the solid test, so this list only matters for solid materials.
        if (INDESTRUCTIBLE_BLOCKS.contains(type))
            return false;

        return true;
    }
}
