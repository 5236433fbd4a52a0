// Stand-in for the Paper API (not Paper): the goals added to mobs, run each tick by the server.
package com.destroystokyo.paper.entity.ai;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Mob;

public class MobGoals {
    private record Entry(Mob mob, int priority, Goal<?> goal, boolean[] active) { }

    private final List<Entry> entries = new ArrayList<>();

    public <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal) {
        entries.add(new Entry(mob, priority, goal, new boolean[1]));
        entries.sort((a, b) -> Integer.compare(a.priority(), b.priority()));
    }

    /** Whether a running goal of the mob has the type (a running TARGET goal keeps the mob from picking targets itself). */
    public boolean isRunning(Mob mob, GoalType type) {
        for (Entry e : entries) if (e.mob() == mob && e.active()[0] && e.goal().getTypes().contains(type)) return true;
        return false;
    }

    /** shouldActivate, start, tick, shouldStayActive and stop, as a mob's goal selector calls them. */
    public void tick() {
        entries.removeIf(e -> !e.mob().isValid());
        for (Entry e : new ArrayList<>(entries)) {
            Goal<?> g = e.goal();
            if (!e.active()[0]) {
                if (!g.shouldActivate()) continue;
                e.active()[0] = true;
                g.start();
            } else if (!g.shouldStayActive()) {
                e.active()[0] = false;
                g.stop();
                continue;
            }
            g.tick();
        }
    }
}
