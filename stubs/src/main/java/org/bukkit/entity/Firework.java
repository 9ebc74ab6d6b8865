// Stand-in for the Paper server API: a launched firework rocket.
package org.bukkit.entity;

public class Firework extends Entity {
    private boolean removed;

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
