/*
 * Turns a list of underlying alignment operations into operations produced by a subclass hook,
 * then appends one combined legacy operation that chooses between the nucleotide and protein
 * variants by alphabet. DocumentOperationWrapper forwards each overridden call to the operation it
 * holds, giving subclasses a base that changes only selected behaviour.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class NordedexAlignmentOperation extends AlignmentOperation {

    /**
     * Builds one operation that picks the nucleotide or protein variant from the input's alphabet,
     * under this operation's name and legacy id.
     */
    @SuppressWarnings({"ConstantConditions"})
    private DocumentOperation createLegacyOperation(DocumentOperation nucleotideOperation, DocumentOperation proteinOperation) {
        return AlignmentUtilities.getLegacyOperation(getName(), getLegacyUniqueId(), Maps.map(
                Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOperation),
                Maps.p(SequenceDocument.Alphabet.PROTEIN, proteinOperation)
                ));
    }

    /**
     * Expects at least two operations, the first nucleotide and the second protein, since the
     * legacy one is built from positions 0 and 1; fewer than two throws IndexOutOfBoundsException.
     * Two inputs give three results: both converted ones, then the legacy one.
     */
    public List<? extends DocumentOperation> getOperations(List<? extends DocumentOperation> operations) {
        List<DocumentOperation> ret = new ArrayList<DocumentOperation>();
        for(DocumentOperation operation : operations) {
            ret.add(getDocumentOperation(operation));
        }
        ret.add(createLegacyOperation(ret.get(0), ret.get(1)));
        return ret;
    }

    /**
     * Defaults to the unique-id prefix; subclasses may override it to give the legacy operation a
     * different id.
     */
    public String getLegacyUniqueId() {
        return getUniqueIdPrefix();
    }

    /**
     * Subclass hook called once per input operation, in order; its result replaces that input in
     * the returned list.
     */
    public abstract DocumentOperation getDocumentOperation(DocumentOperation align);

    /**
     * Subclassing this lets an operation override only the calls it changes and forward all the
     * rest.
     */
    public static class DocumentOperationWrapper extends DocumentOperation {

        private final DocumentOperation wrappedOperation;

        public DocumentOperationWrapper(DocumentOperation operationToWrap) {
            this.wrappedOperation = operationToWrap;
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            return wrappedOperation.getActionOptions();
        }

        @Override
        public String getHelp() {
            return wrappedOperation.getHelp();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return wrappedOperation.getSelectionSignatures();
        }

        @Override
        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            return wrappedOperation.getOptions(documents);
        }

        @Override
        public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
            return wrappedOperation.getOptions(input);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
            // Results come straight from the wrapped operation, so a subclass that needs to
            // post-process them must override this.
            return wrappedOperation.performOperation(documents, progressListener, options);
        }

        @Override
        public String getOrderDependentOperationMessage() {
            return wrappedOperation.getOrderDependentOperationMessage();
        }

        @Override
        public String getUniqueId() {
            // Reports the wrapped operation's id, so a wrapper that does not override this cannot
            // be told apart by id from what it wraps.
            return wrappedOperation.getUniqueId();
        }

        @Override
        public boolean loadDocumentsBeforeShowingOptions() {
            return wrappedOperation.loadDocumentsBeforeShowingOptions();
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            return wrappedOperation.loadDocumentsBeforeRunningOperation();
        }

        @Override
        public double getFractionOfTimeToSaveResults() {
            return wrappedOperation.getFractionOfTimeToSaveResults();
        }

        @Override
        public boolean isDocumentGenerator() {
            return wrappedOperation.isDocumentGenerator();
        }

        @Override
        public boolean canRunOnLocalGeneious() {
            return wrappedOperation.canRunOnLocalGeneious();
        }

        @Override
        public boolean canRunOnGeneiousServer() {
            return wrappedOperation.canRunOnGeneiousServer();
        }
    }
}
