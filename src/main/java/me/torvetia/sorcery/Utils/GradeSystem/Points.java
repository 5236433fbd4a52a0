/*
 * Keeps per-player grade points in memory, loads them from points.yml in the plugin data folder,
 * and changes them from game events. Mob kills feed a per-player counter, and every third counted
 * kill adds one point; with anti-grinding on, each kill is first filtered by mob type, spawn
 * reason, age, sweep damage and distance from earlier kills and player positions. A player kill
 * takes a flat amount plus a percentage of the victim's points and gives that amount to the
 * killer, and can ban the victim when the result would fall below zero. Tagged items are redeemed
 * for points on right click and cannot be used in crafting. Point changes in this class write the
 * whole map back through savePoints and notify the registered change or loss listeners.
 */
package me.torvetia.sorcery.Utils.GradeSystem;

import io.papermc.paper.ban.BanListType;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.Utils.SorceryConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class Points implements Listener {

    private final JavaPlugin plugin;
    private final SorceryConfig config;

    /**
     * Points are loaded right away. If points.yml cannot be created, pointsConfig stays null and
     * savePoints then does nothing for the life of this object.
     */
    public Points(JavaPlugin plugin, SorceryConfig config) {
        this.config = config;
        this.plugin = plugin;
        loadPoints();
    }

    /**
     * At the standard 20 ticks per second this is six seconds; a younger mob gives no kill credit
     * while anti-grinding is on.
     */
    private static final int MIN_ALIVE_TICKS = 120;
    /**
     * The distance is in blocks. It is compared squared (9.0) against distanceSquared, so no
     * square root is needed.
     */
    private static final double MAX_KILL_PROXIMITY = 3.0;

    /**
     * Position of the last kill that reached the proximity check, per killer. It is updated even
     * when the kill is rejected, so the reference point follows the player's kill spot.
     */
    private final Map<UUID, Location> lastKillLocation = new HashMap<>();
    /**
     * Player position at the last kill that passed the kill-location check, stored as a copy.
     */
    private final Map<UUID, Location> lastPlayerLocation = new HashMap<>();

    /* ─────────────────────────────────────────
       POINT CHANGE EVENTS
    ───────────────────────────────────────── */

    /** Fired when a player's points increase. */
    public interface PointsChangeListener {
        /**
         * Receives the total after the change. setPoints also calls it when the amount stays the
         * same.
         */
        void onPointsAwarded(Player player, int newTotal);
    }

    /** Fired when a player's points decrease. */
    public interface PointsLossListener {
        /**
         * killer is null when the loss comes from setPoints or addPoints rather than a player
         * kill.
         */
        void onPointsLost(Player player, int oldTotal, int newTotal, Player killer);
    }

    /**
     * Listeners are called in registration order, after the map has been updated.
     */
    private final List<PointsChangeListener> changeListeners = new ArrayList<>();
    private final List<PointsLossListener>   lossListeners   = new ArrayList<>();

    public void addChangeListener(PointsChangeListener listener) { changeListeners.add(listener); }
    public void addLossListener(PointsLossListener listener)     { lossListeners.add(listener); }

    /**
     * Counts mob kills since the last awarded point, per killer. It is reset to 0 at 3 and is not
     * persisted.
     */
    private final Map<UUID, Integer> killCounter = new HashMap<>();
    /**
     * Holds the point totals; a missing key counts as 0 everywhere it is read.
     */
    private final Map<UUID, Integer> playerPoints = new HashMap<>();

    private File pointsFile;
    private YamlConfiguration pointsConfig;

    /* ───────────────────────────
       MOB KILL -> POINTS
    ─────────────────────────── */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {

        if (event.getEntity() instanceof Player) return;

        LivingEntity mob = event.getEntity();
        Player killer = mob.getKiller();
        // Only deaths credited to a player count, so environmental deaths are ignored.
        if (killer == null) return;

        UUID killerId = killer.getUniqueId();

        // With anti-grinding off, every player-credited non-player kill goes straight to the
        // counter.
        if (config.getAntiPointGrinding()) {

            // prevent farms
            if (!(mob instanceof Monster)) {
                return;
            }

            // prevent spawner
            if (mob.getEntitySpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER) {
                return;
            }

            // prevent pig
            if (mob instanceof PigZombie) {
                return;
            }

            // age
            if (mob.getTicksLived() < MIN_ALIVE_TICKS) {
                return;
            }

            // prevent sword swipe
            EntityDamageEvent lastDamage = mob.getLastDamageCause();
            // Refused so that one sweeping swing through a crowd of mobs earns nothing.
            if (lastDamage != null && lastDamage.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
                return;
            }

            // mob position
            Location killLoc = mob.getLocation();

            // current player position
            Location curPlayerLoc = killer.getLocation();

            // get mob kill position
            Location prevKillLoc  = lastKillLocation.get(killerId);

            // should not more than 3 distance
            if (prevKillLoc != null
                    && prevKillLoc.getWorld() != null
                    && prevKillLoc.getWorld().equals(killLoc.getWorld())
                    && prevKillLoc.distanceSquared(killLoc) <= MAX_KILL_PROXIMITY * MAX_KILL_PROXIMITY) {

                // Example: previous kill at (0,64,0) and this one at (2,64,1) gives a squared
                // distance of 5, which is at most 9, so it is rejected. The stored spot still
                // moves to (2,64,1).
                lastKillLocation.put(killerId, killLoc);

                return;
            }

            lastKillLocation.put(killerId, killLoc);

            Location prevPlayerLoc = lastPlayerLocation.get(killerId);
            // Worlds are compared first because Bukkit's distanceSquared throws across worlds. A
            // player who stays within 3 blocks of where the last passing kill happened is
            // rejected, even if the mobs die at different spots.
            if (prevPlayerLoc != null
                    && prevPlayerLoc.getWorld() != null
                    && prevPlayerLoc.getWorld().equals(curPlayerLoc.getWorld())
                    && prevPlayerLoc.distanceSquared(curPlayerLoc) <= MAX_KILL_PROXIMITY * MAX_KILL_PROXIMITY) {

                // track last location
                lastPlayerLocation.put(killerId, curPlayerLoc.clone());

                return;
            }

            // track last location
            lastPlayerLocation.put(killerId, curPlayerLoc.clone());
        }



        // merge starts an absent key at 1.
        int kills = killCounter.merge(killerId, 1, Integer::sum);

        // Example: kills 1 and 2 leave the counter at 1 and 2; kill 3 resets it to 0 and awards
        // one point.
        if (kills >= 3) {
            killCounter.put(killerId, 0);

            awardPoint(killer);
            // Activity is tracked per awarded point, not per kill.
            trackActivity(killer, 1, false);
        }
    }

    /* ───────────────────────────
       PLAYER KILLS PLAYER -> POINT STEAL
       Victim loses: configured flat amount + configured percentage of current points
       Killer gains what the victim loses.
    ─────────────────────────── */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {

        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // Both values are read on each death, so configuration changes apply without rebuilding
        // this object.
        int PVP_FLAT_STEAL = config.getDefaultPointSteal();
        double PVP_PERCENT_STEAL = config.getPointStealPercent();


        // Suicides and deaths with no player killer leave points unchanged.
        if (killer == null || killer.equals(victim)) return;

        UUID victimId = victim.getUniqueId();
        UUID killerId = killer.getUniqueId();

        int victimPoints = playerPoints.getOrDefault(victimId, 0);

        // configured percentage of victim's current points (floor so no fractions)
        int percentStealActual = victimPoints > 0
                ? (int) Math.floor(victimPoints * PVP_PERCENT_STEAL)
                : 0;

        // Example with flat 5 and percent 0.25: a victim with 20 points loses 5 + floor(5.0) = 10
        // and is left with 10. A victim with 3 loses 5 + floor(0.75) = 8, for a result of -5.
        int totalSteal = PVP_FLAT_STEAL + percentStealActual;
        int resultPoints = victimPoints - totalSteal;

        // resultPoints < 0 -> ban the player
        if (resultPoints < 0) {
            // This setting is read from a new SorceryConfig built from the plugin, not from the
            // config field.
            if (new SorceryConfig(plugin).isBanOnNegativePoints()) {
                banPlayer(victim, resultPoints);
            }
        }

        // The stored total never goes below 0; the negative result appears only in the ban.
        int newVictimPoints = Math.max(0, resultPoints);
        playerPoints.put(victimId, newVictimPoints);
        // The killer gains the full totalSteal. In the 3-point example the killer gains 8 while
        // the victim drops only to 0.
        int newKillerPoints = playerPoints.merge(killerId, totalSteal, Integer::sum);

        // Fire point changed/lost events
        for (PointsLossListener listener : lossListeners)
            listener.onPointsLost(victim, victimPoints, newVictimPoints, killer);
        // Loss listeners run before change listeners.
        for (PointsChangeListener listener : changeListeners)
            listener.onPointsAwarded(killer, newKillerPoints);

        // Notify both players
        victim.sendMessage("§c☠ You were killed by " + killer.getName() + " and lost §f" + totalSteal
                + " points §c(§f" + PVP_FLAT_STEAL + " §c+ §f" + percentStealActual + "§c). Total: §f" + newVictimPoints);
        killer.sendMessage("§a⚔ You killed " + victim.getName() + " and stole §f" + totalSteal
                + " points§a. Total: §f" + newKillerPoints);

        // Everything for this death is saved once, at the end.
        trackActivity(killer, resultPoints, true);
        savePoints();
    }

    /* ───────────────────────────
       PERMANENT BAN ON NEGATIVE POINTS
    ─────────────────────────── */
    /**
     * Permanently bans a player for going below 0 grade points.
     */
    private void banPlayer(Player victim, int finalPoints) {
        // finalPoints is the unclamped negative result, not the stored 0.
        String reason = "Your points dropped to " + finalPoints + ". Permanently banned.";
        ProfileBanList banList = plugin.getServer().getBanList(BanListType.PROFILE);
        // A null expiry makes the ban permanent, and the plugin name is recorded as its source.
        banList.addBan(victim.getPlayerProfile(), reason, (Instant) null, plugin.getName());
        // The kick is scheduled to run later through the server scheduler instead of happening
        // inside the death handler.
        Component kickMessage = Component.text("You have been permanently banned.", NamedTextColor.DARK_RED)
                .appendNewline()
                .append(Component.text("Reason: Points reached " + finalPoints + ".", NamedTextColor.RED));


        // kick
        plugin.getServer().getScheduler().runTask(plugin,
                () -> victim.kick(kickMessage));
        plugin.getLogger().warning("[Points] Permanently banned " + victim.getName()
                + " — points reached " + finalPoints + ".");
    }

    /* ───────────────────────────
       POINT MANAGEMENT
    ─────────────────────────── */

    private void awardPoint(Player player) {
        // Every single point rewrites the whole file.
        int newTotal = playerPoints.merge(player.getUniqueId(), 1, Integer::sum);
        savePoints();
        for (PointsChangeListener listener : changeListeners)
            listener.onPointsAwarded(player, newTotal);
    }

    public int getPoints(Player player) {
        return playerPoints.getOrDefault(player.getUniqueId(), 0);
    }

    public int getPoints(UUID playerId) {
        return playerPoints.getOrDefault(playerId, 0);
    }

    /** Sets a player's points to an exact amount (used by admin commands). */
    public void setPoints(Player player, int amount) {
        // A negative amount is clamped to 0. An unchanged total fires the award listeners, not the
        // loss listeners.
        int oldTotal = playerPoints.getOrDefault(player.getUniqueId(), 0);
        int finalAmount = Math.max(0, amount);
        playerPoints.put(player.getUniqueId(), finalAmount);
        savePoints();

        if (finalAmount >= oldTotal) {
            for (PointsChangeListener listener : changeListeners)
                listener.onPointsAwarded(player, finalAmount);
        } else {
            for (PointsLossListener listener : lossListeners)
                listener.onPointsLost(player, oldTotal, finalAmount, null);
        }
    }

    /** Adds (or removes) points relative to current total. Clamps at 0. */
    public void addPoints(Player player, int amount) {
        int oldTotal = playerPoints.getOrDefault(player.getUniqueId(), 0);
        // Example: old 3 and amount -5 give 0, so loss listeners get (3, 0). An amount of 0 saves
        // but notifies nobody.
        int newTotal = Math.max(0, oldTotal + amount);
        playerPoints.put(player.getUniqueId(), newTotal);
        savePoints();

        if (amount > 0) {
            for (PointsChangeListener listener : changeListeners)
                listener.onPointsAwarded(player, newTotal);
        } else if (amount < 0) {
            for (PointsLossListener listener : lossListeners)
                listener.onPointsLost(player, oldTotal, newTotal, null);
        }
    }

    public void resetPoints(Player player) {
        // After this, getPoints returns 0 for the player.
        playerPoints.remove(player.getUniqueId());
        // drop the stored entry too, otherwise it is loaded again on restart
        if (pointsConfig != null) {
            pointsConfig.set("points." + player.getUniqueId(), null);
        }
        savePoints();
    }

    /**
     * Returns the live map, so a caller's changes alter totals directly and are written on the
     * next save.
     */
    public Map<UUID, Integer> getAllPoints() {
        return playerPoints;
    }

    /* ───────────────────────────
       STORAGE
    ─────────────────────────── */

    private void loadPoints() {

        pointsFile = new File(plugin.getDataFolder(), "points.yml");

        if (!pointsFile.exists()) {
            plugin.getDataFolder().mkdirs();
            try { pointsFile.createNewFile(); }
            catch (IOException e) {
                plugin.getLogger().severe("[Points] Could not create points.yml: " + e.getMessage());
                // Points then work only in memory, because pointsConfig stays null and nothing is
                // saved.
                return;
            }
        }

        pointsConfig = YamlConfiguration.loadConfiguration(pointsFile);

        ConfigurationSection section = pointsConfig.getConfigurationSection("points");
        if (section != null) {
            // Keys that are not valid UUIDs are skipped without a message.
            for (String key : section.getKeys(false)) {
                try {
                    playerPoints.put(
                            UUID.fromString(key),
                            pointsConfig.getInt("points." + key, 0)
                    );
                } catch (IllegalArgumentException ignored) {}
            }
        }

        plugin.getLogger().info("[Points] Loaded " + playerPoints.size() + " player records.");
    }

    public void savePoints() {
        if (pointsConfig == null || pointsFile == null) return;

        // Only entries present in the map are written. A removed key stays in the YAML unless it
        // is also cleared there, as resetPoints does.
        for (Map.Entry<UUID, Integer> entry : playerPoints.entrySet()) {
            pointsConfig.set("points." + entry.getKey(), entry.getValue());
        }

        try { pointsConfig.save(pointsFile); }
        catch (IOException e) {
            plugin.getLogger().severe("[Points] Could not save points.yml: " + e.getMessage());
        }
    }

    /**
     * Time in milliseconds of each player's last redeem attempt on a tagged item.
     */
    private final Map<UUID, Long> redeemCooldown = new HashMap<>();

    @EventHandler
    public void onPointRedeem(PlayerInteractEvent event) {
        // Interact events fire once per hand; ignoring the off hand stops one click from redeeming
        // twice.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;
        // Matches both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
        if (!event.getAction().name().contains("RIGHT_CLICK")) return;

        ItemStack item = event.getItem();
        if (item == null || item.getType() == Material.AIR) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        // The same key is checked in onCraftWithPoints; a tagged item stores its point value as an
        // integer.
        NamespacedKey key = new NamespacedKey(plugin, "sorcery_point_value");
        if (meta.getPersistentDataContainer().has(key, PersistentDataType.INTEGER)) {
            Player player = event.getPlayer();
            UUID uuid = player.getUniqueId();

            long now = System.currentTimeMillis();
            // Example: attempts at t=1000 and t=1400 ms block the second one, while t=1600 is
            // allowed. The time is recorded before the value is checked.
            if (redeemCooldown.containsKey(uuid) && now - redeemCooldown.get(uuid) < 500) {
                event.setCancelled(true);
                return;
            }
            redeemCooldown.put(uuid, now);

            Integer value = meta.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            if (value == null) return;

            // Accepted values run from 1 to 1000 inclusive. An out-of-range item is not consumed
            // and the event is not cancelled.
            if (value < 1 || value > 1000) {
                player.sendMessage("§cThis item has an invalid point value!");
                return;
            }

            // Cancelled so the item's normal right-click use does not also happen.
            event.setCancelled(true);

            if (item.getAmount() > 0) {
                // One item from the held stack is used per click.
                item.setAmount(item.getAmount() - 1);
                addPoints(player, value);
                // Only redemptions of more than 5 points are logged.
                if(value > 5)plugin.getLogger().info(player.getName()+" has reedeemed "+value+" points!");
                player.sendMessage("§a✔ You redeemed §f" + value + "§a points!");
                player.playSound(player.getLocation(),
                        Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.2f);
            }
        }
    }

    @EventHandler
    public void onCraftWithPoints(PrepareItemCraftEvent event) {

        ItemStack[] matrix = event.getInventory().getMatrix();
        NamespacedKey key = new NamespacedKey(plugin, "sorcery_point_value");

        for (ItemStack item : matrix) {
            if (item == null || item.getType() == Material.AIR) continue;
            if (item.hasItemMeta() && item.getItemMeta()
                    .getPersistentDataContainer()
                    .has(key, PersistentDataType.INTEGER)) {

                // Any tagged item in the grid clears the result, so point items cannot be crafting
                // ingredients.
                event.getInventory().setResult(null);
                break;
            }
        }
    }

    /**
     * Per-player counters for a fixed 60-second window, used only for log warnings.
     */
    private final Map<UUID, Integer> pointsGainedWindow = new HashMap<>();
    private final Map<UUID, Integer> pvpKillsWindow = new HashMap<>();
    private final Map<UUID, Long> windowStart = new HashMap<>();
    private static final int MAX_POINTS_PER_MINUTE = 5;
    private static final int MAX_PVP_KILLS_PER_MINUTE = 3;

    private void trackActivity(Player player, int amount, boolean isPvPKill) {

        // Tracking only writes logs; it never blocks or undoes points.
        if (!config.getLogPoints()) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // A new window starts at the first tracked event more than 60 s after the previous start.
        // Both counters reset together at that point.
        if (!windowStart.containsKey(uuid) || now - windowStart.get(uuid) > 60000) {
            windowStart.put(uuid, now);
            pointsGainedWindow.put(uuid, 0);
            pvpKillsWindow.put(uuid, 0);
        }

        if (isPvPKill) {
            int totalKills = pvpKillsWindow.merge(uuid, 1, Integer::sum);
            // Warns at the third player kill in a window and at each kill after it.
            if (totalKills >= MAX_PVP_KILLS_PER_MINUTE) {
                plugin.getLogger().warning(String.format(
                        "[Point Logs] %s is killing players too fast! (%d players in 1 minute)",
                        player.getName(),
                        totalKills
                ));
            }
        } else {
            // For mob points this warns from the fifth point in a window onward.
            int totalPoints = pointsGainedWindow.merge(uuid, amount, Integer::sum);
            if (totalPoints >= MAX_POINTS_PER_MINUTE) {
                plugin.getLogger().warning(String.format(
                        "[Point Logs] %s is getting points too fast! (%d points from mobs in 1 minute)",
                        player.getName(),
                        totalPoints
                ));
            }
        }
    }
}
