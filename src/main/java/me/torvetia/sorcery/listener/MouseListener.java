/*
 * Sends each click to a character ability chosen by the model key of the player's main-hand item.
 * Right clicks, left clicks and melee hits on entities all pass a custom-item check and a 200 ms
 * per-player throttle that they share. A switch on the model key then calls the matching character
 * instance. Left clicks also pass disable, domain and heavenly-restriction gates. Afterwards the
 * player is marked in recentAbilityDamage for 3 ticks, so onHitEntity ignores hits during that
 * time instead of starting the left-click path again.
 */
package me.torvetia.sorcery.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.torvetia.sorcery.Utils.sukuna.PossessHandler;
import me.torvetia.sorcery.Utils.sukuna.SukunaManager;
import me.torvetia.sorcery.characters.Brother;
import me.torvetia.sorcery.characters.Gambler;
import me.torvetia.sorcery.characters.HeavenlyRestriction;
import me.torvetia.sorcery.characters.HistoryStrongest;
import me.torvetia.sorcery.characters.Infinity;
import me.torvetia.sorcery.characters.Lawyer.JusticeGavel;
import me.torvetia.sorcery.characters.Lawyer.Lawyer;
import me.torvetia.sorcery.characters.TenShadows.TenShadows;
import me.torvetia.sorcery.characters.Vessel;
import me.torvetia.sorcery.commands.Moderation.DisableAbilities;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MouseListener implements Listener {

    private final Plugin plugin;
    private final Infinity infinity;
    private final HistoryStrongest historyStrongest;
    private final Gambler gambler;
    private final Lawyer lawyer;
    private final Vessel vessel;
    private final TenShadows tenShadows;
    private final JusticeGavel justiceGavel;
    private final Brother brother;
    private final HeavenlyRestriction heavenlyRestriction;

    public MouseListener(Plugin plugin, SukunaManager sukunaManager, PossessHandler possessHandler, HeavenlyRestriction heavenlyRestriction) {
        // Vessel and TenShadows use the SukunaManager and PossessHandler of onEnable, and the
        // HeavenlyRestriction that onDisable cleans up. The other character instances are this
        // listener's own; those that handle events register themselves.
        this.plugin = plugin;
        this.infinity = new Infinity(plugin);
        // Its join and quit handlers cancel the Infinite Void windups that its clicks start.
        plugin.getServer().getPluginManager().registerEvents(infinity, plugin);
        this.historyStrongest = new HistoryStrongest(plugin);
        this.gambler = new Gambler(plugin);
        this.lawyer = new Lawyer(plugin);
        this.vessel = new Vessel(plugin, sukunaManager, possessHandler);
        this.tenShadows = new TenShadows(plugin,sukunaManager,possessHandler);
        this.justiceGavel = new JusticeGavel(plugin);
        this.brother = new Brother(plugin);
        this.heavenlyRestriction = heavenlyRestriction;
    }
    /**
     * Holds Player objects rather than ids. handleLeftClick adds a player and schedules their
     * removal 3 ticks later.
     */
    private final Set<Player> recentAbilityDamage = new HashSet<>();
    /**
     * Holds the time of the last accepted click for each player. Only canClick writes to it, and
     * only when a click is accepted.
     */
    private final Map<UUID, Long> lastClickTime = new HashMap<>();
    private static final long CLICK_DELAY = 200;

    /**
     * Returns true only when the main-hand item has meta with a non-null item model. Both click
     * handlers rely on this before calling getItemModel().getKey().
     */
    private boolean isValidCustomItem(Player player) {
        if (player == null) return false;
        if (player.getInventory().getItemInMainHand() == null) return false;
        if (!player.getInventory().getItemInMainHand().hasItemMeta()) return false;
        if (player.getInventory().getItemInMainHand().getItemMeta() == null) return false;
        if (player.getInventory().getItemInMainHand().getItemMeta().getItemModel() == null) return false;

        return true;
    }
    /**
     * Rejected clicks do not update the timestamp, so they do not extend the wait. For example,
     * with the last accepted click at 1000 ms, a click at 1150 gives 150 < 200 and is rejected,
     * while a click at 1200 passes. A player with no entry counts as last clicking at 0, so their
     * first click always passes.
     */
    private boolean canClick(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClickTime.getOrDefault(player.getUniqueId(), 0L);

        if (now - last < CLICK_DELAY) return false;

        lastClickTime.put(player.getUniqueId(), now);
        return true;
    }
    private void handleRightClick(Player player) {
        if (!isValidCustomItem(player)) return;
        if (!canClick(player)) return;

        // isValidCustomItem has already confirmed that the meta and the model are non-null.
        NamespacedKey model = player.getInventory().getItemInMainHand().getItemMeta().getItemModel();
        String key = model.getKey();

        // Unlike handleLeftClick, right clicks skip the disable, domain and heavenly-restriction
        // checks. Unknown keys do nothing.
        switch (key) {
            case "crystal1" -> infinity.handleRightClick(player);
            case "crystal2" -> historyStrongest.handleRightClick(player);
            case "crystal3" -> gambler.handleRightClick(player);
            case "crystal4" -> lawyer.handleRightClick(player);
            case "crystal5" -> vessel.handleRightClick(player);
            case "crystal6" -> tenShadows.handleRightClick(player);
            case "crystal7" -> brother.handleRightClick(player);
            case "crystal8" -> heavenlyRestriction.handleRightClick(player);
            case "judgementgavel" -> justiceGavel.handleRightClick(player);
            default -> { }
        }
    }
    private void handleLeftClick(Player player) {
        if (!isValidCustomItem(player)) return;
        // The throttle runs before the gates below, so a click that a gate then blocks still
        // starts a new 200 ms window.
        if (!canClick(player)) return;

        NamespacedKey model = player.getInventory().getItemInMainHand().getItemMeta().getItemModel();
        assert model != null;
        String key = model.getKey();
        if (DisableAbilities.areAbilitiesDisabled(player)) {
            player.sendActionBar(Component.text("Your abilities are currently disabled.", TextColor.color(255,0,0)));
            return;
        }
        // Abilities are blocked when Gambler reports the player within 25 of a domain, unless
        // Gambler also reports them as a domain owner.
        if (Gambler.isPlayerNearAnyDomain(player,25) && !Gambler.isPlayerOwnerDomain(player)) {
            player.sendActionBar(Component.text("You can't use abilities near/in a domain!", TextColor.color(255,0,0)));
            return;
        }
        // "crystal8" is not in this list, so a heavenly-restricted player can still use the
        // crystal8 left click.
        if (HeavenlyRestriction.isInBaseRestriction(player.getUniqueId()) && List.of("crystal1","crystal2","crystal3","crystal4","crystal5","crystal6","crystal7","judgementgavel").contains(key)) {
            player.sendActionBar(Component.text("You can't use abilities while heavenly restricted!", TextColor.color(255,0,0)));
            return;
        }
        switch (key) {
            case "crystal1" -> infinity.handleLeftClick(player);
            case "crystal2" -> historyStrongest.handleLeftClick(player);
            case "crystal3" -> gambler.handleLeftClick(player);
            case "crystal4" -> lawyer.handleLeftClick(player);
            case "crystal5" -> vessel.handleLeftClick(player);
            case "crystal6" -> tenShadows.handleLeftClick(player);
            case "crystal7" -> brother.handleLeftClick(player);
            case "crystal8" -> heavenlyRestriction.handleLeftClick(player);
            case "judgementgavel" -> justiceGavel.handleLeftClick(player);
            default -> {}
        }

        // This runs after every switch branch, including the default one, so any item with a model
        // marks the player once a click gets past the gates.
        recentAbilityDamage.add(player);
        new BukkitRunnable() {
            @Override
            public void run() {
                recentAbilityDamage.remove(player);
            }
        }.runTaskLater(plugin, 3); // 3 ticks protection

    }

    @EventHandler
    public void onLeftClick(PlayerInteractEvent event) {
        // Clicks on air and on blocks both count. Hits on entities come in through onHitEntity
        // instead.
        if (event.getAction() == Action.LEFT_CLICK_AIR
                || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            handleLeftClick(event.getPlayer());
        }
    }
    @EventHandler
    public void onHitEntity(EntityDamageByEntityEvent event) {
        // A melee hit by a player is treated as a left click, so abilities also fire when the
        // player strikes an entity.
        if (!(event.getDamager() instanceof Player player)) return;

        if (recentAbilityDamage.contains(player)) return;
        // containsKey is checked first so that get never returns null here. Hits are ignored while
        // castingdomain maps the player to true.
        if (HistoryStrongest.castingdomain.containsKey(player.getUniqueId()) && HistoryStrongest.castingdomain.get(player.getUniqueId())) return;
        handleLeftClick(player);
    }


    @EventHandler
    public void onRightClick(PlayerInteractEvent event) {

        // Right clicks on air and on blocks both go to handleRightClick, which applies the same
        // item check and throttle.
        if (event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            handleRightClick(event.getPlayer());
        }
    }
}
