package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * The panel showing a database service's documents, as its {@link SearchPanel} sees it.
 */
public interface DatabasePanel {

    /**
     * Runs the query against the service and shows its results.
     */
    void searchDatabase(Query query);

    /**
     * Stops the search that is filling the panel.
     */
    void cancelSearch();
}
