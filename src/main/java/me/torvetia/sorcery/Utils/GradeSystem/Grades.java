/*
 * Turns a player's point total into a grade and applies that grade's rewards and penalties.
 * Thresholds and the health mode come from config at construction and are stored on the Grade
 * constants, which the static getGrade reads. Two Points listeners drive everything: a change
 * refreshes buffs, announces new grades and shows a progress boss bar, while a loss demotes the
 * victim through stripToGrade and updates the killer's buffs. Buffs take one of three forms set by
 * HealthMode, and a respawn reapplies the current grade's buffs. Each player's boss bar is reused
 * and hidden again after a short delay.
 */
package me.torvetia.sorcery.Utils.GradeSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.torvetia.sorcery.SorceryJJK;
import me.torvetia.sorcery.Utils.SorceryConfig;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class Grades implements Listener {

    // ─── Grade definitions ────────────────────────────────────────────────────

    public enum Grade {
        /**
         * Declared from lowest to highest: ordinal rises with grade while rank falls, so ordinal
         * checks here and rank checks elsewhere both mean a higher grade.
         */
        GRADE_4     ("Grade 4",         BarColor.WHITE,  6),
        GRADE_3     ("Grade 3",         BarColor.GREEN,  5),
        SEMI_GRADE_2("Semi-Grade 2",    BarColor.GREEN,  4),
        GRADE_2     ("Grade 2",         BarColor.YELLOW, 3),
        SEMI_GRADE_1("Semi-Grade 1",    BarColor.YELLOW, 2),
        GRADE_1     ("Grade 1",         BarColor.RED,    1),
        SPECIAL     ("Special Grade",   BarColor.PURPLE, 0);

        public final String   displayName;
        public final BarColor barColor;
        public final int      rank;
        /**
         * Mutable fields on the enum constants, set by loadThresholds, so every Grades instance
         * and the static getGrade share them; they hold these defaults until the constructor runs.
         */
        public int pointsRequired = 0;
        /**
         * Points needed for the next grade, or -1 on the top grade.
         */
        public int nextThreshold  = -1;

        Grade(String displayName, BarColor barColor, int rank) {
            this.displayName = displayName;
            this.barColor    = barColor;
            this.rank        = rank;
        }
    }

    // ─── Health mode ─────────────────────────────────────────────────────────

    public enum HealthMode {
        HEARTS,   // buffs health (max HP) + regeneration potion effect
        EFFECTS,  // buffs resistance + fall damage immunity, health stays vanilla
        NONE      // no buffs or penalties of any kind — purely progression only
    }

    private HealthMode healthMode = HealthMode.HEARTS;

    // ─── Infrastructure ──────────────────────────────────────────────────────

    private final SorceryJJK plugin;
    private final Map<UUID, BossBar>       bossBars  = new HashMap<>();
    private final Map<UUID, BukkitTask>    hideTasks = new HashMap<>();
    /**
     * At the normal 20 ticks per second this keeps the bar up about three seconds after its last
     * update.
     */
    private static final int BAR_DISPLAY_TICKS = 60;

    // ─── Constructor ─────────────────────────────────────────────────────────

    public Grades(SorceryJJK plugin) {
        this.plugin = plugin;
        // Thresholds must be in place before the listeners below grade any total.
        loadThresholds();

        Points points = plugin.getPoints();

        points.addChangeListener((player, newTotal) -> {
            // A grade is announced only when newTotal - 1 falls in a lower grade, that is, when
            // the total lands exactly on a threshold. With Grade3 at 100, say, a total of 100
            // announces Grade 3, while 101 only reapplies the same buffs.
            Grade current = getGrade(newTotal);
            Grade previous = getGrade(newTotal - 1);
            if (current != previous) {
                applyGrade(player, current);
            } else {
                applyBuffs(player, current);
            }
            showProgressBar(player, current, newTotal);
        });

        Bukkit.getPluginManager().registerEvents(this, plugin);

        points.addLossListener((player, oldTotal, newTotal, killer) -> {
            Grade oldGrade = getGrade(oldTotal);
            // Totals below zero are graded and displayed as zero.
            Grade newGrade = getGrade(Math.max(newTotal, 0));
            // Ordinal rises with grade, so this fires only on a real demotion; a loss inside one
            // grade leaves the victim's buffs and bar alone.
            if (newGrade.ordinal() < oldGrade.ordinal()) {
                stripToGrade(player, newGrade);
                showProgressBar(player, newGrade, Math.max(newTotal, 0));
            }
            if (killer != null && killer.isOnline()) {
                int killerPts = plugin.getPoints().getPoints(killer);
                // The killer's earlier total is rebuilt by assuming it gained exactly what the
                // victim lost. E.g. victim 300 to 200 and killer now at 150: the killer is graded
                // at 50 before and 150 after.
                Grade killerOld = getGrade(killerPts - (oldTotal - Math.max(newTotal, 0)));
                Grade killerNew = getGrade(killerPts);
                applyBuffs(killer, killerNew);
                if (killerNew.ordinal() > killerOld.ordinal()) {
                    switch (killerNew) {
                        case GRADE_3       -> killer.sendMessage("§aYou have reached §2Grade 3§a! Your cursed technique awakens.");
                        case SEMI_GRADE_2  -> killer.sendMessage("§aYou have reached §2Semi-Grade 2§a! Your cursed energy grows stronger.");
                        case GRADE_2       -> killer.sendMessage("§6You have reached §eGrade 2§6! You no longer fear the fall.");
                        case SEMI_GRADE_1  -> killer.sendMessage("§6You have reached §eSemi-Grade 1§6! Your body endures the impossible.");
                        case GRADE_1       -> killer.sendMessage("§cYou have reached §4Grade 1§c! Few sorcerers stand at this height.");
                        case SPECIAL       -> killer.sendMessage("§5You have reached §dSpecial Grade§5! You are a calamity.");
                        default -> {}
                    }
                }
            }
        });
    }

    // ─── Respawn — re-apply buffs ────────────────────────────────────────────

    @EventHandler
    public void onPlayerRespawn(org.bukkit.event.player.PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Re-apply buffs one tick after respawn
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int pts = plugin.getPoints().getPoints(player);
            Grade grade = getGrade(pts);
            applyBuffs(player, grade);
        }, 1L);
    }

    // ─── Threshold loading ────────────────────────────────────────────────────

    private void loadThresholds() {
        SorceryConfig config = new SorceryConfig(plugin);
        Grade.GRADE_4     .pointsRequired = 0;
        Grade.GRADE_3     .pointsRequired = config.getGradeThreshold("Grade3");
        Grade.SEMI_GRADE_2.pointsRequired = config.getGradeThreshold("SemiGrade2");
        Grade.GRADE_2     .pointsRequired = config.getGradeThreshold("Grade2");
        Grade.SEMI_GRADE_1.pointsRequired = config.getGradeThreshold("SemiGrade1");
        Grade.GRADE_1     .pointsRequired = config.getGradeThreshold("Grade1");
        Grade.SPECIAL     .pointsRequired = config.getGradeThreshold("Special");

        Grade[] values = Grade.values();
        // Each grade's nextThreshold is the following grade's pointsRequired; Special gets -1, the
        // top-grade marker that showProgressBar checks.
        for (int i = 0; i < values.length - 1; i++) {
            values[i].nextThreshold = values[i + 1].pointsRequired;
        }
        values[values.length - 1].nextThreshold = -1;

        // Read health mode from config
        String mode = config.getHealthMode().toUpperCase();
        // Upper-casing makes the config value case-insensitive; a name outside HealthMode logs a
        // warning and falls back to HEARTS.
        try {
            healthMode = HealthMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Grades] Unknown health-mode '" + mode + "' — defaulting to HEARTS.");
            healthMode = HealthMode.HEARTS;
        }
    }

    // ─── Grade helpers ────────────────────────────────────────────────────────

    public static Grade getGrade(int points) {
        // Keeps the last grade in declaration order whose threshold is met, so with ascending
        // thresholds it is the highest reached; a negative total matches nothing and keeps Grade
        // 4.
        Grade result = Grade.GRADE_4;
        for (Grade g : Grade.values()) {
            if (points >= g.pointsRequired) result = g;
        }
        return result;
    }

    public static int getGradeRank(int points) {
        return getGrade(points).rank;
    }

    public Grade getPlayerGrade(Player player) {
        return getGrade(plugin.getPoints().getPoints(player));
    }

    // ─── Boss bar ─────────────────────────────────────────────────────────────

    private void showProgressBar(Player player, Grade grade, int totalPoints) {
        UUID uuid = player.getUniqueId();

        double progress;
        String title;

        if (grade.nextThreshold == -1) {
            progress = 1.0;
            title = "§5✦ " + grade.displayName + " §5✦  §7(" + totalPoints + " pts)";
        } else {
            // Progress is the share of this grade's span covered. E.g. this grade at 100 and the
            // next at 250 with 175 points gives 75 / 150 = 0.5; the cap stops it from going above
            // a full bar.
            int pointsIntoGrade = totalPoints - grade.pointsRequired;
            int pointsNeeded    = grade.nextThreshold - grade.pointsRequired;
            progress = Math.min(1.0, (double) pointsIntoGrade / pointsNeeded);
            title = "§f" + grade.displayName
                    + "  §8[§7" + totalPoints + " §8/ §7" + grade.nextThreshold + " pts§8]";
        }

        // One bar per player, created on first use and reused; the colour is set on every call
        // because the grade may have changed.
        BossBar bar = bossBars.computeIfAbsent(uuid, id ->
                Bukkit.createBossBar("", grade.barColor, BarStyle.SOLID));
        bar.setTitle(title);
        bar.setColor(grade.barColor);
        bar.setProgress(progress);
        if (!bar.isVisible()) bar.setVisible(true);
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);

        // A pending hide is cancelled and replaced, so the bar hides after the latest update, not
        // the first. It is only hidden, and the player stays attached for the next showing.
        BukkitTask existing = hideTasks.remove(uuid);
        if (existing != null) existing.cancel();

        org.bukkit.scheduler.BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            bar.setVisible(false);
            hideTasks.remove(uuid);
        }, BAR_DISPLAY_TICKS);
        hideTasks.put(uuid, task);
    }

    // ─── Buffs ────────────────────────────────────────────────────────────────

    private void applyBuffs(Player player, Grade grade) {
        // NONE changes nothing, not even effects or attributes left from another mode.
        if (healthMode == HealthMode.NONE) return;

        // Every case first removes regeneration and resistance, so a lower grade does not keep a
        // stronger effect. Max health is in half-hearts: 20 is the usual ten hearts, 60 is thirty.
        // Fall immunity is set from Grade 2 up but never reset here; stripToGrade resets it.
        if (healthMode == HealthMode.HEARTS) {
            // Buffs health (max HP) + regeneration potion effect
            switch (grade) {
                case GRADE_4      -> { removePotionEffects(player); setMaxHealth(player, 20); }
                case GRADE_3      -> { removePotionEffects(player); setMaxHealth(player, 26); }
                case SEMI_GRADE_2 -> { removePotionEffects(player); setMaxHealth(player, 32); applyRegen(player, 0); }
                case GRADE_2      -> { removePotionEffects(player); setMaxHealth(player, 38); applyRegen(player, 0); enableFallDamageImmunity(player); }
                case SEMI_GRADE_1 -> { removePotionEffects(player); setMaxHealth(player, 44); applyRegen(player, 0); enableFallDamageImmunity(player); }
                case GRADE_1      -> { removePotionEffects(player); setMaxHealth(player, 50); applyRegen(player, 1); enableFallDamageImmunity(player); }
                case SPECIAL      -> { removePotionEffects(player); setMaxHealth(player, 60); applyRegen(player, 1); enableFallDamageImmunity(player); }
            }
        } else {
            // EFFECTS mode: buff resistance + fall damage immunity, health stays vanilla
            switch (grade) {
                case GRADE_4      -> removePotionEffects(player);
                case GRADE_3      -> removePotionEffects(player);
                case SEMI_GRADE_2 -> { removePotionEffects(player); applyResistance(player, 0); }
                case GRADE_2      -> { removePotionEffects(player); applyResistance(player, 0); enableFallDamageImmunity(player); }
                case SEMI_GRADE_1 -> { removePotionEffects(player); applyResistance(player, 0); enableFallDamageImmunity(player); }
                case GRADE_1      -> { removePotionEffects(player); applyResistance(player, 1); enableFallDamageImmunity(player); }
                case SPECIAL      -> { removePotionEffects(player); applyResistance(player, 2); enableFallDamageImmunity(player); }
            }
        }
    }

    private void applyGrade(Player player, Grade grade) {
        applyBuffs(player, grade);

        switch (grade) {
            case GRADE_4      -> player.sendMessage("§7You are a §fGrade 4§7 sorcerer. Your journey begins.");
            case GRADE_3      -> player.sendMessage("§aYou have reached §2Grade 3§a! Your cursed technique awakens.");
            case SEMI_GRADE_2 -> player.sendMessage("§aYou have reached §2Semi-Grade 2§a! Your cursed energy grows stronger.");
            case GRADE_2      -> player.sendMessage("§6You have reached §eGrade 2§6! You no longer fear the fall.");
            case SEMI_GRADE_1 -> player.sendMessage("§6You have reached §eSemi-Grade 1§6! Your body endures the impossible.");
            case GRADE_1      -> player.sendMessage("§cYou have reached §4Grade 1§c! Few sorcerers stand at this height.");
            case SPECIAL      -> player.sendMessage("§5You have reached §dSpecial Grade§5! You are a calamity.");
        }
    }

    // ─── Punishment ───────────────────────────────────────────────────────────

    private void stripToGrade(Player player, Grade newGrade) {
        // NONE mode applied no buffs, so only the message is sent.
        if (healthMode == HealthMode.NONE) {
            player.sendMessage("§c▼ You dropped to §f" + newGrade.displayName + "§c! Some of your power has faded.");
            return;
        }

        if (healthMode == HealthMode.HEARTS) {
            // Reduce max health to the lower grade's penalty value
            double targetHp = switch (newGrade) {
                case GRADE_4      -> 20;
                case GRADE_3      -> 22;
                case SEMI_GRADE_2 -> 24;
                case GRADE_2      -> 26;
                case SEMI_GRADE_1 -> 28;
                case GRADE_1      -> 30;
                case SPECIAL      -> 40;
            };
            setMaxHealth(player, targetHp);
            // Grades below Semi-Grade 2 have no effect buff, so both effects are removed.
            if (newGrade.ordinal() < Grade.SEMI_GRADE_2.ordinal()) {
                removePotionEffects(player);
            } else {
                // The stronger regeneration goes first, since a weaker one added over it does not
                // replace it.
                player.removePotionEffect(PotionEffectType.REGENERATION);
                // Grade 1 and Special keep Regeneration II; Semi-Grade 2 through Semi-Grade 1 get
                // level I.
                int regenAmp = newGrade.ordinal() >= Grade.GRADE_1.ordinal() ? 1 : 0;
                applyRegen(player, regenAmp);
            }
        } else {
            // EFFECTS mode: strip resistance down to lower grade
            if (newGrade.ordinal() < Grade.SEMI_GRADE_2.ordinal()) {
                removePotionEffects(player);
            } else {
                // The stronger resistance goes first, as for regeneration above. Special drops to
                // amplifier 1 here, below the 2 that applyBuffs gives it.
                player.removePotionEffect(PotionEffectType.RESISTANCE);
                int resAmp = newGrade.ordinal() >= Grade.GRADE_1.ordinal() ? 1 : 0;
                applyResistance(player, resAmp);
            }
        }

        // Remove fall damage immunity if dropping below Grade 2
        if (healthMode != HealthMode.NONE && newGrade.ordinal() < Grade.GRADE_2.ordinal()) {
            AttributeInstance attr = player.getAttribute(Attribute.FALL_DAMAGE_MULTIPLIER);
            if (attr != null) attr.setBaseValue(attr.getDefaultValue());
        }

        player.sendMessage("§c▼ You dropped to §f" + newGrade.displayName + "§c! Some of your power has faded.");
    }

    // ─── Effect helpers ───────────────────────────────────────────────────────

    private void setMaxHealth(Player player, double hp) {
        // Current health is lowered to the new cap when above it; a player without the attribute
        // is left unchanged.
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        if (attr != null) {
            attr.setBaseValue(hp);
            if (player.getHealth() > hp) player.setHealth(hp);
        }
    }

    private void applyRegen(Player player, int amplifier) {
        // Infinite duration, not ambient, with no particles or icon, so it stays until one of
        // these helpers removes it.
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.REGENERATION,
                PotionEffect.INFINITE_DURATION,
                amplifier, false, false, false));
    }

    private void applyResistance(Player player, int amplifier) {
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.RESISTANCE,
                PotionEffect.INFINITE_DURATION,
                amplifier, false, false, false));
    }

    /**
     * Removes both effect types whatever the mode, which gives each applyBuffs case an empty
     * starting point.
     */
    private void removePotionEffects(Player player) {
        player.removePotionEffect(PotionEffectType.REGENERATION);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
    }

    private void enableFallDamageImmunity(Player player) {
        // A base multiplier of 0 scales fall damage to nothing.
        AttributeInstance attr = player.getAttribute(Attribute.FALL_DAMAGE_MULTIPLIER);
        if (attr != null) attr.setBaseValue(0.0);
    }
}
