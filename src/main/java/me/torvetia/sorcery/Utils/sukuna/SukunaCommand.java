package me.torvetia.sorcery.Utils.sukuna;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Command to add a player to the Sukuna list; the counterpart of UnsukunaCommand.
 * Usage: /sukuna <player>
 */
public class SukunaCommand implements CommandExecutor, Listener {

    private final SukunaManager manager;

    public SukunaCommand(SukunaManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Needs both operator status and the permission; either alone is refused.
        if (!sender.isOp() || !sender.hasPermission("sorcery.sukuna")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        // Exactly one argument, the target's name.
        if (args.length != 1) {
            sender.sendMessage("§cUsage: /sukuna <player>");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);

        if (target == null || !target.isOnline()) {
            sender.sendMessage("§cPlayer not found or offline.");
            return true;
        }

        if (manager.isCursed(target)) {
            sender.sendMessage("§cThis player is already Sukuna.");
            return true;
        }

        // addCursed hides the target from everyone without canSee.
        manager.addCursed(target);
        // Sukuna is invulnerable while not possessing; possess lifts this and unpossess restores
        // it. removeCursed undoes both settings.
        target.setInvulnerable(true);
        target.setCollidable(false);

        sender.sendMessage("§aPlayer " + target.getName() + " is now Sukuna.");
        target.sendMessage("§5You have become Sukuna and are now hidden!");

        return true;
    }
}
