/*
 * Records the latest byte count reported through it and attaches itself to a
 * ProgressAggregatingCallback, which reads that count when computing its total.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

public class ProgressTrackingCallback extends RetrieveCallback {
    private long currentProgress;

    ProgressTrackingCallback(ProgressAggregatingCallback aggregatingCallback) {
        super(aggregatingCallback);
        // An aggregator holds one tracker, so a new tracker replaces any earlier one.
        aggregatingCallback.setChild(this);
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        super.add(document, searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        super.add(document, searchResultProperties);
    }

    protected void _setStatus(String statusText, long progress, boolean hasFinished, long hardMaximum, long currentProgress, long softMaximum) {
        this.currentProgress = currentProgress;
        // The real count reaches the aggregator through getCurrentProgress, so 0 is passed on in
        // its place.
        super._setStatus(statusText, progress, hasFinished, hardMaximum, 0, softMaximum);
    }

    long getCurrentProgress() {
        return currentProgress;
    }
}
