/*
 * Implements the vessel character's ability kit for each player. Right-click cycles the selected
 * slot and left-click fires it after a per-slot cooldown check and a grade gate. Piercing Blood
 * charges for a few ticks and then sweeps a damaging beam. Crushing Blow launches the player and
 * sets off a block-breaking shockwave on landing. Divergent Fist freezes a target and runs a timed
 * click window that can chain Black Flashes up to a Perfect one, and slot 4 hands the player to a
 * possessor picked by SukunaManager. All state lives in per-UUID maps on this instance, shared by
 * the click handlers, the scheduled BukkitRunnables and the start, cancel and finish helpers.
 */
package me.torvetia.sorcery.characters;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.Utils.sukuna.PossessHandler;
import me.torvetia.sorcery.Utils.sukuna.SukunaManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener only for the quit handler; ability input comes in through the
 * public click methods and setAbility.
 */
public class Vessel implements Listener {

    private final Plugin plugin;
    private final SukunaManager sukunaManager;
    private final PossessHandler possessHandler;
    /**
     * Built from the plugin instance looked up statically, not from the constructor's plugin; its
     * getters are called at every use for cooldown seconds and damage values.
     */
    private final SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));

    // Ability tracking
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Maps player to ability slot to expiry time in epoch millis; a missing entry or a time in the
     * past means the slot is ready.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    // Divergent Fist / Black Flash state
    private final Map<UUID, Boolean> dfWindowActive = new HashMap<>();           // whether a DF window is running for this player
    private final Map<UUID, UUID> dfTargetEntity = new HashMap<>();              // owner -> target UUID
    private final Map<UUID, WindowRunnable> dfRunnables = new HashMap<>();       // store & cancel runnable if needed
    /**
     * Set to 1 when a new Divergent Fist starts; reaching 3 makes the next valid click the Perfect
     * Black Flash.
     */
    private final Map<UUID, Integer> bfChainCount = new HashMap<>();             // owner -> current black flash chain count (1..)
    private final Map<UUID, Boolean> dfLock = new HashMap<>();                   // short lock after a click to avoid double-processing
    /**
     * Holds one entity per owner, and the presence of the owner's key is what keeps a player
     * target's lock task running.
     */
    private final Map<UUID, LivingEntity> frozenEntities = new HashMap<>();      // owner -> entity frozen
    private final Map<UUID, BukkitRunnable> freezeTasks = new HashMap<>();       // player-target tasks that lock position

    // Timings / tuning
    private static final long DF_WINDOW_MS = 1100L; // length of the Black Flash countdown window
    private static final long DF_CHAIN_WINDOW_MS = 1100L;
    private static final long DF_CLICK_WINDOW_MS = 150L;  // how long we accept a click after the "click now" appears
    /**
     * Turned into ticks at 50 ms per tick, so 150 ms becomes a 3-tick lock.
     */
    private static final long DF_LOCK_MS = 150L; // small lock after a click to prevent duplicate processing
    private static final int FREEZE_TICKS = 30;

    /**
     * Registers itself as a listener.
     */
    public Vessel(Plugin plugin, SukunaManager sukunaManager, PossessHandler possessHandler) {
        this.plugin = plugin;
        this.sukunaManager = sukunaManager;
        this.possessHandler = possessHandler;
        // Registering here means every constructed instance receives quit events.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Cycles the stored slot and wraps around. With 3 slots, a fresh player at 0 goes to (0%3)+1 =
     * 1, and slot 3 goes to (3%3)+1 = 1. Slot 4 is only reachable while sukunaManager.canSee is
     * true; if that stops being true, a player on slot 4 moves to (4%3)+1 = 2.
     */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);

        if (!sukunaManager.canSee(player)) {
            current = (current % 3) + 1; // Cycle through 3 abilities
        } else {
            current = (current % 4) + 1; // Cycle through 4 abilities
        }

        // The grade checks below only choose the message; the selection is stored either way and
        // the lock is enforced again in handleLeftClick.
        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();

        abilities.put(id, current);
        switch (current) {
            case 1:
                // Unlocked when the player's grade rank number is at or below Grade 3's rank
                // number; cases 2 and 3 use the same test with stricter grades.
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Piercing Blood Selected!", NamedTextColor.DARK_RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 2:
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[TARGET] Divergent Fist Selected!", NamedTextColor.BLUE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 3:
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[VARIANT] Crushing Blow Selected!", NamedTextColor.DARK_BLUE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 4:
                player.sendActionBar(Component.text("Sukuna Selected!", NamedTextColor.RED));
                break;
            default:
                player.sendActionBar(Component.text("Unknown Ability!", NamedTextColor.GRAY));
        }
    }

    /**
     * Reads the selected slot and rejects the click while that slot's expiry is in the future.
     * Divergent Fist clicks during a running window pass this gate, because its cooldown is only
     * written when the chain resolves.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();

        // getOrDefault with a new map does not store it, so this read never adds an entry.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();

        // Cooldown gate (but DF chain uses its own windows below)
        if (remaining > 0) {
            // Whole seconds are truncated: 1999 ms remaining shows "1s" and 999 ms shows "0s".
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        // Slot 0, meaning never selected or set to 0, falls to the default message.
        switch (ability) {
            case 1 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    activateAbilityOne(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    activateAbilityTwo(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    activateAbilityThree(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            // Slot 4 has no grade check and sets no cooldown here; a null possessor means
            // SukunaManager found none available.
            case 4 -> {
                Player possessor = sukunaManager.pickRandomAvailableSukuna();
                if (possessor != null) {
                    possessHandler.possess(possessor, player);
                } else {
                    player.sendMessage("No available sukuna found!");
                }
            }
            default -> player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * Per shooter, the last time each victim was hit by that shooter's beam; it limits how often
     * one entity can be damaged.
     */
    private final Map<UUID, Map<UUID, Long>> piercingBloodCooldowns = new HashMap<>();

    /**
     * The cooldown is written before the beam fires, so clicks during the charge-up are already
     * refused by the gate in handleLeftClick.
     */
    private void activateAbilityOne(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(1, now + config.getVesselPiercingBloodCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9[Piercing Blood Activated]");

        // Shows charge particles on runs with ticks 0 to 4; on the sixth run ticks is 5, so the
        // beam fires about five ticks after activation and the charge task stops.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks++ >= 5) {
                    shootPiercingBloodBeam(player);
                    cancel();
                    return;
                }
                // Recomputed each tick half a block ahead of the eyes, so the charge effect
                // follows the player's aim.
                Location loc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(0.5));
                player.getWorld().spawnParticle(Particle.DUST, loc, 5, 0, 0, 0,
                        new Particle.DustOptions(Color.fromRGB(200, 0, 0), 1));
            }
        }.runTaskTimer(plugin, 0, 1);

        // Started after the expiry is stored so its first tick already sees the remaining time.
        startCooldownActionBar(player, id, 1, NamedTextColor.DARK_GREEN, "Piercing Blood Cooldown: ");
    }

    /**
     * The origin, lowered half a block from the eyes, and the direction are captured once, so the
     * beam stays fixed in space for its whole life even if the player turns or moves.
     */
    private void shootPiercingBloodBeam(Player player) {
        World world = player.getWorld();
        Location start = player.getEyeLocation().clone().subtract(0, 0.5, 0);
        Vector dir = player.getEyeLocation().getDirection().normalize();
        // 40 blocks sampled every 0.2 gives 200 points per tick, each spawning particles and
        // querying entities within a 1-block box.
        double beamLength = 40;
        double step = 0.2;
        long beamDurationTicks = 40;
        long entityCooldownMs = 250;

        // The map is stored back so every beam from the same shooter shares one timestamp map.
        Map<UUID, Long> lastDamaged = piercingBloodCooldowns.getOrDefault(player.getUniqueId(), new HashMap<>());
        piercingBloodCooldowns.put(player.getUniqueId(), lastDamaged);

        new BukkitRunnable() {
            int ticksElapsed = 0;
            @Override
            public void run() {
                // Post-increment compared with > 40 lets runs with values 0 to 40 through, so the
                // beam is active for 41 ticks unless the shooter goes offline.
                if (ticksElapsed++ > beamDurationTicks || !player.isOnline()) {
                    lastDamaged.clear();
                    cancel();
                    return;
                }
                for (double d = 0; d < beamLength; d += step) {
                    Location loc = start.clone().add(dir.clone().multiply(d));
                    world.spawnParticle(Particle.DUST, loc, 2, 0.1, 0.1, 0.1,
                            new Particle.DustOptions(Color.fromRGB(200, 0, 0), 1.2F));
                    // One entity can be found at many sample points in the same tick; the 250 ms
                    // per-entity gate limits it to one hit, then roughly one more every five ticks
                    // at 20 ticks per second.
                    for (Entity e : loc.getNearbyEntities(1.0, 1.0, 1.0)) {
                        if (e instanceof LivingEntity le && le != player) {
                            UUID eid = le.getUniqueId();
                            long now = System.currentTimeMillis();
                            long last = lastDamaged.getOrDefault(eid, 0L);
                            if (now - last >= entityCooldownMs) {
                                le.damage(config.getVesselPiercingBloodDamage(), player);
                                lastDamaged.put(eid, now);
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /* ================= Divergent Fist / Black Flash / Perfect BF (Posture) =================
     - 'id' used as the owner UUID (player).
     - Click protection (dfLock) prevents double-processing of the same click.
     - While a window runs the target is held: players get heavy SLOWNESS; NPCs have AI disabled.
     - On final resolution (failed window, third BF, or fist hit), we remove posture and restore movement.
    */

    private void activateAbilityTwo(Player player, UUID id, long now) {
        // prevent immediate re-processing if a click was just handled
        if (dfLock.getOrDefault(id, false)) return;

        // When a window is running, every click resolves against that window's runnable and no new
        // target is searched for.
        boolean windowActive = dfWindowActive.getOrDefault(id, false);

        if (windowActive) {
            WindowRunnable r = dfRunnables.get(id);
            // Without a stored runnable there is nothing to resolve, so the click is ignored.
            if (r == null) return;

            // If window active but we're still waiting for the 'click now' moment
            if (!r.readyToClick) {
                // Early click -> fail the DF
                failDivergentFist(player, id, 2);
                bfChainCount.remove(id);
                return;
            }

            // If ready to click but not clicked yet -> this is the actual click
            if (r.readyToClick && !r.clicked) {
                // within click window validated by the runnable (it will finish if expired)
                r.clicked = true;

                // The target is looked up by UUID in every world on each click, so an entity that
                // was removed or unloaded yields null and the fist fails.
                LivingEntity target = getEntityByUuid(dfTargetEntity.get(id));

                if (target == null || target.isDead()) {
                    failDivergentFist(player, id, 2);
                    bfChainCount.remove(id);
                    return;
                }

                Location lt = target.getLocation();
                // Raised 1.3 blocks above the feet so the burst is centred on the body.
                lt.setY(lt.getY()+1.3);

                // Defaults to 1 when no chain entry exists. Trace from a new fist: the first valid
                // click shows x1 and stores 2, the second shows x2 and stores 3, and the third
                // takes the Perfect branch.
                int chain = bfChainCount.getOrDefault(id, 1);

                // If chain is at 3 -> Perfect BF final
                if (chain == 3) {
                    // The Perfect burst spawns 40 snowballs, double the 20 of a regular Black
                    // Flash, both at speed 1.0 for 10 ticks.
                    blackflash(lt, 40, 1.0, 10, plugin);

                    // big payoff
                    target.damage(config.getVesselPerfectBlackFlashDamage(), player);
                    // Launches the target along the player's facing at 3.5 times the unit
                    // direction, with the vertical part fixed at 2.
                    target.setVelocity(player.getLocation().getDirection().multiply(3.5).setY(2));
                    player.sendMessage("§6§lPERFECT BLACK FLASH!");
                    // Amplifier 1 is level II; these effects last 4, 3 and 4 seconds.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 1));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 80, 1));
                    // The sound is queued as a scheduler task on the main thread instead of being
                    // played inline.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Utilities.playSoundAroundPlayer(player, "minecraft:blackflash");
                    });

                    // end DF and apply cooldown
                    finishDFWindow(id);
                    // Slot 2's cooldown begins only here, in the kill branch or in
                    // failDivergentFist, that is when the chain resolves.
                    startCooldown(player, id, 2);
                    bfChainCount.remove(id);
                    return;
                } else {
                    // Regular Black Flash -> apply BF effects & continue chain
                    blackflash(lt, 20, 1.0, 10, plugin);

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Utilities.playSoundAroundPlayer(player, "minecraft:yujibf");
                    });

                    target.damage(config.getVesselBlackFlashDamage(), player);
                    // Amplifier 128 for 20 ticks gives one second of extreme weakness and slowness
                    // between chain steps.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 20, 128));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 128));

                    // Zeroing velocity after the damage cancels its knockback so the target stays
                    // where it was frozen.
                    target.setVelocity(new Vector(0,0,0));

                    player.sendMessage("§6§lBLACK FLASH x" + chain);

                    // A Black Flash that kills ends the chain, as any other ending does.
                    if (target.isDead()) {
                        finishDFWindow(id);
                        startCooldown(player, id, 2);
                        bfChainCount.remove(id);
                        return;
                    }

                    // The count advances only if the target survived, so the next window's click
                    // reads the new step.
                    bfChainCount.put(id, chain + 1);

                    // Only the timer, active flag and lock are cleared; the target UUID and freeze
                    // stay, and startDFWindow refreezes the target, which replaces and cancels the
                    // old player lock task.
                    cancelDFWindow(id); // stop the actionbar/runnable for this target
                    startDFWindow(player, id, target, DF_WINDOW_MS, FREEZE_TICKS);

                    // The lock has to be set after startDFWindow, because that method calls
                    // cancelDFWindow, which clears dfLock.
                    dfLock.put(id, true);
                    // 150 / 50 = 3 ticks; Math.max keeps at least one tick if DF_LOCK_MS were
                    // below 50.
                    long lockTicks = Math.max(1L, (DF_LOCK_MS / 50L));
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            dfLock.put(id, false);
                        }
                    }.runTaskLater(plugin, lockTicks);

                    return;
                }
            }

            // Reached when the click has already been taken for this window, so the repeat click
            // does nothing.
            return;
        }

        // ---- start new DF (no existing window) ----
        LivingEntity target = findTargetInFront(player, 5.0);
        // With no target nothing is stored and no cooldown starts, so the player can try again at
        // once.
        if (target == null) {
            player.sendMessage("§cNo target in front!");
            return;
        }

        // A new chain always starts at step 1.
        bfChainCount.put(id, 1);
        startDFWindow(player, id, target, DF_WINDOW_MS, FREEZE_TICKS);
        player.sendMessage("§9[Divergent Fist Activated]");
    }

    /**
     * The cooldown and its action bar start at launch, before the player lands.
     */
    private void activateAbilityThree(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(3, now + config.getVesselCrushingBlowCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9[Crushing Blow Activated]");

        startCooldownActionBar(player, id, 3, NamedTextColor.GREEN, "Crushing Blow Cooldown: ");

        // Amplifier 10 resistance for 60 ticks covers the flight and the landing.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 10));

        // Horizontal speed is 1.5 times the look direction, and the vertical part is forced to 1
        // whatever the pitch.
        Vector dir = player.getLocation().getDirection().normalize().multiply(1.5).setY(1);
        player.setVelocity(dir);
        // The pending flag is what the landing watcher checks; it is removed before the shockwave
        // so only one shockwave runs.
        crushingBlowPending.add(id);

        // First check runs one tick after launch, so the upward velocity has already been applied.
        new BukkitRunnable() {
            double lastY = player.getLocation().getY();

            @Override
            public void run() {
                if (!player.isOnline() || !crushingBlowPending.contains(id)) {
                    cancel();
                    return;
                }
                Location loc = player.getLocation();
                double y = loc.getY();

                // Landing means not rising since the last tick and standing on a solid block.
                // During the climb y grows and the test fails; after the apex y falls until the
                // ground check passes.
                if (y <= lastY && isOnGround(player)) {
                    // Within 25 blocks of any domain, the watcher stops without a shockwave.
                    if (Gambler.isPlayerNearAnyDomain(player, 25.0)) {
                        cancel();
                        return;
                    }

                    crushingBlowPending.remove(id);
                    runCrushingShockwave(player, true);
                    cancel();
                }

                lastY = y;
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    /**
     * Declared after its first use but still set up with the other field initialisers before the
     * constructor body runs.
     */
    private final Set<UUID> crushingBlowPending = Collections.synchronizedSet(new HashSet<>());

    /**
     * bigSlam selects a block radius of 4 or 2, a damage radius of 10 or 6, knockback of 1.0 or
     * 0.7, and the large or small damage setting.
     */
    private void runCrushingShockwave(Player player, boolean bigSlam) {
        Location center = player.getLocation();
        World world = center.getWorld();
        if (world == null) return;

        // Clears the fall distance the player built up during the slam.
        player.setFallDistance(0);
        world.spawnParticle(Particle.EXPLOSION, center, 1);
        Utilities.playSoundAroundPlayer(player,"minecraft:entity.generic.explode");

        int radius = bigSlam ? 4 : 2;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Sphere test with 0.3 slack: for radius 4, offset (3,3,0) has length 4.24 and
                    // is included, while (3,3,1) has length 4.36 and is not.
                    if (Math.sqrt(x * x + y * y + z * z) <= radius + 0.3) {
                        Location bLoc = center.clone().add(x, y, z);
                        Block block = bLoc.getBlock();

                        // Each block in the sphere goes through Infinity.canDestroy before
                        // Utilities.destroy, so only blocks that check accepts are broken.
                        if (Infinity.canDestroy(block)) {
                            Utilities.destroy(block, player);
                        }
                    }
                }
            }
        }

        double damageRadius = bigSlam ? 10 : 6;
        // The query is a box of half-size damageRadius, so entities in its corners lie farther
        // than damageRadius; the falloff below still gives them the minimum.
        for (Entity e : world.getNearbyEntities(center, damageRadius, damageRadius, damageRadius)) {
            if (e instanceof LivingEntity le && !le.equals(player)) {
                double distance = center.distance(le.getLocation());
                // Linear falloff with a floor of 0.2. With radius 10, distance 5 gives 0.5,
                // distance 9 gives 0.1 raised to 0.2, and a box corner beyond 10 gives a negative
                // value, also raised to 0.2.
                double multiplier = Math.max(0.2, (damageRadius - distance) / damageRadius);
                le.damage((bigSlam ? config.getVesselCrushingBlowDamage() : config.getVesselCrushingBlowSmallDamage()) * multiplier, player);

                // Pushes away from the slam centre with a fixed upward part of 0.35.
                Vector knock = le.getLocation().toVector().subtract(center.toVector()).normalize().multiply(bigSlam ? 1.0 : 0.7);
                knock.setY(0.35);
                le.setVelocity(knock);
            }
        }
    }

    /* -------------------- DF helpers -------------------- */

    private void startDFWindow(Player player, UUID id, LivingEntity target, long windowMs, int freezeTicks) {
        // A null or dead target starts nothing, so no window state is written.
        if (target == null || target.isDead()) return;

        // cancel leftover runnables for this owner (safety)
        cancelDFWindow(id);

        // register state
        dfTargetEntity.put(id, target.getUniqueId());
        // This flag is what sends later clicks in activateAbilityTwo to the window branch.
        dfWindowActive.put(id, true);

        // The freezeTicks argument is not read; the hold lasts until finishDFWindow releases it.
        freezeTargetForOwner(target, id);

        // create runnable and store it so it can be cancelled externally if needed
        WindowRunnable r = new WindowRunnable(player, id, System.currentTimeMillis(), windowMs);
        // Stored before scheduling so activateAbilityTwo and the cancel helpers can reach it from
        // the first tick.
        dfRunnables.put(id, r);
        r.runTaskTimer(plugin, 0L, 1L);

        // The first run of the timer, on this same tick, replaces this text with the percentage
        // countdown.
        player.sendActionBar(Component.text("§6>> CLICK FOR BLACK FLASH <<"));
    }

    // Freeze the target, tracked per owner so it can be released when that owner's DF resolves.
    private void freezeTargetForOwner(LivingEntity target, UUID ownerId) {
        // A null target skips the freeze, so no freeze entry is written.
        if (target == null) return;

        // Mark frozen for owner
        frozenEntities.put(ownerId, target);

        // Players cannot have their AI switched off, so they get level-11 slowness for 60 ticks
        // with particles and icon hidden, plus velocity zeroed every tick.
        if (target instanceof Player tp) {
            // heavy hidden SLOWNESS
            tp.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 10, false, false, false));

            // One dynamic task that holds the player in place for the duration
            BukkitRunnable task = new BukkitRunnable() {
                @Override
                public void run() {
                    // The task stops itself once the owner's freeze entry is gone, so removing
                    // that entry releases the target even without a cancel call.
                    if (!tp.isOnline() || tp.isDead() || !frozenEntities.containsKey(ownerId)) {
                        cancel();
                        return;
                    }
                    tp.setVelocity(new Vector(0, 0, 0));
                }
            };
            task.runTaskTimer(plugin, 0L, 1L); // run every tick to keep them locked
            // put returns the previous task for the same owner; cancelling it keeps one lock task
            // per owner when a chain step refreezes.
            BukkitRunnable old = freezeTasks.put(ownerId, task);

            // Cancel any previous task
            if (old != null) {
                old.cancel();
            }
        } else {
            // NPC: disable AI
            try {
                // Errors from setAI are swallowed so the window still starts.
                target.setAI(false);
            } catch (Throwable ignored) {}
        }
    }

    // Cancel the runnable but do NOT clear dfTargetEntity so post-BF continuation can find the target.
    private void cancelDFWindow(UUID id) {
        // Does not release the freeze: frozenEntities and freezeTasks stay, so the target remains
        // held between chain steps until finishDFWindow.
        WindowRunnable r = dfRunnables.remove(id);
        if (r != null) r.cancel();
        dfWindowActive.remove(id);
        dfLock.remove(id);
    }

    // Called when final resolution happens (perfect BF, failure, finished chain). Restores movement and cleans state.
    private void finishDFWindow(UUID id) {
        WindowRunnable r = dfRunnables.remove(id);
        if (r != null) r.cancel();

        // Removing the entry first also makes a player target's lock task stop itself on its next
        // tick.
        LivingEntity frozen = frozenEntities.remove(id);
        if (frozen != null) {
            if (frozen instanceof Player tp) {
                // Removes the whole slowness effect from the player, including slowness from any
                // other source.
                tp.removePotionEffect(PotionEffectType.SLOWNESS);
                // stop the movement-lock task
                BukkitRunnable fr = freezeTasks.remove(id);
                if (fr != null) fr.cancel();
            } else {
                try {
                    // Turns AI back on for non-player targets that had it switched off during the
                    // freeze.
                    frozen.setAI(true);
                } catch (Throwable ignored) {}
            }
        }

        // Clearing the target UUID ends the chain's link to the target, so a later click starts a
        // new fist.
        dfTargetEntity.remove(id);
        dfWindowActive.remove(id);
        dfLock.remove(id);
    }

    /* WindowRunnable:
       - counts the Black Flash window down on the action bar
       - switches to "CLICK NOW" when the window runs out (or drops to <=6%)
       - waits for a little "click" grace, then fails the Divergent Fist if no click came
    */
    private class WindowRunnable extends BukkitRunnable {
        private final Player player;
        private final UUID playerId;
        /**
         * Epoch millis when the countdown began; the remaining time and percentage are measured
         * from it.
         */
        final long startTimeMs;
        final long windowMs;

        /**
         * Read by activateAbilityTwo: a click while this is false is an early click and fails the
         * fist.
         */
        boolean readyToClick = false;     // when true, the player can click
        /**
         * Set by activateAbilityTwo on a valid click, or here on expiry, so each window resolves
         * once.
         */
        boolean clicked = false;

        /**
         * Time the click prompt appeared; the 150 ms acceptance window is measured from it.
         */
        long clickWindowStartMs = 0;

        WindowRunnable(Player player, UUID playerId, long startTimeMs, long windowMs) {
            this.player = player;
            this.playerId = playerId;
            this.startTimeMs = startTimeMs;
            this.windowMs = windowMs;
        }

        @Override
        public void run() {
            // An owner going offline ends the whole fist, releasing the target and clearing state.
            if (!player.isOnline()) { finishDFWindow(playerId); cancel(); return; }

            long now = System.currentTimeMillis();

            // Not yet ready (waiting for "CLICK NOW" moment)
            if (!readyToClick) {
                long elapsed = now - startTimeMs;
                long remaining = windowMs - elapsed;
                // Percentage of the window left, clamped to 0 to 100. With 1100 ms, 6% is 66 ms,
                // so the prompt appears once elapsed reaches about 1034 ms rather than at 1100.
                double pct = Math.max(0, Math.min(100, ((double) remaining / windowMs) * 100.0));

                // This branch covers a tick that lands past the end of the window.
                if (remaining <= 0) {
                    readyToClick = true;
                    clickWindowStartMs = now;
                    player.sendActionBar(Component.text("§c>> CLICK NOW FOR BLACK FLASH <<"));
                    return;
                }

                if (pct <= 6.0) { // flash at <=6%
                    readyToClick = true;
                    clickWindowStartMs = now;
                    player.sendActionBar(Component.text("§c>> CLICK NOW FOR BLACK FLASH <<"));
                    return;
                }

                // Truncated, so 54.9% shows as 54.
                int display = (int) pct;
                player.sendActionBar(Component.text("§6Black Flash: " + display + "%"));
                return;
            }

            // readyToClick == true: allow a small click window to accept clicks
            long clickElapsed = now - clickWindowStartMs;

            // After a valid click the window branch in activateAbilityTwo owns the outcome, so
            // this timer only stops.
            if (clicked) {
                // clicked already, activateAbilityTwo handles the rest; cancel looping
                cancel();
                return;
            }

            // Checked once per tick, so the fail happens on the first run after 150 ms, about four
            // ticks after the prompt.
            if (clickElapsed > DF_CLICK_WINDOW_MS) {
                // time expired without click -> DF fail. Marked as clicked first: the fist's own hit
                // reaches MouseListener as a melee hit and must not count as the click.
                clicked = true;
                // failDivergentFist calls finishDFWindow, which also cancels this runnable; the
                // cancel below leaves it stopped either way.
                failDivergentFist(player, playerId, 2);

                cancel();
                return;
            }

            player.sendActionBar(Component.text("§c>> CLICK NOW FOR BLACK FLASH <<"));
        }
    }

    /**
     * Ends a fist that did not produce a Black Flash: it deals the plain fist damage if the stored
     * target is still alive, then releases the target, starts the cooldown and resets the chain.
     * The ability argument is the cooldown slot, and every caller passes 2.
     */
    private void failDivergentFist(Player player, UUID id, int ability) {
        LivingEntity target = getEntityByUuid(dfTargetEntity.get(id));
        if (target != null && !target.isDead()) {
            target.damage(config.getVesselDivergentFistDamage(), player);
            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation(), 10);
            player.sendMessage("§9Divergent Fist hit.");
        } else {
            player.sendMessage("§9Divergent Fist (no target).");
        }

        // normal end: cleanup and start cooldown
        finishDFWindow(id);
        startCooldown(player, id, ability);
        bfChainCount.remove(id);
    }

    /**
     * Always uses the Divergent Fist cooldown setting and label, whatever slot is passed.
     */
    private void startCooldown(Player player, UUID id, int ability) {
        long now = System.currentTimeMillis();
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getVesselDivergentFistCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GRAY, "Divergent Fist Cooldown: ");
    }

    /**
     * Checks every loaded world and returns the first living entity found; a null UUID or a
     * non-living entity yields null.
     */
    private LivingEntity getEntityByUuid(UUID uuid) {
        if (uuid == null) return null;
        for (World w : Bukkit.getWorlds()) {
            Entity e = w.getEntity(uuid);
            if (e instanceof LivingEntity le) return le;
        }
        return null;
    }

    /**
     * Box search around the player, then a cone test against a point 1 block above each entity's
     * feet; a dot product of 0.85 is about 32 degrees off the look direction.
     */
    private LivingEntity findTargetInFront(Player player, double maxDistance) {
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection().normalize();
        LivingEntity best = null;
        double bestDist = maxDistance + 0.01;

        for (Entity e : player.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!(e instanceof LivingEntity le) || le == player) continue;

            Vector toEntity = le.getLocation().toVector().add(new Vector(0, 1, 0)).subtract(eye.toVector());
            if (dir.dot(toEntity.normalize()) < 0.85) continue; // must be roughly in front

            double dist = toEntity.length();
            if (dist < bestDist) {
                bestDist = dist;
                best = le;
            }
        }

        return best;
    }

    /**
     * Spawns amount gravity-free snowballs flying in random directions as a burst effect. Each has
     * its own per-tick task that multiplies its speed by 0.85 and removes it after lifespanTicks;
     * over 10 ticks the speed falls to about 0.2 of its start.
     */
    public static void blackflash(Location loc, int amount, double speed, int lifespanTicks, Plugin plugin) {
        World world = loc.getWorld();
        if (world == null) return;

        Random random = new Random();

        for (int i = 0; i < amount; i++) {
            // Random direction
            double dx = random.nextDouble() * 2 - 1;
            double dy = random.nextDouble() * 2 - 1;
            double dz = random.nextDouble() * 2 - 1;
            // Sampled in a cube and then normalized, so every snowball moves at exactly the given
            // speed.
            Vector velocity = new Vector(dx, dy, dz).normalize().multiply(speed);

            // Spawn Snowball projectile
            Snowball particle = world.spawn(loc, Snowball.class);
            particle.setGravity(false);
            particle.setVelocity(velocity);

            ItemStack item = new ItemStack(Material.SNOWBALL);
            ItemMeta meta =  item.getItemMeta();
            if (meta != null) {
                // Gives the thrown item the custom item model keyed "blackflash", so the snowball
                // shows that model.
                meta.setItemModel(NamespacedKey.fromString("blackflash"));
            }

            item.setItemMeta(meta);
            particle.setItem(item);

            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    // Also removes the snowball early if it is already dead, for example after it
                    // hit something.
                    if (ticks++ >= lifespanTicks || particle.isDead()) {
                        particle.remove();
                        cancel();
                        return;
                    }
                    particle.setVelocity(particle.getVelocity().multiply(0.85)); // Slow down over time
                }
            }.runTaskTimer(plugin, 0, 1);
        }
    }

    /**
     * Updates every 20 ticks and writes to the action bar only while this slot is selected, so it
     * does not overwrite other slots' text. On expiry it shows READY once and removes the slot's
     * entry, which the gate in handleLeftClick then reads as 0.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();
                if (remaining <= 0L) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) player.sendActionBar(Component.text("[READY]", color));
                    playerCooldowns.remove(ability);
                    // Put back because getOrDefault may have returned a new map that was never
                    // stored.
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                } else {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0, 20);
    }

    /**
     * Samples points at 0.3-block steps across the bottom face of the bounding box, 0.05 below the
     * feet, and returns true at the first solid block found.
     */
    public static boolean isOnGround(Player player) {
        BoundingBox box = player.getBoundingBox();
        World world = player.getWorld();
        double y = box.getMinY() - 0.05;

        for (double x = box.getMinX(); x <= box.getMaxX(); x += 0.3) {
            for (double z = box.getMinZ(); z <= box.getMaxZ(); z += 0.3) {
                Block block = world.getBlockAt((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
                if (block.getType().isSolid()) {
                    return true;
                }
            }
        }
        return false;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Clears invulnerability on quit unless SukunaManager reports the player as cursed.
        if (!sukunaManager.isCursed(e.getPlayer())) e.getPlayer().setInvulnerable(false);
    }

    /**
     * Returns null when no slot is stored, unlike the internal reads, which default to 0.
     */
    public Integer getAbility(UUID id) {
        return abilities.get(id);
    }

    public void setAbility(UUID id, int ability) {
        // A negative value clears the selection; 0 and positive values are stored as given, and
        // any value outside 1 to 4 reaches the default branches of the click handlers.
        if (ability < 0) {abilities.remove(id);} else {
            abilities.put(id, ability);}
    }
}
