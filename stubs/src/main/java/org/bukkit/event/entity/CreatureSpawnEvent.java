// Stand-in for the Paper API (not Paper): a creature spawns, and why.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); }

    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM, COMMAND }
}
