/*
 * Finds the left and right overhangs of one nucleotide document from its annotations of type
 * overhang. An annotation interval starting at base 1 becomes the left overhang, and one ending at
 * the last base becomes the right overhang. Each keeps its bases and whether it runs right to
 * left. Other intervals are ignored and absent ends become empty overhangs. The object can then
 * link its right overhang to the next document's left one, or clip either end.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

class DocumentOverhangs {
    final AnnotatedPluginDocument document;
    final Overhang leftOverhang;
    final Overhang rightOverhang;
    DocumentOverhangs(AnnotatedPluginDocument document)
            throws DocumentOperationException {
        this.document = document;
        Overhang leftOverhang = null;
        Overhang rightOverhang = null;
        // The cast requires a nucleotide document.
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)document.getDocument();
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang");
        for (SequenceAnnotation annotation : overhangs) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                String sequenceString = sequence.getSequenceString();
                // Converts 1-based inclusive bounds to substring indices, clamped to the sequence.
                // An interval 17-20 on a 20-base sequence gives substring(16, 20), the last four
                // bases.
                String overhangSequence = sequenceString.substring(Math.max(0,interval.getMinimumIndex() - 1),
                        Math.min(interval.getMaximumIndex(), sequenceString.length()));
                // An interval covering the whole sequence passes this test first, so it counts
                // only as a left overhang. A second interval at the same end throws instead of
                // replacing the first.
                if(interval.getMinimumIndex() == 1) {
                    if(leftOverhang != null) throw new DocumentOperationException("Document " + document.getName() +
                            " has more than one left overhang");
                    leftOverhang = new Overhang(overhangSequence, interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
                }
                else if(interval.getMaximumIndex() == sequence.getSequenceLength()) {
                    if(rightOverhang != null) throw new DocumentOperationException("Document " + document.getName() +
                            " has more than one right overhang");
                    rightOverhang = new Overhang(overhangSequence, interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);

                }
            }
        }
        // Missing ends become an empty forward overhang, so neither field is null after
        // construction.
        this.leftOverhang = leftOverhang == null ? new Overhang("", false) : leftOverhang;
        this.rightOverhang = rightOverhang == null ? new Overhang("", false) : rightOverhang;
    }

    /**
     * Links only this document's right end, to the left end of the document placed after it.
     */
    void connectTo(DocumentOverhangs right) {
        rightOverhang.connectTo(right.leftOverhang);
    }

    void clipLeft() {
        leftOverhang.clip();
    }

    void clipRight() {
        rightOverhang.clip();
    }
}
