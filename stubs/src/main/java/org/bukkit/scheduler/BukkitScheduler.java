// Stand-in for the Paper API: runs tasks by server tick, sync ones on the tick thread and async ones
// on a worker pool.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    /**
     * The plug-in argument is ignored in every scheduling method; Paper refuses to schedule for a
     * disabled plug-in.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return add(task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) { return add(task, true, 0, 0); }

    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        return add(task, true, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return add(task, true, delay, Math.max(1, period));
    }

    private synchronized BukkitTask add(Runnable runnable, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, async, currentTick + Math.max(async ? 0 : 1, delay), period);
        if (async && delay <= 0) submit(task);
        else tasks.add(task);
        return task;
    }

    /** Advances one tick and runs or hands out every task that is due. */
    public void tick() {
        synchronized (this) {
            currentTick++;
        }
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextTick <= currentTick) {
                if (task.period > 0) task.nextTick += task.period;
                else tasks.remove(task);
                if (task.async) submit(task);
                else run(task);
            }
        }
    }

    private void submit(BukkitTask task) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                run(task);
            } finally {
                running.decrementAndGet();
            }
        });
    }

    private static void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            // Paper logs a task's exception through the owning plug-in's logger; here it goes to
            // standard error.
            System.err.println("Task threw: " + e);
            e.printStackTrace();
        }
    }

    /** Waits up to five seconds for the async tasks already handed out. */
    public void awaitAsync() {
        long end = System.currentTimeMillis() + 5000;
        while (running.get() > 0 && System.currentTimeMillis() < end) Thread.yield();
    }

    public void shutdown() {
        tasks.clear();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
