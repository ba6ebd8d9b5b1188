package com.nordedex.iseek.standard.agents;

import java.util.LinkedList;

/**
 * Runs the agents' actions one at a time, in the order they were scheduled, on a thread of its
 * own, so agents neither search at the same time nor hold up the thread that scheduled them.
 */
class AgentScheduler {
    private static final AgentScheduler instance = new AgentScheduler();

    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private Runnable running;
    private Thread worker;

    static AgentScheduler getInstance() {
        return instance;
    }

    /**
     * Queues the action unless it is already queued.
     *
     * @param immediate true to run it before the actions already waiting.
     */
    synchronized void schedule(Runnable action, boolean immediate) {
        if (queue.contains(action)) {
            if (!immediate) {
                return;
            }
            queue.remove(action);
        }
        if (immediate) {
            queue.addFirst(action);
        } else {
            queue.addLast(action);
        }
        if (worker == null) {
            worker = new Thread("Agent scheduler") {
                public void run() {
                    runQueuedActions();
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void runQueuedActions() {
        while (true) {
            Runnable action;
            synchronized (this) {
                if (queue.isEmpty()) {
                    running = null;
                    worker = null;
                    return;
                }
                action = queue.removeFirst();
                running = action;
            }
            try {
                action.run();
            } catch (RuntimeException e) {
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(Thread.currentThread(), e);
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The status of an action that has no next run time: starting, waiting behind other agents,
     * or waiting to be scheduled.
     */
    synchronized String getStatus(Runnable action) {
        if (action == running) {
            return "Starting search...";
        }
        if (queue.contains(action)) {
            return "Waiting for other agents...";
        }
        return "Waiting to start...";
    }
}
