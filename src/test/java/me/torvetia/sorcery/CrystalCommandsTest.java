/*
 * Each test runs a ServerHarness script of joins, op grants, console and player commands, clicks
 * and ticks, then reads back inventory slots, item meta, chest contents and the lines each player
 * received. The helpers turn that state into plain strings or sets: plain strips formatting, tab
 * parses the console's last completion line, and count matches whole received lines. Several tests
 * hinge on the 200 ms click gate, so consecutive clicks are separated by 5 ticks wherever both
 * must register.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** /givecrystal, /bindcrystal, /disabledomains, /disableabilities and the click routing of MouseListener. */
class CrystalCommandsTest extends ServerHarness {
    /**
     * NAMES and MODELS pair up by index, so giving the names in order puts the item with MODELS[i]
     * in slot i.
     */
    private static final List<String> NAMES = List.of("limitless", "malevolent_shrine", "jackpot", "judgement", "vessel",
            "ten_shadows", "boogie_woogie", "heavenly_restriction", "spear_of_heaven", "cursed_finger");
    private static final List<String> MODELS = List.of("crystal1", "crystal2", "crystal3", "crystal4", "crystal5",
            "crystal6", "crystal7", "crystal8", "isoh", "sukunafinger");

    /**
     * Display names are components, so formatting is stripped before comparing them with strings.
     */
    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private ItemMeta meta(String name, int slot) { return player(name).getInventory().getItem(slot).getItemMeta(); }

    /** The completions the console printed for Steve's tab line, as a set. */
    private Set<String> tab(String line) {
        run("Steve tab " + line);
        String o = out();
        // 13 is the length of "[Steve] tab: ", so i lands on the first completion; lastIndexOf
        // picks the newest tab line when the output holds several.
        int i = o.lastIndexOf("[Steve] tab: ") + 13;
        String r = o.substring(i, o.indexOf('\n', i)).trim();
        // Set.of rejects duplicates, so a completion printed twice fails the test, and an empty
        // line gives an empty set.
        return r.isEmpty() ? Set.of() : Set.of(r.split(" "));
    }

    private ItemStack chest(int slot) { return player("Steve").getOpenInventory().getTopInventory().getItem(slot); }

    /**
     * received lines carry their channel, as in "chat: " or "actionbar: ", so the line given must
     * include it.
     */
    private long count(String name, String line) { return player(name).received.stream().filter(line::equals).count(); }

    @Test
    void givecrystalGivesEachOfTheTenItems() {
        run("join Steve", "join Alex", "op Steve");
        // Without a player argument each crystal goes to Steve and fills slots 0 to 9 in the order
        // of NAMES.
        for (String n : NAMES) run("Steve /givecrystal " + n);
        for (int i = 0; i < NAMES.size(); i++) {
            assertEquals(MODELS.get(i), meta("Steve", i).getItemModel().getKey());
            // Steve's received index 0 is a line sent before the first crystal, so crystal i's
            // message sits at i + 1; substring(6) drops "chat: ".
            assertEquals("Given " + plain(meta("Steve", i).displayName()) + "!", player("Steve").received.get(i + 1).substring(6));
        }
        assertEquals("Given Crystal of Infinity!", player("Steve").received.get(1).substring(6));
        // cursed_finger is the only one checked by material, rotten flesh.
        assertEquals(Material.ROTTEN_FLESH, player("Steve").getInventory().getItem(9).getType());

        ItemMeta spear = meta("Steve", 8);
        assertEquals(Material.IRON_SWORD, player("Steve").getInventory().getItem(8).getType());
        assertEquals("Inverted Spear of Heaven", plain(spear.displayName()));
        assertTrue(spear.isUnbreakable());
        assertEquals("Special-Grade Cursed Tool", plain(spear.lore().getFirst()));
        assertEquals(5, spear.lore().size());
        AttributeModifier damage = spear.getAttributeModifiers(Attribute.ATTACK_DAMAGE).iterator().next();
        assertEquals(9.0, damage.getAmount());
        assertEquals(1.8, spear.getAttributeModifiers(Attribute.ATTACK_SPEED).iterator().next().getAmount());
        // The limitless crystal has no lore, unlike the spear's five lines.
        assertNull(meta("Steve", 0).lore());

        // From the console with Alex named, the crystal lands in Alex's empty slot 0.
        run("/givecrystal vessel Alex");
        assertEquals("crystal5", meta("Alex", 0).getItemModel().getKey());
        assertEquals("Given Vessel's Crystal!", last("Alex", "chat"));
    }

