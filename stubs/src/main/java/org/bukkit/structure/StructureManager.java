// Stand-in for the Paper API (not Paper): reads structures from gzipped NBT and keeps them by key.
package org.bukkit.structure;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.GZIPInputStream;

import org.bukkit.NamespacedKey;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BlockVector;

public class StructureManager {
    private final Map<NamespacedKey, Structure> structures = new HashMap<>();

    public Structure registerStructure(NamespacedKey key, Structure structure) { return structures.put(key, structure); }

    public Structure getStructure(NamespacedKey key) { return structures.get(key); }

    /** The structure file format: a gzipped NBT compound with size, palette and blocks. */
    @SuppressWarnings("unchecked")
    public Structure loadStructure(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        if (data.readByte() != 10) throw new IOException("Not a structure: the root is not a compound");
        data.readUTF();
        Map<String, Object> root = (Map<String, Object>) readTag(data, 10);
        List<Object> size = (List<Object>) root.get("size");
        if (size == null || size.size() != 3) throw new IOException("Not a structure: no size");
        List<BlockData> palette = new ArrayList<>();
        // Only the "palette" list is read, not the "palettes" form that Paper also loads; with
        // that form a block's state index finds no entry here.
        for (Object o : (List<Object>) root.getOrDefault("palette", List.of())) {
            Map<String, Object> state = (Map<String, Object>) o;
            StringJoiner props = new StringJoiner(",", "[", "]").setEmptyValue("");
            ((Map<String, Object>) state.getOrDefault("Properties", Map.of())).forEach((k, v) -> props.add(k + "=" + v));
            palette.add(BlockData.parse(state.get("Name") + props.toString()));
        }
        List<Structure.Part> parts = new ArrayList<>();
        for (Object o : (List<Object>) root.getOrDefault("blocks", List.of())) {
            Map<String, Object> b = (Map<String, Object>) o;
            List<Object> pos = (List<Object>) b.get("pos");
            parts.add(new Structure.Part((int) pos.get(0), (int) pos.get(1), (int) pos.get(2), palette.get((int) b.get("state"))));
        }
        // The file's entities are not read, though Paper's structures keep them for placing.
        return new Structure(new BlockVector((int) size.get(0), (int) size.get(1), (int) size.get(2)), parts);
    }

    private static Object readTag(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return b; }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte(), n = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readTag(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    map.put(name, readTag(in, t));
                }
                return map;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Bad NBT tag " + type);
        }
    }
}
