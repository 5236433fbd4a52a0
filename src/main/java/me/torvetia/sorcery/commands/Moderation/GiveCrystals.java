/*
 * Creates one of ten named items and adds it to a player's inventory, with tab completion for item
 * keys and online player names. The key selects the item model from CRYSTALS, the name from
 * DISPLAY_NAMES and the base material: rotten flesh, an iron sword, or otherwise a warped fungus
 * on a stick. Only spear_of_heaven also gets lore, unbreakability and its own attack attributes.
 * These items carry no bound flag and no "BOUND ITEM" lore, so BindCrystal's listeners leave them
 * alone.
 */
package me.torvetia.sorcery.commands.Moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class GiveCrystals implements CommandExecutor, TabCompleter {
    /**
     * Used only to namespace the spear's attribute modifier keys.
     */
    private final Plugin plugin;

    public GiveCrystals(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Map.of accepts at most ten key/value pairs and this map already has ten, so adding another
     * key would need Map.ofEntries.
     */
    private static final Map<String, String> CRYSTALS = Map.of(
            "limitless", "crystal1",
            "malevolent_shrine", "crystal2",
            "jackpot", "crystal3",
            "judgement", "crystal4",
            "vessel", "crystal5",
            "ten_shadows", "crystal6",
            "boogie_woogie", "crystal7",
            "heavenly_restriction", "crystal8",
            "spear_of_heaven", "isoh",
            "cursed_finger", "sukunafinger"

    );

    private static final Map<String, Component> DISPLAY_NAMES = Map.of(
            "limitless", Component.text("Crystal of Infinity", NamedTextColor.DARK_BLUE),
            "malevolent_shrine", Component.text("Malevolent Crystal", NamedTextColor.DARK_RED),
            "jackpot", Component.text("Restless Gambler's Crystal", NamedTextColor.GREEN),
            "judgement", Component.text("Judgement's Crystal", NamedTextColor.YELLOW),
            "vessel", Component.text("Vessel's Crystal", NamedTextColor.RED),
            "ten_shadows", Component.text("Crystal of Ten Shadows", NamedTextColor.GRAY),
            "boogie_woogie", Component.text("Brother's Crystal", NamedTextColor.BLUE),
            "heavenly_restriction", Component.text("Heavenly Restricted Crystal", NamedTextColor.DARK_GRAY),
            "spear_of_heaven", Component.text("Inverted Spear of Heaven", NamedTextColor.LIGHT_PURPLE),
            "cursed_finger", Component.text("Cursed Finger", NamedTextColor.RED)
    );

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Operators pass even without the permission node.
        if (!(sender.isOp()) && !sender.hasPermission("sorcery.givecrystal")) {
            sender.sendMessage("§cYou do not have permission to use this command!");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cUsage: /givecrystal <name> [player]");
            return true;
        }

        String name = args[0].toLowerCase();
        if (!CRYSTALS.containsKey(name)) {
            // The listed keys follow Map.of's unspecified iteration order.
            sender.sendMessage("§cInvalid crystal! Valid: " + CRYSTALS.keySet());
            return true;
        }

        Player target;
        if (args.length >= 2) {
            target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found!");
                return true;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cConsole must specify a player!");
                return true;
            }
            // Reached only when the sender is a player, so the cast is checked by the instanceof
            // test above.
            target = (Player) sender;
        }

        ItemStack item;
        if (name.equals("cursed_finger")) {
            item = new ItemStack(Material.ROTTEN_FLESH);
        } else if (name.equals("spear_of_heaven")) {
            item = new ItemStack(Material.IRON_SWORD);
        } else {
            item = new ItemStack(Material.WARPED_FUNGUS_ON_A_STICK);
        }
        ItemMeta meta = item.getItemMeta();

        if (meta == null) return true;

        // The gray fallback is only reached if a key exists in CRYSTALS but not in DISPLAY_NAMES.
        Component displayName = DISPLAY_NAMES.getOrDefault(name, Component.text("Unknown Crystal", NamedTextColor.GRAY));
        meta.displayName(displayName);

        // Keys without a colon parse into the minecraft namespace, for example "minecraft:isoh".
        meta.setItemModel(NamespacedKey.fromString(CRYSTALS.get(name)));

        if (name.equals("spear_of_heaven")) {
            meta.setUnbreakable(true); // Makes it indestructible
            
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Special-Grade Cursed Tool", NamedTextColor.DARK_PURPLE).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("An ancient, weathered relic from a forgotten era.", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, true));
            lore.add(Component.text("Despite its old age, its blade remains", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, true));
            lore.add(Component.text("extremely sharp, capable of piercing through", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, true));
            lore.add(Component.text("the fabric of jujutsu entirely.", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, true));
            meta.lore(lore);

            // Replace the default attack attributes
            meta.removeAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE);
            meta.removeAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED);

            // Added to the player's base attack damage of 1.0, this gives 10 while the sword is
            // held in the main hand.
            AttributeModifier damageModifier = new AttributeModifier(
                    new NamespacedKey(plugin, "isoh_damage"),
                    9.0,  // +9 attack damage
                    AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND
            );
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_DAMAGE, damageModifier);

            // Added to the player's base attack speed of 4.0, this gives 5.8 attacks per second in
            // the main hand.
            AttributeModifier speedModifier = new AttributeModifier(
                    new NamespacedKey(plugin, "isoh_speed"), 1.8,  // +1.8 attack speed
                    AttributeModifier.Operation.ADD_NUMBER,
                    org.bukkit.inventory.EquipmentSlotGroup.MAINHAND
            );
            meta.addAttributeModifier(org.bukkit.attribute.Attribute.ATTACK_SPEED, speedModifier);

        }

        item.setItemMeta(meta);
        // On a full inventory the item is discarded, and only the sender is told.
        if (!target.getInventory().addItem(item).isEmpty()) {
            sender.sendMessage("§cPlayer's inventory is full!");
            return true;
        }

        // Green set on the outer component colors "Given " and "!", while the display name keeps
        // its own color.
        target.sendMessage(Component.text("Given ")
                .append(displayName)
                .append(Component.text("!"))
                .color(NamedTextColor.GREEN));

        return true;

    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        // The typed prefix is lowercased before matching, and the keys are already lowercase.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String input = args[0].toLowerCase();

            // Filter crystal keys by the typed prefix
            for (String key : CRYSTALS.keySet()) {
                if (key.startsWith(input)) {
                    completions.add(key);
                }
            }
            return completions;
        }else if (args.length == 2) {
            List<String> names = new ArrayList<>();
            // Unlike BindCrystal, names here are filtered by a case-insensitive prefix, so "st"
            // matches "Steve".
            String input = args[1].toLowerCase();

            for(Player p : Bukkit.getOnlinePlayers()) {
                if(p.getName().toLowerCase().startsWith(input)) {
                    names.add(p.getName());
                }
            }
            return names;
        }
        return List.of();
    }


}
