/*
 * Decides whether a list of selected documents fits the shape an operation, viewer or other plugin
 * asks for. Each signature works in one of two modes, chosen by whether the atoms array is null.
 * Atoms mode gives each document to one atom and then checks each atom's count. Sequence mode adds
 * up nucleotide and protein sequences, read from the documents' stored count fields. The static
 * matches tries an array of signatures and stops at the first that fits.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.List;

/**
 * Describes a selection of documents that an operation, viewer, exporter or action works on. A
 * signature is either made of atoms (a number of documents of each class) or counts sequences: the
 * nucleotide and protein sequences in the selected sequences, sequence lists and, if allowed,
 * alignments. A selection is acceptable if it matches any of the signatures returned.
 */
public class DocumentSelectionSignature {

    /**
     * Between {@link #minimumNumber} and {@link #maximumNumber} documents of {@link #documentClass}
     * (or a subclass).
     */
    public static class DocumentSelectionSignatureAtom {
        public final Class<? extends PluginDocument> documentClass;
        public final int minimumNumber;
        public final int maximumNumber;

        /**
         * No range check is made here; minimumNumber and maximumNumber are only compared with
         * counts when a selection is matched.
         */
        public DocumentSelectionSignatureAtom(Class<? extends PluginDocument> documentClass, int minimumNumber, int maximumNumber) {
            if (documentClass == null) {
                throw new NullPointerException("documentClass cannot be null");
            }
            this.documentClass = documentClass;
            this.minimumNumber = minimumNumber;
            this.maximumNumber = maximumNumber;
        }

        /**
         * Uses the document's declared class, so the document need not be loaded; subclasses of
         * documentClass and classes implementing it are accepted too.
         */
        boolean accepts(AnnotatedPluginDocument document) {
            return documentClass.isAssignableFrom(document.getDocumentClass());
        }
    }

    /**
     * Null only for signatures built by the private sequence-count constructor; matches picks its
     * mode from this.
     */
    private final DocumentSelectionSignatureAtom[] atoms;

    // Used when atoms is null: the selection is counted in sequences.
    private final int nucleotideSequenceMinimum;
    /**
     * The minimums and maximums are inclusive; a range of 0 to 0 makes any sequence of that kind
     * fail the match.
     */
    private final int nucleotideSequenceMaximum;
    private final int proteinSequenceMinimum;
    private final int proteinSequenceMaximum;
    /**
     * Whether an alignment holding that kind of sequence may be selected, its sequences then
     * adding to the totals.
     */
    private final boolean allowSequencesInNucleotideAlignments;
    private final boolean allowSequencesInProteinAlignments;
    /**
     * When false, plain sequences and sequence lists are refused and exactly one alignment must be
     * selected.
     */
    private final boolean allowSequencesOutsideAlignments;

