/*
 * Toggles a static, in-memory flag that starts true whenever the class loads and is read through
 * domains(). Each permitted command flips it and tells the sender the new state.
 */
package me.torvetia.sorcery.commands.Moderation;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DisableDomains implements CommandExecutor {

    private static boolean domainsEnabled = true;


    public static boolean domains() {
        return domainsEnabled;
    }

    @Override
    public boolean onCommand (CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console skip the permission check and can always toggle.
        if (sender instanceof Player player) {
            if (!player.isOp() && !player.hasPermission("sorcery.disabledomains")) {
                player.sendMessage("§cYou do not have permission to use this command!");
                return true;
            }
        }
        domainsEnabled = !domainsEnabled;
        String status = domainsEnabled ? "enabled" : "disabled";
        sender.sendMessage("§aDomains are now " + status + "!");

        return true;
    }
}
