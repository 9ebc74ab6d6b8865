// Stand-in for the Paper server API: anything in a world.
package org.bukkit.entity;

public class Entity {
}
