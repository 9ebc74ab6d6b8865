// Stand-in for the Paper server API: a place in a world; the stand-in keeps none.
package org.bukkit;

public class Location {
}
