// Stand-in for the Paper API (not Paper): a structure's size and blocks, placed into a world.
package org.bukkit.structure;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

public class Structure {
    /** One block of the structure, at its offset from the origin. */
    public record Part(int x, int y, int z, BlockData data) { }

    private final BlockVector size;
    private final List<Part> blocks;

    public Structure(BlockVector size, List<Part> blocks) { this.size = size; this.blocks = blocks; }

    public BlockVector getSize() { return size; }

    /** Sets the structure's blocks from the location on; the blank placeholder holds none. */
    public void place(Location loc, boolean includeEntities, StructureRotation rotation, Mirror mirror,
                      int palette, float integrity, Random random) {
        for (Part p : blocks) {
            loc.getWorld().setBlockDataAt(loc.getBlockX() + p.x(), loc.getBlockY() + p.y(), loc.getBlockZ() + p.z(), p.data());
        }
    }
}
