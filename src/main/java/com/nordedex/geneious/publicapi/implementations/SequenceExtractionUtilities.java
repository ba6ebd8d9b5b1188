/*
 * Cuts regions out of sequence documents and builds new sequences from them, optionally removing
 * gaps, reverse complementing rightward-to-leftward pieces of nucleotide sequences, or translating
 * with a genetic code. Most public entry points fill in an ExtractionOptions and call extract.
 * extract first tries a cheap sub-sequence on an ImmutableSequence. Otherwise it walks the
 * requested intervals, concatenating the residues and remapping each source annotation into result
 * coordinates through a per-annotation AnnotationAdjustment. For each piece,
 * createExtractionAnnotations adds "extracted region" annotations that record where the residues
 * came from. The result is then named, built as a protein, plain nucleotide or chromatogram
 * document, given an origin marker if circular, and given copied taxonomy fields.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Utility class for extracting portions of a SequenceDocument
 */
@SuppressWarnings({"UnnecessaryBoxing"})
public class SequenceExtractionUtilities {

    // Besides marking reversed names, extract also passes this text as the extraction type when
    // every kept interval was reverse complemented, so it ends up in generated extraction names.
    public static final String REVERSED_NAME_SUFFIX = " (reversed)";

    // Only recognised when stripping a suffix; getReversedSequenceName never adds this form.
    private static final String OLD_REVERSED_NAME_SUFFIX = "(reversed)";

    private SequenceExtractionUtilities(){
        //empty constructor so this can't be constructed
    }

    // Toggles the reversed marker, so applying it twice returns the starting name. For example
    // "abc" becomes "abc (reversed)", "abc (reversed)" becomes "abc", and "abc(reversed)" becomes
    // "abc". An empty name becomes " (reversed)", and a name that is exactly the suffix becomes
    // empty.
    public static String getReversedSequenceName(String sequenceName) {
        if (sequenceName.length() == 0) {
            return REVERSED_NAME_SUFFIX;
        }
        if (sequenceName.equals(REVERSED_NAME_SUFFIX)) {
            return "";
        }
        // The spaced suffix must be tested before the older one because it ends with it. Testing
        // the older one first would turn "abc (reversed)" into "abc " with a trailing space.
        if (sequenceName.endsWith(REVERSED_NAME_SUFFIX)) {
            return sequenceName.substring(0, sequenceName.length() - REVERSED_NAME_SUFFIX.length());
        }
        if (sequenceName.endsWith(OLD_REVERSED_NAME_SUFFIX)) {
            return sequenceName.substring(0, sequenceName.length() - OLD_REVERSED_NAME_SUFFIX.length());
        }
        return sequenceName + REVERSED_NAME_SUFFIX;
    }

    /**
     * @return true if the sequence is a reverse complement, i.e. its name carries the suffix that
     *         getReversedSequenceName adds (or the older one without the space)
     */
    public static boolean isReversedSequence(SequenceDocument sequence) {
        // A null name counts as not reversed rather than failing.
        String name = sequence.getName();
        return name != null && (name.endsWith(REVERSED_NAME_SUFFIX) || name.endsWith(OLD_REVERSED_NAME_SUFFIX));
    }

    // When true, the assertion on malformed extracted-region annotations in extract is skipped. So
    // are the printout and assertion in createExtractionAnnotations when a recorded interval's
    // length disagrees with the residues it covers.
    private static boolean TESTING_INVALID_INTERVALS = false;

    // Used both when building extracted-region annotation names and when parsing the earlier
    // source name back out of them in getPreviousExtractionName, so the two stay consistent only
    // while both use this constant.
    private final static String FROM_TEXT = " from ";

    // Returns null when the annotation names no genetic code that getGeneticCode can resolve.
    // Otherwise it extracts the annotation's intervals in frame 0 with gaps removed and reverse
    // complementing allowed, skipping annotations, and returns the translated residues as a
    // string.
    public static String translate(SequenceDocument sequence, SequenceAnnotation annotation) {
        GeneticCode code = getGeneticCode(annotation);
        if (code == null) {
            return null;
        }
        SequenceDocument document = SequenceExtractionUtilities.extractIntervals(sequence, null, code, 0, true, annotation.getIntervals(), true, true);
        return document.getSequenceString();
    }

    // Always forces a new DefaultSequenceDocument, so callers never receive the input object back.
    public static SequenceDocument removeGaps(SequenceDocument sequence) {
        return removeGaps(sequence, true);
    }

    // The two shortcuts apply only when a default document is not required. An ImmutableSequence
    // removes its own gaps, and a sequence with no '-' is returned as the same object.
    public static SequenceDocument removeGaps(SequenceDocument sequence, boolean mustGeneratedDefaultSequenceDocument) {
        if(!mustGeneratedDefaultSequenceDocument && sequence instanceof ImmutableSequence) {
            return ((ImmutableSequence)sequence).removeGaps();
        }
        if(!mustGeneratedDefaultSequenceDocument && !sequence.getCharSequence().contains('-')) {
            return sequence;
        }
        // A single forward interval over the whole sequence keeps every residue and annotation
        // while extract shifts annotation coordinates to the gapless positions.
        ExtractionOptions options = new ExtractionOptions(new SequenceAnnotationInterval(1, sequence.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight));
        options.setRemoveGaps(true);
        options.setMustGenerateDefaultSequenceDocument(mustGeneratedDefaultSequenceDocument);
        return extract(sequence, options);
    }

