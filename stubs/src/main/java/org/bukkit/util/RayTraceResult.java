// Stand-in for the Paper API (not Paper): what a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public record RayTraceResult(Vector getHitPosition, Block getHitBlock, Entity getHitEntity) {
}
