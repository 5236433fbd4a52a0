/*
 * Tests the Heavenly Restriction crystal's three abilities, chosen by one, two or three right
 * clicks at enough points. The caster helper builds Steve with a selection, and the effect helper
 * turns a potion effect into "amplifier duration", where a duration of -1 means infinite. Base
 * Restriction toggles infinite effects on left clicks and ends on death. Heavenly Overdrive and
 * Heaven's Call each run a timed state, during which further left clicks are refused with a mutual
 * exclusivity message.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * Heavenly Restriction (crystal8): Base Restriction, Heavenly Overdrive, Heaven's Call, and the mutual exclusivity
 * line while one of the last two runs. (HandlersOnceTest checks the melee multiplier.)
 */
class HeavenlyRestrictionTest extends ServerHarness {

    /** Steve at the points given, holding the crystal, with ability n selected. */
    private Player caster(int points, int ability) {
        run("join Steve", "/grade set Steve " + points, "/givecrystal heavenly_restriction Steve");
        for (int i = 0; i < ability; i++) run("Steve right", "tick 5");
        return player("Steve");
    }

    private static String effect(Player p, PotionEffectType type) {
        PotionEffect e = p.getPotionEffect(type);
        // Returns null for a missing effect, otherwise for example "2 -1" for amplifier 2 with
        // infinite duration.
        return e == null ? null : e.getAmplifier() + " " + e.getDuration();
    }

    @Test
    void baseRestrictionTogglesItsEffects() {
        Player steve = caster(25, 1);
        run("gamemode Steve creative", "Steve left", "tick 1");
        assertEquals("[Restriction] Heavenly physical restrictions applied.", last("Steve", "chat"));
        // Base Restriction gives Speed III, Jump Boost III and Night Vision, each infinite.
        assertEquals("2 -1", effect(steve, PotionEffectType.SPEED));
        assertEquals("2 -1", effect(steve, PotionEffectType.JUMP_BOOST));
        assertEquals("0 -1", effect(steve, PotionEffectType.NIGHT_VISION));
        // Forty ticks pass before the second left click lifts it.
        run("tick 40", "Steve left", "tick 5");
        assertEquals("[Restriction] Physical restrictions lifted.", last("Steve", "chat"));
        // Afterwards at most regeneration remains; allMatch also passes with no effects at all.
        assertTrue(steve.getActivePotionEffects().stream().allMatch(e -> e.getType() == PotionEffectType.REGENERATION));
        run("spawn zombie 0.5 64 2");
        LivingEntity zombie = (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
        run("Steve hit " + zombie.getEntityId());
        assertEquals(19, zombie.getHealth(), 1e-9);
    }

    @Test
    void deathEndsTheBaseRestriction() {
        Player steve = caster(25, 1);
        run("Steve left", "tick 1");
        steve.damage(1000);
        LivingEntity zombie = zombie(0.5, 2, 20);
        run("tick 5", "Steve hit " + zombie.getEntityId());
        // After death the 1.4 multiplier is gone, so 20 → 19.
        assertEquals(19, zombie.getHealth(), 1e-9, "no multiplier after the effects are gone");
        // Given the crystal again and 40 ticks later, the ability activates anew, so the death
        // left it usable.
        run("/givecrystal heavenly_restriction Steve", "tick 40", "Steve left", "tick 1");
        assertEquals("[Restriction] Heavenly physical restrictions applied.", last("Steve", "chat"));
    }

    @Test
    void heavenlyOverdriveBuffsForTwentySecondsAndLocksTheOthers() {
        Player steve = caster(150, 2);
        run("Steve left", "tick 1");
        assertEquals("[OVERDRIVE] Your physical engine surges past mortal limitations!", last("Steve", "chat"));
        // One tick after the cast the durations read 399, from 400 ticks or 20 seconds.
        assertEquals("5 399", effect(steve, PotionEffectType.SPEED));
        assertEquals("5 399", effect(steve, PotionEffectType.JUMP_BOOST));
        assertEquals("2 399", effect(steve, PotionEffectType.STRENGTH));
        assertEquals("4 399", effect(steve, PotionEffectType.ABSORPTION));
        // A left click four ticks later is refused.
        run("tick 4", "Steve left");
        assertEquals("[MUTUAL EXCLUSIVITY] Your body cannot cycle systems while Overdrive is active!", last("Steve", "chat"));
        // At 400 ticks after the cast the end message has not arrived; by 405 it has, and the
        // overdrive effects are gone.
        run("tick 395");
        assertEquals("[MUTUAL EXCLUSIVITY] Your body cannot cycle systems while Overdrive is active!", last("Steve", "chat"));
        run("tick 5");
        assertEquals("[Overdrive Ended] Your body begins cooling down.", last("Steve", "chat"));
        assertTrue(steve.getActivePotionEffects().stream().allMatch(e -> e.getType() == PotionEffectType.REGENERATION));
    }

    @Test
    void heavensCallCancelsAllDamageForTenSeconds() {
        Player steve = caster(300, 3);
        run("join Alex", "Steve left", "tick 1", "Alex hit Steve");
        assertEquals("[HEAVEN'S CALL] You have received 10 seconds of invincibility!", last("Steve", "chat"));
        // Alex's hit is cancelled, so health stays 20.
        assertEquals(20, steve.getHealth(), 1e-9);
        run("tick 4", "Steve left");
        assertEquals("[MUTUAL EXCLUSIVITY] Your biological pathways are completely sealed within Heaven's Call limits!", last("Steve", "chat"));
        // At 155 ticks after the cast a hit is still cancelled. At 205, past the 200 ticks of ten
        // seconds, it lands for 1 and the end message follows.
        run("tick 150", "Alex hit Steve");
        assertEquals(20, steve.getHealth(), 1e-9);
        run("tick 50", "Alex hit Steve");
        assertEquals("[Heaven's Call Ended] Your body returns to mortal bounds.", last("Steve", "chat"));
        assertEquals(19, steve.getHealth(), 1e-9);
    }
}
