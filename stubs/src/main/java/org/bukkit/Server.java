// Stand-in for the Paper server (not Paper): loads one plugin, keeps the world and the players, and runs the ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.entity.ai.MobGoals;
import io.papermc.paper.ban.BanListType;
import net.kyori.adventure.text.Component;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.structure.StructureManager;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final StructureManager structureManager = new StructureManager();
    private final MobGoals mobGoals = new MobGoals();
    private final ProfileBanList banList = new ProfileBanList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    /** Who is op, kept between sessions: an operator is op when he joins. */
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    private final CommandSender console;
    private JavaPlugin plugin;
    private long lastTick = System.nanoTime();

    /** A server in the folder; what players receive and the log go to out (null: the log only to standard error). */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        logger.setUseParentHandlers(false);
        ConsoleHandler h = new ConsoleHandler() { { setOutputStream(out != null ? out : System.err); } };
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String s = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + r.getLevel() + "]: " + r.getMessage() + "\n";
                if (r.getThrown() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(w));
                    s += w;
                }
                return s;
            }
        });
        // The logger is global: a server started again in the same JVM replaces the last one's handler.
        for (java.util.logging.Handler old : logger.getHandlers()) logger.removeHandler(old);
        logger.addHandler(h);
        console = new CommandSender() {
            @Override public void sendMessage(String m) { logger.info(m.replaceAll("§.", "")); }
            @Override public void sendMessage(Component m) { sendMessage(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(m)); }
            @Override public String getName() { return "CONSOLE"; }
            @Override public boolean isOp() { return true; }
            @Override public boolean hasPermission(String p) { return true; }
        };
        try {
            for (String line : Files.readAllLines(new File(folder, "usercache.txt").toPath())) {
                String[] parts = line.split(" ", 2);
                knownNames.put(UUID.fromString(parts[0]), parts[1]);
            }
        } catch (IOException | RuntimeException ignored) { }
        worlds.add(new World("world", new File(folder, "world")));
    }

    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public StructureManager getStructureManager() { return structureManager; }
    public MobGoals getMobGoals() { return mobGoals; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public CommandSender getConsoleSender() { return console; }
    public List<World> getWorlds() { return new ArrayList<>(worlds); }
    public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    /**
     * This is always the same fixed string, where Paper reports the game version that the running
     * server is built for.
     */
    public String getMinecraftVersion() { return "1.21.4"; }
    /**
     * This only writes a log line and reloads nothing, where Bukkit reloads the server's data such
     * as advancements and loot tables.
     */
    public void reloadData() { logger.info("Reloading datapacks"); }
    public JavaPlugin getLoadedPlugin() { return plugin; }
    public List<BossBar> getBossBars() { return bossBars; }
    public ProfileBanList getBanList(BanListType type) { return banList; }

    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID id) { return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    /**
     * Only an exact name, ignoring case, is found here; Bukkit's getPlayer(String) falls back to
     * an online player whose name starts with the given text, so a partial name gives null in this
     * stub.
     */
    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) { return new OfflinePlayer(id, knownNames.get(id)); }

    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, size, title); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    // ---- the plugin ----

    /** Makes the main class of plugin.yml through the loader, with its data folder plugins/NAME. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml");
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
            logger.info("Loading " + description.getName() + " v" + description.getVersion());
            return plugin;
        }
    }

    public JavaPlugin loadPlugin(File jar) throws ReflectiveOperationException, IOException {
        return loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
    }

    /** onEnable, once the world exists; an exception is logged and leaves the plugin disabled. */
    public void enable() {
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | Error e) {
            logger.log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
        }
    }

    /** onDisable, then the known names are saved. */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException e) {
                logger.log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
        }
        StringBuilder s = new StringBuilder();
        knownNames.forEach((id, name) -> s.append(id).append(' ').append(name).append('\n'));
        try {
            Files.writeString(new File(folder, "usercache.txt").toPath(), s);
        } catch (IOException ignored) { }
        logger.info("Server stopped");
    }

    // ---- players ----

    /** A player joins at the world spawn; a banned player is refused (null). */
    public Player join(String name) {
        Player p = new Player(name);
        if (banList.isBanned(p.getUniqueId())) {
            logger.info(name + " was refused: banned");
            return null;
        }
        if (getPlayer(name) != null) return getPlayer(name);
        knownNames.put(p.getUniqueId(), name);
        p.setOnline(true);
        p.setOp(ops.contains(p.getUniqueId()));
        p.setLocationRaw(worlds.getFirst().getSpawnLocation());
        players.put(name.toLowerCase(), p);
        worlds.getFirst().addEntity(p);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** The quit event fires while the player still counts as online. */
    public void quit(Player p) {
        if (!p.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        if (p.isOp()) ops.add(p.getUniqueId()); else ops.remove(p.getUniqueId());
        players.remove(p.getName().toLowerCase());
        p.getWorld().removeEntity(p);
        logger.info(p.getName() + " left the game");
    }

    /** Prints what a player receives. */
    public void show(Player p, String line) { if (out != null) out.println("[" + p.getName() + "] " + line); }

    // ---- commands ----

    /** "name args": to the executor of the declared command; anything else is unknown. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        String name = parts[0].toLowerCase();
        Command command = plugin == null ? null : plugin.getCommand(name);
        // Only commands of the one loaded plugin are looked up, by the lowercased first word. A
        // missing command, one without an executor and one of a disabled plugin all end here with
        // a log line and false, and the sender is told nothing; Bukkit tells the sender the
        // command is unknown, and throws a CommandException for a disabled plugin's command.
        if (command == null || command.getExecutor() == null || !plugin.isEnabled()) {
            logger.info("Unknown command: " + line);
            return false;
        }
        // An exception from the executor reaches the caller unchanged, whereas Bukkit wraps it in
        // a CommandException.
        boolean ok = command.getExecutor().onCommand(sender, command, name, Arrays.copyOfRange(parts, 1, parts.length));
        // The usage is sent whole on every false, while Bukkit sends it only when it is not empty,
        // replaces <command> with the label first, and sends it line by line.
        if (!ok) sender.sendMessage(command.getUsage());
        return ok;
    }

    /** The completions of the last argument; a trailing space starts a new, empty one. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" +", -1);
        Command command = plugin == null ? null : plugin.getCommand(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) return List.of();
        List<String> r = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return r == null ? List.of() : r;
    }

    // ---- time ----

    /** One tick: players' motion, due tasks, mob goals, entity motion and AI, projectile hits; paced to 50 ms. */
    public void tick() {
        long wait = 50_000_000L - (System.nanoTime() - lastTick);
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTick = System.nanoTime();
        // A player's own motion comes from the client's movement packets, handled before the tick's tasks.
        for (Player p : getOnlinePlayers()) if (p.isValid()) p.tick();
        scheduler.tick();
        mobGoals.tick();
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                if (!e.isValid() || e instanceof Player) continue;
                e.tick();
                if (e instanceof Projectile p && p.isValid()) checkHit(w, p);
            }
        }
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /** A projectile within about a block of a living entity other than its shooter, or inside a solid block, hits it. */
    private void checkHit(World w, Projectile p) {
        Entity hit = null;
        for (Entity e : w.getEntities()) {
            if (e instanceof LivingEntity && e != p.getShooter() && e.isValid() && e.contains(p.getLocation(), 0.5)) { hit = e; break; }
        }
        boolean inBlock = p.getLocation().getBlock().isSolid();
        if (hit == null && !inBlock) return;
        ProjectileHitEvent event = new ProjectileHitEvent(p, hit, hit == null ? p.getLocation().getBlock() : null);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) p.remove();
    }
}
