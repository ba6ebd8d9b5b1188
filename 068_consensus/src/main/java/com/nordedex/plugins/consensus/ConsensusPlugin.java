/*
 * Registers one document operation that builds a consensus sequence for each selected alignment.
 * getDocumentOperations and getDescription both use the same consensusOperation instance. That
 * operation's getOptions creates a ConsensusOptions, and performOperation casts its options
 * argument back to that type. performOperation runs each alignment through
 * ConsensusUtilities.createConsensus under a shared progress listener, then wraps the results as
 * annotated documents.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ConsensusPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Generate consensus sequence";
    }

    public String getDescription() {
        // This reads the instance field consensusOperation, which is initialised during
        // construction, so the description is the operation's help text.
        return consensusOperation.getHelp();
    }
    
    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { consensusOperation };
    }
    
    /**
     * The anonymous operation is kept in an instance field so that the operation array and the
     * description share one object.
     */
    DocumentOperation consensusOperation = new DocumentOperation() {
        public String getUniqueId() {
            return "Generate_Consensus";
        }

        public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, final ProgressListener progressListener, final Options options) {
            List<PluginDocument> resultDocuments = new ArrayList<PluginDocument>();

            // use a composite ProgressListener to report each alignment's progress
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.length);

            for (AnnotatedPluginDocument document : documents) {

                // This must run before each document's work so that createConsensus reports into
                // that document's share of the progress.
                compositeProgressListener.beginSubtask();

                // A document that does not load ends the whole operation with null, and any
                // consensus sequences already built are dropped.
                SequenceAlignmentDocument doc = (SequenceAlignmentDocument)document.getDocumentOrNull();
                if(doc == null) {
                    return null;
                }

                // ask the ConsensusUtilities class to generate a consensus sequence
                PluginDocument result = ConsensusUtilities.createConsensus(doc, (ConsensusOptions)options, compositeProgressListener);
                resultDocuments.add(result);
                // Cancellation is checked only after a document finishes, and returning null
                // discards even the result just added.
                if(compositeProgressListener.isCanceled()) {
                    return null;
                }
            }
            return DocumentUtilities.createAnnotatedPluginDocuments(resultDocuments);
        }

        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            return new ConsensusOptions(documents);
        }

        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions(
                "Generate Consensus Sequence...",
                "Generates the consensus sequences for selected alignments",
                null,
                GeneiousActionOptions.Category.None,
                GeneiousActionOptions.MainMenu.Tools,
                true,
                false,
                null,
                false
            );
        }

        @Override
        public String getHelp() {
            return "Select an alignment document to generate a single sequence representing the most common symbol at each position.";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // The signature allows one up to Integer.MAX_VALUE alignment documents, which is the
            // type performOperation casts each input to.
            DocumentSelectionSignature signature = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);
            return new DocumentSelectionSignature[] { signature };
        }

    };
}
