/*
 * Registers one Tools-menu alignment operation that accepts either exactly two nucleotide
 * sequences or exactly one sequence alignment. For an alignment it pulls out the aligned sequences
 * and the original documents they came from. For plain sequences it passes the selected documents
 * with a null sequence array, so the implementation reads the sequences from the documents. The
 * icon is loaded on the first getOperations call and kept for later calls.
 */
package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.SingleDocumentOperation;
import com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.sequence.SequenceDocumentAlignment;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import jebl.util.ProgressListener;

public final class Tkf91AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * Stays null until getOperations first loads it, and is then reused for every later operation
     * it builds.
     */
    private Icons icons = null;

    public final String getName() {
        return "ML Sequence Alignment";
    }

    public final String getDescription() {
        return "Provides Maximum Likelihood pairwise sequence alignment algorithms";
    }

    public final DocumentOperation[] getOperations() {
        if(icons == null) {
            icons = GuiUtils.getIcon("alignment");
        }
        DocumentOperation operation = new SingleDocumentOperation() {
            public final GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("ML Alignment", "ML-align selected sequences", icons, GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MenuLocation.Tools, .34, true, true, null);
            }

            public final String getHelp() {
                return null;
            }

            // Two alternative selections are allowed: exactly two NucleotideSequence documents, or
            // exactly one SequenceAlignment. The minimum and maximum counts are equal in each
            // case.
            public final DocumentSelectionSignature[] getSelectionSignatures() {
                DocumentSelectionSignature sequenceOrAlignmentSelectionSignature = new DocumentSelectionSignature(NucleotideSequence.class, 2, 2);
                DocumentSelectionSignature alignmentSelectionSignature = new DocumentSelectionSignature(SequenceAlignment.class, 1, 1);
                return new DocumentSelectionSignature[] { sequenceOrAlignmentSelectionSignature, alignmentSelectionSignature };
            }

            // The type of the first selected document decides the path, which matches the
            // signatures because an alignment selection holds a single document.
            public final PluginDocument fromSelection(AnnotatedPluginDocument[] originalDocsOrAlignments, ProgressListener progressListener) {
                PluginDocument first = originalDocsOrAlignments[0].getDocument();
                Sequence[] sequences;
                AnnotatedPluginDocument[] originalDocs;
                if(first instanceof SequenceAlignment) {
                    SequenceAlignment alignment = (SequenceAlignment)first;
                    List<Sequence> sequenceList = alignment.getSequences();
                    sequences = sequenceList.toArray(new Sequence[0]);
                    // The alignment's sequences come from the alignment itself, so the
                    // implementation fills nothing in for them. The original documents are looked
                    // up only for building the result document.
                    List<AnnotatedPluginDocument> originalDocsList = SequenceDocumentAlignment.Utilities.getOriginalSequenceAnnotatedDocuments(alignment);

                    // When the lookup returns null, originalDocs stays null, the implementation
                    // skips its fill-in step and uses the alignment's own sequences.
                    originalDocs = originalDocsList != null ? originalDocsList.toArray(new AnnotatedPluginDocument[0]) : null;
                }
                else {
                    originalDocs = originalDocsOrAlignments;
                    // A null array tells the implementation to build the sequences from the
                    // selected documents, in selection order.
                    sequences = null;
                }

                DefaultAlignmentDocument resultsDocument = Tkf91AlignmentImplementation.align(sequences, originalDocs, progressListener);
                return resultsDocument;
            }
        };
        return new DocumentOperation[]{operation};
    }
}