    /**
     * Between minimumNumber and maximumNumber documents, all of documentClass (or a subclass).
     */
    public DocumentSelectionSignature(Class<? extends PluginDocument> documentClass, int minimumNumber, int maximumNumber) {
        this(new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(documentClass, minimumNumber, maximumNumber)});
    }

    /**
     * Every selected document must belong to one of the atoms (the first one whose class it is an
     * instance of), and each atom's count must be within its range.
     */
    public DocumentSelectionSignature(DocumentSelectionSignatureAtom[] atoms) {
        // A shallow copy, so later changes to the caller's array do not change this signature; a
        // null array throws NullPointerException here.
        this.atoms = atoms.clone();
        // These fields are not read in atoms mode, but as finals they must still be given a value.
        nucleotideSequenceMinimum = nucleotideSequenceMaximum = proteinSequenceMinimum = proteinSequenceMaximum = 0;
        allowSequencesInNucleotideAlignments = allowSequencesInProteinAlignments = false;
        allowSequencesOutsideAlignments = true;
    }

    private DocumentSelectionSignature(int nucleotideMinimum, int nucleotideMaximum, int proteinMinimum, int proteinMaximum,
                                       boolean inNucleotideAlignments, boolean inProteinAlignments, boolean outsideAlignments) {
        this.atoms = null;
        this.nucleotideSequenceMinimum = nucleotideMinimum;
        this.nucleotideSequenceMaximum = nucleotideMaximum;
        this.proteinSequenceMinimum = proteinMinimum;
        this.proteinSequenceMaximum = proteinMaximum;
        this.allowSequencesInNucleotideAlignments = inNucleotideAlignments;
        this.allowSequencesInProteinAlignments = inProteinAlignments;
        this.allowSequencesOutsideAlignments = outsideAlignments;
    }

    /**
     * Between minimum and maximum nucleotide sequences, from sequences and sequence lists.
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum) {
        return forNucleotideSequences(minimum, maximum, false);
    }

    /**
     * @param allowSequencesInAlignments whether the sequences of selected alignments count too.
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimum, int maximum, boolean allowSequencesInAlignments) {
        // The protein range stays 0 to 0, so selecting any protein sequence makes the match fail.
        return new DocumentSelectionSignature(minimum, maximum, 0, 0, allowSequencesInAlignments, false, true);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum) {
        return forProteinSequences(minimum, maximum, false);
    }

    public static DocumentSelectionSignature forProteinSequences(int minimum, int maximum, boolean allowSequencesInAlignments) {
        return new DocumentSelectionSignature(0, 0, minimum, maximum, false, allowSequencesInAlignments, true);
    }

    public static DocumentSelectionSignature forNucleotideAndProteinSequences(int nucleotideMinimum, int nucleotideMaximum,
                                                                              int proteinMinimum, int proteinMaximum,
                                                                              boolean allowSequencesInAlignments) {
        // One flag sets both alignment permissions, so alignments of either alphabet count or
        // neither do.
        return new DocumentSelectionSignature(nucleotideMinimum, nucleotideMaximum, proteinMinimum, proteinMaximum,
                allowSequencesInAlignments, allowSequencesInAlignments, true);
    }

    /**
     * Nucleotide sequences from sequences, sequence lists and alignments together.
     */
    public static DocumentSelectionSignature forNucleotideSequencesAndAlignments(int sequenceMinimum, int sequenceMaximum, int alignmentMinimum, int alignmentMaximum) {
        // Atom order matters, because each document goes to the first atom that accepts it.
        return new DocumentSelectionSignature(new DocumentSelectionSignatureAtom[]{
                new DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, sequenceMinimum, sequenceMaximum),
                new DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, alignmentMinimum, alignmentMaximum)});
    }

    public static DocumentSelectionSignature forProteinSequencesAndAlignments(int sequenceMinimum, int sequenceMaximum, int alignmentMinimum, int alignmentMaximum) {
        return new DocumentSelectionSignature(new DocumentSelectionSignatureAtom[]{
                new DocumentSelectionSignatureAtom(AminoAcidSequenceDocument.class, sequenceMinimum, sequenceMaximum),
                new DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, alignmentMinimum, alignmentMaximum)});
    }

    /**
     * A single nucleotide alignment holding between minimumSequences and maximumSequences sequences.
     */
    public static DocumentSelectionSignature forNucleotideAlignment(int minimumSequences, int maximumSequences) {
        // With outsideAlignments false, only a selection of exactly one alignment can match; its
        // stored nucleotide count must fall within the range and its protein count must be 0.
        return new DocumentSelectionSignature(minimumSequences, maximumSequences, 0, 0, true, false, false);
    }

    public static DocumentSelectionSignature forProteinAlignment(int minimumSequences, int maximumSequences) {
        return new DocumentSelectionSignature(0, 0, minimumSequences, maximumSequences, false, true, false);
    }

    /**
     * Between minimum and maximum nucleotide alignments and nothing else.
     */
    public static DocumentSelectionSignature forNucleotideAlignments(int minimum, int maximum) {
        return new DocumentSelectionSignature(new DocumentSelectionSignatureAtom[]{new NucleotideAlignmentAtom(minimum, maximum, true)});
    }

    public static DocumentSelectionSignature forProteinAlignments(int minimum, int maximum) {
        // The same atom class serves proteins; passing false makes it test the protein count
        // instead.
        return new DocumentSelectionSignature(new DocumentSelectionSignatureAtom[]{new NucleotideAlignmentAtom(minimum, maximum, false)});
    }

    /**
     * Accepts alignments of one alphabet, told apart by their stored sequence counts.
     */
    private static class NucleotideAlignmentAtom extends DocumentSelectionSignatureAtom {
        private final boolean nucleotide;

        NucleotideAlignmentAtom(int minimum, int maximum, boolean nucleotide) {
            super(SequenceAlignmentDocument.class, minimum, maximum);
            this.nucleotide = nucleotide;
        }

        @Override
        boolean accepts(AnnotatedPluginDocument document) {
            // The class test runs first, so the count fields are read only for alignments; an
            // alignment holding both kinds can pass for either alphabet.
            return super.accepts(document) && (nucleotide ? nucleotideCount(document) > 0 : proteinCount(document) > 0);
        }
    }

    /**
     * @return true if the documents match at least one of the signatures.
     */
    public static boolean matches(DocumentSelectionSignature[] signatures, List<AnnotatedPluginDocument> documents) {
        // A null array or an empty one matches nothing.
        if (signatures == null) {
            return false;
        }
        for (DocumentSelectionSignature signature : signatures) {
            if (signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the atoms of this signature, or null when it counts sequences.
     */
    public DocumentSelectionSignatureAtom[] getSignature() {
        return atoms;
    }

    public boolean matches(List<AnnotatedPluginDocument> documents) {
        if (atoms != null) {
            return matchesAtoms(documents);
        }
        return matchesSequenceCounts(documents);
    }

    /**
     * Example: atoms (nucleotide 1 to 2, alignment 0 to 1) with three nucleotide sequences
     * selected gives counts [3, 0]; 3 is above 2, so this returns false. An empty list gives all
     * zero counts and matches only if every minimum is 0.
     */
    private boolean matchesAtoms(List<AnnotatedPluginDocument> documents) {
        int[] counts = new int[atoms.length];
        for (AnnotatedPluginDocument document : documents) {
            boolean found = false;
            // Stops at the first accepting atom, so a document never counts toward two atoms.
            for (int i = 0; i < atoms.length && !found; i++) {
                if (atoms[i].accepts(document)) {
                    counts[i]++;
                    found = true;
                }
            }
            // A document that no atom accepts rules out the whole selection.
            if (!found) {
                return false;
            }
        }
        // Ranges are checked only after all documents have been counted, since a count below its
        // minimum can still grow.
        for (int i = 0; i < atoms.length; i++) {
            if (counts[i] < atoms[i].minimumNumber || counts[i] > atoms[i].maximumNumber) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesSequenceCounts(List<AnnotatedPluginDocument> documents) {
        // Kept as long so that adding many stored counts cannot overflow an int.
        long nucleotides = 0;
        long proteins = 0;
        int alignments = 0;
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> documentClass = document.getDocumentClass();
            // Alignment classes are kept out of this branch, so a class that is both a sequence
            // and an alignment is handled by the alignment branch below, unless it is also a
            // sequence list, which is tested first.
            if (SequenceDocument.class.isAssignableFrom(documentClass) && !SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                if (!allowSequencesOutsideAlignments) {
                    return false;
                }
                if (NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
                    nucleotides++;
                } else if (AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)) {
                    proteins++;
                } else {
                    // A sequence of neither kind has no total to add to, so it rules out the whole
                    // selection.
                    return false;
                }
            } else if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
                if (!allowSequencesOutsideAlignments) {
                    return false;
                }
                // A list adds its stored counts rather than one, so a list of 40 nucleotide
                // sequences counts as 40.
                nucleotides += nucleotideCount(document);
                proteins += proteinCount(document);
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                long alignmentNucleotides = nucleotideCount(document);
                long alignmentProteins = proteinCount(document);
                // Example: forNucleotideSequences(1, 5) leaves nucleotide alignments disallowed,
                // so an alignment with a stored nucleotide count of 3 returns false here.
                if (alignmentNucleotides > 0 && !allowSequencesInNucleotideAlignments) {
                    return false;
                }
                if (alignmentProteins > 0 && !allowSequencesInProteinAlignments) {
                    return false;
                }
                nucleotides += alignmentNucleotides;
                proteins += alignmentProteins;
                // Counted only for the one-alignment rule below.
                alignments++;
            } else {
                return false;
            }
        }
        // Example: forNucleotideAlignment(2, 10) with one alignment of 5 nucleotide sequences
        // gives alignments = 1 and nucleotides = 5, which passes; selecting two such alignments
        // fails here.
        if (!allowSequencesOutsideAlignments && alignments != 1) {
            return false;
        }
        // All four bounds must hold, so a kind whose range is 0 to 0 must be absent.
        return nucleotides >= nucleotideSequenceMinimum && nucleotides <= nucleotideSequenceMaximum
                && proteins >= proteinSequenceMinimum && proteins <= proteinSequenceMaximum;
    }

    private static long nucleotideCount(AnnotatedPluginDocument document) {
        Object count = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        // A missing value or one that is not an Integer counts as 0, which also makes
        // NucleotideAlignmentAtom refuse such an alignment.
        return count instanceof Integer ? (Integer) count : 0;
    }

    private static long proteinCount(AnnotatedPluginDocument document) {
        Object count = document.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
        // Read like nucleotideCount, from the protein count field, with the same 0 for a missing
        // or non-Integer value.
        return count instanceof Integer ? (Integer) count : 0;
    }
}
