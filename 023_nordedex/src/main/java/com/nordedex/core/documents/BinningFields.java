/*
 * Computes sequencing quality metrics and Low, Medium or High bins for nucleotide trace sequences
 * and contig alignments, and exposes them as document fields. Binning options for a document are
 * looked up in order: the document's own XML, then hidden elements on its database and each
 * writable parent database, then the global preferences held in binningPreferences. A static
 * initializer installs those preferences as the active options and watches them for changes that
 * need a rebuild. After such a change, and if the user agrees, it re-runs field generation on a
 * background thread over the documents in the chosen databases. Sequence fields come from the
 * untrimmed intervals, meaning the stretches between "trimmed" annotations, and their quality
 * scores. Contig fields come from one column-by-column pass over the aligned reads plus a
 * consensus built from the alignment.
 */
package com.nordedex.core.documents;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class BinningFields {
    /**
     * Decimal places passed to Percentage for the three sequence quality percentages and for
     * reference coverage; the two contig quality Percentage values built in
     * getContigFieldsAndValues do not pass it.
     */
    static final int NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES = 1;

    /**
     * Global preferences whose tab name is "Sequencing"; its active options are the fallback in
     * getActiveBinningOptions whenever neither a document nor its databases carry stored options.
     */
    private static PluginPreferences<BinningOptions> binningPreferences = new PluginPreferences<BinningOptions>() {
        @Override
        protected BinningOptions createOptions() {
            return new BinningOptions("");
        }

        @Override
        public String getTabName() {
            return "Sequencing";
        }
    };

    /**
     * Tables indexed by char code 0 to 255, filled once in the static initializer, so the per-base
     * loops only index an array.
     */
    private static char[] upperCase;
    private static final int MAX_CHARS = 256;
    /**
     * An entry is true only when the jebl state for that char exists, is not a gap and is
     * ambiguous; chars with no state stay false.
     */
    private static boolean[] nucleotideAmbiguities;
    private static boolean[] proteinAmbiguities;

    static {
        // Installs the stored preferences as the active options as soon as the class loads, before
        // the change listener below exists.
        BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
        binningPreferences.addActiveOptionsChangedListener(new SimpleListener() {

        public void objectChanged() {
            // Compares the current active options with the new ones; when no rebuild is needed the
            // listener returns early and the active options are left unchanged.
            if (!BinningOptions.getActiveBinningOptions().documentsRequireRebuildIfOptionsChangedTo(binningPreferences.getActiveOptions())) {
                return;
            }
            // Both the update of the active options and the dialog are deferred to the Swing event
            // thread, because promptUserToApplySettingsToEntireDatabase shows a dialog.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
                    promptUserToApplySettingsToEntireDatabase();
                }
            });
        }
    });


        // Uppercasing makes lowercase and uppercase read bases equal when getContigProperties
        // compares columns; for example 'a' and 'A' map to the same entry.
        upperCase = new char[MAX_CHARS];
        for(char i = 0; i < MAX_CHARS; i++) {
            upperCase[i] = Character.toUpperCase(i);
        }
        nucleotideAmbiguities = new boolean[MAX_CHARS];
        proteinAmbiguities = new boolean[MAX_CHARS];
        for(char i = 0; i < MAX_CHARS; i++) {
            NucleotideState state = Nucleotides.getState(i);
            nucleotideAmbiguities[i] = state != null && !state.isGap() && state.isAmbiguous();
        }
        for(char i = 0; i < MAX_CHARS; i++) {
            AminoAcidState state = AminoAcids.getState(i);
            proteinAmbiguities[i] = state != null && !state.isGap() && state.isAmbiguous();
        }
    }

    /**
     * Asks whether to rebuild fields for existing documents; on Yes the rebuild runs on a separate
     * minimum-priority thread, so the database walk does not run on the event thread.
     */
    private static void promptUserToApplySettingsToEntireDatabase() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Apply binning preferences to all existing documents?");
        GCheckBox checkbox = null;
        String message = "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?";
        // The server checkbox is offered only when some database is not local; with no checkbox
        // applyToServerDatabases is false, so only local databases are processed.
        if(hasServerDatabases()) {
            checkbox = new GCheckBox("Apply to all server database documents too");
        }
        if(Dialogs.YES == Dialogs.showDialog(options, message, checkbox)) {
            // Read here, on the event thread, and captured as final for use on the worker thread.
            final boolean applyToServerDatabases = checkbox != null && checkbox.isSelected();
            Thread applySettingsThread = new Thread(new Runnable() {
                public void run() {
                    applySettingsToEntireDatabase(applyToServerDatabases);
                }
            });
            applySettingsThread.setPriority(Thread.MIN_PRIORITY);
            applySettingsThread.start();
        }
    }

    /**
     * Collects the target databases, then walks each one as one subtask of the shared progress
     * frame, rebuilding and saving the cached fields of each retrieved nucleotide graph sequence
     * or alignment document.
     */
    private static void applySettingsToEntireDatabase(boolean applyToServerDatabases) {
        List<WritableDatabaseService> databases = new ArrayList<WritableDatabaseService>();
        for (WritableDatabaseService database : CommonUtilities.getLocalDatabaseServices()) {
            if(!database.isLocal() && !applyToServerDatabases) { // If we are not applying settings to server databases AND this is one
                continue;
            }
            databases.add(database);
        }

        // A cancelable progress frame with 1000 steps, split evenly into one subtask per selected
        // database; with no databases the loop below runs zero times.
        ProgressListener progress = new ProgressFrame("Applying binning preferences", "Applying binning preferences", 1000, true);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, databases.size());

        for (final WritableDatabaseService writableDatabaseService : databases) {
            // Cancellation is checked here only between databases.
            if(progress.isCanceled()) {
                break;
            }
            compositeProgress.beginSubtask();

            // An empty-text query is passed to retrieve, and each document the service delivers
            // goes through the callback below.
            Query query = Query.Factory.createQuery("");

            try {
                writableDatabaseService.retrieve(query, new RetrieveCallback(compositeProgress) {
                    // Results that arrive as plain plugin documents are ignored; only annotated
                    // documents are rebuilt.
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {}

                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        AnnotatedDocumentImplementation adi = (AnnotatedDocumentImplementation)document;
                        Class<? extends PluginDocument> documentClass = adi.getDocumentClass();
                        // Only documents whose plugin class is a nucleotide graph sequence or an
                        // alignment are rebuilt and saved, matching the classes
                        // getDisplayableFields lists fields for.
                        if (isClassWeGenerateFieldsFor(documentClass)) {
                            adi.rebuildFieldCacheFromPluginDocument();
                            adi.save();
                        }
                    }
                }, new URN[0]);
            } catch (final DatabaseServiceException e) {
                // A failure after the user cancelled is dropped silently; otherwise the error is
                // shown on the event thread and the loop still goes on to the next database.
                if(progress.isCanceled()) {
                    continue;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.displayExceptionMessage("Failed to apply binning preferences", e);
                    }
                });
            }
        }
        // Marks the whole composite progress complete whether the loop finished or broke on
        // cancellation.
        compositeProgress.setComplete();
    }

    /**
     * Returns true as soon as one service from getLocalDatabaseServices reports isLocal false; the
     * result decides whether the server checkbox is offered.
     */
    private static boolean hasServerDatabases() {
        for(WritableDatabaseService service : CommonUtilities.getLocalDatabaseServices()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exposes the shared preferences object; changes made through it reach the listener registered
     * in the static initializer.
     */
    public static PluginPreferences<BinningOptions> getBinningPreferences() {
        return binningPreferences;
    }

    /**
     * Gets the user's active binning options. If the document has options associated with it these will be used
     * otherwise the global binning options will be used.
     *
     * @param document The document to find binning options for if {@code null} global preferences will be used
     * @return The binning options.
     */
    public static BinningOptions getActiveBinningOptions(AnnotatedPluginDocument document) {
        // An IOException while reading the document's own "binningOptions" XML is printed and the
        // lookup continues at the document's database.
        if(document != null) {
            Element xml = null;
            try {
                xml = document.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(xml == null && document.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService service = (WritableDatabaseService) document.getDatabase();
                while(service != null) {
                    // try to use the binning options stored in the database
                    try {
                        xml = service.getHiddenElement("binningOptions", ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        // ignore. There is no stored options.
                    }
                    if(xml != null) {
                        break;
                    }
                    // Binning options not set for this service, check parent.
                    GeneiousService parent = service.getParentService();
                    // The walk up the service tree ends at the first parent that is not a
                    // WritableDatabaseService, and a null parent counts as one.
                    if(parent instanceof WritableDatabaseService) {
                        service = (WritableDatabaseService) parent;
                    } else {
                        service = null;
                    }
                }
            }
            // Each call builds a new BinningOptions from the XML it found, so repeated calls for
            // the same document parse it again.
            if(xml != null) {
                // Use options from document
                BinningOptions options = new BinningOptions("");
                options.valuesFromXML(xml);
                return options;
            }
        }
        // Fallback to global options
        return binningPreferences.getActiveOptions();
    }


    /**
     * Bin grades in increasing order of quality; color is a hex RGB string used only in the HTML
     * text.
     */
    public enum  Bin {
        Low("Low", "C13D26", 1),
        Medium("Medium", "E9A02D", 2),
        High("High", "49993F", 3);

        private final String name;
        private final String color;
        private final int rank;

        Bin(String name, String color, int rank) {
            this.name = name;
            this.color = color;
            this.rank = rank;
        }

        @Override
        public String toString() {
            // Produces HTML such as <html><head><2></head><b><font
            // color='#E9A02D'>Medium</font></b></html>; the rank digit is the first character that
            // differs among the three strings, so comparing them as text orders Low, Medium and
            // High by rank.
            return "<html><head><"+rank+"></head><b><font color='#" + color + "'>" + name + "</font></b></html>";
        }
    }

    /**
     * isAssignableFrom also matches subclasses, so any document class implementing either
     * interface has its fields rebuilt.
     */
    private static boolean isClassWeGenerateFieldsFor(Class<? extends PluginDocument> c) {
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(c) || SequenceAlignmentDocument.class.isAssignableFrom(c);
    }

    /**
     * A null class returns all eleven fields. A class implementing both interfaces gets both
     * groups, and BIN is still added once.
     */
    public static List<DocumentField> getDisplayableFields(Class<? extends PluginDocument> c) {
        List<DocumentField> result = new ArrayList<DocumentField>();
        if(c == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(c)) {
            result.add(DocumentField.POST_TRIM_LENGTH);
            result.add(DocumentField.AMBIGUITIES);
            result.add(DocumentField.LOW_QUALITY_PERCENT);
            result.add(DocumentField.MEDIMUM_QUALITY_PERCENT);
            result.add(DocumentField.HIGH_QUALITY_PERCENT);
        }
        if(c == null || SequenceAlignmentDocument.class.isAssignableFrom(c)) {
            result.add(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED);
            result.add(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            result.add(DocumentField.CONTIG_MEAN_COVERAGE);
            result.add(DocumentField.DISAGREEMENTS);
            result.add(DocumentField.INDEL_DISAGREEMENTS);
        }

        if(c == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(c) || SequenceAlignmentDocument.class.isAssignableFrom(c)) {
            result.add(DocumentField.BIN);
        }
        return result;
    }

    /**
     * Graph sequences are checked first, so a document that is both a graph sequence and an
     * alignment gets sequence fields. Alignments that are not contigs, or that have more sequences
     * than the ContigBinning.maximumSequencesInContigToCalculateBinFor setting (1000 when absent),
     * produce an empty list, as do all other documents.
     */
    public static List<DocumentFieldAndValue> getDisplayableFieldsAndValues(AnnotatedPluginDocument annotatedDocument, PluginDocument document) {
        if(document instanceof NucleotideGraphSequenceDocument) {
            return getNucleotideGraphSequenceFieldsAndValues(annotatedDocument, (NucleotideGraphSequenceDocument) document);
        }
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            if(alignment.isContig() && alignment.getNumberOfSequences() <=
                    UserEditablePreferences.getIntSettingIfNotPresent("ContigBinning.maximumSequencesInContigToCalculateBinFor", 1000)) {
                return getContigFieldsAndValues(annotatedDocument, alignment);
            } //if it is not a contig or it has too many sequences, then we can't calculate anything about it
        }
        return Collections.emptyList();
    }

    /**
     * Contigs with fewer than two sequences get an empty list, which also keeps
     * getContigProperties from throwing.
     */
    private static List<DocumentFieldAndValue> getContigFieldsAndValues(AnnotatedPluginDocument annotatedAlignment, SequenceAlignmentDocument contig) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        int numberOfSequences = contig.getNumberOfSequences();
        if (numberOfSequences >= 2) {
            // This one getContigProperties call supplies every value below, including the
            // consensus-based quality and stop-codon figures.
            ContigProperties contigProperties = getContigProperties(annotatedAlignment, contig);

            // Reference coverage is listed only when the contig has a reference sequence.
            if(contigProperties.hasReferenceSequence) {
                fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED,
                        new Percentage(contigProperties.percentageReferenceCoverage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
            }

            fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_MEAN_COVERAGE, contigProperties.meanCoverage));
            fields.add(new DocumentFieldAndValue(DocumentField.CONSENSUS_SEQUENCE_LENGTH, contigProperties.numberOfBasesCoveredByReads));
            // Bin thresholds come from the options resolved for this document.
            Bin bin = getContigBin(annotatedAlignment, contigProperties);

            fields.add(new DocumentFieldAndValue(DocumentField.BIN, bin.toString()));
            fields.add(new DocumentFieldAndValue(DocumentField.DISAGREEMENTS, contigProperties.numberOfMismatches));
            fields.add(new DocumentFieldAndValue(DocumentField.INDEL_DISAGREEMENTS, contigProperties.numberOfGapMismatches));

            // Holds Integer.MAX_VALUE when neither assembly bin level asks for stop codons,
            // because getContigProperties then skips the count.
            fields.add(new DocumentFieldAndValue(DocumentField.NUMBER_OF_STOP_CODONS, contigProperties.maxNumberOfStopCodons));
            // The quality percentages are null only when the consensus is not a graph sequence,
            // and are then left out.
            if(contigProperties.percentHighQualityBases != null) {
                fields.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT,
                        new Percentage(contigProperties.percentHighQualityBases.doubleValue())));
            }
            if(contigProperties.percentLowQualityBases != null) {
                fields.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT,
                        new Percentage(contigProperties.percentLowQualityBases.doubleValue())));
            }
            // These two field definitions are created anew on each call; their values are null
            // when stop codons were not counted.
            fields.add(new DocumentFieldAndValue(new DocumentField("Binning Genetic Code",
                    "The genetec code which produces the least number of stop codons", "binningGeneticCode", String.class, false, false), contigProperties.geneticCode));
            fields.add(new DocumentFieldAndValue(new DocumentField("Min Stop Codons Frame",
                    "The translation frame and direction which gives the least number of stop codons (in conjunction with the genetic code and read direction)",
                    "readFrame", String.class, false, false), "Frame " + contigProperties.readPhase + " " + contigProperties.direction));
        }
        return fields;
    }

    /**
     * Each of these helpers recomputes the full ContigProperties, including a new consensus, and
     * throws IllegalArgumentException for fewer than two sequences.
     */
    static double getPercentageOfReferenceSequenceCovered(AnnotatedPluginDocument contig, SequenceAlignmentDocument alignment) {
        return getContigProperties(contig, alignment).percentageReferenceCoverage;
    }

    static double getMeanCoverage(AnnotatedPluginDocument annotatedAlignment, SequenceAlignmentDocument contig) {
        return getContigProperties(annotatedAlignment, contig).meanCoverage;
    }

    static int getNumberOfMismatches(AnnotatedPluginDocument annotatedAlignment, SequenceAlignmentDocument contig) {
        return getContigProperties(annotatedAlignment, contig).numberOfMismatches;
    }

    /**
     * Passes null as the document, so the bin thresholds come from the global preferences, while
     * the properties themselves use the options resolved for annotatedAlignment.
     */
    static Bin getContigBin(AnnotatedPluginDocument annotatedAlignment, SequenceAlignmentDocument contig) {
        return getContigBin(null, getContigProperties(annotatedAlignment, contig));
    }

    /**
     * Values from one pass over a contig. The boxed quality fields are null only when the
     * consensus is not a graph sequence; readPhase, direction and geneticCode are null when stop
     * codons are not counted.
     */
    private static class ContigProperties {
        final double meanCoverage;
        final double percentageReferenceCoverage;
        final int referenceSequenceLength;
        final int numberOfBasesCoveredByReads;
        final int numberOfMismatches;
        final int numberOfGapMismatches;
        final int maxNumberOfStopCodons;
        final boolean hasReferenceSequence;
        final String direction, geneticCode;
        final Integer readPhase;
        final Double percentHighQualityBases;
        final Double percentLowQualityBases;

        private ContigProperties(boolean hasReferenceSequence, double meanCoverage,
                                 double percentageReferenceCoverage,
                                 int referenceSequenceLength, int numberOfBasesCoveredByReads, int numberOfMismatches,
                                 int numberOfGapMismatches, int maxNumberOfStopCodons, String direction,
                                 String geneticCode, Integer readPhase, Double percentHighQualityBases,
                                 Double percentLowQualityBases) {

            this.hasReferenceSequence = hasReferenceSequence;
            this.meanCoverage = meanCoverage;
            this.percentageReferenceCoverage = percentageReferenceCoverage;
            this.referenceSequenceLength = referenceSequenceLength;
            this.numberOfBasesCoveredByReads = numberOfBasesCoveredByReads;
            this.numberOfMismatches = numberOfMismatches;
            this.numberOfGapMismatches = numberOfGapMismatches;
            this.maxNumberOfStopCodons = maxNumberOfStopCodons;

            this.direction = direction;
            this.geneticCode = geneticCode;
            this.readPhase = readPhase;
            this.percentHighQualityBases = percentHighQualityBases;
            this.percentLowQualityBases = percentLowQualityBases;
        }
    }

    /**
     * Makes one pass over each sequence's trimmed range, recording for each column the first
     * non-reference base seen, the read depth and whether the reference has a base there. It then
     * totals these and builds a consensus for the quality and stop-codon figures. Column indexes
     * are 0-based alignment positions.
     */
    private static ContigProperties getContigProperties(AnnotatedPluginDocument contig, SequenceAlignmentDocument alignment) {
        int numberOfSequences = alignment.getNumberOfSequences();
        if(numberOfSequences < 2) {
            throw new IllegalArgumentException("Can't get properties of a contig with less than 2 sequences");
        }
        // The first sequence's length sets the width of every per-column array, so every row is
        // taken to be that long.
        int contigLength = alignment.getSequence(0).getSequenceLength();
        final int gapMismatch = MAX_CHARS; //a value outside the single-byte range marks gap mismatches in the consensus array
        final int mismatch = 0xFF; //marks positions whose mismatch has already been counted

        int numberOfMismatches = 0;
        int numberOfGapMismatches = 0;
        // A negative reference index means there is no reference; no row then matches
        // isReferenceSequence.
        int referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        boolean hasReference = referenceSequenceIndex >= 0;
        BitSet referenceBases = new BitSet(contigLength);
        // depth counts non-reference reads covering each column; referenceBases marks columns
        // where the reference has a non-gap base.
        int[] depth = new int[contigLength];
        //if consensus[i] == 0, we know we have not seen a base at the position before
        char[] consensus = new char[contigLength];

        for (int seqIndex = 0; seqIndex < numberOfSequences; seqIndex++) {
            boolean isReferenceSequence =  seqIndex == referenceSequenceIndex;
            SequenceDocument sequence = alignment.getSequence(seqIndex);
            SequenceCharSequence charSequence = sequence.getCharSequence();

            // Trimmed region
            int start = charSequence.getLeadingGapsLength();
            // start and end begin as the first and last non-gap 0-based columns and are then moved
            // past any "trimmed" interval covering them; intervals are 1-based, hence the +1 when
            // testing containment.
            int end = charSequence.getTrailingGapsStartIndex() - 1;
            // Each interval is checked once, in annotation order, so a trim covering the moved
            // start only applies if it comes later in the list.
            for (SequenceAnnotationInterval trimInterval : getTrimAnnotationIntervals(sequence)) {
                if(trimInterval.contains(start + 1)) {
                    // Moves start to the 0-based column just after the trim: for an interval
                    // 1..20, start 0 becomes 20, which is position 21.
                    start = trimInterval.getMaximumIndex() + 1 - 1;
                }
                if(trimInterval.contains(end + 1)) {
                    // Moves end to the 0-based column just before the trim: for an interval
                    // 481..500 and end 499, end becomes 479, which is position 480.
                    end = trimInterval.getMinimumIndex() - 1 - 1;
                }
            }
            for (int baseIndex = start; baseIndex <= end; baseIndex++) {
                char base = charSequence.charAt(baseIndex);
                // Chars outside 0..255 skip the table and are compared unchanged.
                if(base >= 0 && base < MAX_CHARS) {
                    base = upperCase[base];
                }
                if (!isReferenceSequence) {
                    // A zero entry means no read has reached this column yet, so the first read's
                    // base, gap included, becomes its value.
                    if(consensus[baseIndex] == 0) {
                        consensus[baseIndex] = base;
                    } else if((consensus[baseIndex] >= mismatch && base != '-') || consensus[baseIndex] == base) {
                        //do nothing
                    } else {
                        // Entries at or above mismatch (0xFF) are markers, not bases, so each
                        // column adds at most one to numberOfMismatches; a gap disagreement seen
                        // first in a column also adds here.
                        if(consensus[baseIndex] < mismatch) {
                            //we only increase mismatch count if its the first time we noticed that there is a mismatch
                            //Otherwise we have already counted it.
                            numberOfMismatches++;
                        }
                        // A gap disagreement, where either side is '-', is counted at most once
                        // per column and marks it with gapMismatch; other disagreements mark it
                        // with mismatch unless it already holds gapMismatch. Example: reads A, G
                        // and - in one column give one mismatch and one gap mismatch, and the
                        // column ends at gapMismatch.
                        if(!((base == '-' || consensus[baseIndex] == '-') && consensus[baseIndex] < gapMismatch)) {
                            if(consensus[baseIndex] < gapMismatch) {
                                consensus[baseIndex] = (char)mismatch;
                            }
                        } else {
                            numberOfGapMismatches++;
                            consensus[baseIndex] = (char)gapMismatch;
                        }
                    }
                }
                // Same as: a non-gap reference base marks the column in referenceBases, and each
                // non-reference read position in the trimmed range, internal gaps included, adds
                // one to depth. Reference rows never add depth.
                if (!(base == '-' || !isReferenceSequence)) {
                    referenceBases.set(baseIndex);
                } else if (!isReferenceSequence) {
                    depth[baseIndex]++;
                }
            }
        }

        // With a reference, length, coverage and depth are counted only over columns where the
        // reference has a base; without one, depth is summed over all columns. Example: reference
        // bases in four columns with depths 2, 3, 0 and 1 give reference length 4, three covered,
        // total 6, 75% covered and mean coverage 6 / 4 = 1.5.
        int referenceSequenceLength = 0;
        int referenceSequenceBasesCoveredByReads = 0;
        int numberOfBasesCoveredByReads = 0;
        long totalCoverage = 0;
        for (int i = 0; i < contigLength; i++) {
            if(hasReference) {
                if(referenceBases.get(i)) {
                    referenceSequenceLength++;
                    if(depth[i] > 0) {
                        referenceSequenceBasesCoveredByReads++;
                        totalCoverage += depth[i];
                    }
                }
            } else {
                totalCoverage += depth[i];
            }

            // numberOfBasesCoveredByReads counts each column with any depth, whether the reference
            // has a base there or not; it is reported as the consensus length and is the
            // mean-coverage denominator when there is no reference.
            if(depth[i] > 0) {
                numberOfBasesCoveredByReads++;
            }
        }

        // A reference length of zero, which includes having no reference, gives 0 instead of
        // dividing by zero.
        double percentageOfReferenceSequenceCovered = referenceSequenceLength == 0 ? 0d : 100.0d * referenceSequenceBasesCoveredByReads / referenceSequenceLength;
        // Starts at Integer.MAX_VALUE so the first frame tried always becomes the minimum, and
        // stays there if stop codons are not counted.
        int maxNumberOfStopCodons = Integer.MAX_VALUE;
        String direction = null, geneticCodeName = null;
        Integer phase = null;
        // The options resolved for this contig decide whether stop codons are counted.
        BinningOptions bo = getActiveBinningOptions(contig);
        Double percentLowQualityBases = null, percentHighQualityBases = null;
        // The consensus ignores gaps and end gaps, always removes gaps and uses a weighted 60%
        // threshold; its own quality values feed the low and high quality percentages.
        ConsensusOptions options = new ConsensusOptions(true, true, true, true, true);
        options.setValue("mapQuality", true);
        options.setIgnoreGaps(true);
        options.setIgnoreEndGaps(true);
        options.setAlwaysRemoveGaps(true);
        options.setValue("thresholdPercent", "weighted_60");
        DefaultSequenceDocument sdoc = ConsensusUtilities.createConsensus(alignment, options, ProgressListener.EMPTY);
        // Quality is measured over the consensus's untrimmed intervals. getQualityFields returns
        // an empty list when the consensus has no qualities, and the lookups then give 0.0, not
        // null, so both percentages are set whenever the consensus is a graph sequence.
        if(sdoc instanceof NucleotideGraphSequenceDocument) {
            List<DocumentFieldAndValue> fields = getQualityFields(contig, (NucleotideGraphSequenceDocument) sdoc, getUntrimmedIntervals(sdoc));
            percentLowQualityBases = getPercentageFieldValue(DocumentField.LOW_QUALITY_PERCENT, fields);
            percentHighQualityBases = getPercentageFieldValue(DocumentField.HIGH_QUALITY_PERCENT, fields);
        }
        // Stop codons are counted if either assembly bin level asks for them; meetsBinRequirements
        // ignores the count for a level that does not ask.
        if(bo.getHighAssemblyBinRequirements().calculateMaximumNumberOfStopCodons() ||
                bo.getMediumAssemblyBinRequirements().calculateMaximumNumberOfStopCodons()) {

            // Nucleotide contigs are translated in six frames with the document's genetic code;
            // otherwise the consensus's '*' characters are counted.
            if(alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                GeneticCode code = getGeneticCode(contig);
                if(code != null) {
                    geneticCodeName = code.getName();
                }
                // Frames are tried forward, then reverse, for offsets 0, 1 and 2; the strict <
                // keeps the first frame that reaches the minimum, so ties favour forward and lower
                // offsets. phase is reported 1-based.
                for(int i = 0; i < 3; i++) {
                    int numberOfStopCodons = getStopCodonCount(sdoc, code, i);
                    if(numberOfStopCodons < maxNumberOfStopCodons) {
                        maxNumberOfStopCodons = numberOfStopCodons;
                        direction = "forward";
                        phase = i+1;
                    }
                    numberOfStopCodons = getStopCodonCount(SequenceExtractionUtilities.reverseComplement(sdoc, false), code, i);
                    if(numberOfStopCodons < maxNumberOfStopCodons) {
                        maxNumberOfStopCodons = numberOfStopCodons;
                        direction = "reverse";
                        phase = i+1;
                    }
                    maxNumberOfStopCodons = Math.min(maxNumberOfStopCodons, numberOfStopCodons);
                }
            } else {
                maxNumberOfStopCodons = getStopCodonCount(sdoc);
            }
        }
        // Mean coverage divides by the reference length when there is a reference and by the
        // number of covered columns otherwise; a zero denominator gives 0.
        int denominator = hasReference ? referenceSequenceLength : numberOfBasesCoveredByReads;
        double meanCoverage = denominator == 0 ? 0d : (double)totalCoverage / denominator;
        return new ContigProperties(hasReference, meanCoverage, percentageOfReferenceSequenceCovered,
                referenceSequenceLength, numberOfBasesCoveredByReads,
                numberOfMismatches, numberOfGapMismatches, maxNumberOfStopCodons, direction, geneticCodeName,
                phase, percentHighQualityBases, percentLowQualityBases);
    }

    /**
     * Translates codons starting at index, index + 3, and so on while the start is below the
     * length minus 3, and counts those the genetic code maps to a stop. Example: length 10 and
     * index 1 check codons at 1 and 4.
     */
    private static int getStopCodonCount(SequenceDocument sdoc, GeneticCode code, int index) {
        int count = 0;
        for(int i = index; i < sdoc.getSequenceLength() - 3; i += 3) {
            AminoAcidState codon = code.getTranslation(sdoc.getCharSequence().subSequence(i, i+3).toString());
            if(codon.isStop()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts '*' characters; used for contigs whose first sequence is not a nucleotide sequence.
     */
    private static int getStopCodonCount(SequenceDocument sdoc) {
        int count = 0;
        for(int i = 0; i < sdoc.getSequenceLength(); i++) {
            if(sdoc.getCharSequence().charAt(i) == '*') {
                count++;
            }
        }
        return count;
    }

    /**
     * A genetic code field on the document takes priority, and a name for which
     * GeneticCode.valueOf returns null falls back to the universal code. With no field, or with a
     * null document, the code from the medium assembly requirements is used, found through the
     * same options lookup.
     */
    private static GeneticCode getGeneticCode(AnnotatedPluginDocument document) {
        Object value = document != null ? document.getFieldValue(DocumentField.GENETIC_CODE_FIELD) : null;
        if(value != null) {
            GeneticCode code = GeneticCode.valueOf(value.toString());
            return code != null ? code : GeneticCode.UNIVERSAL;
        }
        return getActiveBinningOptions(document).getMediumAssemblyBinRequirements().getGeneticCode();
    }

    /**
     * Builds the trace-sequence fields: untrimmed length, ambiguity count, the three quality
     * percentages when the sequence has qualities, and last the bin. The order matters, since the
     * bin reads the earlier entries back out of the list.
     */
    static List<DocumentFieldAndValue> getNucleotideGraphSequenceFieldsAndValues(AnnotatedPluginDocument annotatedDocument, NucleotideGraphSequenceDocument graphSequenceDocument) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(graphSequenceDocument);
        List<SequenceAnnotationInterval> untrimmedIntervals = getUntrimmedIntervals(graphSequenceDocument);
        CharSequence untrimmedSequence = getUntrimmedBases(graphSequenceDocument, untrimmedIntervals);
        fields.add(new DocumentFieldAndValue(DocumentField.POST_TRIM_LENGTH, untrimmedSequence.length()));
        fields.add(new DocumentFieldAndValue(DocumentField.AMBIGUITIES, getAmbiguityCount(untrimmedSequence, sequenceType)));
        fields.addAll(getQualityFields(annotatedDocument, graphSequenceDocument, untrimmedIntervals));
        // Missing quality fields read back as 0, but the trace flag is then false and
        // getSequenceBin skips the quality checks.
        Bin bin = getSequenceBin(annotatedDocument,
                getPercentageFieldValue(DocumentField.LOW_QUALITY_PERCENT, fields),
                getPercentageFieldValue(DocumentField.HIGH_QUALITY_PERCENT, fields),
                getIntegerFieldValue(DocumentField.AMBIGUITIES, fields),
                untrimmedSequence.length(),
                graphSequenceDocument.hasSequenceQualities());
        fields.add(new DocumentFieldAndValue(DocumentField.BIN, bin.toString()));

        return fields;

    }

    /**
     * Matches by identity against the DocumentField constants and returns 0 when the field is
     * absent; a value that is found must be an Integer for the cast.
     */
    private static int getIntegerFieldValue(DocumentField field, List<DocumentFieldAndValue> fields) {
        for(DocumentFieldAndValue pair : fields) {
            if(pair.getField() == field) {
                return (Integer) pair.getValue();
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the field is absent or its value is not a Percentage.
     */
    private static double getPercentageFieldValue(DocumentField field, List<DocumentFieldAndValue> fields) {
        for(DocumentFieldAndValue pair : fields) {
            if(pair.getField() == field && pair.getValue() instanceof Percentage) {
                return ((Percentage)pair.getValue()).doubleValue();
            }
        }
        return 0d;
    }

    /**
     * Applies the medium requirements, then the high ones: failing medium gives Low, failing high
     * gives Medium. Quality limits apply only to sequences with quality values. Example: if medium
     * allows 2 ambiguities and high allows 0, a trace with 1 ambiguity that passes every other
     * test is Medium.
     */
    private static Bin getSequenceBin(AnnotatedPluginDocument annotatedDocument, double lowQualityPercent, double highQualityPercent, int ambiguities, int length, boolean trace) {
        BinningOptions.SequenceBinRequirements requirements = getActiveBinningOptions(annotatedDocument).getMediumSequenceBinRequirements();

        if(trace && (highQualityPercent < requirements.getMinimumHighQuality() || lowQualityPercent > requirements.getMaximumLowQuality())) {
            return Bin.Low;
        }
        if(ambiguities > requirements.getMaximumAmbiguities() ||
                length < requirements.getMinimumSequenceLength()) {
            return Bin.Low;
        }
        // Reached only when every medium test passed.
        requirements = getActiveBinningOptions(annotatedDocument).getHighSequenceBinRequirements();

        if(trace && (highQualityPercent < requirements.getMinimumHighQuality() || lowQualityPercent > requirements.getMaximumLowQuality())) {
            return Bin.Medium;
        }
        if(ambiguities > requirements.getMaximumAmbiguities() ||
                length < requirements.getMinimumSequenceLength()) {
            return Bin.Medium;
        }
        return Bin.High;
    }

    /**
     * The same two-step test for contigs: failing medium gives Low, passing medium but failing
     * high gives Medium, and passing both gives High.
     */
    private static Bin getContigBin(AnnotatedPluginDocument document, ContigProperties contigProperties) {
        BinningOptions.AssemblyBinRequirements requirements = getActiveBinningOptions(document).getMediumAssemblyBinRequirements();
        if(!meetsBinRequirements(requirements, contigProperties)) {
            return Bin.Low;
        }
        requirements = getActiveBinningOptions(document).getHighAssemblyBinRequirements();
        if(!meetsBinRequirements(requirements, contigProperties)) {
            return Bin.Medium;
        }
        return Bin.High;
    }

    /**
     * Every check must pass. Quality checks are skipped when the percentage is null, reference
     * coverage is checked only when there is a reference, and the stop-codon limit only when this
     * level asks for it.
     */
    private static boolean meetsBinRequirements(BinningOptions.AssemblyBinRequirements requirements, ContigProperties contigProperties) {
        if(contigProperties.numberOfMismatches > requirements.getMaximumDisagreements()) {
            return false;
        }
        if(contigProperties.numberOfBasesCoveredByReads < requirements.getMinimumConsensusLength()) {
            return false;
        }

        if(contigProperties.meanCoverage < requirements.getMinimumMeanCoverage()) {
            return false;
        }

        if(contigProperties.percentLowQualityBases != null && contigProperties.percentLowQualityBases.doubleValue() >
                requirements.getMaxPercentLowQualityBases()) {
            return false;
        }

        if(contigProperties.percentHighQualityBases != null && contigProperties.percentHighQualityBases.doubleValue() <
                requirements.getMinPercentHighQualityBases()) {
            return false;
        }

        if(contigProperties.hasReferenceSequence && contigProperties.percentageReferenceCoverage < requirements.getMinimumPercentageOfReferenceLength()) {
            return false;
        }

        if(requirements.calculateMaximumNumberOfStopCodons() &&
                contigProperties.maxNumberOfStopCodons > requirements.getMaximumNumberOfStopCodons()) {
            return false;
        }
        return true;
    }

    /**
     * Classifies each untrimmed base by its quality score: at least highQuality is high, at least
     * mediumQuality is medium, and anything below is low. Example: ten bases with seven high, two
     * medium and one low give 10% low, 20% medium and 70% high.
     */
    private static List<DocumentFieldAndValue> getQualityFields(AnnotatedPluginDocument annotatedDocument, NucleotideGraphSequenceDocument graphSequenceDocument, List<SequenceAnnotationInterval> untrimmedIntervals) {
        if(!graphSequenceDocument.hasSequenceQualities()) {
            return Collections.emptyList();
        }

        int totalLowQualityBases = 0;
        int totalMediumQualityBases = 0;
        int totalHighQualityBases = 0;
        int mediumQuality = getActiveBinningOptions(annotatedDocument).getMinimumMediumQualityLevel();
        int highQuality = getActiveBinningOptions(annotatedDocument).getMinimumHighQualityLevel();
        for (SequenceAnnotationInterval interval : untrimmedIntervals) {
            // Intervals are 1-based and inclusive, so both ends shift down by one to index the
            // 0-based qualities.
            int end = interval.getMaximumIndex() - 1;
            int start = interval.getMinimumIndex() - 1;

            for (int i = start; i <= end; i++) {
                int q = graphSequenceDocument.getSequenceQuality(i);
                if(q >= highQuality) {
                    totalHighQualityBases++;
                } else if(q >= mediumQuality) {
                    totalMediumQualityBases++;
                } else {
                    totalLowQualityBases++;
                }
            }
        }
        // At least 1, so empty intervals give 0% for all three instead of dividing by zero.
        int total = Math.max(totalLowQualityBases + totalMediumQualityBases + totalHighQualityBases, 1);

        List<DocumentFieldAndValue> result = new ArrayList<DocumentFieldAndValue>();

        double lowQualityPercent = totalLowQualityBases * 100.0d / total;
        double mediumQualityPercent = totalMediumQualityBases * 100.0d / total;
        double highQualityPercent = totalHighQualityBases *100.0d/ total;
        result.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT, new Percentage(lowQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        result.add(new DocumentFieldAndValue(DocumentField.MEDIMUM_QUALITY_PERCENT, new Percentage(mediumQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        result.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT, new Percentage(highQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        return result;
    }

    /**
     * Returns, in order, the 1-based inclusive stretches not covered by any "trimmed" interval.
     * Example: length 100 with trims 1..10 and 91..100 gives the single interval 11..90.
     */
    static List<SequenceAnnotationInterval> getUntrimmedIntervals(SequenceDocument sequenceDocument) {
        List<SequenceAnnotationInterval> trimIntervals = getTrimAnnotationIntervals(sequenceDocument);
        int end = sequenceDocument.getSequenceLength();
        // An empty sequence has no untrimmed region; with no trims the whole sequence 1..length is
        // returned.
        if(end == 0) {
            return Collections.emptyList();
        }
        if(trimIntervals.isEmpty()) {
            return Collections.singletonList(new SequenceAnnotationInterval(1, end));
        }
        // Sorting by start lets one forward walk find each gap between consecutive trims; the list
        // is a new one from getTrimAnnotationIntervals.
        Collections.sort(trimIntervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });

        // lastTrimmedEnd keeps the furthest trim end seen so far, so a nested or overlapping trim
        // cannot reopen a region that an earlier, longer trim covers; trims 1..50 and 10..20 on
        // length 100 give 51..100.
        int lastTrimmedEnd = 0;
        List<SequenceAnnotationInterval> resultIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(int i = 0; i <= trimIntervals.size(); i++) {
            lastTrimmedEnd = Math.max(lastTrimmedEnd, i == 0 ? 0 : trimIntervals.get(i-1).getMaximumIndex());
            int lastUntrimmedStart = lastTrimmedEnd + 1;
            // Each gap runs up to the next trim's start, or past the sequence end after the last
            // trim; a trim that starts beyond the sequence is clipped to its length.
            int untrimmedEnd = i == trimIntervals.size() ? end+1 : trimIntervals.get(i).getMinimumIndex();
            if(untrimmedEnd > end){
                untrimmedEnd = end + 1;
            }
            int lastUntrimmedEnd = untrimmedEnd - 1;

            // Adjacent or overlapping trims leave an empty gap, which is skipped.
            if(lastUntrimmedStart <= lastUntrimmedEnd) {
                resultIntervals.add(new SequenceAnnotationInterval(lastUntrimmedStart, lastUntrimmedEnd));
            }
        }
        return resultIntervals;
    }

    /**
     * Joins the bases of the 1-based inclusive intervals. No intervals give an empty string, and a
     * single interval is returned as its subsequence without concatenation.
     */
    static CharSequence getUntrimmedBases(SequenceDocument sequenceDocument, List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return "";
        }
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        List<CharSequence> subrangeBases = new ArrayList<CharSequence>();
        for(SequenceAnnotationInterval interval : intervals) {
            // subSequence takes a 0-based start and an exclusive end, so min - 1 to max selects
            // exactly the interval: 11..90 becomes 10 to 90.
            subrangeBases.add(sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }
        if(subrangeBases.size()== 1) {
            return subrangeBases.get(0);
        }
        return CharSequenceUtilities.concatenate(subrangeBases);
    }

    /**
     * Collects the intervals of every annotation of type "trimmed" and drops any whose maximum is
     * below its minimum; the list is built here, so callers may sort it.
     */
    private static List<SequenceAnnotationInterval> getTrimAnnotationIntervals(SequenceDocument sequenceDocument) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed")) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMaximumIndex() < interval.getMinimumIndex()) {
                    continue;
                }
                result.add(interval);
            }
        }
        return result;
    }

    /**
     * Counts characters the table marks as ambiguous. Any sequence type other than NUCLEOTIDE uses
     * the protein table, and gaps never count. Each character must be below MAX_CHARS, since it is
     * used directly as the table index.
     */
    static int getAmbiguityCount(CharSequence sequence, SequenceType sequenceType) {
        int totalAmbiguities = 0;
        boolean[] isAmbiguity = sequenceType == SequenceType.NUCLEOTIDE ? nucleotideAmbiguities : proteinAmbiguities;

        int length = sequence.length();
        for(int i = 0; i < length; i++) {
            if(isAmbiguity[sequence.charAt(i)]) {
                totalAmbiguities++;
            }
        }
        return totalAmbiguities;
    }
}