    @Test
    void givecrystalErrorsAndTabCompletion() {
        run("join Steve", "join Alex", "Steve /givecrystal limitless");
        assertEquals("You do not have permission to use this command!", last("Steve", "chat"));
        run("op Steve", "Steve /givecrystal");
        assertEquals("Usage: /givecrystal <name> [player]", last("Steve", "chat"));
        run("Steve /givecrystal bogus");
        assertTrue(last("Steve", "chat").startsWith("Invalid crystal! Valid: ["));
        for (String n : NAMES) assertTrue(last("Steve", "chat").contains(n));
        run("Steve /givecrystal limitless Nobody");
        assertEquals("Player not found!", last("Steve", "chat"));
        run("/givecrystal limitless");
        assertTrue(out().contains("Console must specify a player!"));
        // The console attempt gave nothing to anyone, so Steve's slot 0 is still empty.
        assertNull(player("Steve").getInventory().getItem(0));

        assertEquals(Set.copyOf(NAMES), tab("/givecrystal "));
        // The upper-case J still matches, so crystal completion ignores case.
        assertEquals(Set.of("judgement", "jackpot"), tab("/givecrystal J"));
        assertEquals(Set.of("Steve", "Alex"), tab("/givecrystal limitless "));
        assertEquals(Set.of("Alex"), tab("/givecrystal limitless al"));
    }

    @Test
    void bindcrystalBindsAndKeepsTheCrystalWithItsOwner() {
        run("join Steve", "op Steve");
        // Only the first eight names are bindable, the same eight the tab completion at the end of
        // the next test offers.
        for (int i = 0; i < 8; i++) run("Steve /bindcrystal " + NAMES.get(i));
        for (int i = 0; i < 8; i++) {
            ItemMeta m = meta("Steve", i);
            assertEquals(MODELS.get(i), m.getItemModel().getKey());
            assertTrue(plain(m.lore().getFirst()).endsWith("BOUND ITEM"));
            assertTrue(m.getPersistentDataContainer().has(NamespacedKey.fromString("sorcery:is_bound")));
        }
        // The unbound vessel goes to slot 8; the drop targets the bound crystal in hand, which
        // stays put.
        run("Steve /givecrystal vessel", "Steve drop");
        assertEquals("You cannot drop bound crystals.", last("Steve", "chat"));
        assertEquals("crystal1", player("Steve").getInventory().getItemInMainHand().getItemMeta().getItemModel().getKey());

        // A chest: raw slots 0-26 are the chest, 54 is hotbar slot 0.
        run("Steve open", "Steve click 54", "Steve click 0");
        assertEquals("You cannot store bound items in normal containers.", last("Steve", "chat"));
        assertNull(chest(0));
        // Clicking hotbar slot 0 again puts the refused crystal back from the cursor.
        run("Steve click 54");
        assertEquals("crystal1", meta("Steve", 0).getItemModel().getKey());

        // 100 damage kills Steve, and health 20 shows he has respawned; the eight bound crystals
        // keep their slots while the unbound vessel is dropped into the world.
        player("Steve").damage(100);
        assertEquals(20, player("Steve").getHealth());
        for (int i = 0; i < 8; i++) assertEquals(MODELS.get(i), meta("Steve", i).getItemModel().getKey());
        assertNull(player("Steve").getInventory().getItem(8));
        assertTrue(server.getWorlds().getFirst().getEntities().stream().anyMatch(e -> e instanceof Item it
                && it.getItemStack().getItemMeta().getItemModel().getKey().equals("crystal5")));
    }

