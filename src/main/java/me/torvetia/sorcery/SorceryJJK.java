/*
 * Sets up the Sorcery plugin: onEnable first resets any leftover state, then builds the shared
 * managers, registers listeners, and wires each command that plugin.yml declares to its executor.
 * It also copies a datapack into the first world and preloads the lawyer domain structure, then
 * starts the update check. Points, Grades and the plugin instance are exposed through getters so
 * other classes can reach them. onDisable runs the same cleanup() as onEnable, so players are
 * reset, rigs and domain structures are purged, and every listener of this plugin is unregistered
 * whichever way the plugin goes down.
 */
package me.torvetia.sorcery;

import java.util.Objects;

import me.torvetia.sorcery.Utils.GradeSystem.Dash;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.GradeSystem.Points;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.SorceryUpdateChecker;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.Utils.sukuna.PossessHandler;
import me.torvetia.sorcery.Utils.sukuna.SukunaCommand;
import me.torvetia.sorcery.Utils.sukuna.SukunaManager;
import me.torvetia.sorcery.Utils.sukuna.UnpossessCommand;
import me.torvetia.sorcery.Utils.sukuna.UnsukunaCommand;
import me.torvetia.sorcery.characters.Gambler;
import me.torvetia.sorcery.characters.HeavenlyRestriction;
import me.torvetia.sorcery.characters.Lawyer.JusticeGavel;
import me.torvetia.sorcery.characters.Lawyer.Lawyer;
import me.torvetia.sorcery.commands.AllPlayers.PointsCommand;
import me.torvetia.sorcery.commands.AllPlayers.WithdrawPointsCommand;
import me.torvetia.sorcery.commands.Moderation.BindCrystal;
import me.torvetia.sorcery.commands.Moderation.DisableAbilities;
import me.torvetia.sorcery.commands.Moderation.DisableDomains;
import me.torvetia.sorcery.commands.Moderation.GiveCrystals;
import me.torvetia.sorcery.commands.Moderation.InfinityCommand;
import me.torvetia.sorcery.listener.MouseListener;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class SorceryJJK extends JavaPlugin implements Listener {

    private Utilities structureLoader;
    private SorceryConfig config;
    private Points points;
    private Grades grade;
    private static SorceryJJK plugin;
    private HeavenlyRestriction hr;

    @Override
    public void onEnable() {
        // At this point hr and structureLoader are still null on a fresh instance, so cleanup only
        // resets online players, purges rigs and Gambler domains, and unregisters handlers left
        // from an earlier load before new ones are registered.
        cleanup();
        getLogger().info("[Sorcery] Enabling plugin...");
        // The static instance is set before any manager is built, so getPlugin() returns this
        // object from inside their constructors.
        plugin = this;
        this.config = new SorceryConfig(this);
        // One SukunaManager and PossessHandler are shared by MouseListener's TenShadows and Vessel
        // and the commands below, so they all see the same state. The classes that register
        // themselves in their constructor are not registered again here.
        SukunaManager sukunaManager = new SukunaManager(this);
        PossessHandler possessHandler = new PossessHandler(this, sukunaManager);
        structureLoader = new Utilities(this);
        new Utilities.RockPaperScissors(this);
        hr = new HeavenlyRestriction(this);
        // hr is passed to MouseListener and is also kept in a field so cleanup() can call its
        // hard-disable routine.
        getServer().getPluginManager().registerEvents(new MouseListener(this, sukunaManager, possessHandler, hr), this);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new Gambler(this), this);
        getServer().getPluginManager().registerEvents(new JusticeGavel(this), this);
        SukunaCommand sukunaCommand = new SukunaCommand(sukunaManager);
        // Each command is bound only when getCommand finds it declared in plugin.yml, so a missing
        // entry skips that command instead of aborting startup.
        if (getCommand("sukuna") != null) {
            Objects.requireNonNull(getCommand("sukuna")).setExecutor(sukunaCommand);
            // SukunaCommand is both the executor and a listener, so it is registered for events
            // only when the command exists.
            getServer().getPluginManager().registerEvents(sukunaCommand, this);
        }

        UnpossessCommand unpossessCommand = new UnpossessCommand(this, sukunaManager, possessHandler);

        if (getCommand("unpossess") != null) {
            Objects.requireNonNull(getCommand("unpossess")).setExecutor(unpossessCommand);
        }

        UnsukunaCommand unsukunaCommand = new UnsukunaCommand(sukunaManager);
        if (getCommand("unsukuna") != null) {
            Objects.requireNonNull(getCommand("unsukuna")).setExecutor(unsukunaCommand);
        }
        DisableDomains disableDomains = new DisableDomains();
        if (getCommand("disabledomains") != null) {
            Objects.requireNonNull(getCommand("disabledomains")).setExecutor(disableDomains);
        }
        Utilities.PersistentPlayerList.init(this);

        // getFirst() throws if no world is loaded, so this needs at least one world to exist when
        // the plugin enables.
        World world = Bukkit.getWorlds().getFirst();
        Utilities.copyDatapack(this, world);
        // A failed preload is only logged, and startup continues without it.
        if (structureLoader.preloadStructure("lawyerdomain.nbt")) {
            getLogger().info("[Sorcery] Preloaded lawyerdomain.nbt successfully!");
        } else {
            getLogger().warning("[Sorcery] Failed to preload lawyerdomain.nbt");
        }

        GiveCrystals giveCrystals = new GiveCrystals(this);
        if (getCommand("givecrystal") != null) {
            Objects.requireNonNull(getCommand("givecrystal")).setExecutor(giveCrystals);
            Objects.requireNonNull(getCommand("givecrystal")).setTabCompleter(giveCrystals);
        }
        BindCrystal bindCrystal = new BindCrystal(this);
        if (getCommand("bindcrystal") != null) {
            Objects.requireNonNull(getCommand("bindcrystal")).setExecutor(bindCrystal);
            Objects.requireNonNull(getCommand("bindcrystal")).setTabCompleter(bindCrystal);
        }
        if (getCommand("disableabilities") != null) {
            Objects.requireNonNull(getCommand("disableabilities")).setExecutor(new DisableAbilities());
        }
        // Points needs the config built above and is registered as a listener, and the grade and
        // withdrawpoints commands use this same instance.
        points = new Points(this, config);
        getServer().getPluginManager().registerEvents(points, this);
        grade = new Grades(this);
        PointsCommand pointsCommand = new PointsCommand(points);
        // Unlike the other commands, "grade" is not checked for null first, so plugin.yml must
        // declare it or onEnable throws here and stops.
        Objects.requireNonNull(getCommand("grade")).setExecutor(pointsCommand);
        Objects.requireNonNull(getCommand("grade")).setTabCompleter(pointsCommand);
        if (getCommand("withdrawpoints") != null) {
            Objects.requireNonNull(getCommand("withdrawpoints")).setExecutor(new WithdrawPointsCommand(points, this));
        }
        if (getCommand("infinity") != null) {
            Objects.requireNonNull(getCommand("infinity")).setExecutor(new InfinityCommand(this));
        }
        new Dash(this);
        SorceryUpdateChecker suc = new SorceryUpdateChecker(this);
        getServer().getPluginManager().registerEvents(suc, this);
        // The checker is registered as a listener before checkForUpdates is called.
        suc.checkForUpdates();
        getLogger().info("[Sorcery] Plugin enabled!");
    }


    /**
     * Logs a warning and returns when structureLoader is null. The 13, 2, 13 sizes must match
     * those used in DestroyLawyerDomain so the same area is removed.
     */
    public void spawnLawyerDomain(Location loc, Player plr) {
        if (structureLoader == null) {
            getLogger().warning("[Sorcery] Utilities is null, cannot spawn structure.");
            return;
        }
        this.structureLoader.placeStructure(loc.getWorld(), "lawyerdomain.nbt", loc, 13, 2, 13, 1100L, plr);
    }

    /**
     * Returns silently for a null owner. It does not check structureLoader the way
     * spawnLawyerDomain does.
     */
    public void DestroyLawyerDomain(Location loc, Player owner) {
        if (owner == null) return;
        this.structureLoader.destroyStructure(owner, loc, 13, 2, 13);
    }

    public Points getPoints() {
        return points;
    }

    public Grades getGrades() {
        return grade;
    }

    @Override
    public void onDisable() {
        cleanup();
        getLogger().info("[Sorcery] Plugin disabled!");
    }

    public static SorceryJJK getPlugin() {
        return plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The pack is sent on join only while the config flag is on. The empty second argument is
        // passed as the hash.
        if (!config.isResourcePackEnabled()) return;

        event.getPlayer().setResourcePack("https://cdn.modrinth.com/data/Tn5E8cbn/versions/6RulZ17B/Sorcery.zip?mr_download_reason=standalone", "");
    }

    /**
     * Restores every online player to vanilla movement defaults (walk 0.2, fly 0.1, movement speed
     * 0.1, jump strength 0.42), then tears down rigs, Heavenly Restriction effects, placed
     * structures and Gambler domains.
     */
    private void cleanup() {
        getLogger().info("[Sorcery] Cleanup started!");
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Each player is reset inside a separate try, so one failure is logged and the loop
            // goes on to the next player.
            try {
                Lawyer.RemoveItemWItemModel(p, NamespacedKey.fromString("executionersword"));
                p.setWalkSpeed(0.2f);
                p.setFlySpeed(0.1f);
                p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
                p.setGravity(true);
                p.setAllowFlight(false);
                p.setFlying(false);
                p.setInvulnerable(false);
                if (p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED) != null) {
                    p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
                }
                if (p.getAttribute(org.bukkit.attribute.Attribute.JUMP_STRENGTH) != null) {
                    p.getAttribute(org.bukkit.attribute.Attribute.JUMP_STRENGTH).setBaseValue(0.42);
                }
            } catch (Exception e) {
                getLogger().severe("[Sorcery] Cleanup failed for player " + p.getName());
            }
        }

        try {
            me.torvetia.sorcery.Utils.AnimatedJavaTranslation.Rig.purgeAllSynchronously();
            getLogger().info("[Sorcery] Purged all active animation rigs.");
        } catch (Exception e) {
            getLogger().severe("[Sorcery] Purging rigs failed!");
        }

        // The teardown steps each sit in their own try, so a failure in one does not skip the ones
        // after it.
        if (hr != null) {
            try { hr.performHardDisableCleanup(); } catch (Exception ignored) {}
        }
        try {
            if (structureLoader != null) {
                structureLoader.destroyAllStructuresSynchronously();
            }
        } catch (Exception ignored) {}

        try {
            Gambler.purgeAllDomainsSynchronously(this);
        } catch (Exception ignored) {}

        try {
            // Unregistering everything here keeps listeners from being registered twice when
            // onEnable runs again.
            HandlerList.unregisterAll((Plugin) this);
        } catch (Exception ignored) {}

        getLogger().warning("[Sorcery] Cleanup ended!");
    }
}
