/*
 * Guards against double handling by causing one event at a time and counting its effect, which
 * would double if a listener ran twice. The cases are the Base Restriction melee multiplier,
 * cancelling an Infinite Void charge when the caster quits, and single chat messages for eating a
 * finger and refusing a drop.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Each event is handled once per purpose: no listener runs twice for one event. */
class HandlersOnceTest extends ServerHarness {

    /**
     * Counts exact matches of one received line.
     */
    private long count(String name, String line) { return player(name).received.stream().filter(line::equals).count(); }

    @Test
    void baseRestrictionMultipliesMeleeDamageOnce() {
        // Steve at 30 points activates Base Restriction, and a zombie appears two blocks away.
        run("join Steve", "op Steve", "/grade set Steve 30", "Steve /givecrystal heavenly_restriction",
                "Steve right", "tick 5", "Steve left", "tick 5", "spawn zombie 2 64 0");
        LivingEntity zombie = (LivingEntity) server.getWorlds().getFirst().getEntities().getLast();
        run("Steve hit " + zombie.getEntityId());
        // A bare-hand 1 times 1.4 takes 1.4; applied twice it would take 1.96.
        assertEquals(20 - 1.4, zombie.getHealth(), 1e-9);
    }

    @Test
    void quittingDuringTheInfiniteVoidChargeCancelsIt() {
        run("join Steve", "op Steve", "join Alex", "/grade set Steve 500", "Steve /givecrystal limitless");
        // Four right clicks select Infinite Void, the fourth Limitless ability.
        for (int i = 0; i < 4; i++) run("Steve right", "tick 5");
        // Steve quits ten ticks into the charge. A hundred ticks later no dome block stands, and
        // Alex never sees the activation.
        run("Steve left", "tick 10", "quit Steve", "tick 100");
        assertEquals(org.bukkit.Material.AIR, server.getWorlds().getFirst().getBlockAt(16, 64, 0).getType());
        assertTrue(player("Alex").received.stream().noneMatch(r -> r.contains("Infinite Void Activated")));
    }

    @Test
    void messagesAreSentOnce() {
        run("join Steve", "op Steve", "Steve /givecrystal vessel", "Steve right", "tick 5", "Steve right",
                "Steve /givecrystal cursed_finger", "Steve slot 1", "Steve eat");
        assertEquals(1, count("Steve", "chat: You feel his presence..."));

        run("/grade set Steve 500", "Steve /givecrystal judgement", "tick 5", "Steve right", "tick 5", "Steve left");
        // Drops are tried from all nine hotbar slots, and exactly one refusal message must arrive.
        for (int slot = 0; slot < 9; slot++) {
            run("Steve slot " + slot, "Steve drop");
        }
        assertEquals(1, count("Steve", "chat: You cannot drop this item!"), player("Steve").received.toString());
    }
}
