// Stand-in for the Paper server API: a repeating task, run on the stand-in server's ticks.
package org.bukkit.scheduler;

/**
 * Paper's BukkitTask is an interface driven by the scheduler; here the caller drives it through
 * tick.
 */
public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task if it is due at this tick; false once cancelled. */
    public boolean tick(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick >= next) {
            next += period;
            task.run();
        }
        return true;
    }
}
