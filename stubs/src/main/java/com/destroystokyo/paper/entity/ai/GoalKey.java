// Stand-in for the Paper API (not Paper): names a goal of a mob class.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

public record GoalKey<T extends Mob>(Class<T> getEntityClass, NamespacedKey getNamespacedKey) {
    public static <A extends Mob> GoalKey<A> of(Class<A> type, NamespacedKey key) { return new GoalKey<>(type, key); }
}
