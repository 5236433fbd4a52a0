/*
 * Keeps a per-player selection of four abilities and their cooldowns. Right-click cycles the
 * selection from 1 to 4 and reports whether the player's grade unlocks it. Left-click checks the
 * cooldown, then the grade, then starts that ability's fixed cooldown. Activation only records an
 * expiry timestamp and starts a countdown display. The class registers itself for events and drops
 * a player's selection and cooldowns on quit.
 */
package me.torvetia.sorcery.characters;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Projection implements Listener {
    private final Plugin plugin;
    /**
     * Selected ability per player; a missing entry counts as 0.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps an ability number to the millisecond timestamp at which its cooldown ends.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();

    public Projection(Plugin plugin) {
        this.plugin = plugin;
        // Registered here so that onPlayerQuit receives quit events.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * (current % 4) + 1 wraps 4 to 1 and turns 0 into 1, so the result is always 1 to 4 for the
     * non-negative values this map holds. The selection is stored even when locked.
     */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);
        current = (current % 4) + 1;
        abilities.put(id, current);

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (current) {
            case 1 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank)
                    player.sendActionBar(Component.text("[ABILITY 1] Selected!", NamedTextColor.GOLD));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
            }
            case 2 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_2.rank)
                    player.sendActionBar(Component.text("[ABILITY 2] Selected!", NamedTextColor.YELLOW));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 2 required]", NamedTextColor.DARK_RED));
            }
            case 3 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_1.rank)
                    player.sendActionBar(Component.text("[ABILITY 3] Selected!", NamedTextColor.AQUA));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Semi-Grade 1 required]", NamedTextColor.DARK_RED));
            }
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank)
                    player.sendActionBar(Component.text("[ABILITY 4] Selected!", NamedTextColor.LIGHT_PURPLE));
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
            }
            // Not reached, since current is always 1 to 4 here.
            default -> player.sendActionBar(Component.text("Unknown Ability!", NamedTextColor.GRAY));
        }
    }

    /**
     * The cooldown is checked before the grade, so an ability still cooling down reports its time
     * first; e.g. 2500 ms left shows as 2s.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();
        // The fresh map from getOrDefault is only read here and is not stored.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;
        Grades grades = SorceryJJK.getPlugin().getGrades();

        if (remaining > 0) {
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }

        switch (ability) {
            case 1 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_3.rank)
                    activateAbilityOne(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 3 required]", NamedTextColor.DARK_RED));
            }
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
            case 4 -> {
                if (grades.getPlayerGrade(player).rank <= Grades.Grade.GRADE_1.rank)
                    activateAbilityFour(player, id, now);
                else
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Special Grade required]", NamedTextColor.DARK_RED));
            }
            // Reached for 0, meaning nothing selected, or for any value outside 1 to 4 stored
            // through setAbility.
            default -> player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * Each activation overwrites the player's expiry for that slot and starts a new countdown
     * task; ability 1 lasts 2000 ms.
     */
    private void activateAbilityOne(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(1, now + 2000L);
        cooldowns.put(id, playerCooldowns);

        startCooldownActionBar(player, id, 1, NamedTextColor.GOLD, "Ability 1 Cooldown: ");
    }

    private void activateAbilityTwo(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Eight seconds from now.
        playerCooldowns.put(2, now + 8000L);
        cooldowns.put(id, playerCooldowns);

        startCooldownActionBar(player, id, 2, NamedTextColor.YELLOW, "Ability 2 Cooldown: ");
    }

    private void activateAbilityThree(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Twelve seconds from now.
        playerCooldowns.put(3, now + 12000L);
        cooldowns.put(id, playerCooldowns);

        startCooldownActionBar(player, id, 3, NamedTextColor.AQUA, "Ability 3 Cooldown: ");
    }

    private void activateAbilityFour(Player player, UUID id, long now) {
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // 120000 ms is two minutes.
        playerCooldowns.put(4, now + 120000L);
        cooldowns.put(id, playerCooldowns);

        startCooldownActionBar(player, id, 4, NamedTextColor.LIGHT_PURPLE, "Ability 4 Cooldown: ");
    }

    /**
     * Ticks every second from now on. It shows whole seconds left only while this ability is
     * selected, shows [READY] at expiry if it is still selected, then removes the expiry and
     * stops. It also stops when the player is offline.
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
                    // Removing the finished expiry makes later lookups default to 0, meaning no
                    // cooldown.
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
     * Clearing state on quit means a rejoining player starts with no selection and no cooldowns. A
     * countdown task for them stops on its next run because the player is offline.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        abilities.remove(id);
        cooldowns.remove(id);
    }

    /**
     * Returns null, not 0, when no selection is stored.
     */
    public Integer getAbility(UUID id) {
        return abilities.get(id);
    }

    /**
     * A negative value clears the selection, which then reads as 0.
     */
    public void setAbility(UUID id, int ability) {
        if (ability < 0) {
            abilities.remove(id);
        } else {
            abilities.put(id, ability);
        }
    }
}
