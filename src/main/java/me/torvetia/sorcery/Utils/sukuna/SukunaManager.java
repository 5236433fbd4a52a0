/*
 * Keeps three static collections of player UUIDs: cursed players, viewers allowed to see them, and
 * active possessions mapped from possessor to victim. It applies them through Bukkit's per-viewer
 * hide and show calls. The constructor loads the cursed and canSee sets from the plugin config and
 * registers the listener. Each change to those two sets writes the config back, while possessions
 * exist only in memory. A join reapplies the visibility rules, and eating an item whose model key
 * is sukunafinger adds the eater to canSee.
 */
package me.torvetia.sorcery.Utils.sukuna;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class SukunaManager implements Listener {

    private final Plugin plugin;

    /**
     * Static, so every instance shares the same sets. A second instance loads the same config into
     * them again, and the sets drop duplicates.
     */
    private static final Set<UUID> cursed = new HashSet<>();
    private static final Set<UUID> canSee = new HashSet<>();
    /**
     * Keyed by possessor; cleared on restart because loadData does not read it.
     */
    private static final Map<UUID, UUID> possessing = new HashMap<>();

    public SukunaManager(Plugin plugin) {
        this.plugin = plugin;
        loadData();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Saves first, then hides the new cursed player from every online player not in canSee.
     */
    public void addCursed(Player p) {
        cursed.add(p.getUniqueId());
        saveCursed();
        updateVisibility(p);
    }

    public void removeCursed(Player p) {
        UUID id = p.getUniqueId();

        // Remove from sukuna lists
        cursed.remove(id);
        canSee.remove(id);
        // Only the possessor record is dropped. The victim's game mode, inventory and distance
        // task are handled by PossessHandler, not here.
        possessing.remove(id);


        // Reset any sukuna-specific settings
        p.setInvulnerable(false);
        p.setInvisible(false);
        p.setCollidable(true);
        // Leaves whatever scoreboard team the player was listed in.
        if (p.getScoreboard().getEntryTeam(p.getName()) != null) {
            p.getScoreboard().getEntryTeam(p.getName()).removeEntry(p.getName());
        }

        // Re-show player to all online players
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.showPlayer(plugin, p);
        }

        // Save changes to config
        saveCursed();
        saveCanSee();

    }


    public boolean isCursed(Player p) {
        return p != null && cursed.contains(p.getUniqueId());
    }

    /**
     * updateAllVisibility only shows cursed players to this viewer; it never hides anyone.
     */
    public void addCanSee(Player p) {
        canSee.add(p.getUniqueId());
        saveCanSee();
        updateAllVisibility(p);
    }

    public boolean canSee(Player p) {
        return p != null && canSee.contains(p.getUniqueId());
    }

    // ---------------- POSSESSION ----------------

    public void startPossession(UUID sukunaId, UUID victimId) {
        // put replaces any earlier victim for the same possessor; PossessHandler checks
        // isPossessing before calling this.
        possessing.put(sukunaId, victimId);
    }

    public void endPossession(UUID sukunaId) {
        possessing.remove(sukunaId);
    }

    public boolean isPossessing(UUID sukunaId) {
        return possessing.containsKey(sukunaId);
    }

    /**
     * Empty when this UUID holds no possession record; lookups by victim are not supported.
     */
    public Optional<UUID> getPossessedVictim(UUID sukunaId) {
        return Optional.ofNullable(possessing.get(sukunaId));
    }

    // ---------------- VISIBILITY ----------------

    public void handleJoin(Player joining) {

        // For each online cursed player, the joiner is shown or hidden from them according to the
        // joiner's own canSee membership. A cursed joiner then gets the same rule applied from
        // every other viewer.
        for (UUID id : cursed) {
            Player cursedPlayer = Bukkit.getPlayer(id);
            if (cursedPlayer == null || joining.equals(cursedPlayer)) continue;

            if (canSee.contains(joining.getUniqueId())) {
                joining.showPlayer(plugin, cursedPlayer);
            } else {
                joining.hidePlayer(plugin, cursedPlayer);
            }
        }

        if (cursed.contains(joining.getUniqueId())) {
            updateVisibility(joining);
        }
    }

    private void updateVisibility(Player cursedPlayer) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.equals(cursedPlayer)) continue;

            if (canSee.contains(p.getUniqueId())) {
                p.showPlayer(plugin, cursedPlayer);
            } else {
                p.hidePlayer(plugin, cursedPlayer);
            }
        }
    }

    private void updateAllVisibility(Player player) {
        for (UUID id : cursed) {
            Player cursedPlayer = Bukkit.getPlayer(id);
            if (cursedPlayer != null)
                player.showPlayer(plugin, cursedPlayer);
        }
    }

    // ---------------- RANDOM ----------------

    public Player pickRandomAvailableSukuna() {

        // Candidates are cursed, online and not currently possessing anyone. Math.random is in
        // [0,1), so with 3 candidates a value of 0.7 gives 2.1, which truncates to index 2.
        List<Player> list = cursed.stream()
                .map(Bukkit::getPlayer)
                .filter(Objects::nonNull)
                .filter(Player::isOnline)
                .filter(p -> !isPossessing(p.getUniqueId()))
                .toList();

        if (list.isEmpty()) return null;

        return list.get((int) (Math.random() * list.size()));
    }

    /**
     * Includes the sukuna itself in the loop, since there is no skip as in the other visibility
     * methods.
     */
    public void forceVisible(Player sukuna) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.showPlayer(plugin, sukuna);
        }
    }

    public void restoreCursedVisibility(Player sukuna) {

        // Only cursed players are affected
        if (!cursed.contains(sukuna.getUniqueId())) return;

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.equals(sukuna)) continue;

            if (canSee.contains(p.getUniqueId())) {
                p.showPlayer(plugin, sukuna);
            } else {
                p.hidePlayer(plugin, sukuna);
            }
        }
    }

    // ---------------- ITEM EATEN ----------------

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent e) {

        ItemStack item = e.getItem();

        // The model key is compared case-insensitively and the namespace is ignored. The event is
        // not cancelled, so the item is eaten normally, and eating another adds nothing new but
        // still saves.
        if (item.hasItemMeta() &&
                item.getItemMeta().hasItemModel() &&
                "sukunafinger".equalsIgnoreCase(
                        Objects.requireNonNull(item.getItemMeta().getItemModel()).getKey())
        ) {

            Player player = e.getPlayer();

            player.sendMessage("§5You feel his presence...");

            addCanSee(player);


        }


    }

    // ---------------- JOIN ----------------

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        handleJoin(e.getPlayer());
    }

    // ---------------- Persistence ----------------

    private void loadData() {
        // cursed list
        if (plugin.getConfig().contains("cursed")) {
            // UUID.fromString throws on a malformed entry, which aborts the constructor before the
            // listener is registered.
            plugin.getConfig().getStringList("cursed").forEach(s -> cursed.add(UUID.fromString(s)));
        }
        // canSee list
        if (plugin.getConfig().contains("canSee")) {
            plugin.getConfig().getStringList("canSee").forEach(s -> canSee.add(UUID.fromString(s)));
        }
        // possession is not persisted
    }

    private void saveCursed() {
        plugin.getConfig().set(
                "cursed",
                cursed.stream().map(UUID::toString).toList()
        );
        // Each save writes the whole plugin config file.
        plugin.saveConfig();
    }

    private void saveCanSee() {
        plugin.getConfig().set(
                "canSee",
                canSee.stream().map(UUID::toString).toList()
        );
        plugin.saveConfig();
    }
}
