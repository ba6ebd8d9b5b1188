/*
 * Turns an ordered set of sequence documents into the consecutive parts of one concatenated
 * sequence. Annotated documents are first unwrapped. The list is then optionally rotated around
 * one chosen document, and every document is brought to DNA form. Finally each document becomes a
 * part whose start offset is the sum of the lengths of the parts before it. Nucleotide documents
 * are built by a separate concatenation class that is told whether the document is first, last or
 * in between, while other documents become plain parts.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes a list of SequenceDocuments and concatenates them in order, optionally rotating them so that the
 * sequence at the given index comes first (no rotation when the index is -1), and returns the parts which
 * make up the concatenated sequence.
 */
class ConcatenatedSequenceBuilder {

    /**
     * Every wrapped document must hold a SequenceDocument, since the unwrapping step casts it. A
     * DocumentOperationException raised while unwrapping is passed on to the caller.
     */
    static ConcatenatedSequence[] concatenateAnnotated(AnnotatedPluginDocument[] documents, int sequenceToMoveToEnd,
                                                       boolean createCircularAnnotation)
            throws DocumentOperationException {
        SequenceDocument[] sequenceDocuments = toSequenceDocuments(documents);

        return concatenate(sequenceDocuments, sequenceToMoveToEnd, createCircularAnnotation);
    }

    /**
     * Rotation runs before building so that positions and offsets are computed on the final order.
     * sequenceToMoveToEnd is an index into documents, or -1 for no rotation.
     */
    static ConcatenatedSequence[] concatenate(SequenceDocument[] documents, int sequenceToMoveToEnd,
                                              boolean createCircularAnnotation) {
        SequenceDocument[] rotatedDocuments = rotateDocuments(sequenceToMoveToEnd, documents);
        return buildConcatenatedSequences(rotatedDocuments, createCircularAnnotation);
    }

    private static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] documents)
            throws DocumentOperationException {
        SequenceDocument[] sequenceDocuments = new SequenceDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            sequenceDocuments[i] = (SequenceDocument)documents[i].getDocument();
        }
        return sequenceDocuments;
    }

    /**
     * Offsets start at 0 and grow by the length of each built part, so parts of lengths 100 and 50
     * followed by a third start at 0, 100 and 150. A null part is skipped and does not move the
     * offset, so the returned array can be shorter than the input.
     */
    private static ConcatenatedSequence[] buildConcatenatedSequences(SequenceDocument[] documents,
                                                              boolean createCircularAnnotation) {
        List<ConcatenatedSequence> result = new ArrayList<ConcatenatedSequence>();
        int currentLocation = 0;
        for (int i = 0; i < documents.length; i++) {
            ConcatenatedSequence builtSequence = createConcatenatedSequence(currentLocation, documents[i],
                    getPosition(i, documents, createCircularAnnotation));
            if(builtSequence != null) {
                result.add(builtSequence);
                currentLocation += builtSequence.getSequenceDocument().getSequenceLength();
            }
        }

        return result.toArray(new ConcatenatedSequence[result.size()]);
    }

    enum Position {
        FIRST, NEITHER, LAST
    }

    /**
     * In circular mode no document is an end, so all of them get NEITHER. Otherwise a single
     * document, whose index 0 is also the last index, is reported as FIRST because the FIRST test
     * runs before the LAST one.
     */
    private static Position getPosition(int documentIndex, SequenceDocument[] documents, boolean isCircular) {
        if(isCircular) return Position.NEITHER;
        if(documentIndex == 0) return Position.FIRST;
        else if(documentIndex == documents.length -1) return Position.LAST;
        return Position.NEITHER;
    }

    private static ConcatenatedSequence createConcatenatedSequence(
            int startingOffset, SequenceDocument document, Position positionInRunOfDocuments) {

        // Non-nucleotide documents are wrapped unchanged, with both numeric arguments zero and an
        // empty list.
        if(document instanceof NucleotideSequenceDocument) {
            return new NucleotideSequenceConcatenation(startingOffset, document, positionInRunOfDocuments).build();
        } else {
            return new ConcatenatedSequence(startingOffset, document, 0, 0, Collections.emptyList());
        }
    }

    /**
     * With index k and n documents, slot 0 holds the chosen document's bases from its origin to
     * its end. The documents after k fill slots 1 onward and the documents before k follow them.
     * When the origin is not 1, an extra final slot holds the chosen document's bases before the
     * origin. Example: n = 4, k = 1, origin 5 gives [d1 from base 5, d2, d3, d0, d1 bases 1-4].
     * With origin 1 the array has 4 slots and slot 0 holds all of d1.
     */
    private static SequenceDocument[] rotateDocuments(int sequenceToMoveToEnd, SequenceDocument[] documents) {
        // With -1 the order is kept and each document only passes through toDna.
        if (sequenceToMoveToEnd == -1) {
            SequenceDocument[] result = new SequenceDocument[documents.length];
            for (int i = 0; i < documents.length; i++) {
                result[i] = toDna(documents[i]);
            }
            return result;
        }
        SequenceDocument baseDocument = documents[sequenceToMoveToEnd];
        boolean needsOverhang = SequenceConcatenationUtilities.getOrigin(baseDocument) != 1;
        SequenceDocument[] rotatedDocuments = new SequenceDocument[documents.length + (needsOverhang ? 1 : 0)];
        rotatedDocuments[0] = extractOverhang(baseDocument, false);
        if (needsOverhang) rotatedDocuments[rotatedDocuments.length - 1] = extractOverhang(baseDocument, true);
        for (int i = 0; i < sequenceToMoveToEnd; i++) {
            rotatedDocuments[documents.length - sequenceToMoveToEnd + i] = toDna(documents[i]);
        }
        for (int i = sequenceToMoveToEnd + 1; i < documents.length; i++) {
            rotatedDocuments[i - sequenceToMoveToEnd] = toDna(documents[i]);
        }
        return rotatedDocuments;
    }

    /**
     * Intervals are 1-based and inclusive. With extractTail true the part is bases 1 to origin-1,
     * which rotateDocuments places last. Otherwise the part runs from origin to the last base and
     * is placed first.
     */
    private static SequenceDocument extractOverhang(SequenceDocument document, boolean extractTail) {
        int origin = SequenceConcatenationUtilities.getOrigin(document);
        SequenceAnnotationInterval interval = extractTail
                ? new SequenceAnnotationInterval(1, origin - 1)
                : new SequenceAnnotationInterval(origin, document.getSequenceLength());
        return toDna(SequenceExtractionUtilities.extractIntervals(document, interval));
    }

    /**
     * Returns the same instance when the DNA form equals the original characters, and a converted
     * copy only when they differ, so documents already in DNA form are not copied.
     */
    private static SequenceDocument toDna(SequenceDocument document) {
        SequenceCharSequence charSequence = document.getCharSequence();
        CharSequence dnaSequence = SequenceUtilities.asDna(charSequence);
        if (!charSequence.equals(dnaSequence)) {
            return toDnaCopy(document);
        }
        return document;
    }

    /**
     * The copy is extracted over the interval 0 to the character count. Its residues are then
     * replaced by the DNA form, and the source document's annotations are set on it.
     */
    private static DefaultSequenceDocument toDnaCopy(SequenceDocument document) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(0, document.getCharSequence().length());
        DefaultSequenceDocument baseSequence = SequenceExtractionUtilities.extractIntervals(document, interval);
        baseSequence.setSequenceAndAnnotations(SequenceUtilities.asDna(document.getCharSequence()),
                document.getSequenceAnnotations());
        return baseSequence;
    }
}
