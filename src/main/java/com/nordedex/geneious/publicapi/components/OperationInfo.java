/*
 * Holds one pending action on a list of documents: either a DocumentOperation with a
 * SequenceSelection or a SequenceAnnotationGenerator with a SelectionRange. Each constructor sets
 * one of the pair and leaves the other null. Every accessor branches on whether operation is null,
 * so a null operation is always treated as the generator kind. getCurrentOptions returns the
 * stored options, while getOptions asks the operation or generator for options on each call.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.List;

class OperationInfo {
    private final DocumentOperation operation;
    private final SequenceAnnotationGenerator annotationGenerator;
    private final List<AnnotatedPluginDocument> documents;
    private final Options options;
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    private final SequenceSelection selection;

    enum OperationType {
        Operation,
        AnnotationGenerator
    }

    /**
     * The generator and selection range stay null, so calls on this object go to the operation.
     */
    OperationInfo(DocumentOperation operation, List<AnnotatedPluginDocument> documents, Options options, SequenceSelection selection) {
        this.operation = operation;
        this.options = options;
        this.annotationGenerator = null;
        this.documents = documents;
        this.selection = selection;
        this.selectionRange = null;
    }

    /**
     * The operation and selection stay null, so the accessors fall through to the generator.
     */
    OperationInfo(SequenceAnnotationGenerator annotationGenerator, List<AnnotatedPluginDocument> documents, Options options, SequenceAnnotationGenerator.SelectionRange range) {
        this.options = options;
        this.operation = null;
        this.annotationGenerator = annotationGenerator;
        this.documents = documents;
        this.selectionRange = range;
        this.selection = null;
    }

    String getUniqueId() {
        if (operation!= null) {
            return operation.getUniqueId();
        } else {
            return annotationGenerator.getUniqueId();
        }
    }

    OperationType getOperationType() {
        return operation != null ? OperationType.Operation : OperationType.AnnotationGenerator;
    }

    public Options getCurrentOptions() {
        return options;
    }

    Options getOptions() throws DocumentOperationException {
        if (operation != null) {
            // The documents list is copied into a new array on every call; the operation takes the
            // selection first, while the generator takes the range last. Any
            // DocumentOperationException from either call passes to the caller.
            return operation.getOptions(selection, documents.toArray(new AnnotatedPluginDocument[documents.size()]));
        } else {
            return annotationGenerator.getOptions(documents.toArray(new AnnotatedPluginDocument[documents.size()]), selectionRange);
        }
    }

    public GeneiousActionOptions getActionOptions() {
        if (operation != null) {
            return operation.getActionOptions();
        } else {
            return annotationGenerator.getActionOptions();
        }
    }
}
