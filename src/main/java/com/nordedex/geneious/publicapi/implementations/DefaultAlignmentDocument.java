/*
 * Holds a multiple sequence alignment as an ordered list of wrapped rows. Each row is either an
 * AlignmentSequence or a plain sequence document. An AlignmentSequence pairs a gapless stored copy
 * with its gapped alignment string and an optional URN pointing back to a source document. Most
 * building constructors funnel into initialise, which copies each source sequence, checks that
 * stripping gaps from each aligned string gives back that copy (reverse complementing nucleotides
 * when that makes them match), and then creates the rows. toXML writes either an inline XML form
 * or, for large contents, a binary temporary file whose referenced URNs stay in the XML in row
 * order; fromXML reads either form back. Edits mark the document modified, which changes its
 * reported name, score and option fields.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A multiple sequence alignment
 *
 * @see DefaultNucleotideGraphSequence
 * @see DefaultAminoAcidSequence
 */
public class DefaultAlignmentDocument extends SequenceAlignmentDocument implements PluginDocument, XMLSerializableWithProgress {

    /**
     * Package-visible and not final, so code in the same package can turn binary output off; when
     * false, toXML always writes the sequences inline as XML whatever their size.
     */
    static boolean FILE_BINARY_SERIALIZATION_ENABLED = true;

    /**
     * These keys serve as field codes in getFieldValue and getDisplayableFields; the options and
     * score keys are also read from other alignments when copying one. The match regions key
     * doubles as its XML element name, and the literal "alignment_options" written in toXML has
     * the same text as the options key.
     */
    public static final String KEY_ALIGNMENT_OPTIONS = "alignment_options";
    public static final String KEY_ALIGNMENT_SCORE = "alignment_score";
    public static final String KEY_MATCH_REGIONS = "match_regions";

    /**
     * Rows in alignment order, mutated in place and never replaced; positions in this list are
     * what contigReferenceSequenceIndex, getSequence and the index-based setters refer to.
     */
    private final ArrayList<AlignmentSequenceWrapper> alignmentSequenceWrappers = new ArrayList<AlignmentSequenceWrapper>();
    private Date creationDate;
    private String name;
    /**
     * Set by updateSequenceAndAnnotations and restored by fromXML; while true, getName adds a
     * suffix, getScore returns null, and the options and match-region fields are prefixed with a
     * note.
     */
    private boolean modified = false;
    private Double alignmentScore;
    /**
     * Free end gaps default to on, so toXML writes the attribute only when they are off, and
     * fromXML reads the attribute's absence as true; isFreeEndGapAlignment also reports true for
     * any contig.
     */
    private boolean isContig = false, isFreeEndGapAlignment = true;
    private boolean isQueryCentricAlignment = false;
    /**
     * Attribute names and the literal "true"; readers compare with TRUE.equals, so a missing
     * attribute or any other text reads as false.
     */
    private static final String
        KEY_IS_CONTIG = "is_contig",
        TRUE = Boolean.TRUE.toString(),
        KEY_NO_FREE_END_GAPS = "no_free_end_gaps",
        KEY_IS_QUERY_CENTRIC = "query_centric"
    ;

    /**
     * -1 means no reference row; toXML omits the attribute for -1, fromXML restores -1 when it is
     * absent, and reorderSequences remaps the value when rows move.
     */
    private int contigReferenceSequenceIndex = -1;
    private SequenceDocument.Alphabet alphabet;
    /**
     * Null means the value is absent: it is neither written to XML nor offered as a displayable
     * field.
     */
    private String alignmentOptions, matchRegions;

