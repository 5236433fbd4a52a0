/*
 * Checks the four Malevolent Shrine abilities, each at the grade it needs, together with the lock
 * and cooldown messages. The caster helper joins Steve in creative mode, sets his points, grants
 * the crystal and right-clicks once per ability to select it. The stands helper finds the armour
 * stands whose helmet or offhand item carries a given model, which lets the tests see when blades,
 * the furnace, the explosion and the shrine appear and disappear. The tests place zombies with set
 * health at known spots and compare their health, their position, nearby blocks, the sounds Steve
 * hears and the titles other players see.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Malevolent Shrine (crystal2): Dismantle, Cleave, Divine Flame and the domain, each at the grade it needs. */
class MalevolentShrineTest extends ServerHarness {

    /** Steve in creative (mobs leave him be) at the points given, holding the crystal, with ability n selected. */
    private void caster(int points, int ability) {
        run("join Steve", "gamemode Steve creative", "/grade set Steve " + points, "/givecrystal malevolent_shrine Steve");
        // Each right click, 5 ticks apart, moves the selection forward by one ability.
        for (int i = 0; i < ability; i++) run("Steve right", "tick 5");
    }

    /** The armour stands wearing or holding the item model. */
    private List<ArmorStand> stands(String model) {
        // Both the helmet and the offhand item are checked; items without meta or without a model
        // are skipped, and only the model key is compared.
        return world().getEntitiesByClass(ArmorStand.class).stream().filter(a -> List.of(a.getEquipment().getHelmet(),
                a.getEquipment().getItemInOffHand()).stream().anyMatch(i -> i.hasItemMeta()
                && i.getItemMeta().getItemModel() != null && i.getItemMeta().getItemModel().getKey().equals(model))).toList();
    }

    @Test
    void dismantleCutsTheLivingAndTheBlocksAtItsLevel() {
        caster(25, 1);
        LivingEntity zombie = zombie(3.5, 10, 100);
        // Two stacked stone blocks test the cutting height: the blade removes the one at y 65 and
        // leaves the one at y 66.
        world().getBlockAt(0, 65, 12).setType(Material.STONE);
        world().getBlockAt(0, 66, 12).setType(Material.STONE);
        run("Steve left", "tick 2");
        assertEquals("[Dismantle Activated]", last("Steve", "chat"));
        assertEquals(1, stands("blade").size());
        run("tick 20");
        // The zombie starts at 100 health, so 70 means Dismantle dealt 30.
        assertEquals(70, zombie.getHealth(), 1e-9);
        assertEquals(Material.AIR, world().getBlockAt(0, 65, 12).getType());
        assertEquals(Material.STONE, world().getBlockAt(0, 66, 12).getType());
        assertTrue(stands("blade").isEmpty());
        assertTrue(player("Steve").received.contains("sound: minecraft:entity.player.attack.sweep"));
    }

    @Test
    void cleaveGrabsThenHitsAndLaunches() {
        caster(150, 2);
        LivingEntity zombie = zombie(0.5, 3, 100);
        run("Steve left", "tick 2");
        assertEquals("[Cleave Activated]", last("Steve", "chat"));
        // The grab pulls the zombie from z 3 to z 4 at once with three blades, but deals no damage
        // until the hit 22 ticks later.
        assertEquals(4, zombie.getLocation().getZ(), 1e-9);
        assertEquals(3, stands("blade").size());
        assertEquals(100, zombie.getHealth(), 1e-9);
        run("tick 22");
        // The hit deals 40 and throws the zombie forward past z 6 and above ground level.
        assertEquals(60, zombie.getHealth(), 1e-9);
        assertTrue(zombie.getLocation().getZ() > 6 && zombie.getLocation().getY() > 64, zombie.getLocation().toString());
        assertTrue(stands("blade").isEmpty());
    }

