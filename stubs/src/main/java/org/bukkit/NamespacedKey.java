// Stand-in for the Paper server API: a key such as minecraft:entity.villager.no.
package org.bukkit;

/**
 * Bukkit's getNamespace() and getKey() are namespace() and key() here.
 */
public record NamespacedKey(String namespace, String key) {
    /** Null for a text that is no valid key; without a namespace, minecraft. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String key = text.substring(colon + 1);
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }
}
