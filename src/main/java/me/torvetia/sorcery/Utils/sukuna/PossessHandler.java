/*
 * Possession moves one player's inventory and armor onto another player, who then takes the
 * victim's place, while the victim becomes a spectator kept within range by a repeating task.
 * unpossess moves the items back and restores the victim's game mode. The handler keeps two maps
 * keyed by victim UUID: saved game modes and distance tasks. SukunaManager holds the possession
 * record keyed by the possessor, so unpossess only works after a successful possess for the same
 * possessor. Both methods must run on the server thread because they change inventories, game
 * modes and visibility.
 */
package me.torvetia.sorcery.Utils.sukuna;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PossessHandler {

    private final Plugin plugin;
    private final SukunaManager manager;
    /**
     * Entries are added by startDistanceTask and removed only in unpossess. A task that cancels
     * itself (player offline, record gone) keeps its entry here until then.
     */
    private final Map<UUID, BukkitRunnable> distanceTasks = new HashMap<>();
    /**
     * Holds the victim's game mode from before possession; unpossess restores it and falls back to
     * SURVIVAL if no entry exists.
     */
    private final Map<UUID, GameMode> gamemodeSnapshots = new HashMap<>();

    /**
     * Compared with a strict greater-than, in blocks, and only when both players share a world.
     */
    private static final double MAX_DISTANCE = 50.0;
    /**
     * Used both to tag the crystal in giveCrystal and to find it in removeCrystal, which compares
     * only the key part and ignores the namespace.
     */
    private static final String CRYSTAL_KEY = "crystal2";

    public PossessHandler(Plugin plugin, SukunaManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /* --------------------------------------------------
       POSSESS
     -------------------------------------------------- */

    public void possess(Player sukuna, Player victim) {

        UUID sukunaId = sukuna.getUniqueId();
        UUID victimId = victim.getUniqueId();

        // One victim per possessor. Nothing checks whether the victim is already held by someone
        // else.
        if (manager.isPossessing(sukunaId)) {
            sukuna.sendMessage("§cYou are already possessing someone!");
            return;
        }

        if (sukuna.equals(victim)) {
            sukuna.sendMessage("§cYou cannot possess yourself!");
            return;
        }

        // Cursed players are refused as victims. The possessor itself is not checked against the
        // cursed set here.
        if (manager.isCursed(victim)) {
            sukuna.sendMessage("§cThat player cannot be possessed!");
            return;
        }

        /* -------------------------
           Store original gamemode
        ------------------------- */
        gamemodeSnapshots.put(victimId, victim.getGameMode());

        /* -------------------------
           Transfer items
        ------------------------- */
        transferAll(victim, sukuna);

        /* -------------------------
           Give Crystal
        ------------------------- */
        giveCrystal(sukuna);

        /* -------------------------
           Teleport Sukuna
        ------------------------- */
        sukuna.teleport(victim.getLocation());

        /* -------------------------
           Spectator victim
        ------------------------- */
        victim.setGameMode(GameMode.SPECTATOR);
        // Possession turns the possessor's invulnerability off, whatever it was; unpossess turns
        // it back on.
        sukuna.setInvulnerable(false);

        /* -------------------------
           Visibility hiding
        ------------------------- */
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.equals(sukuna)) continue;

            // canSee tests the viewer's UUID: viewers in the canSee set are shown the possessor,
            // all others have it hidden.
            if (manager.canSee(p)) {
                p.showPlayer(plugin, sukuna);
            } else {
                p.hidePlayer(plugin, sukuna);
            }
        }

        /* -------------------------
           State tracking
        ------------------------- */
        manager.startPossession(sukunaId, victimId);

        /* -------------------------
           Distance limiter
        ------------------------- */
        startDistanceTask(sukuna, victim);
        // Runs after the per-viewer pass above and shows the possessor to every online player;
        // unpossess later calls restoreCursedVisibility to reapply the canSee rule.
        manager.forceVisible(sukuna); // if sukuna possesses someone, he's visible

        sukuna.sendMessage("§5You are now possessing " + victim.getName());
        sukuna.sendMessage("§7Type §f/unpossess §7to stop possessing.");
        victim.sendMessage("§cYou have been possessed by Sukuna!");
    }

    /* --------------------------------------------------
       UNPOSSESS
     -------------------------------------------------- */

    public void unpossess(Player sukuna) {

        UUID sukunaId = sukuna.getUniqueId();
        // The victim comes from SukunaManager's record, not from this handler's maps, so a record
        // made elsewhere is also honoured.
        Optional<UUID> victimOpt = manager.getPossessedVictim(sukunaId);

        if (victimOpt.isEmpty()) {
            sukuna.sendMessage("§cYou are not possessing anyone!");
            return;
        }

        // Bukkit.getPlayer returns null for a player who is not online.
        Player victim = Bukkit.getPlayer(victimOpt.get());

        // Nothing is undone while the victim is offline: the possession record stays, so a later
        // unpossess, once the victim is back, returns the inventory and game mode.
        if (victim == null || !victim.isOnline()) {
            sukuna.sendMessage("§cVictim is offline.");
            return;
        }

        /* -------------------------
           Cleanup Sukuna
        ------------------------- */
        removeCrystal(sukuna);

        /* -------------------------
           Transfer items back
        ------------------------- */
        transferAll(sukuna, victim);

        /* -------------------------
           Restore victim
        ------------------------- */
        victim.teleport(sukuna);
        // The victim is first moved to the possessor's current spot, then given its saved game
        // mode, e.g. CREATIVE if it was in creative before possession.
        victim.setGameMode(
                gamemodeSnapshots.getOrDefault(victim.getUniqueId(), GameMode.SURVIVAL)
        );
        victim.sendMessage("§aYou have regained control of your body!");

        /* -------------------------
           Cancel distance task
        ------------------------- */
        BukkitRunnable task = distanceTasks.remove(victim.getUniqueId());
        // The task may already have stopped itself; removing the entry here is what clears the
        // map.
        if (task != null) task.cancel();

        gamemodeSnapshots.remove(victim.getUniqueId());

        // The record is dropped before restoreCursedVisibility, which only acts if the possessor
        // is in the cursed set.
        manager.endPossession(sukunaId);
        manager.restoreCursedVisibility(sukuna);


        sukuna.setInvulnerable(true);
        sukuna.sendMessage("§aYou have unpossessed the player.");
    }

    /* --------------------------------------------------
       Utils
     -------------------------------------------------- */

    private void transferAll(Player from, Player to) {

        // Copies are taken before the source is cleared, so nothing is lost between the clear and
        // the refill.
        ItemStack[] storage = from.getInventory().getStorageContents().clone();
        ItemStack[] armor = from.getInventory().getArmorContents().clone();

        // The source is emptied first and then the destination. Whatever the destination held
        // before is discarded, not swapped. Only the 36 storage slots and 4 armor slots are
        // handled; the off-hand slot is left as is.
        from.getInventory().setStorageContents(new ItemStack[36]);
        from.getInventory().setArmorContents(new ItemStack[4]);

        to.getInventory().setStorageContents(new ItemStack[36]);
        to.getInventory().setArmorContents(new ItemStack[4]);

        // addItem fills the first fitting slots and merges stacks, so slot positions are not kept.
        // Anything that does not fit is dropped at the receiver's feet.
        for (ItemStack item : storage) {
            if (item == null) continue;

            HashMap<Integer, ItemStack> leftover =
                    to.getInventory().addItem(item);

            leftover.values().forEach(i ->
                    to.getWorld().dropItemNaturally(to.getLocation(), i)
            );
        }

        // Armor is set slot for slot, unlike storage items.
        to.getInventory().setArmorContents(armor);
    }

    private void giveCrystal(Player sukuna) {

        ItemStack crystal = new ItemStack(Material.WARPED_FUNGUS_ON_A_STICK);
        ItemMeta meta = crystal.getItemMeta();

        // Without item meta the crystal is still given, but untagged, so removeCrystal will not
        // find it later.
        if (meta != null) {
            meta.setDisplayName("§5Malevolent Crystal");
            meta.setItemModel(NamespacedKey.fromString(CRYSTAL_KEY));
            crystal.setItemMeta(meta);
        }

        // If the victim's items filled all 36 storage slots, addItem returns the crystal as
        // leftover and it is dropped on the ground.
        HashMap<Integer, ItemStack> leftover =
                sukuna.getInventory().addItem(crystal);

        leftover.values().forEach(i ->
                sukuna.getWorld().dropItemNaturally(sukuna.getLocation(), i)
        );
    }

    private void removeCrystal(Player sukuna) {

        // getContents includes armor and off-hand slots, so a crystal anywhere in the inventory is
        // found.
        ItemStack[] contents = sukuna.getInventory().getContents();

        for (int i = 0; i < contents.length; i++) {

            ItemStack stack = contents[i];

            if (stack == null || !stack.hasItemMeta()) continue;

            ItemMeta meta = stack.getItemMeta();

            // Every stack with the crystal model key is cleared, including any extra crystals the
            // possessor picked up.
            if (meta.hasItemModel() &&
                    meta.getItemModel() != null &&
                    meta.getItemModel().getKey().equals(CRYSTAL_KEY)) {

                contents[i] = null;
            }
        }

        sukuna.getInventory().setContents(contents);
    }

    /**
     * First run is immediate, then every 20 ticks. A victim more than MAX_DISTANCE away, or in
     * another world, is pulled onto Sukuna: 60 blocks away teleports, exactly 50 stays.
     */
    private void startDistanceTask(Player sukuna, Player victim) {

        // The task holds the two Player objects, so its checks use those references rather than
        // looking players up again.
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {

                // The task stops itself once either player leaves or the possession record is
                // gone, for example after unpossess or removeCursed.
                if (!sukuna.isOnline() || !victim.isOnline() ||
                        !manager.isPossessing(sukuna.getUniqueId())) {
                    cancel();
                    return;
                }

                // The world check comes first because Location.distance throws when the two
                // locations are in different worlds.
                if (!victim.getWorld().equals(sukuna.getWorld())
                        || victim.getLocation().distance(sukuna.getLocation()) > MAX_DISTANCE) {
                    victim.teleport(sukuna.getLocation());
                }
            }
        };

        // A period of 20 ticks is about one second at the normal tick rate.
        task.runTaskTimer(plugin, 0L, 20L);
        distanceTasks.put(victim.getUniqueId(), task);
    }

}
