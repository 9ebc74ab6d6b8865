// Stand-in for the Paper server API: static access to the running stand-in server.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** A player the server saw, else the offline-mode id of the name and no name. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        // A player who quit still comes back as the Player here, while Bukkit gives a Player only
        // when they are online.
        for (Player player : server.known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return getOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = server.known.get(id);
        return player != null ? player : new OfflinePlayer() {
            public UUID getUniqueId() {
                return id;
            }

            public String getName() {
                return null;
            }
        };
    }

    public static Collection<Player> getOnlinePlayers() {
        return List.copyOf(server.online.values());
    }

    /**
     * Flags are ignored here, while Bukkit applies them to the bar.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title, color, style);
        server.bars.add(bar);
        return bar;
    }
}
