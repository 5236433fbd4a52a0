package me.torvetia.sorcery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import standin.UpdateServer;

/** The update notice against the stand-in update server, with update-check-url in config.yml. */
class UpdateCheckTest extends ServerHarness {
    private int mark;

    /** Restarts the server with the setting pointing at the stand-in's versions list. */
    private String restartWith(HttpServer updates) throws Exception {
        String url = "http://127.0.0.1:" + updates.getAddress().getPort() + "/v2/project/Tn5E8cbn/version";
        Files.writeString(new File(folder, "plugins/Sorcery/config.yml").toPath(), "update-check-url: " + url + "\n");
        server.stop();
        mark = out().length();
        start();
        return url;
    }

    /** The log since the restart, once it holds the text (the check runs off the main thread). */
    private String waitFor(String text) {
        for (int i = 0; i < 100 && !out().substring(mark).contains(text); i++) run("tick 1");
        return out().substring(mark);
    }

    private boolean told(String name) { return player(name).received.stream().anyMatch(r -> r.contains("new Sorcery version")); }

    @Test
    void aNewerVersionIsLoggedAndToldToOperatorsWhoJoin() throws Exception {
        HttpServer updates = UpdateServer.start(0, "9.9.9");
        try {
            restartWith(updates);
            String warning = "[Sorcery] A new version is available: 9.9.9 (running 1.0.0)";
            assertTrue(waitFor(warning).contains(warning), out());
            run("join Steve", "op Steve", "quit Steve", "join Steve", "join Alex");
            assertEquals("A new Sorcery version is available: 9.9.9 (running 1.0.0)", last("Steve", "chat"));
            assertFalse(told("Alex"));
        } finally {
            updates.stop(0);
        }
    }

    @Test
    void theOwnVersionGivesNoNoticeAndNoAnswerOneLogLine() throws Exception {
        HttpServer updates = UpdateServer.start(0, server.getLoadedPlugin().getDescription().getVersion());
        String url = restartWith(updates);
        run("tick 20");
        assertFalse(out().substring(mark).contains(url), out());
        assertFalse(out().substring(mark).contains("new version"), out());
        run("join Steve", "op Steve", "quit Steve", "join Steve");
        assertFalse(told("Steve"));

        // The same URL with no server behind it: one line naming what failed, and the plugin runs on.
        updates.stop(0);
        restartWith(updates);
        String failed = "[Sorcery] Update check of " + url + " failed: java.net.ConnectException";
        assertTrue(waitFor(failed).contains(failed), out());
        run("tick 10");
        String log = out().substring(mark);
        assertEquals(1, log.lines().filter(l -> l.contains(url)).count(), log);
        assertTrue(log.contains("[Sorcery] Plugin enabled!") && server.getLoadedPlugin().isEnabled());
        run("join Steve", "op Steve", "quit Steve", "join Steve");
        assertFalse(told("Steve"));
    }
}
