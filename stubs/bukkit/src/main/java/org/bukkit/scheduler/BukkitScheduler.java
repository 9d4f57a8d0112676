package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler, not the real API: tasks run off the caller's thread after their
 * delay in ticks of 50 ms.
 */
public class BukkitScheduler {
	/**
	 * One thread runs every task in turn; Bukkit's async pool runs them concurrently.
	 */
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
	private final AtomicInteger lastID = new AtomicInteger();

	public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleAsyncDelayedTask(plugin, task, 0);
	}

	public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		int id = lastID.incrementAndGet();
		tasks.put(id, executor.schedule(task, delay * 50, TimeUnit.MILLISECONDS));
		return id;
	}

	public void cancelTask(int id) {
		ScheduledFuture<?> task = tasks.remove(id);
		if (task != null) task.cancel(false);
	}

	/**
	 * Drops the tasks not yet due and waits for the others to finish.
	 */
	public void shutdown() throws InterruptedException {
		for (ScheduledFuture<?> task : tasks.values()) {
			if (task.getDelay(TimeUnit.MILLISECONDS) > 0) task.cancel(false);
		}
		executor.shutdown();
		executor.awaitTermination(1, TimeUnit.MINUTES);
	}
}
