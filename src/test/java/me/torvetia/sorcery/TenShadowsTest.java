/*
 * Checks the four Ten Shadows summons by selecting a slot, left-clicking, running ticks and
 * reading entities, health, targets and received lines. The helpers spawn through the console and
 * take the newest entity of the first world. Two counts are read by reflection before a summon and
 * compared after it ends: registered event handlers and live repeating tasks. This shows no
 * listener or timer is left behind. The Warden cases hinge on PersistentPlayerList: a caster not
 * saved is attacked, while a saved one gets the Warden as a pet led by a husk.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.torvetia.sorcery.Utils.Utilities;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Husk;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.Test;

/** Ten Shadows (crystal6): Divine Dogs, Nue, Toad, Warden (hostile, or a pet led by WardenHandler). */
class TenShadowsTest extends ServerHarness {
    /**
     * Received lines are filtered down to these five and compared as a list, so each must arrive
     * once and in this order, whatever other chat falls between them.
     */
    private static final List<String> CHANT = List.of("chat: Sacred Treasure swing and ring, ring",
            "chat: With this treasure, I summon...", "chat: Eight-Handled Sword...",
            "chat: Divergent Sila Divine General...", "chat: Warden.");

    /** The player at the points given, holding the crystal with the slot selected (right clicks 5 ticks apart). */
    private Player caster(String name, int points, int slot) {
        // The grade is set before the crystal is given, and slot counts the right clicks from the
        // first selection.
        run("join " + name, "op " + name, "/grade set " + name + " " + points, name + " /givecrystal ten_shadows");
        for (int i = 0; i < slot; i++) run(name + " right", "tick 5");
        return player(name);
    }

    private LivingEntity spawn(String type, double x, double z) {
        run("spawn " + type + " " + x + " 64 " + z);
        // The newest entity of the first world is the one just spawned.
        return (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
    }

    private <T extends Entity> List<T> all(Class<T> type) {
        // A copy, so entities added or removed on later ticks leave the list the test holds
        // unchanged.
        return List.copyOf(server.getWorlds().getFirst().getEntitiesByClass(type));
    }

    private static Entity damager(Entity e) {
        // The entity behind the last damage, or null when the last damage came from no entity.
        return e.getLastDamageCause() instanceof EntityDamageByEntityEvent by ? by.getDamager() : null;
    }

    /** The repeating tasks still scheduled. */
    private int timers() throws ReflectiveOperationException {
        // Counts tasks in the scheduler's private tasks list whose period is above zero and that
        // are not cancelled.
        int n = 0;
        for (Object t : (List<?>) field(BukkitScheduler.class, server.getScheduler(), "tasks"))
            if ((long) field(BukkitScheduler.Task.class, t, "period") > 0 && !((BukkitScheduler.Task) t).isCancelled()) n++;
        return n;
    }

    @Test
    void divineDogsAreTwoTamedWolvesGoingForTheNearestHostileForAMinute() throws Exception {
        Player megumi = caster("Megumi", 25, 1);
        LivingEntity near = spawn("zombie", 6, 6), far = spawn("zombie", 12, 12);
        // Taken after the zombies spawn and before the summon, so anything extra left once the
        // dogs vanish shows up in the counts.
        int handlers = handlers(), timers = timers();
        run("Megumi left", "tick 10");
        List<Wolf> dogs = all(Wolf.class);
        assertEquals(2, dogs.size());
        for (Wolf dog : dogs) {
            assertTrue(dog.isTamed());
            assertSame(megumi, dog.getOwner());
            // Both dogs have 80 max health, start at 50, deal 16 damage, and go for the zombie at
            // (6, 6), the closer one.
            assertEquals(80, dog.getMaxHealth());
            assertEquals(50, dog.getHealth());
            assertEquals(16, dog.getAttribute(Attribute.ATTACK_DAMAGE).getValue());
            assertSame(near, dog.getTarget());
        }
        run("tick 60");
        assertTrue(near.isDead());
        // Once the near zombie dies, both dogs retarget the far one.
        for (Wolf dog : dogs) assertSame(far, dog.getTarget());
        // From the click, 10 + 60 + 1129 = 1199 ticks keep both dogs, and tick 1200, one minute at
        // 20 ticks a second, removes them.
        run("tick 1129");
        assertEquals(2, all(Wolf.class).size());
        run("tick 1");
        assertEquals(0, all(Wolf.class).size());
        assertEquals("[Divine Dogs disappeared]", last("Megumi", "chat"));
        // Gone with the dogs: their listeners and retargeting timers (the cooldown bar ends too).
        run("tick 40");
        // The 40 extra ticks let the cooldown bar finish before the counts are compared.
        assertEquals(handlers, handlers());
        assertEquals(timers, timers());
    }

    @Test
    void nueHitsTheTargetThenStrikesIt() {
        caster("Megumi", 150, 2);
        LivingEntity target = spawn("zombie", 0.5, 20);
        target.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100);
        run("Megumi left");
        assertEquals("[Nue summoned]", last("Megumi", "chat"));
        // The hit takes 6 at once (100 to 94), and 30 ticks later the strike takes 25 more,
        // credited to the caster.
        assertEquals(94, target.getHealth());
        run("tick 30");
        assertEquals(69, target.getHealth());
        assertSame(player("Megumi"), damager(target));
    }

