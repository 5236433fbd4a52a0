/*
 * Drives the Sukuna commands, the cursed finger and possession through console lines. It checks
 * visibility, invulnerability, health, the ability selection cycle and the lists saved in
 * config.yml. SukunaManager holds its cursed, canSee and possessing collections in static fields
 * that outlive a server stop, so each test first clears them. bothListsSurviveARestart clears them
 * again between stop and start, so only the saved file can carry them over. Players exist once a
 * join line names them, and op gives the permission the commands check.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.torvetia.sorcery.Utils.sukuna.SukunaManager;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /sukuna, /unsukuna, the cursed finger and possession (jobs 9 and 10). */
class SukunaTest extends ServerHarness {

    /** SukunaManager keeps its lists in static fields: empty them, as a new server process starts. */
    @BeforeEach
    void freshProcess() throws Exception {
        // Each of the three names is a static field, so it is read with a null receiver; a Set is
        // cleared directly, and anything else is cast to Map and cleared.
        for (String name : List.of("cursed", "canSee", "possessing")) {
            Field f = SukunaManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Set<?> s) s.clear(); else ((Map<?, ?>) v).clear();
        }
    }

    /**
     * Item model keys of every non-empty slot in inventory order, so whole inventories compare as
     * lists such as [crystal5, isoh].
     */
    private List<String> models(String name) {
        return Arrays.stream(player(name).getInventory().getContents())
                .filter(i -> i != null && !i.getType().isAir()).map(ItemStack::getItemMeta)
                .map(m -> m.getItemModel().getKey()).toList();
    }

    @Test
    void sukunaIsHiddenAndInvulnerableUntilUnsukuna() {
        // Alex is not op yet, so the command is refused before its argument is looked at.
        run("join Steve", "join Bob", "join Alex", "Alex /sukuna Bob");
        assertEquals("You do not have permission to use this command.", last("Alex", "chat"));
        run("op Alex", "Alex /sukuna");
        assertEquals("Usage: /sukuna <player>", last("Alex", "chat"));
        run("Alex /sukuna Nobody");
        assertEquals("Player not found or offline.", last("Alex", "chat"));
        // The baseline: before the command, other players see Bob.
        assertTrue(player("Steve").canSee(player("Bob")));

        run("Alex /sukuna Bob");
        assertEquals("Player Bob is now Sukuna.", last("Alex", "chat"));
        assertEquals("You have become Sukuna and are now hidden!", last("Bob", "chat"));
        assertFalse(player("Steve").canSee(player("Bob")));
        assertFalse(player("Alex").canSee(player("Bob")));
        assertTrue(player("Bob").isInvulnerable());
        // A player starts at 20 health, so a hit that leaves 20 shows the invulnerability holds;
        // the same hit after /unsukuna leaves 19.
        run("Alex hit Bob");
        assertEquals(20, player("Bob").getHealth());
        run("Alex /sukuna Bob");
        assertEquals("This player is already Sukuna.", last("Alex", "chat"));
        // Zed joins after the command and still cannot see Bob, so hiding is applied on join and
        // not only to the players online at the time.
        run("join Zed");
        assertFalse(player("Zed").canSee(player("Bob")));

        run("Bob /unsukuna Bob");
        assertEquals("You do not have permission to use this command.", last("Bob", "chat"));
        // Three failures in a row: no argument, an unknown name and a player who is not Sukuna.
        // The last three received lines are compared in that order.
        run("Alex /unsukuna", "Alex /unsukuna Nobody", "Alex /unsukuna Steve");
        assertEquals(List.of("chat: Usage: /unsukuna <player>", "chat: Player not found or offline.", "chat: This player is not Sukuna."),
                player("Alex").received.subList(player("Alex").received.size() - 3, player("Alex").received.size()));
        run("Alex /unsukuna Bob");
        assertEquals("Player Bob is no longer Sukuna.", last("Alex", "chat"));
        assertTrue(player("Steve").canSee(player("Bob")) && player("Zed").canSee(player("Bob")));
        assertFalse(player("Bob").isInvulnerable());
        run("Alex hit Bob");
        assertEquals(19, player("Bob").getHealth());
    }

    @Test
    void cursedFingerShowsSukunasAndUnlocksTheirSlot() {
        // Lines without a player name run from the console, so /sukuna Bob needs no op. Eating the
        // finger puts Steve among those who can see a hidden Sukuna.
        run("join Steve", "join Bob", "/sukuna Bob", "op Steve", "/grade set Steve 1000",
                "Steve /givecrystal cursed_finger", "Steve eat");
        assertEquals("You feel his presence...", last("Steve", "chat"));
        assertTrue(player("Steve").canSee(player("Bob")));
        // Alex joins later without the finger, so Bob is still hidden from him.
        run("join Alex");
        assertTrue(player("Steve").canSee(player("Bob")));
        assertFalse(player("Alex").canSee(player("Bob")));

        run("Steve /givecrystal vessel");
        // With the finger, Vessel has a fourth slot. Steve's five clicks land on 1, 2, 3, Sukuna,
        // then 1 again (Piercing Blood), and three more reach 2, 3 and Sukuna.
        for (int i = 0; i < 5; i++) run("tick 5", "Steve right");
        assertEquals("[PROJECTILE] Piercing Blood Selected!", last("Steve", "actionbar"));
        run("tick 5", "Steve right", "tick 5", "Steve right", "tick 5", "Steve right");
        assertEquals("Sukuna Selected!", last("Steve", "actionbar"));

        // Slot 1 selects the hotbar slot where the second crystal given lands.
        run("Steve /givecrystal ten_shadows", "Steve slot 1");
        // With the finger, Ten Shadows runs 1, 2, 3, 4, then Sukuna on the fifth click, and one
        // more click wraps to Divine Dogs.
        for (int i = 0; i < 5; i++) run("tick 5", "Steve right");
        assertEquals("Sukuna Selected!", last("Steve", "actionbar"));
        run("tick 5", "Steve right");
        assertEquals("[PET] Divine Dogs Selected!", last("Steve", "actionbar"));

        // Without the finger the Sukuna slot never comes: Vessel wraps after three, Ten Shadows after four.
        run("op Alex", "/grade set Alex 1000", "Alex /givecrystal vessel", "Alex /givecrystal ten_shadows");
        // Alex has no finger: four clicks run 1, 2, 3 and back to 1 on Vessel, and five clicks on
        // Ten Shadows run 1 to 4 and back to 1.
        for (int i = 0; i < 4; i++) run("tick 5", "Alex right");
        assertEquals("[PROJECTILE] Piercing Blood Selected!", last("Alex", "actionbar"));
        run("Alex slot 1");
        for (int i = 0; i < 5; i++) run("tick 5", "Alex right");
        assertEquals("[PET] Divine Dogs Selected!", last("Alex", "actionbar"));
    }

    @Test
    void bothListsSurviveARestart() throws Exception {
        // Bob stays Sukuna, Alex is made and then unmade, and Steve eats the finger; config.yml
        // then holds Bob's UUID under cursed and Steve's under canSee as YAML list entries.
        run("join Steve", "join Bob", "join Alex", "/sukuna Bob", "/sukuna Alex", "/unsukuna Alex", "op Steve",
                "Steve /givecrystal cursed_finger", "Steve eat");
        String config = Files.readString(new File(folder, "plugins/Sorcery/config.yml").toPath());
        assertTrue(config.contains("cursed:\n- " + player("Bob").getUniqueId() + "\n"), config);
        assertTrue(config.contains("canSee:\n- " + player("Steve").getUniqueId() + "\n"), config);

        server.stop();
        // Clearing the static collections between stop and start leaves config.yml as the only
        // source for what is restored.
        freshProcess();
        start();
        // Players join in another order than before, and hiding still follows the restored lists.
        run("join Alex", "join Bob", "join Steve");
        assertFalse(player("Alex").canSee(player("Bob")));
        assertTrue(player("Steve").canSee(player("Bob")));
        // Alex was unmade before the stop, so every player sees him after the restart.
        assertTrue(player("Bob").canSee(player("Alex")) && player("Steve").canSee(player("Alex")));
    }

    @Test
    void possessionTakesTheVictimsPlaceAndUnpossessGivesItAllBack() {
        // Steve eats the finger and holds Vessel and the spear; four right clicks go 1, 2, 3 and
        // onto the Sukuna slot.
        run("join Steve", "join Bob", "join Alex", "op Steve", "/grade set Steve 1000",
                "Steve /givecrystal cursed_finger", "Steve eat", "Steve /givecrystal vessel", "Steve /givecrystal spear_of_heaven");
        for (int i = 0; i < 4; i++) run("tick 5", "Steve right");
        run("tick 5", "Steve left");
        // No one is Sukuna yet, so the left click finds no host.
        assertEquals("No available sukuna found!", last("Steve", "chat"));

        // Bob becomes Sukuna, and Steve, in creative at x 10, left-clicks again.
        run("/sukuna Bob", "gamemode Steve creative", "Steve move 10 64 5", "tick 5", "Steve left");
        assertEquals("You have been possessed by Sukuna!", last("Steve", "chat"));
        // Bob receives Steve's two items plus crystal2, Steve is left with none as a spectator,
        // and Bob now stands at Steve's x of 10.
        assertEquals(List.of("crystal5", "isoh", "crystal2"), models("Bob"));
        assertEquals(List.of(), models("Steve"));
        assertEquals(GameMode.SPECTATOR, player("Steve").getGameMode());
        assertEquals(10, player("Bob").getLocation().getX());
        // While possessing, Bob is visible and no longer invulnerable, so Alex's hit takes 20 to
        // 19.
        assertTrue(player("Alex").canSee(player("Bob")));
        assertFalse(player("Bob").isInvulnerable());
        run("Alex hit Bob");
        assertEquals(19, player("Bob").getHealth());

        // Only the possessing Sukuna can end it, so Steve, the victim, is refused.
        run("Steve /unpossess");
        assertEquals("You are not currently possessing anyone.", last("Steve", "chat"));
        // Bob moves to x 30 before unpossessing, so Steve comes back where Bob stands, in creative
        // again and with his two items but not crystal2.
        run("Bob move 30 64 5", "Bob /unpossess");
        assertEquals("You have unpossessed the player.", last("Bob", "chat"));
        assertEquals(List.of("crystal5", "isoh"), models("Steve"));
        assertEquals(List.of(), models("Bob"));
        assertEquals(GameMode.CREATIVE, player("Steve").getGameMode());
        assertEquals(30, player("Steve").getLocation().getX());
        // Bob is hidden and invulnerable again, and a second /unpossess is refused because he no
        // longer possesses anyone.
        assertTrue(player("Bob").isInvulnerable());
        assertFalse(player("Alex").canSee(player("Bob")));
        run("Bob /unpossess");
        assertEquals("You are not currently possessing anyone.", last("Bob", "chat"));
    }

    @Test
    void aBusySukunaIsNotTakenAndAVictimIsKeptInRange() {
        // Only Bob is Sukuna at first. Steve and Alex each eat a finger and click five times to
        // reach the Sukuna slot of Ten Shadows.
        run("join Steve", "join Alex", "join Bob", "join Zed", "/sukuna Bob", "op Steve", "op Alex",
                "/grade set Steve 1000", "/grade set Alex 1000");
        for (String p : List.of("Steve", "Alex")) {
            run(p + " /givecrystal cursed_finger", p + " eat", p + " /givecrystal ten_shadows");
            for (int i = 0; i < 5; i++) run("tick 5", p + " right");
        }
        // Steve takes Bob, so no Sukuna is free for Alex's attempt, and Alex stays in survival.
        run("Steve left");
        assertTrue(player("Bob").received.contains("chat: You are now possessing Steve"));
        run("tick 5", "Alex left");
        assertEquals("No available sukuna found!", last("Alex", "chat"));
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());

        // Making Zed Sukuna gives Alex a free one.
        run("/sukuna Zed", "tick 5", "Alex left");
        assertTrue(player("Zed").received.contains("chat: You are now possessing Alex"));

        // Past 50 blocks the victim is pulled onto his Sukuna on the next second.
        run("Bob move 80 64 0", "tick 25");
        // Steve is pulled to Bob at x 80.
        assertEquals(80, player("Steve").getLocation().getX());
        run("Zed move 40 64 0", "tick 25");
        // Zed at x 40 is 39.5 blocks from Alex at 0.5, within the limit, so Alex is not moved.
        assertEquals(0.5, player("Alex").getLocation().getX());

        // In another world too: the victim follows his Sukuna there.
        World nether = new World("world_nether", new File(folder, "world_nether"));
        player("Bob").teleport(new Location(nether, 0.5, 64, 0.5));
        run("tick 25");
        assertEquals(nether, player("Steve").getWorld());
    }
}
