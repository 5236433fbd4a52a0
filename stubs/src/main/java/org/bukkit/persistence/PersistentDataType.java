// Stand-in for the Paper API (not Paper): the kinds of value a persistent data container holds.
package org.bukkit.persistence;

public record PersistentDataType<P, C>(Class<P> getPrimitiveType, Class<C> getComplexType) {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class, Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class, Integer.class);
}