    // Unlike the Interval overload below, this one keeps gaps. It allows reverse complementing,
    // applies no translation and carries annotations across.
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, SequenceAnnotationInterval... intervalsToExtract) {
        return extractIntervals(sequence, null, null, 0, false, Arrays.asList(intervalsToExtract), true, false);
    }

    // Goes through the ExtractionOptions defaults, which remove gaps and allow reverse
    // complementing.
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sequence, Interval... intervalsToExtract) {
        return extractIntervals(sequence, new ExtractionOptions(intervalsToExtract));
    }

    public static List<SequenceAnnotation> adjustAnnotationsForGapRemoval(CharSequence sequenceWithGaps, List<SequenceAnnotation> annotations) {
        // An empty input gives an immutable empty list without scanning the sequence.
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        SequenceGapInformation sequenceGapInformation = new SequenceGapInformation(sequenceWithGaps);
        return sequenceGapInformation.adjustAnnotationsForGapRemoval(annotations);
    }

    public static List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence sequenceWithGaps, List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        // Same shape as the gap-removal variant, but maps annotations given on the gapless
        // sequence onto the gapped one.
        SequenceGapInformation sequenceGapInformation = new SequenceGapInformation(sequenceWithGaps);
        return sequenceGapInformation.adjustAnnotationsForGapInsertion(annotations);
    }

    // Maps a 1-based gapless index to its gapped index, where spacesBefore[k] is added to gapless
    // residue k+1. Indices below 1 pass through unchanged, and indices past the gapless length
    // reuse the last entry. For example, with spacesBefore {0,2,2}, index 2 gives 4 and index 5
    // gives 7. The array must be non-empty whenever oldIndex is 1 or more.
    private static int getGappedIndex(int oldIndex, int[] spacesBefore) {
        int gaplessLength = spacesBefore.length;
        if (oldIndex < 1) {
            return oldIndex;
        }
        if (oldIndex > gaplessLength) {
            return spacesBefore[gaplessLength-1] + oldIndex;
        }
        return oldIndex + spacesBefore[oldIndex-1];
    }

    /**
     * Returns a new SequenceDocument that is the reverse complement of
     * sequenceToReverse.
     */
    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceToReverse) {
        // Appends the reversed marker and keeps the record of original base numbers.
        return reverseComplement(sequenceToReverse, true);
    }

    public static SequenceAlignmentDocument reverseComplement(SequenceAlignmentDocument alignmentToReverse) {
        // Every row is checked through its gapless copy before the new alignment is built, so a
        // single non-nucleotide row aborts the whole call with IllegalArgumentException.
        int numberOfSequences = alignmentToReverse.getNumberOfSequences();
        CharSequence[] alignmentCharSequences = new CharSequence[numberOfSequences];
        SequenceDocument[] gaplessSequences = new SequenceDocument[numberOfSequences];
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(numberOfSequences);
        for(int i = 0; i < numberOfSequences; i++) {
            SequenceDocument sequence = alignmentToReverse.getSequence(i);
            gaplessSequences[i] = removeGaps(alignmentToReverse.getSequence(i));
            if(!(gaplessSequences[i] instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("Cannot reverse complement non-nucleotide alignments");
            }
            // The gapped row text is reverse complemented as a whole, so gap columns move together
            // and the rows stay aligned with each other.
            alignmentCharSequences[i] = SequenceUtilities.reverseComplement(sequence.getCharSequence());
            referencedSequences.add(alignmentToReverse.getReferencedSequence(i));
        }
        // The alignment name is toggled with getReversedSequenceName, and ProgressListener.EMPTY
        // means construction reports no progress.
        return new DefaultAlignmentDocument(gaplessSequences, referencedSequences, alignmentCharSequences, null, null,
                getReversedSequenceName(alignmentToReverse.getName()), ProgressListener.EMPTY);
    }

    /**
     * Returns a new SequenceDocument that is the reverse complement of
     * sequenceToReverse.  If appendReversedToName is true " (reversed)" will
     * appended to the name of the returned sequence, otherwise, the same name
     * as sequenceToReverse will be used.
     */
    public static DefaultSequenceDocument reverseComplement(SequenceDocument sequenceToReverse, boolean appendReversedToName) {
        // Defaults to recording the original base numbers.
        return reverseComplement(sequenceToReverse, appendReversedToName, true);
    }

    /**
     * Returns a new SequenceDocument that is the reverse complement of
     * sequenceToReverse.  If appendReversedToName is true " (reversed)" will
     * appended to the name of the returned sequence, otherwise, the same name
     * as sequenceToReverse will be used.
     *
     * @param includeOriginalBaseNumbersAnnotation If true the qualifier annotation listing the original base numbers will be included
     */
    public static DefaultNucleotideSequence reverseComplement(SequenceDocument sequenceToReverse, boolean appendReversedToName, boolean includeOriginalBaseNumbersAnnotation) {
        // Checked up front so that protein input fails with IllegalArgumentException before any
        // copying.
        if(SequenceUtilities.getAlphabet(sequenceToReverse) != SequenceDocument.Alphabet.NUCLEOTIDE) {
            throw new IllegalArgumentException("Can only reverse complement nucleotide sequences");
        }
        int sequenceLength = sequenceToReverse.getSequenceLength();
        // A zero-length sequence cannot form the 1..length interval used below, so an editable
        // copy is renamed and returned instead. The cast relies on that copy being a
        // DefaultNucleotideSequence.
        if(sequenceLength == 0) {
            DefaultSequenceDocument document = SequenceUtilities.createSequenceCopyEditable(sequenceToReverse);
            if(appendReversedToName) {
                document.setName(getReversedSequenceName(sequenceToReverse.getName()));
            }
            return (DefaultNucleotideSequence)document;
        }
        String currentName = sequenceToReverse.getName();
        // With appendReversedToName false the source name is kept exactly, even if it already
        // carries a reversed marker.
        String resultName = appendReversedToName ? getReversedSequenceName(currentName) : currentName;

        DefaultNucleotideSequence result;

        // One rightward-to-leftward interval covering the whole sequence goes through the
        // extraction path. That path reverse complements the residues, remaps annotations and lets
        // createExtractionAnnotations record the source coordinates. Gaps are kept so the length
        // is unchanged, and the override name skips the generated and uniquified extraction name.
        if(includeOriginalBaseNumbersAnnotation) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(1);
            intervals.add(new SequenceAnnotationInterval(1, sequenceLength, SequenceAnnotationInterval.Direction.rightToLeft));
            ExtractionOptions extractionOptions = new ExtractionOptions(intervals);
            extractionOptions.setOverrideName(resultName);
            extractionOptions.setAllowReverseComplement(true);
            extractionOptions.setRemoveGaps(false);
            result = (DefaultNucleotideSequence)extractIntervals(sequenceToReverse, extractionOptions);
        }
        else {
            // Without the base-number record, annotations are mirrored directly with reverse over
            // the full length. Existing "extracted region" annotations are dropped rather than
            // mirrored.
            List<SequenceAnnotation> annotations = sequenceToReverse.getSequenceAnnotations();
            if(!annotations.isEmpty()) {
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(annotations.size());
                for(SequenceAnnotation sequenceAnnotation : annotations) {
                    if(!"extracted region".equals(sequenceAnnotation.getType())) {
                        newAnnotations.add(sequenceAnnotation.reverse(sequenceLength, SequenceDocument.Alphabet.NUCLEOTIDE));
                    }
                }
                annotations = newAnnotations;
            }
            // The cast assumes SequenceUtilities.reverseComplement returns a SequenceCharSequence
            // for a sequence's own char sequence. The result is then compacted before being
            // stored.
            SequenceCharSequence charSequence = (SequenceCharSequence)SequenceUtilities.reverseComplement(sequenceToReverse.getCharSequence());
            charSequence = SequenceBuilder.createCompactCharSequence(charSequence);
            // Chromatogram sequences also get their trace data reverse complemented, so the trace
            // stays paired with the flipped bases.
            if(sequenceToReverse instanceof NucleotideGraph) {
                result = new DefaultNucleotideGraphSequence(resultName, null, charSequence, null, DefaultNucleotideGraph.reverseComplement((NucleotideGraph)sequenceToReverse));
            } else {
                result = new DefaultNucleotideSequence(resultName, charSequence);
            }
            if(!annotations.isEmpty()) {
                for(SequenceAnnotation annotation : annotations) {
                    result.addSequenceAnnotation(annotation);
                }
            }
        }

        // Both branches copy the circular flag here, since neither constructor nor
        // extractIntervals sets it on the result.
        if(sequenceToReverse.isCircular()) {
            result.setCircular(true);
        }

        return result;
    }

    // A "Genetic code" qualifier whose value equals a code's toString wins immediately, wherever
    // it appears. Otherwise the last "transl_table" qualifier that parses as an integer selects
    // the code with that NCBI table number; for example "11" picks the code whose
    // getNcbiTranslationTableNumber is 11. A null annotation, unparseable numbers or no match give
    // null.
    public static GeneticCode getGeneticCode(SequenceAnnotation annotation) {
        int ncbiTranslationTableNumber = -1;
        if (annotation != null) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("Genetic code")) {
                    String value = qualifier.getValue();
                    for (GeneticCode code : GeneticCode.getGeneticCodes()) {
                        if (code.toString().equals(value)) {
                            return code;
                        }
                    }
                }
                if(qualifier.getName().equals("transl_table")) {
                    try {
                        ncbiTranslationTableNumber = Integer.parseInt(qualifier.getValue());
                    }
                    catch(NumberFormatException e) {
                        // fall through
                    }
                }
            }
        }
        if(ncbiTranslationTableNumber != -1) {
            for (GeneticCode geneticCode : GeneticCode.getGeneticCodes()) {
                if(geneticCode.getNcbiTranslationTableNumber() == ncbiTranslationTableNumber) {
                    return geneticCode;
                }
            }
        }

        return null;
    }

    // Converts 1-based gapped positions to gapless ones. The plain methods return the index
    // unchanged when gaps are being kept, while the EvenIfNotRemovingGaps methods always convert.
    // skipForward chooses the next residue rather than the previous one when a position falls on a
    // gap.
    private static interface Gaps {
        public int ungappedResidue(int residueIndex);
        public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex);

        public int ungappedResidue0Based(int residueIndex, boolean skipForward);
        public int ungappedResidue(int residueIndex, boolean skipForward);
        public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex, boolean skipForward);
    }

    private static Gaps createGaps(final CharSequence sequence, final boolean removeGaps) {
        // Gap information is computed once over the given text, which is the four-fold repeat for
        // circular sources, and shared by every call on the returned object.
        final SequenceGapInformation gapInformation = new SequenceGapInformation(sequence);

        return new Gaps() {
            // Shifts to 1-based, converts and shifts back. With removeGaps false it is the
            // identity, so extract's annotation arithmetic then works in gapped coordinates.
            public int ungappedResidue0Based(int residueIndex, boolean skipForward) {
                if (!removeGaps) {
                    return residueIndex;
                }
                return ungappedResidueEvenIfNotRemovingGaps(residueIndex + 1, skipForward) - 1;
            }

            public int ungappedResidue(int residueIndex) {
                if (!removeGaps) {
                    return residueIndex;
                }
                return ungappedResidueEvenIfNotRemovingGaps(residueIndex);
            }

            // Clamps the 0-based position into the text, looks up this-or-previous residue,
            // converts back to 1-based and floors the result at 1. Positions before the first
            // residue or past the end therefore still map to a real residue rather than 0 or
            // beyond the last.
            public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex) {
                int gapsBeforeIndex = residueIndex - 1;
                if (gapsBeforeIndex < 0) {
                    gapsBeforeIndex = 0;
                }
                if (gapsBeforeIndex >= sequence.length()) {
                    gapsBeforeIndex = sequence.length() - 1;
                }
                return Math.max(1, gapInformation.getUngappedIndexOfThisOrPreviousResidue(gapsBeforeIndex)+1);
            }


            public int ungappedResidue(int residueIndex, boolean skipForward) {
                if (!removeGaps) {
                    return residueIndex;
                }
                return ungappedResidueEvenIfNotRemovingGaps(residueIndex, skipForward);
            }

            // Unlike the single-argument form, this does not clamp, so the caller must pass a
            // position within the text.
            public int ungappedResidueEvenIfNotRemovingGaps(int residueIndex, boolean skipForward) {
                residueIndex--;
                int result = skipForward ? gapInformation.getUngappedIndexOfThisOrNextResidue(residueIndex) : gapInformation.getUngappedIndexOfThisOrPreviousResidue(residueIndex);
                return result + 1;
            }
        };
    }

    /**
     * @param isTranslation Indicates whether the target document is a translation of the source document
     */
    public static void copyDocumentFields(SequenceDocument source, DefaultSequenceDocument target, boolean isTranslation){
        // A source with no displayable fields contributes nothing, and the target is left
        // untouched.
        if(source.getDisplayableFields() == null || source.getDisplayableFields().isEmpty()) {
            return;
        }
        List<DocumentField> fieldsToCopy = new LinkedList<DocumentField>();
        fieldsToCopy.add(DocumentField.ORGANISM_FIELD);
        // Molecule type is skipped for translations because a protein result would otherwise
        // inherit the nucleotide source's molecule type.
        if(!isTranslation) {
            fieldsToCopy.add(DocumentField.MOLECULE_TYPE_FIELD);
        }
        fieldsToCopy.add(DocumentField.TAXONOMY_FIELD);
        fieldsToCopy.add(DocumentField.COMMON_NAME_FIELD);
        fieldsToCopy.add(DocumentField.createStringField("Taxa ID", "Taxa ID", "TaxID"));

        // Collects the target's field codes so a field definition is added only when the target
        // does not already display it.
        Set<String> targetDisplayableFieldCodes = new HashSet<String>();
        for (DocumentField field : target.getDisplayableFields()) {
            targetDisplayableFieldCodes.add(field.getCode());
        }

        for (DocumentField fieldToCopy : fieldsToCopy) {
            String fieldCodeName = fieldToCopy.getCode();
            Object sourceValue = source.getFieldValue(fieldCodeName);
            Object targetValue = target.getFieldValue(fieldCodeName);
            // Only fills gaps in the target; an existing target value is never overwritten, and a
            // null source value is never copied.
            if(sourceValue == null || targetValue != null) {
                continue;
            }
            if(!targetDisplayableFieldCodes.contains(fieldCodeName)) {
                target.addDisplayableField(fieldToCopy);
            }
            target.setFieldValue(fieldCodeName, sourceValue);
        }
    }

    // Mutable settings for extract, with fluent setters that return the same object. By default
    // reverse complementing is allowed, gaps are removed, nothing is translated, annotations are
    // carried, annotations are not truncated at outer ends, and the ImmutableSequence shortcut is
    // allowed.
    public static class ExtractionOptions {
        private String overrideName = null;
        private boolean allowReverseComplement = true;
        private boolean removeGaps = true;
        private GeneticCode geneticCode = null;
        private int translationFrame = 0;
        private boolean residuesOnly = false;
        private List<SequenceAnnotationInterval> intervals;
        private boolean truncateAnnotationsIfNecessary = false;
        private boolean mustGenerateDefaultSequenceDocument = false;

        /**
         * Copies the interval list into a new list, so extractIntervals can change the copy's
         * flags without altering the caller's options.
         */
        public ExtractionOptions(ExtractionOptions extractionOptionsToCopy) {
            overrideName = extractionOptionsToCopy.overrideName;
            allowReverseComplement = extractionOptionsToCopy.allowReverseComplement;
            removeGaps = extractionOptionsToCopy.removeGaps;
            geneticCode = extractionOptionsToCopy.geneticCode;
            translationFrame = extractionOptionsToCopy.translationFrame;
            residuesOnly = extractionOptionsToCopy.residuesOnly;
            intervals = new ArrayList<SequenceAnnotationInterval>(extractionOptionsToCopy.intervals);
            truncateAnnotationsIfNecessary = extractionOptionsToCopy.truncateAnnotationsIfNecessary;
            mustGenerateDefaultSequenceDocument = extractionOptionsToCopy.mustGenerateDefaultSequenceDocument;
        }

        public ExtractionOptions(int extractFrom, int extractTo) {
            // The resulting list is immutable and the interval is built without an explicit
            // direction argument. Mutating calls would fail only on this object, because the copy
            // constructor makes a mutable list.
            intervals = Collections.singletonList(new SequenceAnnotationInterval(extractFrom, extractTo));
        }
        public ExtractionOptions(List<SequenceAnnotationInterval> intervals) {
            // Each list-taking constructor stores its own ArrayList, so later changes to the
            // caller's list do not reach these options.
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }
        public ExtractionOptions(SequenceAnnotationInterval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>(Arrays.asList(intervals));
        }

        public ExtractionOptions(Interval... intervals) {
            this.intervals = new ArrayList<SequenceAnnotationInterval>();
            for(Interval interval : intervals) {
                this.intervals.add(new SequenceAnnotationInterval(interval));
            }
        }

        public ExtractionOptions setOverrideName(String overrideName) {
            this.overrideName = overrideName;
            return this;
        }

        public ExtractionOptions setRemoveGaps(boolean removeGaps) {
            this.removeGaps = removeGaps;
            return this;
        }

        public ExtractionOptions setAllowReverseComplement(boolean allowReverseComplement) {
            this.allowReverseComplement = allowReverseComplement;
            return this;
        }

        public ExtractionOptions setResiduesOnly(boolean residuesOnly) {
            this.residuesOnly = residuesOnly;
            return this;
        }

        /**
         * The frame is the number of residues skipped before translating. extract applies it only
         * to the first interval that still has residues left after the skip.
         */
        public ExtractionOptions setTranslation(GeneticCode geneticCode, int translationFrame) {
            this.geneticCode = geneticCode;
            this.translationFrame = translationFrame;
            return this;
        }

        public ExtractionOptions setTruncateAnnotationsIfNecessary(boolean truncateAnnotationsIfNecessary) {
            this.truncateAnnotationsIfNecessary = truncateAnnotationsIfNecessary;
            return this;
        }

        public ExtractionOptions setMustGenerateDefaultSequenceDocument(boolean mustGenerateDefaultSequenceDocument) {
            this.mustGenerateDefaultSequenceDocument = mustGenerateDefaultSequenceDocument;
            return this;
        }
    }

    /**
     * @param sourceDocument The sequence to extract from
     * @param overrideName If specified this will override the standard naming format of extractions
     * @param geneticCode The genetic code to use if the extraction requires a translation
     * @param translationFrame The 0 based frame to use if a translation is required
     * @param residuesOnly If true then only nucleotides/amino acids will be extracted (annotations will not come with this)
     * @param intervals The intervals to extract
     * @param allowReverseComplement If false reverse intervals will be returned in reverse orientation but not complemented
     * @param removeGaps If true gaps will be removed from the returned document
     * @return A new sequence containing those intervals from sourceSequence that were specified
     * @deprecated Use {@link #extractIntervals(SequenceDocument, com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities.ExtractionOptions)}
     */
    @Deprecated
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sourceDocument, final String overrideName, final GeneticCode geneticCode, final int translationFrame,
                                                           boolean residuesOnly, final List<SequenceAnnotationInterval> intervals, final boolean allowReverseComplement, final boolean removeGaps) {

        // Maps the positional arguments onto options. The call below copies them and forces a
        // DefaultSequenceDocument result.
        ExtractionOptions extractionOptions = new ExtractionOptions(intervals);
        extractionOptions.setOverrideName(overrideName);
        extractionOptions.setTranslation(geneticCode, translationFrame);
        extractionOptions.setResiduesOnly(residuesOnly);
        extractionOptions.setAllowReverseComplement(allowReverseComplement);
        extractionOptions.setRemoveGaps(removeGaps);

        return extractIntervals(sourceDocument, extractionOptions);
    }

    /**
     * Handle this one possible case separately
     */
    private static boolean areAllIntervalsReversed(List<SequenceAnnotationInterval> intervals) {
        // An empty list also counts as all reversed.
        for (SequenceAnnotationInterval interval : intervals) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    // Tracks, for one source annotation, the annotation being built in the result across
    // successive extraction intervals. It also remembers details of the last interval added, so
    // consecutive pieces separated only by gaps can be merged and runs of pieces can be put back
    // in reading order.
    private static class AnnotationAdjustment {
        SequenceAnnotation newAnnotation;
        /**
         * -1 marks that no interval has been added yet, so the first interval added always counts
         * as starting a new source interval.
         */
        int originalIntervalIndexOfMostRecentlyAddedInterval = -1;
        /**
         * Clipped 0-based gapped bounds in source coordinates, recorded before any circular shift.
         * The merge tests in extract read them to check whether only gaps lie between this piece
         * and the next.
         */
        int originalClippedMinIndexOfMostRecentlyAddedInterval;
        int originalClippedMaxIndexOfMostRecentlyAddedInterval;
        boolean mostRecentlyAddedIntervalExtractionDirectedLeft;
        boolean mostRecentlyAddedIntervalOriginallyDirectedLeft;
        /**
         * Assigned from the source interval index when a new source interval starts.
         * possiblyReverseOrderOfCurrentNewIntervals treats it as the position in newAnnotation's
         * interval list where the current run begins.
         */
        int firstNewIntervalIndexOfCurrentOriginalInterval;

        private AnnotationAdjustment(SequenceAnnotation newAnnotation) {
            this.newAnnotation = newAnnotation;
        }

        public void possiblyReverseOrderOfCurrentNewIntervals(boolean areAllExtractedIntervalsDirectedLeft) {
            // Acts only when the run holds at least two intervals and the source interval's
            // direction disagrees with the overall extraction direction. Pieces are appended in
            // extraction order, which then reads backwards relative to the annotation.
            if (firstNewIntervalIndexOfCurrentOriginalInterval < newAnnotation.getIntervals().size() - 1 &&
                    mostRecentlyAddedIntervalOriginallyDirectedLeft != areAllExtractedIntervalsDirectedLeft) {
                //The extractions reverse the intervals, but we have extracted in forward
                //order, so if the extracted intervals were previously proximal and not overlapping, reverse this
                //chunk of intervals in the newAnnotation

                List<SequenceAnnotationInterval> oldIntervals = new ArrayList<SequenceAnnotationInterval>(newAnnotation.getIntervals());
                // Builds the new order: intervals before the run are kept, and the run is
                // reversed. For example [a,b,c,d] with the run starting at 1 becomes [a,d,c,b].
                List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
                for(int i = 0; i < firstNewIntervalIndexOfCurrentOriginalInterval; i++) {
                    newIntervals.add(oldIntervals.get(i));
                }

                for (int i = firstNewIntervalIndexOfCurrentOriginalInterval; i < oldIntervals.size(); i++){
                    newIntervals.add(oldIntervals.get(firstNewIntervalIndexOfCurrentOriginalInterval + oldIntervals.size() - 1 - i));
                }

                // Everything is removed and re-added because the annotation only offers removal
                // and appending, not insertion at a position.
                for(int i = oldIntervals.size() - 1; i >= 0; i--) {
                    newAnnotation.removeInterval(oldIntervals.get(i));
                }

                for(SequenceAnnotationInterval newInterval : newIntervals) {
                    newAnnotation.addInterval(newInterval);
                }
            }
        }
    }

    /**
     * Extract from the source document
     * @param sourceDocument The sequence to extract from
     * @param extractionOptions Options specifying what from the source document to extract
     * @return A new sequence containing those intervals from sourceSequence that were specified
     */
    public static DefaultSequenceDocument extractIntervals(SequenceDocument sourceDocument, ExtractionOptions extractionOptions) {
        // Forcing a default document means extract never takes the ImmutableSequence shortcut,
        // which is what makes the cast safe. The caller's options are copied first so they are
        // left unchanged.
        return (DefaultSequenceDocument)extract(sourceDocument,
                new ExtractionOptions(extractionOptions)
                        .setMustGenerateDefaultSequenceDocument(true)
        );
    }

    /**
     * Extract from the source document
     * @param sourceDocument The sequence to extract from
     * @param extractionOptions Options specifying what from the source document to extract
     * @return A new sequence containing those intervals from sourceSequence that were specified
     */
    public static SequenceDocument extract(SequenceDocument sourceDocument, ExtractionOptions extractionOptions) {
        // A non-null result here is returned directly, skipping all annotation work below.
        ImmutableSequence immutableSequence = extractImmutableSequenceIfPossible(sourceDocument, extractionOptions);
        if(immutableSequence != null) {
            return immutableSequence;
        }
        int translationFrame = extractionOptions.translationFrame;
        GeneticCode geneticCode = extractionOptions.geneticCode;
        // Negative frames are not supported; the frame loops below only ever move inward.
        assert translationFrame >= 0;

        boolean isCircular = sourceDocument.isCircular();
        // Upper-casing happens before any slicing, so every extracted piece is upper case
        // regardless of the source.
        CharSequence sequence = CharSequenceUtilities.asUpperCase(sourceDocument.getCharSequence());
        int sequenceLength = sequence.length();

        // With four copies of a circular sequence, intervals that start before the origin or wrap
        // past the end can be read as one contiguous slice after the normalisation below.
        if(isCircular) {
            //create an assemble that copies the original sequence 4 times
            //allows easy access to negative indexes or indexes past the end of the sequence
            sequence = CharSequenceUtilities.repeatedCharSequence(sequence, 4);
        }

        // Gap lookups use the same text that is sliced, including the repeats for circular
        // sources, so indices line up.
        Gaps sequenceGaps = createGaps(sequence, extractionOptions.removeGaps);

        String sequenceName = sourceDocument.getName();
        String description = sourceDocument.getDescription();
        List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> extractionAnnotationsToAdd = new ArrayList<SequenceAnnotation>();
        boolean isTranslation = geneticCode != null;
        List<CharSequence> extractedCharSequence = new ArrayList<CharSequence>();
        int extractedCharSequenceTotalLength = 0;

        // Length of result text produced so far, used to shift annotation coordinates of each
        // later piece into result positions.
        int upto = 0;
        
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(extractionOptions.intervals);
        // With every interval leftward and no complementing, pieces are concatenated in reverse
        // request order. Each piece's own text is still taken as it appears in the source.
        if(SequenceExtractionUtilities.areAllIntervalsReversed(intervals) && !extractionOptions.allowReverseComplement) {
            Collections.reverse(intervals);
        }

        // Stays true only while every kept piece is reverse complemented; a single forward or
        // uncomplemented piece clears it for good. It drives the "(reversed)" naming and the final
        // reordering of annotation intervals.
        boolean reverseComplementingAllIntervalsSoFar = true;
        List<SequenceAnnotation> annotationsOnOriginalSequence = sourceDocument.getSequenceAnnotations();
        List<SequenceAnnotation> extractedRegionAnnotationsOnOriginalSequence = SequenceUtilities.getAnnotationsOfType(sourceDocument, "extracted region");

        // Lets an annotation that spans several extraction intervals keep growing the same result
        // annotation instead of producing duplicates.
        Map<SequenceAnnotation, AnnotationAdjustment> annotationMapping = new HashMap<SequenceAnnotation, AnnotationAdjustment>();//keys are annotations from the source sequence

        for(int i = 0; i < intervals.size(); i++) {
            SequenceAnnotationInterval intervalToExtract = intervals.get(i);
            boolean isFirstExtractionInterval = i == 0;
            boolean isLastExtractionInterval = i == intervals.size() - 1;

            // Converted to 0-based inclusive bounds for slicing.
            int minIndexToExtract = intervalToExtract.getMinimumIndex()-1;
            int maxIndexToExtract = intervalToExtract.getMaximumIndex()-1;

            // Normalises circular coordinates into the repeated text. For L=100, an interval
            // 350..360 (0-based 349..359) is pulled back to 249..259. An interval -10..5 (0-based
            // -11..4) is pushed forward to 89..104, which reads the residues before the origin
            // from the first copy and the rest from the second.
            if(isCircular) {
                //Check if it is possible to wrap around twice
                for (; maxIndexToExtract > sequenceLength * 3; maxIndexToExtract -= sequenceLength) {
                    // The minimum moves with the maximum so the interval length is unchanged.
                    minIndexToExtract -= sequenceLength;
                }
                while(minIndexToExtract < 0) {
                    minIndexToExtract += sequenceLength;
                    maxIndexToExtract += sequenceLength;
                }
            }
            
            SequenceAnnotationInterval.Direction extractionDirection = intervalToExtract.getDirection();

            //adjust extraction start and end for reverse translation frame
            minIndexToExtract = Math.max(minIndexToExtract, 0);
            // Clamps to the text actually held, which is the four-fold repeat when circular.
            maxIndexToExtract = Math.min(maxIndexToExtract, sequence.length()-1);
            // Skips frame residues from the leading end of this piece. When gaps are removed, gaps
            // are stepped over so the frame counts residues. For example, frame 2 on "A-CGT" going
            // forward skips A, the gap and C, starting at G (0-based 3).
            if(translationFrame != 0) {
                if(extractionDirection.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                    for(int j=0; j < translationFrame; j++){
                        while(extractionOptions.removeGaps && minIndexToExtract < sequence.length() && sequence.charAt(minIndexToExtract) == '-'){
                            minIndexToExtract++;
                        }
                        minIndexToExtract++;
                    }
                } else if(extractionDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                    for(int j=0; j < translationFrame; j++){
                        while(extractionOptions.removeGaps && maxIndexToExtract >= 0 && sequence.charAt(maxIndexToExtract) == '-'){
                            maxIndexToExtract--;
                        }
                        maxIndexToExtract--;
                    }
                } else {
                    // A frame only makes sense with a reading direction, so undirected intervals
                    // reject it.
                    throw new IllegalArgumentException("Translation frame != 0 for undirected extraction - don't know what to do");
                }
            }
            // A piece emptied by clamping or the frame is dropped entirely. translationFrame stays
            // set in that case, so the frame then applies to the next interval.
            if(minIndexToExtract <= maxIndexToExtract) {//when this isn't true we have run off the end and should throw it away
                translationFrame = 0;//already applied to this interval
                boolean isRightToLeft = extractionDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft);
                // Only nucleotide sources are complemented. A leftward piece of a protein, or one
                // where complementing is disallowed, keeps its text as is and is treated as
                // forward from here on.
                boolean doReverseComplementThisInterval = isRightToLeft && extractionOptions.allowReverseComplement &&  sourceDocument instanceof NucleotideSequenceDocument;
                reverseComplementingAllIntervalsSoFar &= doReverseComplementThisInterval;
                CharSequence sequenceText = sequence.subSequence(minIndexToExtract, maxIndexToExtract+1);
                // Gaps are removed before complementing so the complement works on residues only.
                if(extractionOptions.removeGaps){
                    sequenceText = SequenceUtilities.removeGaps(sequenceText);
                }
                if(doReverseComplementThisInterval) {
                    sequenceText = SequenceUtilities.reverseComplement(sequenceText);
                }else if(isRightToLeft) {
                    extractionDirection = extractionDirection.reverse();
                }
            		
            	//Used for selecting original extraction({} from sequence) qualifiers in "extracted region" annotations. Regions are not removed from data
                List<SequenceAnnotation> originalExtractionAnnotations = new ArrayList<SequenceAnnotation>();
                // Earlier extraction records are read only for non-translations. A record is valid
                // only with a single interval inside the text held, so malformed records cannot
                // feed coordinate arithmetic.
                if(!isTranslation){//We currently don't support having extraction annotations for translations
                    for(SequenceAnnotation annotation : extractedRegionAnnotationsOnOriginalSequence) {
                        List<SequenceAnnotationInterval> annoIntervals = annotation.getIntervals();
                        boolean isValidExtractionAnnotation = (annoIntervals.size() == 1 &&
                                annoIntervals.get(0).getMinimumIndex() >= 1 &&
                                annoIntervals.get(0).getMaximumIndex() <= sequence.length());
                        if(isValidExtractionAnnotation) {
                        	originalExtractionAnnotations.add(annotation);//Only want gapped annotations
                        }else if(!TESTING_INVALID_INTERVALS){
                            // Fires only with assertions enabled and TESTING_INVALID_INTERVALS
                            // false; otherwise the record is skipped silently.
                            assert false : "Found invalid sequence extraction annotation. This should only happen " +
                                    "when dealing with sequences created prior to 3.5. " +
                                    "Sequence length=" + sequence.length() + " Annotation intervals=" + Arrays.toString(annoIntervals.toArray());
                        }
                    }
                }
                // Result position where this piece will begin, counted before its text is added.
                int extractionResultStart = extractedCharSequenceTotalLength;
                // Receives the 1-based gapped bounds with the possibly flipped direction. The
                // sequence length is passed only for circular sources, so recorded source
                // coordinates can be wrapped back into 1..L.
                List<SequenceAnnotation> extractionAnnotationsToAddForThisInterval = createExtractionAnnotations(
                            new SequenceAnnotationInterval(minIndexToExtract + 1, maxIndexToExtract + 1, extractionDirection),
                            originalExtractionAnnotations, sequenceGaps, extractionResultStart, sequenceName, isTranslation, isCircular ? sequenceLength : 0);
                extractedCharSequence.add(sequenceText);
                extractedCharSequenceTotalLength += sequenceText.length();
                // residuesOnly skips remapping source annotations, but extracted-region
                // annotations for the piece are still added below.
                if(!extractionOptions.residuesOnly) {
                    Annotations:
                    for(SequenceAnnotation _annotation : annotationsOnOriginalSequence){
                        SequenceAnnotation annotation = _annotation;
                        String type = annotation.getType();

                        // Earlier extraction records are handled by createExtractionAnnotations,
                        // not remapped like ordinary features.
                        if(type.equals("extracted region")){
                            continue;
                        }

                        // Translations drop restriction sites and any intervals of one residue or
                        // less. An annotation made only of such intervals is dropped.
                        if(isTranslation) {
                            if(type.equals("restriction site")){
                                continue;
                            }
                            annotation = removePointIntervals(annotation);
                            if(annotation == null) {
                                continue;//weird annotation full of point intervals
                            }
                        }

                        // When an earlier piece already produced this annotation, its intervals
                        // are appended to the same result annotation.
                        AnnotationAdjustment annotationAdjustment = annotationMapping.get(annotation);
                        SequenceAnnotation newAnnotation;
                        boolean annotationAlreadyExists = true;
                        if(annotationAdjustment == null) {
                            newAnnotation = new SequenceAnnotation(annotation.getName(), type);
                            annotationAdjustment = new AnnotationAdjustment(newAnnotation);
                            annotationAlreadyExists = false;
                        }
                        else {
                            newAnnotation = annotationAdjustment.newAnnotation;
                        }
                        int intervalCount = 0;

                        List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();

                        // On circular sources an annotation interval can meet the extraction in
                        // more than one copy, so it is split first into one clipped interval per
                        // overlapping copy.
                        if(isCircular) {
                            annotationIntervals = splitIntervalsToHandleIntervalsIntersectingTheExtractionTwice(sequenceLength, minIndexToExtract, maxIndexToExtract, annotationIntervals);
                        }

                        for (int annotationIntervalIndex = 0; annotationIntervalIndex < annotationIntervals.size(); annotationIntervalIndex++) {
                            SequenceAnnotationInterval annotationInterval = annotationIntervals.get(annotationIntervalIndex);
                            int minIndex = annotationInterval.getMinimumIndex()-1;
                            int maxIndex = annotationInterval.getMaximumIndex()-1;
                            boolean truncateMin = annotationInterval.isTruncatedAtMinimumIndex();
                            boolean truncateMax = annotationInterval.isTruncatedAtMaximumIndex();

                            // Inner junctions between pieces always allow clipping, so features
                            // spanning a junction survive. Outer ends are clipped only if the
                            // option is set. Reverse complementing swaps which end is which; for
                            // example, a forward first piece of two may clip only its maximum, and
                            // a forward second piece only its minimum.
                            boolean truncateMinIndexIfNecessary = extractionOptions.truncateAnnotationsIfNecessary;
                            boolean truncateMaxIndexIfNecessary = extractionOptions.truncateAnnotationsIfNecessary;
                            if(!isFirstExtractionInterval) {
                                if (doReverseComplementThisInterval) {
                                    truncateMaxIndexIfNecessary = true;
                                } else {
                                    truncateMinIndexIfNecessary = true;
                                }
                            }
                            if(!isLastExtractionInterval) {
                                if (doReverseComplementThisInterval) {
                                    truncateMinIndexIfNecessary = true;
                                } else {
                                    truncateMaxIndexIfNecessary = true;
                                }
                            }

                            // Primers and restriction sites must lie wholly inside and not already
                            // be truncated. If any interval of one fails, the whole annotation is
                            // abandoned for this piece. Other types always enter, and are clipped
                            // only where allowed, so an end that may not be clipped keeps its
                            // out-of-range position.
                            if(survivesTruncation(type) || (minIndex >= minIndexToExtract && maxIndex <= maxIndexToExtract && !truncateMin && !truncateMax)) {
                                if(truncateMinIndexIfNecessary && minIndex < minIndexToExtract) {
                                    minIndex = minIndexToExtract;
                                    truncateMin = true;
                                }

                                if(truncateMaxIndexIfNecessary && maxIndex > maxIndexToExtract) {
                                    maxIndex = maxIndexToExtract;
                                    truncateMax = true;
                                }

                                // Kept in gapped source coordinates, before the circular shift,
                                // for the gap-only merge test below.
                                int originalClippedMinIndex = minIndex;
                                int originalClippedMaxIndex = maxIndex;//used to detect interruption by gaps

                                // Moves the interval into the copy of the circular text that lines
                                // up with the extraction window.
                                if(isCircular) {//move the extraction to the start - to be normalised later.
                                    while(minIndex < 0) {
                                        minIndex += sequenceLength;
                                        maxIndex += sequenceLength;
                                    }
                                    while(minIndex < minIndexToExtract && maxIndex < minIndexToExtract) {
                                        minIndex += sequenceLength;
                                        maxIndex += sequenceLength;
                                    }
                                }

                                // Intervals that miss this piece contribute nothing and are not
                                // counted toward intervalCount.
                                if(minIndex <= maxIndexToExtract && minIndexToExtract <= maxIndex){ // check if it overlaps
                                    // The start rounds forward over gaps and the end backward,
                                    // then both are made relative to the piece start. For example,
                                    // without gaps, 0-based 14..19 in a piece starting at 9
                                    // becomes 5..10, which is result 6..11 when it is the first
                                    // piece.
                                    minIndex = sequenceGaps.ungappedResidue0Based(minIndex, true);
                                    maxIndex = sequenceGaps.ungappedResidue0Based(maxIndex, false);
                                    final int annotationLength = maxIndex - minIndex;
                                    minIndex -= sequenceGaps.ungappedResidue0Based(minIndexToExtract, true);
                                    maxIndex = minIndex + annotationLength;
                                    intervalCount++;

                                    SequenceAnnotationInterval.Direction annotationDirection = annotationInterval.getDirection();
                                    // Mirrors positions within the gapless piece length and swaps
                                    // ends, truncation flags and direction. For example, in a
                                    // 20-residue piece, 5..10 becomes 9..14.
                                    if(doReverseComplementThisInterval){
                                        final int extractionLength = sequenceGaps.ungappedResidue0Based(maxIndexToExtract, false) - sequenceGaps.ungappedResidue0Based(minIndexToExtract, true) + 1;
                                        minIndex = extractionLength - 1 - minIndex;
                                        maxIndex = extractionLength - 1 - maxIndex;
                                        int tmp = minIndex;
                                        minIndex = maxIndex;
                                        maxIndex = tmp;
                                        boolean tmpPast = truncateMin;
                                        truncateMin = truncateMax;
                                        truncateMax = tmpPast;
                                        annotationDirection = annotationDirection.reverse();
                                    }
                                    minIndex += upto;
                                    maxIndex += upto;
                                    // Converts nucleotide positions to codon positions, flagging
                                    // ends that cut a codon and trimming partial codons when more
                                    // than one codon remains. For example, 0-based 4..10 gives
                                    // codons 1..3; both ends are mid-codon, so the result is codon
                                    // 2, the only codon (nucleotides 6..8) fully covered.
                                    if(isTranslation) {
                                        boolean minStartsMidCodon = minIndex % 3 != 0;
                                        truncateMin |= minStartsMidCodon;

                                        // Java division truncates toward zero, so subtracting 2
                                        // first gives floor division for negatives: -1 gives -1
                                        // and -4 gives -2.
                                        if(minIndex < 0) {
                                            minIndex = (minIndex-2)/3;
                                        } else {
                                            minIndex /= 3;
                                        }

                                        boolean maxEndsMidCodon = (maxIndex+1) % 3 != 0;
                                        truncateMax |= maxEndsMidCodon;
                                        if(maxIndex < 0) {
                                            minIndex = (maxIndex-2)/3;
                                        } else {
                                            maxIndex /= 3;
                                        }
                                        if(minStartsMidCodon && maxIndex != minIndex) {
                                            minIndex++;
                                        }
                                        if(maxEndsMidCodon && maxIndex != minIndex) {
                                            maxIndex--;
                                        }
                                    }
                                    // A new source interval is starting, so the previous run is
                                    // put into reading order before tracking restarts.
                                    if(annotationAdjustment.originalIntervalIndexOfMostRecentlyAddedInterval != annotationIntervalIndex) {
                                        annotationAdjustment.possiblyReverseOrderOfCurrentNewIntervals(reverseComplementingAllIntervalsSoFar && !isCircular);
                                        annotationAdjustment.firstNewIntervalIndexOfCurrentOriginalInterval = annotationIntervalIndex;
                                    }
                                    // Uses the requested direction, not the one possibly flipped
                                    // above, so consecutive pieces are compared on what the caller
                                    // asked for.
                                    boolean thisIntervalExtractionDirectedLeft = intervalToExtract.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                                    SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(minIndex+1, maxIndex+1, annotationDirection, truncateMin, truncateMax);
                                    // Two consecutive pieces of the same source interval,
                                    // extracted the same way, become one interval when only gaps
                                    // separate them in the source. With gaps removed, those pieces
                                    // are adjacent in the result.
                                    if(annotationAdjustment.originalIntervalIndexOfMostRecentlyAddedInterval == annotationIntervalIndex &&
                                         annotationAdjustment.mostRecentlyAddedIntervalExtractionDirectedLeft == thisIntervalExtractionDirectedLeft){//this interval is contiguous with the previous
                                            SequenceAnnotationInterval previousIntervalAdded = newAnnotation.getIntervals().get(newAnnotation.getIntervals().size()-1);
                                            if(previousIntervalAdded.getDirection() == annotationDirection && previousIntervalAdded.getLength() > 0 && newInterval.getLength() > 0){//neither can be reversed intervals with no length this can occur if the annotation has been truncated on one side only.
                                                // Forward case: the earlier piece ends before this
                                                // one starts, and the source between them is all
                                                // gaps, so the previous interval is replaced by one
                                                // stretching to this piece's end.
                                                if(!thisIntervalExtractionDirectedLeft && annotationAdjustment.originalClippedMaxIndexOfMostRecentlyAddedInterval >= 0 &&
                                                        originalClippedMinIndex <= sequenceLength-1 && annotationAdjustment.originalClippedMaxIndexOfMostRecentlyAddedInterval < originalClippedMinIndex &&
                                                        CharSequenceUtilities.isAllGaps(sequence.subSequence(annotationAdjustment.originalClippedMaxIndexOfMostRecentlyAddedInterval+1, originalClippedMinIndex))) {
                                                    newInterval = new SequenceAnnotationInterval(previousIntervalAdded.getMinimumIndex(), maxIndex+1, annotationDirection, previousIntervalAdded.isTruncatedAtMinimumIndex(), truncateMax);
                                                    originalClippedMinIndex = annotationAdjustment.originalClippedMinIndexOfMostRecentlyAddedInterval;
                                                    newAnnotation.removeInterval(previousIntervalAdded);
                                                }else if(thisIntervalExtractionDirectedLeft && originalClippedMaxIndex >= 0 && annotationAdjustment.originalClippedMinIndexOfMostRecentlyAddedInterval <= sequenceLength-1 &&
                                                           originalClippedMaxIndex < annotationAdjustment.originalClippedMinIndexOfMostRecentlyAddedInterval && 
                                                           CharSequenceUtilities.isAllGaps(sequence.subSequence(originalClippedMaxIndex+1, annotationAdjustment.originalClippedMinIndexOfMostRecentlyAddedInterval))) {
                                                    // Leftward case: this piece lies before the earlier
                                                    // one in the source, so the gap test runs between
                                                    // this piece's end and the earlier piece's start.
                                                    newInterval = new SequenceAnnotationInterval(previousIntervalAdded.getMinimumIndex(), maxIndex+1, annotationDirection, previousIntervalAdded.isTruncatedAtMinimumIndex(), truncateMax);
                                                    originalClippedMaxIndex = annotationAdjustment.originalClippedMaxIndexOfMostRecentlyAddedInterval;
                                                    newAnnotation.removeInterval(previousIntervalAdded);
                                                }
                                            }
                                    }
                                    // Records this interval's details so the next piece can test
                                    // for a merge or a change of source interval.
                                    newAnnotation.addInterval(newInterval);
                                    annotationAdjustment.originalIntervalIndexOfMostRecentlyAddedInterval = annotationIntervalIndex;
                                    annotationAdjustment.originalClippedMinIndexOfMostRecentlyAddedInterval = originalClippedMinIndex;
                                    annotationAdjustment.originalClippedMaxIndexOfMostRecentlyAddedInterval = originalClippedMaxIndex;
                                    annotationAdjustment.mostRecentlyAddedIntervalExtractionDirectedLeft = thisIntervalExtractionDirectedLeft;
                                    annotationAdjustment.mostRecentlyAddedIntervalOriginallyDirectedLeft = annotationInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                                }
                            } else {
                                //an annotation that can't be truncated doesn't fit this extraction, so drop the whole annotation
                                continue Annotations;
                            }
                        }
                        // Qualifiers and name are attached once, from the first piece where the
                        // annotation landed. When that piece was complemented, a reversed copy
                        // supplies them.
                        if((!annotationAlreadyExists) && intervalCount > 0) {
                            SequenceAnnotation annotationToGetQualifiersFrom = annotation;
                            if(doReverseComplementThisInterval) {
                                annotationToGetQualifiersFrom = annotationToGetQualifiersFrom.reverse(0, SequenceUtilities.getAlphabet(sourceDocument));
                            }
                            newAnnotation.addQualifiers(annotationToGetQualifiersFrom.getQualifiers());
                            newAnnotation.setName(annotationToGetQualifiersFrom.getName());

                            annotationsToAdd.add(newAnnotation);
                            annotationMapping.put(annotation, annotationAdjustment);
                        }

                    }

                }
                // Advances by the residues actually added, after gap removal, and before any
                // translation.
                upto += sequenceText.length();

                extractionAnnotationsToAdd.addAll(extractionAnnotationsToAddForThisInterval);
            }
        }

        // Final reordering for runs still open after the last piece.
        for(AnnotationAdjustment annotationAdjustment : annotationMapping.values()) {
            annotationAdjustment.possiblyReverseOrderOfCurrentNewIntervals(reverseComplementingAllIntervalsSoFar);
        }

        // Translation happens after concatenation, so a codon may draw bases from two adjacent
        // pieces.
        CharSequence result = CharSequenceUtilities.concatenate(extractedCharSequence);
        if(geneticCode != null){
            result = SequenceUtilities.asTranslation(result, geneticCode);
        }

        // Looks only at the first requested interval and compares it with the source length,
        // before clamping or circular normalisation.
        boolean isEntireSequenceExtracted = extractionOptions.intervals.get(0).getFrom() == 1 && extractionOptions.intervals.get(0).getTo() == sequenceLength;
        String extractionName;
        if(extractionOptions.overrideName != null) {
            extractionName = extractionOptions.overrideName;
        }
        else {
            // When a single transferred annotation spans exactly the result's length, its name
            // goes into the extraction name. With several matches, the last one wins.
            String annotationName = null;//this is used if a single annotation is extracted

            if(!isEntireSequenceExtracted) {
                for(SequenceAnnotation anno : annotationsToAdd) {
                    int annoLength = 0;
                    for(SequenceAnnotationInterval interval : anno.getIntervals()){
                        annoLength += Math.max(interval.getTo(), interval.getFrom()) - Math.min(interval.getTo(), interval.getFrom())+1;
                    }
                    if(annoLength == result.length()){
                        annotationName = anno.getName();
                    }
                }
            }
            String extractionType;
            // Precedence is reversed, then translation, then plain extraction.
            if(reverseComplementingAllIntervalsSoFar) {
                extractionType = REVERSED_NAME_SUFFIX;
            }
            else if(geneticCode != null) {
                extractionType = "translation";
            }
            else{
                extractionType = "extraction";
            }

            // An untranslated, uncomplemented whole-sequence extraction keeps the plain source
            // name.
            boolean appendType = geneticCode != null || reverseComplementingAllIntervalsSoFar || !isEntireSequenceExtracted;
            extractionName = getExtractionName(extractionType, annotationName, sequenceName, appendType);

            // Partial extractions are given a name that does not clash with existing documents.
            if(!isEntireSequenceExtracted){
                extractionName = DocumentUtilities.getUniqueNameForDocument(extractionName.toString());
            }
        }

        // The document is created unnamed and named immediately afterwards.
        DefaultSequenceDocument resultDocument = getResultDocument(sourceDocument, extractionOptions, geneticCode, isCircular, sequence, sequenceLength, description, result);
        resultDocument.setName(extractionName);

        // Transferred annotations are added before extracted-region annotations.
        for (SequenceAnnotation sequenceAnnotation : annotationsToAdd) {
            resultDocument.addSequenceAnnotation(sequenceAnnotation);
        }

        for (SequenceAnnotation sequenceAnnotation : extractionAnnotationsToAdd) {
            resultDocument.addSequenceAnnotation(sequenceAnnotation);
        }

        // Runs after all annotations are added, because it rebuilds the annotation list to replace
        // origin markers.
        addOriginAnnotation(sourceDocument, resultDocument, extractionOptions);
        copyDocumentFields(sourceDocument, resultDocument, geneticCode != null);
        
        return resultDocument;
    }

    // Returns null whenever the general path is needed, which happens when a default document is
    // forced, the source is not an ImmutableSequence, a translation is requested, or there is not
    // exactly one interval.
    private static ImmutableSequence extractImmutableSequenceIfPossible(SequenceDocument sourceDocument, ExtractionOptions extractionOptions) {
        if(extractionOptions.mustGenerateDefaultSequenceDocument) {
            return null;
        }
        if(!(sourceDocument instanceof ImmutableSequence)) {
            return null;
        }
        if(extractionOptions.geneticCode != null) {
            return null;
        }
        if(extractionOptions.intervals.size() != 1) {
            return null;
        }
        SequenceAnnotationInterval interval = extractionOptions.intervals.get(0);
        // A leftward interval needs the general path when complementing is allowed, and always for
        // amino acid sources.
        if(interval.getDirection().isDirectedLeft() && (extractionOptions.allowReverseComplement || sourceDocument instanceof AminoAcidSequenceDocument)) {
            return null;//in general you can reverse complement this, so return null.  However since all amino acid documents are immutable it does not matter
        }
        ImmutableSequence sequence = (ImmutableSequence)sourceDocument;
        if(!extractionOptions.residuesOnly) {
            // With annotations kept, the shortcut is taken only when the interval starts at or
            // before the first residue and ends at or after the last. Then every residue survives
            // and no annotation needs remapping.
            if(interval.getMinimumIndex()-1 > sequence.getLeadingGapsLength() || interval.getMaximumIndex()-1 < sequence.getTrailingGapsStartIndex()-1) {
                return null;//can't do a simple sub-sequence if there are annotations we need to adjust
            }
        }
        // subSequence takes a 0-based start and an exclusive end, so the 1-based maximum serves as
        // the end unchanged.
        sequence = (ImmutableSequence) sequence.subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());
        if(extractionOptions.removeGaps){
            sequence = sequence.removeGaps();
        }
        if(extractionOptions.overrideName != null) {
            sequence = sequence.createCopyWithNewName(extractionOptions.overrideName);
        }
        return sequence;
    }

    // True for feature types that may be clipped at extraction edges. Primers and restriction
    // sites must be kept whole or dropped.
    private static boolean survivesTruncation(String type) {
        return !type.equals("primer_bind") && !type.equals("primer_bind_reverse") && !type.equals("restriction site");
    }

    // A protein result is used for protein sources and translations. A plain nucleotide result is
    // used when there are no intervals or no chromatogram. Otherwise a chromatogram result is
    // built from per-piece partial graphs and validated with checkChromatogramValidity.
    private static DefaultSequenceDocument getResultDocument(SequenceDocument sourceDocument, ExtractionOptions extractionOptions, GeneticCode geneticCode, boolean circular, CharSequence sequence, int sequenceLength, String description, CharSequence result) {
        DefaultSequenceDocument resultDocument;
        if(sourceDocument instanceof AminoAcidSequenceDocument || geneticCode != null) {
            resultDocument = new DefaultAminoAcidSequence("", description, result, null);
        }else if(extractionOptions.intervals.size() < 1 || !(sourceDocument instanceof NucleotideGraphSequenceDocument)) {
            resultDocument = new DefaultNucleotideSequence("", description, result, null);
        }
        else {
            NucleotideGraph nucleotideGraph = createNucleotideGraphForExtraction(sourceDocument, extractionOptions, circular, sequence, sequenceLength);
            DefaultNucleotideGraphSequence graph = new DefaultNucleotideGraphSequence("", description, result, null, nucleotideGraph);
            DefaultNucleotideGraphSequence.checkChromatogramValidity(graph);
            resultDocument = graph;
        }
        return resultDocument;
    }

	// Maps each requested interval onto 1..L pieces of the source graph. For L=100, a forward
	// circular 90..110 gives pieces 90..100 and then 1..10. Leftward intervals with complementing
	// walk the copies from highest to lowest, so pieces follow reading order. Non-circular
	// intervals are just clipped to 1..L.
	private static NucleotideGraph createNucleotideGraphForExtraction(SequenceDocument sourceDocument, ExtractionOptions extractionOptions, boolean circular, CharSequence sequence, int sequenceLength) {
		List<NucleotideGraph> graphs = new ArrayList<NucleotideGraph>();
		List<SequenceAnnotationInterval> intervalsToExtractFromGraph = new ArrayList<SequenceAnnotationInterval>();
		for (SequenceAnnotationInterval interval : extractionOptions.intervals) {
		    if(circular) {
		        boolean inForwardDirection = !interval.getDirection().isDirectedLeft() || !extractionOptions.allowReverseComplement;
		        // Searching one copy below and one above the interval's own copies ensures every
		        // copy it touches is visited.
		        int roundCircleMin = interval.getMinimumIndex() / sequenceLength - 1;
		        int roundCircleMax = interval.getMaximumIndex() / sequenceLength + 1;
		        int roundCircleFrom = inForwardDirection ? roundCircleMin : roundCircleMax;
		        int roundCircleDirection = inForwardDirection ? 1 : -1;

		        for (int i = roundCircleFrom; roundCircleMin <= i && i <= roundCircleMax; i += roundCircleDirection) {
		            int circleMin = i * sequenceLength + 1;
		            int circleMax = circleMin + sequenceLength - 1;

		            SequenceAnnotationInterval truncatedInterval = truncateIntervalToRange(circleMin, circleMax, interval);
		            if(truncatedInterval != null) {
		                // Shifts each clipped piece back into 1..L coordinates of the single
		                // source graph.
		                intervalsToExtractFromGraph.add(truncatedInterval.offsetBy( -(circleMin - 1)) );
		            }
		        }
		    }
		    else {
		        SequenceAnnotationInterval truncatedInterval = truncateIntervalToRange(1, sequenceLength, interval);
		        if(truncatedInterval != null) {
		            intervalsToExtractFromGraph.add(truncatedInterval);
		        }
		    }
		}
		for (SequenceAnnotationInterval interval : intervalsToExtractFromGraph) {
		    PartialNucleotideGraph partialGraph = new PartialNucleotideGraph(sequence, (NucleotideGraph) sourceDocument, interval, extractionOptions.allowReverseComplement, extractionOptions.removeGaps);
		    graphs.add(partialGraph);
		}
		NucleotideGraph nucleotideGraph;
		// A single piece is used directly instead of wrapping it in a concatenation.
		if(graphs.size() == 1) {
		    nucleotideGraph = graphs.get(0);
		}
		else {
		    nucleotideGraph = new ConcatenatedNucleotideGraph(graphs);
		}
		return nucleotideGraph;
	}

    // Clips an interval to a 1-based range and keeps its direction but not its truncation flags.
    // It returns null when nothing overlaps; for example, 90..110 clipped to 1..100 gives 90..100,
    // and to 101..200 gives 101..110.
    private static SequenceAnnotationInterval truncateIntervalToRange(int truncateToMin, int truncateToMax, SequenceAnnotationInterval interval) {
        int min = interval.getMinimumIndex();
        int max = interval.getMaximumIndex();
        if(min < truncateToMin) {
            min = truncateToMin;
        }
        if(max > truncateToMax) {
            max = truncateToMax;
        }
        if(min > max) {
            return null;
        }
        return new SequenceAnnotationInterval(min, max, interval.getDirection());
    }

    private static SequenceAnnotation removePointIntervals(SequenceAnnotation annotation) {
        // Works on a copy, and iterates over a copy of the interval list, so removal neither
        // touches the source nor disturbs the loop.
        annotation = new SequenceAnnotation(annotation);
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals())) {
            if(interval.getLength() <= 1) {
                annotation.removeInterval(interval);
            }
        }
        return annotation.getIntervals().isEmpty() ? null : annotation;
    }

    private static void addOriginAnnotation(SequenceDocument originalDocument, EditableSequenceDocument extractedDocument, ExtractionOptions options) {
        // Only circular sources get an origin marker.
        if(!originalDocument.isCircular()) {
            return;
        }

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(extractedDocument.getSequenceAnnotations());
        // Existing origin markers are stripped from the working list. If no new marker is
        // computed, the early return leaves the document's annotations, old markers included,
        // unchanged.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(extractedDocument, "origin"));

        SequenceAnnotation originAnnotation = getOriginAnnotation(originalDocument, options);
        if(originAnnotation == null) {
            return;
        }
        annotations.add(originAnnotation);
        extractedDocument.setAnnotations(annotations);
    }

    // Marks the point in the result where the source origin falls, using the first requested
    // interval whose maximum passes the source length. For L=100 and intervals 50..60 then
    // 95..105, the first adds 11 residues and the second has 6 before the origin, so the marker
    // sits after result residue 17.
    private static SequenceAnnotation getOriginAnnotation(SequenceDocument document, ExtractionOptions options) {
        if(!document.isCircular()) {
            return null;
        }

        int resultLength = 0;
        for(SequenceAnnotationInterval interval : options.intervals) {
            if(overlapsOrigin(interval, document.getSequenceLength())) {
                int baseBeforeOriginInThisInterval = document.getSequenceLength() - interval.getMinimumIndex() + 1;
                int baseBeforeOriginInExtractedSequence = resultLength + baseBeforeOriginInThisInterval;
                SequenceAnnotationInterval originInterval = getZeroLengthIntervalStartingAfter(baseBeforeOriginInExtractedSequence);
                return new SequenceAnnotation("origin", "origin", originInterval);
            }
            // Adds the requested length, not the gapless length actually extracted.
            resultLength += interval.getLength();
        }
        return null;
    }

    private static SequenceAnnotationInterval getZeroLengthIntervalStartingAfter(int index) {
        // A from greater than to by one encodes a zero-length point between index and index+1.
        return new SequenceAnnotationInterval(index+1, index, SequenceAnnotationInterval.Direction.leftToRight);
    }

    private static boolean overlapsOrigin(SequenceAnnotationInterval interval, int length) {
        // Only intervals extending past the end are treated as crossing; the origin check ignores
        // starts below 1.
        return interval.getMaximumIndex() > length;
    }

    // For one circular extraction window, tries each annotation interval shifted by -2 to +2
    // sequence lengths. Each overlapping copy is clipped to the window and flagged truncated where
    // clipped. For L=100 and window 90..209 (0-based), an interval at 95..99 yields copies at
    // 95..99 and 195..199.
    private static List<SequenceAnnotationInterval> splitIntervalsToHandleIntervalsIntersectingTheExtractionTwice(int sequenceLength, int minIndexToExtract, int maxIndexToExtract, List<SequenceAnnotationInterval> annotationIntervals) {
        List<SequenceAnnotationInterval> results = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval annotationInterval : annotationIntervals) {
            int intervalMinIndex = annotationInterval.getMinimumIndex()-1;
            int intervalMaxIndex = annotationInterval.getMaximumIndex()-1;
            // Normalises starts below zero so the shifted copies cover the window.
            while(intervalMinIndex < 0) {
                intervalMinIndex += sequenceLength;
                intervalMaxIndex += sequenceLength;
            }
            List<Integer> intersectingIndices = new ArrayList<Integer>();
            for(int i=-2; i < 3; i++){
                int minIndex = intervalMinIndex + sequenceLength * i;
                int maxIndex = intervalMaxIndex + sequenceLength * i;

                if(minIndex <= maxIndexToExtract && minIndexToExtract <= maxIndex){ // check if it overlaps
                    intersectingIndices.add(i);
                }
            }
            // An interval with no overlapping copy is passed through unchanged, and the overlap
            // check in extract later discards it.
            if(intersectingIndices.size() < 1) {
                results.add(annotationInterval);
                continue;
            }

            // Forward intervals list copies from the highest shift down; leftward ones list them
            // from the lowest up.
            if(!annotationInterval.getDirection().isDirectedLeft()) {
                Collections.reverse(intersectingIndices);
            }

            for (Integer index : intersectingIndices) {
                int minIndex = intervalMinIndex + sequenceLength * index;
                int maxIndex = intervalMaxIndex + sequenceLength * index;
                boolean beginsBeforeMinimumIndex = annotationInterval.isTruncatedAtMinimumIndex();
                boolean endsAfterMaximumIndex = annotationInterval.isTruncatedAtMaximumIndex();
                if(minIndex < minIndexToExtract) {
                    minIndex = minIndexToExtract;
                    beginsBeforeMinimumIndex = true;
                }
                if(maxIndex > maxIndexToExtract) {
                    maxIndex = maxIndexToExtract;
                    endsAfterMaximumIndex = true;
                }
                // Converts back to 1-based, keeping the original direction.
                results.add(new SequenceAnnotationInterval(minIndex + 1, maxIndex + 1, annotationInterval.getDirection(), beginsBeforeMinimumIndex, endsAfterMaximumIndex));
            }
        }
        return results;
    }

    // Joins the parts with fixed separators. For example, "seq", "gene", "extraction" and true
    // give "seq - gene extraction", and with no annotation and false just "seq".
    public static String getExtractionName(String extractionType, String annotationName, String sequenceName, boolean appendExtractionType) {
        String extractionName;
        extractionName = sequenceName;
        if(annotationName != null) {
            extractionName += " - " + annotationName;
        }
        if (appendExtractionType) {
            extractionName += " " + extractionType;
        }
        return extractionName;
    }

    // Builds extracted-region annotations for one piece. The piece is split wherever an earlier
    // extraction record starts or ends, and at the origin when circular. For each sub-piece it
    // works out where it lands in the result and where its residues sit on the source. Source
    // coordinates are chained through an earlier record's interval when one covers the sub-piece.
    private static List<SequenceAnnotation> createExtractionAnnotations(SequenceAnnotationInterval intervalToExtract,
                                                                        List<SequenceAnnotation> originalExtractionAnnotations,
                                                                        Gaps sequenceGaps,
                                                                        int offsetExtractionAnnotationInterval,
                                                                        String sequenceName, boolean translation,
                                                                        int sequenceLengthIfCircular) {
        int extractionRangeStart = intervalToExtract.getMinimumIndex();
        int extractionRangeTo = intervalToExtract.getMaximumIndex();

        // Split points are found in gapped coordinates, before the range is converted to gapless
        // positions.
        List<Integer> extractionPositions = buildExtractionSplitPositions(extractionRangeStart, extractionRangeTo, originalExtractionAnnotations, sequenceLengthIfCircular);

        extractionRangeStart = sequenceGaps.ungappedResidue(extractionRangeStart, true);
        extractionRangeTo = sequenceGaps.ungappedResidue(extractionRangeTo, false);

        List<SequenceAnnotation> extractionAnnotationsToAddForThisInterval = new ArrayList<SequenceAnnotation>();
        // Consecutive split points p and q give the sub-piece p..q-1.
        for (int i = 0; i < extractionPositions.size()-1; i++) {
            int subIntervalMinIndex = extractionPositions.get(i);
            int subIntervalMaxIndex = extractionPositions.get(i + 1) - 1;

            SequenceAnnotation originalExtractionAnnotation = getOriginalExtractionAnnotation(originalExtractionAnnotations, subIntervalMinIndex, subIntervalMaxIndex);

            int subIntervalGaplessMinIndex = sequenceGaps.ungappedResidue(subIntervalMinIndex, true);
            int subIntervalGaplessMaxIndex = sequenceGaps.ungappedResidue(subIntervalMaxIndex, false);
            // A sub-piece made only of gaps maps to an empty range and produces no annotation.
            if (subIntervalGaplessMaxIndex < subIntervalGaplessMinIndex) {
                continue;
            }

            // Leftward pieces were complemented, so offsets are measured from the far end. For
            // example, with a gapless range 11..30 going leftward, sub-piece 21..30 starts at
            // offset 0 and ends at 9.
            int startExtraction = subIntervalGaplessMinIndex - extractionRangeStart;
            if (intervalToExtract.getDirection().isDirectedLeft()) {
                startExtraction = extractionRangeTo - subIntervalGaplessMaxIndex;
            }
            int endExtraction = startExtraction + subIntervalGaplessMaxIndex - subIntervalGaplessMinIndex;
            startExtraction += offsetExtractionAnnotationInterval;
            endExtraction +=offsetExtractionAnnotationInterval;

            // Converts to codon coordinates. For example, nucleotide offsets 6..17 give codons
            // 2..5.
            if(translation) {
                int difference = endExtraction-startExtraction;
                startExtraction/=3;
                endExtraction = startExtraction + (difference+1)/3 - 1;
            }

            String nameToUseForExtraction = sequenceName;


            SequenceAnnotationInterval.Direction newQualifierDirection = intervalToExtract.getDirection();
            // Source coordinates are always gapless, even when the result keeps gaps.
            int newQualifierMinIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true);
            int newQualifierMaxIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMaxIndex, false);

            // Wraps positions in the repeated circular text back into 1..L; for L=100, 105 becomes
            // 5.
            if(sequenceLengthIfCircular > 0) {
                newQualifierMinIndex = ((newQualifierMinIndex - 1) % sequenceLengthIfCircular) + 1;
                newQualifierMaxIndex = ((newQualifierMaxIndex - 1) % sequenceLengthIfCircular) + 1;
            }

            int originalCircularSequenceLength = sequenceLengthIfCircular;
            if(originalExtractionAnnotation != null){
                //If we already have a qualifier annotation (i.e. from a previous extraction...)
                //We now need to work out where the each residue is on the original source sequence

                SequenceAnnotationInterval originalInterval = originalExtractionAnnotation.getIntervals().get(0);
                // The earlier record's own span on this sequence, in gapless coordinates, used to
                // find how far the sub-piece sits from each end.
                int originalIntervalMinIndex = originalInterval.getMinimumIndex();
                int originalIntervalMaxIndex = originalInterval.getMaximumIndex();
                originalIntervalMinIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(originalIntervalMinIndex, true);
                originalIntervalMaxIndex = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(originalIntervalMaxIndex, false);

                String originalQualifier = originalExtractionAnnotation.getQualifierValue("Extracted interval");
                try {
                    int originalIntervalLengthWithGapsRemoved = originalIntervalMaxIndex -  originalIntervalMinIndex + 1;
                    SequenceAnnotationInterval originalQualifierInterval = new SequenceAnnotationInterval(originalQualifier);

                    // If the recorded interval's length disagrees with the residues it now covers,
                    // it is resized to fit. It is anchored at its maximum for leftward extraction
                    // and at its minimum otherwise.
                    if (originalQualifierInterval.getLength() != originalIntervalLengthWithGapsRemoved) {
                        if (!TESTING_INVALID_INTERVALS) {
                            System.out.println("originalQualifierInterval=" + originalQualifierInterval.getLength() + "  originalIntervalLengthWithGapsRemoved=" + originalIntervalLengthWithGapsRemoved);
                            assert false;
                        }
                        int min = originalQualifierInterval.getMinimumIndex();
                        int max = originalQualifierInterval.getMaximumIndex();
                        if (intervalToExtract.getDirection().isDirectedLeft()) {
                            originalQualifierInterval = new SequenceAnnotationInterval(max - originalIntervalLengthWithGapsRemoved + 1, max);
                        } else {
                            originalQualifierInterval = new SequenceAnnotationInterval(min, min + originalIntervalLengthWithGapsRemoved - 1);
                        }
                    }

                    int leftEndAdjustment = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true) - originalIntervalMinIndex;
                    int rightEndAdjustment = originalIntervalMaxIndex - sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMaxIndex, false);


                    // A sub-piece reaching outside the record that contains it aborts the
                    // extraction with RuntimeException.
                    if (leftEndAdjustment < 0 || rightEndAdjustment < 0) {
                        throw new RuntimeException("New extraction interval must be smaller than original extraction interval because it has been split up.");
                    }
                    // If the earlier extraction was leftward, its source runs backwards, so ends
                    // swap and direction flips. For example, record 200..250 with adjustments 3
                    // and 5 gives 205..247.
                    if (originalQualifierInterval.getDirection().isDirectedLeft()) {
                        newQualifierDirection = newQualifierDirection.reverse();
                        newQualifierMaxIndex = originalQualifierInterval.getMaximumIndex() - leftEndAdjustment;
                        newQualifierMinIndex = originalQualifierInterval.getMinimumIndex() + rightEndAdjustment;
                    } else {
                        newQualifierMinIndex = originalQualifierInterval.getMinimumIndex() + leftEndAdjustment;
                        newQualifierMaxIndex = originalQualifierInterval.getMaximumIndex() - rightEndAdjustment;
                    }
                    // The chained annotation names the earlier source, parsed out of the record's
                    // name.
                    nameToUseForExtraction = getPreviousExtractionName(originalExtractionAnnotation.getName());
                    try {
                        // A numeric length on the earlier record overrides this sequence's
                        // circular length, so wrapping refers to the first source. An empty or
                        // unparseable value is ignored.
                        String originalCircularLengthString = originalExtractionAnnotation.getQualifierValue("Original Circular Sequence Length");
                        if (originalCircularLengthString.length() > 0) {
                            originalCircularSequenceLength = Integer.parseInt(originalCircularLengthString);
                        }
                    } catch (NumberFormatException e) {
                        //Ignore
                    }
                } catch (NumberFormatException e) {
                    // If the recorded interval text cannot be parsed, the plain coordinates and
                    // name computed above are kept.
                    e.printStackTrace();
                }
            }
            // Together with the check below, annotations are skipped when they would only say that
            // the residues start at source residue 1 going forward from the start of a
            // non-circular, untranslated result.
            int gaplessStartExtraction = sequenceGaps.ungappedResidueEvenIfNotRemovingGaps(subIntervalMinIndex, true);

            //Only create this annotation if it doesn't simply start at the first residue in the forward direction
            if(originalCircularSequenceLength > 0 ||
                    translation ||
                    offsetExtractionAnnotationInterval != 0 ||
                    newQualifierMinIndex != 1 ||
                    gaplessStartExtraction != 1 ||
                    newQualifierDirection != SequenceAnnotationInterval.Direction.leftToRight)
            {
                // An inverted range, which can come from the adjustments above, produces no
                // annotation.
                if(newQualifierMinIndex <= newQualifierMaxIndex) {
                    SequenceAnnotation extractionAnnotation = SequenceExtractionUtilities.createExtractionAnnotation(new SequenceAnnotationInterval(newQualifierMinIndex, newQualifierMaxIndex, newQualifierDirection), translation, nameToUseForExtraction, startExtraction, endExtraction, originalCircularSequenceLength);
                    extractionAnnotationsToAddForThisInterval.add(extractionAnnotation);
                }
            }
        }
        return extractionAnnotationsToAddForThisInterval;
    }

    // Returns the first record whose first interval contains the gapped sub-range, or null when
    // none does.
    private static SequenceAnnotation getOriginalExtractionAnnotation(List<SequenceAnnotation> originalExtractionAnnotations, int minIndex, int maxIndex) {
        for (SequenceAnnotation annotation : originalExtractionAnnotations) {
            if(!annotation.getIntervals().isEmpty()) {
                SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
                if(minIndex >= interval.getMinimumIndex() && maxIndex <= interval.getMaximumIndex()){
                    return annotation;
                }
            }
        }
        return null;
    }

    // Always includes start and end+1. Adds each record's from and to+1 when strictly inside, and
    // the circular wrap point when the range crosses it, without duplicates, then sorts. For
    // example, range 1..50 with a record at 11..20 gives [1,11,21,51].
    private static List<Integer> buildExtractionSplitPositions(int extractionRangeStart, int extractionRangeTo, List<SequenceAnnotation> originalExtractionAnnotations, int sequenceLengthIfCircular) {
        List<Integer> splitPositions = new ArrayList<Integer>();
        splitPositions.add(extractionRangeStart);
        splitPositions.add(extractionRangeTo + 1);
        for (SequenceAnnotation annotation : originalExtractionAnnotations) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            if(intervals.size() > 0) {
                SequenceAnnotationInterval interval = intervals.get(0);
                int value = interval.getFrom();
                if(!splitPositions.contains(value) && value > extractionRangeStart && value <= extractionRangeTo) {
                    splitPositions.add(value);
                }
                value = interval.getTo()+1;
                if(!splitPositions.contains(value) && value > extractionRangeStart && value <= extractionRangeTo) {
                    splitPositions.add(value);
                }
            }
        }
        if((sequenceLengthIfCircular > 0) && ((extractionRangeStart < 1 && extractionRangeTo >= 1) || (extractionRangeStart <= sequenceLengthIfCircular && extractionRangeTo > sequenceLengthIfCircular))) {//the extraction wraps the origin
            if(!splitPositions.contains(sequenceLengthIfCircular+1)) {
                splitPositions.add(sequenceLengthIfCircular + 1);
            }
        }
        GeneralUtilities.sort(splitPositions);
        return splitPositions;
    }

    private static String getPreviousExtractionName(String description) {
        // Returns the text after " from ", for example "seq1" from "Extracted region from seq1".
        // It gives null when the marker is missing or at the very start.
        int index = description.indexOf(FROM_TEXT);
        if(index <= 0) {
            return null;
        }
        return description.substring(index + FROM_TEXT.length());
    }

    private static SequenceAnnotation createExtractionAnnotation(SequenceAnnotationInterval qualifierInterval, boolean translation,
                                                                 String sequenceName, int startExtractionResidue, int endExtractionResidue, int sequenceLengthIfCircular) {
        // Stored as text so it can be parsed back by the SequenceAnnotationInterval string
        // constructor in a later extraction.
        String qualifierIntervalText = qualifierInterval.toString(false);

        // The name ends with FROM_TEXT and the source name, which getPreviousExtractionName later
        // splits off.
        SequenceAnnotation extractionAnnotation = new SequenceAnnotation(
                    (translation ? "Translated" : "Extracted") + " region" + FROM_TEXT + sequenceName,
                    translation ? "translated region" : "extracted region");
        extractionAnnotation.addQualifier(translation ? "Translated interval" : "Extracted interval", qualifierIntervalText);

        // Converts the 0-based result offsets to 1-based positions on the new sequence.
        extractionAnnotation.addInterval(startExtractionResidue + 1, endExtractionResidue + 1);

        // Recording the circular length lets later extractions wrap source coordinates correctly.
        if(sequenceLengthIfCircular > 0) {
            extractionAnnotation.addQualifier("Original Circular Sequence Length", "" + sequenceLengthIfCircular);
        }

        return extractionAnnotation;
    }

    private static String reverse(String text) {
        // Reverses character order, so "abc" becomes "cba"; StringBuilder.reverse keeps surrogate
        // pairs together.
        return new StringBuilder(text).reverse().toString();
    }


}
