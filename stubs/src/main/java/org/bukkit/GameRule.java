// Stand-in for the Paper API (not Paper): a world rule with its default value.
package org.bukkit;

public record GameRule<T>(String getName, T getDefault) {
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = new GameRule<>("sendCommandFeedback", true);
}
