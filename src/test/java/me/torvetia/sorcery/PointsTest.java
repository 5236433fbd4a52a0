package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

/** Mob-kill points with the anti-grinding rules, and the PvP steal with the ban on negative points. */
class PointsTest extends ServerHarness {

    /** Spawns a mob through the console and returns it. */
    private LivingEntity spawn(String type, double x) {
        run("spawn " + type + " " + x + " 64 0");
        return (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
    }

    /** Steve walks to x and kills the mob there. */
    private void kill(LivingEntity mob, double x) {
        run("Steve move " + x + " 64 0");
        mob.damage(100, player("Steve"));
        assertTrue(mob.isDead());
    }

    private String grade(String name) {
        run(name + " /grade");
        return last(name, "chat");
    }

    @Test
    void threeQualifyingZombieKillsGiveOnePoint() {
        run("join Steve", "gamemode Steve creative");
        LivingEntity a = spawn("zombie", 10), b = spawn("zombie", 20), c = spawn("zombie", 30);
        run("tick 120");
        kill(a, 10);
        kill(b, 20);
        assertEquals("Steve: Grade 4 [0 pts] (25 pts for the next grade)", grade("Steve"));
        kill(c, 30);
        assertEquals("Steve: Grade 4 [1 pts] (25 pts for the next grade)", grade("Steve"));
    }

    @Test
    void killsBreakingARuleCountNothing() throws Exception {
        run("join Steve", "gamemode Steve creative");
        LivingEntity q1 = spawn("zombie", 10), q2 = spawn("zombie", 20), nearLastKill = spawn("zombie", 21.5),
                killerStill = spawn("zombie", 40), piglin = spawn("zombified_piglin", 50), frog = spawn("frog", 60),
                fromSpawner = spawn("zombie", 70), q3 = spawn("zombie", 80);
        fromSpawner.setEntitySpawnReason(SpawnReason.SPAWNER);
        run("tick 120");
        LivingEntity young = spawn("zombie", 90);
        kill(q1, 10);
        kill(q2, 20);
        // Steve stays at 20: the first lies within 3 blocks of the last kill, the second is far but Steve has not moved.
        kill(nearLastKill, 20);
        kill(killerStill, 20);
        kill(piglin, 50);
        kill(frog, 60);
        kill(fromSpawner, 70);
        kill(young, 90);
        assertTrue(grade("Steve").contains("[0 pts]"));
        kill(q3, 80);
        assertTrue(grade("Steve").contains("[1 pts]"));

        // With anti-point-grinding off, any three kills give a point: young frogs on one spot.
        restartWith("anti-point-grinding: true", "anti-point-grinding: false");
        run("join Steve", "gamemode Steve creative");
        for (int i = 0; i < 3; i++) kill(spawn("frog", 5), 5);
        assertTrue(grade("Steve").contains("[2 pts]"));
    }

    @Test
    void pvpKillStealsFivePlusThirtyPercent() {
        run("join Steve", "join Alex", "/grade set Steve 100");
        player("Steve").damage(100, player("Alex"));
        assertTrue(player("Steve").received.contains("chat: ☠ You were killed by Alex and lost 35 points (5 + 30). Total: 65"));
        assertEquals("⚔ You killed Steve and stole 35 points. Total: 35", last("Alex", "chat"));
        assertTrue(grade("Steve").contains("[65 pts]"));
        assertTrue(grade("Alex").contains("[35 pts]"));
    }

    @Test
    void stealFormulaAndBanOnNegativePoints() throws Exception {
        run("join Steve", "join Alex", "/grade set Steve 65");
        // The percentage is floored: 5 + 19 of 65.
        player("Steve").damage(100, player("Alex"));
        assertTrue(grade("Steve").contains("[41 pts]"));
        assertTrue(grade("Alex").contains("[24 pts]"));
        // A death with no killer steals nothing (ticks between deaths let the hit immunity pass).
        run("tick 20");
        player("Steve").damage(100);
        assertTrue(grade("Steve").contains("[41 pts]"));
        // Driven below 0 without the ban: clamped at 0, the killer still gains the whole 5, nobody is banned.
        run("/grade set Steve 3", "tick 20");
        player("Steve").damage(100, player("Alex"));
        run("tick 1");
        assertTrue(grade("Steve").contains("[0 pts]"));
        assertTrue(grade("Alex").contains("[29 pts]"));

        restartWith("ban-on-negative-points: false", "ban-on-negative-points: true");
        run("join Steve", "join Alex");
        player("Steve").damage(100, player("Alex"));
        assertTrue(out().contains("[Points] Permanently banned Steve") && out().contains("points reached -5."));
        run("tick 1");
        assertNull(player("Steve"));
        assertTrue(out().contains("[Steve] kick: You have been permanently banned."));
        run("join Steve");
        assertNull(player("Steve"));
        assertTrue(out().contains("Steve was refused: banned"));
        assertFalse(out().contains("SEVERE"), out());
    }
}
