/*
 * Sets up primer design options for an alignment document and adds an alignment panel as a child.
 * The document constructor takes the length from the document's sequence-length field. It treats
 * the alignment as circular when its circular length is nonzero, then rejects non-alignment
 * documents. The no-argument constructor builds the child panel without a document.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class DesignOnAlignmentOptions extends DesignOptions {
    private final AlignmentOptions alignmentOptions;

    public DesignOnAlignmentOptions(AnnotatedPluginDocument sequence) throws DocumentOperationException {
       this(sequence, true, true);
    }

    public DesignOnAlignmentOptions(AnnotatedPluginDocument sequence, boolean allowDesigningProbes, boolean canHaveSeanquenceOverlappingOrigin) throws DocumentOperationException {
        // The superclass call must come first, so length and circularity are read before the
        // alignment-type check below runs.
        super((Integer)sequence.getFieldValue(DocumentField.SEQUENCE_LENGTH), hasCircularLength(sequence), allowDesigningProbes);
        if(!SequenceAlignmentDocument.class.isAssignableFrom(sequence.getDocumentClass())) {
            throw new IllegalArgumentException("You should have called this on an alignment, but you gave a "+sequence.getDocumentClass());
        }
        // The second argument is always true here. Only the origin-overlap flag comes from the
        // caller.
        alignmentOptions = new AlignmentOptions(sequence, true, canHaveSeanquenceOverlappingOrigin);
        addAlignmentChildOptions(alignmentOptions);
    }

    public DesignOnAlignmentOptions() throws DocumentOperationException {
        // Passing null means there is no document for the alignment panel to read, and both of the
        // last flags are fixed to true.
        alignmentOptions = new AlignmentOptions(null, true, true);
        addAlignmentChildOptions(alignmentOptions);
    }

    private void addAlignmentChildOptions(AlignmentOptions options) {
        addChildOptions("alignmentOptions", "", "", options);
    }

    private static boolean hasCircularLength(AnnotatedPluginDocument sequence) throws DocumentOperationException {
        // The document is read in full to get its circular length, and any nonzero value counts as
        // circular.
        return ((SequenceAlignmentDocument) sequence.getDocument()).getCircularLength() != 0;
    }

    public AlignmentOptions getAlignmentOptions() {
        return alignmentOptions;
    }

    public boolean isCircular() {
        // Defers to the child panel, so the answer follows its current setting rather than the
        // document's circularity that was passed to the superclass.
        return alignmentOptions.isCircular();
    }
}
