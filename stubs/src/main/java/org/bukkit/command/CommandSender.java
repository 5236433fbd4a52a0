// Stand-in for the Paper API (not Paper): who runs a command, a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
