/*
 * Gives a player four selectable combat abilities. Right-click moves the selection to the next
 * slot and reports whether the player's grade unlocks it. Left-click checks that slot's cooldown,
 * then the grade, then runs the ability: a flying blade, a dash that grabs a target, a charged orb
 * that explodes, or a delayed domain that keeps damaging everything nearby. Two per-player maps
 * hold the selected slot and each ability's expiry time; the click handlers and a once-per-second
 * cooldown display share them. Each effect is a BukkitRunnable on the server scheduler that moves
 * invisible armor stands wearing custom-model sticks.
 */
package me.torvetia.sorcery.characters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class HistoryStrongest {

    /**
     * Owner for every scheduled task and for the temporary damage listener; tasks stop on their
     * own rather than being tracked here.
     */
    private final Plugin plugin;
    /**
     * Selected slot per player. Right-click keeps it in 1..4; 0 or no entry means nothing is
     * selected, and setAbility can store any non-negative value.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Read on every activation, so cooldowns and damage follow the current config values; the
     * seconds it returns are turned into milliseconds by multiplying by 1000L.
     */
    private final SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
    /**
     * Per player, ability slot mapped to the epoch-millisecond time its cooldown ends. Entries are
     * added on activation and removed by the cooldown display once expired.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    /**
     * Static and public, so other classes can read it: set true when the shrine appears and false
     * when it is removed; entries are never deleted.
     */
    public static Map<UUID, Boolean> castingdomain = new HashMap<>();

    public HistoryStrongest(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds a plain stick whose item model is replaced by the named model, so the armor stand
     * wearing it shows a custom shape instead of a stick.
     */
    private ItemStack createStickWithModel(String modelName) {
        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            // A name without a namespace, such as "blade", resolves to the minecraft namespace.
            NamespacedKey key = NamespacedKey.fromString(modelName);
            meta.setItemModel(key);
            stick.setItemMeta(meta);
        }
        return stick;
    }

    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);

        // Cycle through abilities 1..4
        current = (current % 4) + 1;
        // The selection is stored before the grade check, so a locked slot stays selected and
        // left-click reports it as locked. Example: no entry gives 0 % 4 + 1 = 1, and 4 wraps to 4
        // % 4 + 1 = 1.
        abilities.put(id, current);

        // A slot unlocks when the player's grade rank is less than or equal to the required
        // grade's rank; the same thresholds are repeated in handleLeftClick, so both must change
        // together.
        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();

        switch (current) {
            case 1 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[PROJECTILE] Dismantle Selected!", NamedTextColor.DARK_GRAY));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[MELEE] Cleave Selected!", NamedTextColor.RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[EXPLOSIVE] Divine Flame Selected!", NamedTextColor.GOLD));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 4 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    player.sendActionBar(Component.text("[DOMAIN] Malevolent Shrine Selected!", NamedTextColor.DARK_RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            default -> player.sendActionBar(Component.text("Unknown Ability", NamedTextColor.GRAY));
        }
    }

    /**
     * Fires the selected ability. The cooldown check comes first, so a slot still cooling down
     * shows its remaining time even before the grade is checked; only activated abilities set a
     * cooldown.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();

        // The fresh default map is only read here and never stored, so a player with no cooldowns
        // gets no entry added.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        // Seconds are truncated by integer division: 2,999 ms remaining shows "2s" and 999 ms
        // shows "0s".
        if (remaining > 0) {
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        Grades gradeSystem = SorceryJJK.getPlugin().getGrades();

        // An unselected player (0) or any stored value outside 1..4 falls to the default message.
        switch (ability) {
            case 1 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank)
                    activateAbilityOne(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
            }
            case 2 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank)
                    activateAbilityTwo(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
            }
            case 3 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank)
                    activateAbilityThree(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
            }
            case 4 -> {
                if (gradeSystem.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    // The domain runs only when DisableDomains.domains() returns true; otherwise
                    // the player gets a chat message and no cooldown is set.
                    if (DisableDomains.domains())
                        activateAbilityFour(player, id, now);
                    else
                        player.sendMessage("Domains are disabled.");
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            default -> player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * Sends an invisible armor stand forward in a straight line, damaging living entities and
     * cutting blocks around it each tick until it has gone its full range.
     */
    private void activateAbilityOne(Player player, UUID id, long now) {
        int ability = 1;
        // This return comes before the cooldown is written, so being blocked costs nothing. The
        // player's own domain exempts them from the 25-block check.
        if (Gambler.isPlayerNearAnyDomain(player, 25) && !Gambler.isPlayerOwnerDomain(player)) return;


        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Example: a configured cooldown of 10 gives an expiry of now + 10,000 ms.
        playerCooldowns.put(ability, now + config.getMalevolentDismantleCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9[Dismantle Activated]");
        startCooldownActionBar(player, id, ability, NamedTextColor.BLUE, "Dismantle Cooldown: ");

        // Range, per-tick step and hit box half-width in blocks; only damage comes from config.
        double slashRange = 20.0;
        double slashSpeed = 1.2;
        double hitRadius = 4.0;
        double damage = config.getMalevolentDismantleDamage();
        boolean destroyBlocks = true;

        World world = player.getWorld();
        Location startLoc = player.getEyeLocation().clone();
        // Direction is captured once at cast time, so turning afterwards does not steer the blade.
        Vector direction = startLoc.getDirection().normalize().multiply(slashSpeed);

        // The blade starts 1.8 blocks ahead (1.2 × 1.5) and moves 1.2 blocks per tick. It stops
        // after 17 ticks (17 × 1.2 = 20.4 ≥ 20), about 22 blocks out.
        ArmorStand blade = world.spawn(startLoc.add(direction.clone().multiply(1.5)), ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(false);
            // The generic projectile tag and an owner tag carrying the caster's UUID mark the
            // stand so it can be found by tag.
            stand.addScoreboardTag("sorcery_projectile");
            stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
            if (stand.getEquipment() != null) {
                stand.getEquipment().setHelmet(createStickWithModel("blade"));
            }
        });

        Utilities.playSoundAroundPlayer(player, "minecraft:entity.wither.spawn");

        // Runs every tick from now on; traveled counts blocks moved so the range check does not
        // depend on the blade's position.
        new BukkitRunnable() {
            double traveled = 0;

            @Override
            public void run() {
                // Stops early if the stand was removed elsewhere or the caster logged out; cleanup
                // still plays the end sound.
                if (!blade.isValid() || !player.isOnline()) {
                    cleanup();
                    return;
                }

                Location loc = blade.getLocation().clone().add(direction);
                blade.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                traveled += slashSpeed;

                world.spawnParticle(Particle.CRIT, loc, 6, 0.1, 0.1, 0.1, 0);

                // The search box is 8 wide, 3 tall and 8 deep around the blade. The blade is
                // excluded because ArmorStand is itself a LivingEntity. An entity still in the box
                // on the next tick is damaged again, and the hurt sound plays once per entity hit.
                for (Entity e : world.getNearbyEntities(loc, hitRadius, 1.5, hitRadius)) {
                    if (e instanceof LivingEntity le && le != player && le != blade) {
                        le.damage(damage, player);
                        Utilities.playSoundAroundPlayer(player, "minecraft:entity.player.hurt_sweet_berry_bush");
                    }
                }

                if (destroyBlocks) {
                    // Cut a flat square of blocks at the blade's height
                    int r = (int) Math.ceil(hitRadius);
                    for (int x = -r; x <= r; x++) {
                        for (int z = -r; z <= r; z++) {
                            Block b = loc.getBlock().getRelative(x, 0, z);
                            if (Infinity.canDestroy(b)) {
                                Utilities.destroy(b, player);
                            }
                        }
                    }
                }

                if (traveled >= slashRange) {
                    cleanup();
                }
            }

            // Shared by the range limit and the early-exit case, so the stand is removed and the
            // timer cancelled either way.
            private void cleanup() {
                if (blade.isValid()) blade.remove();
                Utilities.playSoundAroundPlayer(player, "minecraft:entity.player.attack.sweep");
                cancel();
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Dashes the caster forward and, if they touch a living entity, pins it and knocks it away a
     * second later. There is no domain check here, and the cooldown starts as soon as the dash
     * begins, even if nothing is hit.
     */
    private void activateAbilityTwo(Player player, UUID id, long now) {
        int ability = 2;
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getMalevolentCleaveCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§c[Cleave Activated]");
        startCooldownActionBar(player, id, ability, NamedTextColor.RED, "Cleave Cooldown: ");

        double dashDistance = 7.0;
        double dashSpeed = 2.5;
        double damage = config.getMalevolentCleaveDamage();
        int grabDuration = 20;
        int bladeCount = 3;

        World world = player.getWorld();
        // Uses the full look vector including pitch, so looking up or down makes the dash climb or
        // drop.
        Vector direction = player.getLocation().getDirection().normalize();

        // Per-dash state kept across ticks: distance moved, whether a target was caught, the
        // target, and the blade stands to remove later.
        new BukkitRunnable() {
            double traveled = 0;
            boolean grabbed = false;
            LivingEntity target = null;
            List<ArmorStand> blades = new ArrayList<>();

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                if (!grabbed) {
                    // At 2.5 blocks per tick, traveled reaches 2.5, 5.0 and 7.5, so the fourth
                    // tick sees 7.5 ≥ 7 and stops; a dash moves the player at most three times.
                    if (traveled >= dashDistance) {
                        cancel();
                        return;
                    }

                    // Each step starts from the player's current position, so anything else that
                    // moved the player between ticks shifts the path.
                    Location nextLoc = player.getLocation().clone().add(direction.clone().multiply(dashSpeed));

                    // feet is the block at the destination, head the block above it; either being
                    // solid means the player would not fit.
                    Block feet = world.getBlockAt(nextLoc);
                    Block head = world.getBlockAt(nextLoc.clone().add(0, 1, 0));

                    boolean feetSolid = feet.getType().isSolid();
                    boolean headSolid = head.getType().isSolid();

                    // Try stepping up one or two blocks when the path is blocked
                    if (feetSolid || headSolid) {
                        // A one-block step needs the destination's y+1 and y+2 free; a two-block
                        // step needs y+2 and y+3. If the head block is solid, canStep1 is always
                        // false and only the two-block step can succeed. Example: a single wall
                        // block at feet height with air above gives a one-block step.
                        boolean canStep1 =
                                !world.getBlockAt(nextLoc.clone().add(0, 1, 0)).getType().isSolid() &&
                                        !world.getBlockAt(nextLoc.clone().add(0, 2, 0)).getType().isSolid();

                        boolean canStep2 =
                                !world.getBlockAt(nextLoc.clone().add(0, 2, 0)).getType().isSolid() &&
                                        !world.getBlockAt(nextLoc.clone().add(0, 3, 0)).getType().isSolid();

                        if (canStep1) {
                            nextLoc.add(0, 1, 0);
                            feetSolid = false;
                            headSolid = false;
                        } else if (canStep2) {
                            nextLoc.add(0, 2, 0);
                            feetSolid = false;
                            headSolid = false;
                        }
                    }

                    // Reached only when neither step fits; the dash ends where it is, without a
                    // grab.
                    if (feetSolid || headSolid) {
                        cancel();
                        return;
                    }

                    player.teleport(nextLoc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                    traveled += dashSpeed;

                    // Looks in a 2×2×2 box around the player's new position; the first living
                    // entity found is caught, and the break stops any others from being
                    // considered.
                    for (Entity e : world.getNearbyEntities(player.getLocation(), 1.0, 1.0, 1.0)) {
                        if (e instanceof LivingEntity le && le != player) {
                            target = le;
                            grabbed = true;

                            // The horizontal look direction places the target one block in front
                            // of the caster at the caster's height.
                            Vector horizDir = player.getLocation().getDirection().setY(0).normalize();
                            Location frontLoc = player.getLocation().clone().add(horizDir);
                            frontLoc.setY(player.getLocation().getY());
                            target.teleport(frontLoc, PlayerTeleportEvent.TeleportCause.PLUGIN);

                            player.setVelocity(new Vector(0, 0, 0));
                            target.setVelocity(new Vector(0, 0, 0));

                            // Amplifier 255 with no particles, ambient flag or icon, lasting
                            // grabDuration + 10 = 30 ticks, so the effects outlast the 20-tick
                            // hold until the release task removes them.
                            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, grabDuration + 10, 255, false, false, false));
                            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, grabDuration + 10, 255, false, false, false));
                            player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, grabDuration + 10, 255, false, false, false));

                            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, grabDuration + 10, 255, false, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, grabDuration + 10, 255, false, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, grabDuration + 10, 255, false, false, false));

                            // Ring of blades around the grabbed target
                            Location victimLoc = target.getLocation();
                            // Places bladeCount stands evenly on a 0.5-block circle around the
                            // target. With 3 blades the offsets are (0.5, 0), (-0.25, 0.433) and
                            // (-0.25, -0.433). They never move and are removed only by the release
                            // task.
                            for (int i = 0; i < bladeCount; i++) {
                                double angle = 2 * Math.PI * i / bladeCount;
                                double xOff = Math.cos(angle) * 0.5;
                                double zOff = Math.sin(angle) * 0.5;

                                Location bladeLoc = victimLoc.clone().add(xOff, 0, zOff);

                                ArmorStand bladeStand = world.spawn(bladeLoc, ArmorStand.class, stand -> {
                                    stand.setInvisible(true);
                                    stand.setGravity(false);
                                    stand.setMarker(false);
                                    stand.addScoreboardTag("sorcery_projectile");
                                    stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
                                    if (stand.getEquipment() != null) {
                                        stand.getEquipment().setHelmet(createStickWithModel("blade"));
                                    }
                                });
                                blades.add(bladeStand);
                            }


                            break;
                        }
                    }
                }

                // Checked in the same tick as the grab, so the release is scheduled once and the
                // dash timer is cancelled right after.
                if (grabbed) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Damage and knockback happen only if the target still exists and the
                            // caster is online. The knockback is the caster's look direction times
                            // 3, with its y replaced by 1.0 so the target always goes upward.
                            if (target != null && target.isValid() && player.isOnline()) {
                                target.damage(damage, player);

                                Vector backDir = player.getLocation().getDirection().normalize().multiply(3.0);
                                backDir.setY(1.0);
                                target.setVelocity(backDir);

                                Location explodeLoc = target.getLocation();
                                world.spawnParticle(Particle.EXPLOSION, explodeLoc, 1);
                                Utilities.playSoundAroundPlayer(player, "minecraft:entity.generic.explode");
                            }
                            // Runs even when the damage above was skipped. It removes every effect
                            // of these three types, including any the player or target had from
                            // another source.
                            player.removePotionEffect(PotionEffectType.WEAKNESS);
                            player.removePotionEffect(PotionEffectType.SLOWNESS);
                            player.removePotionEffect(PotionEffectType.MINING_FATIGUE);

                            if (target != null) {
                                target.removePotionEffect(PotionEffectType.WEAKNESS);
                                target.removePotionEffect(PotionEffectType.SLOWNESS);
                                target.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                            }

                            for (ArmorStand bs : blades) {
                                if (bs.isValid()) bs.remove();
                            }
                        }
                    }.runTaskLater(plugin, grabDuration);

                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Holds a flaming orb in front of the caster for a windup, then fires it via launchOrb. The
     * same domain rule as the blade applies, checked before the cooldown is written.
     */
    private void activateAbilityThree(Player player, UUID id, long now) {
        int ability = 3;
        if (Gambler.isPlayerNearAnyDomain(player, 25) && !Gambler.isPlayerOwnerDomain(player)) return;
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getMalevolentDivineFlameCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        Utilities.playSoundAroundPlayer(player, "minecraft:fuga");
        player.sendMessage("§6[Divine Flame Charging]");
        startCooldownActionBar(player, id, ability, NamedTextColor.GOLD, "Divine Flame Cooldown: ");

        World world = player.getWorld();
        // Distances in blocks and times in ticks: a 40-tick windup is 2 seconds, and the orb flies
        // for at most about 200 ticks after launch.
        double startDistance = 3.5;
        double projectileSpeed = 0.9;
        double explosionRadius = 13.0;
        double explosionDamage = config.getMalevolentDivineFlameDamage();
        int lifetime = 200;
        int windupTime = 40;

        // Starts 3.5 blocks out along the look vector from eye height.
        Location spawnLoc = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(startDistance));

        ArmorStand redOrb = world.spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(false);
            stand.setArms(true);
            stand.addScoreboardTag("sorcery_projectile");
            stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
            if (stand.getEquipment() != null) {
                stand.getEquipment().setHelmet(createStickWithModel("openfurnace"));
            }
        });

        Utilities.playSoundAroundPlayer(player, "minecraft:entity.blaze.shoot");
        world.spawnParticle(Particle.FLAME, spawnLoc, 20, 0.2, 0.2, 0.2, 0.02);

        Utilities.playSoundAroundPlayer(player, "minecraft:fuga");

        // Hold the orb in front of the player during windup, then launch it
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // If the orb or caster is gone during windup, the orb is removed and launchOrb is
                // never called.
                if (!redOrb.isValid() || !player.isOnline()) {
                    if (redOrb.isValid()) redOrb.remove();
                    cancel();
                    return;
                }

                // The orb is moved to the same point ahead of the eyes every tick, so it follows
                // the caster's aim until launch.
                Location loc = player.getEyeLocation().add(player.getLocation().getDirection().normalize().multiply(startDistance));
                redOrb.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                world.spawnParticle(Particle.FLAME, loc, 6, 0.1, 0.1, 0.1, 0.01);

                ticks++;
                // After 40 runs the hold timer is cancelled before the flight timer starts, so two
                // timers never move the orb at once.
                if (ticks >= windupTime) {
                    cancel();
                    launchOrb(redOrb, player, projectileSpeed, explosionRadius, explosionDamage, lifetime);
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Flies the orb straight along the caster's aim at launch time, exploding on a solid block or
     * a nearby living entity, or vanishing when its lifetime runs out.
     */
    private void launchOrb(ArmorStand redOrb, Player player, double projectileSpeed, double explosionRadius, double explosionDamage, int lifetime) {
        World world = player.getWorld();
        Vector direction = player.getEyeLocation().getDirection().normalize().multiply(projectileSpeed);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!redOrb.isValid() || !player.isOnline()) {
                    cleanup();
                    return;
                }

                Location loc = redOrb.getLocation().clone().add(direction);
                redOrb.teleport(loc, PlayerTeleportEvent.TeleportCause.PLUGIN);
                world.spawnParticle(Particle.FLAME, loc, 8, 0.1, 0.1, 0.1, 0.02);

                boolean hit = false;

                Block block = loc.getBlock();
                // Bedrock does not stop the orb, so it passes through bedrock layers.
                if (block.getType().isSolid() && block.getType() != Material.BEDROCK) hit = true;

                // The 2.4-block box counts any LivingEntity except the caster and the orb itself;
                // because armor stands are LivingEntity, other projectile stands also set off the
                // explosion.
                for (Entity e : world.getNearbyEntities(loc, 1.2, 1.2, 1.2)) {
                    if (e instanceof LivingEntity le && le != player && e != redOrb) hit = true;
                }

                if (hit) {
                    explodeWithArmorStand(loc, redOrb, player, explosionRadius, explosionDamage);
                    cleanup();
                    return;
                }

                // ticks only counts misses; the check is "greater than", so with lifetime 200 the
                // orb moves 201 times, about 181 blocks at 0.9 per tick, before removal.
                ticks++;
                if (ticks > lifetime) cleanup();
            }

            // Damages and ignites everything nearby, plays a spinning model animation at the
            // impact point, and then carves out a sphere of blocks.
            private void explodeWithArmorStand(Location loc, ArmorStand redOrb, Player player, double explosionRadius, double explosionDamage) {
                world.spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
                Utilities.playSoundAroundLoc(loc, "minecraft:entity.blaze.shoot");

                // The search is a box, not a sphere: anything within 13 blocks on each axis is
                // hit, so corners up to about 22.5 blocks away count. Fire lasts 100 ticks, 5
                // seconds.
                for (Entity e : world.getNearbyEntities(loc, explosionRadius, explosionRadius, explosionRadius)) {
                    if (e instanceof LivingEntity le && le != player) {
                        le.damage(explosionDamage, player);
                        le.setFireTicks(100);
                    }
                }

                // A separate stand carries the explosion model in its off hand; arms are enabled
                // for that.
                ArmorStand explosionStand = world.spawn(loc.clone().add(0, 0.1, 0), ArmorStand.class, stand -> {
                    stand.setVisible(false);
                    stand.setGravity(false);
                    stand.setMarker(false);
                    stand.setArms(true);
                    stand.addScoreboardTag("sorcery_projectile");
                    stand.addScoreboardTag("sorcery_owner_" + player.getUniqueId());
                    if (stand.getEquipment() != null) {
                        stand.getEquipment().setItemInOffHand(createStickWithModel("explosion"));
                    }
                });

                // 60 ticks of animation at 40 degrees of yaw per tick, one full turn every 9
                // ticks; the stand rises 0.02 blocks per tick.
                final double animTicks = 60.0;
                final double yawPerTick = 40.0;
                final double shrinkAt = 54.54545454545454;
                final double risePerTick = 0.02;

                // Spinning, rising explosion model animation
                new BukkitRunnable() {
                    int t = 0;
                    double yaw = 0.0;

                    @Override
                    public void run() {
                        if (!explosionStand.isValid()) { cancel(); return; }

                        yaw += yawPerTick;

                        Location standLoc = explosionStand.getLocation();
                        // Height is reset from the impact point each tick, not added to, starting
                        // 0.2 below it; at t = 59 the stand is 0.98 above it.
                        standLoc.setY(loc.getY() - 0.20 + (risePerTick * t));
                        standLoc.setPitch(0f);
                        standLoc.setYaw((float) (yaw % 360.0));
                        explosionStand.teleport(standLoc, PlayerTeleportEvent.TeleportCause.PLUGIN);

                        // shrinkAt truncates to 54, so the stand switches to small size exactly
                        // once, on the 55th tick.
                        if (t == (int) shrinkAt) explosionStand.setSmall(true);

                        world.spawnParticle(Particle.SMOKE, explosionStand.getLocation(), 10, 0.10, 0.10, 0.10, 0.02);
                        world.spawnParticle(Particle.FLAME, explosionStand.getLocation(), 6, 0.05, 0.05, 0.05, 0.01);

                        t++;
                        // On the 60th run the stand gets a final burst and sound and is removed.
                        if (t >= animTicks) {
                            world.spawnParticle(Particle.EXPLOSION, explosionStand.getLocation(), 6, 0.2, 0.2, 0.2, 0.02);
                            Utilities.playSoundAroundLoc(explosionStand.getLocation(), "minecraft:entity.blaze.shoot");
                            if (explosionStand.isValid()) explosionStand.remove();
                            cancel();
                        }
                    }
                }.runTaskTimer(plugin, 0, 1);

                // Destroy blocks within a sphere of the explosion radius
                int r = (int) Math.ceil(explosionRadius);
                // With r = 13 the loops test 27 × 27 × 27 = 19,683 blocks, keeping only those
                // whose corner coordinates lie within 13 blocks of the impact point.
                for (int x = -r; x <= r; x++)
                    for (int y = -r; y <= r; y++)
                        for (int z = -r; z <= r; z++) {
                            Block b = loc.getBlock().getRelative(x, y, z);
                            // canDestroy is checked before the distance, so blocks it rejects are
                            // skipped whatever their position.
                            if (Infinity.canDestroy(b) && b.getLocation().distanceSquared(loc) <= explosionRadius * explosionRadius) {
                                Utilities.destroy(b, player);
                            }
                        }
            }

            // Used on hit, timeout and early exit, so the orb stand never outlives its timer.
            private void cleanup() {
                if (redOrb.isValid()) redOrb.remove();
                cancel();
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Prepares the domain: sets the cooldown, waits 40 ticks, and spawns the shrine only if the
     * caster was not damaged in that time. Unlike the other abilities, the check here has no owner
     * exemption and uses a 50-block radius.
     */
    private void activateAbilityFour(Player player, UUID id, long now) {
        int ability = 4;
        if (Gambler.isPlayerNearAnyDomain(player, 50)) return;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // The cooldown is written before the windup, so a domain cancelled by a hit still costs
        // the full cooldown.
        playerCooldowns.put(ability, now + config.getMalevolentShrineCooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        Utilities.playSoundAroundPlayer(player, "minecraft:malevolentshrine");
        player.sendMessage("§9[Malevolent Shrine Preparing...]");
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_RED, "Malevolent Shrine Cooldown: ");
        Gambler.broadcastDomain(player, 51, NamedTextColor.DARK_RED);

        int delayTicks = 40;
        // The listener needs a flag it can change, and a captured local must be effectively final,
        // so a mutable holder is used.
        AtomicBoolean gotHit = new AtomicBoolean(false);
        player.setVelocity(new Vector(0, 0, 0));

        // Taking damage during the windup cancels the domain
        Listener damageListener = new Listener() {
            @EventHandler
            public void onDamage(EntityDamageEvent e) {
                // Any damage event for the caster counts, whatever its cause; by default Bukkit
                // also delivers cancelled events to this handler.
                if (e.getEntity().equals(player)) gotHit.set(true);
            }
        };
        // Registered for this cast only; the delayed task below unregisters it in every outcome.
        Bukkit.getPluginManager().registerEvents(damageListener, plugin);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Removes every slowness effect on the caster, not only one from this ability.
            player.removePotionEffect(PotionEffectType.SLOWNESS);

            if (!gotHit.get()) {
                // Domains are checked again because another one may have appeared during the
                // 2-second windup.
                if (!Gambler.isPlayerNearAnyDomain(player, 50)) {
                    spawnMalevolentShrine(player, id, now);
                }
            } else {
                player.sendMessage("§c[Malevolent Shrine Cancelled: You were hit!]");
            }

            // Unregistering from EntityDamageEvent's handler list is enough because that is the
            // only event this listener handles.
            EntityDamageEvent.getHandlerList().unregister(damageListener);
        }, delayTicks);
    }

    /**
     * Shows the remaining cooldown once a second, but only while this ability is the selected one.
     * When time is up it shows READY and removes the entry. Each activation starts its own timer.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // A logged-out player's timer just stops; the leftover expiry is harmless because
                // handleLeftClick compares it with the current time.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                // Read from the shared map each second, so a newer expiry written by a later cast
                // is picked up.
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();

                // READY appears only if the ability is selected at that moment; otherwise the
                // entry is still removed without any message.
                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                } else {
                    // While another slot is selected, the timer keeps running but shows nothing,
                    // so it does not overwrite that slot's messages.
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 20);
    }

    /**
     * Places the shrine stand behind the caster, damages every living entity within 50 blocks
     * every 5 ticks, and tears it all down after 400 ticks.
     */
    private void spawnMalevolentShrine(Player player, UUID id, long now) {
        World world = player.getWorld();

        // This is the third domain check in the chain, taken just before the shrine appears.
        if (Gambler.isPlayerNearAnyDomain(player, 50)) return;

        // Five blocks backward along the full look vector, so a tilted view also shifts the shrine
        // up or down.
        Location spawnLoc = player.getLocation().clone().add(player.getLocation().getDirection().normalize().multiply(-5));
        Utilities.playSoundAroundBigArea(player, "minecraft:malevolentshrinemusic", 1);
        Utilities.playSoundAroundBigArea(player, "minecraft:malevolentlaugh", 2);

        ArmorStand shrine = world.spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setMarker(true);
            if (stand.getEquipment() != null) {
                stand.getEquipment().setHelmet(createStickWithModel("malevolent_shrine"));
            }
        });

        player.sendMessage("§9[Malevolent Shrine Activated]");
        // Marks the caster as having an active domain for as long as the shrine stands.
        castingdomain.put(player.getUniqueId(), true);

        // Slash everything in range every 5 ticks while the shrine stands
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // If the shrine was removed early, the task stays scheduled but does nothing until the
            // cleanup cancels it.
            if (!shrine.isValid()) return;
            Location center = shrine.getLocation();
            double radius = 50;

            world.spawnParticle(Particle.SWEEP_ATTACK, center.clone().add(0, 1.5, 0), 25, 2, 1, 2, 0.05);

            // A box 100 blocks across centered on the shrine. Every living entity in it except the
            // caster and the shrine is hit each pulse, including other armor stands. Gliding
            // players are forced down, and velocity is zeroed every pulse, which holds targets in
            // place.
            for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
                if (e instanceof LivingEntity living && !e.equals(player) && !e.equals(shrine)) {
                    if (living instanceof Player p && p.isGliding()) p.setGliding(false);
                    world.spawnParticle(Particle.SWEEP_ATTACK, living.getLocation().add(0, 1, 0), 3, 0.2, 1, 0.2, 0.01);
                    // Damage is read from config on every pulse, so a config change takes effect
                    // while the shrine is active.
                    living.damage(config.getMalevolentShrineDamage(), player);
                    living.setVelocity(new Vector(0, 0, 0));
                }
            }
        }, 0L, 5L);

        // 400 ticks is 20 seconds, about 80 pulses at one every 5 ticks. The shrine, the pulse
        // task and the domain flag are all cleared together here.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (shrine.isValid()) shrine.remove();
            Bukkit.getScheduler().cancelTask(taskId);
            // Stops all sounds for the caster, which ends the music started at spawn for them;
            // other players' sounds are not touched here.
            player.stopAllSounds();
            Utilities.playSoundAroundBigArea(player, "minecraft:block.glass.break", 1);
            Utilities.playSoundAroundBigArea(player, "minecraft:block.glass.break", 2);
            Utilities.playSoundAroundBigArea(player, "minecraft:block.glass.break", 1);
            castingdomain.put(player.getUniqueId(), false);
        }, 400L);
    }


    /**
     * Returns null, not 0, for a player who has never selected anything.
     */
    public Integer getAbility(UUID id) {
        return abilities.get(id);
    }

    /**
     * Any negative value clears the selection. 0 is stored as "nothing selected" and advances to
     * slot 1 on the next right-click.
     */
    public void setAbility(UUID id, int ability) {
        if (ability < 0) abilities.remove(id);
        else abilities.put(id, ability);
    }
}
