/*
 * Exercises the Limitless crystal's four abilities, Lapse Blue, Reversal Red, Hollow Purple and
 * Infinite Void, and the /infinity toggle. The lock messages at zero points ask for Grade 3, Grade
 * 2, Semi-Grade 1 and Grade 1 respectively. Helpers spawn zombies, read blocks, and set up Steve
 * at 500 points facing +x with a selection. They also read the item model of every armour stand
 * helmet, which is how the orbs show, and collect the action bars of four right clicks. Tests
 * check exact health, the caster credited as killer, blocks broken or restored, and effects on
 * movement and projectiles.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Infinity (crystal1) and /infinity, played as a Grade 1 player at the spawn facing +x. */
class InfinityTest extends ServerHarness {

    private LivingEntity spawn(double x, double y, double z) {
        run("spawn zombie " + x + " " + y + " " + z);
        // Relies on the new zombie being last in the entity list.
        return (LivingEntity) world().getEntities().getLast();
    }

    private Material block(int x, int y, int z) { return world().getBlockAt(x, y, z).getType(); }

    /** Steve at Grade 1 with the crystal, facing +x, after `rights` right clicks. */
    private void steve(int rights) {
        // 500 points is Grade 1, and yaw -90 faces +x.
        run("join Steve", "op Steve", "/grade set Steve 500", "Steve /givecrystal limitless", "Steve look -90 0");
        for (int i = 0; i < rights; i++) run("Steve right", "tick 5");
    }

    private List<String> helmets() {
        List<String> models = new ArrayList<>();
        for (ArmorStand s : world().getEntitiesByClass(ArmorStand.class)) {
            // Each orb is an armour stand wearing a helmet whose item model key names the orb.
            models.add(s.getEquipment().getHelmet().getItemMeta().getItemModel().getKey());
        }
        return models;
    }

    private List<String> cycle() {
        List<String> bars = new ArrayList<>();
        // Four clicks, one per ability, recording the action bar after each.
        for (int i = 0; i < 4; i++) {
            run("Steve right", "tick 5");
            bars.add(last("Steve", "actionbar"));
        }
        return bars;
    }

    @Test
    void rightClickCyclesTheAbilitiesLockedBelowTheirGradesAndASecondCastShowsTheCooldown() {
        run("join Steve", "op Steve", "Steve /givecrystal limitless");
        assertEquals(List.of("[LOCKED ABILITY: Grade 3 required]", "[LOCKED ABILITY: Grade 2 required]",
                "[LOCKED ABILITY: Semi-Grade 1 required]", "[LOCKED ABILITY: Grade 1 required]"), cycle());
        // A left click on a locked ability repeats the lock message.
        run("Steve left");
        assertEquals("[LOCKED ABILITY: Grade 1 required]", last("Steve", "actionbar"));

        run("tick 5", "/grade set Steve 150");
        assertEquals(List.of("[PROJECTILE] Blue Selected!", "[PROJECTILE] Red Selected!",
                "[LOCKED ABILITY: Semi-Grade 1 required]", "[LOCKED ABILITY: Grade 1 required]"), cycle());

        run("/grade set Steve 500");
        assertEquals(List.of("[PROJECTILE] Blue Selected!", "[PROJECTILE] Red Selected!",
                "[PROJECTILE] Hollow Purple Selected!", "[DOMAIN] Infinite Void Selected!"), cycle());
        // A fifth click wraps to Lapse Blue. After the cast the action bar shows its 17-second
        // cooldown, and a second attempt shows the shared ability cooldown.
        run("Steve right", "tick 5", "Steve left", "tick 5");
        assertEquals("Lapse Blue Cooldown: 17s", last("Steve", "actionbar"));
        run("Steve left");
        assertEquals("Ability Cooldown: 17s", last("Steve", "actionbar"));
    }

