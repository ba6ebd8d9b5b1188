package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Receives the documents a {@link DatabaseService} finds, and reports the progress of the retrieval.
 * Progress, messages and cancelling are passed on to the ProgressListener given at construction unless a
 * subclass overrides them.
 */
public abstract class RetrieveCallback extends ProgressListener {
    private final ProgressListener progressListener;

    /**
     * A callback that is never cancelled from outside and reports progress nowhere.
     */
    public RetrieveCallback() {
        this(ProgressListener.EMPTY);
    }

    /**
     * @param progressListener receives the progress and messages of the retrieval and decides whether it is cancelled
     */
    public RetrieveCallback(ProgressListener progressListener) {
        this.progressListener = progressListener == null ? ProgressListener.EMPTY : progressListener;
    }

    /**
     * Adds a retrieved document.
     *
     * @param document               the document found
     * @param searchResultProperties values of the fields given to {@link #setPropertyFields(List, DocumentField)}
     *                               for this result (keyed by field code), or null
     * @return true if the retrieval has been cancelled and should stop
     */
    public final boolean add(PluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties == null ? new HashMap<String, Object>() : searchResultProperties);
        return isCanceled();
    }

    /**
     * Adds a retrieved document.
     *
     * @return true if the retrieval has been cancelled and should stop
     */
    public final boolean add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties == null ? new HashMap<String, Object>() : searchResultProperties);
        return isCanceled();
    }

    protected abstract void _add(PluginDocument document, Map<String, Object> searchResultProperties);

    protected abstract void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * Removes a document added earlier. Only called after {@link #acceptsChangesAfterRetrieveCompletes(SimpleListener)}
     * returned true, so callbacks that accept changes override this.
     */
    public void remove(AnnotatedPluginDocument document) {
        throw new UnsupportedOperationException(getClass() + " does not accept removals");
    }

    /**
     * Whether the service may keep adding and removing documents after retrieve has returned, as the
     * database changes.
     *
     * @param noLongerWantsChangesListener fired by the callback when it no longer wants changes
     * @return false by default: the results are complete once retrieve returns
     */
    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        return false;
    }

    /**
     * Reports how the retrieval is going.
     *
     * @param message                     status message, may be null
     * @param expectedNumberOfTotalResults the number of results expected, or -1 if unknown
     * @param wereAllResultsRetrieved     whether the retrieval has finished
     * @param expectedDownloadTime        the expected download time, or -1 if unknown
     * @param documentsAdded              the number of documents added so far, or -1 if unknown
     * @param totalDocumentsToAdd         the number of documents to add, or -1 if unknown
     * @return true if the retrieval has been cancelled and should stop
     */
    public final boolean setStatus(String message, long expectedNumberOfTotalResults, boolean wereAllResultsRetrieved,
                                   long expectedDownloadTime, long documentsAdded, long totalDocumentsToAdd) {
        _setStatus(message, expectedNumberOfTotalResults, wereAllResultsRetrieved, expectedDownloadTime, documentsAdded, totalDocumentsToAdd);
        return isCanceled();
    }

    /**
     * Shows the message and, when both counts are known, the fraction of documents added.
     */
    protected void _setStatus(String message, long expectedNumberOfTotalResults, boolean wereAllResultsRetrieved,
                              long expectedDownloadTime, long documentsAdded, long totalDocumentsToAdd) {
        if (message != null) {
            setMessage(message);
        }
        if (wereAllResultsRetrieved) {
            setProgress(1.0);
        } else if (documentsAdded >= 0 && totalDocumentsToAdd > 0) {
            setProgress(documentsAdded, totalDocumentsToAdd);
        }
    }

    /**
     * @return what these results are for, as told in messages about the retrieval
     */
    protected String getResultsDescription() {
        return getClass().getName();
    }

    @Override
    public String toString() {
        return getResultsDescription();
    }

    /**
     * Shows a warning about the retrieval to the user, e.g. that not all results could be loaded.
     */
    public void issueWarning(String message, String title) {
        if (isCanceled()) {
            return;
        }
        Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Names the fields whose values are given with each result in the searchResultProperties of add,
     * before the results of one query are added.
     *
     * @param propertyFields      the fields of the search result properties
     * @param defaultSortingField the field results are sorted by by default, or null
     */
    public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultSortingField) {
        // A callback that shows no result columns has no use for them; those that do override this.
    }

    public final boolean isCanceled() {
        return _isCanceled();
    }

    protected boolean _isCanceled() {
        return progressListener.isCanceled();
    }

    protected void _setProgress(double fractionCompleted) {
        progressListener.setProgress(fractionCompleted);
    }

    protected void _setIndeterminateProgress() {
        progressListener.setIndeterminateProgress();
    }

    protected void _setMessage(String message) {
        progressListener.setMessage(message);
    }
}
