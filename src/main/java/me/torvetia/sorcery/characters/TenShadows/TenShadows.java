/*
 * Runs a set of summoning abilities for players: right-clicks cycle a per-player selection, and
 * left-clicks fire the selected summon if its cooldown has passed and the player's grade allows
 * it. Each summon (two wolves, a diving armor-stand projectile, a pulling frog, a warden raised by
 * a chant that freezes everyone nearby, or a possession handed to the Sukuna handler) stores an
 * expiry timestamp in the shared cooldowns map. It then runs on Bukkit scheduler tasks that cancel
 * themselves. The selection and cooldown maps are keyed by player UUID and are read by both click
 * handlers and by the once-per-second action-bar task. Event listeners record players who kill a
 * hostile warden, and later warden casts by those players give them a pet warden instead.
 */
package me.torvetia.sorcery.characters.TenShadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Registers itself as a listener in the constructor, so creating a second instance would run every
 * event handler twice.
 */
public class TenShadows implements Listener {

    private final SukunaManager  sukunaManager;
    private final PossessHandler possessHandler;

    /**
     * Looks up the loaded SorceryJJK plugin while the object is being built, so this class can
     * only be created once that plugin is loaded; all cooldown and damage numbers come from this
     * config.
     */
    private final SorceryConfig config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));

    private final Plugin plugin;

    /**
     * Selected ability per player: 1 to 4 are the shadows, 5 is Sukuna, and a missing entry or 0
     * means nothing is selected yet.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps an ability number to the epoch-millisecond time when its cooldown ends;
     * entries are written on activation and removed by the action-bar task once they expire.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    public TenShadows(Plugin plugin, SukunaManager sukunaManager, PossessHandler possessHandler) {
        this.plugin = plugin;
        this.sukunaManager = sukunaManager;
        this.possessHandler = possessHandler;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // =====================
    // RIGHT CLICK HANDLER
    // =====================

    public void handleRightClick(Player player) {
        // Each right-click moves the selection one step forward and announces it; a locked ability
        // is still selected, and the grade check is repeated when it is used.
        UUID id = player.getUniqueId();

        int current = abilities.getOrDefault(id, 0);

        if (!sukunaManager.canSee(player)) {
            // With four slots, the modulo wraps 4 back to 1, and 0 (nothing selected) becomes 1. A
            // stored 5 left from a time the player could see Sukuna becomes 5 % 4 + 1 = 2.
            current = (current % 4) + 1; // cycle through abilities
        } else {
            // Here Sukuna is slot 5: 4 becomes 5, and 5 wraps to 1.
            current = (current % 5) + 1; // cycle through abilities, including Sukuna
        }

        abilities.put(id, current);

        Grades grades = SorceryJJK.getPlugin().getGrades();
        switch (current) {
            case 1 -> {
                // A smaller rank value passes the check, so any grade whose rank is at most
                // GRADE_3's unlocks the dogs; the same pattern is used for each slot below.
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[PET] Divine Dogs Selected!", NamedTextColor.DARK_GREEN));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[TARGET] Nue Selected!", NamedTextColor.DARK_GRAY));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[TARGET] Toad Selected!", NamedTextColor.GREEN));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    player.sendActionBar(Component.text("Warden", NamedTextColor.RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            // Slot 5 has no grade check, only the canSee gate that let the cycle reach it.
            case 5 -> player.sendActionBar(Component.text("Sukuna Selected!", NamedTextColor.DARK_BLUE));
            default -> player.sendActionBar(Component.text("Unknown Ability", NamedTextColor.GRAY));
        }
    }

    // =====================
    // LEFT CLICK HANDLER
    // =====================

    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        // Reads the cooldown before the grade check, so a locked ability can never be on cooldown,
        // because it was never activated.
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();
        // The fallback map is not stored, so a player with no cooldowns leaves nothing behind in
        // the map.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        if (remaining > 0) {
            // Integer division rounds down, so 2500 ms left shows as "2s", and anything under one
            // second shows "0s".
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        Grades grades = SorceryJJK.getPlugin().getGrades();
        switch (ability) {
            case 1 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    activateAbilityOne(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    activateAbilityTwo(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    activateAbilityThree(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank) {
                    activateAbilityFour(player, id, now);
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            case 5 -> {
                // Possession sets no cooldown here; whether a Sukuna is available is left entirely
                // to the manager.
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

    // =====================
    // ABILITY 1 (DIVINE DOGS)
    // =====================

    private void activateAbilityOne(Player player, UUID id, long now) {
        // The cooldown is stored before the wolves spawn, so a second click in the same tick
        // already sees it.
        int ability = 1;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getTenShadowsAbility1Cooldown() * 1000L);
        // The put is needed because getOrDefault may have returned a fresh map that is not yet in
        // cooldowns.
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9[Divine Dogs Activated]");

        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GREEN, "Divine Dogs Cooldown: ");

        // Both wolves spawn at the same point, one block toward +Z from the player, not in the
        // direction the player faces.
        Location loc = player.getLocation().add(0, 0, 1);

        // Spawn Snowy Wolf
        Wolf snowy = (Wolf) player.getWorld().spawnEntity(loc, EntityType.WOLF);
        snowy.setVariant(Wolf.Variant.SNOWY);
        snowy.setOwner(player);
        snowy.setTamed(true);
        Objects.requireNonNull(snowy.getAttribute(Attribute.MAX_HEALTH)).setBaseValue(80);
        // Health starts at 50 of the 80 maximum, plus 20 absorption on top.
        snowy.setHealth(50);
        Objects.requireNonNull(snowy.getAttribute(Attribute.ATTACK_DAMAGE)).setBaseValue(16);
        snowy.setAbsorptionAmount(20);
        // The 999999999-tick duration makes the effect last for the wolf's whole 60-second life;
        // the three false flags hide its particles and icon.
        snowy.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999999, 2, false, false, false));
        snowy.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 999999999, 1, false, false, false));

        // Spawn Black Wolf (haste dog)
        Wolf black = (Wolf) player.getWorld().spawnEntity(loc, EntityType.WOLF);
        black.setVariant(Wolf.Variant.BLACK);
        black.setOwner(player);
        black.setTamed(true);
        Objects.requireNonNull(black.getAttribute(Attribute.MAX_HEALTH)).setBaseValue(80);
        black.setHealth(50);
        Objects.requireNonNull(black.getAttribute(Attribute.ATTACK_DAMAGE)).setBaseValue(16);
        black.setAbsorptionAmount(20);
        black.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 999999999, 2, false, false, false));
        black.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 999999999, 2, false, false, false));

        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_AMBIENT, 1.0F, 1.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_AMBIENT, 1.0F, 2.0F);

        // AUTO-TARGETING AI FOR BOTH WOLVES
        makeWolfAutoAttack(player, snowy);
        makeWolfAutoAttack(player, black);

        // 60s lifetime
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!snowy.isDead()) snowy.remove();
            if (!black.isDead()) black.remove();
            player.sendMessage("§c[Divine Dogs disappeared]");
        }, 20 * 60);
    }

    // =====================
    // ABILITY 2 (NUE)
    // =====================

    private void activateAbilityTwo(Player player, UUID id, long now) {
        int maxDist = 35;
        // A miss, a non-living target or the player themselves ends the cast before any cooldown
        // is set, so a failed aim costs nothing.
        Entity target = player.getTargetEntity(maxDist);

        if (!(target instanceof LivingEntity firstTarget) || target.equals(player)) {
            player.sendActionBar(Component.text("§cNo valid target!", NamedTextColor.RED));
            return;
        }

        int ability = 2;
        Map<Integer, Long> cd = cooldowns.getOrDefault(id, new HashMap<>());
        cd.put(ability, now + config.getTenShadowsAbility2Cooldown() * 1000L);
        cooldowns.put(id, cd);

        // The first hit is dealt instantly and has no damager; the lightning hits later in the
        // loop credit the player as the source.
        firstTarget.damage(config.getTenShadowsAbility2Damage());

        player.sendMessage("§8[Nue summoned]");
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GRAY, "Nue Cooldown: ");

        // spawn armor stand as "Nue projectile"
        Location spawnLoc = player.getLocation().clone().add(0, 25, 0);
        ArmorStand nue = (ArmorStand) player.getWorld().spawnEntity(spawnLoc, EntityType.ARMOR_STAND);

        nue.setInvisible(true);
        nue.setInvulnerable(true);
        nue.setGravity(false);
        // As an invisible, invulnerable, gravity-free marker, the stand is only a moving point
        // that carries the visual item.
        nue.setMarker(true);

        nue.addScoreboardTag("sorcery_projectile");
        // Scoreboard tags mark the stand as a sorcery projectile and record the caster's UUID on
        // the entity itself.
        nue.addScoreboardTag("sorcery_owner_" + player.getUniqueId());

        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            NamespacedKey key = NamespacedKey.fromString("nue");
            // Sets the stick's item model to the "nue" key, so the resource pack decides how the
            // carried item looks.
            meta.setItemModel(key);
            stick.setItemMeta(meta);
        }
        nue.getEquipment().setItemInOffHand(stick);

        // NUE AI LOOP (DIVE → GLIDE FORWARD)
        World world = player.getWorld();

        // One-element arrays let the anonymous runnable change this state, because captured locals
        // must be effectively final.
        boolean[] forwardMode = { false };
        Vector[] forwardDir = {null};

        player.playSound(player.getLocation(), Sound.ENTITY_PARROT_IMITATE_ENDER_DRAGON, 1.0F, 2.0F);

        long startTime = System.currentTimeMillis();

        new BukkitRunnable() {
            @Override
            public void run() {
                // Whatever the state, the stand is removed after 6000 ms (about 120 ticks), or as
                // soon as it stops being valid.
                if (!nue.isValid() || System.currentTimeMillis() - startTime > 6000) {
                    nue.remove();
                    cancel();
                    return;
                }

                Location nLoc = nue.getLocation();

                // ========= FORWARD MODE =========
                if (forwardMode[0]) {
                    // Forward mode moves 2.1 blocks per tick along a horizontal direction and
                    // keeps Y fixed, so the stand glides level.
                    Location newLoc = nLoc.clone().add(forwardDir[0].clone().multiply(2.1));
                    newLoc.setY(nLoc.getY());
                    nue.teleport(newLoc);

                    // Each tick, every living entity except the caster within the 1.2-block box is
                    // struck again, so an entity that stays in the path can be hit on several
                    // ticks.
                    for (Entity e : nue.getNearbyEntities(1.2, 1.2, 1.2)) {
                        if (e instanceof LivingEntity living && !e.equals(player)) {
                            world.strikeLightningEffect(living.getLocation()); // lightning FX
                            living.damage(config.getTenShadowsAbility2LightningDamage(), player);
                        }
                    }
                    // Returning here keeps forward mode from ever going back to diving.
                    return;
                }

                // ========= NORMAL DIVE MODE =========
                if (firstTarget.isDead() || !firstTarget.isValid()) {
                    forwardMode[0] = true;
                    // The direction comes from the stand's own yaw. A zero-length result falls
                    // back to +X, so normalize never divides by zero.
                    Vector dir = nLoc.getDirection().clone();
                    dir.setY(0);
                    if (dir.length() == 0) dir = new Vector(1, 0, 0);
                    forwardDir[0] = dir.normalize();
                    return;
                }

                Location tLoc = firstTarget.getLocation().add(0, 1, 0);

                // Check for collisions
                for (Entity e : nue.getNearbyEntities(1.2, 1.2, 1.2)) {
                    if (e instanceof LivingEntity living && !e.equals(player)) {
                        world.strikeLightningEffect(living.getLocation());
                        // Touching any living entity other than the caster deals the lightning
                        // damage to the first target, not to the entity touched, and switches to
                        // gliding.
                        firstTarget.damage(config.getTenShadowsAbility2LightningDamage(), player);

                        forwardMode[0] = true;

                        Vector dir = nLoc.getDirection().clone();
                        dir.setY(0);
                        if (dir.length() == 0) dir = new Vector(1, 0, 0);
                        forwardDir[0] = dir.normalize();
                        return;
                    }
                }

                // Reached target
                if (nLoc.distance(tLoc) < 1.5) {
                    world.strikeLightningEffect(firstTarget.getLocation());
                    firstTarget.damage(config.getTenShadowsAbility2LightningDamage(), player);

                    forwardMode[0] = true;

                    Vector dir = nLoc.getDirection().clone();
                    dir.setY(0);
                    if (dir.length() == 0) dir = new Vector(1, 0, 0);
                    forwardDir[0] = dir.normalize();
                    return;
                }

                // Dive toward target
                Vector diveDirection = tLoc.toVector().subtract(nLoc.toVector()).normalize();
                nue.teleport(nLoc.add(diveDirection.multiply(2.2)));
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // =====================
    // ABILITY 3 (TOAD)
    // =====================

    private void activateAbilityThree(Player player, UUID id, long now) {
        int maxDistance = 30;
        // As with Nue, a miss or self-target returns before the cooldown is written.
        Entity target = player.getTargetEntity(maxDistance);

        if (!(target instanceof LivingEntity) || target.equals(player)) {
            player.sendActionBar(Component.text("§cNo valid target in sight!", NamedTextColor.RED));
            return;
        }

        int ability = 3;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + config.getTenShadowsAbility3Cooldown() * 1000L);
        cooldowns.put(id, playerCooldowns);

        Location loc = player.getLocation();
        // The frog stands two blocks toward +Z from the caster, whichever way they face.
        loc.setZ(loc.getZ() + 2);

        Frog frog = (Frog) player.getWorld().spawnEntity(loc, EntityType.FROG);
        frog.setVariant(Frog.Variant.TEMPERATE);
        // With AI off the frog stays in place and only shows that the ability is running; the
        // pulling is done by the timer below.
        frog.setAI(false);
        frog.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 9999999, 30));
        // Scale 3 triples the frog's size through the SCALE attribute.
        Objects.requireNonNull(frog.getAttribute(Attribute.SCALE)).setBaseValue(3);

        player.sendMessage("§9[Toad Activated]");
        startCooldownActionBar(player, id, ability, NamedTextColor.GREEN, "Toad Cooldown: ");

        ((LivingEntity) target).damage(config.getTenShadowsAbility3Damage());

        new BukkitRunnable() {
            @Override
            public void run() {
                // Stops when the target is gone or the frog has died; the frog is removed only if
                // it is still alive.
                if (target.isDead() || frog.isDead() || !target.isValid()) {
                    cancel();
                    if (!frog.isDead()) frog.remove();
                    return;
                }

                Location targetLoc = target.getLocation();
                Location playerLoc = player.getLocation();
                ((LivingEntity) target).addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 20));

                double distance = targetLoc.distance(playerLoc);

                // Arriving within one block ends the pull and removes the slowness at once.
                if (distance <= 1.0) {
                    if (!frog.isDead()) frog.remove();
                    ((LivingEntity) target).removePotionEffect(PotionEffectType.SLOWNESS);
                    cancel();
                    return;
                }

                // pull the target toward the player
                double step = 2.0;
                double dx = playerLoc.getX() - targetLoc.getX();
                double dy = playerLoc.getY() - targetLoc.getY();
                double dz = playerLoc.getZ() - targetLoc.getZ();

                double newX = targetLoc.getX() + (dx / distance) * step;
                double newY = targetLoc.getY() + (dy / distance) * step;
                double newZ = targetLoc.getZ() + (dz / distance) * step;

                target.teleport(new Location(targetLoc.getWorld(), newX, newY, newZ, targetLoc.getYaw(), targetLoc.getPitch()));
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }


    /**
     * Sends the first message at once and one more every ticksDelay ticks, then runs after one
     * period after the last message. With 5 messages and 40 ticks, they go out at ticks 0, 40, 80,
     * 120 and 160, and after runs at 200.
     */
    public void sendSequentialMessages(Player player,
                                       List<String> messages,
                                       long ticksDelay,
                                       Plugin plugin,
                                       Runnable after) {
        new BukkitRunnable() {
            int index = 0;

            @Override
            public void run() {
                if (index >= messages.size()) {
                    cancel();
                    // A null after is allowed and simply skipped.
                    if (after != null) {
                        after.run();
                    }
                    return;
                }

                player.sendMessage(messages.get(index));
                index++;
            }
        }.runTaskTimer(plugin, 0L, ticksDelay);
    }



    /**
     * Warden spawned by each caster. It is used to allow an early despawn and is cleared when the
     * warden is removed.
     */
    private final Map<UUID, Warden> activeWardens = new HashMap<>();
    private void activateAbilityFour(Player player, UUID id, long now) {

        // Despawn
        if (activeWardens.containsKey(id)) {
            // Casting again while a pet warden is alive removes it early and returns before the
            // cooldown is set. For players not on the saved list, a new warden is spawned, and the
            // map entry is overwritten.
            Warden existing = activeWardens.get(id);
            if (existing.isValid() && Utilities.PersistentPlayerList.isSaved(player.getUniqueId())) {
                existing.remove();
                activeWardens.remove(id);
                player.sendMessage("§cYour Warden has been despawned early.");
                return;
            }
        }

        int ability = 4;

        Map<Integer, Long> cd = cooldowns.getOrDefault(id, new HashMap<>());
        cd.put(ability, now + config.getTenShadowsAbility4Cooldown() * 1000L);
        cooldowns.put(id, cd);

        List<String> chant = List.of(
                "Sacred Treasure swing and ring, ring",
                "With this treasure, I summon...",
                "Eight-Handled Sword...",
                "Divergent Sila Divine General...",
                "Warden."
        );

        // Pitch 0 makes the facing vector horizontal, so the warden spawns two blocks straight
        // behind the caster at the same height.
        Location loc = player.getLocation().clone();
        loc.setPitch(0.0F);
        loc.add(loc.getDirection().normalize().multiply(-2));

        // AI is turned off inside the spawn callback, before the entity enters the world, so it
        // does nothing during the chant.
        Warden warden = player.getWorld().spawn(loc, Warden.class, w -> w.setAI(false));
        activeWardens.put(id, warden);

        // Freeze caster and nearby entities
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20000, 255, false, false, true));
        freezePlayer(player, 100); // seconds
        player.setInvulnerable(true);

        // Everything within a 15-block box around the spawn point is frozen. Other players hear
        // the chant and are released when their copy of it finishes.
        for (Entity e : loc.getWorld().getNearbyEntities(loc, 15, 15, 15)) {
            if (e instanceof Player p && !p.equals(player)) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20000, 255, false, false, true));
                freezePlayer(p, 100);
                p.setInvulnerable(true);

                sendSequentialMessages(p, chant, 40, plugin, () -> {
                    p.removePotionEffect(PotionEffectType.SLOWNESS);
                    forceUnfreeze(p);
                    p.setInvulnerable(false);
                });

            } else if (e instanceof LivingEntity le) {
                le.setAI(false);
                le.setInvulnerable(true);

                // 200 ticks matches the end of the chant (5 lines × 40 ticks), so mobs wake up
                // about when the warden is released.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    le.setAI(true);
                    le.setInvulnerable(false);
                }, 200L);
            }
        }

        sendSequentialMessages(player, chant, 40, plugin, () -> {
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            forceUnfreeze(player);

            player.setInvulnerable(false);
            warden.setInvulnerable(false);

            // Players on the persistent list, added by OnWardenDeath, get a pet warden for 60
            // seconds; everyone else is attacked by it for up to 120 seconds.
            if (Utilities.PersistentPlayerList.isSaved(player.getUniqueId())) {
                setPet(player, warden, plugin);

                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (warden.isValid()) {
                        warden.remove();
                        activeWardens.remove(id);
                        player.sendMessage("§8[Warden despawned]");
                    }
                }, 20L * 60L);
            } else {
                warden.setAI(true);
                // The stick chestplate marks this warden as hostile, and OnWardenDeath only
                // rewards kills of wardens that carry it.
                warden.getEquipment().setChestplate(ItemStack.of(Material.STICK));
                warden.teleport(player);
                player.damage(25, warden);
                // The warden hits for 25 damage, and the fixed +X, +Y velocity throws the caster
                // away before the chase starts.
                player.setVelocity(new Vector(4, 1, 0));
                warden.setTarget(player);
                warden.setAggressive(true);
                warden.setAnger(player, 100);

                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (warden.isValid()) {
                        warden.remove();
                        activeWardens.remove(id);
                        player.sendMessage("§8[Warden despawned]");
                    }
                }, 20L * 120L);
            }
        });
    }

    // ===============================
    // FREEZE PLAYER
    // ===============================
    private final Map<UUID, BukkitTask> activeFreezes = new HashMap<>();

    /**
     * Holds the player in place by zeroing their velocity and ending any glide on every tick for
     * seconds × 20 ticks; 100 seconds is 2000 ticks.
     */
    public void freezePlayer(Player player, int seconds) {
        UUID id = player.getUniqueId();

        // Any running freeze is cancelled first, so each player has at most one freeze task.
        forceUnfreeze(player);

        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = seconds * 20;

            @Override
            public void run() {
                // A player who logs off stops the task and clears its entry.
                if (!player.isOnline()) {
                    cancel();
                    activeFreezes.remove(id);
                    return;
                }

                player.setVelocity(new Vector(0, 0, 0));

                if (player.isGliding()) {
                    player.setGliding(false);
                }

                if (++ticks >= maxTicks) {
                    activeFreezes.remove(id);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Stored after scheduling, so that forceUnfreeze can cancel the task before it has run
        // out.
        activeFreezes.put(id, task);
    }

    public void forceUnfreeze(Player player) {
        UUID id = player.getUniqueId();

        // Removing the entry and then cancelling stops the freeze loop; the final zero velocity
        // clears any speed left over.
        BukkitTask task = activeFreezes.remove(id);
        if (task != null) {
            task.cancel();
        }

        player.setVelocity(new Vector(0, 0, 0));
    }


    /**
     * Per wolf UUID: true while the wolf picks targets on its own, false once its owner has hit
     * something.
     */
    private final Map<UUID, Boolean> wolfAutoMode = new HashMap<>();

    private void makeWolfAutoAttack(Player owner, Wolf wolf) {
        UUID wolfId = wolf.getUniqueId();
        wolfAutoMode.put(wolfId, true);

        // One listener is registered per wolf. Any damage the owner deals, to any entity, switches
        // that wolf to manual for the rest of its life.
        org.bukkit.event.Listener ownerHit = new org.bukkit.event.Listener() {
            @org.bukkit.event.EventHandler
            public void onHit(org.bukkit.event.entity.EntityDamageByEntityEvent e) {
                if (!(e.getDamager() instanceof Player p)) return;
                if (!p.getUniqueId().equals(owner.getUniqueId())) return;

                wolfAutoMode.put(wolfId, false); // disable auto attack
            }
        };
        Bukkit.getPluginManager().registerEvents(ownerHit, plugin);

        // Runs every 10 ticks, first after 10. Retargeting is skipped while the wolf is in manual
        // mode. Once the wolf is dead or removed, the timer stops and drops the wolf's listener
        // and entry.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (wolf.isDead()) {
                task.cancel();
                HandlerList.unregisterAll(ownerHit);
                wolfAutoMode.remove(wolfId);
                return;
            }
            if (!wolfAutoMode.getOrDefault(wolfId, true)) return;

            // Searches a 20-block box around the wolf for the nearest Monster and, if one is
            // found, sets it as the wolf's target.
            LivingEntity nearest = findNearestHostile(wolf.getLocation(), 20);
            if (nearest == null || nearest.isDead()) return;

            wolf.setTarget(nearest);
        }, 10L, 10L);
    }

    /**
     * Turns a warden into a pet by hiding a baby husk under it: the husk moves through the
     * WardenHandler goal, and the warden is teleported onto the husk every tick.
     */
    public static void setPet(Player player, Warden warden, Plugin plugin) {
        warden.setAI(false);
        warden.setSilent(true);
        warden.setCollidable(false);
        // Husk extends Zombie, so the cast holds; the husk is silent, invulnerable and invisible,
        // so only the warden can be seen.
        Zombie fakeZombie = (Zombie) player.getWorld().spawnEntity(warden.getLocation(), EntityType.HUSK);
        fakeZombie.setSilent(true);
        fakeZombie.setInvulnerable(true);
        fakeZombie.setInvisible(true);
        fakeZombie.setBaby();
        warden.setCollidable(false);

        // Priority 0 puts this goal ahead of the husk's other goals.
        Bukkit.getMobGoals().addGoal(fakeZombie, 0, new WardenHandler(fakeZombie, player, true, true));
        // --- Listener to redirect the fake zombie's attacks to the warden ---
       Listener hitRedirect = new Listener() {
            @EventHandler
            public void onDamage(EntityDamageByEntityEvent event) {
                if (!(event.getDamager() instanceof Husk)) return;
                if (!event.getDamager().equals(fakeZombie)) return;

                // Hits by the hidden husk are cancelled, and the warden attacks the victim
                // instead, so the damage comes from the warden.
                event.setCancelled(true);

                if(event.getEntity() instanceof LivingEntity victim) {

                    if (event.getEntity().equals(warden) && event.getDamager().equals(player)) {
                        event.setCancelled(true);
                        return;
                    }

                    warden.attack(victim);
                } else {
                    return;
                }
            }
        };
        Bukkit.getPluginManager().registerEvents(hitRedirect, plugin);

        // --- keep the warden on the fake zombie's position ---
        new BukkitRunnable() {
            @Override
            public void run() {
                // When the warden is gone, the husk and the hit listener are cleaned up too. When
                // the husk is gone, the listener and task stop but the warden stays.
                if (!warden.isValid() || warden.isDead()) {
                    fakeZombie.remove();
                    HandlerList.unregisterAll(hitRedirect);
                    cancel();
                    return;
                }

                if (!fakeZombie.isValid()) {
                    player.sendMessage("zombie somehow died");
                    HandlerList.unregisterAll(hitRedirect);
                    cancel();
                    return;
                }

                warden.teleport(fakeZombie.getLocation());

                // Resetting fire ticks every tick keeps the hidden husk from burning.
                fakeZombie.setFireTicks(0);
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    /**
     * Returns the Monster closest to loc within a cube of radius on each side, or null if there is
     * none.
     */
    private LivingEntity findNearestHostile(Location loc, double radius) {
        LivingEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(e instanceof LivingEntity le)) continue;
            if (!(le instanceof Monster)) continue; // only target hostiles

            // Squared distance orders entities the same as true distance without a square root; on
            // a tie, the first entity found is kept.
            double dist = le.getLocation().distanceSquared(loc);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = le;
            }
        }

        return nearest;
    }


    // =====================
    // COOLDOWN ACTION BAR
    // =====================

    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        // Runs once per second until the cooldown ends or the player logs off, and only shows text
        // while this ability is the one selected.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();
                int selected   = abilities.getOrDefault(id, 0);

                // On expiry, [READY] is shown only if the ability is still selected. The entry is
                // removed so the map does not grow, and it is put back in case getOrDefault
                // returned a fresh map.
                if (remaining <= 0) {
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                    return;
                }

                if (selected == ability) {
                    player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Returns null, not 0, for a player who has never selected anything.
     */
    public Integer getAbility(UUID id)  {
        return abilities.get(id);
    }

    public void setAbility(UUID id, int ability) {
        // Any negative value clears the selection, so the next right-click starts again from slot
        // 1.
        if (ability < 0) {
            abilities.remove(id);
            return;
        }
        abilities.put(id, ability);
        return;
    }

    // ===============================
    // LISTENERS
    // ===============================

    @EventHandler
    public void OnWardenDeath(EntityDeathEvent e) {
       LivingEntity entity = e.getEntity();
       Player killer = entity.getKiller();

       // Rewards a killer only once, and only for wardens wearing the stick chestplate set by the
       // hostile branch of the warden ability; pet wardens never get it.
       if ((entity instanceof Warden w) &&
               (killer != null
                       && w.getEquipment().getChestplate().equals(ItemStack.of(Material.STICK))
                       && !Utilities.PersistentPlayerList.isSaved(killer.getUniqueId()))) {

           killer.sendMessage("You have killed Warden! He is no longer going to attack you.");
           // Being on this list is what makes later warden casts by this player give a pet, and it
           // also allows the early despawn.
           Utilities.PersistentPlayerList.add(killer.getUniqueId());
       }
    }

    /**
     * Runs at HIGH priority and checks every wolf, not only the Divine Dogs, against any warden
     * whose AI is off.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityTarget(EntityTargetEvent e) {
        Entity entity = e.getEntity();
        Entity target = e.getTarget();

        // Wolves never target an AI-less (pet) Warden
        if (entity instanceof Wolf && target instanceof Warden w) {
            if(!w.hasAI()) {
                e.setCancelled(true);
            }
        }
    }


}
