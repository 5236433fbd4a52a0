/*
 * Checks the points-and-grades system through player and console commands. It covers the
 * thresholds; the health or potion effects each grade brings under each health mode; the boss bar
 * shown on a change; and the /grade subcommands with their errors, tab completion and stored
 * points. It also covers point notes from /withdrawpoints, the Dash double jump and the resource
 * pack offer on join. Helpers read a player's own /grade reply, the boss bar listing the player,
 * and an effect's amplifier. Several tests restart with a config line replaced, so their later
 * steps run against that config.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Grades and their buffs, /grade, /withdrawpoints, Dash and the resource pack. */
class GradesTest extends ServerHarness {

    /**
     * Sends /grade as the player and returns the reply.
     */
    private String grade(String name) {
        run(name + " /grade");
        return last(name, "chat");
    }

    private BossBar bar(String name) {
        // Finds the first boss bar whose viewers include the player, or null when none does.
        return server.getBossBars().stream().filter(b -> b.getPlayers().contains(player(name))).findFirst().orElse(null);
    }

    /** "amplifier" of the effect, or -1 when the player has none. */
    private int effect(String name, PotionEffectType type) {
        PotionEffect e = player(name).getPotionEffect(type);
        // -1 tells "no effect" apart from amplifier 0, the level-one effect.
        return e == null ? -1 : e.getAmplifier();
    }

    @Test
    void gradesPromoteDemoteAndComeBackOnRespawn() {
        run("join Steve", "/grade set Steve 25");
        // 25 points is exactly the Grade 3 threshold.
        assertEquals("You have reached Grade 3! Your cursed technique awakens.", last("Steve", "chat"));
        // Max health rises by 6 per grade above Grade 4's 20, so Grade 3 gives 26.
        assertEquals(26, player("Steve").getMaxHealth());
        assertTrue(bar("Steve").isVisible());
        // The regex strips each section sign and the code character after it, leaving the plain
        // title.
        assertEquals("Grade 3  [25 / 75 pts]", bar("Steve").getTitle().replaceAll("§.", ""));
        // The bar stays 60 ticks: it is still visible after 59 and hidden after the 60th.
        run("tick 59");
        assertTrue(bar("Steve").isVisible());
        run("tick 1");
        assertFalse(bar("Steve").isVisible());

        run("/grade set Steve 1000");
        assertEquals("You have reached Special Grade! You are a calamity.", last("Steve", "chat"));
        // Special Grade gives 60 max health and Regeneration amplifier 1.
        assertEquals(60, player("Steve").getMaxHealth());
        assertEquals(1, effect("Steve", PotionEffectType.REGENERATION));

        // Dropping to 100 points (Semi-Grade 2) sends the down-arrow demotion message and lowers
        // regeneration to amplifier 0.
        run("/grade set Steve 100");
        assertEquals("▼ You dropped to Semi-Grade 2! Some of your power has faded.", last("Steve", "chat"));
        assertEquals(0, effect("Steve", PotionEffectType.REGENERATION));

        // Death clears the effect. One tick later it is applied again, with Semi-Grade 2's max
        // health of 20 + 2 × 6 = 32.
        player("Steve").damage(1000);
        assertEquals(-1, effect("Steve", PotionEffectType.REGENERATION));
        run("tick 1");
        assertEquals(0, effect("Steve", PotionEffectType.REGENERATION));
        assertEquals(32, player("Steve").getMaxHealth());
    }

    @Test
    void healthModesEffectsAndNone() throws Exception {
        // With health-mode effects, Special Grade leaves max health at 20 and gives Resistance
        // amplifier 2 instead of regeneration.
        restartWith("health-mode: hearts", "health-mode: effects");
        run("join Steve", "/grade set Steve 1000");
        assertEquals(20, player("Steve").getMaxHealth());
        assertEquals(2, effect("Steve", PotionEffectType.RESISTANCE));
        assertEquals(-1, effect("Steve", PotionEffectType.REGENERATION));
        run("/grade set Steve 100");
        assertEquals("▼ You dropped to Semi-Grade 2! Some of your power has faded.", last("Steve", "chat"));
        assertEquals(0, effect("Steve", PotionEffectType.RESISTANCE));
        // After death, the lower grade's Resistance amplifier 0 is back one tick later.
        player("Steve").damage(1000);
        run("tick 1");
        assertEquals(0, effect("Steve", PotionEffectType.RESISTANCE));

        // With health-mode none the grade messages still arrive, but max health stays 20 and no
        // effect is given.
        restartWith("health-mode: effects", "health-mode: none");
        run("join Steve", "/grade set Steve 1000");
        assertEquals("You have reached Special Grade! You are a calamity.", last("Steve", "chat"));
        run("/grade set Steve 100");
        assertEquals("▼ You dropped to Semi-Grade 2! Some of your power has faded.", last("Steve", "chat"));
        assertEquals(20, player("Steve").getMaxHealth());
        assertTrue(player("Steve").getActivePotionEffects().isEmpty());
    }

