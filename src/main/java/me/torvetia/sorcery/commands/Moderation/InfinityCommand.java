package me.torvetia.sorcery.commands.Moderation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.torvetia.sorcery.characters.HeavenlyRestriction;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Toggles a per-player Infinity state. While it is on, a repeating task pushes nearby living
 * entities away and freezes incoming projectiles, and the handlers below cancel most damage to
 * that player.
 */
public class InfinityCommand implements CommandExecutor, Listener {
    private final Plugin plugin;
    public InfinityCommand(Plugin plugin) {
        this.plugin = plugin;
        // The constructor registers this object as a listener, so each new instance adds another
        // set of handlers.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    private final Set<UUID> infinityEnabled = new HashSet<>();
    private final Map<UUID, BukkitTask> tasks = new HashMap<>();
    /**
     * One set for all Infinity users. Ids are added by the tick loop and by the projectile-hit
     * handler, and every running loop releases and drops entries more than 2 blocks from its own
     * player, unless another Infinity user still holds them.
     */
    private final Set<UUID> frozenProjectiles = new HashSet<UUID>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this.");
            return true;
        }
        // Operators pass even without the sorcery.infinity permission.
        if (!player.isOp() && !player.hasPermission("sorcery.infinity")) {
            sender.sendMessage("§cYou cannot use this command.");
            return true;
        }
        toggleInfinity(player);
        return true;
    }

    /**
     * Disabling clears the flag before cancelling the task. The loop also checks the flag each
     * tick, so it stops even if no task was stored.
     */
    private void toggleInfinity(Player player) {
        UUID id = player.getUniqueId();

        if (infinityEnabled.contains(id)) {
            infinityEnabled.remove(id);
            BukkitTask task = tasks.remove(id);
            if (task != null) {
                task.cancel();
            }
            // The cancelled task no longer runs its release pass, so the projectiles held near
            // the player get gravity back here.
            frozenProjectiles.removeIf(uuid -> {
                if (!(Bukkit.getEntity(uuid) instanceof Projectile proj)
                        || proj.getLocation().distance(player.getLocation()) > 2.0) return false;
                proj.setGravity(true);
                return true;
            });
            player.sendMessage("§7Infinity §cDISABLED");

        } else {
            infinityEnabled.add(id);
            player.sendMessage("§7Infinity §aENABLED");
            startInfinityLoop(player);
        }
    }

    /**
     * Runs every tick starting at once and cancels itself when the player is offline or no longer
     * in infinityEnabled. In that case the entry in tasks is left in place.
     */
    private void startInfinityLoop(Player player) {
        final UUID id = player.getUniqueId();
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline() || !infinityEnabled.contains(id)) {
                    cancel();
                    return;
                }
                Location center = player.getLocation();
                World world = player.getWorld();
                double radius = 2.0;
                // The search is a box reaching 2 blocks each way. Projectiles are trimmed to a
                // 2-block sphere below, but living entities are not, so one at a box corner can be
                // up to about 3.46 blocks away.
                for (Entity e : world.getNearbyEntities(center, radius, radius, radius)) {
                    if (e instanceof Projectile proj) {
                        if (proj.getShooter() == player) continue; // Don't freeze your own arrows/tridents
                        if (proj.getLocation().distance(center) <= radius) {
                            if (proj instanceof ThrowableProjectile throwable) {
                                if (isInvertedSpear(throwable.getItem())) continue; // Let Inverted Spear bypass the freeze
                            }

                            // Projectiles in range are frozen again on every tick. Adding an id
                            // already in the set changes nothing.
                            frozenProjectiles.add(proj.getUniqueId());
                            proj.setVelocity(new Vector(0, 0, 0));
                            proj.setGravity(false);
                            proj.teleport(proj.getLocation());
                            world.spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, proj.getLocation(), 1, 0, 0, 0, 0);
                        }
                    } else if (e instanceof LivingEntity le) {
                        // Ignore self, heavenly-restricted entities, inverted spear users, and creative/spectator players
                        if (le.equals(player)) continue;
                        if (HeavenlyRestriction.isInBaseRestriction(le.getUniqueId())) continue;
                        // getEquipment can be null for some living entities, so it is checked
                        // before reading the main hand.
                        if (le.getEquipment() != null && isInvertedSpear(le.getEquipment().getItemInMainHand())) continue;
                        if (le instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR))
                            continue;

                        Location playerLoc = player.getLocation();
                        Location entityLoc = le.getLocation();
                        double distance = playerLoc.distance(entityLoc);
                        Vector pushDir = entityLoc.toVector().subtract(playerLoc.toVector());
                        // The push direction is horizontal only. Each branch below sets the
                        // vertical part separately.
                        pushDir.setY(0);

                        // An entity straight above or below the player has no horizontal offset,
                        // and normalizing a zero vector would divide by zero. The threshold is a
                        // horizontal distance of 0.01 blocks.
                        if (pushDir.lengthSquared() < 0.0001) continue;
                        pushDir.normalize();

                        // Predict if the entity will hit a solid block soon
                        Location predicted = entityLoc.clone().add(pushDir.clone().multiply(0.8));

                        // Check feet/legs and the head level for walls
                        Location feetCheck = predicted.clone();
                        // The spot 0.8 blocks further out is tested at foot level and one block
                        // up, so a solid block at either height counts as a wall.
                        Location bodyCheck = predicted.clone().add(0, 1, 0);

                        boolean isWall = feetCheck.getBlock().getType().isSolid() || bodyCheck.getBlock().getType().isSolid();

                        if (isWall) {
                            // IMPACT: Stop movement and apply damage based on distance
                            le.setVelocity(new Vector(0, 0, 0));
                            // Damage uses the full 3D distance. At 0.8 blocks it is 4, at 1.5 it
                            // is 2, and over 2 blocks (possible at box corners) it is 0, though
                            // damage is still called.
                            double damage = 0;

                            if (distance <= 1.0) {
                                damage = 4.0; // Crushed against wall
                            } else if (distance <= 2.0) {
                                damage = 2.0; // Impact wall
                            }

                            // Apply damage
                            le.setNoDamageTicks(1);
                            // Lowering the no-damage ticks lets this hit land on every tick the
                            // entity stays against the wall. The player is credited as the
                            // damager.
                            le.damage(damage, player);

                            // Finish off entities left at low health on the wall
                            if (le.getHealth() <= 3.0 && le.getHealth() > 0) {
                                // deathLoc.add changes deathLoc itself, so the sound and the
                                // explosion also happen one block above the entity's feet. The
                                // explosion has power 2, sets no fire and breaks blocks.
                                Location deathLoc = le.getLocation();
                                world.spawnParticle(Particle.EXPLOSION, deathLoc.add(0, 1, 0), 3);
                                world.playSound(deathLoc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.2f);
                                world.createExplosion(deathLoc.getX(), deathLoc.getY(), deathLoc.getZ(), 2.0f, false, true);
                                le.setHealth(0);
                                // This return ends the whole tick. The remaining nearby entities
                                // and the projectile release pass below are skipped until the next
                                // tick.
                                return;
                            }

                        } else {
                            // NO WALL: Standard fast "Launch" logic
                            Vector push = pushDir.multiply(1.4); // Faster/Snappier launch
                            push.setY(0.25);

                            Vector currentVel = le.getVelocity();
                            // pushDir was scaled in place to a horizontal speed of 1.4. Vertical
                            // speed is the entity's current speed plus 0.25, so it builds up each
                            // tick the entity stays in range: three ticks from rest give 0.75
                            // before gravity.
                            le.setVelocity(new Vector(push.getX(), currentVel.getY() + 0.25, push.getZ()));

                            // Fall distance is cleared on every push, so earlier falling does not
                            // carry into the launch.
                            le.setFallDistance(0);
                        }
                    }
                }

                // Handle projectiles leaving the range
                Iterator<UUID> iterator = frozenProjectiles.iterator();
                // Ids whose entity is gone or is not a projectile are dropped. A projectile more
                // than 2 blocks away, and not held by another Infinity user, gets gravity back and
                // an outward drift of 0.2 per tick. Its distance is nonzero, so normalizing is safe.
                while (iterator.hasNext()) {
                    UUID uuid = iterator.next();
                    Entity entity = Bukkit.getEntity(uuid);
                    if (entity instanceof Projectile proj) {
                        if (proj.getLocation().distance(player.getLocation()) > radius && !isHeldByInfinity(proj)) {
                            proj.setGravity(true);
                            Vector drift = proj.getLocation().toVector()
                                    .subtract(player.getLocation().toVector())
                                    .normalize().multiply(0.2);
                            proj.setVelocity(drift);
                            iterator.remove();
                        }
                    } else iterator.remove();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
        // Stored so that toggling off can cancel the task.
        tasks.put(id, task);
    }

    // The loop stops when its player goes offline; a player who still has Infinity enabled gets
    // it back on joining again.
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (infinityEnabled.contains(event.getPlayer().getUniqueId())) startInfinityLoop(event.getPlayer());
    }

    // --------------------------
    // MELEE PROTECTION
    // --------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onIncomingMeleeAttack(EntityDamageByEntityEvent event) {
        // Runs at HIGHEST and skips events that are already cancelled. Only players with Infinity
        // enabled are protected.
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!infinityEnabled.contains(victim.getUniqueId())) return;

        // Attackers holding the Inverted Spear or under Heavenly Restriction bypass Infinity
        if (event.getDamager() instanceof LivingEntity attacker) {
            ItemStack handItem = attacker.getEquipment() != null ? attacker.getEquipment().getItemInMainHand() : null;
            if (isInvertedSpear(handItem) || HeavenlyRestriction.isInBaseRestriction(attacker.getUniqueId())) {
                // Allow hit, just break the glass visual
                victim.getWorld().spawnParticle(Particle.SONIC_BOOM, victim.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
                victim.playSound(victim.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 0.5f);
                return;
            }
        }

        // A projectile that passes Infinity above (a thrown Inverted Spear, or one from a
        // heavenly-restricted shooter) deals its damage too.
        if (event.getDamager() instanceof Projectile proj && passesInfinity(proj)) return;

        // Reached for every other hit, including ones from other projectiles or non-living
        // damagers.
        event.setCancelled(true);
        victim.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, event.getDamager().getLocation().add(0, 1, 0), 5, 0.2, 0.2, 0.2, 0);
        victim.playSound(victim.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.5f);
    }

    // --------------------------
    // PROJECTILE PROTECTION (Arrows, Snowballs, and Inverted Spears)
    // --------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileCollisionIntercept(ProjectileHitEvent event) {
        // Only hits on players with Infinity enabled are handled.
        if (!(event.getHitEntity() instanceof Player victim)) return;
        if (!infinityEnabled.contains(victim.getUniqueId())) return;

        Projectile proj = event.getEntity();

        // A thrown Inverted Spear passes through Infinity
        if (proj instanceof ThrowableProjectile throwable && isInvertedSpear(throwable.getItem())) {
            victim.getWorld().spawnParticle(Particle.SONIC_BOOM, victim.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
            victim.playSound(victim.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.8f, 0.5f);
            return;
        }

        if (proj.getShooter() instanceof LivingEntity shooter) {
            // Projectiles from heavenly-restricted shooters bypass Infinity
            if (HeavenlyRestriction.isInBaseRestriction(shooter.getUniqueId())) {
                return;
            }
        }

        // Cancelling stops the collision with the player. The projectile is then held in place and
        // tracked, so a running tick loop releases it once no Infinity user is within 2 blocks.
        event.setCancelled(true);
        proj.setVelocity(new Vector(0,0,0));
        proj.setGravity(false);
        frozenProjectiles.add(proj.getUniqueId());
    }

    // --------------------------
    // GENERAL DAMAGE PROTECTION
    // --------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnvironmentalHarmIntercept(EntityDamageEvent event) {
        // This handler also receives by-entity damage events, which is why they are checked below.
        // An event already cancelled by the time it runs is skipped.
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!infinityEnabled.contains(victim.getUniqueId())) return;

        // Suicide and starvation damage are not blocked
        if (event.getCause() == EntityDamageEvent.DamageCause.SUICIDE
                || event.getCause() == EntityDamageEvent.DamageCause.STARVATION) return;

        if (event instanceof EntityDamageByEntityEvent subEvent) {
            if (subEvent.getDamager() instanceof LivingEntity attacker) {
                // Inverted Spear holders and heavenly-restricted attackers bypass Infinity
                ItemStack handItem = attacker.getEquipment() != null ? attacker.getEquipment().getItemInMainHand() : null;
                if (isInvertedSpear(handItem) || HeavenlyRestriction.isInBaseRestriction(attacker.getUniqueId())) {
                    return;
                }
            }
            if (subEvent.getDamager() instanceof Projectile proj && passesInfinity(proj)) return;
        }

        // Every other cause is cancelled, including falls, fire and hits from non-living damagers.
        event.setCancelled(true);

        // Visual feedback every 10 ticks so it's not spammy
        if (victim.getTicksLived() % 10 == 0) {
            // Feedback shows only when damage lands on a tick where the player's ticks lived is a
            // multiple of 10. Damage on other ticks is cancelled silently.
            victim.getWorld().spawnParticle(Particle.SONIC_BOOM, victim.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0);
            victim.playSound(victim.getLocation(), Sound.BLOCK_BEACON_AMBIENT, 0.3f, 2.0f);
        }
    }

    // --------------------------
    // HELPER: CHECK FOR ISOH
    // --------------------------

    // Whether an online Infinity user in the projectile's world is within 2 blocks of it.
    private boolean isHeldByInfinity(Projectile proj) {
        for (UUID uuid : infinityEnabled) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.getWorld().equals(proj.getWorld()) && p.getLocation().distance(proj.getLocation()) <= 2.0) return true;
        }
        return false;
    }

    // The projectiles that onProjectileCollisionIntercept lets through.
    private boolean passesInfinity(Projectile proj) {
        return (proj instanceof ThrowableProjectile throwable && isInvertedSpear(throwable.getItem()))
                || (proj.getShooter() instanceof LivingEntity shooter && HeavenlyRestriction.isInBaseRestriction(shooter.getUniqueId()));
    }

    private boolean isInvertedSpear(ItemStack item) {
        // Only the model key is matched, ignoring namespace and case, against "isoh" or
        // "item/isoh". Items without meta or without a model never match.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta.hasItemModel()) {
            NamespacedKey model = meta.getItemModel();
            if (model != null) {
                String path = model.getKey();
                return path.equalsIgnoreCase("isoh") || path.equalsIgnoreCase("item/isoh");
            }
        }
        return false;
    }
}
