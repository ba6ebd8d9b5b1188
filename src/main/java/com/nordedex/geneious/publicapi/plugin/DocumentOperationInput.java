package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What {@link DocumentOperation#getOptions(DocumentOperationInput)} is given to build its options
 * from: the selected documents and, where known, the selected part of a sequence, the options for
 * where the operation runs and the folder results go to. The setters return this so they can be
 * chained.
 */
public class DocumentOperationInput {
    private final AnnotatedPluginDocument[] inputDocuments;
    private SequenceSelection sequenceSelection;
    private OperationLocationOptions locationOptions;
    private WritableDatabaseService resultsLocation;

    public DocumentOperationInput(AnnotatedPluginDocument... inputDocuments) {
        this.inputDocuments = inputDocuments == null ? new AnnotatedPluginDocument[0] : inputDocuments;
    }

    public DocumentOperationInput(List<AnnotatedPluginDocument> inputDocuments) {
        this(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]));
    }

    public AnnotatedPluginDocument[] getInputDocumentsArray() {
        return inputDocuments;
    }

    public List<AnnotatedPluginDocument> getInputDocumentsList() {
        return Collections.unmodifiableList(Arrays.asList(inputDocuments));
    }

    /**
     * @return the selected part of a sequence or alignment, or null if there is none.
     */
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    public DocumentOperationInput setSequenceSelection(SequenceSelection sequenceSelection) {
        this.sequenceSelection = sequenceSelection;
        return this;
    }

    /**
     * @return the options for where the operation runs, or null if it can only run on this computer.
     */
    public OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }

    public DocumentOperationInput setLocationOptions(OperationLocationOptions locationOptions) {
        this.locationOptions = locationOptions;
        return this;
    }

    /**
     * @return the folder that results will be saved in, or null if not known yet.
     */
    public WritableDatabaseService getResultsLocation() {
        return resultsLocation;
    }

    public DocumentOperationInput setResultsLocation(WritableDatabaseService resultsLocation) {
        this.resultsLocation = resultsLocation;
        return this;
    }
}
