// Stand-in for the Paper API (not Paper): a player starts or stops flying (a double jump when flight is allowed).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerToggleFlightEvent(Player player, boolean isFlying) { super(player); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
