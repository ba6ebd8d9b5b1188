package com.nordedex.geneious.common.privateapi;

/**
 * A folder that groups the documents of a WritableDatabaseService into subfolders of similar
 * documents. Created and released through {@link SmartFolderFactory}.
 */
public interface SmartFolder {

    /**
     * Recalculates how relevant the folder's documents are to each other.
     *
     * @param waitUntilComplete true to return only once the calculation has finished, false to
     *                          start it and return at once (see {@link #isUpdatingRelevance()}).
     */
    public void updateRelevance(boolean waitUntilComplete);

    /**
     * @return true while a relevance calculation started by updateRelevance is still running.
     */
    public boolean isUpdatingRelevance();
}
