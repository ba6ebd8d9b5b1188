package com.nordedex.core.documents;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A live list held in memory and filled from outside, e.g. by a document retriever, which sets
 * the status as it goes.
 */
public class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList {

    private volatile Status status = Status.UNPOPULATED;

    private volatile boolean interruptRequested = false;

    /**
     * Told when the status becomes POPULATED or INTERRUPTED.
     */
    public final SimpleListenerManager completionListeners = new SimpleListenerManager();

    public LiveMemoryDocumentList() {
        super();
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        if (status == Status.POPULATED || status == Status.INTERRUPTED) {
            completionListeners.fire();
        }
    }

    /**
     * Documents are added by whoever fills the list; this marks it as being filled.
     */
    public void populateList() {
        interruptRequested = false;
        status = Status.POPULATING;
    }

    public void interrupt() {
        interruptRequested = true;
    }

    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    /**
     * @return the size once populated, else -1 (unknown)
     */
    public long getPredictedPopulatedSize() {
        return status == Status.POPULATED ? size() : -1;
    }

    /**
     * @return 0 once population has ended, else -1 (unknown)
     */
    public long getPredictedTimeToPopulate() {
        return status == Status.POPULATED || status == Status.INTERRUPTED ? 0 : -1;
    }

    public void addCompletionListener(SimpleListener listener) {
        completionListeners.add(listener);
    }

    public void removeCompletionListener(SimpleListener listener) {
        completionListeners.remove(listener);
    }
}
