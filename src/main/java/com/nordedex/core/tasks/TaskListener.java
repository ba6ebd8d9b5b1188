package com.nordedex.core.tasks;

/**
 * Told how a {@link Task} goes. A task ends with one of statusChanged (finished with a message),
 * taskFinished or taskFailed.
 */
public interface TaskListener {

    public void taskStarted();

    /**
     * The task finished with this message.
     */
    public void statusChanged(String newStatus);

    public void taskFinished();

    /**
     * The task was interrupted or failed.
     */
    public void taskFailed(String errorMessage);

    /**
     * What the task is doing now, e.g. its progress.
     */
    public void descriptionChanged(String newDescription);
}
