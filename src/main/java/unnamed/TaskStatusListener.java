package unnamed;

/**
 * Shows the progress of a long task (such as a similarity search) to the user and lets the task
 * be cancelled.
 */
public interface TaskStatusListener {

    void setStatus(String message);

    /**
     * The task has finished, with a final message (may be empty).
     */
    void complete(String message);

    void cancel();
}
