// Stand-in for the Paper API (not Paper): a player places a block (the block already holds it).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps just the placed block and canBuild; Paper also keeps every other constructor argument.
 */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final boolean canBuild;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, BlockState replaced, Block placedAgainst, ItemStack itemInHand, Player player,
                           boolean canBuild, EquipmentSlot hand) {
        this.placed = placed; this.canBuild = canBuild;
    }

    public Block getBlock() { return placed; }
    public boolean canBuild() { return canBuild; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
