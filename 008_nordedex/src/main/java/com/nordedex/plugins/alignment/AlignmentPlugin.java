/*
 * Registers a "Sequence Alignment" plugin that offers a single Tools-menu operation, bound to
 * Shift plus the platform menu-shortcut key plus A. The operation accepts either two or more
 * nucleotide or amino acid sequences, or exactly one existing alignment. Its fromSelection turns
 * the selection into a sequence array and matching annotated documents, flags whether an existing
 * alignment is being rebuilt, and delegates to AlignmentImplementation.createAlignment. It returns
 * whatever that call returns, including null when the dialog is declined or the run is cancelled.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.SingleDocumentOperation;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.sequence.SequenceDocumentAlignment;
import com.nordedex.utilities.GuiUtils;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

public class AlignmentPlugin extends NordedexGeneiousPlugin {

    /**
     * The icon set is loaded lazily on the first getOperations call and reused by every later
     * call.
     */
    private Icons icons = null;
    
    public String getName() {
        return "Sequence Alignment";
    }

    public String getDescription() {
        return "Provides pairwise and multiple sequence alignment algorithms";
    }

    public final DocumentOperation[] getOperations() {
        if(icons == null)
            icons = GuiUtils.getIcon("alignment");
        SingleDocumentOperation align = new SingleDocumentOperation() {
            public final GeneiousActionOptions getActionOptions() {
                // The shortcut combines the platform's menu modifier, such as Command or Control,
                // with Shift and A.
                return new GeneiousActionOptions("Alignment", "Align selected sequences", icons,
                        GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MenuLocation.Tools, 0.34, true, true,
                        KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.SHIFT_MASK));
            }

            public final String getHelp() {
                return null;
            }

            public final DocumentSelectionSignature[] getSelectionSignatures() {
                // Each sequence signature requires at least two documents, with no practical upper
                // bound.
                DocumentSelectionSignature nucleotideSignature = new DocumentSelectionSignature(NucleotideSequence.class, 2, Integer.MAX_VALUE);
                DocumentSelectionSignature aminoSignature = new DocumentSelectionSignature(AminoAcidSequence.class, 2, Integer.MAX_VALUE);
                // An existing alignment must be selected alone, exactly one document.
                DocumentSelectionSignature sequenceAlignmentSignature = new DocumentSelectionSignature(SequenceAlignment.class, 1, 1);
                return new DocumentSelectionSignature[] { nucleotideSignature, aminoSignature, sequenceAlignmentSignature };
            }

            public final PluginDocument fromSelection(AnnotatedPluginDocument[] docs, ProgressListener progressListener) throws DocumentOperationException {
                boolean existingAlignment;
                Sequence[] sequences;
                AnnotatedPluginDocument[] annotatedDocs;
                ProgressListener progressListener1;
                // Only the first document decides the branch, which holds because an alignment can
                // only be selected on its own.
                PluginDocument concreteDoc = docs[0].getDocument();
                if (concreteDoc instanceof SequenceAlignment) {
                    SequenceAlignment alignment = (SequenceAlignment) concreteDoc;
                    // The sequences are cast to Sequence without a type check, so the alignment's
                    // contents are assumed to be Sequence instances.
                    List<Sequence> sequencesList = (List<Sequence>) alignment.getSequences();
                    sequences = sequencesList.toArray(new Sequence[0]);

                    List<AnnotatedPluginDocument> originalDocList = SequenceDocumentAlignment.Utilities.getOriginalSequenceAnnotatedDocuments(alignment);
                    // When the original documents are unavailable, null is passed on, and
                    // createAlignment then uses the alignment's sequences without document lookup.
                    annotatedDocs = originalDocList != null ? originalDocList.toArray(new AnnotatedPluginDocument[0]) : null;
                    progressListener1 = progressListener;
                    existingAlignment = true;
                } else {
                    List<Sequence> sequencesList = new ArrayList<Sequence>();
                    for (int i = 0; i < docs.length; i++) {
                        // The selection signatures guarantee each document here is a nucleotide or
                        // amino acid sequence, so the cast holds.
                        sequencesList.add((Sequence) docs[i].getDocument());
                    }
                    sequences = sequencesList.toArray(new Sequence[0]);
                    // The selected documents are passed unchanged, so their indices line up with
                    // the sequence array built from them.
                    annotatedDocs = docs;
                    progressListener1 = progressListener;
                    existingAlignment = false;
                }
                // Both branches share this call, differing only in the sequences, documents and
                // existing-alignment flag they supply.
                return AlignmentImplementation.createAlignment(sequences, annotatedDocs, progressListener1, existingAlignment);
            }
        };
        return new DocumentOperation[] { align };
    }
}
