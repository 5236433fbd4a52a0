// Stand-in for the Paper API (not Paper): a whole-number vector.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(int x, int y, int z) { super(x, y, z); }
}
