package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Collects the sequences from sequence, alignment or sequence list documents for aligning circular sequences,
 * and can rotate the sequences so that they line up at a common origin.
 */
public class CircularAlignmentBuilder {

    private final List<CharSequence> sequenceStrings;
    private final List<SequenceDocument> sequenceDocuments;
    private final SequenceDocument.Alphabet alphabet;
    private final List<ReferencedSequence> referencedSequences;
    private final Map<AnnotatedPluginDocument, Integer> revisionNumbers;
    private final int removedCount;
    private boolean hasAlignment;
    private CircularOriginFinder originFinder;
    private final boolean maintainOriginOfFirstSequence = UserEditablePreferences
            .getBooleanSettingIfNotPresent("CircularAlignment.maintainOriginOfFirstSequence", true);


    public CircularAlignmentBuilder(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        sequenceStrings = new ArrayList<>();
        sequenceDocuments = new ArrayList<>();
        referencedSequences = new ArrayList<>();
        hasAlignment = false;

        revisionNumbers = new HashMap<>();
        for (AnnotatedPluginDocument document : documents) {
            // A document that is both a sequence and an alignment is taken as one plain sequence
            // only when other documents are also given. A lone alignment has its rows unpacked in
            // the branch below.
            if (DocumentType.isSequence(document) && !(DocumentType.isAlignment(document) && documents.length == 1)) {
                SequenceDocument sequenceDocument = (SequenceDocument) document.getDocument();
                // A sequence of the other alphabet is skipped with no reference or revision entry,
                // so it does not count toward the two-sequence minimum.
                if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && sequenceDocument instanceof AminoAcidSequenceDocument) {
                    continue;
                } else if (alphabet == SequenceDocument.Alphabet.PROTEIN && sequenceDocument instanceof NucleotideSequenceDocument) {
                    continue;
                }
                sequenceDocuments.add(sequenceDocument);
                revisionNumbers.put(document, document.getRevisionNumber());
                referencedSequences.add(new ReferencedSequence(document));

            } else if (DocumentType.isAlignment(document)) {
                hasAlignment = true;
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document.getDocument();
                List<SequenceDocument> edSequences = alignmentDocument.getSequences();
                // Rows and references are paired by index. A null reference gets no revision
                // number but is still added, so the lists stay index-aligned.
                List<ReferencedSequence> document_references = alignmentDocument.getReferencedSequences();

                for (int i = 0; i < edSequences.size(); i++) {
                    ReferencedSequence referencedSequence = document_references.get(i);
                    if (referencedSequence != null) {
                        AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
                        revisionNumbers.put(referencedDocument, referencedDocument.getRevisionNumber());
                    }
                }

                // Only alignments that are not DefaultAlignmentDocument have their references
                // checked against their rows.
                if (!DefaultAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    AlignmentUtilities.validateReferencedSequences(
                            document_references, edSequences.toArray(new SequenceDocument[edSequences.size()]),
                            revisionNumbers
                    );
                }

                referencedSequences.addAll(document_references);

                for (int i = 0; i < edSequences.size(); i++) {
                    SequenceDocument sequenceDocument = edSequences.get(i);
                    sequenceDocuments.add(sequenceDocument);
                }
            } else {
                assert DocumentType.isSequenceList(document);
                // Any other input is expected to be a sequence list. Only its sequences of the
                // requested alphabet are taken, and each reference records its index i within that
                // filtered list.
                List<? extends SequenceDocument> theseSequenceDocuments = getSequencesForAlphabet(alphabet, document);

                for (int i = 0; i < theseSequenceDocuments.size(); i++) {
                    SequenceDocument sequenceDocument = theseSequenceDocuments.get(i);
                    sequenceDocuments.add(sequenceDocument);
                    ReferencedSequence referencedSequence = new ReferencedSequence(document, i);
                    referencedSequences.add(referencedSequence);
                    revisionNumbers.put(referencedSequence.getReferencedDocument(), document.getRevisionNumber());
                }
            }
        }

        // Counted before empty or all-gap sequences are removed, so fewer than two may remain
        // afterwards.
        if (sequenceDocuments.size() < 2) {
            throw new DocumentOperationException("Not enough sequences to align, found " + sequenceDocuments.size() + " sequences");
        }

