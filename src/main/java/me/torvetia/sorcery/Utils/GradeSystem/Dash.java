/*
 * Gives eligible players a mid-air dash on a second jump. onMove tracks each player's ground
 * state: on the move where a player leaves the ground it grants flight permission, and on landing
 * it takes it away. Pressing jump in the air then fires a flight toggle, which onFlightToggle
 * cancels and turns into a launch, limited by a per-player cooldown. Only players in survival or
 * adventure at Semi-Grade 2 or above qualify.
 */
package me.torvetia.sorcery.Utils.GradeSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Dash implements Listener {

    private static final long COOLDOWN_MS    = 4000L;
    private static final double FORWARD_FORCE = 0.9;
    private static final double UPWARD_FORCE  = 0.7;
    private final Plugin plugin;

    /**
     * Players allowed one dash in the current airtime; cleared on landing or when the press is
     * used.
     */
    private final Set<UUID> airborne    = new HashSet<>();
    private final Map<UUID, Long>           cooldowns   = new HashMap<>();
    /**
     * Players seen on the ground at their last move, so flight is granted only on the takeoff move
     * and a player first seen in midair gets no dash.
     */
    private final Set<UUID> wasOnGround = new HashSet<>();

    public Dash(Plugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isEligible(player)) return;

        UUID id = player.getUniqueId();
        boolean onGround = player.isOnGround();

        if (onGround) {
            if (airborne.contains(id)) {
                airborne.remove(id);
                player.setAllowFlight(false);
            }
            wasOnGround.add(id);
        } else {
            if (wasOnGround.contains(id) && !airborne.contains(id)) {
                airborne.add(id);
                player.setAllowFlight(true);
            }
            wasOnGround.remove(id);
        }
    }

    @EventHandler
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (!isEligible(player)) return;

        if (!airborne.contains(id)) return;

        // Cancelling keeps the player from really flying; the sets are cleared before the cooldown
        // check, so a press blocked by cooldown still uses up this airtime.
        event.setCancelled(true);
        player.setAllowFlight(false);
        airborne.remove(id);
        wasOnGround.remove(id);

        long now = System.currentTimeMillis();
        // A player who never dashed counts as zero. E.g. last dash 2500 ms ago gives remaining
        // 1500, shown as 1500 / 1000 + 1 = 2s.
        long remaining = cooldowns.getOrDefault(id, 0L) + COOLDOWN_MS - now;
        if (remaining > 0) {
            player.sendActionBar(
                    net.kyori.adventure.text.Component.text(
                            "Dash cooldown: " + ((remaining / 1000) + 1) + "s",
                            NamedTextColor.DARK_PURPLE));
            return;
        }

        Vector dir = player.getLocation().getDirection().clone();
        dir.setY(0);
        // Looking straight up or down leaves a zero horizontal vector, which is not normalized, so
        // the launch is purely vertical at 0.7.
        if (dir.lengthSquared() > 0) dir.normalize();
        dir.multiply(FORWARD_FORCE).setY(UPWARD_FORCE);

        player.setVelocity(dir);
        cooldowns.put(id, now);
        player.playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 1.2f);
    }

    private boolean isEligible(Player player) {
        GameMode gm = player.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return false;
        Grades grades = SorceryJJK.getPlugin().getGrades();
        // Lower rank means higher grade, so this admits Semi-Grade 2 (rank 4) and every grade
        // above it.
        return grades.getPlayerGrade(player).rank <= Grades.Grade.SEMI_GRADE_2.rank;
    }
}
