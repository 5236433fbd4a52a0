// Stand-in for the Paper API (not Paper): the materials the plugin names, and a few for the world.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, BARRIER, BEDROCK, BLACK_CONCRETE, CAMPFIRE, CHAIN_COMMAND_BLOCK, COMMAND_BLOCK, DECORATED_POT, END_PORTAL,
    END_PORTAL_FRAME, IRON_AXE, IRON_SWORD, JIGSAW, LAVA, LAVA_CAULDRON, LIGHT, MAGMA_BLOCK, MUD_BRICKS, NETHERITE_AXE,
    PAPER, POWDER_SNOW, REPEATING_COMMAND_BLOCK, ROTTEN_FLESH, SHEARS, SNOWBALL, SOUL_CAMPFIRE, STICK, STONE,
    STONE_BRICKS, STRUCTURE_BLOCK, TEST_BLOCK, TEST_INSTANCE_BLOCK, WARPED_FUNGUS_ON_A_STICK, WHITE_CONCRETE,
    WATER, GRASS_BLOCK, DIRT, CHEST, DIAMOND_SWORD, BREAD, BUNDLE;

    public boolean isAir() { return this == AIR; }

    /** Placeable blocks: everything that is not an item only. */
    public boolean isBlock() {
        return switch (this) {
            case IRON_AXE, IRON_SWORD, NETHERITE_AXE, PAPER, ROTTEN_FLESH, SHEARS, SNOWBALL, STICK,
                 WARPED_FUNGUS_ON_A_STICK, DIAMOND_SWORD, BREAD, BUNDLE -> false;
            default -> true;
        };
    }

    /** Blocks that stop movement. */
    public boolean isSolid() {
        return isBlock() && switch (this) {
            case AIR, LIGHT, LAVA, WATER, END_PORTAL, POWDER_SNOW -> false;
            default -> true;
        };
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Material matchMaterial(String name) {
        try { return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "")); } catch (IllegalArgumentException e) { return null; }
    }
}
