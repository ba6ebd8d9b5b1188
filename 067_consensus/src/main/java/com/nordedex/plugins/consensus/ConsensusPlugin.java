/*
 * Adds one document operation that makes consensus sequences from one or more selected alignment
 * documents. getOptions builds the ConsensusOptions shown to the user. performOperation then
 * passes each alignment, those options and a shared progress listener to c.a, and gives each
 * result to one yUNoOb instance. A final call on that instance returns the documents the operation
 * outputs.
 */
package com.nordedex.plugins.consensus;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.c;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.yUNoOb;

public class ConsensusPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Generate consensus sequence";
    }

    public String getDescription() {
        // The plugin description reuses the operation's help text, so both always show the same
        // wording.
        return documentOperation.getHelp();
    }

    public String getVersion() {
        return "6.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }




    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The same operation instance is returned on every call, because it is held in a field.
        return new DocumentOperation[]{documentOperation};
    }

    /**
     * This field is set when the plugin object is constructed, so getDescription and
     * getDocumentOperations can use it afterwards.
     */
    DocumentOperation documentOperation = new DocumentOperation() {
        public String getUniqueId() {
            return "Generate_Consensus";
        }

        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
            yUNoOb seqList = new yUNoOb(yUNoOb.CreateSequenceListAction.AskUser);
            seqList.a();
            // There is one subtask per document plus one for the closing call, so three alignments
            // give four subtasks.
            final CompositeProgressListener listener = new CompositeProgressListener(progressListener, annotatedDocuments.length + 1);

            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                listener.beginSubtask();
                // Both casts depend on the selection signature and getOptions below; any other
                // document or options type would throw ClassCastException.
                seqList.a(c.a((SequenceAlignmentDocument)annotatedDocument.getDocument(), (ConsensusOptions)options, (jebl.util.ProgressListener)listener));
                // Cancel is checked after each document, and null is returned, so the results
                // gathered so far are dropped.
                if(listener.isCanceled()) {
                    return null;
                }
            }

            // This starts the extra subtask reserved when the listener was created.
            listener.beginSubtask();
            return seqList.a(false, "Consensus sequences", yUNoOb.b.a(), null, (jebl.util.ProgressListener)listener, "Consensus sequences");
        }

        public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
                ConsensusOptions options = new ConsensusOptions(annotatedDocuments);
                options.b(true);
                return options;
        }

        public GeneiousActionOptions getActionOptions() {
            // This places the operation under the Tools main menu.
            return new GeneiousActionOptions("Generate Consensus Sequence...", "Generates the consensus sequences for selected alignments",
                    null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
        }

        @Override
            public String getHelp() {
                return "Select an alignment document to generate a single sequence representing the most common symbol at each position.";
            }

            public boolean loadDocumentsBeforeRunningOperation() {
                return false;
            }

            // The signature accepts one to Integer.MAX_VALUE alignment documents, so any non-empty
            // selection made only of alignments qualifies.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),
                };
            }
        };
}
