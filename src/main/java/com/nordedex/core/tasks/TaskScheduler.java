/*
 * Runs each scheduled Task on a daemon thread: ungrouped tasks on one shared cached pool, grouped
 * tasks on a single-thread executor per group name, made on first use and kept. The tasks list,
 * guarded by the scheduler's lock, holds a task from scheduling until its run ends. cancel removes
 * a task from it, and the queued runnable then fails that task as "Cancelled" instead of running
 * it. While a task runs, the thread takes the task's priority and gets its old one back
 * afterwards.
 */
package com.nordedex.core.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks in the background, each on a thread of its priority. Tasks of one group run one
 * after another, in the order they were scheduled.
 */
public class TaskScheduler {

    private static final TaskScheduler instance = new TaskScheduler();

    private final ExecutorService ungrouped = Executors.newCachedThreadPool(daemonThreads("Task"));
    private final Map<String, ExecutorService> groups = new HashMap<String, ExecutorService>();

    /** scheduled and running tasks */
    private final List<Task> tasks = new ArrayList<Task>();

    public static TaskScheduler getInstance() {
        return instance;
    }

    public static void schedule(Task task) {
        instance.add(task, null);
    }

    public static void scheduleTask(Task task) {
        schedule(task);
    }

    public static void schedule(Task task, String group) {
        instance.add(task, group);
    }

    /**
     * Interrupts the task; one that has not started yet never runs.
     */
    public static void cancel(Task task) {
        // This sets only the flag; a task already running stops only if its performTask checks it.
        task.requestInterrupt();
        synchronized (instance) {
            instance.tasks.remove(task);
        }
    }

    public synchronized int getTaskCount() {
        return tasks.size();
    }

    public synchronized Task getTask(int index) {
        return tasks.get(index);
    }

    private void add(final Task task, String group) {
        ExecutorService executor;
        synchronized (this) {
            tasks.add(task);
            if (group == null) {
                executor = ungrouped;
            } else {
                executor = groups.get(group);
                if (executor == null) {
                    // One thread per group makes tasks of the group run strictly in the order they
                    // were submitted.
                    executor = Executors.newSingleThreadExecutor(daemonThreads(group));
                    groups.put(group, executor);
                }
            }
        }
        executor.execute(new Runnable() {
            public void run() {
                synchronized (TaskScheduler.this) {
                    // Checked under the same lock as cancel, so a cancel made before the task
                    // starts is always seen here.
                    if (!tasks.contains(task)) {
                        task.fail("Cancelled");
                        return;
                    }
                }
                Thread thread = Thread.currentThread();
                int oldPriority = thread.getPriority();
                // Pool threads are reused, so the finally restores the priority; otherwise a LOW
                // task would leave later tasks on that thread at MIN_PRIORITY.
                thread.setPriority(task.getPriority());
                try {
                    task.run();
                } finally {
                    thread.setPriority(oldPriority);
                    synchronized (TaskScheduler.this) {
                        // Done in finally so the list drops the task even when performTask throws.
                        tasks.remove(task);
                    }
                }
            }
        });
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