    @Test
    void toadPullsTheTargetToTheCaster() {
        Player megumi = caster("Megumi", 300, 3);
        LivingEntity target = spawn("zombie", 0.5, 25);
        run("Megumi left");
        assertEquals("[Toad Activated]", last("Megumi", "chat"));
        // Toad leaves the zombie at 10 of its 20 health and spawns one frog; 15 ticks later the
        // zombie is within a block of the caster and the frog is gone.
        assertEquals(10, target.getHealth());
        assertEquals(1, all(Frog.class).size());
        run("tick 15");
        assertTrue(target.getLocation().distance(megumi.getLocation()) <= 1);
        assertEquals(0, all(Frog.class).size());
    }

    @Test
    void wardenTurnsOnAPlayerWhoNeverKilledItAndKillingItSavesHim() {
        Player yorozu = caster("Yorozu", 500, 4);
        LivingEntity bystander = spawn("zombie", 5, 5);
        // Full health first, so the later drop of at least 25 is the Warden's.
        yorozu.setHealth(yorozu.getMaxHealth());
        run("Yorozu left", "tick 1");
        Warden warden = all(Warden.class).getFirst();
        // During the chant the Warden and the nearby zombie have no AI, and the caster is
        // invulnerable and slowed.
        assertFalse(warden.hasAI() || bystander.hasAI());
        assertTrue(yorozu.isInvulnerable() && yorozu.hasPotionEffect(PotionEffectType.SLOWNESS));
        run("tick 200");
        assertEquals(CHANT, yorozu.received.stream().filter(CHANT::contains).toList());
        assertTrue(warden.hasAI() && bystander.hasAI());
        assertSame(yorozu, warden.getTarget());
        assertTrue(yorozu.getHealth() <= yorozu.getMaxHealth() - 25, "health " + yorozu.getHealth());
        assertSame(warden, damager(yorozu));
        assertEquals(Material.STICK, warden.getEquipment().getChestplate().getType());

        // Health 1, so one hit kills; Yorozu switches to hotbar slot 5 and hits the Warden by its
        // entity id.
        warden.setHealth(1);
        run("Yorozu slot 5", "Yorozu hit " + warden.getEntityId());
        assertTrue(warden.isDead());
        assertEquals("You have killed Warden! He is no longer going to attack you.", last("Yorozu", "chat"));
        // The kill saves the caster's UUID, the condition the next test sets directly.
        assertTrue(Utilities.PersistentPlayerList.isSaved(yorozu.getUniqueId()));
    }

    @Test
    void forASavedPlayerTheWardenIsAPetCarriedByTheHuskForAMinute() throws Exception {
        Player fushiguro = caster("Fushiguro", 500, 4);
        // Saved before the summon, so the Warden comes as a pet.
        Utilities.PersistentPlayerList.add(fushiguro.getUniqueId());
        double health = fushiguro.getHealth();
        int handlers = handlers();
        // 200 ticks of chant plus one more.
        run("Fushiguro left", "tick 201");
        Warden warden = all(Warden.class).getFirst();
        Husk husk = all(Husk.class).getFirst();
        assertFalse(warden.hasAI());
        assertTrue(husk.isInvisible() && husk.isInvulnerable() && husk.isBaby());
        assertEquals(health, fushiguro.getHealth());

        // After the owner moves 12 blocks, the husk follows to within 4.5 blocks of him and keeps
        // the Warden within a block of itself.
        run("Fushiguro move 12 64 0.5", "tick 30");
        assertTrue(husk.getLocation().distance(fushiguro.getLocation()) <= 4.5);
        assertTrue(husk.getLocation().distance(warden.getLocation()) < 1);

        // A hostile mob near the owner: the husk goes for it and the warden strikes in its place.
        LivingEntity zombie = spawn("zombie", 16, 6);
        // The zombie at (16, 6) is near the owner at x 12; the Warden gets the kill while the
        // owner loses no health.
        run("tick 40");
        assertTrue(zombie.isDead());
        assertSame(warden, damager(zombie));
        assertEquals(health, fushiguro.getHealth());

        // 30 + 40 + 1129 = 1199 ticks after the chant keep both; tick 1200 removes the Warden and
        // the husk goes one tick later.
        run("tick 1129");
        assertTrue(warden.isValid() && husk.isValid());
        run("tick 1");
        assertFalse(warden.isValid());
        assertEquals("[Warden despawned]", last("Fushiguro", "chat"));
        run("tick 1");
        assertFalse(husk.isValid());
        assertEquals(handlers, handlers(), "the husk's redirect listener is gone with it");
    }
}