    @Test
    void divineFlameChargesThenExplodesOnAMob() {
        caster(300, 3);
        LivingEntity hit = zombie(0.5, 16, 200), near = zombie(8.5, 20, 200), far = zombie(0.5, 40, 200);
        run("Steve left", "tick 30");
        assertTrue(player("Steve").received.contains("chat: [Divine Flame Charging]"));
        assertEquals(1, stands("openfurnace").size());
        assertEquals(200, hit.getHealth(), 1e-9);
        run("tick 30");
        // 30 ticks of charging come first, and the explosion follows 30 ticks later: the hit and
        // near zombies each lose 100 and the far one none.
        assertEquals(100, hit.getHealth(), 1e-9);
        assertEquals(100, near.getHealth(), 1e-9);
        assertEquals(200, far.getHealth(), 1e-9);
        assertTrue(hit.getFireTicks() > 0);
        // The explosion cuts down to y 60 at the impact spot, while the block at z 30 is out of
        // its reach.
        assertEquals(Material.AIR, world().getBlockAt(0, 60, 15).getType());
        assertEquals(Material.STONE, world().getBlockAt(0, 63, 30).getType());
        assertTrue(stands("openfurnace").isEmpty());
        // The explosion model turns small near the end of its 60 ticks, then goes.
        ArmorStand model = stands("explosion").getFirst();
        assertFalse(model.isSmall());
        run("tick 60");
        assertFalse(model.isValid());
        assertTrue(model.isSmall());
    }

    @Test
    void shrineSlashesWithinFiftyForFourHundredTicks() {
        caster(500, 4);
        // Alex at 40 blocks is inside the 50 block range and gets the domain title; Bob at 60 is
        // outside it and gets none.
        run("join Alex", "gamemode Alex creative", "Alex move 0.5 64 40", "join Bob", "gamemode Bob creative", "Bob move 0.5 64 60");
        LivingEntity zombie = zombie(20.5, 0.5, 1000);
        run("Steve left");
        assertEquals("[Malevolent Shrine Preparing...]", last("Steve", "chat"));
        assertEquals("DOMAIN EXPANSION /  - Steve", last("Alex", "title"));
        assertNull(last("Bob", "title"));
        // The windup lasts between 39 and 42 ticks; the shrine appears afterwards, and its first
        // slash already costs the zombie 8.
        run("tick 39");
        assertTrue(stands("malevolent_shrine").isEmpty());
        run("tick 3");
        assertEquals("[Malevolent Shrine Activated]", last("Steve", "chat"));
        assertEquals(1, stands("malevolent_shrine").size());
        assertEquals(992, zombie.getHealth(), 1e-9);
        run("tick 400");
        assertTrue(stands("malevolent_shrine").isEmpty());
        // Three glass break sounds reach Steve during the domain.
        assertEquals(3, player("Steve").received.stream().filter("sound: minecraft:block.glass.break"::equals).count());
        // 80 slashes, 8 each; vanilla's 10-tick hit immunity lets every other one land.
        assertEquals(1000 - 40 * 8, zombie.getHealth(), 1e-9);
        // Ten more ticks show that no slash lands after the 400 ticks.
        run("tick 10");
        assertEquals(1000 - 40 * 8, zombie.getHealth(), 1e-9);
    }

    @Test
    void aHitDuringTheWindupCancelsTheShrine() {
        caster(500, 4);
        // Steve switches to survival so that Alex's hit, 10 ticks into the windup, can cancel it.
        run("gamemode Steve survival", "join Alex", "Alex move 0.5 64 3", "Steve left", "tick 10", "Alex hit Steve", "tick 35");
        assertEquals("[Malevolent Shrine Cancelled: You were hit!]", last("Steve", "chat"));
        assertTrue(stands("malevolent_shrine").isEmpty());
    }

    @Test
    void lockedAbilitiesAndCooldownsRefuse() {
        // At 25 points, Cleave (ability 2) is locked both when selected and when used, and it
        // never activates.
        caster(25, 2);
        assertEquals("[LOCKED ABILITY: Grade 2 required]", last("Steve", "actionbar"));
        run("Steve left", "tick 5");
        assertEquals("[LOCKED ABILITY: Grade 2 required]", last("Steve", "actionbar"));
        assertTrue(player("Steve").received.stream().noneMatch(r -> r.contains("Cleave Activated")));
        // Three more right clicks reach an ability that grade 3 allows; the first left click uses
        // it, so the second, 5 ticks later, meets a cooldown shown as 19s.
        run("Steve right", "tick 5", "Steve right", "tick 5", "Steve right", "tick 5", "Steve left", "tick 5", "Steve left");
        assertEquals("Ability Cooldown: 19s", last("Steve", "actionbar"));
    }
}
