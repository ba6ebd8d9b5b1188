package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Operations on sequences and sequence documents: gaps, complements, alphabets, validation, copies and
 * translation. Operations on a {@link SequenceCharSequence} return a SequenceCharSequence, keeping its end gaps.
 */
public class SequenceUtilities {

    /**
     * Each IUPAC nucleotide symbol (upper and lower case) followed by its complement.
     */
    private static final String COMPLEMENT_PAIRS = "ATTAUACGGCRYYRMKKMSSWWBVVBDHHDNN--??"
            + "attauacggcryyrmkkmsswwbvvbdhhdnn";

    private static final char[] DNA_COMPLEMENTS = new char[128];
    private static final char[] RNA_COMPLEMENTS = new char[128];

    static {
        for(char c = 0; c < 128; c++) {
            DNA_COMPLEMENTS[c] = c;
        }
        for(int i = 0; i < COMPLEMENT_PAIRS.length(); i += 2) {
            DNA_COMPLEMENTS[COMPLEMENT_PAIRS.charAt(i)] = COMPLEMENT_PAIRS.charAt(i + 1);
        }
        System.arraycopy(DNA_COMPLEMENTS, 0, RNA_COMPLEMENTS, 0, 128);
        RNA_COMPLEMENTS['A'] = 'U';
        RNA_COMPLEMENTS['a'] = 'u';
    }

    private SequenceUtilities() {
    }

    /**
     * @return the alphabet of the sequence: {@link SequenceDocument.Alphabet#PROTEIN} for amino acid sequences,
     * otherwise {@link SequenceDocument.Alphabet#NUCLEOTIDE}
     */
    public static SequenceDocument.Alphabet getAlphabet(SequenceDocument sequence) {
        return sequence instanceof AminoAcidSequenceDocument ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * @return the alphabet of the jebl sequence type: PROTEIN for amino acids, otherwise NUCLEOTIDE
     */
    public static SequenceDocument.Alphabet getAlphabet(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * @return the jebl sequence type of the sequence
     */
    public static SequenceType getSequenceType(SequenceDocument sequence) {
        return getSequenceType(getAlphabet(sequence));
    }

    /**
     * @return the jebl sequence type of the alphabet
     */
    public static SequenceType getSequenceType(SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    /**
     * @return the annotations of the sequence whose type equals the given type
     */
    public static List<SequenceAnnotation> getAnnotationsOfType(SequenceDocument sequence, String type) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if(type.equals(annotation.getType())) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * @return the annotations among the given ones whose type is the given type
     */
    public static List<SequenceAnnotation> getAnnotationsOfType(List<SequenceAnnotation> annotations, String type) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : annotations) {
            if(type.equals(annotation.getType())) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * @return the number of '-' at the start of the sequence
     */
    public static int getLeadingGapsLength(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) sequence).getLeadingGapsLength();
        }
        int length = sequence.length();
        int i = 0;
        while(i < length && sequence.charAt(i) == '-') {
            i++;
        }
        return i;
    }