    @Test
    void bindcrystalRefusesEveryWayIntoAContainerOrBundle() {
        run("join Steve", "op Steve", "Steve /bindcrystal limitless", "Steve /givecrystal vessel", "Steve open");
        run("Steve click 54 shift");
        assertEquals("You cannot store bound items in normal containers.", last("Steve", "chat"));
        // A number-key swap from hotbar slot 0 into chest slot 5 is refused too, which makes the
        // second refusal message.
        run("Steve click 5 number 0");
        assertEquals(2, count("Steve", "chat: You cannot store bound items in normal containers."));
        assertNull(chest(0));
        assertNull(chest(5));
        // Shift-clicking hotbar slot 1, the unbound vessel, moves it into the first chest slot.
        run("Steve click 55 shift");
        assertEquals("crystal5", chest(0).getItemMeta().getItemModel().getKey());

        player("Steve").setItemOnCursor(new ItemStack(Material.BUNDLE));
        // With a bundle on the cursor, clicking the bound crystal in slot 0 is refused and the
        // crystal stays.
        run("Steve click 54");
        assertTrue(last("Steve", "chat").contains("You cannot put this item in a"));
        assertEquals("crystal1", meta("Steve", 0).getItemModel().getKey());

        // Creative players skip the checks.
        run("gamemode Steve creative", "Steve click 54 shift");
        // Chest slot 0 already holds the vessel, so the creative shift-click puts the bound
        // crystal in slot 1.
        assertEquals("crystal1", chest(1).getItemMeta().getItemModel().getKey());

        run("Steve /bindcrystal bogus");
        assertEquals("Invalid crystal type specified.", last("Steve", "chat"));
        run("Steve /bindcrystal limitless Nobody");
        assertEquals("The specified player could not be found.", last("Steve", "chat"));
        run("Steve /bindcrystal");
        assertEquals("Usage: /bindcrystal <type> [player]", last("Steve", "chat"));
        run("join Alex", "Alex /bindcrystal limitless");
        assertEquals("You do not have permission to use this command.", last("Alex", "chat"));
        // The console may bind for another player, and the crystal fills Alex's empty slot 0.
        run("/bindcrystal jackpot Alex");
        assertEquals("crystal3", meta("Alex", 0).getItemModel().getKey());
        assertEquals(Set.copyOf(NAMES.subList(0, 8)), tab("/bindcrystal "));
        assertEquals(Set.of("Steve", "Alex"), tab("/bindcrystal limitless "));
    }

    @Test
    void disabledomainsRefusesTheInfiniteVoid() {
        run("join Steve", "join Alex", "/grade set Steve 500", "/givecrystal limitless Steve");
        run("Alex /disabledomains");
        assertEquals("You do not have permission to use this command!", last("Alex", "chat"));
        // The console toggles the domain switch, and Steve's later toggle flips it back, so the
        // switch is shared.
        run("/disabledomains");
        assertTrue(out().contains("Domains are now disabled!"));
        // Four right clicks, each 5 ticks apart, cycle the limitless selection to the domain.
        for (int i = 0; i < 4; i++) run("Steve right", "tick 5");
        assertEquals("[DOMAIN] Infinite Void Selected!", last("Steve", "actionbar"));
        run("Steve left");
        assertEquals("Domains are disabled.", last("Steve", "chat"));
        run("op Steve", "Steve /disabledomains");
        assertEquals("Domains are now enabled!", last("Steve", "chat"));
    }

    @Test
    void disableabilitiesRefusesLeftClicksForEveryoneOrOnePlayer() {
        String off = "Your abilities are currently disabled.";
        run("join Steve", "join Alex", "/grade set Steve 25", "/grade set Alex 25",
                "/givecrystal limitless Steve", "/givecrystal limitless Alex", "Alex /disableabilities");
        assertEquals("You do not have permission to use this command!", last("Alex", "chat"));
        // The console turns every player's abilities off; the refusal shows on the action bar.
        run("/disableabilities", "Steve left");
        assertEquals(off, last("Steve", "actionbar"));
        // Right clicks still select while abilities are off; only left clicks are refused.
        run("tick 5", "Steve right");
        assertEquals("[PROJECTILE] Blue Selected!", last("Steve", "actionbar"));
        run("/disableabilities", "tick 5", "Steve left");
        assertEquals("LAPSE BLUE!", last("Steve", "chat"));

        // Disabling Steve alone leaves Alex's left click working, so the per-player set does not
        // reach others.
        run("op Steve", "Steve /disableabilities Steve", "Alex right", "tick 5", "Steve left");
        assertEquals("Abilities are now disabled for Steve!", last("Steve", "chat"));
        assertEquals(off, last("Steve", "actionbar"));
        run("Alex left");
        assertEquals("LAPSE BLUE!", last("Alex", "chat"));
        run("tick 5", "Steve /disableabilities Steve", "Steve left");
        assertEquals("Abilities are now enabled for Steve!", last("Steve", "chat"));
        // The 5 ticks before the click let it pass the click gate, so the refusal line is absent
        // because abilities are back on.
        assertNotEquals(off, last("Steve", "actionbar"));
    }

