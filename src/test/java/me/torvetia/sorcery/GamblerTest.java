/*
 * Drives a simulated server through text commands to check the Gambler crystal's three abilities:
 * Rough Energy, Reserve Ball and Idle Death Gamble, selected in that order by right clicks.
 * Helpers build a player with a points total, the crystal and a selection; spawn a mob and return
 * it as the world's last entity; read block types; and tick until a condition holds. The domain
 * test runs four owners in one world. Its steps depend on each other's timing and on the tick
 * captured when Bob's dome is complete.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Gambler (crystal3): Rough Energy, Reserve Ball, Idle Death Gamble and its jackpot. */
class GamblerTest extends ServerHarness {

    private Material block(int x, int y, int z) { return server.getWorlds().getFirst().getBlockAt(x, y, z).getType(); }

    /**
     * Relies on the newly spawned entity being last in the world's entity list; a non-living
     * entity would fail the cast.
     */
    private LivingEntity spawn(String line) {
        run(line);
        return (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
    }

    /** Ticks until the condition holds, at most max ticks; returns whether it holds. */
    private boolean tickUntil(BooleanSupplier condition, int max) {
        // The condition is checked before each tick, so nothing is ticked when it already holds.
        // The final check after the loop lets a condition that turns true on the last allowed tick
        // count as success; with max 20, at most 20 ticks run.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) run("tick 1");
        return condition.getAsBoolean();
    }

    /** A player with the crystal at the points, the ability selected by that many right clicks. */
    private void gambler(String name, int points, int rightClicks) {
        // The player joins, gets the points, then the crystal.
        run("join " + name, "/grade set " + name + " " + points, "/givecrystal jackpot " + name);
        // Each click moves the selection one ability on, with five ticks between clicks: one click
        // selects Rough Energy, two Reserve Ball, three Idle Death Gamble.
        for (int i = 0; i < rightClicks; i++) run(name + " right", "tick 5");
    }

    @Test
    void roughEnergyMakesTheNextHitFourfoldAndKnocksBack() {
        run("join Steve", "/givecrystal jackpot Steve", "Steve right");
        assertEquals("[LOCKED ABILITY: Grade 3 required]", last("Steve", "actionbar"));
        // At zero points the first click shows the Grade 3 lock but still moves the selection.
        // Three more clicks after reaching 25 points land back on Rough Energy, so the selection
        // wraps after the third ability.
        run("/grade set Steve 25", "tick 5", "Steve right", "tick 5", "Steve right", "tick 5", "Steve right", "tick 5",
                "Steve look -90 0", "Steve left");
        assertEquals("[Rough Energy Activated]", last("Steve", "chat"));
        // The zombie stands two blocks ahead of Steve, who faces +x after the look at yaw -90.
        LivingEntity zombie = spawn("spawn zombie 2.5 64 0.5");
        run("tick 5", "Steve hit " + zombie.getEntityId());
        // A bare-hand hit deals 1, as the later unboosted hit shows; fourfold makes it 4, so 20 −
        // 4 = 16.
        assertEquals(16, zombie.getHealth(), 1e-9);
        assertEquals("[ROUGH ENERGY HIT - Ability Ended]", last("Steve", "chat"));
        run("tick 5");
        // Five ticks after the hit the zombie has flown from x 2.5 to beyond x 5.
        assertTrue(zombie.getLocation().getX() > 5, "knocked away: " + zombie.getLocation());
        // The second hit deals the plain 1 (16 → 15), so the buff was used up.
        run("tick 10", "Steve hit " + zombie.getEntityId());
        assertEquals(15, zombie.getHealth(), 1e-9, "the buff ended with the first hit");
    }

    @Test
    void roughEnergyEndsWithTheCastersSession() {
        gambler("Steve", 25, 1);
        // Steve activates Rough Energy, then quits and rejoins. His first hit after rejoining
        // deals the plain 1 (20 → 19), so the pending buff does not outlive his session.
        run("Steve left", "tick 5", "quit Steve", "tick 10", "join Steve");
        LivingEntity zombie = spawn("spawn zombie 2.5 64 0.5");
        run("Steve hit " + zombie.getEntityId());
        assertEquals(19, zombie.getHealth(), 1e-9, "no boosted hit after rejoining");
    }

    @Test
    void reserveBallHitsTheMobForSix() {
        // Steve is at 150 points, Grade 2 by the thresholds GradesTest checks, with the second
        // ability selected.
        gambler("Steve", 150, 2);
        assertEquals("[PROJECTILE] Reserve Ball Selected!", last("Steve", "actionbar"));
        LivingEntity husk = spawn("spawn husk 6.5 64 0.5");
        run("Steve look -90 0", "Steve left");
        // Right after the left click exactly one snowball exists: the ball itself.
        assertEquals(1, server.getWorlds().getFirst().getEntitiesByClass(Snowball.class).size());
        // Waits up to 20 ticks for the ball to cross the six blocks to the husk; the hit then
        // takes 6 of its 20 health.
        assertTrue(tickUntil(() -> husk.getHealth() < 20, 20));
        assertEquals(14, husk.getHealth(), 1e-9);
        assertTrue(server.getWorlds().getFirst().getEntitiesByClass(Snowball.class).isEmpty(), "the ball is gone");
    }

    /**
     * Four owners at once: Dan's charge is interrupted; Bob's dome is kept 120 s, then broken and
     * the ground restored; Carl's dome breaks when he dies; Steve rolls the jackpot in his own.
     */
    @Test
    void idleDeathGambleIsBuiltKeptBrokenAndRollsTheJackpot() {
        // Alex stands five blocks along x from where Steve casts later, and Eve stands one block
        // from where Dan charges, so her hit reaches him.
        run("join Alex", "join Eve", "Alex move 5.5 64 0.5", "Eve move 1.5 64 100.5");
        gambler("Dan", 300, 3);
        run("Dan move 0.5 64 100.5", "Dan left", "tick 10");
        // Ten ticks into the charge Dan cannot walk.
        assertEquals(0f, player("Dan").getWalkSpeed(), "frozen while charging");
        run("Eve hit Dan", "tick 2");
        assertTrue(player("Dan").received.contains("chat: [Idle Death Gamble Interrupted]"));
        // Eve's hit interrupts the charge and gives back the default walk speed of 0.2.
        assertEquals(0.2f, player("Dan").getWalkSpeed());

        // Dirt under where Bob's floor will lie lets the test see the floor replace it and the
        // ground come back afterwards.
        server.getWorlds().getFirst().getBlockAt(103, 64, 3).setType(Material.DIRT);
        gambler("Bob", 300, 3);
        run("Bob move 100.5 64 0.5", "Bob left", "tick 30");
        // Thirty ticks after the cast nothing stands yet, because the charge lasts 40 ticks.
        assertEquals(Material.AIR, block(100, 64, 0), "nothing before the 40-tick charge ends");
        // Waits, up to 60 more ticks, for the block the build places last.
        assertTrue(tickUntil(() -> block(117, 68, 1) == Material.WHITE_CONCRETE, 60), "dome built to its last block");
        // The tick at which the dome is complete is the base for the 120-second check at the end.
        long built = server.getScheduler().currentTick();
        // Bob's floor of stone bricks has replaced the dirt, the wall at x 117 rises in white
        // concrete from y 65, and a level-15 light block sits inside.
        assertEquals(Material.STONE_BRICKS, block(103, 64, 3));
        assertEquals(Material.STONE_BRICKS, block(117, 64, 0));
        assertEquals(Material.WHITE_CONCRETE, block(117, 65, 0));
        assertEquals("minecraft:light[level=15]", server.getWorlds().getFirst().getBlockAt(110, 66, 0).getBlockData().getAsString());
        // Dan's interrupted charge built nothing at his spot.
        assertEquals(Material.AIR, block(0, 64, 100), "no dome after the interrupt");

        gambler("Carl", 300, 3);
        gambler("Steve", 300, 3);
        // Carl is set to stay on the death screen when he dies, and Carl and Steve cast together.
        run("Carl move -99.5 64 0.5", "Carl respawn wait", "Carl left", "Steve left");
        // Both domes, 100 blocks apart, must finish within 120 ticks.
        assertTrue(tickUntil(() -> block(17, 68, 1) == Material.WHITE_CONCRETE && block(-83, 68, 1) == Material.WHITE_CONCRETE, 120));
        // Alex, inside Steve's dome, is lifted onto the floor at y 64, so he stands at y 65 and
        // keeps his block x of 5.
        assertEquals(65, player("Alex").getLocation().getY(), 1e-9, "moved onto the floor: " + player("Alex").getLocation());
        assertEquals(5, player("Alex").getLocation().getBlockX());

        // Carl dies in his dome: it breaks at once, while he is still on the death screen.
        run("tick 20", "spawn zombie -98.5 65 0.5");
        assertTrue(tickUntil(() -> player("Carl").isDead(), 400));
        // Both the floor and the top at y 81 are cleared, 17 blocks above the floor.
        assertTrue(tickUntil(() -> block(-100, 64, 0) == Material.AIR, 25), "the owner's death breaks the domain");
        assertEquals(Material.AIR, block(-100, 81, 0));
        // Carl respawns only after the break is checked, so the break does not wait for his
        // respawn.
        run("Carl respawn");

        // Steve rolls in his own domain until the jackpot; each miss raises the chance by 20%.
        run("Steve right", "tick 5", "Steve right", "tick 5");
        // Allows at most five rolls, each given 125 ticks, and stops as soon as the jackpot title
        // has arrived.
        for (int roll = 0; roll < 5 && !player("Steve").received.contains("title: 7 7 7 / JACKPOT!!!"); roll++) {
            run("Steve left", "tick 125");
        }
        Player steve = player("Steve");
        assertTrue(steve.received.contains("title: 7 7 7 / JACKPOT!!!"), steve.received.toString());
        assertTrue(steve.received.stream().anyMatch(r -> r.endsWith(" / Jackpot Machine...")));
        List<String> misses = steve.received.stream().filter(r -> r.startsWith("chat: [No jackpot yet")).toList();
        // Each miss message reports 20 more than the one before, starting at 40: 40, 60, 80, 100.
        for (int i = 0; i < misses.size(); i++) {
            assertEquals("chat: [No jackpot yet, chance increased to " + (40 + 20 * i) + "%]", misses.get(i));
        }
        // The jackpot grants Strength amplifier 2 and Speed amplifier 1, that is Strength III and
        // Speed II.
        assertEquals(2, steve.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());
        assertEquals(1, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(Material.AIR, block(0, 64, 0), "the jackpot breaks the domain");
        // An armour stand spawned after the break survives five ticks.
        LivingEntity stand = spawn("spawn armor_stand 3.5 64 0.5");
        run("tick 5");
        assertTrue(stand.isValid(), "no armour stand remover is left behind");

        // Bob's dome stays its 120 s, then breaks and the ground is as before.
        run("tick " + (built + 2380 - server.getScheduler().currentTick()));
        assertEquals(Material.WHITE_CONCRETE, block(100, 81, 0));
        // Within 120 more ticks the dirt is back at its old place.
        assertTrue(tickUntil(() -> block(103, 64, 3) == Material.DIRT, 120), "restored");
        // Floor, top and light block are all gone.
        assertEquals(Material.AIR, block(100, 64, 0));
        assertEquals(Material.AIR, block(100, 81, 0));
        assertEquals(Material.AIR, block(110, 66, 0));
        // No SEVERE line was logged during the whole run.
        assertFalse(out().contains("SEVERE"));
    }
}
