/*
 * Drives a simulated server through scripted command lines to check the three Justice Gavel
 * abilities: a held buff that needs a grade, a stun that strengthens the next hit, and an area
 * blast with distance falloff. Each test first calls gavel, which joins Gus, sets his points,
 * grants the crystal, puts him on slot 1 facing +x and cycles abilities with right clicks. The
 * tests then spawn mobs at fixed coordinates and assert on health, potion effects, AI state,
 * blocks, listener count and the chat and actionbar messages.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The Justice Gavel (judgementgavel), held in slot 1: Light Weapon, Justice Served, Final Judgement. */
class JusticeGavelTest extends ServerHarness {

    private Material block(int x, int y, int z) { return server.getWorlds().getFirst().getBlockAt(x, y, z).getType(); }

    /**
     * Relies on the mob just spawned by the console line being the last entry in the first world's
     * entity list.
     */
    private LivingEntity spawn(String line) {
        run(line);
        return (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
    }

    /** Gus gets the gavel from the Lawyer's slot 1 and holds it, looking along +x, after that many right clicks. */
    private void gavel(int points, int rightClicks) {
        // The right click, then a left click with the crystal, grants the gavel into slot 1; yaw
        // -90 makes Gus face +x, where the tests place their mobs.
        run("join Gus", "/grade set Gus " + points, "/givecrystal judgement Gus", "Gus right", "tick 5", "Gus left",
                "tick 5", "Gus slot 1", "Gus look -90 0");
        // Judging by the actionbar assertions, one click selects Light Weapon, two select Justice
        // Served and three select Final Judgement.
        for (int i = 0; i < rightClicks; i++) run("Gus right", "tick 5");
    }

    @Test
    void lightWeaponGivesSpeedAndHasteWhileHeldFromGradeThree() {
        gavel(0, 1);
        assertEquals("[LOCKED ABILITY: Grade 3 required]", last("Gus", "actionbar"));
        run("tick 12");
        assertFalse(player("Gus").hasPotionEffect(PotionEffectType.SPEED));

        // 25 points reach grade 3; an amplifier of 1 is effect level II.
        run("/grade set Gus 25", "tick 12");
        Player gus = player("Gus");
        assertEquals(1, gus.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(1, gus.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        // After he leaves the gavel's slot, 45 ticks are enough for both effects to be gone.
        run("Gus slot 0", "tick 45");
        assertFalse(gus.hasPotionEffect(PotionEffectType.SPEED) || gus.hasPotionEffect(PotionEffectType.HASTE));
    }

    @Test
    void justiceServedStunsTheTargetAndTheNextHitDealsOneAndAHalf() {
        gavel(150, 2);
        assertEquals("[MELEE] Justice Served Selected!", last("Gus", "actionbar"));
        run("Gus left", "tick 5");
        assertNotEquals("[Justice Served Activated]", last("Gus", "chat"), "nothing within 5 blocks");

        // The zombie stands 3 blocks ahead, inside the 5 block reach; it loses its AI while
        // stunned.
        Mob zombie = (Mob) spawn("spawn zombie 3.5 64 0.5");
        run("Gus left");
        assertEquals("[Justice Served Activated]", last("Gus", "chat"));
        assertFalse(zombie.hasAI(), "stunned");
        run("tick 5", "Gus hit " + zombie.getEntityId());
        // The zombie starts at 20 health, so 18.5 means the hit dealt 1.5, and that hit ends the
        // stun.
        assertEquals(18.5, zombie.getHealth(), 1e-9);
        assertTrue(zombie.hasAI());
    }

    @Test
    void justiceServedThatWearsOffLeavesNoListenerBehind() throws Exception {
        gavel(150, 2);
        // The listener count is taken before the stun, so an equal count 101 ticks later shows the
        // expired stun removed its listener.
        int handlers = handlers();
        Mob zombie = (Mob) spawn("spawn zombie 3.5 64 0.5");
        run("Gus left", "tick 101");
        assertTrue(zombie.hasAI(), "the stun wore off");
        assertEquals(handlers, handlers());
    }

    @Test
    void finalJudgementBlastsTheLivingWithinTwentyWithFalloff() {
        gavel(300, 3);
        assertEquals("[EXPLOSIVE] Final Judgement Selected!", last("Gus", "actionbar"));
        LivingEntity target = spawn("spawn zombie 3.5 64 0.5");
        // The blast centres on the zombie at x 3.5: the near husk is 15 blocks from it and takes
        // 40 × (1 − 15/20) = 10, while the far husk is 22 away, past 20, and keeps 20.
        LivingEntity near = spawn("spawn husk 18.5 64 0.5");
        LivingEntity far = spawn("spawn husk 25.5 64 0.5");
        run("Gus left");
        assertEquals("[Final Judgement Activated]", last("Gus", "chat"));
        assertTrue(target.isDead(), "40 at the centre");
        assertEquals(20 - 40 * (1 - 15 / 20.0), near.getHealth(), 1e-9);
        assertEquals(20, far.getHealth(), 1e-9);
        Player gus = player("Gus");
        assertEquals(20, gus.getHealth(), 1e-9, "the caster is spared");
        assertEquals(10, gus.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
        assertEquals(2, gus.getVelocity().getY(), 1e-9);
        // The crater reaches down to y 60 under the target but leaves y 59 as stone.
        assertEquals(Material.AIR, block(3, 60, 0));
        assertEquals(Material.STONE, block(3, 59, 0));
    }
}
