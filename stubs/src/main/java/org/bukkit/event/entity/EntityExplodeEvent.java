// Stand-in for the Paper API (not Paper): an explosion; handlers may take blocks out of its list.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityExplodeEvent extends EntityEvent {
    private final List<Block> blocks;

    public EntityExplodeEvent(Entity entity, Location location, List<Block> blockList, float yield) {
        super(entity);
        this.blocks = blockList;
    }

    /** The live list of blocks the explosion breaks. */
    public List<Block> blockList() { return blocks; }
}
