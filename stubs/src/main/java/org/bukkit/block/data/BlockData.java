// Stand-in for the Paper API (not Paper): a block's material with its state string, as in "minecraft:light[level=15]".
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material getMaterial, String getAsString) {
    public static BlockData parse(String data) {
        int i = data.indexOf('[');
        Material m = Material.matchMaterial(i < 0 ? data : data.substring(0, i));
        if (m == null) throw new IllegalArgumentException("Unknown block data: " + data);
        return new BlockData(m, data.startsWith("minecraft:") ? data : "minecraft:" + data);
    }

    public static BlockData of(Material m) { return new BlockData(m, m.getKey().asString()); }
}
