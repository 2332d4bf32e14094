// Stand-in for Bukkit's NamespacedKey: refuses characters an id may not have.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + namespace + ":" + key);
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
