/*
 * Tests the Lawyer crystal: its gavel item, and Deadly Sentencing, which builds a domain and runs
 * a rock-paper-scissors trial. The lawyer helper joins a player, sets points, grants the crystal,
 * moves them and right-clicks twice to select the ability. Courts are placed 100 blocks apart on x
 * so their domains stay separate. Because building, rounds and verdicts take a varying number of
 * ticks, tests poll with tickUntil and got, and then assert on blocks, walk speed,
 * invulnerability, inventory models and the server log lines about placed and destroyed
 * structures.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import me.torvetia.sorcery.characters.Gambler;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Lawyer (crystal4): the Justice Gavel item and Deadly Sentencing with its trial. */
class LawyerTest extends ServerHarness {

    private Material block(int x, int y, int z) { return server.getWorlds().getFirst().getBlockAt(x, y, z).getType(); }

    /**
     * Advances one tick at a time until the condition holds or max ticks pass, then returns the
     * condition so the caller can assert it; with max 0 it only checks once.
     */
    private boolean tickUntil(BooleanSupplier condition, int max) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) run("tick 1");
        return condition.getAsBoolean();
    }

    /**
     * Searches everything the player has received, so an early title such as a score still counts
     * after later messages arrive.
     */
    private boolean got(String name, String line) { return player(name).received.contains(line); }

    /** The model of the item in that slot, or null. */
    private String model(String name, int slot) {
        ItemStack item = player(name).getInventory().getItem(slot);
        // Returns only the model's key, without its namespace, and null for an empty slot or for
        // an item that has no model.
        return item == null || item.getItemMeta().getItemModel() == null ? null : item.getItemMeta().getItemModel().getKey();
    }

    private boolean hasModel(String name, String model) {
        // Slots 0 to 35 cover the hotbar and main storage; armour and the offhand are not checked.
        for (int slot = 0; slot < 36; slot++) if (model.equals(model(name, slot))) return true;
        return false;
    }

    /** A Lawyer at the points standing at x, with Deadly Sentencing selected. */
    private void lawyer(String name, int points, int x) {
        run("join " + name, "/grade set " + name + " " + points, "/givecrystal judgement " + name,
                name + " move " + (x + 0.5) + " 64 0.5", name + " right", "tick 5", name + " right", "tick 5");
    }

    private boolean rpsOpen(String name) { return player(name).getOpenInventory().getTitle().equals("Rock-Paper-Scissors"); }

    @Test
    void justiceGavelIsUnbreakableAndStaysWithItsOwner() {
        run("join Lee", "/givecrystal judgement Lee", "Lee right", "tick 5", "Lee left");
        assertEquals("[Justice Gavel Granted]", last("Lee", "chat"));
        ItemStack gavel = player("Lee").getInventory().getItem(1);
        assertEquals(Material.IRON_AXE, gavel.getType());
        assertEquals("judgementgavel", model("Lee", 1));
        assertTrue(gavel.getItemMeta().isUnbreakable());

        run("Lee slot 1", "Lee drop");
        assertEquals("You cannot drop this item!", last("Lee", "chat"));
        assertEquals("judgementgavel", model("Lee", 1));

        // Tries to move the gavel into the opened container; the refusal leaves the container's
        // first slot empty.
        run("Lee open", "Lee click 55", "Lee click 0");
        assertEquals("You cannot store this item!", last("Lee", "chat"));
        assertNull(player("Lee").getOpenInventory().getTopInventory().getItem(0));
    }

    @Test
    void deadlySentencingNeedsGradeOneEndsAloneAndIsInterruptedByDamage() {
        // At 300 points Kim is below grade 1, so selecting the ability already shows the lock.
        lawyer("Kim", 300, 50);
        assertEquals("[LOCKED ABILITY: Grade 1 required]", last("Kim", "actionbar"));

        lawyer("Ron", 500, 0);
        lawyer("Sam", 500, 100);
        // Tom stands 1 block from Sam, inside Sam's future domain; after 10 ticks both casters are
        // charging, and Sam's walk speed is 0.
        run("join Tom", "Tom move 101.5 64 0.5", "Ron left", "Sam left", "tick 10");
        assertEquals(0f, player("Sam").getWalkSpeed(), "frozen while charging");
        // Tom's hit interrupts Sam's charge and restores the default walk speed of 0.2, so only
        // Ron's domain is ever built.
        run("Tom hit Sam", "tick 2");
        assertTrue(got("Sam", "chat: [Deadly Sentencing Interrupted!]"));
        assertEquals(0.2f, player("Sam").getWalkSpeed());

        // The black concrete at (17, 68, 1) is part of the domain wall, and mud bricks form the
        // floor under Ron.
        assertTrue(tickUntil(() -> block(17, 68, 1) == Material.BLACK_CONCRETE, 80), "domain built");
        assertEquals(Material.MUD_BRICKS, block(0, 64, 0));
        // Ron is alone in his court, so the trial ends with no players instead of opening the
        // game.
        assertTrue(tickUntil(() -> got("Ron", "chat: No players in domain"), 60));
        assertTrue(out().contains("Placed structure: sorcery:lawyerdomain"));
        assertTrue(out().contains("Destroyed structure for player Ron"));
        // Two more ticks give the structure time to be removed.
        run("tick 2");
        assertEquals(Material.AIR, block(0, 64, 0), "domain broken");
        assertEquals(Material.AIR, block(100, 64, 0), "no domain after the interrupt");
    }

    /** A quit in the pause between rounds ends the trial: Vic leaves Olly's court, Nora her own. */
    @Test
    void aQuitBetweenRoundsEndsTheTrial() {
        lawyer("Olly", 500, 0);
        lawyer("Nora", 500, -100);
        // Vic stands 5 blocks from Olly and Uma 5 blocks from Nora, so each court has one voter.
        run("join Vic", "Vic move 5.5 64 0.5", "join Uma", "Uma move -94.5 64 0.5", "Olly left", "Nora left");
        assertTrue(tickUntil(() -> rpsOpen("Olly") && rpsOpen("Vic") && rpsOpen("Nora") && rpsOpen("Uma"), 120));
        // Rock is slot 2, scissors 4 and paper 6: Olly's rock beats Vic's scissors and Uma's
        // scissors beat Nora's paper, giving 1 - 0 and 0 - 1.
        run("Olly click 2", "Vic click 4", "Nora click 6", "Uma click 4");
        boolean vicLeft = false, noraLeft = false;
        // A quit happens on the first tick its score title arrives, which falls in the pause
        // before the next round opens.
        for (int t = 0; t < 250 && !(vicLeft && noraLeft); t++) {
            run("tick 1");
            if (!vicLeft && got("Olly", "title: 1 - 0 / RPS Score")) { run("quit Vic"); vicLeft = true; }
            if (!noraLeft && got("Uma", "title: 0 - 1 / RPS Score")) { run("quit Nora"); noraLeft = true; }
        }
        // The voter quitting gives Olly DEATH, and the owner quitting gives Uma Not Guilty.
        assertTrue(tickUntil(() -> got("Olly", "title: DEATH") && got("Uma", "title: Not Guilty"), 150));
        run("tick 2");
        assertEquals(Material.AIR, block(-100, 64, 0), "domain broken");
    }

    /**
     * Three courts at once, each owner with one voter: Olly wins 3-0 (DEATH), Pam 1-3
     * (Confiscation), Nora 0-3 (Not Guilty). Rock is slot 2, scissors 4, paper 6. Then Nora holds a
     * second court past the three minutes of the first.
     */
    @Test
    void trialsReachEachVerdict() {
        // Each court row holds the owner, the voter, and moves that alternate owner then voter for
        // each round. Olly's rock beats scissors three times (3-0); Pam wins the first round and
        // then loses three rounds of paper against scissors (1-3); Nora loses three rounds of
        // paper against scissors (0-3).
        String[][] courts = {{"Olly", "Vic", "2 4 2 4 2 4"}, {"Pam", "Quinn", "2 4 6 4 6 4 6 4"}, {"Nora", "Uma", "6 4 6 4 6 4"}};
        int[] x = {0, 100, -100};
        for (int c = 0; c < 3; c++) {
            lawyer(courts[c][0], 500, x[c]);
            run("join " + courts[c][1], courts[c][1] + " move " + (x[c] + 5.5) + " 64 0.5");
        }
        // These crystals give the verdicts something to act on: the checks below look for crystal1
        // on Vic and crystal5 on Quinn.
        run("/givecrystal vessel Quinn", "/givecrystal limitless Vic", "Olly left", "Pam left", "Nora left");
        assertTrue(tickUntil(() -> rpsOpen("Olly") && rpsOpen("Pam") && rpsOpen("Nora"), 120));
        // The tick at which the trials open is kept for the three-minute check at the end.
        long started = server.getScheduler().currentTick();
        assertEquals(Material.MUD_BRICKS, block(100, 64, 0));
        assertEquals(Material.BLACK_CONCRETE, block(117, 65, 0));
        assertEquals(Material.LIGHT, block(0, 65, 0));
        assertTrue(player("Vic").isInvulnerable() && rpsOpen("Vic"), "the voter inside is in the trial");

        int[] round = new int[3];
        boolean courtroomChecked = false, weakened = false;
        // The loop runs for at most 1300 ticks and stops once all three verdict titles have
        // arrived.
        for (int t = 0; t < 1300 && !(got("Olly", "title: DEATH") && got("Pam", "title: Confiscation") && got("Nora", "title: Not Guilty")); t++) {
            for (int c = 0; c < 3; c++) {
                String[] moves = courts[c][2].split(" ");
                // A court plays its next round only when both of its GUIs are open and moves
                // remain; round[c] counts the rounds played, so index 2 × round is the owner's
                // move and the next index is the voter's.
                if (rpsOpen(courts[c][0]) && rpsOpen(courts[c][1]) && 2 * round[c] < moves.length) {
                    run(courts[c][0] + " click " + moves[2 * round[c]], courts[c][1] + " click " + moves[2 * round[c] + 1]);
                    round[c]++;
                }
            }
            // Checked once, on the first tick after the sentence title: by then the inner box has
            // been emptied, while the light in the dome 10 blocks away is still there.
            if (!courtroomChecked && got("Olly", "title: Your sentence is...")) {
                assertEquals(Material.AIR, block(0, 65, 0), "the courtroom's box is cleared");
                assertEquals(Material.LIGHT, block(0, 65, 10), "the dome outside it stays until the verdict");
                courtroomChecked = true;
            }
            if (!weakened && got("Nora", "title: Not Guilty")) {
                assertTrue(player("Nora").hasPotionEffect(PotionEffectType.WEAKNESS), "the acquitted owner is weakened");
                weakened = true;
            }
            run("tick 1");
        }
        assertTrue(got("Vic", "title: 3 - 0 / RPS Score") && got("Quinn", "title: 1 - 3 / RPS Score") && got("Uma", "title: 0 - 3 / RPS Score"));
        assertTrue(got("Vic", "title: DEATH") && got("Quinn", "title: Confiscation") && got("Uma", "title: Not Guilty"));
        assertTrue(courtroomChecked && weakened);
        assertTrue(out().contains("Destroyed structure for player Pam"));
        run("tick 2");
        assertEquals(Material.AIR, block(100, 64, 0), "domain broken after the verdict");
        assertEquals(Material.AIR, block(0, 64, 0));
        assertFalse(player("Uma").isInvulnerable());

        // DEATH: the executioner sword kills a sentenced voter, and only deals its damage to others.
        assertFalse(hasModel("Vic", "crystal1"), "the sentenced voter's crystal is taken");
        assertEquals("executionersword", model("Olly", 1));
        assertEquals(Material.NETHERITE_AXE, player("Olly").getInventory().getItem(1).getType());
        // Uma was not sentenced, so the sword deals her ordinary damage and she goes from 20 to 19
        // health.
        run("Olly slot 1", "Olly hit Uma");
        assertEquals(19, player("Uma").getHealth(), 1e-9);
        run("Vic respawn wait", "Olly hit Vic");
        assertTrue(player("Vic").isDead());
        // Finds a dropped item entity whose model is crystal1.
        assertTrue(server.getWorlds().getFirst().getEntitiesByClass(Item.class).stream()
                .anyMatch(i -> NamespacedKey.fromString("crystal1").equals(i.getItemStack().getItemMeta().getItemModel())), "his held crystal drops");
        run("Vic respawn");

        // Confiscation: the voter's crystals come back after 90 s.
        run("tick 1650");
        assertFalse(hasModel("Quinn", "crystal5"), "the voter's crystals are held");
        assertTrue(tickUntil(() -> hasModel("Quinn", "crystal5"), 200), "and given back after 90 s");
        assertFalse(out().contains("SEVERE"));

        // Nora's cooldown is over: her new court outlives the three minutes of the first one.
        run("Nora left");
        assertTrue(tickUntil(() -> rpsOpen("Nora") && rpsOpen("Uma"), 120));
        // Waits until 3 minutes (3600 ticks) plus 5 ticks after the first trials opened, counted
        // from the current tick, so the second court is still running past the point where a court
        // started at that time would have ended.
        run("tick " + (started + 20 * 60 * 3 + 5 - server.getScheduler().currentTick()));
        assertTrue(Gambler.isPlayerOwnerDomain(player("Nora")) && player("Uma").isInvulnerable());
    }
}
