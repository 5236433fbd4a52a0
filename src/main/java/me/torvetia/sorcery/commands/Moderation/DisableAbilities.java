package me.torvetia.sorcery.commands.Moderation;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Turns abilities off for everyone or for single players. Read by MouseListener before any
 * left-click ability runs.
 */
public class DisableAbilities implements CommandExecutor {

    /**
     * Static state shared by the whole server; it is not saved, so every player has abilities again
     * each time the class loads.
     */
    private static boolean abilitiesEnabled = true;
    private static final Set<UUID> disabledPlayers = new HashSet<>();

    public static boolean areAbilitiesDisabled(Player player) {
        // Either switch being off is enough.
        return !abilitiesEnabled || disabledPlayers.contains(player.getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as console skip the permission check.
        if (sender instanceof Player player) {
            if (!player.isOp() && !player.hasPermission("sorcery.disableabilities")) {
                player.sendMessage("§cYou do not have permission to use this command!");
                return true;
            }
        }
        // Without an argument the global switch flips.
        if (args.length == 0) {
            abilitiesEnabled = !abilitiesEnabled;
            String status = abilitiesEnabled ? "enabled" : "disabled";
            sender.sendMessage("§aAbilities are now " + status + "!");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        // remove returns false when the player was not in the set, so that use disables them.
        if (!disabledPlayers.remove(target.getUniqueId())) {
            disabledPlayers.add(target.getUniqueId());
        }
        String status = disabledPlayers.contains(target.getUniqueId()) ? "disabled" : "enabled";
        sender.sendMessage("§aAbilities are now " + status + " for " + target.getName() + "!");

        return true;
    }
}
