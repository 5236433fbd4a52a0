package me.torvetia.sorcery.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.torvetia.sorcery.characters.Gambler;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.structure.Structure;

public class Utilities {
    private final Plugin plugin;
    private static final Random RNG = new Random();
    private final Map<String, BukkitRunnable> activeRemovals = new HashMap<>();

    /**
     * Plays a sound to all players within a 10-block radius of the source player.
     */
    public static void playSoundAroundPlayer(Player center, String soundName) {

        Location centerLoc = center.getLocation();
        double radius = 10;
        for (Player p : center.getWorld().getPlayers()) {
            // Squared distances avoid a square root, so radius 10 is compared against 100. Only
            // players in the center's world are checked.
            if (p.getLocation().distanceSquared(centerLoc) <= (radius * radius)) {
                // Using the player as the source plays the sound at each listener's own position,
                // so everyone in range hears it at volume 1 and pitch 1 regardless of distance.
                p.playSound(p, soundName, 1, 1);
            }
        }
    }


    /**
     * Breaks a block on behalf of a player, unless the break event is cancelled
     * or the block lies near a domain.
     */
    public static boolean destroy(Block block, Player player) {
        if (block == null || player == null) return false;

        // BlockBreakEvent einfeuern
        BlockBreakEvent breakEvent = new BlockBreakEvent(block, player);
        // The break event fires before the domain check, so listeners see it even when the domain
        // check then refuses the break. The removal below skips physics and drops no items.
        Bukkit.getPluginManager().callEvent(breakEvent);

        if (breakEvent.isCancelled()) {
            return false; // z. B. WorldGuard blockiert
        }

        if (Gambler.isBlockNearAnyDomain(block, 25)) {
            return false;
        }

        // Block tatsächlich entfernen
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * Set to true only while place() dispatches its own BlockPlaceEvent, so listeners on the same
     * thread can tell that event from a player placement. Other threads always read false.
     */
    public static final ThreadLocal<Boolean> isSystemPlacement = ThreadLocal.withInitial(() -> false);


    public static boolean place(Block block, Player player, Material material) {
        if (block == null || player == null || material == null) return false;

        if (Gambler.isBlockNearAnyDomain(block, 25)) {
            return false;
        }

        // Snapshot the block state before placement
        BlockState replacedState = block.getState();

        // Apply temporary placement
        block.setType(material, false);

        // Prepare BlockPlaceEvent
        Block placedAgainst = block.getRelative(BlockFace.DOWN);
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // The block already holds the new material when the event is built, as listeners would see
        // for a normal placement. The block below is always given as the placed-against block, and
        // canBuild starts true.
        BlockPlaceEvent placeEvent = new BlockPlaceEvent(
                block,
                replacedState,
                placedAgainst,
                itemInHand,
                player,
                true,
                EquipmentSlot.HAND
        );

        // Flag this thread as performing a system placement
        isSystemPlacement.set(true);
        // The reset sits in finally so an exception thrown by a listener cannot leave the flag
        // true for later events on this thread.
        try {
            Bukkit.getPluginManager().callEvent(placeEvent);
        } finally {
            // Reset flag immediately
            isSystemPlacement.set(false);
        }

        // If cancelled or not buildable, revert and return false
        if (placeEvent.isCancelled() || !placeEvent.canBuild()) {
            // Restores the snapshot with force true and physics false, undoing the earlier setType
            // without neighbour updates.
            replacedState.update(true, false);
            return false;
        }

        return true;
    }


    /**
     * Stops all currently playing sounds for players within a 15-block radius.
     */
    public static void stopSoundAroundPlayer(Player center){
        Location centerLoc = center.getLocation();
        double radius = 15;
        for (Player p : center.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(centerLoc) <= (radius * radius)) {
                // stopAllSounds stops every sound for these players, not only sounds started here.
                // Radius 15 is compared against 225.
                p.stopAllSounds();
            }
        }
    }

    /**
     * Plays a sound to all players within a 10-block radius of a fixed location.
     */
    public static void playSoundAroundLoc(Location center, String soundName) {
        double radius = 10;
        for (Player p : center.getWorld().getPlayers()) {
            // Calculating distance between player and the static location
            if (p.getLocation().distanceSquared(center) <= (radius * radius)) {
                // The sound is played at each player's own position
                p.playSound(p, soundName, 1, 1);
            }
        }
    }

