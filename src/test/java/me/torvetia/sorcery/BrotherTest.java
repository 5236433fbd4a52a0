/*
 * Each test drives the Brother crystal through the ServerHarness script: it joins a creative
 * caster, sets their points, gives the boogie_woogie crystal, cycles the selected ability with
 * right clicks, then fires with left clicks and runs ticks before checking health, positions,
 * action-bar text and potion effects. The caster and select helpers carry the shared setup, so a
 * test only states where the caster stands, how many points they hold and which ability is
 * selected.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Brother (crystal7): Boogie Woogie, Sweeping Kick, Heavy Force and Unreal Flashback, which runs with no rig. */
class BrotherTest extends ServerHarness {

    /** A player in creative (mobs leave them be) at x, with the points given, the crystal, and ability n selected. */
    private void caster(String name, double x, int points, int ability) {
        // Script lines starting with a slash run from the console, so the caster gets points and
        // the crystal without being op.
        run("join " + name, "gamemode " + name + " creative", name + " move " + x + " 64 0.5", "/grade set " + name + " " + points,
                "/givecrystal boogie_woogie " + name);
        select(name, ability);
    }

    /**
     * Each right click is followed by 5 ticks because clicks closer than 200 ms, which is 4 ticks,
     * count only once.
     */
    private void select(String name, int times) { for (int i = 0; i < times; i++) run(name + " right", "tick 5"); }

    /**
     * Only x and z are joined, as in "5.5 0.5", so position checks ignore height.
     */
    private static String at(Entity e) { return e.getLocation().getX() + " " + e.getLocation().getZ(); }

    @Test
    void boogieWoogieSwapsTwoTargetsOrTheCasterWithOne() {
        caster("Steve", 0.5, 25, 1);
        // zombie takes x, z and health, so a stands 5 blocks along +z from the caster and b 5
        // blocks along +x.
        LivingEntity a = zombie(0.5, 5.5, 20), b = zombie(5.5, 0.5, 20);
        // Yaw 90 faces -x, where nothing stands, so the first click finds no target; yaw 0 then
        // faces a and locks it.
        run("Steve look 90 0", "Steve left", "tick 5");
        assertEquals("No target in front!", last("Steve", "actionbar"));
        run("Steve look 0 0", "Steve left", "tick 5");
        assertEquals("Target locked... click air or target to swap yourself!", last("Steve", "actionbar"));
        assertTrue(a.hasPotionEffect(PotionEffectType.GLOWING));
        // With a locked, facing b at yaw -90 and clicking swaps the two, so a takes b's spot and b
        // takes a's.
        run("Steve look -90 0", "Steve left");
        assertEquals("5.5 0.5", at(a));
        assertEquals("0.5 5.5", at(b));
        // Yaw 0 now faces b; it is locked, and 21 ticks later, with no further click, the caster
        // and b have traded places.
        run("tick 25", "Steve look 0 0", "Steve left", "tick 21");
        assertEquals("0.5 5.5", at(player("Steve")));
        assertEquals("0.5 0.5", at(b));
    }

    @Test
    void sweepingKickHitsOnceOrBeatsDownUnderUnrealFlashback() {
        caster("Steve", 0.5, 150, 2);
        LivingEntity kicked = zombie(0.5, 2, 100);
        // The left click readies the kick and the hit lands it; 100 to 70 is 30 damage, and z past
        // 3 shows a push away from the caster at z 0.5.
        run("Steve left", "tick 5", "Steve hit " + kicked.getEntityId(), "tick 3");
        assertEquals(70, kicked.getHealth(), 1e-9);
        assertTrue(kicked.getLocation().getZ() > 3, at(kicked));

        caster("Alex", 20.5, 500, 4);
        LivingEntity beaten = zombie(20.5, 2, 100);
        run("Alex left", "tick 5");
        // From Unreal Flashback, two more right clicks bring the selection round to Sweeping Kick.
        select("Alex", 2);
        run("Alex left", "tick 5", "Alex hit " + beaten.getEntityId());
        // Under Unreal Flashback the hit deals nothing at once; the damage lands over the
        // following ticks.
        assertEquals(100, beaten.getHealth(), 1e-9);
        run("tick 15");
        assertEquals(75, beaten.getHealth(), 1e-9);
        run("tick 20");
        // 100 - 10 * 5 - 20 leaves 30 health, 45 below the check before.
        assertEquals(100 - 10 * 5 - 20, beaten.getHealth(), 1e-9);
    }

    @Test
    void heavyForceBlastsTheConeOrSlamsUnderUnrealFlashback() {
        caster("Steve", 0.5, 300, 3);
        LivingEntity ahead = zombie(0.5, 4, 100), behind = zombie(0.5, -4, 100);
        world().getBlockAt(0, 65, 6).setType(Material.STONE);
        // The zombie ahead loses 25 and the one 4 blocks behind none, and the stone 6 blocks
        // ahead, one block above the caster's feet, is broken.
        run("Steve left");
        assertEquals(75, ahead.getHealth(), 1e-9);
        assertEquals(100, behind.getHealth(), 1e-9);
        assertEquals(Material.AIR, world().getBlockAt(0, 65, 6).getType());

        caster("Alex", 20.5, 500, 4);
        LivingEntity slammed = zombie(20.5, 4, 100);
        run("Alex left", "tick 5");
        select("Alex", 3);
        run("Alex left", "tick 15");
        assertEquals(75, slammed.getHealth(), 1e-9);
        // A y above 66 means the zombie has been lifted at least two blocks from 64; 15 ticks
        // later the slam takes 30 more.
        assertTrue(slammed.getLocation().getY() > 66, at(slammed));
        run("tick 15");
        assertEquals(45, slammed.getHealth(), 1e-9);
    }

    @Test
    void unrealFlashbackRunsItsDurationWithoutARig() throws Exception {
        // The config text is swapped so the flashback lasts 40 ticks instead of 2400.
        restartWith("durationTicks: 2400", "durationTicks: 40");
        caster("Steve", 0.5, 500, 4);
        run("Steve left", "tick 1");
        // The rig's summon command fails as unknown, yet the ability goes on: no entity carries
        // the sorcery_managed tag and the caster is blinded.
        assertTrue(out().contains("Unknown command: execute positioned -1.000 64.100 0.500 run function animated_java:takada/summon"), out());
        assertTrue(world().getEntities().stream().noneMatch(e -> e.getScoreboardTags().contains("sorcery_managed")));
        assertTrue(player("Steve").hasPotionEffect(PotionEffectType.BLINDNESS));
        // Over after 40 ticks: the next Sweeping Kick is the plain one.
        run("tick 45");
        select("Steve", 2);
        LivingEntity kicked = zombie(0.5, 2, 100);
        run("Steve left", "tick 5", "Steve hit " + kicked.getEntityId(), "tick 40");
        // 70 is the plain kick's 30 damage from the sweeping kick test, even with 40 ticks run
        // after the hit.
        assertEquals(70, kicked.getHealth(), 1e-9);
    }
}
