/*
 * Checks Vessel's three moves with Yuji at a chosen grade and slot, against frogs spawned at set
 * health at x 0.5 along z. Piercing Blood is timed tick by tick. The Black Flash chain of
 * Divergent Fist is driven by waiting for the CLICK_NOW action bar, then left-clicking. Crushing
 * Blow is followed tick by tick until the landing first deals damage.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Vessel (crystal5): Piercing Blood, Divergent Fist with the Black Flash chain, Crushing Blow. */
class VesselTest extends ServerHarness {
    /**
     * The action bar text that opens the timed click window; untilClickNow waits for it.
     */
    private static final String CLICK_NOW = ">> CLICK NOW FOR BLACK FLASH <<";

    /** Yuji at the points given, holding the crystal with the slot selected (right clicks 5 ticks apart). */
    private void yuji(int points, int slot) {
        run("join Yuji", "op Yuji", "/grade set Yuji " + points, "Yuji /givecrystal vessel");
        for (int i = 0; i < slot; i++) run("Yuji right", "tick 5");
    }

    /** A mob spawned through the console (frogs stay where they are), with the health given. */
    private LivingEntity spawn(String type, double x, double z, double health) {
        run("spawn " + type + " " + x + " 64 " + z);
        LivingEntity e = (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
        e.getAttribute(Attribute.MAX_HEALTH).setBaseValue(health);
        e.setHealth(health);
        return e;
    }

    /** Ticks until the action bar asks for the click. */
    private void untilClickNow() {
        // Stops after 30 ticks, and the assertion then fails showing the last action bar.
        for (int i = 0; i < 30 && !CLICK_NOW.equals(last("Yuji", "actionbar")); i++) run("tick 1");
        assertEquals(CLICK_NOW, last("Yuji", "actionbar"));
    }

    @Test
    void piercingBloodHitsTheLivingAlongFortyBlocksAfterFiveTicks() {
        yuji(25, 1);
        // Frogs at 10, 35 and 45 along z: the first two lie within forty blocks, the third beyond.
        LivingEntity near = spawn("frog", 0.5, 10, 20), far = spawn("frog", 0.5, 35, 20), beyond = spawn("frog", 0.5, 45, 20);
        // Five runs of particles after the click's tick, then the beam, on the tick after it fires.
        run("Yuji left", "tick 6");
        assertEquals("[Piercing Blood Activated]", last("Yuji", "chat"));
        assertEquals(20, near.getHealth());
        run("tick 1");
        // The beam takes 7 from each frog in reach, 20 to 13.
        assertEquals(13, near.getHealth());
        assertEquals(13, far.getHealth());
        assertEquals(20, beyond.getHealth());
    }

    @Test
    void divergentFistChainsTwoBlackFlashesIntoThePerfectOne() {
        yuji(150, 2);
        LivingEntity target = spawn("frog", 0.5, 3, 200);
        run("Yuji left");
        assertEquals("[Divergent Fist Activated]", last("Yuji", "chat"));
        // The target is held without AI through the chain and gets AI back after the perfect
        // flash.
        assertFalse(target.hasAI());
        untilClickNow();
        run("Yuji left");
        assertEquals("BLACK FLASH x1", last("Yuji", "chat"));
        // Each Black Flash takes 23: 200 to 177, then to 154; the perfect third takes 40, to 114.
        assertEquals(177, target.getHealth());
        untilClickNow();
        run("Yuji left");
        assertEquals("BLACK FLASH x2", last("Yuji", "chat"));
        assertEquals(154, target.getHealth());
        untilClickNow();
        run("Yuji left");
        assertEquals("PERFECT BLACK FLASH!", last("Yuji", "chat"));
        assertEquals(114, target.getHealth());
        // The perfect flash also throws the target along z with an upward velocity of 2.
        assertTrue(target.getVelocity().getZ() > 3 && target.getVelocity().getY() == 2);
        assertTrue(target.hasAI());
    }

    @Test
    void aBlackFlashThatKillsEndsTheChainWithTheCooldown() {
        yuji(150, 2);
        LivingEntity target = spawn("frog", 0.5, 3, 20);
        run("Yuji left");
        untilClickNow();
        run("Yuji left");
        assertEquals("BLACK FLASH x1", last("Yuji", "chat"));
        // The kill ends the chain, so a click five ticks later on a new frog starts nothing: the
        // last chat stays the first x1 and the action bar shows the cooldown.
        assertTrue(target.isDead());
        spawn("frog", 0.5, 3, 20);
        run("tick 5", "Yuji left");
        assertEquals("BLACK FLASH x1", last("Yuji", "chat"));
        assertTrue(last("Yuji", "actionbar").startsWith("Ability Cooldown"));
    }

    @Test
    void divergentFistWithoutTargetOrTimedClickGivesThePlainFist() {
        yuji(150, 2);
        run("Yuji left");
        assertEquals("No target in front!", last("Yuji", "chat"));

        // No click: the window runs out and the fist's own hit does not count as the click.
        LivingEntity target = spawn("frog", 0.5, 3, 100);
        run("tick 5", "Yuji left", "tick 30");
        assertEquals("Divergent Fist hit.", last("Yuji", "chat"));
        // The plain fist takes 9, 100 to 91.
        assertEquals(91, target.getHealth());
        assertFalse(player("Yuji").received.contains("chat: BLACK FLASH x1"));

        // A click before the "click now": the plain fist again, once the cooldown has run out.
        target.remove();
        LivingEntity other = spawn("frog", 0.5, 3, 100);
        // 200 ticks let the cooldown end, and the second click, five ticks after the first, comes
        // before the prompt.
        run("tick 200", "Yuji left", "tick 5", "Yuji left");
        assertEquals("Divergent Fist hit.", last("Yuji", "chat"));
        assertEquals(91, other.getHealth());
        assertFalse(player("Yuji").received.contains("chat: BLACK FLASH x1"));
    }

    @Test
    void crushingBlowLaunchesAndTheLandingHitsPushesAndBreaks() {
        yuji(300, 3);
        LivingEntity inReach = spawn("frog", 0.5, 17, 20), outOfReach = spawn("frog", 0.5, 40, 20);
        run("Yuji left");
        assertEquals("[Crushing Blow Activated]", last("Yuji", "chat"));
        double highest = 0;
        Location before = inReach.getLocation();
        // Runs until the frog is first hurt or 60 ticks pass, keeping the frog's location from the
        // tick before the hit and Yuji's highest y.
        for (int i = 0; i < 60 && inReach.getHealth() == 20; i++) {
            before = inReach.getLocation();
            run("tick 1");
            highest = Math.max(highest, player("Yuji").getLocation().getY());
        }
        assertTrue(highest > 66, "launched to " + highest);
        Location center = player("Yuji").getLocation();
        // Landing damage falls off with distance from Yuji over 10 blocks, 10 at the centre: a
        // frog 4 blocks away loses 10 * (10 - 4) / 10 = 6 and keeps 14.
        assertEquals(20 - 10 * (10 - center.distance(before)) / 10, inReach.getHealth(), 1e-9);
        assertTrue(inReach.getVelocity().getZ() > 0 && inReach.getLocation().getY() > 64);
        assertEquals(20, outOfReach.getHealth());
        // Blocks 4 below and 2 below at 3 to the side are cleared, while the block 5 below and the
        // one at (4, -1, 2) stay stone.
        assertEquals(Material.AIR, center.clone().add(0, -4, 0).getBlock().getType());
        assertEquals(Material.AIR, center.clone().add(3, -2, 0).getBlock().getType());
        assertEquals(Material.STONE, center.clone().add(0, -5, 0).getBlock().getType());
        assertEquals(Material.STONE, center.clone().add(4, -1, 2).getBlock().getType());
    }
}
