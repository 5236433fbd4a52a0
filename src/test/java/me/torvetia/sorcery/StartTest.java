/*
 * Checks one full life of the plugin on the in-process server. The first start logs no SEVERE line
 * and writes sorceryconfig.yml, points.yml and the datapack zip. A limitless crystal is then given
 * and its use refused, and a grade and an edited config are written before the stop. After start()
 * over the same folder, the edited resource-pack setting is kept, no resource pack prompt reaches
 * the player who joins, and /grade still shows 30.
 */
package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerHarness {

    @Test
    void enablesWritesItsFilesAndKeepsThemOverARestart() throws Exception {
        assertTrue(out().contains("[Sorcery] Plugin enabled!"));
        assertFalse(out().contains("SEVERE"), out());
        File data = new File(folder, "plugins/Sorcery");
        String config = Files.readString(new File(data, "sorceryconfig.yml").toPath());
        assertTrue(config.contains("# Set to false to disable the prompt.\nresource-pack: true"));
        assertTrue(config.contains("health-mode: hearts"));
        assertTrue(new File(data, "points.yml").exists());
        assertTrue(new File(folder, "world/datapacks/takadachan_dp.zip").exists());
        assertTrue(out().contains("Preloaded lawyerdomain.nbt successfully!"));

        run("join Steve", "op Steve", "Steve /givecrystal limitless");
        assertEquals("Given Crystal of Infinity!", last("Steve", "chat"));
        run("Steve right");
        assertTrue(last("Steve", "actionbar").contains("LOCKED ABILITY"));

        run("/grade set Steve 30");
        // The edit is written while the server still runs, so the check after the restart shows
        // that stopping and enabling again leave a changed sorceryconfig.yml as it is.
        Files.writeString(new File(data, "sorceryconfig.yml").toPath(), config.replace("resource-pack: true", "resource-pack: false"));
        server.stop();
        assertTrue(out().contains("[Sorcery] Plugin disabled!"));

        start();
        run("join Steve");
        assertTrue(Files.readString(new File(data, "sorceryconfig.yml").toPath()).contains("resource-pack: false"));
        // Received lines start with their kind, so no entry beginning with resourcepack means no
        // prompt was sent once resource-pack is false.
        assertTrue(player("Steve").received.stream().noneMatch(r -> r.startsWith("resourcepack")));
        run("Steve /grade");
        assertTrue(player("Steve").received.stream().anyMatch(r -> r.contains("30")), player("Steve").received.toString());
    }
}
