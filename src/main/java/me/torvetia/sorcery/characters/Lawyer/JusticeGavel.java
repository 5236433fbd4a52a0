/*
 * Runs the three selectable abilities of a gavel weapon. Right-click cycles a per-player selection
 * from 1 to 3, and left-click fires the selected ability when its cooldown has passed and the
 * player's grade rank is low enough. Selection 1 is passive: a timer every 10 ticks buffs any
 * online player who has it selected, holds the matching item and meets the grade. Selection 2
 * stuns the looked-at living entity until the caster's next hit on it, which deals multiplied
 * damage, or until 100 ticks pass. Selection 3 blasts blocks and launches nearby entities.
 * Cooldowns are absolute millisecond expiries per player and ability, and a repeating task counts
 * them down and clears them.
 */
package me.torvetia.sorcery.characters.Lawyer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.characters.Gambler;
import me.torvetia.sorcery.characters.Infinity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class JusticeGavel implements Listener {
    private final Plugin plugin;
    /**
     * Maps each caster's UUID to the one entity that caster currently has stunned; both the
     * one-shot hit listener and the 100-tick expiry task read and clear it.
     */
    private final Map<UUID, LivingEntity> stunnedTargets = new HashMap<>();
    /**
     * Selected ability per player UUID; a missing entry reads as 0, which neither click handler
     * treats as a usable ability.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps an ability number to the wall-clock millisecond at which its cooldown ends.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();
    private final SorceryConfig config;

    public JusticeGavel(Plugin plugin) {
        this.plugin = plugin;
        this.config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
        // Every 10 ticks re-applies 40-tick Speed II and Haste II (amplifier 1), so the buffs
        // overlap while the conditions hold and lapse within two seconds after they stop.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    UUID id = p.getUniqueId();
                    int selected = abilities.getOrDefault(id, 0);
                    Grades grades = SorceryJJK.getPlugin().getGrades();

                    // The grade check passes when the player's rank number is at or below the
                    // Grade 3 rank.
                    if (selected == 1 && isHoldingJudgementGavel(p) && grades.getPlayerGrade(p).rank <= Grades.Grade.GRADE_3.rank) {
                        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 1, true, false, true));
                        p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, 1, true, false, true));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Builds a plain stick whose item model is set from the given namespaced key string; if the
     * item has no meta it comes back without a model.
     */
    private ItemStack createStickWithModel(String modelName) {
        ItemStack stick = new ItemStack(Material.STICK);
        ItemMeta meta = stick.getItemMeta();
        if (meta != null) {
            NamespacedKey key = NamespacedKey.fromString(modelName);
            meta.setItemModel(key);
            stick.setItemMeta(meta);
        }
        return stick;
    }

    /**
     * Advances the selection cyclically: 0 or 3 becomes 1, 1 becomes 2, 2 becomes 3, e.g. (3 % 3)
     * + 1 = 1. The new selection is stored even when the grade is too low; only the message
     * differs.
     */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);
        current = (current % 3) + 1;
        abilities.put(id, current);

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (current) {
            case 1 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank)
                    player.sendActionBar(Component.text("[AMPLIFIER] Light Weapon Selected!", NamedTextColor.DARK_GREEN));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank)
                    player.sendActionBar(Component.text("[MELEE] Justice Served Selected!", NamedTextColor.DARK_GRAY));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank)
                    player.sendActionBar(Component.text("[EXPLOSIVE] Final Judgement Selected!", NamedTextColor.GREEN));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
            }
            // Not reached, since current is always 1 to 3 for the non-negative values this map
            // holds.
            default -> player.sendActionBar(Component.text("Unknown Ability", NamedTextColor.GRAY));
        }
    }

    /**
     * Selection 1 is passive and returns before any cooldown lookup. Remaining seconds are
     * truncated by integer division, so 1500 ms left shows as 1s.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        if (ability == 1) return;
        long now = System.currentTimeMillis();
        // The fresh map from getOrDefault is only read here and is not stored.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        if (remaining > 0) {
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (ability) {
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank)
                    activateAbilityTwo(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank)
                    activateAbilityThree(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
            }
            // Reached for 0 and for any other value stored through setAbility besides 1 to 3.
            default -> player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * Stuns the living entity within 5 blocks along the caster's view. It returns without starting
     * a cooldown when nothing living, or the caster, is targeted.
     */
    private void activateAbilityTwo(Player player, UUID id, long now) {
        final int ability = 2;
        Entity targetEntity = player.getTargetEntity(5);
        if (targetEntity == null || !(targetEntity instanceof LivingEntity target) || target.equals(player)) return;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // The configured cooldown is in seconds; e.g. 12 gives an expiry 12000 ms after now.
        playerCooldowns.put(ability, now + (config.getJusticeGavelAbility2Cooldown() * 1000L));
        cooldowns.put(id, playerCooldowns);
        player.sendMessage("§9[Justice Served Activated]");
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GRAY, "Justice Served Cooldown: ");

        // Keyed by the caster, so a caster holds at most one stunned target. A second stun
        // replaces the first entry, and a replaced mob gets its AI back at once.
        LivingEntity replaced = stunnedTargets.put(player.getUniqueId(), target);
        if (replaced != null && !(replaced instanceof Player)) replaced.setAI(true);
        // Players keep their AI, so they are held by max-level Slowness for 100 ticks plus a
        // 5-second velocity freeze; mobs have their AI switched off instead.
        if (target instanceof Player p) {
            p.sendMessage("§cYou have been stunned by Justice Served!");
            p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 255, false, false, false));
            freezePlayer(p, 5);
        } else {
            target.setAI(false);
        }

        // One-shot listener bound to this cast. It reacts only when the caster damages the entity
        // currently recorded for that caster, then ends the stun, clears the entry and unregisters
        // itself.
        Listener nextHit = new Listener() {
            @EventHandler
            public void onNextHit(EntityDamageByEntityEvent event) {
                if (!(event.getDamager() instanceof Player damager)) return;
                if (!damager.equals(player)) return;
                LivingEntity stunned = stunnedTargets.get(player.getUniqueId());
                if (stunned == null) return;
                if (!event.getEntity().equals(stunned)) return;
                // e.g. a 6-damage hit with a multiplier of 2.0 becomes 12.
                event.setDamage(event.getDamage() * config.getJusticeGavelAbility2Multiplier());
                if (stunned instanceof Player p) {
                    p.removePotionEffect(PotionEffectType.SLOWNESS);
                    p.sendMessage("§aThe stun has been broken by your hit!");
                    forceUnfreeze(p);
                } else {
                    stunned.setAI(true);
                }

                stunnedTargets.remove(player.getUniqueId());
                HandlerList.unregisterAll(this);
            }
        };
        Bukkit.getPluginManager().registerEvents(nextHit, plugin);

        // Ends the stun after 100 ticks and unregisters the listener if no hit did. If the bonus
        // hit already ended it, or a later stun replaced it, the entry is gone or holds the later
        // target, and nothing else happens. The freeze task stops by itself at the same point.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Unregistering first removes this cast's listener whether or not the recorded
                // stun still belongs to this cast.
                HandlerList.unregisterAll(nextHit);
                LivingEntity stunned = stunnedTargets.get(player.getUniqueId());
                // Reference comparison: only the target stored by this cast is released here.
                if (stunned != target) return;
                if (stunned instanceof Player p) {
                    p.removePotionEffect(PotionEffectType.SLOWNESS);
                    p.sendMessage("§aThe stun has worn off!");
                } else {
                    stunned.setAI(true);
                }

                stunnedTargets.remove(player.getUniqueId());
            }
        }.runTaskLater(plugin, 100L);
    }

    /**
     * Refuses to fire within 25 blocks of any domain and needs a living entity within 5 blocks of
     * sight. It then records the cooldown, explodes at the target's feet and gives the caster
     * Absorption XI (amplifier 10) for 60 ticks.
     */
    private void activateAbilityThree(Player player, UUID id, long now) {
        final int ability = 3;
        if (Gambler.isPlayerNearAnyDomain(player, 25.0)) return;
        Entity target = player.getTargetEntity(5);
        if (target == null || !(target instanceof LivingEntity living)) return;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Configured seconds become an absolute millisecond expiry.
        playerCooldowns.put(ability, now + (config.getJusticeGavelAbility3Cooldown() * 1000L));
        cooldowns.put(id, playerCooldowns);

        if (Gambler.isPlayerNearAnyDomain(player, 25.0)) return;

        spawnStrongExplosion(player, living.getLocation());
        player.sendMessage("§9[Final Judgement Activated]");
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 60, 10));
        startCooldownActionBar(player, id, ability, NamedTextColor.YELLOW, "Final Judgement Cooldown: ");
    }

    /**
     * Repeats every 20 ticks, starting at once. While time remains it shows whole seconds left,
     * but only if that ability is still selected. Once the expiry passes it shows [READY] to a
     * player who still has it selected, deletes the entry and stops. If the player goes offline it
     * stops and leaves the entry in place.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();
                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    // When an entry exists, the map fetched above is the stored one, so this
                    // removes the expiry in place; the put also stores an empty map if none
                    // existed.
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                    return;
                }
                int selected = abilities.getOrDefault(id, 0);
                if (selected == ability) {
                    player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Returns null, not 0, for a player with no selection.
     */
    public Integer getAbility(UUID id) {
        return abilities.get(id);
    }

    /**
     * A negative value clears the selection, which the click handlers then read as 0.
     */
    public void setAbility(UUID id, int ability) {
        if (ability < 0) abilities.remove(id);
        else abilities.put(id, ability);
    }

    /**
     * True only for an iron axe in the main hand whose item model equals the key parsed from the
     * judgementgavel string.
     */
    private boolean isHoldingJudgementGavel(Player player) {
        if (player == null || !player.isOnline()) return false;
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() != Material.IRON_AXE) return false;
        ItemMeta meta = hand.getItemMeta();
        if (meta == null) return false;
        if (!meta.hasItemModel()) return false;
        NamespacedKey key = NamespacedKey.fromString("judgementgavel");

        return key != null && key.equals(meta.getItemModel());
    }

    /**
     * Breaks blocks within a sphere of radius 4 around the point. It then damages every living
     * entity in range, except the caster, by an amount that falls off linearly with distance, and
     * launches each one.
     */
    private void spawnStrongExplosion(Player player, Location loc) {
        World world = player.getWorld();

        final double radius = 4.0;
        final double damageRadius = 20;
        final double extraDamage = config.getJusticeGavelAbility3Damage();
        final double playerLaunch = 2;
        final double entityLaunch = 1.3;

        world.spawnParticle(Particle.EXPLOSION, loc, 5, 0.8, 0.8, 0.8, 0.1);
        world.spawnParticle(Particle.EXPLOSION, loc, 30, 2, 2, 2, 0.05);
        Utilities.playSoundAroundLoc(loc, "minecraft:entity.generic.explode");

        // Scans offsets from -4 to 4 on each axis and keeps those whose Euclidean length is at
        // most 4; e.g. (3,2,2) has length about 4.12 and is skipped.
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    double dist = Math.sqrt(x * x + y * y + z * z);
                    if (dist > radius) continue;
                    Block b = world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z);
                    // Infinity.canDestroy decides which blocks may be broken, and
                    // Utilities.destroy breaks them with the caster passed along.
                    if (!Infinity.canDestroy(b)) continue;
                    Utilities.destroy(b, player);
                }
            }
        }

        // getNearbyEntities takes half-sizes, so this searches a 40-block cube; its corners lie
        // past 20 blocks, where falloff clamps to 0.
        for (Entity e : world.getNearbyEntities(loc, damageRadius, damageRadius, damageRadius)) {
            if (!(e instanceof LivingEntity living)) continue;
            if (living.isDead() || !living.isValid()) continue;

            double dist = living.getLocation().distance(loc);
            // Linear falloff: at 5 blocks 1 - 5/20 = 0.75, so a configured 20 damage deals 15.
            double falloff = Math.max(0, 1.0 - (dist / damageRadius));

            // The caster takes no damage but is still launched below, with 2 vertical velocity
            // against 1.3 for everyone else.
            if (!living.getUniqueId().equals(player.getUniqueId()))
                living.damage(extraDamage * falloff, player);

            double launchY = living.getUniqueId().equals(player.getUniqueId()) ? playerLaunch : entityLaunch;
            Vector dir = living.getLocation().toVector().subtract(loc.toVector());
            // An entity exactly at the blast point has no direction, so a random horizontal one
            // replaces it rather than normalizing a zero vector.
            if (dir.lengthSquared() == 0) dir = new Vector(Math.random() - 0.5, 0, Math.random() - 0.5);
            // The outward push is scaled to length 0.5 before its Y is replaced by the fixed
            // launch height.
            dir = dir.normalize().multiply(0.5);
            Vector vel = new Vector(dir.getX(), launchY, dir.getZ());
            living.setVelocity(vel);
        }
    }

    /**
     * Running freeze task per player, so that a new freeze or an unfreeze can cancel it.
     */
    private final Map<UUID, BukkitTask> activeFreezes = new HashMap<>();

    /**
     * Cancels any existing freeze first. It then zeroes the player's velocity and stops gliding
     * every tick for seconds × 20 runs, e.g. 100 runs for 5 seconds. The task removes its own map
     * entry when it finishes or the player leaves.
     */
    public void freezePlayer(Player player, int seconds) {
        UUID id = player.getUniqueId();

        forceUnfreeze(player);
        BukkitTask task = new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = seconds * 20;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    activeFreezes.remove(id);
                    return;
                }
                player.setVelocity(new Vector(0, 0, 0));
                if (player.isGliding()) {
                    player.setGliding(false);
                }
                ticks++;
                if (ticks >= maxTicks) {
                    activeFreezes.remove(id);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        activeFreezes.put(id, task);
    }

    /**
     * Cancels and forgets the player's freeze task if one is running, and zeroes velocity either
     * way.
     */
    public void forceUnfreeze(Player player) {
        UUID id = player.getUniqueId();

        BukkitTask task = activeFreezes.remove(id);
        if (task != null) {
            task.cancel();
        }

        player.setVelocity(new Vector(0, 0, 0));
    }
}