    /**
     * Rows that are not AlignmentSequence instances always report false; an index outside the row
     * list throws from ArrayList.get.
     */
    public boolean isReferencedDocumentReversed(int index) {
        SequenceDocument internal = alignmentSequenceWrappers.get(index).getInternal();
        if(internal instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)internal;
            return alignmentSequence.isReferencedDocumentReversed();
        }
        return false;
    }

    /**
     * Leaves the row list empty and the alphabet, name and creation date unset until fromXML or
     * initialise assigns them.
     */
    public DefaultAlignmentDocument() {        
    }

    /**
    * Use this constructor to read from XML
    */
    DefaultAlignmentDocument(Element e, ProgressListener progressListener) throws XMLSerializationException {
        // fromXML resets every persisted field and reloads the rows, so nothing set earlier in
        // construction survives.
        fromXML(e, progressListener);
    }

      /**
     * Create a DefaultAlignmentDocument from already aligned sequences.
     * The sequence aligned versions of the sequences are assumed to be correct.  If name is null, the name is set to
     * a vague description such as "protein alignment".
     *
     * @param alignedSequences The aligned sequences, padded with gaps so they all have the same length
     * @param options  A description of how the alignment was generated.
     * @param score    A score giving some measure of the reliability of the alignment
     * @param name     Proposed name of this alignment document, or null
    */
   public DefaultAlignmentDocument(SequenceDocument[] alignedSequences, String options, Double score, String name)
   {
        // Rejected before the alphabet is read from element 0, which would otherwise fail on an
        // empty array.
        if(alignedSequences.length == 0) {
            throw new IllegalArgumentException("An alignment must contain at least 1 sequence");
        }
        // The alphabet is taken from the first sequence only; later sequences are not checked
        // against it.
        initializeFields(options, score, name, SequenceUtilities.getAlphabet(alignedSequences[0]));
        alignmentSequenceWrappers.ensureCapacity(alignedSequences.length);
        for (SequenceDocument alignedSequence : alignedSequences) {
            // addSequence stores a copy of each sequence and compares its length with row 0, so
            // rows of unequal length throw here.
            addSequence(alignedSequence);
        }
    }

    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences,
                                    AnnotatedPluginDocument[] referencedDocuments,
                                    CharSequence[] alignedSequenceCharacters,
                                    String alignmentOptions,
                                    Double alignmentScore,
                                    String proposedName)
    {
        // Each referenced document becomes a ReferencedSequence; a null array stays null, which
        // means no references at all rather than a list of null entries.
        this(unalignedSequences, referencedDocuments != null ? SequenceAlignmentDocument.ReferencedSequence.forSequenceDocuments(referencedDocuments) : null,
             alignedSequenceCharacters, alignmentOptions, alignmentScore, proposedName, ProgressListener.EMPTY);
    }

    /** 
     * Create a DefaultAlignmentDocument from an alignment of sequences. The unaligned sequences are merged with each row in the alignment
     * to form sequences that have almost the same properties are the unaligned sequences, but that also include the gaps inserted during alignment.
     * Where necessary, the annotations will be translated so that they are in the correct place given the state of the alignment.
     *
     * @param unalignedSequences  The sequences used to create the alignment, in the same order as in the alignment
     * @param alignedSequenceCharacters   The sequences that were aligned in the alignment
     * @param alignmentOptions      A description of how the alignment was generated.
     * @param alignmentScore        A score giving some measure of the reliability of the alignment
     * @param alignmentName Proposed name of this alignment document
     * @param progressListener   Updated as the progress of the operation proceeds
    */
    public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, CharSequence[] alignedSequenceCharacters, String alignmentOptions, Double alignmentScore,
                                    String alignmentName, ProgressListener progressListener) {
       // The cast on null picks the List overload, since a bare null would match the
       // AnnotatedPluginDocument[] constructor as well.
       this(unalignedSequences, (List<SequenceAlignmentDocument.ReferencedSequence>) null, alignedSequenceCharacters, alignmentOptions, alignmentScore, alignmentName, progressListener);
   }

    /**
         * Constructor for DefaultAlignmentDocument
         *
         * @param unalignedSequences        The sequences used to create the alignment, in the same order as in the alignment
         * @param referencedSequences   The references needed to keep the original (unalignedSequences are assumed copies of these).
         *                              Specify null to indicate that that a particular sequence does not have an original sequence
         *                              (a consensus contig sequence that has no reference document, for example).
         */
        public DefaultAlignmentDocument(SequenceDocument[] unalignedSequences, List<ReferencedSequence> referencedSequences, CharSequence[] alignedSequenceCharacters,
                               String alignmentOptions, Double alignmentScore, String alignmentName, ProgressListener progressListener) {
        // Both the unaligned and referenced forms end up in initialise, which decides between the
        // copy-only path and the reference-resolving path.
        initialise(unalignedSequences, referencedSequences, alignedSequenceCharacters, alignmentOptions, alignmentScore, alignmentName, progressListener);
    }

    public DefaultAlignmentDocument(AnnotatedPluginDocument[] referencedDocuments,
                                           CharSequence[] alignedSequenceCharacters,
                                           String alignmentOptions,
                                           Double alignmentScore)
   {
        // With no unaligned sequences, every row must be resolvable from its referenced document,
        // or initialise throws for that index.
        this(null, referencedDocuments, alignedSequenceCharacters, alignmentOptions, alignmentScore, null);
   }

    public DefaultAlignmentDocument(SequenceAlignmentDocument alignment) {
        // The source's gapped rows go to the private constructor, which strips gaps and rebuilds
        // the rows. If the source is a modified DefaultAlignmentDocument, its score field reads
        // null and its options field carries the "manually modified" prefix, so the copy inherits
        // those values.
        this(alignment.getSequences().toArray(new SequenceDocument[0]), alignment.getReferencedSequences(), getOptions(alignment), getScore(alignment), alignment.getName());
        // Stores the source name unaltered, replacing whatever getUniqueNameForDocument produced
        // in initializeFields.
        name = alignment.getName();
    }

    /**
     * The sequence type of the whole alignment is taken from the first sequence. Each taxon name
     * serves as both name and description, and the stored residues are the aligned string with
     * every '-' removed.
     */
    public static DefaultAlignmentDocument fromJeblAlignment(
            jebl.evolution.alignments.Alignment alignment) {
        List<jebl.evolution.sequences.Sequence> sequences = alignment.getSequenceList();
        // At least two sequences are required here, whereas the array constructor accepts one.
        if (sequences.size() <= 1) throw new IllegalArgumentException("The alignment must contain at least two sequences!");
        boolean nucleotide = sequences.get(0).getSequenceType() == jebl.evolution.sequences.SequenceType.NUCLEOTIDE;
        SequenceDocument[] docs = new SequenceDocument[sequences.size()];
        CharSequence[] alignedSequences = new CharSequence[sequences.size()];
        for (int i = 0; i < sequences.size(); i++) {
            Sequence sequence = sequences.get(i);
            if (nucleotide) {
                docs[i] = new DefaultNucleotideSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(),
                        sequence.getString().replaceAll("-", ""), new Date());
            } else {
                docs[i] = new DefaultAminoAcidSequence(sequence.getTaxon().getName(), sequence.getTaxon().getName(),
                        sequence.getString().replaceAll("-", ""), new Date());
            }
            // The gapped string becomes the alignment result; initialise checks that removing its
            // gaps yields the stored residues again.
            alignedSequences[i] = sequence.getString();
        }
        return new DefaultAlignmentDocument(docs, alignedSequences, null, null, "Alignment of " + sequences.size() + " sequences", ProgressListener.EMPTY);
    }

    /**
     * Returns null when the field is absent or holds anything other than a Double, so the new
     * alignment then simply has no score.
     */
    private static Double getScore(SequenceAlignmentDocument alignment) {
        Object o = alignment.getFieldValue(DefaultAlignmentDocument.KEY_ALIGNMENT_SCORE);
        if(o instanceof Double) {
            return (Double)o;
        } else {
            return null;
        }
    }

    /**
     * Same rule as getScore: only a String value is kept as the options text.
     */
    private static String getOptions(SequenceAlignmentDocument alignment) {
        Object o = alignment.getFieldValue(DefaultAlignmentDocument.KEY_ALIGNMENT_OPTIONS);
        if(o instanceof String) {
            return (String)o;
        } else {
            return null;
        }
    }

    /**
     * Builds the alignment from sequences that already contain their alignment gaps, so the
     * gapped residues don't have to be supplied separately.
     *
     * @param alignedSequences  The alignedSequences to copy and modify to build the alignment
     * @param referencedSequences   References to the original sequences that the alignedSequences are all the same as (except for gaps)
     * @param options           text describing how the alignment was performed
     * @param score             alignment score
     * @param name              proposed name
     */
    private DefaultAlignmentDocument(SequenceDocument[] alignedSequences, List<ReferencedSequence> referencedSequences,
                                     String options, Double score, String name) {
        // Gapless copies become the stored sequences, and each input's own character sequence,
        // gaps included, becomes its alignment result.
        SequenceDocument[] gaplessSequences = new SequenceDocument[alignedSequences.length];

        CharSequence[] results = new CharSequence[alignedSequences.length];

        for (int i = 0; i < alignedSequences.length; i++) {
            results[i] = alignedSequences[i].getCharSequence();
            // Each row is compared with the one before it, so any length mismatch throws before
            // initialise runs.
            if(i > 0 && results[i].length() != results[i-1].length()) {
                throw new IllegalArgumentException("sequences must be the same length");
            }
            gaplessSequences[i] = AlignmentSequence.removeGaps(alignedSequences[i]);
        }

        initialise(gaplessSequences, referencedSequences, results, options, score, name, ProgressListener.EMPTY);
    }

    /**
     * Passes no references and an empty listener, so in this class it always takes the copy-only
     * branch of initialise.
     */
    static void initialise(DefaultAlignmentDocument alignmentDocument, SequenceDocument[] sequences, CharSequence[] results, String options, Double score, String name) {
        alignmentDocument.initialise(sequences, null, results, options, score, name, ProgressListener.EMPTY);
    }

    /**
     * Two paths. Without references, each row is a copy of the sequence adjusted for the gaps in
     * its result. With references, it runs three progress subtasks: resolve a stored copy per row
     * from its reference or the caller's sequence, verify it against the gapless result, and then
     * build the AlignmentSequence rows. A cancel on either path returns early with the rows built
     * so far.
     */
    private void initialise(SequenceDocument[] sequences, List<ReferencedSequence> referencedSequences, CharSequence[] results, String options, Double score, String name, ProgressListener progressListener) {
        if (referencedSequences != null) referencedSequences = new ArrayList<ReferencedSequence>(referencedSequences);   //so it doesnt get modified below when we remove sequences that are out of sync with the alignment being built.
        // canAddAndRemoveSequences returns true in this class, so a null reference list always
        // leads here and no reference lookups or content checks are made.
        if (referencedSequences == null && canAddAndRemoveSequences()) {
            initializeFields(options, score, name, SequenceUtilities.getAlphabet(sequences[0]));
            int sequenceCount = sequences.length;
            // The count check follows initializeFields, so name, date and alphabet are already set
            // when it throws.
            if(results.length != sequenceCount) {
                throw new IllegalArgumentException("sequences.length="+sequenceCount+" but results.length="+results.length);
            }
            alignmentSequenceWrappers.ensureCapacity(sequenceCount);
            for (int i = 0; i < sequenceCount; i++) {
                // Progress is checked before each row; a cancel leaves only the rows added up to
                // that point.
                if (progressListener.setProgress(i, sequenceCount)) {
                    return;
                }
                addSequence(SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(sequences[i], results[i]));
            }
            return;
        }

        // On the reference path, the number of rows comes from results, and sequences may be null
        // or hold null entries.
        int numberOfSequences = results.length;
        if(numberOfSequences == 0) {
            throw new IllegalArgumentException("Document has no sequences");
        }

        DefaultSequenceDocument[] storedSequences = new DefaultSequenceDocument[numberOfSequences];
        boolean reversed[] = new boolean[numberOfSequences];

        // Three subtasks, one per loop below: resolving stored copies, checking them against
        // results, and creating the rows.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 3);
        for (int i = 0; i < numberOfSequences; i++) {

            if (compositeProgressListener.setProgress(i, numberOfSequences)) {
                return;
            }

            // A reference is used only if its document is currently loaded; getDocumentOrNull
            // returning null falls through to the caller's sequence.
            if (referencedSequences != null && referencedSequences.get(i) != null) {
                ReferencedSequence refSeq = referencedSequences.get(i);
                AnnotatedPluginDocument doc = refSeq.getReferencedDocument();
                PluginDocument pluginDocument = doc.getDocumentOrNull();

                // For a sequence list, the caller's sequence decides whether the amino acid or the
                // nucleotide list is searched. An index outside that list leaves the entry null,
                // so the caller's sequence is used instead.
                if (pluginDocument instanceof SequenceListDocument) {
                    SequenceListDocument sld = (SequenceListDocument)pluginDocument;
                    if (sequences == null || sequences[i] == null) {
                        throw new IllegalArgumentException("When referencing SequenceListDocuments, you must supply the aligned sequences too");
                    }
                    List<? extends SequenceDocument> sl;
                    if (sequences[i] instanceof AminoAcidSequenceDocument) {
                        sl = sld.getAminoAcidSequences();
                    } else {
                        sl = sld.getNucleotideSequences();
                    }
                    int sequenceIndexInSld = refSeq.getIndexInSequenceListDocument();

                    if (sequenceIndexInSld >= 0 && sequenceIndexInSld < sl.size()) {
                        SequenceDocument sequenceDocument = sl.get(sequenceIndexInSld);
                        storedSequences[i] = createSequenceCopy(sequenceDocument);
                    }
                } else if (pluginDocument instanceof SequenceDocument) {
                    storedSequences[i] = createSequenceCopy((SequenceDocument) pluginDocument);
                }
            }
            // Reached when there is no reference, the document is not loaded, it is some other
            // document type, or the list index was out of range.
            if (storedSequences[i] == null) {
                if (sequences == null || sequences[i] == null) {
                    throw new IllegalArgumentException("Sequence index " + i + " must either have a non-null entry in referencedDocuments or unalignedSequences");
                }
                storedSequences[i] = createSequenceCopy(sequences[i]);
                if (storedSequences[i].getSequenceString().indexOf('-') >= 0) {  //there should be no gaps in this sequence - if there are, remove them
                    storedSequences[i] = AlignmentSequence.removeGaps(storedSequences[i]);
                }
            }
        }

        // The alphabet comes from the first stored copy, and it decides whether the reverse
        // complement check below applies.
        initializeFields(options, score, name, SequenceUtilities.getAlphabet(storedSequences[0]));

        // Every result must have the length of the first; the message includes both strings so the
        // mismatch can be seen.
        int length = results[0].length();
        for (CharSequence result : results) {
            if (result.length() != length) {
                throw new IllegalArgumentException("alignment results should all be the same length, but got " + results[0] + ", " + result);
            }
        }

        compositeProgressListener.beginNextSubtask();
        for (int i = 0; i < results.length; i++) {

            if (compositeProgressListener.setProgress(i, results.length)) {
                return;
            }

            CharSequence result = results[i];
            // Comparisons ignore case, so a lowercase result still matches uppercase stored
            // residues.
            CharSequence withoutGaps = SequenceUtilities.removeGaps(result);

            reversed[i] = false;
            // the sequence may have been reverse complemented to better match its alignment
            if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                && !CharSequenceUtilities.equalsIgnoreCase(withoutGaps, storedSequences[i].getCharSequence())
                && CharSequenceUtilities.equalsIgnoreCase(withoutGaps, SequenceUtilities.reverseComplement(storedSequences[i].getCharSequence())))
            {
                // For example, stored "AAC" with result "GT-T" gives "GTT", which is not "AAC" but
                // is its reverse complement, so the stored copy is reverse complemented and the
                // row is marked reversed.
                storedSequences[i] = SequenceExtractionUtilities.reverseComplement(storedSequences[i]);
                reversed[i] = true;
            }

            // If the gapless result still differs, the row falls back to a plain sequence built
            // from the result. It keeps only the name, description and date, drops annotations and
            // graph, and loses its reference.
            if (!CharSequenceUtilities.equalsIgnoreCase(withoutGaps, storedSequences[i].getCharSequence()))
            {
                System.out.println("alignment =" + result);
                System.out.println("sequence =" + storedSequences[i].getSequenceString());
                System.out.println("alignmentWithoutGaps =" + withoutGaps);

                // This throws only when assertions are enabled; otherwise the warning and rebuild
                // below run.
                assert false : "original sequence and the alignment with the gaps removed are not identical";

                // showWarning prints every message but shows a dialog at most once per document
                // instance.
                showWarning("The original sequence has been modified while building the alignment.\n" +
                        "Any annotation and chromatogram information will not be included in the alignment just built.\n\n" +
                        "If you have not modified the original sequence while this alignment was being built, then please\n" +
                        "report this as a bug to bugs@support.example and attach the sequences/alignments\n" +
                        "you were trying to align together with what alignment settings you used.", false);

                DefaultSequenceDocument originalSequence = storedSequences[i];
                // The sequence type comes from the original copy, and the residues are the result
                // with its gaps removed, so this row now matches its alignment string exactly.
                storedSequences[i] = SequenceUtilities.createSequenceDocument(SequenceUtilities.getSequenceType(originalSequence), originalSequence.getName(), originalSequence.getDescription(),
                                                           SequenceUtilities.removeGaps(result), originalSequence.getCreationDate());
                reversed[i] = false;
                if (referencedSequences != null) {
                    // The list being changed is the copy made at the start, so the caller's
                    // reference list is left as it was.
                    referencedSequences.set(i, null);
                }
            }
        }

        compositeProgressListener.beginNextSubtask();
        for (int i = 0; i < numberOfSequences; i++) {
            URN urn = null;

            if (compositeProgressListener.setProgress(i, numberOfSequences)) {
                return;
            }
            // Both values start at -1 for rows without a reference. A -1 revision makes
            // createAlignmentSequence try to refresh the stored copy from the URN, which cannot
            // happen here because a null URN accompanies it.
            int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = -1;
            int sequenceIndexInReferencedSequenceListDocument = -1;
            if (referencedSequences != null && referencedSequences.get(i) != null) {
                ReferencedSequence referencedSequence = referencedSequences.get(i);
                AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
                urn = referencedDocument.getURN();
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = referencedDocument.getRevisionNumber();
                // Checks the document class instead of the loaded document, so the list index is
                // recorded even when the document is not in memory.
                if (SequenceListDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                    sequenceIndexInReferencedSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
                }
            }

            AlignmentSequence alignmentSequence = createAlignmentSequence(storedSequences[i], results[i], urn, referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, reversed[i], sequenceIndexInReferencedSequenceListDocument);
            alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(alignmentSequence));
        }
    }

    /**
     * The creation date is always the current time. A null name becomes a unique "Nucleotide
     * alignment" or "Protein alignment"; any alphabet other than nucleotide gets the protein
     * wording. A given name also passes through getUniqueNameForDocument.
     */
    private void initializeFields(String options, Double score, String name, SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
        this.creationDate = new Date(System.currentTimeMillis());
        if(name == null) {
            createName(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        else {
            this.name = DocumentUtilities.getUniqueNameForDocument(name);
        }
        alignmentOptions = options;
        alignmentScore = score;
    }

    /**
    * Creates the subclass of AlignmentSequence matching the class of the stored sequence. When no revision number is known
    * and the referenced document is a NucleotideGraphSequenceDocument of the same length, the stored sequence is first replaced
    * by a copy of the referenced sequence.
    * @param storedSequence The sequence to be stored in the alignment
    * @param alignmentSequence The result in the alignment.  Only gaps may have been inserted or removed from this.
    * @param referencedDocumentUrn The referenced document
    * @param isReferencedSequenceReversed  If the aligned sequence is the reverse complement of the base sequence
    * @param sequenceIndexInReferencedSequenceListDocument the sequence index if a sequence from a SequenceListDocument.
    * @return   A subclass of AlignmentSequence that has getter/setters for the class of document being stored
    */
    static AlignmentSequence createAlignmentSequence(DefaultSequenceDocument storedSequence, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencedSequenceReversed, int sequenceIndexInReferencedSequenceListDocument) {

        // Runs only when the revision is unknown (negative). If the URN resolves to a nucleotide
        // graph document of the same length, the stored copy is rebuilt from that document. The
        // rebuilt copy takes its annotations, fields and graph from the referenced document but
        // keeps the previously stored residues.
        if (referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom < 0) {
            AnnotatedPluginDocument referencedDocument = referencedDocumentUrn != null ? DocumentUtilities.getDocumentByURN(referencedDocumentUrn) : null;
            if (referencedDocument != null) {
                PluginDocument pluginDocument = referencedDocument.getDocumentOrNull();
                if (pluginDocument instanceof NucleotideGraphSequenceDocument) {
                    NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument = (NucleotideGraphSequenceDocument) pluginDocument;
                    SequenceCharSequence storedString = storedSequence.getCharSequence();
                    SequenceCharSequence referencedString = nucleotideGraphSequenceDocument.getCharSequence();
                    if (storedString.length() == referencedString.length()) {
                        //We have to check if referenced sequence got reverse complemented since the alignment was done because the
                        //stored sequence in the alignment may have been modified.  We have to go back to the original sequence
                        //to get a faithful, unmodified copy.
                        if (AlignmentSequence.isCloserToReverse(storedString, referencedString)) {
                            nucleotideGraphSequenceDocument = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.reverseComplement(nucleotideGraphSequenceDocument);
                        }
                        //Make a copy of the original sequence because different alignments can change the gaps, so we should have
                        //one copy of this sequence per alignment
                        storedSequence = createSequenceCopy(nucleotideGraphSequenceDocument);
                        storedSequence.setSequenceAndAnnotations(storedString, storedSequence.getSequenceAnnotations());
                    }
                }
            }
        }

        // The row class follows the stored copy's class. Anything that is neither amino acid nor
        // graph is cast to DefaultNucleotideSequence, so other subclasses raise
        // ClassCastException.
        if(storedSequence instanceof DefaultAminoAcidSequence) {
            return new AminoAcidAlignmentSequence((DefaultAminoAcidSequence)storedSequence, alignmentSequence, referencedDocumentUrn,
                                                  referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencedSequenceReversed, sequenceIndexInReferencedSequenceListDocument);
        } else if(storedSequence instanceof DefaultNucleotideGraphSequence) {
            return new NucleotideGraphAlignmentSequence((DefaultNucleotideGraphSequence)storedSequence, alignmentSequence, referencedDocumentUrn,
                                                        referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencedSequenceReversed, sequenceIndexInReferencedSequenceListDocument);
		} else {
			return new NucleotideAlignmentSequence((DefaultNucleotideSequence) storedSequence, alignmentSequence, referencedDocumentUrn,
                                                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencedSequenceReversed, sequenceIndexInReferencedSequenceListDocument);
		}
    }

    /**
     * Fails the load of a document instead of running out of memory while reading it.
     *
     * @param megabytesNeeded memory the data being read is expected to take, beyond a reserve of 50 megabytes
     */
    static void assertSomeMemoryLeft(int megabytesNeeded) throws XMLSerializationException {
        // The check adds a fixed reserve of 50: asking for 20 fails when less than 70 megabytes
        // are available.
        if(SystemUtilities.isAvailableMemoryLessThan(50 + megabytesNeeded)) {
            throw new XMLSerializationException("Not enough free memory to load document. Try increasing available memory in the preferences general tab.");
        }
    }

    private void createName(boolean isNucleotide) {
        // Only the stored name changes; uniqueness is left to getUniqueNameForDocument.
        name = DocumentUtilities.getUniqueNameForDocument((isNucleotide ? "Nucleotide " : "Protein ") + "alignment");
    }

    private static void addTextElement(Element root, String name, String value) {
        Element e = new Element(name);
        e.setText(value);
        root.addContent(e);
    }

    public Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }

    /**
     * Metadata goes into child elements and attributes. The flags are written only when they
     * differ from the defaults that fromXML assumes, so a missing element or attribute round-trips
     * to the same value. Both writers return null on cancel, and toXML then returns null too.
     */
    public Element toXML(ProgressListener progressListener) {
        Element root = new Element("DefaultAlignmentDocument");
        // The date is stored as epoch milliseconds, which fromXML reads back with Long.parseLong.
        addTextElement(root, "date", "" + creationDate.getTime());
        addTextElement(root, "alphabet", alphabet.name());
        addTextElement(root, "name", name);
        if (modified) {
            addTextElement(root, "modified", "true");
        }
        if (contigReferenceSequenceIndex != -1) {
            root.setAttribute("contigReferenceSequenceIndex", "" + contigReferenceSequenceIndex);
        }
        if (alignmentOptions != null) addTextElement(root, "alignment_options", alignmentOptions);
        if (matchRegions != null) addTextElement(root, KEY_MATCH_REGIONS, matchRegions);
        if (isContig) root.setAttribute(KEY_IS_CONTIG, TRUE);
        if(isQueryCentricAlignment) root.setAttribute(KEY_IS_QUERY_CENTRIC, TRUE);
        if(!isFreeEndGapAlignment) root.setAttribute(KEY_NO_FREE_END_GAPS, TRUE);
        if (alignmentScore != null) addTextElement(root, "alignment_score", ""+alignmentScore);

        int sequenceCount = alignmentSequenceWrappers.size();
        // One subtask per row; both writers call beginSubtask once per row.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequenceCount);

        boolean binarySerializeSequences = false;
        if(FILE_BINARY_SERIALIZATION_ENABLED) {
            // Each row weighs 100 plus its length, and binary output is chosen when every row can
            // be streamed and the total reaches 100000. For example, 10 rows of 9,900 residues
            // give exactly 100,000 and go binary, while 500 rows of 50 give 75,000 and stay XML.
            long sequenceWeights = 0;
            boolean areAllStreamSerializable = true;
            for (int i = 0; i < sequenceCount; i++) {
                AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(i);
                SequenceDocument sequence = wrapper.getInternal();
                sequenceWeights += 100+sequence.getSequenceLength();
                if(!isStreamSerializable(sequence)) {
                    areAllStreamSerializable = false;
                }
            }
            binarySerializeSequences = areAllStreamSerializable && sequenceWeights >= 100000;
        }

        if(binarySerializeSequences) {
            root = writeSequencesToBinaryFormat(root, sequenceCount, compositeProgressListener);
        } else {
            root = writeSequencesToXml(root, sequenceCount, compositeProgressListener);
        }
        
        return root;
    }

    /**
     * Writes a header, then each row as a type byte followed by its own object data, to a
     * temporary file whose path is recorded on the root. Referenced URNs are appended to the root
     * as XML elements in row order, and the reader consumes them in that same order.
     */
    private Element writeSequencesToBinaryFormat(Element root, int sequenceCount, CompositeProgressListener compositeProgressListener) {
        try
        {
            File f = FileUtilities.createTempFile("DefaultAlignmentDocument", ".dat");
            FileOutputStream out = new FileOutputStream(f);
            GeneiousObjectOutputStream objectOutputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(out), 100);

            // The header order (identifier, version, count) must match what
            // readSequencesFromBinaryFormat checks.
            objectOutputStream.writeInt(BINARY_FORMAT_IDENTIFIER);
            objectOutputStream.writeInt(BINARY_FORMAT_VERSION);
            objectOutputStream.writeInt(sequenceCount);

            for (int i = 0; i < sequenceCount; i++) {
                compositeProgressListener.beginSubtask();
                if (compositeProgressListener.isCanceled()) return null;
                AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(i);
                SequenceDocument sequence = wrapper.getInternal();

                if(sequence instanceof AlignmentSequence) {
                    AlignmentSequence alignmentSequence = (AlignmentSequence)sequence;
                    // Type byte 0 marks an AlignmentSequence, which the reader restores through
                    // AlignmentSequence.readObject.
                    objectOutputStream.writeByte(0);
                    alignmentSequence.writeObject(objectOutputStream, compositeProgressListener);

                    URN referencedUrn = alignmentSequence.getReferencedDocumentUrn();
                    if(referencedUrn != null) {
                        // A URN element is written only for a non-null URN. The reader takes one
                        // from the list only when the restored row reports a non-null URN, so both
                        // sides must agree for the list index to stay aligned.
                        root.addContent(referencedUrn.toXML(REFERENCED_URN_ELEMENT_NAME));
                    }
                    DefaultSequenceDocument storedSequence = alignmentSequence.getSequenceStoredInAlignmentDocument();
                    // The stored sequence's own referenced URNs follow the row's URN; the reader
                    // consumes them in this order.
                    serializeReferencedUrnsToXml(root, storedSequence);

                } else {
                    // Type byte 1 marks a plain row. The cast holds because isStreamSerializable
                    // admitted only AlignmentSequence instances and standard
                    // DefaultSequenceDocuments.
                    objectOutputStream.writeByte(1);
                    DefaultSequenceDocument s = (DefaultSequenceDocument)sequence;
                    s.writeObject(objectOutputStream, compositeProgressListener);
                    serializeReferencedUrnsToXml(root, s);
                }
            }
            // Closing flushes the buffered stream, so the file is complete before its path is
            // published on the root.
            objectOutputStream.close();
            // The presence of this attribute is what makes fromXML choose the binary reader.
            root.setAttribute("xmlFileData", f.toString());
        }
        catch (IOException e1) {
            // toXML declares no checked exceptions, so I/O failures escape unchecked.
            throw new RuntimeException(e1);
        }
        return root;
    }

    /**
     * Writes every AlignmentSequence row as a "sequence" element holding its gapped string,
     * reversed flag, name, annotations, optional graph, fields, URN and reference details. Any
     * other row is serialized generically as a "seq" element, which the reader restores with
     * XMLSerializer.classFromXML.
     */
    private Element writeSequencesToXml(Element root, int sequenceCount, CompositeProgressListener compositeProgressListener) {
        Element sequencesElement = new Element("sequences");
        for (int i = 0; i < sequenceCount; i++) {
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) return null;
            AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(i);
            SequenceDocument internal = wrapper.getInternal();
            if(internal instanceof AlignmentSequence) {
                AlignmentSequence alignmentSequence = (AlignmentSequence)internal;
                Element element = new Element("sequence");

                // The element is renamed so the reader finds it as "alignmentSequence"; the reader
                // prefers an older plain "alignment" text child when one is present.
                Element e = alignmentSequence.getCharSequence().toXML();
                e.setName("alignmentSequence");
                element.addContent(e);
                if(isReferencedDocumentReversed(i)) {
                    addTextElement(element, "reversed", "true");
                }
                // The stored sequence is gapless, so the annotations written below are in ungapped
                // coordinates.
                SequenceDocument sequence = alignmentSequence.getStoredSequence();
                addTextElement(element, "name", sequence.getName());

                Element annotations = new Element("sequenceAnnotations");
                for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                    Element child = annotation.toXML();
                    annotations.addContent(child);
                 }
                 element.addContent(annotations);

                //add graph if the internal sequence is an NucS
                if (sequence instanceof NucleotideGraphSequenceDocument) {
                    // The graph is saved with an empty annotation list because annotations have
                    // already been written separately above.
                    NucleotideGraph nucleotideGraph = (NucleotideGraph)sequence;
                    SequencePropertiesStorage properties = new SequencePropertiesStorage();
                    assert sequence.getSequenceString().length() == nucleotideGraph.getSequenceLength();
                    properties.setSequenceAndAnnotationsAndGraph(sequence.getCharSequence(), Collections.<SequenceAnnotation>emptyList(), nucleotideGraph);
                    Element graph = properties.toXML("graphProperties");
                    element.addContent(graph);
                }
                //add storedFields
                List<DocumentField> storedFields = sequence.getDisplayableFields();
                if(!storedFields.isEmpty()) {
                    // Field definitions are written first and their values second, in a map keyed
                    // by field code; the reader restores them in that order.
                    Element storedFieldsElement = new Element("storedFields");
                    for(DocumentField field : storedFields) {
                        storedFieldsElement.addContent(XMLSerializer.classToXML("field", field));
                    }
                    element.addContent(storedFieldsElement);
                    Map<String, Object> map = new HashMap<String, Object>();
                    for(DocumentField field : storedFields) {
                        map.put(field.getCode(), sequence.getFieldValue(field.getCode()));
                    }
                    Element efields = XMLSerializer.fieldValuesToElement("fields", map);
                    // fieldValuesToElement may return null, in which case no values element is
                    // added and the reader skips that step.
                    if(efields != null) {
                        element.addContent(efields);
                    }
                }
                URN urn = alignmentSequence.getReferencedDocumentUrn();
                // Written as a URN element; the reader falls back to parsing the element's text
                // when structured parsing fails.
                if (urn != null) element.addContent(urn.toXML("URN"));
                // The row adds its own reference details here; the reader passes this same element
                // to AlignmentSequence's static getters for the revision number, reversal and list
                // index.
                alignmentSequence.addReferenceFields(element);
                sequencesElement.addContent(element);

            } else {
                sequencesElement.addContent(XMLSerializer.classToXML("seq", internal));
            }
        }
        root.addContent(sequencesElement);
        return root;
    }

    /**
     * Only AlignmentSequence instances and standard DefaultSequenceDocuments can be streamed; any
     * other row keeps the whole document in XML form.
     */
    private static boolean isStreamSerializable(SequenceDocument sequence) {
        if(sequence instanceof DefaultSequenceDocument) {
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument)sequence;
            if(defaultSequenceDocument.isStandardImplementation()) {
                return true;
            }
        }
        if(sequence instanceof AlignmentSequence) {
            return true;
        }
        return false;
    }

    /**
     * Per-instance flag, so one document shows at most one dialog however many problems it finds.
     */
    private boolean shownWarning = false;

    private void showWarning(final String message, final boolean causedByOldVersionDocument) {
        System.out.println(message);

        if (shownWarning) return;
        shownWarning = true;
        // The dialog is posted with invokeLater so it is shown on the event dispatch thread,
        // whatever thread calls this.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Warnings raised while loading get a prefix attributing them to old saved
                // documents.
                String msg = causedByOldVersionDocument
                    ? "A problem was encounterd loading an alignment.\n" +
                      "This should only have happened when loading an invalid document created with old versions of Geneious.\n\n" +
                       message
                    : message;
                JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    public void fromXML(Element e) throws XMLSerializationException {
       fromXML(e, ProgressListener.EMPTY);
    }

    /**
     * Rebuilds the state from the element. A missing alphabet defaults to nucleotide, a missing
     * name to the empty string, and the date to the current time unless a parseable one is
     * present. The score is parsed only when present. The sequences attribute then picks the
     * binary or the XML reader.
     */
    void fromXML(Element doc, ProgressListener progressListener) throws XMLSerializationException {
        String alphabetText = doc.getChildText("alphabet");
        if(alphabetText != null) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
            alphabet = SequenceDocument.Alphabet.valueOf(alphabetText);
        } else {
            alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        // Cleared first, so calling fromXML on a loaded document replaces its rows instead of
        // appending to them.
        alignmentSequenceWrappers.clear();
        String dateText = doc.getChildText("date");
        // A provisional date; it is replaced below only if the stored text parses as a long.
        creationDate = new Date(System.currentTimeMillis());
        String alignmentName = doc.getChildText("name");
        if (alignmentName != null) {
            name = alignmentName;
        } else {
            name = "";
        }
        modified = doc.getChild("modified") != null;
        String refSeqAttribute = doc.getAttributeValue("contigReferenceSequenceIndex");
        if (refSeqAttribute != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that aborts
            // the load.
            contigReferenceSequenceIndex = Integer.parseInt(refSeqAttribute);
        } else {
            contigReferenceSequenceIndex = -1;
        }

        isContig = TRUE.equals(doc.getAttributeValue(KEY_IS_CONTIG));
        isQueryCentricAlignment = TRUE.equals(doc.getAttributeValue(KEY_IS_QUERY_CENTRIC));
        // Inverted flag: free end gaps stay on unless the attribute is present and equals "true".
        isFreeEndGapAlignment = !TRUE.equals(doc.getAttributeValue(KEY_NO_FREE_END_GAPS));
        alignmentOptions = doc.getChildText("alignment_options");
        matchRegions = doc.getChildText(KEY_MATCH_REGIONS);

        String scoreText = doc.getChildText("alignment_score");
        if (scoreText != null) {
            alignmentScore = Double.parseDouble(scoreText);
        }

        // An absent or damaged date leaves the load time assigned above.
        if (dateText != null) {
            try {
                long time = Long.parseLong(dateText);
                creationDate = new Date(time);
            } catch (NumberFormatException ex) {
                //ignore damaged dates
            }
        }

        String fileName = doc.getAttributeValue("xmlFileData");
        if(fileName != null) {
            readSequencesFromBinaryFormat(doc, fileName, progressListener);
        } else {
            readSequencesFromXml(doc, progressListener);
        }        
    }

    /**
     * Header values checked by the binary reader; files with a higher version are refused, while
     * versions up to this one are accepted.
     */
    private static final int BINARY_FORMAT_VERSION = 0;
    private static final int BINARY_FORMAT_IDENTIFIER = 7235619;

    /**
     * All referenced URNs are collected from the XML first and then handed out with a running
     * index as rows are read. The order must therefore match writeSequencesToBinaryFormat exactly.
     */
    private void readSequencesFromBinaryFormat(Element rootElement, String fileName, ProgressListener progressListener) throws XMLSerializationException {
        List<URN> referencedUrns = getReferencedUrnsFromXml(rootElement);

        File f = new File(fileName);
        try {
            // Progress is reported through the stream wrapper as the file is read, not per row.
            GeneiousObjectInputStream in = new GeneiousObjectInputStream( new BufferedInputStream(new ProgressInputStream(progressListener, f)));
            if(in.readInt() != BINARY_FORMAT_IDENTIFIER) {
                throw new RuntimeException("Unexpected data reading from "+fileName);
            }
            int version = in.readInt();
            if(version > BINARY_FORMAT_VERSION) {
                throw new RuntimeException("Core Geneious should have prevented accesss to future format document version "+version);
            }
            int n = in.readInt();
            // Each row takes at least one byte, so a count above the file size in bytes cannot be
            // right; a 2,000-byte file claiming 5,000 rows is rejected.
            if(n < 0 || n > f.length()) {
                throw new RuntimeException("Unexpected sequence count "+n+" reading from "+fileName);
            }
            alignmentSequenceWrappers.ensureCapacity(n);
            int currentReferencedUrnIndex = 0;
            for(int i = 0; i < n; i++) {
                int sequenceType = in.readByte();
                SequenceDocument sequence;
                if(sequenceType == 0) {
                    AlignmentSequence alignmentSequence = AlignmentSequence.readObject(in);
                    // The XML copy of the URN replaces the value read from the stream, and the
                    // index advances only here. This mirrors the writer, which emitted a URN
                    // element only for a non-null URN.
                    if(alignmentSequence.getReferencedDocumentUrn() != null) {
                        alignmentSequence.setReferencedDocumentUrn(referencedUrns.get(currentReferencedUrnIndex++));
                    }
                    DefaultSequenceDocument storedSequence = alignmentSequence.getSequenceStoredInAlignmentDocument();
                    if(storedSequence != null) {
                        // A null stored sequence consumes no URNs, just as
                        // serializeReferencedUrnsToXml writes none for it.
                        currentReferencedUrnIndex = deserializeReferencedUrnsFromXml(referencedUrns, currentReferencedUrnIndex, storedSequence);
                    }
                    sequence = alignmentSequence;
                } else if(sequenceType == 1) {
                    DefaultSequenceDocument s = DefaultSequenceDocument.readObject(in);
                    currentReferencedUrnIndex = deserializeReferencedUrnsFromXml(referencedUrns, currentReferencedUrnIndex, s);
                    sequence = s;
                } else {
                    // Any type byte other than 0 or 1 stops the load.
                    throw new RuntimeException("Unexpected sequence type "+sequenceType+" reading from "+fileName);
                }
                alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(sequence));
            }
            // Checked only with assertions on: every URN element written should have been
            // consumed.
            assert currentReferencedUrnIndex == referencedUrns.size();
        } catch (IOException e) {
          // I/O errors become XMLSerializationException, but the RuntimeExceptions thrown for bad
          // headers or type bytes pass through unwrapped.
          throw new XMLSerializationException(e);
        }
    }

    /**
     * Two passes over the children. The first validates each aligned string and finds the longest.
     * The second builds the rows, padding shorter strings with gaps. A list of aligned strings,
     * holding null placeholders, keeps both passes at the same index.
     */
    private void readSequencesFromXml(Element doc, ProgressListener progressListener) throws XMLSerializationException {
        Element sequencesElement = doc.getChild("sequences");
        List children = sequencesElement.getChildren();
        // Residues are validated as amino acids only for the protein alphabet; anything else is
        // treated as nucleotide.
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.PROTEIN ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        int maximumSequenceLength = -1;
        List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
        alignmentSequenceWrappers.ensureCapacity(children.size());
        // Two subtasks per child, one in each pass.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, children.size() * 2);
        for(Object child : children) {
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new XMLSerializationException("Canceled");
            }
            Element element = (Element)child;
            if(element.getName().equals("sequence")) {
                // An older plain-text "alignment" child takes precedence; otherwise the structured
                // "alignmentSequence" element is parsed.
                String alignmentSequenceString = element.getChildText("alignment");
                SequenceCharSequence alignmentSequence;
                if(alignmentSequenceString != null) {
                    alignmentSequence = SequenceCharSequence.valueOf(alignmentSequenceString);
                } else {
                    Element alignmentSequenceElement = element.getChild("alignmentSequence");
                    if(alignmentSequenceElement != null) {
                        alignmentSequence = SequenceCharSequence.fromXml(alignmentSequenceElement);
                    } else {
                        alignmentSequence = null;
                    }
                }
                String name = element.getChildText("name");
                // A missing name or alignment string gets a null placeholder, so the second pass
                // still finds later rows at the right index and skips this one.
                if(name == null || alignmentSequence == null) {
                    showWarning("It contained blank names or alignment strings. Some sequences may be missing from it.", true);
                    alignedSequences.add(null);
                } else {
                    SequenceCharSequence validAlignedSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeInvalidResidues(alignmentSequence, sequenceType, true));
                    // This is a reference comparison: the warning appears whenever valueOf returns
                    // a different object from the one read, not only when characters differ.
                    if (validAlignedSequence != alignmentSequence) {
                        showWarning("It contained invalid residues that have been removed.", true);
                    }
                    alignedSequences.add(validAlignedSequence);
                    maximumSequenceLength = Math.max(maximumSequenceLength, validAlignedSequence.length());
                }
            } else if(element.getName().equals("seq")) {
                // "seq" rows get a placeholder too; elements with any other name are ignored in
                // both passes and do not move the index.
                alignedSequences.add(null);
            }
        }

        int alignedStringsIndex = 0;
        for(Object child : children) {
            compositeProgressListener.beginSubtask();
            if (compositeProgressListener.isCanceled()) {
                throw new XMLSerializationException("Canceled");
            }
            Element element = (Element)child;
            if(element.getName().equals("sequence")) {
                // The index advances for every "sequence" element, matching the first pass, even
                // when the row is then skipped.
                CharSequence alignedSequence = alignedSequences.get(alignedStringsIndex++);
                if(alignedSequence == null) {
                    continue;
                }
                String name = element.getChildText("name");

                int thisSequenceLength = alignedSequence.length();
                // Shorter rows are padded by the difference: with a longest row of 12 and this one
                // of 9, three gap characters are added so all rows are equal length.
                if (thisSequenceLength < maximumSequenceLength) {
                    showWarning("It contained sequences of different lengths. Gaps have been appended to shorter sequences.", true);
                    int difference = maximumSequenceLength - thisSequenceLength;
                    alignedSequence = SequenceCharSequence.withTerminalGaps(0, alignedSequence, difference);
                }

                Element urnElement = element.getChild("URN");
                URN urn = null;
                try {
                    // The structured URN is tried first, then the element's plain text. If the
                    // text is also malformed, the message is printed and the row is dropped
                    // entirely by continue.
                    urn = URN.fromXML(urnElement);
                } catch (MalformedURNException e) {
                    String urnText = element.getChildText("URN");
                    if (urnText != null) {
                        try {
                            urn = new URN(urnText);
                        } catch (MalformedURNException e1) {
                            System.err.println("malformed URN in alignment document =" +  urnText);
                            continue;
                        }
                    }
                }
                // The stored sequence is always gapless; gaps live only in the alignment string.
                CharSequence gaplessSequence = SequenceUtilities.removeGaps(alignedSequence);

                Element graphProperties = element.getChild("graphProperties");
                DefaultSequenceDocument storedSequence;

                // A graph element yields a graph sequence whatever the alphabet. The description
                // is left empty, and the alignment's own creation date is used for the row.
                if (graphProperties != null) {
                    NucleotideGraph graph = new SequencePropertiesStorage(graphProperties);
                    storedSequence = new DefaultNucleotideGraphSequence(name, "", gaplessSequence, creationDate, graph);
                } else {
                    if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        storedSequence = new DefaultNucleotideSequence(name, "", gaplessSequence, creationDate);
                    } else {
                        assert alphabet == SequenceDocument.Alphabet.PROTEIN;
                        storedSequence = new DefaultAminoAcidSequence(name, "", gaplessSequence, creationDate);
                    }
                }

                //read stored fields and values
                Element storedFieldsElement = element.getChild("storedFields");
                if(storedFieldsElement != null) {
                    // A field definition that fails to parse is printed and skipped; the row still
                    // loads.
                    for (Object field : storedFieldsElement.getChildren("field")) {
                        if (field instanceof Element) {
                            Element e = (Element) field;
                            try {
                                storedSequence.addDisplayableField(XMLSerializer.classFromXML(e, DocumentField.class));
                            } catch (XMLSerializationException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                Element fields = element.getChild("fields");
                if(fields != null) {
                    Map<String, Object> map = new HashMap<String,Object>();
                    // Values are applied after the definitions, keyed by field code as written by
                    // the XML writer.
                    XMLSerializer.fieldsFromElement(fields, map);
                    for(String key : map.keySet()) {
                        storedSequence.setFieldValue(key, map.get(key));
                    }
                }
                Element annotations = element.getChild("sequenceAnnotations");
                if(annotations != null) {
                    for(Object a : annotations.getChildren()) {
                        if (a instanceof Element) {
                            // Annotations are attached to the gapless stored sequence, so they are
                            // in ungapped coordinates.
                            storedSequence.addSequenceAnnotation(new SequenceAnnotation((Element)a));
                        }
                    }
                }

                // Reference details come from this same element; a negative revision lets
                // createAlignmentSequence try to refresh the stored copy from the URN.
                AlignmentSequence alignmentSequence = createAlignmentSequence(storedSequence, alignedSequence, urn,
                        AlignmentSequence.getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(element),
                        AlignmentSequence.getIsReferencingOriginalSequenceReversed(element),
                        AlignmentSequence.getSequenceIndexInReferencedSequenceListDocument(element)
                );
                alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(alignmentSequence));
            } else if(element.getName().equals("seq")) {
                // Keeps the index in step with the placeholder added in the first pass.
                alignedStringsIndex++;
                SequenceDocument sequenceDocument = XMLSerializer.classFromXML(element, SequenceDocument.class);
                alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(sequenceDocument));
            }
        }
    }

    /**
     * Fields are listed only for non-null values, and each is read through getFieldValue by its
     * key.
     */
    public List<DocumentField> getDisplayableFields() {
        ArrayList<DocumentField> fields = new ArrayList<DocumentField>();
        if (alignmentOptions != null) {
            fields.add(DocumentField.createStringField("Alignment options", "The options used to create the alignment", KEY_ALIGNMENT_OPTIONS, false, false));
        }
        if (alignmentScore != null) {
            fields.add(DocumentField.createDoubleField("Alignment score", "The score of the alignment", KEY_ALIGNMENT_SCORE, false, false));
        }
        if (matchRegions != null) {
            fields.add(DocumentField.createStringField("Match Regions", "The regions in the original sequences that the local alignment matched on", KEY_MATCH_REGIONS, false, false));
        }
        return fields;
    }

    /**
     * Once edited, the score no longer describes the alignment, so null is returned while the
     * stored value is kept.
     */
    public Double getScore() {
        if (modified) return null;
        return alignmentScore;
    }

    /**
     * "overrideDocumentType" reports the Contig marker's class name for contigs and null
     * otherwise. Unknown codes return null, and the score goes through getScore, so it is null
     * after edits.
     */
    public Object getFieldValue(String fieldCodeName) {
        if (fieldCodeName.equals(KEY_ALIGNMENT_OPTIONS)) {
            if (modified) return "Alignment has been manually modified. Original options: " + alignmentOptions;
            return alignmentOptions;
        } else if (fieldCodeName.equals(KEY_MATCH_REGIONS)) {
            if (modified) return "Alignment has been manually modified. Original match regions: " + matchRegions;
            return matchRegions;
        } else if (fieldCodeName.equals("overrideDocumentType")) {
            return isContig ? Contig.class.getName() : null;
        } else if (fieldCodeName.equals(KEY_ALIGNMENT_SCORE)) {
            return getScore();
        }


        return null;
    }

    public String getName() {
        // The suffix is added only when read; the stored name stays plain, and toXML writes it
        // together with a separate modified flag.
        return modified ? name + " (modified)" : name;
    }

    /**
     * Always null; the document has no URN of its own.
     */
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Contigs describe reads instead of sequences. With a valid reference index, the reference row
     * is excluded from the count: five rows with reference 0 give "4 reads assembled to" followed
     * by row 0's name. Names are listed only for ten rows or fewer, and the listing stops with
     * "..." once the text passes 1000 characters.
     */
    public String getDescription(boolean includeDate) {
        String text = "Alignment of " + alignmentSequenceWrappers.size() + " sequences";
        if(isContig) {
            int readCount = alignmentSequenceWrappers.size();
            if(getContigReferenceSequenceIndex() >= 0 && getContigReferenceSequenceIndex() < readCount) {
                text = String.format("%,d reads assembled to %s", readCount-1, getSequence(getContigReferenceSequenceIndex()).getName());
            } else {
                text = String.format("Assembly of %,d reads", readCount);
            }
        }
        if (alignmentSequenceWrappers.size() <= 10) {
            text += ": ";
            boolean first = true;
            for (SequenceDocument sequence : alignmentSequenceWrappers) {
                if (text.length() > 1000) {
                    text += "...";
                    break;
                }
                if (!first) { text += ", "; }
                first = false;
                text += sequence.getName();
            }
        }
        if (includeDate) {
            text += "<br>";
            // The time uses the short style and the date the full style, both in the default
            // locale.
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.FULL);
            text += "Generated at " + timeFormatter.format(creationDate) + " on " + dateFormatter.format(creationDate);
        }
        return text;
    }

    public String getDescription() {
        return getDescription(false);
    }

    /**
     * Returns the wrapper itself, so a caller's reference stays valid when a row is later
     * converted into an AlignmentSequence inside it.
     */
    public SequenceDocument getSequence(int index) {
        return alignmentSequenceWrappers.get(index);
    }

    public int getNumberOfSequences() {
        return alignmentSequenceWrappers.size();
    }

    public void updateSequence(int index,
                               CharSequence sequence,
                               List<SequenceAnnotation> annotations, NucleotideGraph graph,  boolean allowModifyingOriginals)
    {
        updateSequenceAndAnnotations(index, SequenceCharSequence.valueOf(sequence), annotations, graph, allowModifyingOriginals);
    }

   /**
    * Marks the document modified before anything else, so even a call that then throws counts as
    * an edit. AlignmentSequence rows update themselves. Editable graph rows take the graph, and
    * other editable rows reject a non-null graph. Anything else is first converted into an
    * AlignmentSequence.
    */
   private void updateSequenceAndAnnotations(int index,
                               SequenceCharSequence sequence,
                               List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingOriginals)
   {
       modified = true;
       // Only an assertion; without assertions an out-of-range index throws from ArrayList.get.
       assert index >= 0 && index < alignmentSequenceWrappers.size();
       AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(index);
       SequenceDocument internal = wrapper.getInternal();
       if(internal instanceof AlignmentSequence) {
           AlignmentSequence alignmentSequence = (AlignmentSequence)internal;
           alignmentSequence.update(sequence, annotations, graph, allowModifyingOriginals);
            return;
       }
       if(internal instanceof EditableNucleotideGraphSequenceDocument) {
            EditableNucleotideGraphSequenceDocument editableSequenceDocument = (EditableNucleotideGraphSequenceDocument)internal;
           editableSequenceDocument.setSequenceAndAnnotationsAndGraph(sequence, annotations, graph);
           return;
       }

       if(internal instanceof EditableSequenceDocument) {
           EditableSequenceDocument editableSequenceDocument = (EditableSequenceDocument)internal;
           if(graph != null) {
               throw new IllegalArgumentException("Can't add graph properties to a non-graph");
           }
           editableSequenceDocument.setSequenceAndAnnotations(sequence, annotations);
           return;
       }
        //need to replace the sequence with an editable sequence.
       AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(index);
       alignmentSequence.update(sequence, annotations, graph, allowModifyingOriginals);
    }

    @Override
    public boolean canSetAnnotations() {
        return true;
    }

    @Override
    public void setAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, boolean isUserEdit) {
        // The row's current residues and any graph are passed back unchanged, so only the
        // annotations change, and the document becomes modified.
        SequenceDocument row = getSequence(sequenceIndex);
        NucleotideGraph graph = row instanceof NucleotideGraph ? (NucleotideGraph) row : null;
        updateSequenceAndAnnotations(sequenceIndex, row.getCharSequence(), annotations, graph, isUserEdit);
    }

    public void setMatchRegions(String matchRegions) {
        this.matchRegions = matchRegions;
    }

    /**
     * A utility method for calculating the score of an alignment
     *
     * @param scores                             The scores object
     * @param alignment                          A gapped pairwise alignment for which the score should be calculated
     * @param gapOpen                            The gap opening cost
     * @param gapExtend                          The gap extending cost
     * @param freeEndGaps                        If true, ignore gap at the ends of the sequences
     * @param applyGapExtendCostToFirstGapResidue If true, the gap extending cost is also applied to the first residue of each gap
     * @return The score calculated from the alignment
     */
    public static double calculateScore(Scores scores, CharSequence[] alignment, double gapOpen, double gapExtend,
                                        boolean freeEndGaps, boolean applyGapExtendCostToFirstGapResidue) {
        // Pairwise only: each column is a match or a gap, and a gap of length L costs gapOpen +
        // gapExtend*(L-1). For example, "AC-GT" against "ACTGT" with open 10 and extend 1 scores
        // the four match columns and subtracts 10 once the gap closes at column 3.
        double value = 0;
        assert alignment.length == 2;
        int gapLength1 = 0, gapLength2 = 0;
        // Folding extend into open makes a gap of length L cost gapOpen + gapExtend*L.
        if(applyGapExtendCostToFirstGapResidue) gapOpen += gapExtend;
        // Starting the counters at Integer.MIN_VALUE means a leading gap run never reaches a
        // positive length, so it is never charged.
        if (freeEndGaps) {
            gapLength1 = Integer.MIN_VALUE;
            gapLength2 = Integer.MIN_VALUE;
        }
        for(int i = 0; i < alignment[0].length(); i++) {
            char c1 = alignment[0].charAt(i);
            char c2 = alignment[1].charAt(i);
            // A column where both rows hold '-' counts as a gap in the first row.
            if(c1 == '-') {
                if(gapLength2 > 0) value -= gapOpen + gapExtend * (gapLength2-1);
                gapLength2 = 0;
                gapLength1++;
            } else if(c2 == '-') {
                if(gapLength1 > 0) value -= gapOpen + gapExtend * (gapLength1-1);
                gapLength1 = 0;
                gapLength2++;
            } else {
                if(gapLength1 > 0) value -= gapOpen + gapExtend * (gapLength1-1);
                gapLength1 = 0;
                if(gapLength2 > 0) value -= gapOpen + gapExtend * (gapLength2-1);
                gapLength2 = 0;
                value += scores.getScore(c1, c2);
            }
        }
        // Trailing gaps are charged only without free end gaps; otherwise an open run at the end
        // is ignored.
        if(!freeEndGaps) {
            if(gapLength1 > 0) value -= gapOpen + gapExtend * (gapLength1-1);
            if(gapLength2 > 0) value -= gapOpen + gapExtend * (gapLength2-1);
        }
        // Rounded to three decimals, so 12.34567 becomes 12.346.
        value = Math.round(value*1e3);
        value = value/1e3;
        return value;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Returns null for plain rows and for rows whose reference was discarded; otherwise the URN is
     * resolved through DocumentUtilities.
     */
    public AnnotatedPluginDocument getReferencedDocument(int sequenceIndexInAlignment) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(sequenceIndexInAlignment);
        SequenceDocument seq = wrapper.getInternal();

        if(seq instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)seq;
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            return DocumentUtilities.getDocumentByURN(alignmentSequence.getReferencedDocumentUrn());
        }
        return null;
    }

    /**
     * Null also when the URN does not resolve to a document; the list index comes from the row.
     */
    public ReferencedSequence getReferencedSequence(int sequenceIndexInAlignment) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(sequenceIndexInAlignment);
        SequenceDocument seq = wrapper.getInternal();
        if(seq instanceof AlignmentSequence) {
            AlignmentSequence alignmentSequence = (AlignmentSequence)seq;
            if(alignmentSequence.hasDiscardedReference()) {
                return null;
            }
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(alignmentSequence.getReferencedDocumentUrn());
            if(doc == null) {
                return null;
            }
            return new ReferencedSequence(doc, alignmentSequence.getReferencedDocumentIndexInSequenceListDocument());
        }
        return null;
    }

    /**
     * ordering[i] is taken as the old index of the row that ends up at position i. The contig
     * reference index follows its row; a value of -1 matches nothing and stays -1.
     */
    public void reorderSequences(int[] ordering) {
        GeneralUtilities.reorder(alignmentSequenceWrappers, ordering);
        for(int i = 0; i < ordering.length; i++) {
            if(ordering[i] == contigReferenceSequenceIndex) {
                contigReferenceSequenceIndex = i;
                break;
            }
        }
    }

    /**
     * The removed row is rotated to the end and then dropped. With 5 rows and index 1 the ordering
     * is [0,2,3,4,1], so a contig reference at 3 becomes 2.
     */
    public void removeSequence(int index) {
        int count = alignmentSequenceWrappers.size();
        if(index != count-1) {
            int[] ordering = new int[count];
            for(int i = 0; i < index; i++) {
                ordering[i] = i;
            }
            for(int i = index; i < count-1; i++) {
                ordering[i] = i+1;
            }
            ordering[count-1] = index;
            reorderSequences(ordering);
        }
        alignmentSequenceWrappers.remove(count-1);
    }

    public boolean canAddAndRemoveSequences() {
        return true;
    }

    /**
     * Row 0 sets the length that every later row must match; the comparison is with the copy just
     * appended.
     */
    public void addSequence(SequenceDocument sequence) {
        DefaultSequenceDocument copy = createSequenceCopy(sequence);
        this.alignmentSequenceWrappers.add(AlignmentSequenceWrapper.create(copy));
        if(copy.getSequenceLength() != alignmentSequenceWrappers.get(0).getSequenceLength()) {
            throw new IllegalArgumentException("All sequences in an alignment must be the same length");
        }
    }

    public boolean setReferencedDocument(int index, AnnotatedPluginDocument document) {
        AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(index);
        // Converts the row if necessary; -1 marks the reference as a whole document rather than a
        // list entry.
        return alignmentSequence.setReferencedDocument(document, -1);
    }

    public boolean setReferencedSequence(int sequenceIndexInAlignment, ReferencedSequence referencedSequence) {
        AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(sequenceIndexInAlignment);
        // A null reference clears the row's link through the same setter.
        if(referencedSequence == null) {
            return alignmentSequence.setReferencedDocument(null, -1);
        }
        return alignmentSequence.setReferencedDocument(referencedSequence.getReferencedDocument(), referencedSequence.getIndexInSequenceListDocument());
    }

    public boolean setReferencedSequenceListDocument(int sequenceIndexInAlignment, AnnotatedPluginDocument sequenceListDocument, int sequenceIndexInSequenceListDocument) {
         AlignmentSequence alignmentSequence = getAlignmentSequenceConvertingIfNecessary(sequenceIndexInAlignment);
        return alignmentSequence.setReferencedDocument(sequenceListDocument, sequenceIndexInSequenceListDocument);
    }

    public void setContig(boolean isContig) {
        this.isContig = isContig;
    }

    public boolean isContig() {
        return isContig;
    }

    public boolean isFreeEndGapAlignment() {
        // A contig always counts as a free end gap alignment, whatever the stored flag says.
        return isContig() || isFreeEndGapAlignment;
    }

    public void setFreeEndGapAlignment(boolean freeEndGapAlignment) {
        isFreeEndGapAlignment = freeEndGapAlignment;
    }

    public void setSequenceName(int index, String newName, boolean allowModifyingOriginals) {
            // Renaming also converts a plain row into an AlignmentSequence first.
            getAlignmentSequenceConvertingIfNecessary(index).setName(newName, allowModifyingOriginals);
    }

    /**
     * Plain rows are replaced inside their wrapper by an AlignmentSequence built from a gapless
     * copy and the current gapped string, with no URN, revision -1, not reversed and list index 0.
     * The conversion happens once, and later calls return the same object.
     */
    private AlignmentSequence getAlignmentSequenceConvertingIfNecessary(int index) {
        AlignmentSequenceWrapper wrapper = alignmentSequenceWrappers.get(index);
        SequenceDocument internal = wrapper.getInternal();
        if(internal instanceof AlignmentSequence) {
            return (AlignmentSequence)internal;
        }

        //need to replace the sequence with an editable sequence.
        DefaultSequenceDocument ungappedSequence = createSequenceCopy(SequenceExtractionUtilities.removeGaps(internal));
        AlignmentSequence alignmentSequence = createAlignmentSequence(ungappedSequence, internal.getCharSequence(), null, -1, false, 0);
        wrapper.setInternal(alignmentSequence);
        return alignmentSequence;
    }

    public boolean canSetSequenceNames() {
        return true;
    }

    public void setName(String name) {
        // Stored as given, without the uniqueness step that initializeFields applies.
        this.name = name;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setAlignmentOptions(String alignmentOptions) {
        this.alignmentOptions = alignmentOptions;
    }

    /**
     * Creates a deep copy of the specified sequence document
     *
     * @param original  the original SequenceDocument
     * @return  A new SequenceDocument with the same name, description, creation date, sequence, graph, annotations and sequence fields.
     */
    static DefaultSequenceDocument createSequenceCopy(SequenceDocument original) {
        String name = original.getName();
        String description = original.getDescription();
        Date creationDate = original.getCreationDate();
        CharSequence residues = original.getCharSequence();

        DefaultSequenceDocument result;
        if (original instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequence = (NucleotideGraphSequenceDocument)original;
            result = new DefaultNucleotideGraphSequence(name, description, residues, creationDate, graphSequence);
        } else if (original instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, description, residues, creationDate);
        } else {
            result = new DefaultAminoAcidSequence(name, description, residues, creationDate);
        }

        for(SequenceAnnotation annotation : original.getSequenceAnnotations()) {
            // must make a copy and *not* add the original annotation, since the copy stored here
            // may later be adjusted independently of the original sequence.
            result.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        SequenceExtractionUtilities.copyDocumentFields(original, result, false);
        return result;
    }

    public void setContigReferenceSequenceIndex(int referenceSequenceIndex) {
        // Only the upper bound is checked, so -1, the value that means no reference row, can be
        // set again.
        if(referenceSequenceIndex >= getNumberOfSequences()) {
            throw new IllegalArgumentException("setContigReferenceSequenceIndex="+referenceSequenceIndex+" is not in the range [0,"+getNumberOfSequences()+")");
        }
        this.contigReferenceSequenceIndex = referenceSequenceIndex;
    }

    public int getContigReferenceSequenceIndex() {
        return contigReferenceSequenceIndex;
    }

    public boolean isQueryCentricAlignment() {
        return isQueryCentricAlignment;
    }

    public void setQueryCentricAlignment(boolean isQueryCentricAlignment) {
        this.isQueryCentricAlignment = isQueryCentricAlignment;
    }

    /**
     * Element name shared by the binary writer and reader for referenced URNs kept outside the
     * binary file.
     */
    private String REFERENCED_URN_ELEMENT_NAME = "referencedUrn";

    private void serializeReferencedUrnsToXml(Element root, DefaultSequenceDocument s) {
        if(s == null) {
            return;
        }
        // Each URN is appended in list order, which deserializeReferencedUrnsFromXml relies on
        // when consuming them.
        List<URN> referencedUrns = s.getReferencedDocumentUrns();
        if(!referencedUrns.isEmpty()) {
            for(URN referencedUrn : referencedUrns) {
                root.addContent(referencedUrn.toXML(REFERENCED_URN_ELEMENT_NAME));
            }
        }
    }

    /**
     * URNs come back in document order; a single malformed one fails the whole load.
     */
    private List<URN> getReferencedUrnsFromXml(Element rootElement) throws XMLSerializationException {
        List<Element> referencedUrnElements = rootElement.getChildren(REFERENCED_URN_ELEMENT_NAME);
        List<URN> referencedUrns = new ArrayList<URN>();
        for(Element referencedUrnElement : referencedUrnElements) {
            try {
                referencedUrns.add(URN.fromXML(referencedUrnElement));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        }
        return referencedUrns;
    }

    /**
     * The count is taken from the restored sequence's own URN list, which is then refilled from
     * the XML list. For example, index 3 with two references takes entries 3 and 4 and returns 5.
     */
    private int deserializeReferencedUrnsFromXml(List<URN> referencedUrns, int currentReferencedUrnIndex, DefaultSequenceDocument sequenceDocument) {
        int numberOfReferences = sequenceDocument.getReferencedDocumentUrns().size();
        if(numberOfReferences > 0) {
            sequenceDocument.clearReferencedDocumentUrns();
            for(int j = 0; j < numberOfReferences; j++) {
                sequenceDocument.addReferencedDocumentUrn(referencedUrns.get(currentReferencedUrnIndex++));
            }
        }
        return currentReferencedUrnIndex;
    }


    /**
     * Used only for its class name, reported by getFieldValue as the override document type of
     * contigs.
     */
    private static interface Contig {
    }
}
