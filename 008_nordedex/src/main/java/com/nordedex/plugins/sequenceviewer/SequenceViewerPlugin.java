/*
 * Registers a plugin that offers one document viewer, which shows sequences graphically. The
 * viewer accepts a selection of nucleotide or protein sequences, or a single alignment, and builds
 * a SequenceViewerPanel from the chosen documents.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.AbstractDocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;

import javax.swing.JComponent;

/**
 * Provides the graphical sequence viewer.
 */
public class SequenceViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Graphical Sequence View";
    }

    public String getDescription() {
        return "Provides a graphical view of sequence documents";
    }
    public DocumentViewer[] getViewers() {
        AbstractDocumentViewer viewer = new AbstractDocumentViewer() {
            public String getName() {
                return "Sequence View";
            }

            public String getDescription() {
                return "Provides a graphical view of sequences. Select one or more sequences, or a sequence alignment document.";
            }

            public String getHelp() {
                // No help text is provided for this viewer.
                return null;
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Any number of nucleotide or protein sequences (at least one) can be viewed
                // together, but an alignment document only on its own, with a count of exactly
                // one.
                DocumentSelectionSignature nucleotide = new DocumentSelectionSignature(NucleotideSequence.class, 1, Integer.MAX_VALUE);
                DocumentSelectionSignature protein = new DocumentSelectionSignature(AminoAcidSequence.class, 1, Integer.MAX_VALUE);
                DocumentSelectionSignature alignment = new DocumentSelectionSignature(SequenceAlignment.class, 1, 1);
                return new DocumentSelectionSignature[] {nucleotide, protein, alignment};
                
            }

            // The panel collects the sequences from the selected sequence documents and from the
            // members of any alignment.
            public JComponent fromSelection(AnnotatedPluginDocument[] annotatedDocuments) {
                return new SequenceViewerPanel(annotatedDocuments);
            }
        };
        return new DocumentViewer[] {viewer};
    }
}
