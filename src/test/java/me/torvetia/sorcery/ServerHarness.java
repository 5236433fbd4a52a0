package me.torvetia.sorcery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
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

    protected World world() { return server.getWorlds().getFirst(); }

    /** Stops the server, replaces a text of sorceryconfig.yml and starts it again. */
    protected void restartWith(String from, String to) throws Exception {
        server.stop();
        Path config = new File(folder, "plugins/Sorcery/sorceryconfig.yml").toPath();
        Files.writeString(config, Files.readString(config).replace(from, to));
        start();
    }

    /** A zombie with the given health, so it outlives the hits. */
    protected LivingEntity zombie(double x, double z, double health) {
        run("spawn zombie " + x + " 64 " + z);
        LivingEntity e = (LivingEntity) world().getEntities().getLast();
        e.getAttribute(Attribute.MAX_HEALTH).setBaseValue(health);
        e.setHealth(health);
        return e;
    }

    /** A private field of the stand-in: its list of event handlers, its tasks, a task's period. */
    protected Object field(Class<?> owner, Object of, String name) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** The number of event handlers registered on the server. */
    protected int handlers() throws ReflectiveOperationException {
        return ((List<?>) field(PluginManager.class, server.getPluginManager(), "handlers")).size();
    }

    /** The last thing of that kind ("chat", "actionbar", "title") the player received. */
    protected String last(String name, String kind) {
        var r = player(name).received;
        for (int i = r.size() - 1; i >= 0; i--) if (r.get(i).startsWith(kind + ": ")) return r.get(i).substring(kind.length() + 2);
        return null;
    }
}
