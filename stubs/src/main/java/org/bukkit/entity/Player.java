// Stand-in for the Paper API (not Paper): a connected player, played through the console; what it receives is recorded.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity {
    private final String name;
    private boolean op, online, allowFlight, flying;
    private float walkSpeed = 0.2f, flySpeed = 0.1f;
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<String> permissions = new HashSet<>();
    /** What the player received, as "chat: text", "actionbar: text", "title: text", "sound: NAME", "resourcepack: url". */
    public final List<String> received = new ArrayList<>();

    /** The UUID an offline-mode server gives the name. */
    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    public void addPermission(String permission) { permissions.add(permission); }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float s) { walkSpeed = s; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float s) { flySpeed = s; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public PlayerProfile getPlayerProfile() { return new PlayerProfile(uuid, name); }
    public Scoreboard getScoreboard() { return Bukkit.getServer().getScoreboard(); }

    // ---- who sees whom ----

    public void hidePlayer(Plugin plugin, Player other) { hidden.add(other.getUniqueId()); }
    public void showPlayer(Plugin plugin, Player other) { hidden.remove(other.getUniqueId()); }
    public boolean canSee(Player other) { return !hidden.contains(other.getUniqueId()); }

    /** Players who hostile mobs go for: alive, in survival or adventure. */
    public boolean isTargetable() {
        return !isDead() && online && (getGameMode() == GameMode.SURVIVAL || getGameMode() == GameMode.ADVENTURE);
    }

    // ---- what the client is sent ----

    static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    private void receive(String kind, String text) {
        String line = kind + ": " + text.replaceAll("§.", "");
        received.add(line);
        Bukkit.getServer().show(this, line);
    }

    @Override public void sendMessage(String message) { receive("chat", message); }
    @Override public void sendMessage(Component message) { receive("chat", plain(message)); }
    public void sendActionBar(Component message) { receive("actionbar", plain(message)); }
    public void sendActionBar(String message) { receive("actionbar", message); }

    public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        receive("title", plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) { received.add("sound: " + sound); }
    public void playSound(Entity e, Sound sound, float volume, float pitch) { received.add("sound: " + sound); }
    public void playSound(Entity e, String sound, float volume, float pitch) { received.add("sound: " + sound); }
    public void playSound(Location l, String sound, float volume, float pitch) { received.add("sound: " + sound); }
    public void stopAllSounds() { }
    public void swingOffHand() { }
    public void setResourcePack(String url, String hash) { receive("resourcepack", url); }

    /** Ends the session. */
    public void kick(Component reason) {
        receive("kick", plain(reason));
        Bukkit.getServer().quit(this);
    }

    public void kick() { kick(Component.text("Kicked")); }

    /** A tick that moves the player (a jump, a launch, a fall) is a move, as the client reports it; cancelled, it is undone. */
    @Override
    public void tick() {
        Location from = getLocation();
        super.tick();
        Location to = getLocation();
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) move(from, to);
    }

    /** A move the client reports: the player ends where PlayerMoveEvent says, or back at from when it is cancelled. */
    public void move(Location from, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, from, to);
        Bukkit.getPluginManager().callEvent(event);
        teleport(event.isCancelled() ? from : event.getTo());
    }

    // ---- damage and death ----

    @Override
    protected boolean immune() {
        return super.immune() || getGameMode() == GameMode.CREATIVE || getGameMode() == GameMode.SPECTATOR;
    }

    /** Set by the console's "NAME respawn wait": after a death the client stays on the death screen until respawn(). */
    public boolean waitsOnDeathScreen;

    /** The death event with drops and items to keep; the client respawns at once unless it waits on the death screen. */
    @Override
    protected void die() {
        if (isDead()) return;
        setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : getInventory().getContents()) if (i != null && !i.getType().isAir()) drops.add(i);
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        Bukkit.getPluginManager().callEvent(event);
        getInventory().clear();
        for (ItemStack keep : event.getItemsToKeep()) getInventory().addItem(keep);
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        clearActivePotionEffects();
        if (!waitsOnDeathScreen) respawn();
    }

    /** The client clicks Respawn: full health at the world spawn, with PlayerRespawnEvent. */
    public void respawn() {
        if (!isDead()) return;
        setDead(false);
        setHealth(getMaxHealth());
        setFireTicks(0);
        setKiller(null);
        setVelocity(new org.bukkit.util.Vector());
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, getWorld().getSpawnLocation());
        Bukkit.getPluginManager().callEvent(respawn);
        teleport(respawn.getRespawnLocation());
    }
}
