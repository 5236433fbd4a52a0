/*
 * Operator command that takes exactly one online player name and, if that player is cursed, calls
 * removeCursed and notifies both the sender and the target.
 */
package me.torvetia.sorcery.Utils.sukuna;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to remove a player from the Sukuna list.
 * Usage: /unsukuna <player>
 */
public class UnsukunaCommand implements CommandExecutor {

    private final SukunaManager manager;

    public UnsukunaCommand(SukunaManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // The sender needs both operator status and the permission node; lacking either one
        // rejects the command.
        if (!sender.isOp() || !sender.hasPermission("sorcery.unsukuna")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage("§cUsage: /unsukuna <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);

        // An offline or unknown name ends here, so removeCursed always gets an online player.
        if (target == null || !target.isOnline()) {
            sender.sendMessage("§cPlayer not found or offline.");
            return true;
        }

        // Non-cursed targets are refused, so removeCursed never runs for them and the config is
        // not rewritten.
        if (!manager.isCursed(target)) {
            sender.sendMessage("§cThis player is not Sukuna.");
            return true;
        }

        // Remove player from Sukuna list
        manager.removeCursed(target);

        sender.sendMessage("§aPlayer " + target.getName() + " is no longer Sukuna.");
        // The target is shown to everyone by removeCursed before this message is sent.
        target.sendMessage("§5You have been removed from the Sukuna list and are now visible!");

        return true;
    }
}