    @Test
    void lapseBluePullsAndDamagesForTheCasterAndBreaksBlocksButNotBedrock() {
        steve(1);
        run("block 3 63 1 bedrock");
        LivingEntity zombie = spawn(4.5, 64, 0.5);
        run("Steve left", "tick 2");
        // Health goes 20 → 15: Lapse Blue deals 5, credited to Steve.
        assertEquals(15, zombie.getHealth(), 1e-9);
        assertEquals(player("Steve"), zombie.getKiller());
        // The zombie is pulled upward and is still rising.
        assertTrue(zombie.getLocation().getY() > 64.1 && zombie.getVelocity().getY() > 0, zombie.getLocation().toString());
        // The block at 3, 63, 0 is broken, while the bedrock beside it stays.
        assertEquals(Material.AIR, block(3, 63, 0));
        assertEquals(Material.BEDROCK, block(3, 63, 1));
    }

    @Test
    void reversalRedReachesTheZombieAndExplodesOnTheLivingAroundButNotTheCaster() {
        steve(2);
        LivingEntity zombie = spawn(6.5, 64, 0.5), other = spawn(8.5, 64, 2.5);
        run("Steve left", "tick 4");
        // Both zombies, one ahead and one off the line of fire, lose 18 within 4 ticks.
        assertEquals(2, zombie.getHealth(), 1e-9);
        assertEquals(2, other.getHealth(), 1e-9);
        // Both are pushed away: along +x, and the one off the line also along +z.
        assertTrue(zombie.getVelocity().getX() > 0 && other.getVelocity().getX() > 0 && other.getVelocity().getZ() > 0);
        // Steve has taken no damage of any kind.
        assertNull(player("Steve").getLastDamageCause());
    }

    @Test
    void reversalRedIntoALapseBluePinnedAfterAKillChantsAndDealsEightyAtTheEnd() {
        steve(1);
        run("join Alex", "Alex move 20.5 64 40.5", "join Bob", "Bob move 60.5 64 0.5");
        LivingEntity prey = spawn(4.5, 64, 0.5), far = spawn(30.5, 64, -20.5);
        // The far zombie gets 100 health so the final blast can be measured.
        far.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
        far.setHealth(100);
        // Lapse Blue kills the close zombie within 110 ticks, and its orb stays pinned.
        run("Steve left", "tick 110");
        assertTrue(prey.isDead());
        // Steve selects Reversal Red, steps back behind the orb and casts into it; 200 ticks later
        // the far zombie is still untouched.
        run("Steve right", "tick 5", "Steve move -2.5 64 0.5", "Steve left", "tick 200");
        assertEquals(100, far.getHealth(), 1e-9);
        run("tick 10");
        // Alex at 20.5, 64, 40.5 hears the nine chant lines in order, while Bob at x 60.5 hears
        // none.
        assertEquals(List.of("chat: PHASE", "chat: TWILIGHT", "chat: EYES OF WISDOM", "chat: NINE ROPES",
                "chat: POLARIZED LIGHT", "chat: CROW AND DECLARATION", "chat: BETWEEN FRONT AND BACK",
                "chat: HOLLOW...", "chat: PURPLE"), player("Alex").received.stream().filter(r -> r.startsWith("chat")).toList());
        assertTrue(player("Bob").received.stream().noneMatch(r -> r.startsWith("chat")));
        // Ten ticks later the far zombie takes 80: 100 → 20.
        assertEquals(20, far.getHealth(), 1e-9);
    }

    @Test
    void hollowPurpleMergesTheTwoOrbsAndThePurpleOrbDamagesWhatItPasses() {
        steve(3);
        LivingEntity zombie = spawn(20.5, 64, 0.5);
        run("Steve left", "tick 30");
        // After 30 ticks both orbs exist, and 10 ticks later only the merged purple orb remains.
        assertEquals(List.of("lapse_blue", "reversal_red"), helmets());
        run("tick 10");
        assertEquals(List.of("hollow_purple"), helmets());
        run("tick 40");
        // The purple orb kills the zombie 20 blocks ahead, credited to Steve.
        assertTrue(zombie.isDead());
        assertEquals(player("Steve"), zombie.getKiller());
    }

