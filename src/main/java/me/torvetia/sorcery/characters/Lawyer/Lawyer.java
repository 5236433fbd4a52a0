/*
 * Runs a two-ability character kit: a gavel item grant and a timed "Deadly Sentencing" domain.
 * handleRightClick cycles the ability stored per player UUID. handleLeftClick checks that
 * ability's cooldown, then runs it. Ability 2 freezes the player through a 30-tick windup that any
 * damage interrupts, then builds a domain and starts a rock-paper-scissors game whose outcome
 * leads to acquittal, crystal confiscation, or an execution axe for the owner. The domain
 * callbacks write shared sets (invulnerable, crystal-locked, doomed, pending sword removal), which
 * the death, quit, join and hit listeners read to reset or punish players. Item listeners keep the
 * gavel and sword from being dropped, stored or used on decorated pots.
 */
package me.torvetia.sorcery.characters.Lawyer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.SorceryConfig;
import me.torvetia.sorcery.Utils.Utilities;
import me.torvetia.sorcery.characters.Gambler;
import me.torvetia.sorcery.commands.Moderation.DisableDomains;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Lawyer implements Listener {

    /**
     * Used to register listeners and schedule tasks; the domain code also takes a separate
     * SorceryJJK instance for domain building.
     */
    private final Plugin plugin;
    /**
     * Selected ability per player: 1 for the gavel, 2 for the domain, and a missing entry or 0 for
     * none; setAbility can store other non-negative values, which fall to the default branches.
     */
    private final Map<UUID, Integer> abilities = new HashMap<>();
    /**
     * Per player, maps an ability number to its cooldown expiry in epoch milliseconds;
     * startCooldownActionBar removes an entry once it has expired.
     */
    private final Map<UUID, Map<Integer, Long>> cooldowns = new HashMap<>();
    /**
     * Crystal stacks taken from voters, keyed by victim; they are returned after 90 seconds, added
     * to death drops, or given back on a doomed player's next join.
     */
    private final Map<UUID, List<ItemStack>> confiscatedCrystals = new HashMap<>();
    /**
     * Players whose crystals are currently held; while locked, quitting dooms them and an
     * Executioner hit kills them outright.
     */
    private final java.util.Set<UUID> crystalLocked = new java.util.HashSet<>();
    /**
     * Players who quit while crystal-locked or while inside an active domain; they are killed on
     * their next join, and the 90-second return task skips them.
     */
    private final java.util.Set<UUID> doomedPlayers = new java.util.HashSet<>();
    /**
     * Players frozen by a windup; cleared on interruption, completion, cleanup and join.
     */
    private final java.util.Set<UUID> frozenPlayers = new java.util.HashSet<>();
    /**
     * Players made invulnerable by the domain, tracked so every cleanup path can clear the flag
     * again.
     */
    private final java.util.Set<UUID> domainInvulnerable = new java.util.HashSet<>();
    private final SorceryConfig config;
    /**
     * At most one running windup task per player: an entry blocks a second windup, and its absence
     * tells a stale interrupt listener to unregister itself.
     */
    private final Map<UUID, BukkitTask> sentencingWindupTasks = new HashMap<>();
    /**
     * Owners who were offline when their two-minute sword lifetime ended; onPlayerJoin removes the
     * sword and clears the entry.
     */
    private final java.util.Set<UUID> ownersExecutionerPending = new java.util.HashSet<>();



    /**
     * Cooldown seconds per ability, multiplied by 1000 into a millisecond expiry; ability 1 falls
     * back to 10 if missing.
     */
    private static final Map<Integer, Integer> ABILITY_COOLDOWNS = Map.of(
            1, 10,
            2, 120
    );

    /**
     * Registers this instance as a listener, so every handler below is live as soon as the object
     * exists; each further instance would register another full set.
     */
    public Lawyer(Plugin plugin) {
        this.plugin = plugin;
        this.config = new SorceryConfig(JavaPlugin.getPlugin(SorceryJJK.class));
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * isJusticeGavel recognises the item only by the IRON_AXE material plus the judgementgavel
     * item model; the display name plays no part in detection.
     */
    private ItemStack createJusticeGavel() {
        ItemStack axe = new ItemStack(Material.IRON_AXE);
        ItemMeta meta = axe.getItemMeta();

        if (meta != null) {
            meta.setUnbreakable(true);
            meta.displayName(Component.text("Justice Gavel", NamedTextColor.GOLD));
            meta.setItemModel(NamespacedKey.fromString("judgementgavel"));
            axe.setItemMeta(meta);
        }
        return axe;
    }

    /**
     * Cycles the selection through (current % 2) + 1: none or 2 goes to 1, and 1 goes to 2.
     * Ability 2 is stored even when the grade check fails; only the message differs, and
     * handleLeftClick repeats the grade check.
     */
    public void handleRightClick(Player player) {
        UUID id = player.getUniqueId();
        int current = abilities.getOrDefault(id, 0);

        // Toggle between abilities 1 and 2
        int next = (current % 2) + 1;
        abilities.put(id, next);

        Grades grades = SorceryJJK.getPlugin().getGrades();

        switch (next) {
            case 1 -> player.sendActionBar(Component.text("[ITEM] Gavel Selected!", NamedTextColor.DARK_GREEN));
            case 2 -> {
                // Grades whose numeric rank is less than or equal to GRADE_1's rank qualify.
                if ((grades.getPlayerGrade(player).rank) <= Grades.Grade.GRADE_1.rank) {
                    player.sendActionBar(Component.text("[DOMAIN] Deadly Sentancing Selected!", NamedTextColor.GREEN));
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            default -> player.sendActionBar(Component.text("Unknown Ability", NamedTextColor.GRAY));
        }
    }




    /**
     * Blocks use while the selected ability's expiry lies in the future. Example: an expiry 15,500
     * ms after now gives remaining 15500 and shows "15s", because integer division truncates. With
     * nothing selected, key 0 has no expiry and control reaches the default branch.
     */
    public void handleLeftClick(Player player) {
        UUID id = player.getUniqueId();
        int ability = abilities.getOrDefault(id, 0);
        long now = System.currentTimeMillis();
        // getOrDefault with a fresh map does not insert it; this is a read only.
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        long expire = playerCooldowns.getOrDefault(ability, 0L);
        long remaining = expire - now;
        if (remaining > 0) {
            player.sendActionBar(Component.text("Ability Cooldown: " + (remaining / 1000) + "s", NamedTextColor.DARK_PURPLE));
            return;
        }
        Grades grades = SorceryJJK.getPlugin().getGrades();
        switch (ability) {
            case 1 -> activateAbilityOne(player, id, now);
            case 2 -> {
                if ((grades.getPlayerGrade(player).rank) <= Grades.Grade.GRADE_1.rank) {
                    // Ability 2 gets its cooldown only in activateLawyerDomain, so a windup that
                    // is interrupted or blocked costs no cooldown.
                    if (DisableDomains.domains()) {
                        activateAbilityTwo(player, id);
                    } else {
                        player.sendMessage("Domains are disabled.");
                    }
                } else {
                    player.sendActionBar(Component.text("[LOCKED ABILITY: Grade 1 required]", NamedTextColor.DARK_RED));
                }
            }
            default -> player.sendActionBar(Component.text("No ability selected!", NamedTextColor.GRAY));
        }
    }

    /**
     * The cooldown is set before the inventory check, so the "already possess" path still costs
     * the full 10 seconds. Example: now = 1,000,000 gives an expiry of 1,010,000.
     */
    private void activateAbilityOne(Player player, UUID id, long now) {
        int ability = 1;
        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        playerCooldowns.put(ability, now + ABILITY_COOLDOWNS.getOrDefault(ability, 10) * 1000L);
        cooldowns.put(id, playerCooldowns);

        ItemStack gavel = createJusticeGavel();
        // containsAtLeast matches similar stacks, so a copy whose meta differs, for example a
        // renamed one, does not count as already owned.
        boolean alreadyHas = player.getInventory().containsAtLeast(gavel, 1);

        if (!alreadyHas) {
            player.getInventory().addItem(gavel);
            player.sendMessage("§9[Justice Gavel Granted]");
        } else {
            player.sendMessage("§7You already possess the Justice Gavel!");
        }

        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GREEN, "Gavel Cooldown: ");
    }

    /**
     * Starts the domain windup, unless one is already running for this player or Gambler reports a
     * domain within 25. Movement is zeroed, an interrupt listener is registered, and a per-tick
     * timer counts to REQUIRED_TICKS before handing off to activateLawyerDomain.
     */
    private void activateAbilityTwo(Player player, UUID id) {
        if (sentencingWindupTasks.containsKey(id)) return;

        // At one run per tick this is about 1.5 seconds on a 20-tick-per-second server.
        final int REQUIRED_TICKS = 30;

        if (Gambler.isPlayerNearAnyDomain(player, 25)) return;

        // Freeze
        safeFreeze(player);
        frozenPlayers.add(id);
        player.stopAllSounds();
        player.sendMessage("§9[Deadly Sentencing Charging...]");
        Gambler.broadcastDomain(player, 18, NamedTextColor.YELLOW);

        // Listener to interrupt if hit
        Listener interruptListener = new Listener() {
            @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
            public void onDamage(EntityDamageEvent event) {
                // A windup cancelled elsewhere (the quit cleanup) leaves no task; drop the listener.
                if (!sentencingWindupTasks.containsKey(id)) {
                    HandlerList.unregisterAll(this);
                    return;
                }
                // Any damage to the charging player interrupts it, whatever the source.
                if (event.getEntity().equals(player)) {
                    // The message and the unfreeze run on the next tick. The task is removed and
                    // cancelled and the listener unregistered immediately, so further damage in
                    // the same tick cannot trigger this again.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage("§c[Deadly Sentencing Interrupted!]");
                        safeRestoreMovement(player);
                        frozenPlayers.remove(id);
                    });
                    BukkitTask task = sentencingWindupTasks.remove(id);
                    if (task != null) task.cancel();
                    HandlerList.unregisterAll(this);
                }
            }
        };
        Bukkit.getPluginManager().registerEvents(interruptListener, plugin);

        // The Windup Logic
        BukkitRunnable windup = new BukkitRunnable() {
            // Incremented before display, so the first update shows 1*100/30 = 3%.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                if (!player.isOnline()) {
                    sentencingWindupTasks.remove(id);
                    frozenPlayers.remove(id);
                    HandlerList.unregisterAll(interruptListener);
                    cancel();
                    return;
                }
                // Example: at tick 15 the bar shows 15*100/30 = 50%, and at tick 30 it shows 100%.
                player.sendActionBar(Component.text("Charging Deadly Sentencing: " + (ticks * 100 / REQUIRED_TICKS) + "%", NamedTextColor.DARK_GRAY));

                if (ticks >= REQUIRED_TICKS) {
                    // Cleanup listeners and task FIRST so we don't interrupt ourselves
                    sentencingWindupTasks.remove(id);
                    frozenPlayers.remove(id);
                    safeRestoreMovement(player);
                    HandlerList.unregisterAll(interruptListener);

                    // Spawn the domain on the next tick
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // A tick passes before this runs, so logout and domain proximity are
                        // checked again.
                        if (!player.isOnline()) return;
                        if (Gambler.isPlayerNearAnyDomain(player, 25)) return;
                        activateLawyerDomain(player, id, System.currentTimeMillis());
                    });
                    cancel();
                }
            }
        };

        // Runs every tick with no initial delay. The stored task is what blocks duplicate windups
        // and what forceCleanupPlayer cancels.
        BukkitTask task = windup.runTaskTimer(plugin, 0, 1);
        sentencingWindupTasks.put(id, task);
    }



    /**
     * Charges ability 2's configured cooldown, builds the domain, and after 60 ticks collects the
     * players inside. With nobody inside, it tears the domain down. Otherwise it makes everyone
     * invulnerable and runs the rock-paper-scissors game, whose outcome callback applies the
     * sentence. A three-minute safety task cleans up if the game never reports.
     */
    private void activateLawyerDomain(Player player, UUID id, long now) {
        int ability = 2;
        if (Gambler.isPlayerNearAnyDomain(player, 25)) return;

        Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
        // Config seconds become a millisecond expiry; example: 120 gives now + 120,000.
        int dsCooldown = config.getDeadlySentencingCooldown();
        playerCooldowns.put(ability, now + (dsCooldown * 1000L));
        cooldowns.put(id, playerCooldowns);

        player.sendMessage("§9[Deadly Sentencing activated!]");
        startCooldownActionBar(player, id, ability, NamedTextColor.DARK_GRAY, "Deadly Sentencing Cooldown: ");

        // The proximity check runs again after the cooldown has been written, so a domain
        // appearing in between still leaves the cooldown charged.
        if (Gambler.isPlayerNearAnyDomain(player, 25)) return;

        Gambler.spawnDomain(player, plugin, 17, 300, 1200L, Material.MUD_BRICKS, Material.BLACK_CONCRETE);
        player.sendMessage("""
                ----------------------------------------------------------
                Win 3 rounds of rock-paper-scizzors against the voters to get the Executioner's sword!
                ----------------------------------------------------------""");
        // Maximum duration at amplifier 255, with no particles or icon, pins the owner until
        // clearActivePotionEffects in the delayed task.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 255, false, false, false));
        // This local shadows the plugin field; the SorceryJJK type is needed for spawnLawyerDomain
        // and DestroyLawyerDomain, which the lambdas below call.
        SorceryJJK plugin = JavaPlugin.getPlugin(SorceryJJK.class);
        // Captured now, before the 60-tick delay, so the owner moving later does not shift where
        // the domain is spawned and destroyed.
        Location domainLoc = player.getLocation().clone().add(-3, 1, -7);

        // Dooms anyone who leaves while listed in this owner's domain. The listener is
        // unregistered on the empty-domain exit, on the safety timeout and when the outcome
        // callback runs.
        Listener quitListener = new Listener() {
            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                Player leaving = event.getPlayer();
                java.util.List<Player> domainPlayers = Gambler.getPlayersInDomain(player);
                if (domainPlayers == null || !domainPlayers.contains(leaving)) return;
                doomedPlayers.add(leaving.getUniqueId());
            }
        };
        Bukkit.getPluginManager().registerEvents(quitListener, plugin);

        // 60 ticks is about three seconds.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.spawnLawyerDomain(domainLoc, player);
            java.util.List<Player> domainPlayers = Gambler.getPlayersInDomain(player);
            if (domainPlayers != null) {
                for (Player p : domainPlayers) {
                    // Each player in the domain is lifted one block, made invulnerable, and
                    // recorded in domainInvulnerable so cleanup can undo the flag.
                    p.teleport(p.getLocation().clone().add(0, 1, 0));
                    p.setInvulnerable(true);
                    domainInvulnerable.add(p.getUniqueId());
                }
            }
            player.teleport(player.getLocation().clone().add(0, 1, 0));
            player.clearActivePotionEffects();
            // With nobody inside, the domain is destroyed and the method returns before any game
            // starts; the owner was never made invulnerable on this path.
            if (domainPlayers == null || domainPlayers.isEmpty()) {
                player.sendMessage("No players in domain");
                plugin.DestroyLawyerDomain(domainLoc, player);
                domainInvulnerable.remove(player.getUniqueId());
                Gambler.forceBreakAndRestore(player, plugin);
                HandlerList.unregisterAll(quitListener);
                return;
            }

            Utilities.RockPaperScissors rps = new Utilities.RockPaperScissors(plugin);
            player.setInvulnerable(true);
            domainInvulnerable.add(player.getUniqueId());

            // Collect allDomainPlayers for the emergency safety task scoping
            List<Player> allDomainPlayers = new java.util.ArrayList<>(domainPlayers);
            allDomainPlayers.add(player);

            // EMERGENCY SAFETY: Force cleanup for ALL room sizes after 3 minutes, unless the game
            // ended first
            BukkitTask safetyTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                for (Player p : allDomainPlayers) {
                    if (p != null && p.isOnline()) forceCleanupPlayer(p);
                }
                forceCleanupPlayer(player);
                plugin.DestroyLawyerDomain(domainLoc, player);
                Gambler.forceBreakAndRestore(player, plugin);
                HandlerList.unregisterAll(quitListener);
            }, 20 * 60 * 3);

            // The safety task is cancelled, the domain destroyed and the quit listener removed
            // first. After a verdict, quitting is governed by crystalLocked in onPlayerQuit, not by
            // the domain.
            rps.startGame(player, domainPlayers, (owner, voters, outcome) -> {
                safetyTask.cancel();
                plugin.DestroyLawyerDomain(domainLoc, player);
                HandlerList.unregisterAll(quitListener);

                switch (outcome) {
                    // Acquittal: everyone is cleaned up after the 60-tick reveal, and the owner
                    // additionally gets Weakness for 60 ticks at amplifier 2.
                    case FLAWLESS_VOTER -> {
                        applyBlindness(owner, voters);
                        showSentencingTitle(owner, voters);

                        // Blindness lasts 100 ticks, so this 60-tick delay runs while it is still
                        // active and the sentencing title has been shown.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            clearEffects(owner, voters);
                            Title finalTitle = Title.title(Component.text("Not Guilty", NamedTextColor.GREEN), Component.empty());
                            owner.closeInventory();

                            java.util.List<Player> all = new java.util.ArrayList<>();
                            all.add(owner); all.addAll(voters);
                            all.forEach(p -> {
                                if (p != null && p.isOnline()) { p.closeInventory(); p.showTitle(finalTitle);
                                    forceCleanupPlayer(p);
                                }
                            });

                            owner.setInvulnerable(false);
                            domainInvulnerable.remove(owner.getUniqueId());
                            owner.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 60, 2, true, true, true));
                            Gambler.forceBreakAndRestore(player, plugin);
                        }, 60L);
                    }

                    // Confiscation: after the reveal, each voter loses up to one stack per key
                    // crystal1 to crystal8. Example: a voter holding crystal3 in two slots loses
                    // only the first match, because RemoveItemWItemModel stops at the first slot
                    // it finds.
                    case NORMAL_VOTER -> {
                        applyBlindness(owner, voters);
                        showSentencingTitle(owner, voters);

                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            clearEffects(owner, voters);
                            Title finalTitle = Title.title(Component.text("Confiscation", NamedTextColor.YELLOW), Component.empty());
                            owner.closeInventory();

                            java.util.List<Player> all = new java.util.ArrayList<>();
                            all.add(owner); all.addAll(voters);
                            all.forEach(p -> {
                                if (p != null && p.isOnline()) {
                                    p.showTitle(finalTitle);
                                    forceCleanupPlayer(p);
                                    p.closeInventory();
                                }
                            });

                            owner.setInvulnerable(false);
                            domainInvulnerable.remove(owner.getUniqueId());
                            Gambler.forceBreakAndRestore(player, plugin);

                            for (Player p : voters) {
                                if (p == null) continue;
                                p.setInvulnerable(false);
                                domainInvulnerable.remove(p.getUniqueId());

                                java.util.List<ItemStack> removedToStore = new java.util.ArrayList<>();
                                p.sendMessage("You have been confiscated! Your crystals will come back after 90 seconds. Do not leave!");

                                for (int j = 1; j <= 8; j++) {
                                    ItemStack removed = RemoveItemWItemModel(p, NamespacedKey.fromString("crystal" + j));
                                    if (removed != null) removedToStore.add(removed.clone());
                                }
                                // addAll onto an existing list means a second confiscation before
                                // the return adds to the held crystals instead of replacing them.
                                confiscatedCrystals.computeIfAbsent(p.getUniqueId(), k -> new java.util.ArrayList<>()).addAll(removedToStore);

                                RemoveItemWItemModel(player, NamespacedKey.fromString("judgementgavel"));
                                // From here until the 90-second task runs, quitting dooms this
                                // voter and an Executioner hit is lethal.
                                crystalLocked.add(p.getUniqueId());
                                UUID victimId = p.getUniqueId();

                                // Runs after 20 * 90 = 1800 ticks. A doomed victim is only
                                // unlocked, and their crystals stay in the map for onPlayerJoin.
                                // Otherwise the crystals go back to an online player or are put
                                // back into the map.
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    if (doomedPlayers.contains(victimId)) {
                                        crystalLocked.remove(victimId);
                                        return;
                                    }
                                    List<ItemStack> toReturn = confiscatedCrystals.remove(victimId);
                                    crystalLocked.remove(victimId);
                                    if (toReturn != null && !toReturn.isEmpty()) {
                                        Player target = Bukkit.getPlayer(victimId);
                                        if (target != null && target.isOnline()) {
                                            target.getInventory().addItem(toReturn.toArray(new ItemStack[0]));
                                        } else {
                                            confiscatedCrystals.put(victimId, toReturn);
                                        }
                                    }
                                }, 20 * 90);
                            }
                        }, 60L);
                    }

                    // Owner win: the owner gets the Executioner axe for two minutes, and voters
                    // have their crystals confiscated and locked the same way as in the
                    // confiscation branch.
                    case OWNER_WIN -> {
                        applyBlindness(owner, voters);
                        showSentencingTitle(owner, voters);

                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            clearEffects(owner, voters);
                            Title finalTitle = Title.title(Component.text("DEATH", NamedTextColor.RED), Component.empty());
                            owner.closeInventory();

                            java.util.List<Player> all = new java.util.ArrayList<>();
                            all.add(owner); all.addAll(voters);
                            all.forEach(p -> {
                                if (p != null && p.isOnline()) { p.showTitle(finalTitle); p.closeInventory(); }
                            });

                            Gambler.forceBreakAndRestore(player, plugin);
                            GiveExecutionerSword(owner);
                            owner.setInvulnerable(false);
                            domainInvulnerable.remove(owner.getUniqueId());

                            UUID ownerId = owner.getUniqueId();
                            // 20 * 60 * 2 = 2400 ticks. If the owner is offline then, removal is
                            // deferred to their next join through ownersExecutionerPending.
                            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                Player target = Bukkit.getPlayer(ownerId);
                                if (target != null && target.isOnline()) {
                                    RemoveItemWItemModel(target, NamespacedKey.fromString("executionersword"));
                                } else {
                                    ownersExecutionerPending.add(ownerId);
                                }
                            }, 20 * 60 * 2);

                            for (Player doomed : voters) {
                                if (doomed == null) continue;
                                doomed.sendMessage("You have been confiscated! Your crystals will come back after 90 seconds. Do not leave!");
                                java.util.List<ItemStack> removedToStore = new java.util.ArrayList<>();
                                for (int j = 1; j <= 8; j++) {
                                    ItemStack removed = RemoveItemWItemModel(doomed, NamespacedKey.fromString("crystal" + j));
                                    if (removed != null) removedToStore.add(removed.clone());
                                }
                                confiscatedCrystals.computeIfAbsent(doomed.getUniqueId(), k -> new java.util.ArrayList<>()).addAll(removedToStore);

                                doomed.setInvulnerable(false);
                                domainInvulnerable.remove(doomed.getUniqueId());
                                crystalLocked.add(doomed.getUniqueId());
                                UUID victimId = doomed.getUniqueId();

                                // In this branch a doomed victim's held crystals are also removed
                                // from the map, so onPlayerJoin finds none to return.
                                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                    if (doomedPlayers.contains(victimId)) {
                                        confiscatedCrystals.remove(victimId);
                                        crystalLocked.remove(victimId);
                                        return;
                                    }
                                    List<ItemStack> toReturn = confiscatedCrystals.remove(victimId);
                                    crystalLocked.remove(victimId);
                                    if (toReturn != null && !toReturn.isEmpty()) {
                                        Player tgt = Bukkit.getPlayer(victimId);
                                        if (tgt != null && tgt.isOnline()) {
                                            tgt.getInventory().addItem(toReturn.toArray(new ItemStack[0]));
                                        } else {
                                            confiscatedCrystals.put(victimId, toReturn);
                                        }
                                    }
                                }, 20 * 90);
                            }
                        }, 60L);
                    }
                }
            });
        }, 60L);
    }


    /**
     * Undoes the domain and windup effects: invulnerability, zeroed movement, slowness and the
     * windup task. Crystal locks and doom marks are left untouched, so this is safe to call on
     * every exit path.
     */
    private void forceCleanupPlayer(Player p) {
        if (p == null) return;
        UUID uid = p.getUniqueId();
        p.setInvulnerable(false);
        domainInvulnerable.remove(uid);
        safeRestoreMovement(p);
        frozenPlayers.remove(uid);
        p.removePotionEffect(PotionEffectType.SLOWNESS);
        BukkitTask task = sentencingWindupTasks.remove(uid);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Ticks every 20 ticks. The countdown is shown only while this ability is selected, so
     * switching abilities hides it without stopping it. Once the expiry passes, it shows [READY],
     * removes the entry and stops. Example: 119,400 ms left shows "119s".
     */
    private void startCooldownActionBar(Player player, UUID id, int ability, NamedTextColor color, String prefix) {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) { cancel(); return; }
                // getOrDefault followed by the put below can store an empty map for a player who
                // had none.
                Map<Integer, Long> playerCooldowns = cooldowns.getOrDefault(id, new HashMap<>());
                long remaining = (playerCooldowns.getOrDefault(ability, 0L)) - System.currentTimeMillis();
                if (remaining <= 0) {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text("[READY]", color));
                    }
                    playerCooldowns.remove(ability);
                    cooldowns.put(id, playerCooldowns);
                    cancel();
                } else {
                    int selected = abilities.getOrDefault(id, 0);
                    if (selected == ability) {
                        player.sendActionBar(Component.text(prefix + (remaining / 1000) + "s", color));
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 20);
    }

    /**
     * Dropping is cancelled outright, so neither item can leave the inventory as an entity this
     * way.
     */
    @EventHandler
    public void onItemDrop(PlayerDropItemEvent event) {
        ItemStack item = event.getItemDrop().getItemStack();
        if (isJusticeGavel(item) || isExecutionerSword(item)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cYou cannot drop this item!");
        }
    }

    /**
     * Applies several checks in order to keep the gavel and the Executioner axe inside the
     * player's own inventory. Bundle actions are refused first for any item, then hotbar swaps
     * into container slots, then clicks in a container, shift-clicks and number-key swaps
     * involving a restricted item.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        ItemStack clicked = event.getCurrentItem();
        ItemStack cursor = event.getCursor();
        Inventory topInventory = event.getView().getTopInventory();
        Player p = (Player) event.getWhoClicked();

        // True when a real container is open; CRAFTING or PLAYER as the top inventory means only
        // the player's own screen is showing.
        boolean isStorage = topInventory != null && topInventory.getType() != InventoryType.CRAFTING && topInventory.getType() != InventoryType.PLAYER;

        switch (event.getAction()) {
            // These bundle actions are cancelled whatever the item is, not only for restricted
            // items.
            case PICKUP_SOME_INTO_BUNDLE, PICKUP_ALL_INTO_BUNDLE, PICKUP_FROM_BUNDLE,
                 PLACE_ALL_INTO_BUNDLE, PLACE_SOME_INTO_BUNDLE, PLACE_FROM_BUNDLE -> {
                event.setCancelled(true);
                p.sendMessage("§cYou cannot put this item in a container!");
                return;
            }
            default -> {}
        }

        // getHotbarButton is -1 unless a number key was pressed, and a raw slot below the top
        // inventory's size lies in the container.
        if (isStorage && event.getHotbarButton() != -1) {
            ItemStack hotbarItem = p.getInventory().getItem(event.getHotbarButton());
            if ((isJusticeGavel(hotbarItem) || isExecutionerSword(hotbarItem)) && event.getRawSlot() < topInventory.getSize()) {
                cancelStorage(event);
                return;
            }
        }

        boolean involvesRestricted = isJusticeGavel(clicked) || isExecutionerSword(clicked) || isJusticeGavel(cursor) || isExecutionerSword(cursor);
        if (!involvesRestricted) return;

        // A click inside the container itself with a restricted item in the slot or on the cursor.
        if (isStorage && event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
            cancelStorage(event);
            return;
        }

        // A shift-click from the player inventory would move the item into the open container.
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && isStorage) {
            cancelStorage(event);
            return;
        }

        // This check is reached even when no container is open, so number-key swaps of restricted
        // items are refused in the player's own inventory too.
        if (event.getClick() == ClickType.NUMBER_KEY) {
            ItemStack hotbarItem = p.getInventory().getItem(event.getHotbarButton());
            if (isJusticeGavel(hotbarItem) || isExecutionerSword(hotbarItem)) cancelStorage(event);
        }
    }

    /**
     * Raw slots below the top inventory's size belong to the container; one such slot in the drag
     * cancels the whole drag.
     */
    @EventHandler
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        ItemStack dragged = event.getOldCursor();
        if (!isJusticeGavel(dragged) && !isExecutionerSword(dragged)) return;
        Inventory top = event.getView().getTopInventory();
        for (int slot : event.getRawSlots()) {
            if (top != null && slot < top.getSize()) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage("§cYou cannot store this item!");
                return;
            }
        }
    }

    /**
     * Refuses right-clicking a decorated pot with either item, since such a pot can receive the
     * held item; creative players are exempt.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExecutionerPotInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        if (block.getType() == Material.DECORATED_POT) {
            Player p = event.getPlayer();
            if (p.getGameMode() == GameMode.CREATIVE)
                return;
            ItemStack item = event.getItem();
            if (isExecutionerSword(item) || isJusticeGavel(item)) {
                event.setCancelled(true);
                p.sendMessage("§cYou cannot use this item here!");
            }
        }
    }


    private void cancelStorage(InventoryClickEvent event) {
        event.setCancelled(true);
        event.getWhoClicked().sendMessage("§cYou cannot store this item!");
    }

    /**
     * Neither item ever drops on death, while crystals still held by confiscation are added to the
     * drops. The lock and the doom mark are then cleared, so a death settles the confiscation.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        event.getDrops().removeIf(this::isJusticeGavel);
        event.getDrops().removeIf(this::isExecutionerSword);

        Player p = event.getPlayer();
        UUID id = p.getUniqueId();

        // Run a full cleanup to reset movement, invulnerability, and potions
        forceCleanupPlayer(p);

        // Remove from doomed players
        doomedPlayers.remove(id);

        // Clear the crystal locks; held crystals drop with the rest of the inventory
        List<ItemStack> held = confiscatedCrystals.remove(id);
        if (held != null) event.getDrops().addAll(held);
        crystalLocked.remove(id);
    }

    /**
     * At HIGHEST, a crystal-locked player drops every non-crystal item at their location. Their
     * inventory is then cleared, so crystals still carried are lost rather than dropped, and they
     * are marked doomed for their next join.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();

        // Always reset movement, invulnerability and windup tasks
        forceCleanupPlayer(p);

        // If their crystals are confiscated, drop everything except crystals and mark them as doomed
        if (crystalLocked.contains(id)) {
            p.getInventory().forEach(stack -> {
                if (stack != null && !stack.getType().isAir() && !isCrystal(stack)) {
                    p.getWorld().dropItemNaturally(p.getLocation(), stack);
                }
            });
            p.getInventory().clear();
            doomedPlayers.add(id);
        }

        domainInvulnerable.remove(id);
    }

    /**
     * Resets every domain effect for anyone joining. A doomed player gets back any held crystals
     * and is then killed, so those crystals are in the inventory at death.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Player p = event.getPlayer();

        // THE SAFETY RESET (For returning players)
        safeRestoreMovement(p);
        p.setInvulnerable(false);
        domainInvulnerable.remove(id);
        frozenPlayers.remove(id);
        p.removePotionEffect(PotionEffectType.SLOWNESS);

        // DEATH PUNISHMENT
        if (doomedPlayers.contains(id)) {
            List<ItemStack> pending = confiscatedCrystals.remove(id);
            if (pending != null && !pending.isEmpty()) {
                p.getInventory().addItem(pending.toArray(new ItemStack[0]));
            }
            crystalLocked.remove(id);
            p.setHealth(0);
            doomedPlayers.remove(id);
            return;
        }
        // The sword's two-minute timer found the owner offline, so removal happens here instead.
        if (ownersExecutionerPending.contains(id)) {
            // The owner was offline when the sword expired; remove it now.
            RemoveItemWItemModel(p, NamespacedKey.fromString("executionersword"));
            ownersExecutionerPending.remove(id);
            return;
        }
    }

    /**
     * An Executioner hit on a crystal-locked victim cancels the normal damage and sets health to
     * 0. Spectators and creative players are exempt, and every other hit deals normal damage.
     */
    @EventHandler
    public void onExecutionerHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        ItemStack hand = attacker.getInventory().getItemInMainHand();
        if (!isExecutionerSword(hand)) return;
        UUID victimId = victim.getUniqueId();
        if (!crystalLocked.contains(victimId)) return;
        if (victim.getGameMode() == GameMode.SPECTATOR || victim.getGameMode() == GameMode.CREATIVE) return;
        event.setCancelled(true);
        victim.setHealth(0);
    }

    /**
     * Both the material and the exact item model key must match, so a plain iron axe or a
     * re-modelled gavel does not count.
     */
    private boolean isJusticeGavel(ItemStack item) {
        if (item == null || item.getType() != Material.IRON_AXE) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && Objects.equals(NamespacedKey.fromString("judgementgavel"), meta.getItemModel());
    }

    private boolean isExecutionerSword(ItemStack item) {
        if (item == null || item.getType() != Material.NETHERITE_AXE) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && Objects.equals(NamespacedKey.fromString("executionersword"), meta.getItemModel());
    }

    private boolean isExecutionerSwordInInventory(Player p) {
        for (ItemStack stack : p.getInventory().getContents()) {
            if (stack != null && isExecutionerSword(stack)) return true;
        }
        return false;
    }

    /**
     * Returns null when no selection has been stored.
     */
    public Integer getAbility(UUID id) { return abilities.get(id); }

    /**
     * A negative value clears the selection; 0 is stored as an explicit "none".
     */
    public void setAbility(UUID id, int ability) {
        if (ability < 0) abilities.remove(id);
        else abilities.put(id, ability);
    }

    /**
     * 100 ticks of Blindness at amplifier 1, without particles or icon, covering the 60-tick delay
     * before the verdict.
     */
    private void applyBlindness(Player owner, java.util.List<Player> voters) {
        owner.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1, false, false, false));
        voters.forEach(p -> {
            if (p != null && p.isOnline())
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1, false, false, false));
        });
    }

    /**
     * Removal runs inside a loop over active effects, so Blindness is removed only for a player
     * who has at least one active effect.
     */
    private void clearEffects(Player owner, java.util.List<Player> voters) {
        owner.getActivePotionEffects().forEach(e -> owner.removePotionEffect(PotionEffectType.BLINDNESS));
        voters.forEach(p -> {
            if (p != null && p.isOnline())
                p.getActivePotionEffects().forEach(e -> p.removePotionEffect(PotionEffectType.BLINDNESS));
        });
    }

    private void showSentencingTitle(Player owner, java.util.List<Player> voters) {
        Title title = Title.title(Component.text("Your sentence is...", NamedTextColor.GRAY), Component.empty());
        owner.showTitle(title);
        voters.forEach(p -> { if (p != null && p.isOnline()) p.showTitle(title); });
    }

    /**
     * Scans slots in index order and clears the first stack whose item model key matches, whatever
     * its material, taking the whole stack. It returns a clone, then checks the cursor the same
     * way, and returns null when nothing matches.
     */
    public static ItemStack RemoveItemWItemModel(Player player, NamespacedKey targetModel) {
        PlayerInventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack == null || stack.isEmpty()) continue;

            ItemMeta meta = stack.getItemMeta();
            if (meta == null || !meta.hasItemModel()) continue;

            // Check if the key matches exactly (includes namespace)
            if (targetModel.equals(meta.getItemModel())) {
                // Clone the item before clearing its slot
                ItemStack removed = stack.clone();

                // Clear the specific slot in the player's inventory
                inventory.clear(i);

                return removed;
            }
        }

        // Also check the item held on the cursor
        ItemStack cursorStack = player.getItemOnCursor();
        if (cursorStack != null && !cursorStack.isEmpty()) {
            ItemMeta cursorMeta = cursorStack.getItemMeta();
            if (cursorMeta != null && cursorMeta.hasItemModel() && targetModel.equals(cursorMeta.getItemModel())) {
                ItemStack removed = cursorStack.clone();
                player.setItemOnCursor(null);
                return removed;
            }
        }

        return null;
    }

    /**
     * Builds an unbreakable Sharpness V netherite axe tagged with the executionersword model. When
     * the inventory has no empty slot, whatever is in slot 10 is dropped to make room first.
     */
    private void GiveExecutionerSword(Player player) {
        ItemStack blade = new ItemStack(Material.NETHERITE_AXE);
        ItemMeta meta = blade.getItemMeta();

        if (meta != null) {
            meta.displayName(Component.text("Executioner Sword").color(NamedTextColor.DARK_RED).decoration(TextDecoration.BOLD, true));
            meta.lore(List.of(Component.text("A cursed weapon forged for one purpose..."),
                    Component.text(""),
                    Component.text("EXECUTION").color(NamedTextColor.RED)));
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
            meta.setUnbreakable(true);
            meta.setItemModel(NamespacedKey.fromString("executionersword"));
            blade.setItemMeta(meta);
            blade.addEnchantment(Enchantment.SHARPNESS, 5);
        }

        // firstEmpty returns -1 only when every slot is occupied.
        if (player.getInventory().firstEmpty() == -1) {
            ItemStack dropped = player.getInventory().getItem(10);
            if (dropped != null && dropped.getType() != Material.AIR) {
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
            player.getInventory().setItem(10, null);
        }
        player.getInventory().addItem(blade);
    }

    /**
     * Zeroes both the movement attribute and walk speed; any exception is swallowed, and offline
     * players are skipped.
     */
    private void safeFreeze(Player p) {
        if (p == null || !p.isOnline()) return;
        try {
            org.bukkit.attribute.AttributeInstance attr = p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED);
            if (attr != null) attr.setBaseValue(0);
            p.setWalkSpeed(0);
        } catch (Exception ignored) {}
    }

    /**
     * 0.1 and 0.2 are the vanilla defaults for the movement attribute and walk speed, so this also
     * overwrites any other speed change.
     */
    private void safeRestoreMovement(Player p) {
        if (p == null || !p.isOnline()) return;
        try {
            org.bukkit.attribute.AttributeInstance attr = p.getAttribute(org.bukkit.attribute.Attribute.MOVEMENT_SPEED);
            if (attr != null) attr.setBaseValue(0.1);
            p.setWalkSpeed(0.2f);
        } catch (Exception ignored) {}
    }

    /**
     * Any item model whose key starts with "crystal" counts, whatever its namespace, which covers
     * more keys than the crystal1 to crystal8 removal loop.
     */
    private boolean isCrystal(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasItemModel()) return false;

        NamespacedKey model = meta.getItemModel();
        if (model == null) return false;

        String key = model.getKey(); // returns "crystal1" for minecraft:crystal1
        return key.startsWith("crystal");
    }

}
