package com.nordedex.core.tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background work run by the {@link TaskScheduler}, at a thread priority of HIGH or LOW.
 */
public abstract class Task {

    public static final int HIGH = Thread.NORM_PRIORITY;
    public static final int LOW = Thread.MIN_PRIORITY;

    public enum TaskStatus {COMPLETED, INTERRUPTED}

    public static final TaskStatus COMPLETED = TaskStatus.COMPLETED;
    public static final TaskStatus INTERRUPTED = TaskStatus.INTERRUPTED;

    private final String name;
    private String description;
    private final int priority;

    /**
     * Set by requestInterrupt; performTask should check it and stop early.
     */
    protected volatile boolean interruptRequested = false;

    private volatile boolean ended = false;

    private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

    public Task(String name, String description, int priority) {
        this.name = name;
        this.description = description;
        this.priority = priority;
    }

    /**
     * Does the work, on a scheduler thread.
     */
    public abstract TaskStatus performTask();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return priority;
    }

    public void addTaskListener(TaskListener listener) {
        listeners.add(listener);
    }

    public void requestInterrupt() {
        interruptRequested = true;
    }

    /**
     * Ends the task as interrupted; performTask then returns INTERRUPTED.
     */
    protected void interrupt() {
        interruptRequested = true;
        if (ended) return;
        ended = true;
        for (TaskListener listener : listeners) {
            listener.taskFailed("Interrupted");
        }
    }

    /**
     * Reports progress.
     */
    protected void fireTaskUpdated(String message) {
        description = message;
        for (TaskListener listener : listeners) {
            listener.descriptionChanged(message);
        }
    }

    /**
     * Ends the task with a message.
     */
    protected void fireTaskCompleted(String message) {
        if (ended) return;
        ended = true;
        for (TaskListener listener : listeners) {
            listener.statusChanged(message);
        }
    }

    /**
     * Runs performTask and tells the listeners how it ended, unless the task already did.
     */
    final void run() {
        for (TaskListener listener : listeners) {
            listener.taskStarted();
        }
        TaskStatus status;
        try {
            status = performTask();
        } catch (RuntimeException e) {
            fail(e.getMessage() == null ? e.toString() : e.getMessage());
            throw e;
        }
        if (status == INTERRUPTED) {
            interrupt();
        } else if (!ended) {
            ended = true;
            for (TaskListener listener : listeners) {
                listener.taskFinished();
            }
        }
    }

    /**
     * Ends a task that never ran or threw.
     */
    final void fail(String message) {
        if (ended) return;
        ended = true;
        for (TaskListener listener : listeners) {
            listener.taskFailed(message);
        }
    }

    @Override
    public String toString() {
        return name + ": " + description;
    }
}