    @Test
    void clicksActOnlyOnKnownModelsOncePer200Ms() {
        // The second right click comes within 200 ms, so only one selection line is sent.
        run("join Steve", "/grade set Steve 500", "/givecrystal limitless Steve", "Steve right", "Steve right");
        assertEquals(1, count("Steve", "actionbar: [PROJECTILE] Blue Selected!"));
        run("tick 5", "Steve left", "Steve left");
        assertEquals(1, count("Steve", "chat: LAPSE BLUE!"));
        // The second left click is swallowed by the click gate, not refused by a cooldown, so no
        // cooldown line appears.
        assertTrue(player("Steve").received.stream().noneMatch(r -> r.startsWith("actionbar: Ability Cooldown")));

        // An item with meta but no model, an unknown model and an empty hand do nothing, and take no click gate.
        ItemStack plain = new ItemStack(Material.WARPED_FUNGUS_ON_A_STICK);
        ItemMeta m = plain.getItemMeta();
        m.displayName(Component.text("No model"));
        plain.setItemMeta(m);
        player("Steve").getInventory().setItem(1, plain);
        run("/givecrystal spear_of_heaven Steve", "tick 5");
        int before = player("Steve").received.size();
        // The unmodelled item's clicks take no gate: the immediate right click in slot 0 still
        // advances Blue to Red.
        run("Steve slot 1", "Steve right", "Steve left", "Steve slot 0", "Steve right", "tick 5");
        // An empty hand likewise leaves the gate open, and the next selection is Hollow Purple.
        run("Steve slot 3", "Steve right", "Steve left", "Steve slot 0", "Steve right", "tick 5");
        // The spear is given into the first free slot, 2, and is the unknown-model case.
        run("Steve slot 2", "Steve right", "tick 5", "Steve left", "tick 5");
        assertEquals(List.of("[PROJECTILE] Red Selected!", "[PROJECTILE] Hollow Purple Selected!"),
                player("Steve").received.stream().filter(r -> r.startsWith("actionbar: [")).skip(1).map(r -> r.substring(11)).toList());
        // No chat line followed any of these clicks, and the log shows no SEVERE error.
        assertTrue(player("Steve").received.subList(before, player("Steve").received.size()).stream().noneMatch(r -> r.startsWith("chat")));
        assertFalse(out().contains("SEVERE"), out());
    }

    @Test
    void clicksAreRefusedNearAnotherDomainAndWhileHeavenlyRestricted() {
        String near = "You can't use abilities near/in a domain!";
        run("join Steve", "join Alex", "/grade set Steve 500", "/grade set Alex 500", "/givecrystal limitless Steve",
                "/givecrystal jackpot Alex", "Alex move 10 64 0");
        // Alex's three right clicks select the jackpot domain and the left click charges it 10
        // blocks from Steve.
        for (int i = 0; i < 3; i++) run("Alex right", "tick 5");
        run("Alex left", "tick 40");
        // The domain counts once it is built, some ticks after the charge.
        for (int i = 0; i < 20 && !near.equals(last("Steve", "actionbar")); i++) run("tick 5", "Steve left");
        assertEquals(near, last("Steve", "actionbar"));
        // Alex, inside his own domain, still uses abilities; only the other player is refused.
        run("tick 5", "Alex right", "tick 5", "Alex left");
        assertEquals("[Rough Energy Activated]", last("Alex", "chat"));
        // At x 80, far from the domain, Steve's ability fires again.
        run("Steve move 80 64 0", "Steve right", "tick 5", "Steve left", "tick 5");
        assertEquals("LAPSE BLUE!", last("Steve", "chat"));

        // Slot 1 now holds the heavenly_restriction crystal; after using it, a left click with the
        // limitless crystal in slot 0 is refused.
        run("/givecrystal heavenly_restriction Steve", "Steve slot 1", "Steve right", "tick 5", "Steve left", "tick 5",
                "Steve slot 0", "Steve left");
        assertEquals("You can't use abilities while heavenly restricted!", last("Steve", "actionbar"));
    }
}