    @Test
    void thresholdsGiveEachGradeItsHealthAndFollowTheConfig() throws Exception {
        run("join Steve");
        // Each row is points, grade name, next threshold and max health, covering both sides of
        // every threshold. For example, 74 stays Grade 3 with 26 health and 75 becomes Semi-Grade
        // 2 with 32.
        String[][] steps = {{"24", "Grade 4", "25", "20"}, {"25", "Grade 3", "75", "26"}, {"74", "Grade 3", "75", "26"},
                {"75", "Semi-Grade 2", "150", "32"}, {"149", "Semi-Grade 2", "150", "32"}, {"150", "Grade 2", "300", "38"},
                {"299", "Grade 2", "300", "38"}, {"300", "Semi-Grade 1", "500", "44"}, {"499", "Semi-Grade 1", "500", "44"},
                {"500", "Grade 1", "1000", "50"}, {"999", "Grade 1", "1000", "50"}};
        for (String[] s : steps) {
            run("/grade set Steve " + s[0]);
            assertEquals("Steve: " + s[1] + " [" + s[0] + " pts] (" + s[2] + " pts for the next grade)", grade("Steve"));
            // The points string is the assertion message, so a failing row names itself.
            assertEquals(Double.parseDouble(s[3]), player("Steve").getMaxHealth(), s[0]);
        }
        // At 1000 there is no next threshold, and the reply says max grade.
        run("/grade set Steve 1000");
        assertEquals("Steve: Special Grade [1000 pts] (max grade)", grade("Steve"));

        // Lowering Grade 3's pointsRequired to 10 makes 10 points enough, while the next threshold
        // stays 75.
        restartWith("Grade3:\n    pointsRequired: 25", "Grade3:\n    pointsRequired: 10");
        run("join Alex", "/grade set Alex 10");
        assertEquals("You have reached Grade 3! Your cursed technique awakens.", last("Alex", "chat"));
        assertEquals("Alex: Grade 3 [10 pts] (75 pts for the next grade)", grade("Alex"));
    }

    @Test
    void gradeCommand() throws Exception {
        run("join Steve", "join Alex");
        assertEquals("Steve: Grade 4 [0 pts] (25 pts for the next grade)", grade("Steve"));
        // Any player may look up another's grade, but changing points needs permission.
        run("Steve /grade Alex");
        assertEquals("Alex: Grade 4 [0 pts] (25 pts for the next grade)", last("Steve", "chat"));
        run("Steve /grade set Alex 50");
        assertEquals("You do not have permission to use this command!", last("Steve", "chat"));

        // After op, setting 50 then adding 30 gives 80.
        run("op Steve", "Steve /grade set Alex 50", "Steve /grade add Alex 30");
        assertEquals("Alex now has 80 points!", last("Steve", "chat"));
        // Adding -100 to 80 stops at 0 instead of going negative.
        run("Steve /grade add Alex -100");
        assertEquals("Alex now has 0 points!", last("Steve", "chat"));
        run("Steve /grade set Alex 40", "Steve /grade set Steve 500", "Steve /grade top");
        var r = player("Steve").received;
        // The top list is sorted high to low, and its header and two entries are the last three
        // messages.
        assertEquals("chat: Top 10 points:, chat: 1. Steve - 500 pts, chat: 2. Alex - 40 pts",
                String.join(", ", r.subList(r.size() - 3, r.size())));
        run("Steve /grade reset Alex");
        assertEquals("Reset the points of Alex!", last("Steve", "chat"));

        // Each pair is a command and its expected reply: an unknown player, a missing amount, an
        // amount that is not a whole number, and a missing player.
        String[][] errors = {{"/grade Nobody", "Player not found!"}, {"/grade set Nobody 5", "Player not found!"},
                {"/grade set Alex", "Usage: /grade set <player> <amount>"}, {"/grade add Alex x", "Invalid amount! Must be a whole number."},
                {"/grade reset", "Usage: /grade reset <player>"}};
        for (String[] e : errors) {
            run("Steve " + e[0]);
            assertEquals(e[1], last("Steve", "chat"), e[0]);
        }
        // From the console, /grade with no name is refused.
        run("/grade");
        assertTrue(out().contains("Console must specify a player!"));

        // After "/grade " completion lists the subcommands and online players. After "s" it keeps
        // set and Steve, ignoring case. After "set A" it offers Alex, and for the amount it offers
        // nothing.
        run("Steve tab /grade ", "Steve tab /grade s", "Steve tab /grade set A", "Steve tab /grade set Alex ");
        assertTrue(out().contains("[Steve] tab: set add reset top Steve Alex\n[Steve] tab: set Steve\n[Steve] tab: Alex\n[Steve] tab: \n"), out());

        // Stops and starts the server on the same folder, so the points must come back from
        // storage.
        server.stop();
        start();
        run("join Alex");
        assertEquals("Alex: Grade 4 [0 pts] (25 pts for the next grade)", grade("Alex"));
        int from = out().length();
        run("/grade top");
        // After the restart only Steve is listed; the reset Alex is not.
        assertTrue(out().substring(from).matches("(?s).*INFO]: Top 10 points:\n.*INFO]: 1\\. Steve - 500 pts\n"), out().substring(from));
        // Reset removes Alex's entry from points.yml instead of storing zero.
        assertFalse(Files.readString(new File(folder, "plugins/Sorcery/points.yml").toPath()).contains(player("Alex").getUniqueId().toString()));
    }

