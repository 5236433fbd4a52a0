package me.torvetia.sorcery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.Console;

/**
 * Starts the stand-in server in-process on the plugin from the test classpath, as the console
 * does with the jar, and plays lines through the same console.
 */
public abstract class ServerHarness {
    protected File folder;
    protected Server server;
    protected Console console;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void startServer() throws Exception {
        folder = Files.createTempDirectory("sorcery").toFile();
        start();
    }

    /** A server over the same folder: loads the plugin and enables it. */
    protected void start() throws Exception {
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        server = new Server(folder, out);
        server.loadPlugin(getClass().getClassLoader());
        server.enable();
        console = new Console(server, out);
    }

    @AfterEach
    void stopServer() { server.stop(); }

    /** Runs console lines. */
    protected void run(String... lines) { for (String l : lines) console.run(l); }

    protected String out() { return output.toString(StandardCharsets.UTF_8); }

    protected Player player(String name) { return server.getPlayer(name); }

    /** The last thing of that kind ("chat", "actionbar", "title") the player received. */
    protected String last(String name, String kind) {
        var r = player(name).received;
        for (int i = r.size() - 1; i >= 0; i--) if (r.get(i).startsWith(kind + ": ")) return r.get(i).substring(kind.length() + 2);
        return null;
    }
}
