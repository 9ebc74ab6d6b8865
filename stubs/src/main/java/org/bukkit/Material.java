// Stand-in for the Paper server API: item types.
package org.bukkit;

public enum Material {
    DIAMOND_SWORD,
    FIREWORK_ROCKET
}
