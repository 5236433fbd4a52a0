// Stand-in for the Paper server (not Paper): starts the server on a plugin jar and plays the players' part from console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

public class Console {
    private final Server server;
    private final PrintStream out;

    public Console(Server server, PrintStream out) { this.server = server; this.out = out; }

    /** java -cp stand-in.jar:libs standin.Console PLUGIN.jar [SERVER_FOLDER]; lines from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 1 ? args[1] : "run"), System.out);
        server.loadPlugin(new File(args[0]));
        server.enable();
        Console console = new Console(server, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("console: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(player(w[1]));
            case "op" -> player(w[1]).setOp(true);
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "tick" -> server.tick(Integer.parseInt(w[1]));
            case "info" -> info(w.length > 1 ? w[1] : null);
            case "block" -> {
                var b = server.getWorlds().getFirst().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                if (w.length > 4) b.setType(Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
                out.println("block " + w[1] + " " + w[2] + " " + w[3] + ": " + b.getBlockData().getAsString());
            }
            case "spawn" -> {
                Entity e = server.getWorlds().getFirst().spawnEntity(new Location(server.getWorlds().getFirst(),
                        Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])), EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                out.println("spawned " + e.getType() + " " + e.getEntityId());
            }
            default -> {
                if (w[0].startsWith("/")) server.dispatchCommand(server.getConsoleSender(), line.trim().substring(1));
                else act(player(w[0]), w, line.stripLeading().substring(w[0].length()).stripLeading());
            }
        }
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private Entity entity(String nameOrId) {
        Player p = server.getPlayer(nameOrId);
        if (p != null) return p;
        for (World world : server.getWorlds()) for (Entity e : world.getEntities()) if (String.valueOf(e.getEntityId()).equals(nameOrId)) return e;
        throw new IllegalArgumentException("no entity " + nameOrId);
    }

    /** What a player does. */
    private void act(Player p, String[] w, String rest) {
        var pm = server.getPluginManager();
        if (rest.startsWith("/")) { server.dispatchCommand(p, rest.substring(1)); return; }
        switch (w[1]) {
            case "tab" -> out.println("[" + p.getName() + "] tab: " + String.join(" ", server.tabComplete(p, rest.substring(3).stripLeading().substring(1))));
            // Every click is reported as a click in the air with no block or face, even where a
            // real player would be clicking a block.
            case "right", "left" -> pm.callEvent(new PlayerInteractEvent(p, w[1].equals("right") ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR,
                    p.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
            case "hit" -> {
                // The damage is the attacker's attack-damage attribute alone, whereas a real melee
                // hit also scales with the attack cooldown and adds critical and enchantment
                // bonuses.
                if (entity(w[2]) instanceof LivingEntity target) target.damage(p.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), p);
            }
            case "eat" -> {
                // The held stack loses one item at once, with no check that it can be eaten and no
                // use time, unlike the game, where the item must be used until it is finished.
                ItemStack item = p.getInventory().getItemInMainHand();
                PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(p, item, EquipmentSlot.HAND);
                pm.callEvent(event);
                if (!event.isCancelled()) item.setAmount(item.getAmount() - 1);
            }
            case "drop" -> {
                // The whole held stack is dropped, as the game does only for the drop-stack key; a
                // plain drop there throws a single item.
                ItemStack item = p.getInventory().getItemInMainHand();
                if (item.getType().isAir()) return;
                p.getInventory().setItemInMainHand(null);
                Item drop = p.getWorld().dropItemNaturally(p.getLocation(), item);
                PlayerDropItemEvent event = new PlayerDropItemEvent(p, drop);
                pm.callEvent(event);
                if (event.isCancelled()) {
                    drop.remove();
                    p.getInventory().setItemInMainHand(item);
                }
            }
            case "slot" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "respawn" -> { if (w.length > 2 && w[2].equals("wait")) p.waitsOnDeathScreen = true; else p.respawn(); }
            case "look" -> {
                Location l = p.getLocation();
                l.setYaw(Float.parseFloat(w[2]));
                l.setPitch(Float.parseFloat(w[3]));
                p.teleport(l);
            }
            case "move" -> p.move(p.getLocation(), new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), p.getLocation().getYaw(), p.getLocation().getPitch()));
            case "jump" -> {
                if (p.isOnGround()) p.setVelocity(p.getVelocity().setY(p.getAttribute(Attribute.JUMP_STRENGTH).getValue()));
                server.tick();
            }
            case "fly" -> {
                PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(p, !p.isFlying());
                pm.callEvent(event);
                if (!event.isCancelled() && p.getAllowFlight()) p.setFlying(!p.isFlying());
            }
            case "open" -> p.openInventory(server.createInventory(null, 27, net.kyori.adventure.text.Component.text("Chest")));
            case "click" -> {
                InventoryView view = p.getOpenInventory();
                int slot = Integer.parseInt(w[2]);
                String kind = w.length > 3 ? w[3] : "";
                int key = kind.equals("number") ? Integer.parseInt(w[4]) : -1;
                // A left click with a bundle on the cursor, or onto a bundle, is a bundle action (bundle contents are not kept).
                ItemStack under = new InventoryClickEvent(view, slot, ClickType.LEFT, InventoryAction.NOTHING).getCurrentItem(), cursor = p.getItemOnCursor();
                // Apart from the shift, number-key and bundle cases, a left click always swaps
                // cursor and slot wholesale, while the game merges a cursor stack into a slot
                // holding the same kind of item.
                InventoryAction action = kind.equals("shift") ? InventoryAction.MOVE_TO_OTHER_INVENTORY : key >= 0 ? InventoryAction.HOTBAR_SWAP
                        : cursor.getType() == Material.BUNDLE && under != null ? InventoryAction.PICKUP_ALL_INTO_BUNDLE
                        : under != null && under.getType() == Material.BUNDLE && !cursor.getType().isAir() ? InventoryAction.PLACE_ALL_INTO_BUNDLE : InventoryAction.PICKUP_ALL;
                InventoryClickEvent event = new InventoryClickEvent(view, slot, kind.equals("shift") ? ClickType.SHIFT_LEFT : key >= 0 ? ClickType.NUMBER_KEY : ClickType.LEFT, action, key);
                pm.callEvent(event);
                if (!event.isCancelled() && event.getClickedInventory() != null) {
                    ItemStack current = event.getCurrentItem();
                    if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && current != null) {
                        var other = event.getClickedInventory() == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                        event.getClickedInventory().setItem(event.getSlot(), other.addItem(current).get(0));
                    } else if (action == InventoryAction.HOTBAR_SWAP) {
                        event.getClickedInventory().setItem(event.getSlot(), p.getInventory().getItem(key));
                        p.getInventory().setItem(key, current);
                    } else if (action == InventoryAction.PICKUP_ALL) {
                        event.getClickedInventory().setItem(event.getSlot(), cursor.getType().isAir() ? null : cursor);
                        p.setItemOnCursor(current);
                    }
                }
            }
            case "craft" -> {
                CraftingInventory grid = new CraftingInventory();
                // Only the held item is placed, in grid slot 1, and the result is always paper
                // whatever the recipe, so what is printed depends only on listeners that change or
                // clear that result.
                grid.setItem(1, p.getInventory().getItemInMainHand());
                grid.setResult(new ItemStack(Material.PAPER));
                pm.callEvent(new PrepareItemCraftEvent(grid, p.getOpenInventory()));
                ItemStack result = grid.getResult();
                out.println("[" + p.getName() + "] craft result: " + (result == null || result.getType().isAir() ? "none" : result.getType()));
            }
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    /** Health, position, game mode, effects, changed attributes, inventory, boss bars, flags, who cannot see whom. */
    private void info(String which) {
        List<Entity> list = new ArrayList<>();
        if (which != null) list.add(entity(which)); else list.addAll(server.getWorlds().getFirst().getEntities());
        for (Entity e : list) {
            StringJoiner s = new StringJoiner(" | ", e.getType() + " " + e.getEntityId() + (e instanceof Player p ? " " + p.getName() : "") + ": ", "");
            Location l = e.getLocation();
            s.add(String.format("at %.2f %.2f %.2f", l.getX(), l.getY(), l.getZ()));
            if (e instanceof LivingEntity le) {
                s.add(String.format("health %.1f/%.1f", le.getHealth(), le.getMaxHealth()));
                StringJoiner fx = new StringJoiner(", ", "effects [", "]");
                for (PotionEffect pe : le.getActivePotionEffects()) fx.add(pe.getType().getName() + " " + (pe.getAmplifier() + 1) + " " + pe.getDuration());
                s.add(fx.toString());
                StringJoiner at = new StringJoiner(", ", "attributes [", "]");
                for (Attribute a : Attribute.values()) {
                    AttributeInstance ai = le.getAttribute(a);
                    if (ai.getValue() != a.getDefault()) at.add(a + "=" + ai.getValue());
                }
                s.add(at.toString());
            }
            if (e instanceof Player p) {
                s.add(p.getGameMode().toString());
                StringJoiner inv = new StringJoiner(", ", "inventory [", "]");
                ItemStack[] c = p.getInventory().getContents();
                for (int i = 0; i < c.length; i++) if (c[i] != null && !c[i].getType().isAir()) inv.add(i + ":" + describe(c[i]));
                s.add(inv + " held " + p.getInventory().getHeldItemSlot());
                if (!p.getItemOnCursor().getType().isAir()) s.add("cursor " + describe(p.getItemOnCursor()));
                for (BossBar bar : server.getBossBars()) if (bar.getPlayers().contains(p) && bar.isVisible()) s.add("bossbar " + bar.getTitle().replaceAll("§.", ""));
                List<String> unseen = new ArrayList<>();
                for (Player o : server.getOnlinePlayers()) if (!p.canSee(o)) unseen.add(o.getName());
                if (!unseen.isEmpty()) s.add("cannot see " + unseen);
                if (p.isOp()) s.add("op");
                if (p.getAllowFlight()) s.add("allow-flight");
                if (p.isFlying()) s.add("flying");
            }
            List<String> flags = new ArrayList<>();
            if (e.isInvulnerable()) flags.add("invulnerable");
            if (e instanceof LivingEntity le && !le.hasAI()) flags.add("no-ai");
            if (e instanceof LivingEntity le && le.isInvisible()) flags.add("invisible");
            if (!e.hasGravity()) flags.add("no-gravity");
            if (!e.getScoreboardTags().isEmpty()) flags.add("tags " + e.getScoreboardTags());
            if (!flags.isEmpty()) s.add(String.join(" ", flags));
            out.println(s);
        }
    }

    private static String describe(ItemStack i) {
        String name = i.hasItemMeta() && i.getItemMeta().displayName() != null
                ? net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(i.getItemMeta().displayName()) : "";
        String model = i.hasItemMeta() && i.getItemMeta().getItemModel() != null ? " model=" + i.getItemMeta().getItemModel().getKey() : "";
        return i.getType() + "x" + i.getAmount() + (name.isEmpty() ? "" : " \"" + name + "\"") + model;
    }

}