    /**
     * Plays a sound to all players within a 50-block radius of a player,
     * using the given volume.
     */
    public static void playSoundAroundBigArea(Player center, String soundName, int volume) {
        Location centerLoc = center.getLocation();
        double radius = 50;

        for (Player p : center.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(centerLoc) <= (radius * radius)) {
                p.playSound(p, soundName, volume, 1);
            }
        }
    }


    /**
     * CONSTRUCTOR
     * @param plugin Passed Plugin to access Bukkit schedulers and resources.
     */
    public Utilities(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * PRELOAD (Memory-Load)
     * Loads an NBT structure from the JAR into the server's structure manager.
     * @param fileName Name of the .nbt file inside plugin/resources/structures/
     * @return true if the structure was successfully parsed and registered.
     */
    public boolean preloadStructure(String fileName) {
        try (InputStream in = plugin.getResource("structures/" + fileName)) {
            if (in == null) {
                plugin.getLogger().severe("[Sorcery] Structure not found in JAR: " + fileName);
                return false;
            }

            // Parse the binary NBT data into a Bukkit Structure object
            Structure loadedStructure = Bukkit.getStructureManager().loadStructure(in);

            if (loadedStructure == null) {
                plugin.getLogger().severe("[Sorcery] Failed to parse NBT for: " + fileName);
                return false;
            }

            // Registry Key logic: Strips .nbt and prepares a NamespacedKey
            String keyName = fileName.replace(".nbt", "");
            // The key drops every ".nbt" and is lowercased. placeStructure derives its key the
            // same way, so the two must stay in step. For example, "Arena_Big.nbt" becomes
            // arena_big in the plugin's namespace. A name that NamespacedKey rejects throws, ends
            // in the catch and returns false.
            NamespacedKey key = new NamespacedKey(plugin, keyName.toLowerCase());

            // Cache it so Bukkit can find it during placeStructure()
            Bukkit.getStructureManager().registerStructure(key, loadedStructure);
            plugin.getLogger().info("[Sorcery] Successfully preloaded: " + key);
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("[Sorcery] Error during memory-load: " + e.getMessage());
            return false;
        }
    }


    /**
     * Copies the bundled datapack into the world's datapacks folder and
     * schedules a server data reload.
     */
    public static void copyDatapack(JavaPlugin plugin, World world) {
        if (plugin == null || world == null) return;

        try {
            File worldFolder = world.getWorldFolder();
            Path datapackFolder;

            // A world folder whose path contains "dimensions" is treated as three levels below the
            // root world folder. For example, root/dimensions/minecraft/the_nether resolves to
            // root/datapacks. Other worlds use their own datapacks folder.
            if (worldFolder.getPath().contains("dimensions")) {
                datapackFolder =
                        worldFolder.toPath().getParent().getParent().getParent().resolve("datapacks");
            } else {
                datapackFolder = worldFolder.toPath().resolve("datapacks");
            }

            // Create the target directory tree if it doesn't exist
            Files.createDirectories(datapackFolder);

            // Select the correct file based on server version
            String resourcePath = isVersionBelow26_1() ? "datapacks/takadachan_dp_old.zip" : "datapacks/takadachan_dp.zip";

            // Open the resource stream from the JAR
            try (InputStream in = plugin.getResource(resourcePath)) {

                if (in == null) {
                    plugin.getLogger().severe("[Sorcery] Datapack resource '" + resourcePath + "' not found in JAR!");
                    return;
                }

                // Define target filename (keeping it static to avoid duplicate zips)
                Path target = datapackFolder.resolve("takadachan_dp.zip");

                // Use REPLACE_EXISTING so updating the plugin automatically pushes datapack changes
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                // This line is only reached after a successful copy, so any failure above skips
                // the reload.
                plugin.getLogger().info("[Sorcery] Successfully copied datapack (" + resourcePath + ") to: " + target);

                // Reload server data on the main thread after 40 ticks
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    plugin.getLogger().info("[Sorcery] Triggering server data reload...");
                    Bukkit.reloadData();
                }, 40L);
            }

        } catch (FileSystemException e) {
            // The target file is locked, e.g. because the datapack is already loaded
            if (e.getMessage() != null && e.getMessage().contains("used by another process")) {
                // Lock detection depends on the exception message text. Every other file-system
                // error takes the else branch, and neither case is rethrown.
                plugin.getLogger().warning("[Sorcery] Datapack 'takadachan_dp.zip' is currently locked/in-use by the server. Skipping update since it is already active.");
            } else {
                plugin.getLogger().warning("[Sorcery] File system restriction encountered while copying datapack: " + e.getMessage());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("[Sorcery] Unexpected exception while copying datapack: " + e.getMessage());
        }
    }

    /**
     * Returns TRUE if the major version (XX) is strictly less than 26.
     * Returns TRUE if the version string has no parts, FALSE if parsing fails.
     */
    public static boolean isVersionBelow26_1() {
        try {
            String versionStr = Bukkit.getMinecraftVersion();
            String[] parts = versionStr.split("\\.");

            if (parts.length == 0) return true;

            // Only the first dot-separated part is compared. "1.21.4" gives 1 and true, while
            // "26.0" and "26.1" both give 26 and false. A non-numeric first part falls to the
            // catch and returns false.
            int major = Integer.parseInt(parts[0]);

            // If major version is under 26 (e.g., 1.8, 1.12, 1.20), use OLD.
            // If it is literally 26 or higher, use the main component.
            return major < 26;

        } catch (Exception e) {
            // On any error, treat the version as 26 or higher
            return false;
        }
    }


    /**
     * PLACE STRUCTURE
     * Places a structure and schedules its automatic removal after a set duration.
     * Includes a keep-alive check for the player owner.
     * @param world            Target world for placement.
     * @param fileName         The structure file name (.nbt is stripped for the key)
     * @param loc              Corner of the structure.
     * @param width, height, length Dimensions used for the air-fill removal.
     * @param removeAfterTicks Duration in ticks (20 ticks = 1s)
     * @param owner            The player who "owns" this (used for keep-alive logic).
     * @return true if the structure was successfully placed into the world.
     */
    public boolean placeStructure(World world, String fileName, Location loc, int width, int height, int length, long removeAfterTicks, Player owner) {
        try {
            // Generate the Key (must match preloadStructure)
            String keyName = fileName.replace(".nbt", "").toLowerCase();
            NamespacedKey key = new NamespacedKey(plugin, keyName);

            // Retrieve the structure from the Manager cache
            Structure structure = Bukkit.getStructureManager().getStructure(key);

            // Just-in-time Load fallback
            if (structure == null) {
                plugin.getLogger().warning("[Sorcery] Structure '" + key + "' was missing from memory. Reloading from JAR on-the-fly...");
                // The structure is loaded from the jar when its key is not yet registered, for
                // example when preloadStructure never ran for this file.
                if (preloadStructure(fileName)) {
                    structure = Bukkit.getStructureManager().getStructure(key);
                }
            }

            if (structure == null) {
                plugin.getLogger().severe("[Sorcery] Structure could not be resolved or loaded: " + key);
                return false;
            }

            // Place the structure in the world
            // includeEntities: true, integrity: 1.0 (no "air-holes"), mirror: NONE
            structure.place(loc, true, StructureRotation.NONE, Mirror.NONE, 0, 1.0f, new Random());
            plugin.getLogger().info("Placed structure: " + key + " at " + loc);

            // Schedule the Auto-Remover
            final boolean[] destroyed = {false}; // Controls for redundant removal

            // Holder flag shared by the timer, the heartbeat and
            // destroyAllStructuresSynchronously, which can all invoke this task. Only the first
            // run clears the blocks and later runs return at once. Calling run() directly does not
            // unschedule the timer, so this flag is what turns the timer's later firing into a
            // no-op.
            BukkitRunnable removeTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (destroyed[0]) return; // Job already done
                    destroyed[0] = true;
                    destroyStructure(owner, loc, width, height, length);
                }
            };

            // Run the primary timer
            removeTask.runTaskLater(plugin, removeAfterTicks);
            // Keyed by owner UUID and corner block. A second placement by the same owner at the
            // same corner overwrites the entry, so only the newest task can be reached from
            // destroyStructure.
            activeRemovals.put(getTaskKey(owner, loc), removeTask);

            // HEARTBEAT: Check if player is still online/valid every 10 ticks
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Once the structure is gone, by the timer or by destroyStructure, which
                    // cancels the timer, there is nothing left to watch.
                    if (destroyed[0] || removeTask.isCancelled()) {
                        this.cancel();
                        return;
                    }
                    // Safety check: If player leaves early, trigger immediate removal
                    if (owner == null || !owner.isOnline()) {
                        // This runs the removal now on the main thread, and the destroyed flag
                        // stops the timer's later firing from repeating it. The heartbeat starts
                        // with no delay and repeats every 10 ticks until here or above.
                        removeTask.run();
                        this.cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 10L);

            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Error placing structure: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * DESTROY STRUCTURE (Programmatic Fill)
     * Fills the exact bounding box coordinates with AIR.
     */
    public boolean destroyStructure(Player owner, Location loc, int width, int height, int length) {
        if (owner == null || loc == null) return false;

        World world = loc.getWorld();
        if (world == null) return false;

        // Get integer coordinates of the corner
        int baseX = loc.getBlockX();
        // The box runs from the corner toward +x, +y and +z. Width 5, height 4 and length 3 clear
        // 60 blocks. Zero or negative sizes clear nothing but still cancel the tracked task and
        // return true.
        int baseY = loc.getBlockY();
        int baseZ = loc.getBlockZ();

        // Iterate through the 3D volume and clear blocks
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    Block b = world.getBlockAt(baseX + x, baseY + y, baseZ + z);
                    // Skip blocks that are already air
                    if (b.getType() != Material.AIR) {
                        // Blocks are set without physics, so neighbours get no updates during the
                        // wipe.
                        b.setType(Material.AIR, false);
                    }
                }
            }
        }

        // Cleanup: Remove the task if destroyStructure was called manually
        BukkitRunnable scheduled = activeRemovals.remove(getTaskKey(owner, loc));
        if (scheduled != null) {
            try {
                // cancel() throws IllegalStateException for a task that was never scheduled.
                scheduled.cancel();
            } catch (IllegalStateException ignored) {
                // Task might not be scheduled
            }
        }

        plugin.getLogger().info("Destroyed structure for player " + owner.getName());
        return true;
    }


    /**
     * DESTROY ALL STRUCTURES SYNCHRONOUSLY
     * Iterates through the internal map and immediately executes the wipe logic
     * for every active structure tracked by this instance.
     * Notes:
     * 1. Uses 'run()' instead of scheduling so the removal happens immediately.
     * 2. Wipes the internal 'activeRemovals' map to prevent double-deletion.
     */
    public void destroyAllStructuresSynchronously() {
        plugin.getLogger().info("[Sorcery] Initiating heavy-duty synchronous structure purge...");

        if (activeRemovals == null || activeRemovals.isEmpty()) {
            plugin.getLogger().info("[Sorcery] No active structures found to purge.");
            return;
        }

        // We create a temporary list to avoid ConcurrentModificationException
        // because destroyStructure() internally calls activeRemovals.remove()
        List<BukkitRunnable> tasksToExecute = new ArrayList<>(activeRemovals.values());

        // Clear the map before running the tasks
        activeRemovals.clear();

        // Each task calls destroyStructure, whose map removal now finds nothing because the map
        // was cleared above, so the pending timers stay scheduled. Their destroyed flag makes them
        // return without work when they fire.
        for (BukkitRunnable task : tasksToExecute) {
            if (task != null) {
                try {
                    // run() executes the logic NOW on the current thread
                    task.run();
                } catch (Throwable t) {
                    plugin.getLogger().severe("[Sorcery] Critical error during synchronous structure teardown.");
                    t.printStackTrace();
                }
            }
        }

        plugin.getLogger().info("[Sorcery] Global structure purge completed successfully.");
    }

    /**
     * KEY GENERATOR
     * Creates a unique string identifier for a structure instance
     * based on the owner's UUID and the precise placement location.
     */
    private String getTaskKey(Player owner, Location loc) {
        // Result format: "uuid_x_y_z" (e.g., "a1b2-c3d4_10_64_-10")
        return owner.getUniqueId() + "_" +
                loc.getBlockX() + "_" +
                loc.getBlockY() + "_" +
                loc.getBlockZ();
    }


    /**
     * RockPaperScissors
     *
     * <h2>Overview</h2>
     * This subsystem implements Rock Paper Scissors between:
     * <ul>
     *     <li>Owner (player)</li>
     *     <li>Voters (set A)</li>
     * </ul>
     *
     * <h2>Architecture</h2>
     * <ul>
     *     <li><b>Owner inventory</b> → single selection (unique move)</li>
     *     <li><b>Voters inventory</b> → shared voting (majority decides enemy move)</li>
     *     <li><b>RPSGameData</b> → per-side state (selection + forfeit tracking)</li>
     * </ul>
     *
     * <h2>Data Flow</h2>
     * <ol>
     *     <li>Owner selects a move → stored in RPSGameData</li>
     *     <li>Voters cast votes → tallied via frequency map</li>
     *     <li>winnerMove() resolves enemy action</li>
     *     <li>resolveRound() applies RPS rules</li>
     * </ol>
     *
     * <h2>Key Design Choices</h2>
     * <ul>
     *     <li>One shared RPSGameData instance for all voters</li>
     *     <li>Map-based voting → handles arbitrary voter count</li>
     *     <li>Forfeit logic → resolves inactivity deterministically</li>
     *     <li>Round-based loop → one round per startGame call</li>
     * </ul>
     *
     * <h2>Termination Conditions</h2>
     * <ul>
     *     <li>Round cap reached (6 rounds)</li>
     *     <li>Score threshold reached (first to 3 wins)</li>
     *     <li>Time limit exceeded (120 seconds)</li>
     *     <li>All voters disconnected → owner wins</li>
     *     <li>Owner disconnect → flawless voter win</li>
     * </ul>
     */
    public static class RockPaperScissors implements Listener {

        // ========== Core Plugin Reference ==========
        private final Plugin plugin;

        // ========== GUI Constants ==========
        private static NamespacedKey MOVE_KEY;
        private static final Component TITLE = Component.text("Rock-Paper-Scissors");

        private static ItemStack ROCK, SCISSORS, PAPER;

        // ========== Game Results ==========
        /** Determines who won a single round. */
        public enum Winner { OWNER, VOTERS, TIE }

        /**
         * Final match outcome classification:
         * <ul>
         *     <li>FLAWLESS_VOTER → Voter perfect win</li>
         *     <li>NORMAL_VOTER → Voter standard win</li>
         *     <li>OWNER_WIN → Owner victory</li>
         * </ul>
         */
        public enum Outcome { FLAWLESS_VOTER, NORMAL_VOTER, OWNER_WIN }

        // ========== Callback Interface ==========
        /**
         * Called when the entire game concludes.
         *
         * @param owner invoking player
         * @param voters participating voters
         * @param outcome final classification
         */
        public interface GameCallback {
            void onGameEnd(Player owner, List<Player> voters, Outcome outcome);
        }

        // ========== State ==========
        /** Active games keyed by participant UUIDs. */
        private final Map<UUID, RPSGameData> ACTIVE = new ConcurrentHashMap<>();

        /** Time tracking per owner for timeout enforcement. */
        private final Map<Player, Long> gameStartTime = new HashMap<>();

        /** Round counters per owner. */
        private final Map<Player, Integer> roundCount = new HashMap<>();

        /** Owner win tally. */
        private final Map<Player, Integer> ownerWins = new HashMap<>();

        /** Voter win tally. */
        private final Map<Player, Integer> voterWins = new HashMap<>();

        /** Stored callback for completion events. */
        private GameCallback callback;

        // ========== Constructor ==========
        public RockPaperScissors(Plugin plugin) {
            this.plugin = plugin;
            // These fields are static, so every new instance overwrites them for all instances.
            MOVE_KEY = new NamespacedKey(plugin, "rps_move");
            // createButton stores the move under MOVE_KEY, so the key must be assigned before the
            // buttons are built.
            ROCK = createButton(Material.STONE, "Rock", 1);
            SCISSORS = createButton(Material.SHEARS, "Scissors", 2);
            PAPER = createButton(Material.PAPER, "Paper", 3);

            // The instance registers itself as a listener, and each construction adds another
            // registration.
            Bukkit.getPluginManager().registerEvents(this, plugin);
        }

        /**
         * Creates a GUI button with embedded move metadata.
         */
        private static ItemStack createButton(Material mat, String name, int move) {
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();

            meta.displayName(Component.text(name, NamedTextColor.WHITE));
            meta.getPersistentDataContainer().set(MOVE_KEY, PersistentDataType.INTEGER, move);

            item.setItemMeta(meta);
            return item;
        }

        /**
         * Starts a new RPS round.
         *
         * <h3>Pre-validation</h3>
         * <ul>
         *     <li>Validates inputs</li>
         *     <li>Registers quit listener for disconnect handling</li>
         * </ul>
         *
         * <h3>Match Initialization</h3>
         * <ul>
         *     <li>Rounds tracked per owner</li>
         *     <li>Score initialized if absent</li>
         *     <li>Both side state objects created and linked</li>
         * </ul>
         *
         * <h3>Execution Loop</h3>
         * Runs every tick:
         * <ul>
         *     <li>Timeout guard → cancel if exceeded</li>
         *     <li>Selection presence detection</li>
         *     <li>After 200 ticks: forfeit logic and resolution</li>
         * </ul>
         *
         * @param owner main player
         * @param voters opposing participants
         * @param callback completion handler
         */
        public void startGame(Player owner, List<Player> voters, GameCallback callback) {
            if (owner == null || voters == null || voters.isEmpty()) return;
            // The callback is held per instance, not per game, so starting any game on this
            // instance replaces the callback that every running game will fire.
            this.callback = callback;

            // A null owner or a null or empty voter list starts nothing. activeVoters is a private
            // copy that the quit listener shrinks as voters leave.
            List<Player> activeVoters = new ArrayList<>(voters);

            Listener quitListener = new Listener() {
                @EventHandler
                public void onQuit(PlayerQuitEvent e) {
                    Player leaving = e.getPlayer();
                    if (leaving.equals(owner)) {
                        // Owner leaves, voters win flawless
                        cancelGame(owner, activeVoters, Outcome.FLAWLESS_VOTER);
                        // This removes only this round's quit listener. The ticking task then
                        // finds the start time gone and cleans up.
                        HandlerList.unregisterAll(this);

                        if (Gambler.isPlayerOwnerDomain(owner)) {
                            Gambler.forceBreakAndRestore(owner, plugin);
                        }

                    } else if (activeVoters.contains(leaving)) {
                        // Voter leaves, remove from list
                        activeVoters.remove(leaving);
                        // The last voter leaving ends the match as OWNER_WIN.
                        if (activeVoters.isEmpty()) {
                            // All voters left, owner wins
                            cancelGame(owner, activeVoters, Outcome.OWNER_WIN);
                            HandlerList.unregisterAll(this);

                            if (Gambler.isPlayerOwnerDomain(owner)) {
                                Gambler.forceBreakAndRestore(owner, plugin);
                            }
                        }
                    }
                }
            };
            // A new quit listener is registered on every call, including each follow-up round and
            // each restart. Every path that ends the round unregisters it.
            Bukkit.getPluginManager().registerEvents(quitListener, plugin);

            // Track start time in milliseconds
            gameStartTime.putIfAbsent(owner, System.currentTimeMillis());

            // Increment round count
            int rounds = roundCount.getOrDefault(owner, 0) + 1;
            // The start time is only set when absent, so the 120-second limit spans the whole
            // match. This counter grows on every call, including the automatic restart when nobody
            // picked, so idle rounds count toward the cap of 6. The seventh call ends the match as
            // NORMAL_VOTER.
            roundCount.put(owner, rounds);

            // Check 6-round cap
            if (rounds > 6) {
                cancelGame(owner, activeVoters, Outcome.NORMAL_VOTER); // default outcome
                HandlerList.unregisterAll(quitListener);
                return;
            }

            // Track wins
            ownerWins.put(owner, ownerWins.getOrDefault(owner, 0));
            // Zero entries are created here so resolveRound can unbox get(...) + 1 without a
            // missing entry.
            voterWins.put(owner, voterWins.getOrDefault(owner, 0));

            //We use RPS behavior and have the two constructors
            RPSGameData ownerData = new RPSGameData(owner);
            RPSGameData voterData = new RPSGameData(activeVoters);
            ownerData.opponent = voterData;
            voterData.opponent = ownerData;

            // Every voter UUID maps to the same voterData, so all votes collect in one tally.
            // Membership in ACTIVE is also what gates clicks, drags and drops.
            ACTIVE.put(owner.getUniqueId(), ownerData);
            activeVoters.forEach(v -> ACTIVE.put(v.getUniqueId(), voterData));

            openInventory(owner);
            activeVoters.forEach(this::openInventory);

            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    ticks++;

                    // Stop if the game has ended or no voters remain
                    if (!gameStartTime.containsKey(owner) || activeVoters.isEmpty()) {
                        cancel();
                        cleanup(ownerData, voterData);
                        HandlerList.unregisterAll(quitListener);
                        return;
                    }

                    // Total allowed time: 2 minutes
                    if (System.currentTimeMillis() - gameStartTime.get(owner) >= 120000L) {
                        // The time is wall-clock milliseconds since the first round: 120000 ms is
                        // two minutes, whatever the tick rate. A timeout ends the match as
                        // NORMAL_VOTER.
                        cancelGame(owner, activeVoters, Outcome.NORMAL_VOTER);
                        HandlerList.unregisterAll(quitListener);
                        cancel();
                        return;
                    }

                    boolean ownerPicked = ownerData.selectedMove != 0;
                    boolean votersPicked = voterData.totalVotes > 0;

                    // The round always waits the full 200 ticks (10 s at 20 TPS), even if both
                    // sides picked early. After that, a side with no pick forfeits. If neither
                    // side picked, the round is discarded and restarted with the same voters.
                    if (ticks >= 200) {
                        if (!ownerPicked && votersPicked) {
                            ownerData.forfeited = true;
                        } else if (ownerPicked && !votersPicked) {
                            voterData.forfeited = true;
                        } else if (!ownerPicked && !votersPicked) {
                            // Neither picked a move, so restart
                            cancel();
                            cleanup(ownerData, voterData);
                            HandlerList.unregisterAll(quitListener);
                            startGame(owner, activeVoters, callback);
                            return;
                        }
                        resolveRound(ownerData, voterData);
                        cancel();
                        // resolveRound schedules the next round itself, and that call registers a
                        // fresh quit listener, so this one is dropped here.
                        HandlerList.unregisterAll(quitListener);
                    }
                }
            }.runTaskTimer(plugin, 0, 1);
        }

        /**
         * Opens the GUI for a participant.
         */
        private void openInventory(Player p) {
            Inventory inv = Bukkit.createInventory(null, 9, TITLE);
            inv.setItem(2, ROCK);
            inv.setItem(4, SCISSORS);
            inv.setItem(6, PAPER);
            p.openInventory(inv);
        }

        /**
         * Handles move selection and voting.
         *
         * <h3>Validation Layers</h3>
         * <ul>
         *     <li>Participant check</li>
         *     <li>Inventory title check</li>
         *     <li>Item validation</li>
         * </ul>
         *
         * <h3>Ownership Model</h3>
         * <ul>
         *     <li>Owner → single lock selection</li>
         *     <li>Voters → one vote per UUID</li>
         * </ul>
         *
         * <p>{@code votersPicked} ensures exactly one vote per player.
         */
        @EventHandler
        public void onInventoryClick(InventoryClickEvent e) {
            if (!(e.getWhoClicked() instanceof Player p)) return;

            RPSGameData data = ACTIVE.get(p.getUniqueId());
            if (data == null) return;

            // Any click by a participant is cancelled before the title check, so while listed in
            // ACTIVE they cannot move items in any open inventory.
            e.setCancelled(true);
            if (!TITLE.equals(e.getView().title())) return;

            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;

            Integer move = clicked.getItemMeta().getPersistentDataContainer().get(MOVE_KEY, PersistentDataType.INTEGER);
            if (move == null) return;

            if (!data.isVotersSide) {
                if (data.selectedMove == 0) {
                    data.selectedMove = move;
                    // Closing is deferred to the next tick instead of being done inside the click
                    // handler, where Bukkit does not support inventory changes. Only the owner's
                    // first click counts; later clicks are ignored.
                    Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
                    // The message shows the raw code: 1 rock, 2 scissors, 3 paper.
                    p.sendMessage(Component.text("You selected: " + move, NamedTextColor.GRAY));
                }
            } else {
                // add returns false for a UUID that already voted, which limits each voter to one
                // vote per round.
                if (data.votersPicked.add(p.getUniqueId())) {
                    data.addVote(move);
                    Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
                    p.sendMessage(Component.text("You voted: " + move, NamedTextColor.GRAY));
                }
            }
        }

        /**
         * Prevents any drag-to-steal behavior during active games.
         */
        @EventHandler
        public void onInventoryDrag(InventoryDragEvent e) {
            if (ACTIVE.containsKey(e.getWhoClicked().getUniqueId())) e.setCancelled(true);
        }

        /**
         * Prevents item dropping mid-game.
         */
        @EventHandler
        public void onDrop(PlayerDropItemEvent e) {
            if (ACTIVE.containsKey(e.getPlayer().getUniqueId())) e.setCancelled(true);
        }

        /**
         * Resolves a round result.
         *
         * <h3>Resolution Logic</h3>
         * <ol>
         *     <li>Forfeit rules applied</li>
         *     <li>Standard RPS rules applied</li>
         *     <li>Score incremented</li>
         * </ol>
         *
         * <h3>Forfeit Handling</h3>
         * <ul>
         *     <li>Owner inactivity → voters win</li>
         *     <li>Voter inactivity → owner wins</li>
         * </ul>
         *
         * <h3>Scoreboard</h3>
         * Displays round outcome via title overlay.
         */
        private void resolveRound(RPSGameData ownerData, RPSGameData voterData) {
            // ACTIVE entries are dropped before scoring, so clicks during the 40-tick pause are
            // ignored. Scores, round count and start time stay for the match.
            cleanup(ownerData, voterData);

            Winner winner;
            // Forfeit is decided first. At most one side can be flagged, since startGame restarts
            // instead of resolving when neither side picked.
            if (ownerData.forfeited && !voterData.forfeited) winner = Winner.VOTERS;
            else if (voterData.forfeited && !ownerData.forfeited) winner = Winner.OWNER;
            else {
                int ownerMove = ownerData.selectedMove;
                int voteMove = voterData.winnerMove();
                // The owner wins 1 over 2, 2 over 3 and 3 over 1. For example, owner 3 against a
                // voter majority of 1 is an owner win.
                if (ownerMove == voteMove) winner = Winner.TIE;
                else if ((ownerMove == 1 && voteMove == 2) ||
                        (ownerMove == 2 && voteMove == 3) ||
                        (ownerMove == 3 && voteMove == 1)) winner = Winner.OWNER;
                else winner = Winner.VOTERS;
            }

            // Update wins
            if (winner == Winner.OWNER) ownerWins.put(ownerData.player, ownerWins.get(ownerData.player) + 1);
            else if (winner == Winner.VOTERS) voterWins.put(ownerData.player, voterWins.get(ownerData.player) + 1);

            // Broadcast scoreboard
            int ownerScore = ownerWins.getOrDefault(ownerData.player, 0);
            int voterScore = voterWins.getOrDefault(ownerData.player, 0);

            Title scoreTitle = Title.title(
                    Component.text(ownerScore + " - " + voterScore, NamedTextColor.GOLD),
                    Component.text("RPS Score", NamedTextColor.GRAY)
            );

            // Send title to all participants (owner + voters)
            List<Player> allPlayers = new ArrayList<>();
            if (ownerData.player != null) allPlayers.add(ownerData.player);
            // Voters are looked up by UUID, so those who went offline are left out of the title.
            voterData.voterUUIDs.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).forEach(allPlayers::add);

            allPlayers.forEach(p -> p.showTitle(scoreTitle));

            // Check win conditions (first to 3)
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                int ownerCount = ownerWins.getOrDefault(ownerData.player, 0);
                int voterCount = voterWins.getOrDefault(ownerData.player, 0);
                // This check runs 40 ticks later, after the score title has been shown. The match
                // goes on until either side reaches 3 wins. The next round's voters are the
                // still-online members of this round's voter set.
                if (ownerCount < 3 && voterCount < 3) {
                    // Continue game
                    List<Player> nextVoters = new ArrayList<>(voterData.voterUUIDs.stream()
                            .map(Bukkit::getPlayer)
                            .filter(Objects::nonNull)
                            .toList());
                    // No quit listener is registered during this pause, so a quit in it is judged
                    // here as that listener judges it: owner gone, voters win flawless; all voters
                    // gone, owner wins.
                    if (!ownerData.player.isOnline() || nextVoters.isEmpty()) {
                        cancelGame(ownerData.player, nextVoters,
                                ownerData.player.isOnline() ? Outcome.OWNER_WIN : Outcome.FLAWLESS_VOTER);
                        if (Gambler.isPlayerOwnerDomain(ownerData.player)) {
                            Gambler.forceBreakAndRestore(ownerData.player, plugin);
                        }
                    } else {
                        startGame(ownerData.player, nextVoters, callback);
                    }
                } else {
                    // End game; determine outcome
                    Outcome outcome;
                    // Scores are owner first. 0-3 gives FLAWLESS_VOTER, 2-3 gives NORMAL_VOTER and
                    // 3-1 gives OWNER_WIN.
                    if (voterCount >= 3 && ownerCount == 0) outcome = Outcome.FLAWLESS_VOTER;
                    else if (voterCount >= 3) outcome = Outcome.NORMAL_VOTER;
                    else outcome = Outcome.OWNER_WIN;

                    cancelGame(ownerData.player, new ArrayList<>(voterData.voterUUIDs.stream()
                            .map(Bukkit::getPlayer)
                            .filter(Objects::nonNull)
                            .toList()), outcome);
                }
            }, 40); // 2 seconds delay
        }


        /**
         * This ends only the current round: it removes the ACTIVE entries but keeps scores, round
         * count and start time so the match can go on.
         */
        private void cleanup(RPSGameData ownerData, RPSGameData voterData) {
            ACTIVE.remove(ownerData.player.getUniqueId());
            voterData.voterUUIDs.forEach(ACTIVE::remove);
        }

        /**
         * This ends the whole match: it clears all per-owner state, then fires the callback with
         * the outcome.
         */
        private void cancelGame(Player owner, List<Player> voters, Outcome outcome) {
            ACTIVE.remove(owner.getUniqueId());
            for (Player v : voters) ACTIVE.remove(v.getUniqueId());

            ownerWins.remove(owner);
            voterWins.remove(owner);
            roundCount.remove(owner);
            gameStartTime.remove(owner);

            if (callback != null) callback.onGameEnd(owner, voters, outcome);
        }

        // ========== Internal Data ==========
        /**
         * Represents per-side state.
         *
         * <h3>Design</h3>
         * Two instances are linked to each other:
         * <ul>
         *     <li>Owner instance → selectedMove</li>
         *     <li>Voter instance → vote aggregation</li>
         * </ul>
         *
         * <p>Field lifecycle:
         * <ul>
         *     <li>Initialized per round</li>
         *     <li>Consumed during resolution</li>
         * </ul>
         */
        private static class RPSGameData {
            final Player player;
            final boolean isVotersSide;
            final Set<UUID> votersPicked;
            final Map<Integer, Integer> votes;
            final Set<UUID> voterUUIDs;

            int totalVotes = 0;
            int selectedMove = 0;
            boolean forfeited = false;

            RPSGameData opponent;

            /**
             * On the owner side the vote collections stay null, so addVote and winnerMove apply
             * only to the voters side.
             */
            RPSGameData(Player p) {
                this.player = p;
                this.isVotersSide = false;
                votersPicked = null;
                votes = null;
                voterUUIDs = null;
            }

            RPSGameData(List<Player> voters) {
                this.player = null;
                this.isVotersSide = true;
                votersPicked = new HashSet<>(voters.size());
                votes = new HashMap<>();
                voterUUIDs = new HashSet<>();
                for (Player v : voters) voterUUIDs.add(v.getUniqueId());
            }

            void addVote(int move) {
                votes.put(move, votes.getOrDefault(move, 0) + 1);
                totalVotes++;
            }

            /**
             * Determines the majority vote.
             *
             * <h3>Tie Resolution</h3>
             * If multiple moves share the highest count:
             * <ul>
             *     <li>Randomly selected</li>
             * </ul>
             *
             * <h3>Fallback</h3>
             * If no votes exist:
             * <ul>
             *     <li>Returns random move</li>
             * </ul>
             */
            int winnerMove() {
                // Ties are broken at random. For votes {1:2, 2:1, 3:2} the result is 1 or 3 with
                // equal chance. With no votes, a uniform move from 1 to 3 is returned.
                int bestCount = -1;
                List<Integer> bestMoves = new ArrayList<>();
                for (Map.Entry<Integer, Integer> entry : votes.entrySet()) {
                    int count = entry.getValue();
                    if (count > bestCount) {
                        bestCount = count;
                        bestMoves.clear();
                        bestMoves.add(entry.getKey());
                    } else if (count == bestCount) {
                        bestMoves.add(entry.getKey());
                    }
                }
                if (bestMoves.isEmpty()) return new Random().nextInt(3) + 1;
                return bestMoves.size() == 1 ? bestMoves.get(0) : bestMoves.get(new Random().nextInt(bestMoves.size()));
            }
        }
    }


    /**
     * Persistent saved players list backed by YAML file.
     * Provides init, query, add, remove and list.
     */
    public static class PersistentPlayerList {


        // yml file reference
        private static File file;

        // yml file configuration instance
        private static FileConfiguration config;

        // in-memory list of currently tracked players
        private static final List<UUID> savedPlayers = new ArrayList<>();

        // prevents accidental re-initialization
        private static boolean initialized = false;

        // Initialize the tracking system
        public static void init(Plugin p) {
            // The flag is static and never reset, so only the first init call loads the file.
            // Later calls, even with another plugin, return here.
            if (initialized) return;
            initialized = true;

            // ensure directory path exists
            File folder = new File(p.getDataFolder(), "data/persistent");
            if (!folder.exists()) folder.mkdirs();

            // ensure yml file exists
            file = new File(folder, "players.yml");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // load saved entries into memory
            config = YamlConfiguration.loadConfiguration(file);
            List<String> raw = config.getStringList("players");
            for (String s : raw) {
                // Entries that are not valid UUIDs are skipped. Because save() writes only the
                // parsed list, they disappear from the file on the next add or remove.
                try { savedPlayers.add(UUID.fromString(s)); } catch (Exception ignored) {}
            }

            p.getLogger().info("[PersistentPlayerList] Loaded " + savedPlayers.size() + " entries.");
        }

        // Helper to flush memory to disk
        private static void save() {
            List<String> out = new ArrayList<>();
            for (UUID id : savedPlayers) out.add(id.toString());

            // The whole "players" list is rewritten on each change. init must have run first,
            // since file and config are only set there.
            config.set("players", out);
            try {
                config.save(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ---------------- API ----------------

        // Query if player is tracked
        public static boolean isSaved(UUID uuid) {
            return savedPlayers.contains(uuid);
        }

        // Add player to tracking list
        public static void add(UUID uuid) {
            // Duplicates are refused, and nothing is written when the list is unchanged.
            if (!savedPlayers.contains(uuid)) {
                savedPlayers.add(uuid);
                save();
            }
        }

        // Remove player from tracking list
        public static void remove(UUID uuid) {
            if (savedPlayers.remove(uuid)) save();
        }

        // Get read-only view of tracked players
        public static List<UUID> getAll() {
            // The result is a live read-only view, so later add and remove calls show through it.
            return Collections.unmodifiableList(savedPlayers);
        }

        // Get count of tracked players
        public static int size() {
            return savedPlayers.size();
        }
    }


}
