// Stand-in for the Paper API (not Paper): a behaviour a mob runs each tick while it is active.
package com.destroystokyo.paper.entity.ai;

import java.util.EnumSet;

import org.bukkit.entity.Mob;

public interface Goal<T extends Mob> {
    boolean shouldActivate();

    default boolean shouldStayActive() { return shouldActivate(); }

    default void start() { }

    default void stop() { }

    default void tick() { }

    GoalKey<T> getKey();

    EnumSet<GoalType> getTypes();
}
