/*
 * Gives out soul-bound crystal items through a command, then uses event listeners to keep any item
 * that counts as bound with its holder. The command builds a warped fungus on a stick with a
 * display name, lore, an item model and a byte flag under the plugin's "is_bound" key. Every
 * listener decides through isBound, which accepts either that flag or any lore line whose plain
 * text contains "BOUND ITEM". The constructor registers the listeners itself, so creating one
 * instance is enough. The death handler moves bound items into the kept list, while the drop,
 * click and pot handlers cancel moves out of the inventory but let creative-mode players through.
 */
package me.torvetia.sorcery.commands.Moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public class BindCrystal implements CommandExecutor, TabCompleter, Listener {

    /**
     * Key namespaced by the plugin; onCommand stores the byte 1 under it, but isBound only checks
     * that a BYTE value is present, not what it is.
     */
    private final NamespacedKey boundKey;
    /**
     * The section-sign codes stay in the plain-text serialization, but the text still contains
     * "BOUND ITEM", so this line alone satisfies isBound's lore fallback.
     */
    private final String LORE_TAG = "§d§lBOUND ITEM";
    private final Component DENY_MESSAGE = Component.text("You cannot store bound items in normal containers.", NamedTextColor.RED);

    public BindCrystal(JavaPlugin plugin) {
        this.boundKey = new NamespacedKey(plugin, "is_bound");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }


    /**
     * Keys are the accepted command types and tab completions; values become item model ids.
     * Map.of has no defined iteration order, so completions can come out in any order.
     */
    private static final Map<String, String> CRYSTALS = Map.of(
            "limitless", "crystal1",
            "malevolent_shrine", "crystal2",
            "jackpot", "crystal3",
            "judgement", "crystal4",
            "vessel", "crystal5",
            "ten_shadows", "crystal6",
            "boogie_woogie", "crystal7",
            "heavenly_restriction", "crystal8"
    );

    /**
     * Must hold an entry for every CRYSTALS key: onCommand calls get(type) and then decoration on
     * the result without a null check, so a missing entry throws a NullPointerException.
     */
    private static final Map<String, Component> DISPLAY_NAMES = Map.of(
            "limitless", Component.text("Crystal of Infinity", NamedTextColor.DARK_BLUE),
            "malevolent_shrine", Component.text("Malevolent Crystal", NamedTextColor.DARK_RED),
            "jackpot", Component.text("Restless Gambler's Crystal", NamedTextColor.GREEN),
            "judgement", Component.text("Judgement's Crystal", NamedTextColor.YELLOW),
            "vessel", Component.text("Vessel's Crystal", NamedTextColor.RED),
            "ten_shadows", Component.text("Crystal of Ten Shadows", NamedTextColor.GRAY),
            "boogie_woogie", Component.text("Brother's Crystal", NamedTextColor.BLUE),
            "heavenly_restriction", Component.text("Heavenly Restricted Crystal", NamedTextColor.DARK_GRAY)
    );

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("sorcery.bindcrystal")){
            sender.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        if (args.length < 1){
            sender.sendMessage(Component.text("Usage: /bindcrystal <type> [player]", NamedTextColor.RED));
            return true;
        }

        // Lowercasing lets "Limitless" match the "limitless" key.
        String type = args[0].toLowerCase();
        if (!CRYSTALS.containsKey(type)){
            sender.sendMessage(Component.text("Invalid crystal type specified.", NamedTextColor.RED));
            return true;
        }

        // With a second argument the name is looked up among online players. Without one the
        // sender is used if it is a player, so the console gets null and the "not found" message.
        Player target = (args.length >= 2) ? Bukkit.getPlayer(args[1]) :
                (sender instanceof Player p ? p : null);

        if (target == null){
            sender.sendMessage(Component.text("The specified player could not be found.", NamedTextColor.RED));
            return true;
        }

        ItemStack item = new ItemStack(Material.WARPED_FUNGUS_ON_A_STICK);
        ItemMeta meta = item.getItemMeta();
        // Returns silently and hands out nothing.
        if (meta == null) return true;

        // Italic is switched off because the client renders custom item names in italics by
        // default.
        meta.displayName(DISPLAY_NAMES.get(type).decoration(TextDecoration.ITALIC, false));

        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(LORE_TAG).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Soul-bound: This item cannot be dropped or", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, true));
        lore.add(Component.text("stored in standard containers.", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, true));
        meta.lore(lore);

        // A string without a colon such as "crystal1" parses into the minecraft namespace, giving
        // "minecraft:crystal1".
        meta.setItemModel(NamespacedKey.fromString(CRYSTALS.get(type)));
        // This flag is the primary marker isBound checks; the lore tag is only the fallback.
        meta.getPersistentDataContainer().set(boundKey, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        // addItem returns the stacks that did not fit, so a non-empty map means the crystal was
        // not given. Nobody gets a success message either way.
        if (!target.getInventory().addItem(item).isEmpty()) {
            sender.sendMessage(Component.text("The specified player's inventory is full.", NamedTextColor.RED));
        }

        return true;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Bound items are collected during removeIf and appended afterwards, so each one leaves
        // the drop list and is kept instead.
        List<ItemStack> toKeep = new ArrayList<>();

        event.getDrops().removeIf(item -> {
            if (isBound(item)) {
                toKeep.add(item);
                return true;
            }
            return false;
        });

        // Add items back to the keeping list
        event.getItemsToKeep().addAll(toKeep);
    }

    // Prevent dropping
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Creative players may drop bound items.
        if (event.getPlayer().getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // At HIGHEST priority with ignoreCancelled, this runs after lower-priority handlers and
        // skips drops that are already cancelled.
        if (isBound(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("You cannot drop bound crystals.", NamedTextColor.RED));
        }
    }

    // Prevent containers, inventory, and bundles

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Block swapping/picking up if no space
        if (event.getWhoClicked() instanceof Player p) {
            // Creative players skip every check below, including the bundle block.
            if (p.getGameMode() == GameMode.CREATIVE) {
                return;
            }
            ItemStack clickedItem = event.getCurrentItem();
            InventoryAction ac  = event.getAction();

            // Check if they are swapping or picking up a bound item
            if (ac == InventoryAction.SWAP_WITH_CURSOR || ac == InventoryAction.PICKUP_ALL) {
                if (isBound(clickedItem)) {
                    // Check if their main inventory is full
                    if (p.getInventory().firstEmpty() == -1) {
                        event.setCancelled(true);
                        p.sendMessage(Component.text("Cannot pick up bound item: Inventory is full!", NamedTextColor.RED));
                        return;
                    }
                }
            }
        }
        // Block all bundle actions
        Inventory topInv = event.getView().getTopInventory();
        InventoryAction ac  = event.getAction();
        // These six bundle actions are cancelled before any isBound check.
        if (ac == InventoryAction.PICKUP_SOME_INTO_BUNDLE ||
                ac == InventoryAction.PICKUP_ALL_INTO_BUNDLE ||
                ac == InventoryAction.PICKUP_FROM_BUNDLE ||
                ac == InventoryAction.PLACE_ALL_INTO_BUNDLE ||
                ac == InventoryAction.PLACE_SOME_INTO_BUNDLE ||
                ac == InventoryAction.PLACE_FROM_BUNDLE) {

            event.getWhoClicked().sendMessage(Component.text("You cannot put this item in a bundle!", NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        // CRAFTING is the top inventory of a player's own inventory view, so only other top
        // inventories (chests, furnaces and so on) go through the checks below.
        boolean isIllegalContainer = topInv.getType() != InventoryType.CRAFTING
                && topInv.getType() != InventoryType.PLAYER;

        if (!isIllegalContainer) {
            return;
        }

        ItemStack clickedItem = event.getCurrentItem();
        ItemStack cursorItem = event.getCursor();

        // A shift-click on a bound item is cancelled in either inventory, because shift-clicking
        // moves the stack across to the other inventory.
        if (event.getClick().isShiftClick()) {
            if (isBound(clickedItem)) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(DENY_MESSAGE);
                return;
            }
        }

        // Catches placing a bound cursor stack into a slot of the container; clicks in the
        // player's own lower inventory pass.
        if (isBound(cursorItem)) {
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(topInv)) {
                event.setCancelled(true);
                event.getWhoClicked().sendMessage(DENY_MESSAGE);
                return;
            }
        }
        // Keyboard number swaps (1-9)
        if (event.getClick() == ClickType.NUMBER_KEY) {
            // getHotbarButton is the pressed key's slot index (0 to 8), read from the player's own
            // inventory rather than the clicked one.
            ItemStack hotbarItem = event.getWhoClicked().getInventory().getItem(event.getHotbarButton());
            if (isBound(hotbarItem)) {
                if (event.getClickedInventory() != null && event.getClickedInventory().equals(topInv)) {
                    event.setCancelled(true);
                    event.getWhoClicked().sendMessage(DENY_MESSAGE); return;
                }
            }
        }
        // Covers remaining move-to-other-inventory cases on a bound item; it is cancelled without
        // a message.
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY && isBound(clickedItem)) {
            event.setCancelled(true);
        }
    }

    // Prevent storing in decorated pots

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPotInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block can insert into a pot.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block != null && block.getType() == Material.DECORATED_POT) {
            if (event.getPlayer().getGameMode() == GameMode.CREATIVE) {
                return;
            }
            // getItem is the stack in the hand used for the interaction, and it may be null for an
            // empty hand; isBound returns false for that.
            ItemStack itemInHand = event.getItem();

            if (isBound(itemInHand)) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(DENY_MESSAGE);
                return;
            }
        }
    }

    /**
     * Null or meta-less stacks are never bound. Otherwise the flag is checked first, then every
     * lore line, so any item whose lore mentions "BOUND ITEM" counts, wherever it came from.
     */
    private boolean isBound(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.getPersistentDataContainer().has(boundKey, PersistentDataType.BYTE)) {
            return true;
        }
        if (meta.hasLore() && meta.lore() != null) {
            for (Component line : meta.lore()) {
                if (PlainTextComponentSerializer.plainText().serialize(line).contains("BOUND ITEM")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // Filters type keys by the lowercased prefix, so "ma" yields "malevolent_shrine".
            return CRYSTALS.keySet().stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        } else if (args.length == 2) {
            // Player names are offered for the second argument without filtering by what has been
            // typed.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        return List.of();
    }
}
