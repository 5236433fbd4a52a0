/*
 * Runs a three-ability Bukkit listener, driven by click handlers that the rest of the plugin
 * calls. A right click cycles the selected ability through 1, 2 and 3. A left click activates that
 * ability after three checks in order: the state lock, the cooldown, then the grade rank. Ability
 * 1 toggles endless potion effects plus a melee damage multiplier, ability 2 applies timed buffs
 * and holds a state lock until its repeating task ends, and ability 3 cancels incoming damage
 * until a stored expiry time. All state lives in maps keyed by player UUID. The activation methods
 * write cooldown expiry times that both the left click handler and a once-per-second action bar
 * task read, and quit or disable cleanup empties the maps.
 */
package me.torvetia.sorcery.characters;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class HeavenlyRestriction implements Listener {

    private final Plugin plugin;
    private final SorceryConfig config;

    /**
     * Selected ability per player, 1 to 3 after the first right click. A missing entry reads as 0,
     * which handleLeftClick treats as no selection.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps an ability number to the epoch millisecond at which its cooldown ends.
     * Expired entries are removed by the startCooldownActionBar task.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();
    /**
     * Static, so every instance shares it and isInBaseRestriction can read it without an instance.
     * True while the base restriction is on for that player.
     */
    private static final Map<UUID, Boolean> activeRestrictions = new HashMap<>();
    
    /**
     * Epoch millisecond at which Heaven's Call invincibility ends. While an entry is present, the
     * ability 3 particle task also keeps running.
     */
    private final Map<UUID, Long> activeHeavensCall = new HashMap<>();
    /**
     * Holds "OVERDRIVE" or "HEAVENS_CALL" while either runs. Any entry at all makes isStateLocked
     * reject left clicks.
     */
    private static final Map<UUID, String> activeStateMode = new HashMap<>();

    public HeavenlyRestriction(Plugin plugin) {
        this.plugin = plugin;
        // The config is built from the SorceryJJK instance, whatever plugin was passed in.
        // Registering in the constructor means each new instance becomes another listener.
        this.config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Helper method to verify if the player is locked out of using abilities
     * because another state mode (Overdrive or Call) is currently active.
     */
    private boolean isStateLocked(Player player, UUID id) {
        // Any entry locks the player, even one with an unrecognised value. In that case no text is
        // sent, but the sound still plays and true is returned.
        if (activeStateMode.containsKey(id)) {
            String activeMode = activeStateMode.get(id);
            
            if (activeMode.equals("OVERDRIVE")) {
                player.sendMessage("§c§l[MUTUAL EXCLUSIVITY] §7Your body cannot cycle systems while Overdrive is active!");
            } else if (activeMode.equals("HEAVENS_CALL")) {
                player.sendMessage("§c§l[MUTUAL EXCLUSIVITY] §7Your biological pathways are completely sealed within Heaven's Call limits!");
            }
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_HURT, 0.8f, 0.5f);
            return true;
        }
        return false;
    }

    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();

        int current = abilities.getOrDefault(id, 0);
        // Cycles 0→1, 1→2, 2→3, 3→1, for example (3 % 3) + 1 = 1. A value of 5 stored via
        // setAbility would become (5 % 3) + 1 = 3.
        current = (current % 3) + 1; 
        abilities.put(id, current);

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (current) {
            case 1: // Base
                // The selection is stored before this check, so a player below the grade can still
                // select the ability and only sees a locked message. The check passes when the
                // player's rank is less than or equal to the required grade's rank.
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) {
                    player.sendActionBar(Component.text("[ACTIVATION] Base Restriction Toggled!", NamedTextColor.DARK_RED));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 2: // Overdrive
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) {
                    player.sendActionBar(Component.text("[HEAVY BUFF] Heavenly Overdrive Selected!", NamedTextColor.GOLD));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                }
                break;
            case 3: // Heaven's Call (10s invincibility)
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) {
                    player.sendActionBar(Component.text("[10s INVINCIBILITY] Heaven's Call Selected!", NamedTextColor.DARK_BLUE));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                }
                break;
            default:
                player.sendActionBar(Component.text("Unknown Ability!", NamedTextColor.GRAY));
                break;
        }
    }

    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();

        // If Overdrive or Heaven's Call is active, block activating any ability
        if (isStateLocked(player, id)) return;

        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();
        
        // The fallback map is not stored, so this lookup never adds an entry for the player.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Ability 0 never has an entry, so remaining is negative and control falls through to the
        // "No ability selected" message.
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;

        Grades grades = SorceryJJK.getPlugin().getGrades();

        if (remaining > 0) {
            // Integer division truncates: 1500 ms shows as "1s" and 999 ms as "0s".
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        switch (ability) {
            case 1: 
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank) activateAbilityOne(player, id, now);
                else player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
                break;
            case 2: 
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank) activateAbilityTwo(player, id, now);
                else player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
                break;
            case 3: 
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank) activateAbilityThree(player, id, now);
                else player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
                break;
            default:
                player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
                break;
        }
    }

    // ---- Ability Activations ----

    private void activateAbilityOne(Player player, UUID id, long now) {
        boolean isCurrentlyActive = activeRestrictions.getOrDefault(id, false);
        
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Toggling in either direction starts the same fixed 2 second cooldown.
        playerCooldowns.put(1, now + 2000); 
        cooldowns.put(id, playerCooldowns);

        if (!isCurrentlyActive) {
            activeRestrictions.put(id, true);
            player.sendMessage("§4§l[Restriction] §7Heavenly physical restrictions applied.");
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 1.4f);
            
            int speedAmp = config.getHeavenlyRestrictionSpeedAmplifier();
            // A duration of -1 makes the effect endless. The three false flags turn off the
            // ambient style, the particles and the icon.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, speedAmp, false, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, -1, 2, false, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, false, false, false));
            startCooldownActionBar(player, id, 1, NamedTextColor.DARK_RED, "Base Passive: ON");
        } else {
            activeRestrictions.put(id, false);
            // This strips all five effect types, but it cannot cut an Overdrive short because
            // isStateLocked blocks left clicks while Overdrive runs.
            removeRestrictionEffects(player);
            player.sendMessage("§c§l[Restriction] §7Physical restrictions lifted.");
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
            startCooldownActionBar(player, id, 1, NamedTextColor.GRAY, "Base Passive: OFF");
        }
    }

    private void activateAbilityTwo(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        
        long cdSeconds = config.getHeavenlyRestrictionOverdriveCooldown();
        // The configured value is in seconds. For example, 60 stores now + 60000.
        playerCooldowns.put(2, now + (cdSeconds * 1000));
        cooldowns.put(id, playerCooldowns);

        // The lock is released only by the task below, onPlayerQuit or performHardDisableCleanup.
        activeStateMode.put(id, "OVERDRIVE"); // Lock state

        player.sendMessage("§6§l[OVERDRIVE] §eYour physical engine surges past mortal limitations!");
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.2f);
        player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation(), 8, 0.5, 0.2, 0.5, 0.1);

        // Read straight from the config with a default of 20 seconds. At 20 ticks per second, that
        // gives 400 ticks.
        final int overdriveDurationSec = config.getConfig().getInt("HeavenlyRestriction.overdriveDuration", 20);
        final int overdriveDurationTicks = overdriveDurationSec * 20;
        final int strengthAmp = config.getHeavenlyRestrictionStrengthAmplifier();

        // Amplifier 5 is level VI. The last flag is true, so these timed buffs show their icons,
        // unlike the base restriction's effects.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, overdriveDurationTicks, 5, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, overdriveDurationTicks, 5, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, overdriveDurationTicks, strengthAmp, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, overdriveDurationTicks, 4, false, false, true));

        new BukkitRunnable() {
            // Counts game ticks in steps of the 5-tick period. With 400 ticks, 80 runs bring it to
            // 400, and the 81st run ends the task.
            int ticksElapsed = 0;
            @Override
            public void run() {
                // If the player went offline, the effects are left untouched but the lock is still
                // released below.
                if (!player.isOnline() || ticksElapsed >= overdriveDurationTicks) {
                    if (player.isOnline()) {
                        player.sendMessage("§c[Overdrive Ended] §7Your body begins cooling down.");
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BREATH, 1.0f, 0.8f);
                        player.removePotionEffect(PotionEffectType.ABSORPTION);
                        player.removePotionEffect(PotionEffectType.STRENGTH);

                        // Restore base restriction effects when overdrive finishes
                        if (activeRestrictions.getOrDefault(id, false)) {
                            int speedAmp = config.getHeavenlyRestrictionSpeedAmplifier();
                            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, speedAmp, false, false, false));
                            player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, -1, 2, false, false, false));
                        } else {
                            player.removePotionEffect(PotionEffectType.SPEED);
                            player.removePotionEffect(PotionEffectType.JUMP_BOOST);
                        }
                    }
                    activeStateMode.remove(id); // Unlock state
                    cancel(); return;
                }
                player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 3, 0.3, 0.5, 0.3, 0.05);
                ticksElapsed += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
        // The prefix is followed by the whole seconds left, and the text is shown only while
        // ability 2 is selected.
        startCooldownActionBar(player, id, 2, NamedTextColor.GOLD, "Overdrive Cooldown: ");
    }

    private void activateAbilityThree(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        
        long cdSeconds = config.getHeavenlyRestrictionHeavensCallCooldown();
        playerCooldowns.put(3, now + (cdSeconds * 1000));
        cooldowns.put(id, playerCooldowns);

        activeStateMode.put(id, "HEAVENS_CALL"); // Lock state

        player.sendMessage("§9§l[HEAVEN'S CALL] §bYou have received 10 seconds of invincibility!");
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
        
        // This timestamp, not the tick counter, decides invincibility in onIncomingDamage. The two
        // run separately, side by side.
        activeHeavensCall.put(id, now + 10000); // Hardcoded 10 seconds
        // 200 ticks is 10 seconds at 20 ticks per second.
        int totalTicks = 200; // 10 seconds runtime counter

        new BukkitRunnable() {
            int elapsed = 0;
            @Override
            public void run() {
                // The entry can vanish early through onIncomingDamage after expiry, onPlayerQuit
                // or performHardDisableCleanup. The task then stops and releases the lock without
                // the end message.
                if (!player.isOnline() || !activeHeavensCall.containsKey(id)) {
                    activeStateMode.remove(id);
                    cancel(); return;
                }
                if (elapsed >= totalTicks) {
                    activeHeavensCall.remove(id);
                    player.sendMessage("§c[Heaven's Call Ended] §7Your body returns to mortal bounds.");
                    player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.2f);
                    activeStateMode.remove(id);
                    cancel(); return;
                }
                Location loc = player.getLocation();
                // Each run adds 2 to elapsed, so the angle advances one radian per run, tracing a
                // circle of radius 0.6 one block above the feet. After 100 runs elapsed reaches
                // 200 and the task ends.
                double angle = elapsed * 0.5;
                double x = Math.cos(angle) * 0.6;
                double z = Math.sin(angle) * 0.6;
                player.getWorld().spawnParticle(Particle.END_ROD, loc.getX() + x, loc.getY() + 1.0, loc.getZ() + z, 1, 0, 0, 0, 0);
                elapsed += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
        startCooldownActionBar(player, id, 3, NamedTextColor.BLUE, "Heaven's Call Cooldown: ");
    }

    // ---- Combat Hooks and Cleanup ----

    @EventHandler
    public void onPhysicalAttack(EntityDamageByEntityEvent event) {
        // Only direct player damagers match. For an arrow, the damager is the projectile entity,
        // so the multiplier does not apply.
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (activeRestrictions.getOrDefault(attacker.getUniqueId(), false)) {
            // For example, a multiplier of 1.5 turns 6 damage into 9.
            double scalar = config.getHeavenlyRestrictionMeleeDamageMultiplier();
            event.setDamage(event.getDamage() * scalar);
        }
    }

    @EventHandler
    public void onIncomingDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID id = player.getUniqueId();

        if (activeHeavensCall.containsKey(id)) {
            long expire = activeHeavensCall.get(id);
            // Every damage cause is cancelled before expiry. The first damage after expiry clears
            // both entries, which is one of two paths that end the lock.
            if (System.currentTimeMillis() < expire) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, player.getLocation().add(0, 1, 0), 3, 0.2, 0.4, 0.2, 0);
            } else {
                activeHeavensCall.remove(id);
                activeStateMode.remove(id);
            }
        }
    }

    /**
     * Removes these types whatever their source, including effects granted by other features.
     */
    public void removeRestrictionEffects(Player player) {
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        player.removePotionEffect(PotionEffectType.STRENGTH);
        player.removePotionEffect(PotionEffectType.ABSORPTION);
    }

    /**
     * Repeats every 20 ticks starting at once, and shows text only while the selected ability
     * matches. The task stops when the player is offline or once the cooldown has run out,
     * removing that cooldown entry.
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                // If cooldowns was cleared for an online player, remaining comes out negative, so
                // READY is shown and an empty map is put back for the id.
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = playerCooldowns.getOrDefault(ability, 0L) - System.currentTimeMillis();

                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) player.sendActionBar(Component.text("[READY]", color));
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                } else {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Strips effects only for online players who have the base restriction on or a Heaven's Call
     * entry, then empties every map.
     */
    public void performHardDisableCleanup() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null) continue;
            UUID id = player.getUniqueId();
            if (activeRestrictions.getOrDefault(id, false) || activeHeavensCall.containsKey(id)) {
                removeRestrictionEffects(player);
            }
        }
        activeRestrictions.clear();
        activeHeavensCall.clear();
        activeStateMode.clear();
        abilities.clear();
        cooldowns.clear();
    }

    /**
     * Cooldowns, the selection and any Overdrive or Heaven's Call state stay as they are; their
     * tasks check only whether the player is online.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        // Death clears the infinite effects, so the base restriction ends with them.
        activeRestrictions.remove(e.getEntity().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        // Effects are removed before the maps are cleared, so endless effects do not stay in the
        // player's saved data across a rejoin.
        removeRestrictionEffects(player);
        activeRestrictions.remove(id);
        activeHeavensCall.remove(id);
        activeStateMode.remove(id);
        abilities.remove(id);
        cooldowns.remove(id);
    }

    /**
     * Returns null when nothing is selected, whereas the internal reads default to 0.
     */
    public Integer getAbility(UUID id) { return abilities.get(id); }
    public void setAbility(UUID id, int ability) {
        // A negative value clears the selection. Values above 3 are stored as given and wrap on
        // the next right click.
        if (ability < 0) abilities.remove(id);
        else abilities.put(id, ability);
    }

    public static boolean isInBaseRestriction(UUID id) {
        // Offline players always report false, even if a flag was left in the map.
        if (Bukkit.getPlayer(id) == null) return false;
        return activeRestrictions.getOrDefault(id, false);
    }
}