    /**
     * @return the index of the first of the '-' that end the sequence, or its length if it doesn't end in a gap.
     * A sequence of only gaps gives 0.
     */
    public static int getTrailingGapsStartIndex(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) sequence).getTrailingGapsStartIndex();
        }
        int leadingGaps = getLeadingGapsLength(sequence);
        int i = sequence.length();
        while(i > leadingGaps && sequence.charAt(i - 1) == '-') {
            i--;
        }
        return i;
    }

    /**
     * @return the sequence without its '-' characters
     */
    public static SequenceCharSequence removeGaps(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            CharSequence internal = sequenceCharSequence.getInternalCharSequence();
            if(!CharSequenceUtilities.contains(internal, '-')) {
                return SequenceCharSequence.valueOf(internal);
            }
            sequence = internal;
        }
        StringBuilder result = new StringBuilder(sequence.length());
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            char c = sequence.charAt(i);
            if(c != '-') {
                result.append(c);
            }
        }
        return SequenceCharSequence.valueOf(result.toString());
    }

    /**
     * @return the reverse complement of a nucleotide sequence. Case and gaps are kept, ambiguity symbols are
     * complemented, and an RNA sequence (one holding U but no T) stays RNA.
     */
    public static CharSequence reverseComplement(CharSequence sequence) {
        boolean rna = isRna(sequence);
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            String internal = reverseComplement(sequenceCharSequence.getInternalCharSequence(), rna);
            return SequenceCharSequence.withTerminalGaps(sequenceCharSequence.getTrailingGapsLength(), internal, sequenceCharSequence.getLeadingGapsLength());
        }
        return reverseComplement(sequence, rna);
    }

    private static String reverseComplement(CharSequence sequence, boolean rna) {
        char[] complements = rna ? RNA_COMPLEMENTS : DNA_COMPLEMENTS;
        int length = sequence.length();
        char[] result = new char[length];
        for(int i = 0; i < length; i++) {
            char c = sequence.charAt(i);
            result[length - 1 - i] = c < 128 ? complements[c] : c;
        }
        return new String(result);
    }

    /**
     * @return the sequence with its residues in reverse order
     */
    public static CharSequence reverse(CharSequence sequence) {
        return CharSequenceUtilities.reverse(sequence);
    }

    /**
     * @return true if the sequence holds U and no T (in either case)
     */
    public static boolean isRna(CharSequence sequence) {
        return (CharSequenceUtilities.contains(sequence, 'U') || CharSequenceUtilities.contains(sequence, 'u'))
                && !CharSequenceUtilities.contains(sequence, 'T') && !CharSequenceUtilities.contains(sequence, 't');
    }

    /**
     * @param sequence a nucleotide sequence
     * @param maximumResiduesToCheck how many residues from the start to look at
     * @return true if more of those residues are U than T
     */
    public static boolean isPredominantlyRna(CharSequence sequence, int maximumResiduesToCheck) {
        return Utils.isPredominantlyRNA(sequence, maximumResiduesToCheck);
    }

    /**
     * @return the sequence with U turned into T (keeping case)
     */
    public static CharSequence asDna(CharSequence sequence) {
        return replace(sequence, 'U', 'T');
    }

    /**
     * @return the sequence with T turned into U (keeping case)
     */
    public static CharSequence asRna(CharSequence sequence) {
        return replace(sequence, 'T', 'U');
    }

    private static CharSequence replace(CharSequence sequence, char from, char to) {
        char lowerFrom = Character.toLowerCase(from);
        if(!CharSequenceUtilities.contains(sequence, from) && !CharSequenceUtilities.contains(sequence, lowerFrom)) {
            return sequence instanceof SequenceCharSequence ? sequence : SequenceCharSequence.valueOf(sequence);
        }
        int leadingGaps = 0;
        int trailingGaps = 0;
        CharSequence residues = sequence;
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            leadingGaps = sequenceCharSequence.getLeadingGapsLength();
            trailingGaps = sequenceCharSequence.getTrailingGapsLength();
            residues = sequenceCharSequence.getInternalCharSequence();
        }
        String replaced = CharSequenceUtilities.toString(residues).replace(from, to).replace(lowerFrom, Character.toLowerCase(to));
        return SequenceCharSequence.withTerminalGaps(leadingGaps, replaced, trailingGaps);
    }

    /**
     * @param sequence nucleotides, read in codons from the first one
     * @param geneticCode the code to translate with
     * @return the amino acids the codons code for
     */
    public static CharSequence asTranslation(CharSequence sequence, GeneticCode geneticCode) {
        return Utils.translateCharSequence(asDna(sequence), geneticCode);
    }

    /**
     * @return the symbol standing for any residue: N for nucleotides and X for amino acids
     */
    public static String getMaximalAmbiguitySymbol(SequenceType sequenceType) {
        return sequenceType == SequenceType.AMINO_ACID ? "X" : "N";
    }

    /**
     * Checks that every character is a residue of the given type. '-' and '?' are accepted only when gaps are
     * allowed.
     *
     * @param sequence the residues to check
     * @param sequenceType the type of residue expected
     * @param allowGaps true to accept gaps ('-') and unknown residues ('?')
     * @param listAllInvalidResidues true to list every invalid character in the message, false to give only the first
     * @return a message describing the invalid characters, or null if there are none
     */
    public static String containsInvalidResidues(CharSequence sequence, SequenceType sequenceType, boolean allowGaps, boolean listAllInvalidResidues) {
        Set<Character> invalid = new TreeSet<Character>();
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            char c = sequence.charAt(i);
            if(!isValidResidue(c, sequenceType, allowGaps)) {
                invalid.add(c);
                if(!listAllInvalidResidues) {
                    break;
                }
            }
        }
        if(invalid.isEmpty()) {
            return null;
        }
        String residues = sequenceType == SequenceType.NUCLEOTIDE ? "nucleotide" : "amino acid";
        return "The sequence contains characters that are not valid " + residues + " residues: '" + StringUtilities.join("', '", invalid) + "'";
    }

    /**
     * @see #containsInvalidResidues(CharSequence, SequenceType, boolean, boolean)
     */
    public static String containsInvalidResidues(CharSequence sequence, SequenceDocument.Alphabet alphabet, boolean allowGaps, boolean listAllInvalidResidues) {
        return containsInvalidResidues(sequence, getSequenceType(alphabet), allowGaps, listAllInvalidResidues);
    }

    /**
     * Checks the residues of a sequence document against its alphabet.
     *
     * @param sequence the sequence to check
     * @param allowGaps true to accept gaps and unknown residues, as alignment rows need
     * @param listAllInvalidResidues true to list every invalid character in the message
     * @return a message describing the invalid characters, or null if there are none
     */
    public static String containsInvalidResidues(SequenceDocument sequence, boolean allowGaps, boolean listAllInvalidResidues) {
        return containsInvalidResidues(sequence.getCharSequence(), getSequenceType(sequence), allowGaps, listAllInvalidResidues);
    }

    /**
     * @param sequence the residues
     * @param sequenceType the type of residue expected
     * @param allowGaps true to keep gaps ('-') and unknown residues ('?')
     * @return the sequence without the characters that aren't residues of the type
     */
    public static CharSequence removeInvalidResidues(CharSequence sequence, SequenceType sequenceType, boolean allowGaps) {
        if(containsInvalidResidues(sequence, sequenceType, allowGaps, false) == null) {
            return sequence;
        }
        StringBuilder result = new StringBuilder(sequence.length());
        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            char c = sequence.charAt(i);
            if(isValidResidue(c, sequenceType, allowGaps)) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @param allowGaps true to keep gaps ('-') and unknown residues ('?')
     * @return the residues of the sequence with each character that isn't a residue of its type
     * replaced by the unknown residue of the type ('N' or 'X')
     */
    public static CharSequence getValidSequence(SequenceDocument sequence, boolean allowGaps) {
        SequenceType sequenceType = getSequenceType(sequence);
        String unknown = sequenceType.getUnknownState().getCode();
        CharSequence residues = sequence.getCharSequence();
        StringBuilder result = new StringBuilder(residues.length());
        for(int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            result.append(isValidResidue(c, sequenceType, allowGaps) ? String.valueOf(c) : unknown);
        }
        return result.toString();
    }

    private static boolean isValidResidue(char c, SequenceType sequenceType, boolean allowGaps) {
        if(c == '-' || c == '?') {
            return allowGaps;
        }
        return sequenceType.getState(c) != null;
    }

    /**
     * @return a new editable sequence document of the given type
     */
    public static DefaultSequenceDocument createSequenceDocument(SequenceType sequenceType, String name, String description, CharSequence residues, Date created) {
        if(sequenceType == SequenceType.AMINO_ACID) {
            return new DefaultAminoAcidSequence(name, description, residues, created);
        }
        return new DefaultNucleotideSequence(name, description, residues, created);
    }

    /**
     * @return an editable copy of the sequence with the same name, description, residues, annotations and
     * (for graph sequences) graph
     */
    public static DefaultSequenceDocument createSequenceCopy(SequenceDocument sequence) {
        DefaultSequenceDocument copy;
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            return new DefaultNucleotideGraphSequence((NucleotideGraphSequenceDocument) sequence, sequence.getCreationDate());
        } else if(sequence instanceof AminoAcidSequenceDocument) {
            copy = new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        } else {
            copy = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), sequence.getCreationDate());
        }
        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            copy.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return copy;
    }

    /**
     * @return an editable copy of the sequence, as {@link #createSequenceCopy}
     */
    public static DefaultSequenceDocument createSequenceCopyEditable(SequenceDocument sequence) {
        return createSequenceCopy(sequence);
    }

    /**
     * @param sequence an ungapped sequence
     * @param gappedResidues the residues of the sequence with gaps inserted
     * @return a copy of the sequence with the gapped residues and its annotations moved to match the gaps
     */
    public static DefaultSequenceDocument createSequenceCopyAdjustedForGapInsertion(SequenceDocument sequence, CharSequence gappedResidues) {
        DefaultSequenceDocument copy = createSequenceCopy(sequence);
        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(gappedResidues, sequence.getSequenceAnnotations());
        if(copy instanceof DefaultNucleotideGraphSequence) {
            DefaultNucleotideGraphSequence graphCopy = (DefaultNucleotideGraphSequence) copy;
            graphCopy.setSequenceAndAnnotationsAndGraph(gappedResidues, annotations,
                    com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graphCopy, gappedResidues));
        } else {
            copy.setSequenceAndAnnotations(gappedResidues, annotations);
        }
        return copy;
    }

    /**
     * @param sequence the sequence to describe
     * @param additionalContent HTML to add after the description, or null
     * @return an HTML fragment showing the sequence
     */
    public static String toHTMLFragment(SequenceDocument sequence, String additionalContent) {
        return SequenceHtmlFragment.get(sequence, additionalContent);
    }

    /**
     * Collects the sequences of one alphabet from documents that are sequences, sequence lists or alignments,
     * in document order; other documents are skipped.
     *
     * @param documents        the documents
     * @param alphabet         the alphabet of the sequences wanted
     * @param progressListener reports progress by document
     * @return the sequences of that alphabet
     * @throws DocumentOperationException if a document can't be loaded
     */
    public static List<SequenceDocument> getSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (int i = 0; i < documents.length; i++) {
            progressListener.setProgress(i, documents.length);
            PluginDocument document = documents[i].getDocument();
            if (document instanceof SequenceDocument) {
                addIfOfAlphabet(sequences, (SequenceDocument) document, alphabet);
            } else if (document instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument) document;
                sequences.addAll(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? list.getNucleotideSequences() : list.getAminoAcidSequences());
            } else if (document instanceof SequenceAlignmentDocument) {
                for (SequenceDocument sequence : ((SequenceAlignmentDocument) document).getSequences()) {
                    addIfOfAlphabet(sequences, sequence, alphabet);
                }
            }
        }
        return sequences;
    }

    private static void addIfOfAlphabet(List<SequenceDocument> sequences, SequenceDocument sequence, SequenceDocument.Alphabet alphabet) {
        if (getAlphabet(sequence) == alphabet) {
            sequences.add(sequence);
        }
    }

    /**
     * As {@link #getForwardRegexPatternForSequence(CharSequence, SequenceType, boolean, boolean)}, with
     * ambiguity codes in the searched sequence matching only themselves.
     */
    public static Pattern getForwardRegexPatternForSequence(CharSequence query, SequenceType sequenceType, boolean interpretAmbiguitiesInQuery) {
        return getForwardRegexPatternForSequence(query, sequenceType, interpretAmbiguitiesInQuery, false);
    }

    /**
     * A case-insensitive pattern finding the query in a sequence read forwards. Each residue of the query
     * matches itself; an ambiguity code in the query (e.g. N) also matches every residue it stands for when
     * interpretAmbiguitiesInQuery is set, and an ambiguity code in the sequence matches every query residue it
     * stands for when interpretAmbiguitiesInSequence is set. Gaps and characters that are no residue of the
     * sequence type match only themselves.
     *
     * @param query                         the residues to find
     * @param sequenceType                  nucleotide or amino acid
     * @param interpretAmbiguitiesInQuery    whether ambiguity codes in the query match the residues they stand for
     * @param interpretAmbiguitiesInSequence whether ambiguity codes in the sequence match the residues they stand for
     * @return the pattern
     */
    public static Pattern getForwardRegexPatternForSequence(CharSequence query, SequenceType sequenceType, boolean interpretAmbiguitiesInQuery, boolean interpretAmbiguitiesInSequence) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            State queryState = sequenceType.getState(c);
            if (queryState == null || queryState.isGap()) {
                regex.append(Pattern.quote(String.valueOf(c)));
                continue;
            }
            Set<State> queryStates = interpretAmbiguitiesInQuery ? queryState.getCanonicalStates() : Collections.singleton(queryState);
            StringBuilder characterClass = new StringBuilder();
            for (State state : sequenceType.getStates()) {
                if (state.isGap()) {
                    continue;
                }
                Set<State> sequenceStates = interpretAmbiguitiesInSequence ? state.getCanonicalStates() : Collections.singleton(state);
                boolean matches = state == queryState;
                for (State sequenceState : sequenceStates) {
                    matches |= queryStates.contains(sequenceState);
                }
                if (matches) {
                    for (char code : state.getCode().toCharArray()) {
                        characterClass.append(Character.isLetterOrDigit(code) ? String.valueOf(code) : "\\" + code);
                    }
                }
            }
            regex.append('[').append(characterClass).append(']');
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * @return the sequence's own annotations followed by the annotations of each of its tracks
     */
    public static List<SequenceAnnotation> getSequenceAndTrackAnnotations(SequenceDocument sequence) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        for (SequenceTrack<SequenceAnnotation> track : SequenceTrack.getTracks(sequence)) {
            annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
        }
        return annotations;
    }

    /**
     * @return true if every residue the second state stands for is one the first stands for, e.g. R (A or G)
     *         is assignable from A and from R but not from C
     */
    public static boolean isStateAssignableFrom(State state, State other) {
        return state.getCanonicalStates().containsAll(other.getCanonicalStates());
    }

    /**
     * @return a jebl sequence with the residues of the sequence, its taxon named after the sequence
     */
    public static Sequence asJeblSequence(SequenceDocument sequence) {
        return new BasicSequence(getSequenceType(sequence), Taxon.getTaxon(sequence.getName()), sequence.getCharSequence());
    }

    /**
     * @param name      the name of the alignment; empty keeps the default name
     * @param sequences the aligned (gapped) sequences, all of one type
     * @return an alignment of the sequences
     */
    public static SequenceAlignmentDocument alignmentFromJeblSequences(String name, List<Sequence> sequences) {
        DefaultAlignmentDocument alignment = DefaultAlignmentDocument.fromJeblAlignment(new BasicAlignment(sequences));
        if (name != null && name.length() > 0) {
            alignment.setName(name);
        }
        return alignment;
    }
}
