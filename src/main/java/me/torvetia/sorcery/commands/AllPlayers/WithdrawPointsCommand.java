package me.torvetia.sorcery.commands.AllPlayers;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.GradeSystem.Points;
import me.torvetia.sorcery.Utils.SorceryConfig;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * Turns a player's points into a paper note that Points.onPointRedeem pays back on right click.
 * Usage: /withdrawpoints <amount>
 */
public class WithdrawPointsCommand implements CommandExecutor {

    private final Points points;
    private final SorceryJJK plugin;
    /**
     * The same key Points.onPointRedeem reads; both are made from the plugin instance.
     */
    private final NamespacedKey valueKey;
    // Points keeps its config to itself, so this reads the same sorceryconfig.yml through its own
    // instance.
    private final SorceryConfig config;

    public WithdrawPointsCommand(Points points, SorceryJJK plugin) {
        this.points = points;
        this.plugin = plugin;
        this.valueKey = new NamespacedKey(plugin, "sorcery_point_value");
        this.config = new SorceryConfig(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command!");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage("§cUsage: /withdrawpoints <amount>");
            return true;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid amount! Must be a whole number.");
            return true;
        }

        // onPointRedeem refuses notes outside 1 to 1000, so none are made.
        if (amount < 1 || amount > 1000) {
            sender.sendMessage("§cAmount must be between 1 and 1000!");
            return true;
        }

        if (amount > points.getPoints(player)) {
            sender.sendMessage("§cYou only have " + points.getPoints(player) + " points!");
            return true;
        }

        // Checked before the points are taken, so a full inventory costs nothing.
        if (player.getInventory().firstEmpty() == -1) {
            sender.sendMessage("§cYour inventory is full!");
            return true;
        }

        points.addPoints(player, -amount);

        ItemStack note = new ItemStack(Material.PAPER);
        ItemMeta meta = note.getItemMeta();
        meta.displayName(Component.text(amount + " Points", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
        meta.getPersistentDataContainer().set(valueKey, PersistentDataType.INTEGER, amount);
        note.setItemMeta(meta);
        player.getInventory().addItem(note);

        player.sendMessage("§a✔ You withdrew §f" + amount + "§a points!");
        if (config.getLogPoints()) {
            plugin.getLogger().info(player.getName() + " has withdrawn " + amount + " points!");
        }
        return true;
    }
}
