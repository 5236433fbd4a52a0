// Stand-in for the Paper API (not Paper): a snapshot of a block that update() puts back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block, BlockData data) { this.block = block; this.data = data; }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { data = BlockData.of(type); }
    public BlockData getBlockData() { return data; }
    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; without force only when the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        return true;
    }
}
