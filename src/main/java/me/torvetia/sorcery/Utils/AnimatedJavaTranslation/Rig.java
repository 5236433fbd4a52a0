/*
 * Wraps an Animated Java rig that is summoned and driven through datapack functions, run as the
 * console. spawn() runs the summon function at the location, then takes the first untagged root
 * entity within 2 blocks and tags it "sorcery_managed" and with a random internal id. The play,
 * stop and remove functions then target that entity. Around each command the SEND_COMMAND_FEEDBACK
 * gamerule is turned off and then set back to its earlier value. A static list holds every rig
 * whose root was found, and purgeAllSynchronously empties it and also sweeps all worlds for
 * leftover rig entities.
 */
package me.torvetia.sorcery.Utils.AnimatedJavaTranslation;

import java.util.ArrayList;
import java.util.List;

import me.torvetia.sorcery.Utils.Utilities;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class Rig {
    /**
     * Static and shared by every rig. Holds only rigs whose root was found at spawn, and is used
     * by purgeAllSynchronously.
     */
    private static final List<Rig> activeRigs = new ArrayList<>();
    private final String namespace;
    private final String name;
    private final Location loc;
    private final Plugin plugin;
    private final String internalId;
    private Entity root;

    public Rig(String rigname, Location location, Plugin plugin) {
        this.namespace = "animated_java";
        this.name = rigname;
        this.loc = location;
        this.plugin = plugin;
        // Eight characters of a random UUID, e.g. "aj_rig_1a2b3c4d", used as a scoreboard tag so
        // remove() and purge can target just this rig's root.
        this.internalId = "aj_rig_" + java.util.UUID.randomUUID().toString().substring(0, 8);

        spawn();

        // If no root was found, the rig is not tracked, and every method that checks isRootLoaded
        // does nothing.
        if (this.root != null) {
            activeRigs.add(this);
        }
    }

    private void spawn() {
        World world = loc.getWorld();
        // A null gamerule value counts as false, so the restore step always has a boolean to write
        // back.
        boolean previous = Boolean.TRUE.equals(world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK));

        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
        // Locale.US keeps a dot as the decimal sign, so x = 10.5 formats as "10.500" and not
        // "10,500", which the command parser would reject.
        String summonCmd = String.format(java.util.Locale.US,
                "execute positioned %.3f %.3f %.3f run function %s:%s/summon {args:{}}",
                loc.getX(), loc.getY(), loc.getZ(), namespace, name);

        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), summonCmd);
        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, previous);

        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 2, 2, 2)) {
            boolean isAjRoot = entity.getScoreboardTags().contains("aj.global.root")
                    || entity.getScoreboardTags().contains("aj." + name.toLowerCase() + ".root");

            // Skipping roots already tagged "sorcery_managed" stops a second rig summoned nearby
            // from claiming the first rig's root.
            if (isAjRoot && !entity.getScoreboardTags().contains("sorcery_managed")) {
                this.root = entity;
                this.root.addScoreboardTag("sorcery_managed");
                this.root.addScoreboardTag(internalId);
                break;
            }
        }
    }

    public void setAnimation(String animation) {
        if (!isRootLoaded()) {
            return;
        }

        World world = root.getWorld();
        boolean previous = Boolean.TRUE.equals(world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK));
        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);
        String cmd;
        // The function path depends on Utilities.isVersionBelow26_1(). For rig "boss" and
        // animation "Idle" it is animated_java:boss/animations/animation_model_idle/play when that
        // returns true, and animated_java:boss/animations/idle/play otherwise.
        if (Utilities.isVersionBelow26_1()) {
            cmd = String.format("execute as %s at @s run function %s:%s/animations/animation_model_%s/play",
                    root.getUniqueId(), namespace, name, animation.toLowerCase());
        } else {
            cmd = String.format("execute as %s at @s run function %s:%s/animations/%s/play",
                    root.getUniqueId(), namespace, name, animation.toLowerCase());
        }

        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, previous);
    }

    public void stopAnimation(String animation) {
        if (!isRootLoaded()) {
            return;
        }

        World world = root.getWorld();
        boolean previous = Boolean.TRUE.equals(world.getGameRuleValue(GameRule.SEND_COMMAND_FEEDBACK));
        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, false);

        String cmd;
        if (Utilities.isVersionBelow26_1()) {
            cmd = String.format("execute as %s at @s run function %s:%s/animations/animation_model_%s/stop",
                    root.getUniqueId(), namespace, name, animation.toLowerCase());
        } else {
            cmd = String.format("execute as %s at @s run function %s:%s/animations/%s/stop",
                    root.getUniqueId(), namespace, name, animation.toLowerCase());
        }
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        world.setGameRule(GameRule.SEND_COMMAND_FEEDBACK, previous);
    }

    public void remove() {
        // A rig whose root is gone returns here and stays in activeRigs.
        if (!isRootLoaded()) return;

        activeRigs.remove(this);

        // Targets the root by its internal tag and runs the rig's own remove function first.
        String cmd = String.format("execute as @e[tag=%s] at @s run function %s:%s/remove", internalId, namespace, name);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);

        // Two ticks later, any bones and the root that are still valid are removed directly. root
        // is then set to null in every case, so isRootLoaded reports false after that.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (root != null && root.isValid()) {
                getAllBones().forEach(Entity::remove);
                root.remove();
            }
            root = null;
        }, 2L);
    }

    public static void purgeAllSynchronously() {
        Bukkit.getLogger().info("[Sorcery] Initiating heavy-duty synchronous Animated Java rig purge...");

        // Iterates a copy and clears the list first, so the list is empty afterward even if a
        // removal throws.
        List<Rig> snapshot = new ArrayList<>(activeRigs);
        activeRigs.clear();

        for (Rig rig : snapshot) {
            if (rig.root != null) {
                try {
                    String cmd = String.format("execute as @e[tag=%s] at @s run function %s:%s/remove",
                            rig.internalId, rig.namespace, rig.name);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Throwable ignored) {}

                List<Entity> allParts = new ArrayList<>();
                allParts.add(rig.root);
                collectPassengersForcefully(rig.root, allParts);

                for (Entity part : allParts) {
                    try {
                        // Passengers are dismounted before each part is removed, and each part has
                        // its own try so one failure does not stop the rest.
                        part.getPassengers().forEach(part::removePassenger);
                        part.remove();
                    } catch (Throwable ignored) {}
                }
            }
        }

        // Sweep all worlds for leftover rig entities not tracked in activeRigs
        for (World world : Bukkit.getWorlds()) {
            // The entity list is copied because entities are removed while it is being walked. Any
            // tag shaped "aj.<x>.root" matches, so rigs that this class did not spawn are removed
            // as well.
            List<Entity> worldEntities = new ArrayList<>(world.getEntities());
            for (Entity entity : worldEntities) {
                try {
                    boolean isAjRoot = entity.getScoreboardTags().stream()
                            .anyMatch(tag -> tag.startsWith("aj.") && tag.endsWith(".root"));

                    if (entity.getScoreboardTags().contains("sorcery_managed") || isAjRoot) {
                        List<Entity> orphanTree = new ArrayList<>();
                        orphanTree.add(entity);
                        collectPassengersForcefully(entity, orphanTree);
                        for (Entity part : orphanTree) {
                            part.getPassengers().forEach(part::removePassenger);
                            part.remove();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }

        Bukkit.getLogger().info("[Sorcery] Synchronous rig purge completed successfully.");
    }

    /**
     * Depth-first walk down the passenger tree. The contains check skips entities already
     * collected, which also ends any cycle. Returns at once on a null parent.
     */
    private static void collectPassengersForcefully(Entity parent, List<Entity> found) {
        if (parent == null) return;
        for (Entity passenger : parent.getPassengers()) {
            if (!found.contains(passenger)) {
                found.add(passenger);
                collectPassengersForcefully(passenger, found);
            }
        }
    }

    /**
     * Returns an empty list when the root is not loaded. Otherwise the root comes first, then all
     * nested passengers in depth-first order.
     */
    public List<Entity> getAllBones() {
        List<Entity> allParts = new ArrayList<>();
        if (isRootLoaded()) {
            allParts.add(root);
            collectDeepPassengers(root, allParts);
        }
        return allParts;
    }

    /**
     * Same walk as collectPassengersForcefully, but with no null check, so callers pass a loaded
     * root.
     */
    private void collectDeepPassengers(Entity parent, List<Entity> found) {
        for (Entity passenger : parent.getPassengers()) {
            if (!found.contains(passenger)) {
                found.add(passenger);
                collectDeepPassengers(passenger, found);
            }
        }
    }

    /**
     * May return null, or an entity that is no longer valid. Use isRootLoaded to check.
     */
    public Entity getRoot() {
        return root;
    }

    public boolean isRootLoaded() {
        return root != null && root.isValid();
    }

    public void teleport(Location loc) {
        // Only the root entity is passed to teleport, and nothing happens when it is not loaded.
        if(isRootLoaded()) root.teleport(loc);
    }
}