        // Strings must exist before removal, because removal tests them and drops the same index
        // from all three lists.
        updateCharSequences();
        removedCount = removeEmptyOrGapSequences();
    }

    /**
     * sequenceDocuments and sequenceStrings must stay index-aligned, so this is rerun after any
     * document in the list is replaced.
     */
    private void updateCharSequences() {
        sequenceStrings.clear();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            sequenceStrings.add(sequenceDocument.getCharSequence());
        }
    }

    /**
     * @return Are all the sequences marked as circular?
     */
    public boolean allCircular() {
        for (SequenceDocument document : sequenceDocuments) {
            if (!document.isCircular()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attempts to rotate the sequences such that they have a common origin.
     *
     * @return true if a common origin was found for all the sequences (reverse complementing where needed)
     * or false if no common origin could be found.
     */
    public boolean rotateToCommonOrigin(ProgressListener progress) throws DocumentOperationException {
        // The origin search works on ungapped text, so its positions match the gap-free documents
        // produced below.
        List<CharSequence> ungappedSequences = new ArrayList<>();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            ungappedSequences.add(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence()));
        }

        long startTime = Logs.start();
        // The alphabet is decided from the first sequence only.
        boolean isNucleotide = !sequenceDocuments.isEmpty() && sequenceDocuments.get(0) instanceof NucleotideSequenceDocument;
        originFinder = new CircularOriginFinder(ungappedSequences, isNucleotide, progress);
        Logs.duration(startTime, 100, "calculate circular origin for " + ungappedSequences.size() + " sequences: " + originFinder);
        if (!originFinder.hasCommonOrigin()) {
            return false;
        }

        // Order matters: gaps are removed first, then the reverse complement is taken, then the
        // rotation is applied, because the finder measured each rotation on the ungapped, already
        // reversed sequence. When no common origin is found, the documents are left unchanged.
        for (int i = 0; i < sequenceDocuments.size(); i++) {
            SequenceDocument sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceDocuments.get(i));
            sequenceDocuments.set(i, sequenceDocument);
            if (originFinder.isReversed(i)) {
                sequenceDocument = SequenceExtractionUtilities.reverseComplement(sequenceDocument);
                sequenceDocuments.set(i, sequenceDocument);
            }
            int rotation = originFinder.getRotation(i);
            if (rotation != 0) {
                DefaultSequenceDocument rotatedDocument = SequenceExtractionUtilities.rotateCircularSequence(
                        sequenceDocument,
                        rotation
                );
                sequenceDocuments.set(i, rotatedDocument);
            }
        }
        updateCharSequences();
        return true;
    }

    /**
     * After an alignment has been run, rotates the result so that it begins at the origin of the first sequence
     * set.  Make sure to call rotateToCommonOrigin first!
     *
     * @param sequenceStrings           gapped alignment sequence strings (output of alignment)
     * @param unGappedSequenceStrings   ungapped sequence strings (input to alignment)
     * @param origUnGappedSequenceStrings ungapped sequence strings used to match the alignment results back to the input sequences
     */
    public void applyOriginToAlignment(List<CharSequence> sequenceStrings, List<CharSequence> unGappedSequenceStrings, List<CharSequence> origUnGappedSequenceStrings) {
        // originFinder is only set by rotateToCommonOrigin, which must run first. Without a common
        // origin, the alignment and the references are left untouched.
        if (!originFinder.hasCommonOrigin()) {
            return;
        }

        int sequence0rotation = originFinder.getRotation(0);
        if (sequence0rotation != 0) {
            // Rows are matched back to inputs by upper-cased ungapped text. Identical sequences
            // therefore share one index (the last one put), and every position holding that text
            // is listed under it.
            Map<String, Integer> sequenceToIndexMap = new HashMap<>();
            for (int i = 0; i < origUnGappedSequenceStrings.size(); i++) {
                sequenceToIndexMap.put(origUnGappedSequenceStrings.get(i).toString().toUpperCase(), i);
            }
            Map<Integer,List<Integer>> positionsBySequenceIndex = new LinkedHashMap<>();
            for (int j = 0; j < unGappedSequenceStrings.size(); j++) {
                Integer index = sequenceToIndexMap.get(unGappedSequenceStrings.get(j).toString().toUpperCase());
                positionsBySequenceIndex.computeIfAbsent(index, k -> new ArrayList<>()).add(j);
            }

            String firstSequenceUpper = origUnGappedSequenceStrings.get(0).toString().toUpperCase();
            int sequence0Index = -1;
            //get gapped version of sequence [0] from the alignment results
            for (int i = 0; i < sequenceStrings.size(); i++) {
                if(SequenceUtilities.removeGaps(sequenceStrings.get(i)).toString().toUpperCase().equals(firstSequenceUpper)) {
                    sequence0Index = i;
                    break;
                }
            }
            if (sequence0Index == -1) {
                throw new IllegalStateException("Can't find first sequence in alignment results");
            }
            CharSequence gappedFirstSequence = sequenceStrings.get(sequence0Index);
            SequenceGapInformation gapInfo = new SequenceGapInformation(gappedFirstSequence);

            //if origin of first sequence is not going to be same as original then we need to rotate further such
            //that a particular site on the first sequence remains unchanged from sequence rotation 0.
            int ungappedOriginIndex = gapInfo.getUngappedSequenceLength() - sequence0rotation;
            //the index of the origin of the first sequences AFTER rotation to put the origin in the original position
            //this only makes sense if we are using the new origin
            //otherwise it just rotates to the start of the alignment
            int gappedFirstOffset = 0;
            // With the preference off, the offset stays 0, so columns are not shifted and each row
            // only gets the rotation of its first residue.
            if(maintainOriginOfFirstSequence) {
                gappedFirstOffset = gapInfo.getGappedIndex(ungappedOriginIndex);
            }

            for (int i = 0; i < sequenceStrings.size(); i++) {
                // Output rows are upper-cased, so any lower-case residues in the alignment lose
                // their case.
                String newCharSequence = sequenceStrings.get(i).toString().toUpperCase();

                String ungappedUpper = SequenceUtilities.removeGaps(newCharSequence).toString().toUpperCase();
                Integer integer = sequenceToIndexMap.get(ungappedUpper);
                if(integer == null) {
                    throw new IllegalStateException("Not found\n" + ungappedUpper);
                }
                int ungappedIndex = integer;


                //rotate the gapped sequence to shift the origin of all sequences to the origin of the first sequence
                sequenceStrings.set(i, newCharSequence.substring(gappedFirstOffset) + newCharSequence.substring(0, gappedFirstOffset));

                //work out the index of the residue in the ungapped sequence that matches the site of new origin.
                int rotation = new SequenceGapInformation(newCharSequence,true).getUngappedIndexOfThisOrNextResidue(gappedFirstOffset);
                if(rotation < 0) {
                    throw new IllegalStateException("rotation=" + rotation + " gappedFirstOffset=" + gappedFirstOffset);
                }
                // Same left rotation on the ungapped text: a rotation of 2 on "ABCDE" gives
                // "CDEAB".
                String rotateSequence = ungappedUpper.substring(rotation) + ungappedUpper.substring(0, rotation);

                for (Integer j : positionsBySequenceIndex.get(ungappedIndex)) {
                    unGappedSequenceStrings.set(j,rotateSequence);
                    // The finder's rotation plus this further rotation, wrapped into [0, length).
                    // Only a net rotation of zero keeps the reference to the original document;
                    // any other value sets it to null.
                    int totalRotation = rotation + CircularAlignmentBuilder.this.originFinder.getRotation(j);
                    //if the origin ends up where it was originally then the reference to the original sequence is kept,
                    //otherwise the reference is set to null.
                    while(totalRotation >= rotateSequence.length()) {
                        totalRotation -= rotateSequence.length();
                    }
                    if (totalRotation != 0) {
                        referencedSequences.set(j, null);
                    }

                    if(rotation != 0) {
                        DefaultSequenceDocument rotatedSequence = SequenceExtractionUtilities.rotateCircularSequence(
                                sequenceDocuments.get(j),
                                rotation
                        );
                        sequenceDocuments.set(j, rotatedSequence);
                    }
                }
            }
            updateCharSequences();

        } else {
            //the first sequence is not rotated, so only drop the references of sequences that were rotated
            for (int j = 0; j < unGappedSequenceStrings.size(); j++) {
                if (CircularAlignmentBuilder.this.originFinder.getRotation(j) != 0) {
                    referencedSequences.set(j, null);
                }
            }
        }
    }

    public Map<AnnotatedPluginDocument, Integer> getRevisionNumbers() {
        return revisionNumbers;
    }

    /**
     * @return True if one or more of the input documents was already an alignment
     */
    public boolean getHasAlignment() {
        return hasAlignment;
    }

    /**
     * @return The number of sequences that we removed (eg. sequences only consisting of gaps, empty sequences)
     */
    public int getRemovedCount() {
        return removedCount;
    }

    private static List<? extends SequenceDocument> getSequencesForAlphabet(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument document) throws DocumentOperationException {
        SequenceListDocument sequenceListDocument = (SequenceListDocument) document.getDocument();
        List<? extends SequenceDocument> sequences;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequences = sequenceListDocument.getNucleotideSequences();
        } else {
            sequences = sequenceListDocument.getAminoAcidSequences();
        }
        return sequences;
    }

    public CharSequence getCharSequence(int i) {
        return getSequenceStrings().get(i);
    }

    public List<CharSequence> getSequenceStrings() {
        return sequenceStrings;
    }

    public SequenceDocument getSequenceDocument(int index) {
        return getSequenceDocuments().get(index);
    }

    public List<SequenceDocument> getSequenceDocuments() {
        return sequenceDocuments;
    }

    public ReferencedSequence getReferencedSequence(int i) {
        // Index i follows sequenceDocuments, including after removals and rotations.
        return getReferencedSequences() == null ? null : getReferencedSequences().get(i);
    }

    /**
     * @return Should have the same size as getSequenceStrings()
     */
    public List<ReferencedSequence> getReferencedSequences() {
        return referencedSequences;
    }

    public int getSequenceCount() {
        return sequenceDocuments.size();
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * Walks backwards so each removal does not shift the entries still to be visited. Without an
     * input alignment only zero-length sequences are dropped; with one, all-gap rows are dropped.
     * revisionNumbers is not changed.
     */
    private int removeEmptyOrGapSequences() {
        int removed = 0;
        for (int i = sequenceStrings.size() - 1; i >= 0; i--) {
            if (!hasAlignment && sequenceStrings.get(i).length() == 0 ||
                    hasAlignment && CharSequenceUtilities.isAllGaps(sequenceStrings.get(i))
                    ) {
                sequenceStrings.remove(i);
                sequenceDocuments.remove(i);
                referencedSequences.remove(i);
                removed++;
            }
        }
        return removed;
    }

}