    @Test
    void withdrawPointsGivesANoteThatRedeems() {
        // The console is refused, and a player with 0 points is refused before any note is made.
        run("join Steve", "/withdrawpoints 10");
        assertTrue(out().contains("Only players can use this command!"));
        run("Steve /withdrawpoints 10");
        assertEquals("You only have 0 points!", last("Steve", "chat"));
        run("/grade set Steve 30");
        // Only amounts from 1 to 1000 are accepted, so 0 and 1001 are refused.
        for (String refused : new String[]{"0", "1001"}) {
            run("Steve /withdrawpoints " + refused);
            assertEquals("Amount must be between 1 and 1000!", last("Steve", "chat"));
        }
        // Withdrawing 31 of 30 points is refused.
        run("Steve /withdrawpoints 31");
        assertEquals("You only have 30 points!", last("Steve", "chat"));

        run("Steve /withdrawpoints 10");
        assertEquals("✔ You withdrew 10 points!", last("Steve", "chat"));
        assertTrue(out().contains("Steve has withdrawn 10 points!"));
        assertTrue(grade("Steve").contains("[20 pts]"));
        // The note is paper in the main hand, storing its value as an integer under
        // sorcery_point_value.
        ItemStack note = player("Steve").getInventory().getItemInMainHand();
        assertEquals(Material.PAPER, note.getType());
        assertEquals(10, note.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(server.getLoadedPlugin(), "sorcery_point_value"), PersistentDataType.INTEGER));

        // The note gives no crafting result.
        run("Steve craft");
        assertTrue(out().contains("[Steve] craft result: none"));
        // Right clicking the note gives its 10 points back and uses it up.
        run("Steve right");
        assertEquals("✔ You redeemed 10 points!", last("Steve", "chat"));
        assertTrue(grade("Steve").contains("[30 pts]"));
        assertTrue(player("Steve").getInventory().getItemInMainHand().getType().isAir());

        // Slots 0 to 35 are the hotbar and main inventory. With all filled no note fits, and the
        // points stay 30, so nothing is taken when the note cannot be given.
        for (int i = 0; i < 36; i++) player("Steve").getInventory().setItem(i, new ItemStack(Material.STONE));
        run("Steve /withdrawpoints 5");
        assertEquals("Your inventory is full!", last("Steve", "chat"));
        assertTrue(grade("Steve").contains("[30 pts]"));
    }

    @Test
    void dashLaunchesFromSemiGrade2WithACooldown() {
        // Steve at 75 points (Semi-Grade 2) faces +z at yaw 0. Jump then fly is the double jump
        // that triggers Dash, and it carries him past z 3 within 3 ticks.
        run("join Steve", "join Alex", "tick 1", "/grade set Steve 75", "Steve look 0 0", "Steve move 0.5 64 1", "Steve jump", "Steve fly", "tick 3");
        assertTrue(player("Steve").getLocation().getZ() > 3, player("Steve").getLocation().toString());
        // Thirty ticks later he is on the ground. A second Dash is then on cooldown: only the
        // action bar changes and he does not move.
        run("tick 30");
        assertTrue(player("Steve").isOnGround());
        double z = player("Steve").getLocation().getZ();
        run("Steve jump", "Steve fly", "tick 3");
        assertTrue(last("Steve", "actionbar").startsWith("Dash cooldown: "));
        assertEquals(z, player("Steve").getLocation().getZ());

        // Alex at Grade 4 gets no Dash: flight is not allowed, he stays at z 0, and no action bar
        // is sent.
        run("Alex move 2 64 0", "Alex jump", "Alex fly", "tick 3");
        Player alex = player("Alex");
        assertEquals(0, alex.getLocation().getZ());
        assertFalse(alex.getAllowFlight());
        assertNull(last("Alex", "actionbar"));
    }

    @Test
    void resourcePackOnJoinOnlyWhenEnabled() throws Exception {
        run("join Steve");
        // The pack is offered before any other message on join.
        assertEquals("resourcepack: https://cdn.modrinth.com/data/Tn5E8cbn/versions/6RulZ17B/Sorcery.zip?mr_download_reason=standalone",
                player("Steve").received.getFirst());
        restartWith("resource-pack: true", "resource-pack: false");
        run("join Steve");
        assertTrue(player("Steve").received.stream().noneMatch(l -> l.startsWith("resourcepack")));
    }
}
