// Stand-in for the Paper API (not Paper).
package org.bukkit.block;

public enum BlockFace {
    UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0), SELF(0, 0, 0);

    final int dx, dy, dz;

    BlockFace(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }
}