    @Test
    void infiniteVoidBuildsTheDomeFreezesThoseInsideAndCollapsesRestoringBlocksAndMovement() {
        steve(4);
        // Alex stands inside, and the stone bricks at 3, 66, 3 are there to check restoration.
        run("join Alex", "Alex move 5.5 64 0.5", "block 3 66 3 stone_bricks", "Steve left", "tick 1");
        assertEquals("[DOMAIN] Charging Infinite Void...", last("Steve", "chat"));
        // When the charge starts, other players get the domain title naming the caster.
        assertEquals("DOMAIN EXPANSION /  - Steve", last("Alex", "title"));
        run("tick 100");
        assertEquals("[DOMAIN] Infinite Void Activated!", last("Steve", "chat"));
        // After 100 ticks the domain stands: wall 16 blocks out, top at y 80, light inside, and
        // the stone bricks replaced by light.
        assertEquals(List.of(Material.BLACK_CONCRETE, Material.BLACK_CONCRETE, Material.LIGHT, Material.LIGHT),
                List.of(block(16, 64, 0), block(0, 80, 0), block(0, 70, 0), block(3, 66, 3)));
        Player alex = player("Alex");
        // Alex is frozen with walk speed 0 and has blindness, slowness and weakness.
        assertEquals(0, alex.getWalkSpeed());
        for (PotionEffectType t : List.of(PotionEffectType.BLINDNESS, PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS)) {
            assertTrue(alex.hasPotionEffect(t), t.getName());
        }
        // After 300 more ticks the domain has collapsed. Walk speed 0.2 and the movement attribute
        // 0.1 are back, the effects are gone, and every checked block is restored.
        run("tick 300");
        assertEquals(0.2f, alex.getWalkSpeed());
        assertEquals(0.1, alex.getAttribute(Attribute.MOVEMENT_SPEED).getValue(), 1e-9);
        assertTrue(alex.getActivePotionEffects().isEmpty());
        assertEquals(List.of(Material.AIR, Material.AIR, Material.AIR, Material.STONE_BRICKS),
                List.of(block(16, 64, 0), block(0, 80, 0), block(0, 70, 0), block(3, 66, 3)));
    }

    @Test
    void damageDuringTheChargeInterruptsInfiniteVoid() {
        steve(4);
        run("join Alex", "Steve left", "tick 10");
        assertEquals(0, player("Steve").getWalkSpeed());
        // Alex's hit interrupts the charge and gives Steve his walk speed back.
        run("Alex hit Steve", "tick 1");
        assertEquals("[DOMAIN] Infinite Void was interrupted!", last("Steve", "chat"));
        assertEquals(0.2f, player("Steve").getWalkSpeed());
        // Thirty ticks later there is no newer message and no dome.
        run("tick 30");
        assertEquals("[DOMAIN] Infinite Void was interrupted!", last("Steve", "chat"));
        assertEquals(Material.AIR, block(0, 64, 0));
    }

    @Test
    void infinityCommandCancelsHitsPushesMobsAndFreezesProjectilesButNotTheSpearOrHeavenlyRestriction() {
        // The console and non-op Steve are refused; the permission or op allows the toggle.
        run("join Steve", "join Alex", "Alex move 5.5 64 0.5", "/infinity", "Steve /infinity");
        assertTrue(out().contains("Only players can use this."));
        assertEquals("You cannot use this command.", last("Steve", "chat"));
        player("Alex").addPermission("sorcery.infinity");
        run("Alex /infinity");
        assertEquals("Infinity ENABLED", last("Alex", "chat"));
        run("op Steve", "Steve /infinity");
        assertEquals("Infinity ENABLED", last("Steve", "chat"));
        Player steve = player("Steve");

        // One zombie stands on Steve and another 1.5 blocks away along +z; within one tick the
        // near one is pushed further along +z.
        spawn(0.5, 64, 0.5);
        LivingEntity near = spawn(0.5, 64, 2);
        run("tick 1");
        assertTrue(near.getVelocity().getZ() > 0 && near.getLocation().getZ() > 2);
        // After 45 ticks with a zombie beside him, Steve is still at full health.
        run("tick 45");
        assertEquals(20, steve.getHealth(), 1e-9);

        // Alex turns his own Infinity off, then fires a Reserve Ball at Steve while facing -x.
        run("Alex /infinity", "Steve /givecrystal jackpot Alex", "/grade set Alex 150", "Alex look 90 0", "Alex right", "tick 5", "Alex right", "tick 5", "Alex left", "tick 6");
        Entity ball = world().getEntitiesByClass(Snowball.class).iterator().next();
        var at = ball.getLocation();
        run("tick 10");
        // The ball has stopped within 2 blocks of Steve and stays put with zero velocity for 10
        // ticks.
        assertTrue(ball.isValid() && ball.getVelocity().isZero() && ball.getLocation().equals(at));
        assertTrue(at.distance(steve.getLocation()) <= 2);

        run("Alex hit Steve");
        assertEquals(20, steve.getHealth(), 1e-9);
        // A hit holding the Spear of Heaven lands for 1.
        run("Steve /givecrystal spear_of_heaven Alex", "Alex slot 1", "Alex hit Steve");
        assertEquals(19, steve.getHealth(), 1e-9);
        // With Base Restriction active and slot 3 selected, Alex hits through Infinity for 1.4: 19
        // − 1.4.
        run("Steve /givecrystal heavenly_restriction Alex", "Alex slot 2", "tick 5", "Alex right", "tick 5", "Alex left",
                "Alex slot 3", "tick 12", "Alex hit Steve");
        assertEquals(19 - 1.4, steve.getHealth(), 1e-9);

        // With Infinity off, Steve takes further damage within 25 ticks.
        run("Steve /infinity", "tick 25");
        assertEquals("Infinity DISABLED", last("Steve", "chat"));
        assertFalse(steve.getHealth() >= 19 - 1.4);
    }

