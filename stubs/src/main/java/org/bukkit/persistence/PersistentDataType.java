// Stand-in for Bukkit's PersistentDataType: the kinds of value kept in persistent data.
package org.bukkit.persistence;

/**
 * Keeps no primitive type, unlike Bukkit's interface.
 */
public final class PersistentDataType<T, Z> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);

    private final Class<Z> complexType;

    private PersistentDataType(Class<Z> complexType) {
        this.complexType = complexType;
    }

    public Class<Z> getComplexType() {
        return complexType;
    }
}
