// Stand-in for the Paper API (not Paper): a view of one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getBlockData().getMaterial(); }
    public BlockData getBlockData() { return getWorld.getBlockDataAt(getX, getY, getZ); }
    public void setType(Material type) { setBlockData(BlockData.of(type)); }
    /**
     * applyPhysics is ignored, so no neighbour ever updates; Paper runs physics updates when it is
     * true.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public void setBlockData(BlockData data) { getWorld.setBlockDataAt(getX, getY, getZ, data); }
    public void setBlockData(BlockData data, boolean applyPhysics) { setBlockData(data); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isSolid() { return getType().isSolid(); }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType() == Material.LAVA || getType() == Material.WATER; }
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
    public Block getRelative(int dx, int dy, int dz) { return getWorld.getBlockAt(getX + dx, getY + dy, getZ + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.dx, face.dy, face.dz); }
    public BlockState getState() { return new BlockState(this, getBlockData()); }
}
