// Stand-in for the Paper server API: a player; what it receives is printed.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public class Player extends Entity implements OfflinePlayer, CommandSender, ProjectileSource {
    private final String name;
    private final UUID id;
    private final PrintStream out;
    private boolean op;

    public Player(String name, UUID id, PrintStream out) {
        this.name = name;
        this.id = id;
        this.out = out;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** The one permission, rdt.admin, defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        // Any permission gives the op flag here, while Bukkit checks attachments and each
        // permission's default.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println(name + " <- " + message);
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println(name + " hears " + sound + " volume " + volume + " pitch " + pitch);
    }
}
