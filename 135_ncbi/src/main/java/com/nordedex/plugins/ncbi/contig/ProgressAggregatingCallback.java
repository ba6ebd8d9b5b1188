/*
 * Combines byte progress from a tree of nested retrieval callbacks into one figure for the
 * outermost callback. A node's total is its committed base, its own latest report, its attached
 * ProgressTrackingCallback's count and the totals of children that have reported. A status update
 * registers the node with its parent up the chain, and the topmost aggregator pushes the sum to
 * its non-aggregating parent. Cancellation, warnings and added documents are forwarded to the
 * parent.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.virion.jam.util.SimpleListener;

public class ProgressAggregatingCallback extends RetrieveCallback {
    private final RetrieveCallback parent;
    private final int index;
    private long reportedProgress = 0;
    private long baseProgress = 0;
    /**
     * Copy-on-write iteration reads a snapshot, so a child that registers during a sum causes no
     * ConcurrentModificationException.
     */
    private Set<ProgressAggregatingCallback> children = new CopyOnWriteArraySet<ProgressAggregatingCallback>();
    private ProgressTrackingCallback childCallback;

    void setChild(ProgressTrackingCallback childCallback) {
        this.childCallback = childCallback;
    }

    ProgressAggregatingCallback(RetrieveCallback parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    protected boolean _isCanceled() {
        return parent.isCanceled();
    }

    void commitProgress() {
        // Freezes the current total as the base and forgets children, so progress already counted
        // is not summed again through them.
        baseProgress = totalProgress();
        children.clear();
    }

    protected void _setStatus(String statusText, long progress, boolean hasFinished, long hardMaximum, long currentProgress, long softMaximum) {
        // Only cumulative counts without maxima are expected here.
        assert hardMaximum == -1 && softMaximum == -1;
        reportedProgress = currentProgress;
        // A nested callback does not report to the user itself; it attaches to its parent so the
        // parent's total includes it.
        if (parent instanceof ProgressAggregatingCallback) {
            ((ProgressAggregatingCallback)parent).registerChild(this);
        } else {
            parent.setStatus(statusText, index, hasFinished, hardMaximum, totalProgress(), softMaximum);
        }
    }

    private boolean registerChild(ProgressAggregatingCallback child) {
        children.add(child);
        if (parent instanceof ProgressAggregatingCallback) {
            return ((ProgressAggregatingCallback) parent).registerChild(this);
        } else {
            return parent.setStatus(null, index, false, -1, totalProgress(), -1);
        }
    }

    @Override
    public void issueWarning(String warning, String summary) {
        parent.issueWarning(warning, summary);
    }

    @Override
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
        return parent.acceptsChangesAfterRetrieveCompletes(listener);
    }

    private long totalProgress() {
        long total = baseProgress + reportedProgress + (childCallback == null ? 0 : childCallback.getCurrentProgress());
        for (ProgressAggregatingCallback child : children) {
            total += child.totalProgress();
        }
        return total;
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        parent.add(document, searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        parent.add(document, searchResultProperties);
    }
}
