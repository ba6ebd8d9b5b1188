package com.nordedex.core.documents;

import org.virion.jam.util.SimpleListener;

/**
 * A document list that fills over time, e.g. with the results of a search.
 */
public interface LiveDocumentList extends DocumentList {

    public enum Status {UNPOPULATED, POPULATING, POPULATED, INTERRUPTED}

    public Status getStatus();

    /**
     * Fills the list, on the calling thread.
     */
    public void populateList();

    /**
     * Asks the population to stop; the status then ends as INTERRUPTED.
     */
    public void interrupt();

    /**
     * @return the number of documents the list will hold when populated, or -1 if unknown
     */
    public long getPredictedPopulatedSize();

    /**
     * @return the milliseconds until the list is populated, or -1 if unknown
     */
    public long getPredictedTimeToPopulate();

    /**
     * The listener is told when the population ends.
     */
    public void addCompletionListener(SimpleListener listener);

    public void removeCompletionListener(SimpleListener listener);
}
