/*
 * Handles the unpossess command for players; any other sender gets no reply. The handler first
 * checks that the sender has a possession record and that the victim is online, so it only calls
 * PossessHandler.unpossess when that call will run to the end. Afterwards it makes the possessor
 * invulnerable and the victim vulnerable again.
 */
package me.torvetia.sorcery.Utils.sukuna;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class UnpossessCommand implements CommandExecutor {

    private final SukunaManager manager;
    private final PossessHandler possessHandler;
    private final Plugin plugin;

    public UnpossessCommand(Plugin plugin, SukunaManager manager, PossessHandler handler) {
        this.plugin = plugin;
        this.manager = manager;
        this.possessHandler = handler;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Returning true suppresses Bukkit's usage message for non-player senders.
        if (!(sender instanceof Player sukuna)) return true;

        UUID sukunaId = sukuna.getUniqueId();
        Optional<UUID> maybeVictim = manager.getPossessedVictim(sukunaId);

        if (maybeVictim.isEmpty()) {
            sukuna.sendMessage("§cYou are not currently possessing anyone.");
            return true;
        }

        // Same offline check as unpossess, with its own message, so the call below always gets
        // past that check.
        Player victim = Bukkit.getPlayer(maybeVictim.get());
        // As in unpossess itself, an offline victim leaves the possession record in place.
        if (victim == null || !victim.isOnline()) {
            sukuna.sendMessage("§cVictim is not online. Cannot unpossess.");
            return true;
        }

        // Run unpossess
        possessHandler.unpossess(sukuna);
        sukuna.setInvulnerable(true);
        // unpossess does not change the victim's invulnerability, so it is cleared here.
        victim.setInvulnerable(false);

        return true;
    }
}
