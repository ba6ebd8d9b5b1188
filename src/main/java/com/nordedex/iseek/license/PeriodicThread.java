package com.nordedex.iseek.license;

/**
 * A daemon thread that runs a task, then waits the interval, until the program ends. A task that
 * throws is reported and the thread carries on.
 */
class PeriodicThread extends Thread {
    private final long interval;
    private final Runnable task;

    PeriodicThread(long interval, Runnable task) {
        super("License check");
        this.interval = interval;
        this.task = task;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
