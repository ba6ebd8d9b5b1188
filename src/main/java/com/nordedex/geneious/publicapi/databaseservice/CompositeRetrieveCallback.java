package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Runs several retrievals into one callback, one after another: call {@link #beginSubTask()} before each.
 * Documents, removals and warnings go to the callback; progress is split evenly between the sub tasks.
 */
public class CompositeRetrieveCallback extends RetrieveCallback {
    private final RetrieveCallback callback;
    private final CompositeProgressListener progress;

    /**
     * @param callback     receives the documents of all sub tasks
     * @param subTaskCount the number of retrievals that will be run
     */
    public CompositeRetrieveCallback(RetrieveCallback callback, int subTaskCount) {
        this(callback, new CompositeProgressListener(callback, subTaskCount));
    }

    private CompositeRetrieveCallback(RetrieveCallback callback, CompositeProgressListener progress) {
        super(progress);
        this.callback = callback;
        this.progress = progress;
    }

    /**
     * Starts the next retrieval: progress from now on counts towards its share.
     */
    public void beginSubTask() {
        progress.beginSubtask();
    }

    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        callback.add(document, searchResultProperties);
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        callback.add(document, searchResultProperties);
    }

    public void remove(AnnotatedPluginDocument document) {
        callback.remove(document);
    }

    public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
        return callback.acceptsChangesAfterRetrieveCompletes(noLongerWantsChangesListener);
    }

    public void setPropertyFields(List<DocumentField> propertyFields, DocumentField defaultSortingField) {
        super.setPropertyFields(propertyFields, defaultSortingField);
        callback.setPropertyFields(propertyFields, defaultSortingField);
    }

    public void issueWarning(String message, String title) {
        callback.issueWarning(message, title);
    }
}
