/*
 * Routes /grade by its first argument: no argument shows the sender's own grade, a word that is
 * not a subcommand is read as a player name, and set, add, reset and top need operator status or
 * sorcery.grade.admin. All totals are read and written through the shared Points instance.
 * showGrade turns a total into a Grades.Grade line. Tab completion offers subcommand names for the
 * first word and online player names for the first two.
 */
package me.torvetia.sorcery.commands.AllPlayers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.Utils.GradeSystem.Grades;
import me.torvetia.sorcery.Utils.GradeSystem.Points;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a player's grade and points. Operators and holders of sorcery.grade.admin can also set,
 * add, reset and list the top totals.
 */
public class PointsCommand implements CommandExecutor, TabCompleter {

    /**
     * Lowercase names; the first argument is lowercased before this lookup, so SET and Set match
     * too.
     */
    private static final List<String> SUBCOMMANDS = List.of("set", "add", "reset", "top");

    private final Points points;

    public PointsCommand(Points points) {
        this.points = points;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // With no argument only a player can ask, as the console has no total of its own.
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cConsole must specify a player!");
                return true;
            }
            showGrade(sender, player);
            return true;
        }

        String sub = args[0].toLowerCase();
        // A subcommand name wins over a player of the same name.
        if (!SUBCOMMANDS.contains(sub)) {
            // Bukkit.getPlayer looks only among online players, so an offline name reports not
            // found.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found!");
                return true;
            }
            showGrade(sender, target);
            return true;
        }

        // This check comes after the lookup branch, so anyone may view another player's grade.
        if (!sender.isOp() && !sender.hasPermission("sorcery.grade.admin")) {
            sender.sendMessage("§cYou do not have permission to use this command!");
            return true;
        }

        if (sub.equals("top")) {
            // Sorted highest first; ties come out in no set order.
            List<Map.Entry<UUID, Integer>> top = points.getAllPoints().entrySet().stream()
                    .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                    .limit(10)
                    .toList();
            sender.sendMessage("§6Top 10 points:");
            // Fewer than ten totals print that many lines; an empty map prints only the header.
            for (int i = 0; i < top.size(); i++) {
                // getName is null for a player this server has never seen, so the UUID stands in.
                String name = Bukkit.getOfflinePlayer(top.get(i).getKey()).getName();
                sender.sendMessage("§e" + (i + 1) + ". §f" + (name != null ? name : top.get(i).getKey()) + " §7- " + top.get(i).getValue() + " pts");
            }
            return true;
        }

        if (sub.equals("reset")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /grade reset <player>");
                return true;
            }
            // Arguments after the player name are ignored.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cPlayer not found!");
                return true;
            }
            points.resetPoints(target);
            sender.sendMessage("§aReset the points of " + target.getName() + "!");
            return true;
        }

        // set and add take the same arguments.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /grade " + sub + " <player> <amount>");
            return true;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found!");
            return true;
        }
        int amount;
        try {
            // Decimals and values outside the int range, such as 2.5 or 3000000000, throw and land
            // in the catch.
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid amount! Must be a whole number.");
            return true;
        }
        // Both clamp at 0; a negative amount for add removes points.
        if (sub.equals("set")) {
            points.setPoints(target, amount);
        } else {
            points.addPoints(target, amount);
        }
        // The total is read back from Points after the change rather than computed here, so the
        // message shows what Points stored.
        sender.sendMessage("§a" + target.getName() + " now has " + points.getPoints(target) + " points!");
        return true;
    }

    private void showGrade(CommandSender sender, Player target) {
        int pts = points.getPoints(target);
        Grades.Grade grade = Grades.getGrade(pts);
        // A nextThreshold of -1 marks the top grade.
        String next = grade.nextThreshold == -1 ? "max grade" : grade.nextThreshold + " pts for the next grade";
        // For 0 points the line ends in "(25 pts for the next grade)", as PointsTest expects.
        sender.sendMessage("§f" + target.getName() + "§7: §f" + grade.displayName + " §8[§7" + pts + " pts§8] §7(" + next + ")");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        // Nothing is offered past the second word, so the amount of set and add gets no
        // completions.
        if (args.length > 2) return List.of();
        // The last word is the one being typed, and matching ignores case: "st" matches Steve.
        String input = args[args.length - 1].toLowerCase();
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            for (String s : SUBCOMMANDS) {
                if (s.startsWith(input)) completions.add(s);
            }
        }
        // Names are offered for both words, so /grade St and /grade reset St both complete.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(input)) completions.add(p.getName());
        }
        return completions;
    }
}