    @Test
    void turningInfinityOffGivesTheHeldProjectilesGravityBack() {
        run("join Steve", "join Alex", "op Steve", "Alex move 6.5 64 0.5", "Steve /infinity", "Steve /givecrystal jackpot Alex",
                "/grade set Alex 150", "Alex look 90 0", "Alex right", "tick 5", "Alex right", "tick 5", "Alex left", "tick 10");
        Entity ball = world().getEntitiesByClass(Snowball.class).iterator().next();
        // A held projectile has its gravity turned off.
        assertFalse(ball.hasGravity());
        run("Steve /infinity", "tick 20");
        // Turning Infinity off gives gravity back, and the ball falls below y 64.5 within 20
        // ticks.
        assertTrue(ball.hasGravity() && ball.getLocation().getY() < 64.5);
    }

    @Test
    void infinityIsBackAfterARejoinAndAThrownInvertedSpearStillHits() {
        // Infinity stays on across a quit and rejoin: the zombie is still pushed.
        run("join Steve", "op Steve", "Steve /infinity", "quit Steve", "tick 2", "join Steve");
        LivingEntity near = spawn(0.5, 64, 2);
        run("tick 1");
        assertTrue(near.getVelocity().getZ() > 0);

        run("Steve /givecrystal spear_of_heaven");
        // A snowball carrying the Spear of Heaven item counts as the spear, so its 3 damage lands:
        // 20 → 17.
        Snowball spear = world().spawn(new Location(world(), 5.5, 70, 0.5), Snowball.class);
        spear.setItem(player("Steve").getInventory().getItem(0));
        player("Steve").damage(3, spear);
        assertEquals(17, player("Steve").getHealth(), 1e-9);
    }

    @Test
    void aWindupEndingBesideADomainStopsAndACasterLeavingGivesTheMobsTheirAiBack() {
        steve(4);
        // Alex is also Grade 1 with Limitless, 3 blocks from Steve, and a frog stands nearby.
        run("join Alex", "/grade set Alex 500", "/givecrystal limitless Alex", "Alex move 3.5 64 0.5", "spawn frog 6.5 64 0.5");
        LivingEntity frog = (LivingEntity) world().getEntities().getLast();
        for (int i = 0; i < 4; i++) run("Alex right", "tick 5");
        // Alex casts Infinite Void first, and 40 ticks later Steve starts his own charge beside
        // that domain.
        run("Alex left", "tick 40", "Steve left", "tick 60");
        // Steve's charge reaches 100% but goes no higher.
        assertTrue(player("Steve").received.contains("actionbar: Charging Infinite Void: 100%"));
        assertFalse(player("Steve").received.contains("actionbar: Charging Infinite Void: 103%"));
        // The frog inside Alex's domain has its AI off, and after Alex quits the AI is back within
        // 3 ticks.
        assertFalse(frog.hasAI());
        run("quit Alex", "tick 3");
        assertTrue(frog.hasAI());
    }
}
