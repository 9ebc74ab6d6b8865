// Stand-in for the Paper server API: runs tasks on server ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /**
     * Paper takes any Plugin here.
     */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
