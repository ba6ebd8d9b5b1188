package unnamed;

import com.nordedex.core.tasks.Task;

/**
 * A background task that brings documents into a service (an import or transfer, or the
 * initialisation of a service's documents), run by the TaskScheduler.
 */
public abstract class DocumentImportOperation extends Task {

    public DocumentImportOperation(String name, String description, int priority) {
        super(name, description, priority);
    }
}
