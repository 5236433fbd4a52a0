/*
 * Keeps the plugin's gameplay settings in sorceryconfig.yml inside the plugin data folder and
 * exposes each one through a typed getter. The constructor runs createConfig once. That method
 * makes the folder and file if needed, loads the file, registers every default and comment through
 * setDefaults, and saves so that missing keys are written back to disk. After that, all getters
 * read the one in-memory config, and no method here reloads the file after construction. getConfig
 * hands out that same object, and saveConfig writes its current state back to the same file.
 */
package me.torvetia.sorcery.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SorceryConfig {
    /**
     * Supplies the data folder that locates the file; it is only read while the constructor runs
     * createConfig.
     */
    private final JavaPlugin plugin;
    /**
     * Assigned in createConfig before any file access is attempted, so saveConfig has a target
     * even when creating or loading the file failed.
     */
    private File configFile;
    /**
     * Holds the keys read from the file plus the defaults registered in setDefaults; every getter
     * reads from it, and it is not replaced after the constructor returns.
     */
    private FileConfiguration config;

    public SorceryConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        // Loading happens here, so the object is ready for any getter as soon as it is built, with
        // no separate load call for callers to remember.
        createConfig();
    }

    private void createConfig() {
        // Creating the folder first lets createNewFile below succeed on a first start; the mkdirs
        // result is not checked, and if it fails, the IOException from createNewFile takes the
        // catch path.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        configFile = new File(plugin.getDataFolder(), "sorceryconfig.yml");

        // First start: an empty file is made, loaded, filled with the defaults and saved, so the
        // user gets a complete commented file to edit.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                // Loading a freshly created empty file gives a config with no keys, so every value
                // present afterwards comes from setDefaults.
                config = YamlConfiguration.loadConfiguration(configFile);
                // setDefaults writes into the config field, so it can only run after
                // loadConfiguration has assigned it; called earlier, it would hit a null field.
                setDefaults();
                // copyDefaults must be on before save, otherwise save would write only the empty
                // loaded map and leave the new file without the default keys and values.
                config.options().copyDefaults(true);
                config.save(configFile);
            } catch (IOException e) {
                // Failures are printed and not rethrown, so the constructor still returns and the
                // getters keep working from memory; if it was save that failed, config is already
                // loaded with defaults and the branch below is skipped.
                e.printStackTrace();
                // If createNewFile threw, the registered defaults alone serve the getters.
                if (config == null) {
                    // A fresh configuration with no file behind it gets the defaults, so getters
                    // without a fallback argument, such as isResourcePackEnabled, still see
                    // registered values; copyDefaults is not turned on in this branch.
                    config = new YamlConfiguration();
                    setDefaults();
                }
            }
        } else {
            // An existing file keeps the values the user edited. The defaults only fill keys the
            // file does not contain, and the save below writes those keys into it.
            config = YamlConfiguration.loadConfiguration(configFile);
            // Running setDefaults after the load also reapplies every setComments call, so comment
            // text on those paths is set back to the text written in setDefaults when the file is
            // saved.
            setDefaults();
            config.options().copyDefaults(true);
            try {
                // A failed write is only printed; the loaded values and the defaults stay usable
                // in memory.
                config.save(configFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers each key with addDefault and, for most keys, a comment block with setComments;
     * these values are the ones written into a new file and the ones used by a getter that has no
     * fallback argument. Each literal is repeated as the fallback in its getter, and in
     * getGradeDefault for the grades, so changing a default means changing both places, or a key
     * missing from memory and a fresh file will disagree.
     */
    private void setDefaults() {
        // ── General ───────────────────────────────────────────────────────────
        config.addDefault("resource-pack", true);
        config.setComments("resource-pack", List.of(
                " Set to true to prompt players to download the resource pack on join.",
                " Set to false to disable the prompt."));

        config.addDefault("ban-on-negative-points", false);
        config.setComments("ban-on-negative-points", List.of(
                " If true, players who drop below 0 points from PvP will be permanently banned.",
                " Set to false to disable the ban."));

        // Stored as free text; getHealthMode returns it unchecked, so any word other than the
        // three listed reaches the caller as written.
        config.addDefault("Grades.health-mode", "hearts");
        config.setComments("Grades.health-mode", List.of(
                " Controls how grade buffs are applied:",
                "   hearts  - increases max health per grade (default)",
                "   effects - uses Resistance instead of hearts (lifesteal-plugin friendly)",
                "   none    - no health/hearts/potion effects at all (heavily modded servers)"));

        // Stored as a percentage, not a fraction: getPointStealPercent divides it by 100, so 30.0
        // here becomes 0.3.
        config.addDefault("point-steal-percent", 30.0);
        config.setComments("point-steal-percent", List.of(
                " The percentage of points stolen from a victim on death in PvP.",
                " This is added to the default-based steal."));
        
        // Worked example of the formula documented below, with the defaults: a victim holding 200
        // points loses 200 × 0.3 + 5 = 65.
        config.addDefault("default-point-steal", 5);
        config.setComments("default-point-steal", List.of(
                " A flat amount of points stolen from a victim on death.",
                " This is added to the percentage-based steal.",
                " Total Stolen = (VictimPoints * PointStealPercent) + DefaultPointSteal",
                " Must be a integer"));

        config.addDefault("log-points", true);
        config.setComments("log-points", List.of(
                " Logs when players get too many points per minute to the console",
                " This also contains killing players too fast and logs point withdrawing usages."));
        
        config.addDefault("anti-point-grinding", true);
        config.setComments("anti-point-grinding", List.of(
                " A system that attempts to stop mob farms from giving points",
                " Toggling it will completely shut it down."));

        // ── Grades ────────────────────────────────────────────────────────────
        config.setComments("Grades", List.of(
                " -------------------------------------------------------",
                " GRADE POINT REQUIREMENTS",
                " Change how many points a player needs to reach each grade.",
                " Grade 4 is always 0 points (starting grade).",
                " -------------------------------------------------------"));
        // Grade4 has no key of its own, and getGradeDefault maps it to 0. These six values are
        // duplicated in getGradeDefault and rise from 25 to 1000, each higher than the one before.
        config.addDefault("Grades.Grade3.pointsRequired", 25);
        config.addDefault("Grades.SemiGrade2.pointsRequired", 75);
        config.addDefault("Grades.Grade2.pointsRequired", 150);
        config.addDefault("Grades.SemiGrade1.pointsRequired", 300);
        config.addDefault("Grades.Grade1.pointsRequired", 500);
        config.addDefault("Grades.Special.pointsRequired", 1000);

        // ── Lawyer ────────────────────────────────────────────────────────────
        config.setComments("Lawyer", List.of(
                " -------------------------------------------------------",
                " LAWYER — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        config.addDefault("Lawyer.DeadlySentencing.cooldown", 120);
        config.setComments("Lawyer.DeadlySentencing.cooldown",
                List.of(" Deadly Sentencing domain cooldown (seconds)"));

        config.addDefault("Lawyer.JusticeGavel.Ability2.cooldown", 15);
        config.setComments("Lawyer.JusticeGavel.Ability2.cooldown",
                List.of(" Justice Served (stun + damage multiplier) cooldown (seconds)"));

        // A multiplier, not a damage amount: by the comment's 150% reading, 1.5 turns a 10-damage
        // hit into 15.
        config.addDefault("Lawyer.JusticeGavel.Ability2.damageMultiplier", 1.5);
        config.setComments("Lawyer.JusticeGavel.Ability2.damageMultiplier",
                List.of(" Damage multiplier applied to the stunned target on next hit (1.5 = 150% damage)"));

        config.addDefault("Lawyer.JusticeGavel.Ability3.cooldown", 25);
        config.setComments("Lawyer.JusticeGavel.Ability3.cooldown",
                List.of(" Final Judgement (explosion) cooldown (seconds)"));

        config.addDefault("Lawyer.JusticeGavel.Ability3.damage", 40.0);
        config.setComments("Lawyer.JusticeGavel.Ability3.damage",
                List.of(" Final Judgement max explosion damage (falls off with distance)"));

        // ── Infinity ──────────────────────────────────────────────────────────
        config.setComments("Infinity", List.of(
                " -------------------------------------------------------",
                " INFINITY — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        // Cooldown keys are read with getInt and damage keys with getDouble, so damage defaults
        // are written as decimals such as 5.0, matching the type their getters read.
        config.addDefault("Infinity.LapseBlue.cooldown", 18);
        config.setComments("Infinity.LapseBlue.cooldown",
                List.of(" Lapse Blue cooldown (seconds)"));

        config.addDefault("Infinity.LapseBlue.damage", 5.0);
        config.setComments("Infinity.LapseBlue.damage",
                List.of(" Lapse Blue damage"));

        config.addDefault("Infinity.ReversalRed.cooldown", 15);
        config.setComments("Infinity.ReversalRed.cooldown",
                List.of(" Reversal Red cooldown (seconds)"));

        config.addDefault("Infinity.ReversalRed.damage", 18.0);
        config.setComments("Infinity.ReversalRed.damage",
                List.of(" Reversal Red damage"));

        config.addDefault("Infinity.HollowPurple.cooldown", 30);
        config.setComments("Infinity.HollowPurple.cooldown",
                List.of(" Hollow Purple cooldown (seconds)"));

        config.addDefault("Infinity.HollowPurple.damage", 100.0);
        config.setComments("Infinity.HollowPurple.damage",
                List.of(" Hollow Purple damage"));

        config.addDefault("Infinity.InfiniteVoid.cooldown", 60);
        config.setComments("Infinity.InfiniteVoid.cooldown",
                List.of(" Infinite Void domain cooldown (seconds)"));

        // ── Ten Shadows ───────────────────────────────────────────────────────
        config.setComments("TenShadows", List.of(
                " -------------------------------------------------------",
                " TEN SHADOWS — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        // Ten Shadows keys are numbered Ability1 to Ability4 rather than named, and their getters
        // keep that numbering; the ability each number stands for is given only in these comments.
        config.addDefault("TenShadows.Ability1.cooldown", 60);
        config.setComments("TenShadows.Ability1.cooldown",
                List.of(" Divine Dogs cooldown (seconds)"));

        config.addDefault("TenShadows.Ability2.cooldown", 15);
        config.setComments("TenShadows.Ability2.cooldown",
                List.of(" Nue cooldown (seconds)"));

        config.addDefault("TenShadows.Ability2.damage", 6.0);
        config.setComments("TenShadows.Ability2.damage",
                List.of(" Nue initial hit damage"));
        
        config.addDefault("TenShadows.Ability2.lightningDamage", 25.0);
        config.setComments("TenShadows.Ability2.lightningDamage",
                List.of(" Nue lightning/dive hit damage"));

        config.addDefault("TenShadows.Ability3.cooldown", 13);
        config.setComments("TenShadows.Ability3.cooldown",
                List.of(" Toad cooldown (seconds)"));

        config.addDefault("TenShadows.Ability3.damage", 10.0);
        config.setComments("TenShadows.Ability3.damage",
                List.of(" Toad damage"));

        config.addDefault("TenShadows.Ability4.cooldown", 200);
        config.setComments("TenShadows.Ability4.cooldown",
                List.of(" Warden (domain) cooldown (seconds)"));

        // ── Gambler ───────────────────────────────────────────────────────────
        config.setComments("Gambler", List.of(
                " -------------------------------------------------------",
                " GAMBLER — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        config.addDefault("Gambler.Ability1.cooldown", 10);
        config.setComments("Gambler.Ability1.cooldown",
                List.of(" Ability 1 cooldown (seconds)"));

        // The key is all lowercase and holds a multiplier. getGamblerAbility1DamageMultiplier reads
        // this exact key.
        config.addDefault("Gambler.Ability1.damagemultiplier", 4.0);
        config.setComments("Gambler.Ability1.damagemultiplier",
                List.of(" Ability 1 damage multiplier"));

        config.addDefault("Gambler.Ability2.cooldown", 6);
        config.setComments("Gambler.Ability2.cooldown",
                List.of(" Ability 2 cooldown (seconds)"));

        config.addDefault("Gambler.Ability2.damage", 6.0);
        config.setComments("Gambler.Ability2.damage",
                List.of(" Ability 2 damage"));

        config.addDefault("Gambler.Ability3.cooldown", 280);
        config.setComments("Gambler.Ability3.cooldown",
                List.of(" Domain cooldown (seconds)"));

        // ── Malevolent Shrine ─────────────────────────────────────────────────
        config.setComments("Malevolent", List.of(
                " -------------------------------------------------------",
                " MALEVOLENT SHRINE — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        config.addDefault("Malevolent.Dismantle.cooldown", 20);
        config.setComments("Malevolent.Dismantle.cooldown",
                List.of(" Dismantle cooldown (seconds)"));

        config.addDefault("Malevolent.Dismantle.damage", 30.0);
        config.setComments("Malevolent.Dismantle.damage",
                List.of(" Dismantle damage"));

        config.addDefault("Malevolent.Cleave.cooldown", 15);
        config.setComments("Malevolent.Cleave.cooldown",
                List.of(" Cleave cooldown (seconds)"));

        config.addDefault("Malevolent.Cleave.damage", 40.0);
        config.setComments("Malevolent.Cleave.damage",
                List.of(" Cleave damage"));

        config.addDefault("Malevolent.DivineFlame.cooldown", 60);
        config.setComments("Malevolent.DivineFlame.cooldown",
                List.of(" Divine Flame cooldown (seconds)"));

        config.addDefault("Malevolent.DivineFlame.damage", 100.0);
        config.setComments("Malevolent.DivineFlame.damage",
                List.of(" Divine Flame damage"));

        config.addDefault("Malevolent.MalevolentShrine.cooldown", 50);
        config.setComments("Malevolent.MalevolentShrine.cooldown",
                List.of(" Malevolent Shrine domain cooldown (seconds)"));

        // A per-tick amount rather than a total: at 8.0, twenty ticks add up to 160.
        config.addDefault("Malevolent.MalevolentShrine.damage", 8.0);
        config.setComments("Malevolent.MalevolentShrine.damage",
                List.of(" Malevolent Shrine damage per tick"));

        // ── Vessel ────────────────────────────────────────────────────────────
        config.setComments("Vessel", List.of(
                " -------------------------------------------------------",
                " VESSEL — Edit cooldowns and damage values below.",
                " Cooldowns are in seconds.",
                " -------------------------------------------------------"));

        config.addDefault("Vessel.PiercingBlood.cooldown", 10);
        config.setComments("Vessel.PiercingBlood.cooldown",
                List.of(" Piercing Blood cooldown (seconds)"));

        config.addDefault("Vessel.PiercingBlood.damage", 7.0);
        config.setComments("Vessel.PiercingBlood.damage",
                List.of(" Piercing Blood damage"));

        config.addDefault("Vessel.DivergentFist.cooldown", 10);
        config.setComments("Vessel.DivergentFist.cooldown",
                List.of(" Divergent Fist cooldown (seconds)"));

        config.addDefault("Vessel.DivergentFist.damage", 9.0);
        config.setComments("Vessel.DivergentFist.damage",
                List.of(" Divergent Fist base damage"));

        // Three damage tiers share the DivergentFist section: base 9.0, Black Flash 23.0 and
        // perfect Black Flash 40.0, each returned by its own getter.
        config.addDefault("Vessel.DivergentFist.blackFlashDamage", 23.0);
        config.setComments("Vessel.DivergentFist.blackFlashDamage",
                List.of(" Black Flash damage"));

        config.addDefault("Vessel.DivergentFist.perfectBlackFlashDamage", 40.0);
        config.setComments("Vessel.DivergentFist.perfectBlackFlashDamage",
                List.of(" Perfect Black Flash damage"));

        config.addDefault("Vessel.CrushingBlow.cooldown", 20);
        config.setComments("Vessel.CrushingBlow.cooldown",
                List.of(" Crushing Blow cooldown (seconds)"));

        // getVesselCrushingBlowDamage returns this slamDamage key, and the getter name drops the
        // word slam.
        config.addDefault("Vessel.CrushingBlow.slamDamage", 10.0);
        config.setComments("Vessel.CrushingBlow.slamDamage",
                List.of(" Crushing Blow slam damage"));

        config.addDefault("Vessel.CrushingBlow.smallSlamDamage", 5.0);
        config.setComments("Vessel.CrushingBlow.smallSlamDamage",
                List.of(" Crushing Blow small slam damage (surrounding area)"));

        // ── Brother ───────────────────────────────────────────────────────────
        config.setComments("Brother", List.of(
            " -------------------------------------------------------",
            " BROTHER — Edit cooldowns and damage values below.",
            " Cooldowns are in seconds.",
            " -------------------------------------------------------"));
    
        config.addDefault("Brother.BoogieWoogie.cooldown", 1);
        config.setComments("Brother.BoogieWoogie.cooldown", List.of(" Boogie Woogie swap cooldown (seconds)"));
    
        config.addDefault("Brother.SweepingKick.cooldown", 15);
        config.setComments("Brother.SweepingKick.cooldown", List.of(" Sweeping Kick cooldown (seconds)"));
    
        config.addDefault("Brother.SweepingKick.baseDamage", 30.0);
        config.setComments("Brother.SweepingKick.baseDamage", List.of(" Damage dealt if Unreal Flashback is NOT active"));

        // These three Idol Beatdown keys and the two Heavy Force damage keys get no setComments
        // call, so they are written to the file without an explanation line.
        config.addDefault("Brother.IdolBeatdown.punchDamage", 5.0);
        config.addDefault("Brother.IdolBeatdown.punchCount", 10);
        config.addDefault("Brother.IdolBeatdown.finisherDamage", 20.0);
    
        config.addDefault("Brother.HeavyForce.cooldown", 20);
        config.setComments("Brother.HeavyForce.cooldown", List.of(" Heavy Force cooldown (seconds)"));
    
        config.addDefault("Brother.HeavyForce.blastDamage", 25.0);
        config.addDefault("Brother.HeavyForce.slamDamage", 30.0);
    
        config.addDefault("Brother.UnrealFlashback.cooldown", 300);
        config.setComments("Brother.UnrealFlashback.cooldown", List.of(" Unreal Flashback cooldown (seconds). It is recommended to set this higher then the durationTicks."));
    
        // The cooldown above is in seconds, but this value is in ticks: 2400 ticks is 120 seconds,
        // below the 300-second cooldown as the comment advises.
        config.addDefault("Brother.UnrealFlashback.durationTicks", 2400);
        config.setComments("Brother.UnrealFlashback.durationTicks", List.of(" Duration of the Idol's presence (2400 ticks = 2 minutes)"));

        // ── Heavenly Restriction ──────────────────────────────────────────────
        config.setComments("HeavenlyRestriction", List.of(
                " -------------------------------------------------------",
                " HEAVENLY RESTRICTION — Zero Cursed Energy, ultimate body stats.",
                " Speed and Strength multipliers map to potion effect amplifiers.",
                " -------------------------------------------------------"));
        config.addDefault("HeavenlyRestriction.speedAmplifier", 2);
        config.setComments("HeavenlyRestriction.speedAmplifier",
                List.of(" Speed effect level (0 = Speed I, 1 = Speed II, 2 = Speed III)"));
        config.addDefault("HeavenlyRestriction.strengthAmplifier", 2);
        config.setComments("HeavenlyRestriction.strengthAmplifier",
                List.of(" Strength effect level (0 = Strength I, 1 = Strength II, 2 = Strength III)"));
        config.addDefault("HeavenlyRestriction.meleeDamageMultiplier", 1.4);
        config.setComments("HeavenlyRestriction.meleeDamageMultiplier",
                List.of(" Extra custom damage scaling factor for weapon/fist strikes (1.4 = +40% damage)"));
        config.addDefault("HeavenlyRestriction.overdriveDuration", 20);
        config.setComments("HeavenlyRestriction.overdriveDuration",
                List.of(" The duration for Heavenly Overdrive (seconds)"));
        config.addDefault("HeavenlyRestriction.overdriveCooldown", 35);
        config.setComments("HeavenlyRestriction.overdriveCooldown",
                List.of(" Cooldown for Heavenly Overdrive (seconds)"));
        config.addDefault("HeavenlyRestriction.heavensCallCooldown", 25);
        config.setComments("HeavenlyRestriction.heavensCallCooldown",
                List.of(" Cooldown for Heaven's Call (seconds)"));
    }

    // ── General getters ───────────────────────────────────────────────────────

    public boolean isResourcePackEnabled() {
        // Has no fallback argument, so when the key is missing, the value registered in
        // setDefaults (true) is returned.
        return config.getBoolean("resource-pack");
    }

    public boolean isBanOnNegativePoints() {
        // The fallback is false, so the ban only applies when the loaded config holds true.
        return config.getBoolean("ban-on-negative-points", false);
    }

    /** Returns the configured mode, documented as "hearts", "effects", or "none". */
    public String getHealthMode() {
        // Returned exactly as written, letter case included; a value such as Hearts or an unknown
        // word is passed on, and deciding what to do with it is left to the caller.
        return config.getString("Grades.health-mode", "hearts");
    }

    // ── Grade point requirements ───────────────────────────────────────────────

    public int getGradeThreshold(String gradeKey) {
        // Builds the path from the grade name and falls back to getGradeDefault when the key is
        // absent. For example, SemiGrade2 reads Grades.SemiGrade2.pointsRequired and falls back to
        // 75, while Grade4, or a name in the wrong case such as grade3, falls back to 0.
        return config.getInt("Grades." + gradeKey + ".pointsRequired", getGradeDefault(gradeKey));
    }

    public boolean getAntiPointGrinding() {
        // Defaults to true, like log-points below, so both systems are on unless the config turns
        // them off.
        return config.getBoolean("anti-point-grinding", true);
    }
    public boolean getLogPoints() {
        return config.getBoolean("log-points", true);
    }

    private int getGradeDefault(String gradeKey) {
        // Mirrors the pointsRequired defaults in setDefaults; the two lists must stay equal, or a
        // config missing a grade key reads a different threshold than a freshly created file
        // holds.
        return switch (gradeKey) {
            case "Grade3"      -> 25;
            case "SemiGrade2"  -> 75;
            case "Grade2"      -> 150;
            case "SemiGrade1"  -> 300;
            case "Grade1"      -> 500;
            case "Special"     -> 1000;
            default            -> 0;          // Grade4 + anything unknown → 0
        };
    }

    // ── Infinity ──────────────────────────────────────────────────────────────

    public int getLapseBlueCooldown() {
        // Each Infinity getter reads one key with the same fallback literal that setDefaults
        // registers, so a key absent from memory reads as the shipped default.
        return config.getInt("Infinity.LapseBlue.cooldown", 18);
    }

    public double getLapseBlueDamage() {
        return config.getDouble("Infinity.LapseBlue.damage", 5.0);
    }

    public int getReversalRedCooldown() {
        return config.getInt("Infinity.ReversalRed.cooldown", 15);
    }

    public double getReversalRedDamage() {
        return config.getDouble("Infinity.ReversalRed.damage", 18.0);
    }

    public int getHollowPurpleCooldown() {
        return config.getInt("Infinity.HollowPurple.cooldown", 30);
    }

    public double getHollowPurpleDamage() {
        return config.getDouble("Infinity.HollowPurple.damage", 100.0);
    }

    public int getInfiniteVoidCooldown() {
        return config.getInt("Infinity.InfiniteVoid.cooldown", 60);
    }

    // ── Lawyer ────────────────────────────────────────────────────────────────

    public int getDeadlySentencingCooldown() {
        // In the Lawyer getters, the Ability2 values belong to Justice Served and the Ability3
        // values to Final Judgement, per the comments in setDefaults.
        return config.getInt("Lawyer.DeadlySentencing.cooldown", 120);
    }

    public int getJusticeGavelAbility2Cooldown() {
        return config.getInt("Lawyer.JusticeGavel.Ability2.cooldown", 15);
    }

    public double getJusticeGavelAbility2Multiplier() {
        // Returned as the raw factor, 1.5 by default, unlike point-steal-percent, which
        // getPointStealPercent divides by 100.
        return config.getDouble("Lawyer.JusticeGavel.Ability2.damageMultiplier", 1.5);
    }

    public int getJusticeGavelAbility3Cooldown() {
        return config.getInt("Lawyer.JusticeGavel.Ability3.cooldown", 25);
    }

    public double getJusticeGavelAbility3Damage() {
        return config.getDouble("Lawyer.JusticeGavel.Ability3.damage", 40.0);
    }


    // ── Ten Shadows ───────────────────────────────────────────────────────────

    public int getTenShadowsAbility1Cooldown() {
        // Per the comments in setDefaults, Ability1 is Divine Dogs, Ability2 Nue, Ability3 Toad
        // and Ability4 Warden.
        return config.getInt("TenShadows.Ability1.cooldown", 60);
    }

    public int getTenShadowsAbility2Cooldown() {
        return config.getInt("TenShadows.Ability2.cooldown", 15);
    }

    public double getTenShadowsAbility2Damage() {
        return config.getDouble("TenShadows.Ability2.damage", 6.0);
    }

    public double getTenShadowsAbility2LightningDamage() {
        // The second Nue damage value: getTenShadowsAbility2Damage returns the initial hit, and
        // this one returns the lightning or dive hit.
        return config.getDouble("TenShadows.Ability2.lightningDamage", 25.0);
    }

    public int getTenShadowsAbility3Cooldown() {
        return config.getInt("TenShadows.Ability3.cooldown", 13);
    }

    public double getTenShadowsAbility3Damage() {
        return config.getDouble("TenShadows.Ability3.damage", 10.0);
    }

    public int getTenShadowsAbility4Cooldown() {
        return config.getInt("TenShadows.Ability4.cooldown", 200);
    }
    

    // ── Gambler ───────────────────────────────────────────────────────────────

    public int getGamblerAbility1Cooldown() {
        return config.getInt("Gambler.Ability1.cooldown", 10);
    }

    public double getGamblerAbility1DamageMultiplier() {
        // A factor rather than a damage amount; at the default 4.0, a 5-damage hit becomes 20 when
        // a caller multiplies by it.
        return config.getDouble("Gambler.Ability1.damagemultiplier", 4.0);
    }

    public int getGamblerAbility2Cooldown() {
        return config.getInt("Gambler.Ability2.cooldown", 6);
    }

    public double getGamblerAbility2Damage() {
        return config.getDouble("Gambler.Ability2.damage", 6.0);
    }

    public int getGamblerAbility3Cooldown() {
        // Ability3 is the Gambler domain, per its comment in setDefaults.
        return config.getInt("Gambler.Ability3.cooldown", 280);
    }

    // ── Malevolent Shrine ─────────────────────────────────────────────────────

    public int getMalevolentDismantleCooldown() {
        // Getter order here differs from setDefaults, where Divine Flame comes before the Shrine,
        // but each getter still reads its own key.
        return config.getInt("Malevolent.Dismantle.cooldown", 20);
    }

    public double getMalevolentDismantleDamage() {
        return config.getDouble("Malevolent.Dismantle.damage", 30.0);
    }

    public int getMalevolentCleaveCooldown() {
        return config.getInt("Malevolent.Cleave.cooldown", 15);
    }

    public double getMalevolentCleaveDamage() {
        return config.getDouble("Malevolent.Cleave.damage", 40.0);
    }

    public int getMalevolentShrineCooldown() {
        return config.getInt("Malevolent.MalevolentShrine.cooldown", 50);
    }

    public double getMalevolentShrineDamage() {
        // Per-tick damage, read as a double like the other damage keys; the fallback 8.0 matches
        // setDefaults.
        return config.getDouble("Malevolent.MalevolentShrine.damage", 8.0);
    }

    public int getMalevolentDivineFlameCooldown() {
        return config.getInt("Malevolent.DivineFlame.cooldown", 60);
    }

    public double getMalevolentDivineFlameDamage() {
        return config.getDouble("Malevolent.DivineFlame.damage", 100.0);
    }
    

    // ── Vessel ────────────────────────────────────────────────────────────────

    public int getVesselPiercingBloodCooldown() {
        return config.getInt("Vessel.PiercingBlood.cooldown", 10);
    }

    public double getVesselPiercingBloodDamage() {
        return config.getDouble("Vessel.PiercingBlood.damage", 7.0);
    }

    public int getVesselDivergentFistCooldown() {
        return config.getInt("Vessel.DivergentFist.cooldown", 10);
    }

    public double getVesselDivergentFistDamage() {
        return config.getDouble("Vessel.DivergentFist.damage", 9.0);
    }

    public double getVesselBlackFlashDamage() {
        return config.getDouble("Vessel.DivergentFist.blackFlashDamage", 23.0);
    }

    public double getVesselPerfectBlackFlashDamage() {
        return config.getDouble("Vessel.DivergentFist.perfectBlackFlashDamage", 40.0);
    }

    public int getVesselCrushingBlowCooldown() {
        return config.getInt("Vessel.CrushingBlow.cooldown", 20);
    }

    public double getVesselCrushingBlowDamage() {
        // Reads slamDamage despite the plain Damage in the getter name; the surrounding-area value
        // comes from getVesselCrushingBlowSmallDamage.
        return config.getDouble("Vessel.CrushingBlow.slamDamage", 10.0);
    }

    public double getVesselCrushingBlowSmallDamage() {
        return config.getDouble("Vessel.CrushingBlow.smallSlamDamage", 5.0);
    }

    // ── Brother ──────────────────────────────────────────────────────────────

    public int getBoogieWoogieCooldown() {
        // A 1-second fallback, the shortest cooldown value in this file.
        return config.getInt("Brother.BoogieWoogie.cooldown", 1);
    }

    public int getSweepingKickCooldown() {
        return config.getInt("Brother.SweepingKick.cooldown", 15);
    }

    public double getSweepingKickBaseDamage() {
        return config.getDouble("Brother.SweepingKick.baseDamage", 30.0);
    }

    public double getIdolBeatdownPunchDamage() {
        return config.getDouble("Brother.IdolBeatdown.punchDamage", 5.0);
    }
    
    public int getIdolBeatdownPunchCount() {
        // Read with getInt, like the cooldown and duration keys, because it is a count of punches
        // rather than a damage amount.
        return config.getInt("Brother.IdolBeatdown.punchCount", 10);
    }
    
    public double getIdolBeatdownFinisherDamage() {
        return config.getDouble("Brother.IdolBeatdown.finisherDamage", 20.0); // Default is 10 hearts
    }

    public int getHeavyForceCooldown() {
        return config.getInt("Brother.HeavyForce.cooldown", 20);
    }

    public double getHeavyForceBlastDamage() {
        return config.getDouble("Brother.HeavyForce.blastDamage", 25.0);
    }

    public double getHeavyForceSlamDamage() {
        return config.getDouble("Brother.HeavyForce.slamDamage", 30.0);
    }

    public int getUnrealFlashbackCooldown() {
        return config.getInt("Brother.UnrealFlashback.cooldown", 300);
    }

    public int getUnrealFlashbackDuration() {
        // Returned in ticks, not seconds, unlike every cooldown getter; 2400 ticks is 120 seconds
        // at the standard 20 ticks per second.
        return config.getInt("Brother.UnrealFlashback.durationTicks", 2400);
    }

    public double getPointStealPercent() {
        // Converts the stored percentage to a fraction: 30.0 becomes 0.3 and 50 becomes 0.5; a
        // value above 100 gives a fraction above 1, as no cap is applied here.
        return config.getDouble("point-steal-percent", 30.0) / 100.0;
    }

    public int getDefaultPointSteal() {
        // A flat integer amount; by the documented formula and the defaults, a victim at 0 points
        // gives 0 × 0.3 + 5 = 5.
        return config.getInt("default-point-steal", 5);
    }

    // ── Heavenly Restriction ──────────────────────────────────────────────────

    public int getHeavenlyRestrictionSpeedAmplifier() {
        return config.getInt("HeavenlyRestriction.speedAmplifier", 2);
    }

    public int getHeavenlyRestrictionStrengthAmplifier() {
        return config.getInt("HeavenlyRestriction.strengthAmplifier", 2);
    }

    public double getHeavenlyRestrictionMeleeDamageMultiplier() {
        // By its comment, a custom factor on melee strikes separate from the Strength amplifier;
        // 1.4 turns 10 damage into 14.
        return config.getDouble("HeavenlyRestriction.meleeDamageMultiplier", 1.4);
    }

    public int getHeavenlyRestrictionOverdriveCooldown() {
        return config.getInt("HeavenlyRestriction.overdriveCooldown", 35);
    }

    public int getHeavenlyRestrictionHeavensCallCooldown() {
        return config.getInt("HeavenlyRestriction.heavensCallCooldown", 25);
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    public FileConfiguration getConfig() {
        // Returns the live object, not a copy: changes made through it are seen by every getter at
        // once, and saveConfig writes them to disk.
        return config;
    }

    public void saveConfig() {
        try {
            // Writes whatever is in memory, including values changed through getConfig; because
            // copyDefaults was turned on in createConfig, default keys not present in the loaded
            // map are written too, except in the failed-creation branch, which never turns it on.
            config.save(configFile);
        } catch (IOException e) {
            // A failed write is printed and swallowed, so callers get no signal that the file was
            // not updated.
            e.printStackTrace();
        }
    }
}
