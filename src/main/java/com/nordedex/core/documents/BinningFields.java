/*
 * Computes per-document quality statistics and a Low, Medium or High bin for sequencing reads with
 * quality graphs and for contig alignments, and holds the binning preferences that drive them.
 * getDisplayableFieldsAndValues dispatches on the plugin document type. Reads go through
 * trim-interval extraction, ambiguity counting and quality tallying before getSequenceBin. Contigs
 * go through a single scan in getContigProperties before getContigBin. Thresholds come from
 * getActiveBinningOptions, and a listener on the preferences can trigger a background rebuild and
 * save of cached fields across databases once the user agrees.
 */
package com.nordedex.core.documents;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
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
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Sequence and contig binning
 */
public class BinningFields {
    /**
     * Decimal places given to every Percentage this class creates, covering both the read quality
     * percentages and the contig reference coverage.
     */
    static final int NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES = 1;

    /**
     * Preferences shown under the "Sequencing" tab; createOptions builds the BinningOptions
     * instance these preferences hold, constructed with an empty argument.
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
    static {
        // Runs after binningPreferences is initialised, because static initialisers execute in
        // textual order. It seeds the process-wide active options so
        // BinningOptions.getActiveBinningOptions reflects the stored preferences from the start.
        BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
        binningPreferences.addActiveOptionsChangedListener(new SimpleListener() {
            public void objectChanged() {
                // Only a change that the current active options report as needing a rebuild goes
                // further; otherwise the listener returns without installing the new options or
                // prompting.
                if(!BinningOptions.getActiveBinningOptions().documentsRequireRebuildIfOptionsChangedTo(binningPreferences.getActiveOptions())) {
                    return;
                }
                // Installing the options and showing the modal prompt are posted to the Swing
                // event thread, so the dialog is built and shown there whichever thread fired the
                // change.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        BinningOptions.setActiveBinningOptions(binningPreferences.getActiveOptions());
                        promptUserToApplySettingsToEntireDatabase();
                    }
                });

            }
        });
    }

    /**
     * Asks a yes/no question. The server-database checkbox is offered only when some listed
     * service reports it is not local, and a null checkbox means server databases are left out.
     */
    private static void promptUserToApplySettingsToEntireDatabase() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Apply binning preferences to all existing documents?");
        GCheckBox checkbox = null;
        String message = "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?";
        if(hasServerDatabases()) {
            checkbox = new GCheckBox("Apply to all server database documents too");
        }
        if(Dialogs.YES == Dialogs.showDialog(options,
                message,
                checkbox)) {
            final boolean applyToServerDatabasesToo = checkbox != null && checkbox.isSelected();
            // The rebuild runs on a separate minimum-priority thread so the event thread that
            // showed the dialog is not held while every database is walked.
            Thread t = new Thread(new Runnable() {
               public void run() {
                   applySettingsToEntireDatabase(applyToServerDatabasesToo);
               }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    /**
     * Maps each char below MAX_CHARS to its upper-case form, so getContigProperties compares bases
     * case-insensitively with a table lookup per base.
     */
    private static char[] upperCase;

    private static final int MAX_CHARS = 256;
    /**
     * Flags per character for getAmbiguityCount: true only when jebl has a state for that char and
     * the state is ambiguous and not a gap; chars with no state stay false.
     */
    private static boolean[] nucleotideAmbiguities;
    private static boolean[] proteinAmbiguities;

    static {
        upperCase = new char[MAX_CHARS];
        for (char i = 0; i < MAX_CHARS; i++) {
            upperCase[i] = Character.toUpperCase(i);
        }

        nucleotideAmbiguities = new boolean[MAX_CHARS];
        proteinAmbiguities = new boolean[MAX_CHARS];

        for (int i = 0; i < MAX_CHARS; i++) {
            NucleotideState state = Nucleotides.getState((char)i);
            nucleotideAmbiguities[i] = (state != null) && !state.isGap() && state.isAmbiguous();
        }

        for (int i = 0; i < MAX_CHARS; i++) {
            AminoAcidState state = AminoAcids.getState((char)i);
            proteinAmbiguities[i] = (state != null) && !state.isGap() && state.isAmbiguous();
        }
    }

    /**
     * The possible bins documents can be put in.
     */
    public enum Bin {
        /**
         * Ordered from worst to best. The rank is written near the front of toString, so sorting
         * the HTML strings puts Low, Medium, High in rank order while ranks stay single digits.
         */
        Low("Low", "C13D26", 1),
        Medium("Medium", "E9A02D", 2),
        High("High", "49993F", 3);

        private final String name;
        private final String color;
        private final int rank; //this allows us to order bins in the database table

        Bin(String name, String color, int rank) {
            this.name = name;
            this.color = color;
            this.rank = rank;
        }

        @Override
        public String toString() {
            // Produces markup of the form <html><head><2></head><b><font
            // color='#...'>Medium</font></b></html>; the head element carries the rank ahead of
            // the visible name, and this whole string is the value stored in the BIN field.
            return "<html><head><" + rank + "></head><b><font color='#" + color + "'>" + name + "</font></b></html>";
        }
    }

    /**
     * Walks each selected database, fetching documents with an empty-text query. For each
     * annotated document whose class is a graph sequence or an alignment, it rebuilds the field
     * cache from the plugin document and saves it.
     */
    private static void applySettingsToEntireDatabase(boolean applyToRemoteDatabases) {
        List<WritableDatabaseService> databases = new ArrayList<WritableDatabaseService>();
        // Local services are always included; the others are included only when the user ticked
        // the server checkbox.
        for (WritableDatabaseService database : PrivateApiUtilities.getLocalDatabaseServices()) {
            if(database.isLocal() || applyToRemoteDatabases) {
                databases.add(database);
            }
        }
        ProgressFrame progressFrame = new ProgressFrame("Applying binning preferences", "Applying binning preferences", 1000, true);
        // Splits the progress frame into one subtask per selected database; beginSubtask moves it
        // on before each retrieve.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, databases.size());
        for (WritableDatabaseService database : databases) {
            // Cancellation is checked here, before each database starts.
            if(progressFrame.isCanceled()) {
                break;
            }
            compositeProgressListener.beginSubtask();
            BasicSearchQuery query = Query.Factory.createQuery("");
            try {
                database.retrieve(query, new RetrieveCallback(compositeProgressListener) {
                    // Plain plugin documents are ignored; only the annotated-document callback
                    // does any work.
                    @Override
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {

                    }

                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        // The cast assumes every annotated document delivered here is an
                        // AnnotatedDocumentImplementation, since the rebuild and save calls live
                        // on that type.
                        AnnotatedDocumentImplementation adi = (AnnotatedDocumentImplementation)document;
                        if(isClassWeGenerateFieldsFor(adi.getDocumentClass())) {
                            adi.rebuildFieldCacheFromPluginDocument();
                            adi.save();
                        }

                    }
                }, new URN[0]);
            } catch (final DatabaseServiceException e) {
                // A failure after the user cancelled is not reported. Otherwise the message is
                // shown on the event thread and the loop carries on with the next database.
                if(!progressFrame.isCanceled()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ErrorUtilities.displayExceptionMessage("Failed to apply binning preferences", e);
                        }
                    });
                }
            }
        }
        // Marks the composite complete after the loop, whether it ran through every database or
        // stopped on cancel.
        compositeProgressListener.setComplete();

    }

    /**
     * True as soon as any service from getLocalDatabaseServices reports isLocal as false; an empty
     * list gives false.
     */
    private static boolean hasServerDatabases() {
        for (WritableDatabaseService service : PrivateApiUtilities.getLocalDatabaseServices()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The user's preferences for how to bin documents.
     */
    public static PluginPreferences<BinningOptions> getBinningPreferences() {
        return binningPreferences;
    }

    /**
     * Get the {@link BinningOptions} used to bin a particular document. This is usually just the active binning options,
     * but some documents can be bound to use a particular set of options.
     *
     * @param document The document to get the options for.
     * @return The options
     */
    public static BinningOptions getActiveBinningOptions(AnnotatedPluginDocument document) {
        // Lookup order: binningOptions XML attached to the document, then a hidden binningOptions
        // element on its database, then on each ancestor that is itself writable, and finally the
        // user preferences. A null document goes straight to the preferences.
        if(document != null) {
            Element options = null;
            try {
                options = document.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                // An IOException is printed and treated as if the document had no options of its
                // own.
                e.printStackTrace();  //shouldn't happen.
            }
            if(options == null && document.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService db = (WritableDatabaseService) document.getDatabase();
                // Climbs parents until an element is found or the parent is not a
                // WritableDatabaseService. A DatabaseServiceException at one level counts as
                // nothing found there, and the climb continues.
                while(db != null) {
                    try {                    
                        options = db.getHiddenElement("binningOptions", ProgressListener.EMPTY);
                    } catch (DatabaseServiceException e) {
                        // Return active options
                    }
                    if(options != null) {
                        break;
                    }
                    GeneiousService serviceParent = db.getParentService();
                    if(serviceParent instanceof WritableDatabaseService) {
                        db = (WritableDatabaseService)serviceParent;
                    }
                    else {
                        db = null;
                    }
                }
            }
            // Found XML is loaded into a new BinningOptions on every call, so the returned object
            // is separate from the preferences' instance.
            if(options != null) {
                BinningOptions customOptions = new BinningOptions("");
                customOptions.valuesFromXML(options);
                return customOptions;
            }
        }
        return binningPreferences.getActiveOptions();
    }

    /**
     * Only these two document kinds get binning fields, so the bulk rebuild skips every other
     * document.
     */
    private static boolean isClassWeGenerateFieldsFor(Class<? extends PluginDocument> c) {
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(c) || SequenceAlignmentDocument.class.isAssignableFrom(c);
    }

    /**
     * Get an ordered list of all fields that might be added by getDisplayableFieldsAndValues
     *
     * @param documentClass The document class to get the fields for.
     * @return The fields.
     */
    public static List<DocumentField> getDisplayableFields(Class<? extends PluginDocument> documentClass) {
        // A null class stands for every kind and returns all eleven fields. Graph sequences get
        // the five read fields plus BIN, alignments get the five contig fields plus BIN, and any
        // other class gets an empty list.
        List<DocumentField> fields = new ArrayList<DocumentField>();
        if(documentClass == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.POST_TRIM_LENGTH);
            fields.add(DocumentField.AMBIGUITIES);
            fields.add(DocumentField.LOW_QUALITY_PERCENT);
            fields.add(DocumentField.MEDIMUM_QUALITY_PERCENT);
            fields.add(DocumentField.HIGH_QUALITY_PERCENT);
        }
        if(documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED);
            fields.add(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            fields.add(DocumentField.CONTIG_MEAN_COVERAGE);
            fields.add(DocumentField.DISAGREEMENTS);
            fields.add(DocumentField.INDEL_DISAGREEMENTS);
        }
        if(documentClass == null || NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.BIN);
        }

        return fields;
    }

    /**
     * Gets the displayable fields and values for a document.
     *
     * @param doc The document to get the fields and values for
     * @return The fields and values
     */
    public static List<DocumentFieldAndValue> getDisplayableFieldsAndValues(AnnotatedPluginDocument doc, PluginDocument pluginDocument) {

        // Graph sequences are tested first. An alignment yields fields only when it is a contig,
        // and every other document, including null, yields an immutable empty list.
        if(pluginDocument instanceof NucleotideGraphSequenceDocument) {
            return getNucleotideGraphSequenceFieldsAndValues(doc, (NucleotideGraphSequenceDocument)pluginDocument);
        }
        else if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            if(alignment.isContig()) {
                return getContigFieldsAndValues(doc, alignment);
            }
        }
        return Collections.emptyList();
    }



    /**
     * Gets the contig fields and values; contigs with fewer than 2 sequences get none.
     */
    private static List<DocumentFieldAndValue> getContigFieldsAndValues(AnnotatedPluginDocument document, SequenceAlignmentDocument contig) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();

        // This early return keeps getContigProperties from throwing its IllegalArgumentException
        // on a one-sequence alignment.
        if (contig.getNumberOfSequences() < 2) {
            return fields;
        }

        ContigProperties properties = getContigProperties(contig);

        // Reference length and coverage percentage are shown only when the contig names a
        // reference sequence; without one both would be zero.
        if (properties.hasReferenceSequence) {
            fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, properties.referenceSequenceLength));
            fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED,
                    new Percentage(properties.percentageReferenceCoverage, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        }

        fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_MEAN_COVERAGE, properties.meanCoverage));
        // CONSENSUS_SEQUENCE_LENGTH is filled with the number of columns having any non-reference
        // coverage, not with the length of a built consensus sequence.
        fields.add(new DocumentFieldAndValue(DocumentField.CONSENSUS_SEQUENCE_LENGTH, properties.numberOfBasesCoveredByReads));

        // Passes the document so that a contig bound to stored options is binned by those options
        // rather than by the preferences.
        Bin bin = getContigBin(document, properties);
        fields.add(new DocumentFieldAndValue(DocumentField.BIN, bin.toString()));
        fields.add(new DocumentFieldAndValue(DocumentField.DISAGREEMENTS, properties.numberOfMismatches));
        fields.add(new DocumentFieldAndValue(DocumentField.INDEL_DISAGREEMENTS, properties.numberOfGapMismatches));

        return fields;
    }

    /**
     * Each of these package-level accessors reruns the full getContigProperties scan, so a caller
     * needing several values repeats the scan once per value.
     */
    static double getPercentageOfReferenceSequenceCovered(SequenceAlignmentDocument contig) {
        return getContigProperties(contig).percentageReferenceCoverage;
    }

    static double getMeanCoverage(SequenceAlignmentDocument contig) {
        return getContigProperties(contig).meanCoverage;
    }

    static int getNumberOfMismatches(SequenceAlignmentDocument contig) {
        return getContigProperties(contig).numberOfMismatches;
    }

    /**
     * Passes a null document, so the bin always comes from the user preferences, never from
     * options stored on a document or database.
     */
    static Bin getContigBin(SequenceAlignmentDocument contig) {
        return getContigBin(null, getContigProperties(contig));
    }

    /**
     * Immutable result of one getContigProperties scan. The lengths count alignment columns, and
     * each column adds at most one to each mismatch count.
     */
    private static class ContigProperties {
        final double meanCoverage;
        final double percentageReferenceCoverage;
        final int referenceSequenceLength;
        final int numberOfBasesCoveredByReads;
        final int numberOfMismatches;
        final int numberOfGapMismatches;
        final boolean hasReferenceSequence;

        private ContigProperties(boolean hasReferenceSequence, double meanCoverage, double percentageReferenceCoverage, int referenceSequenceLength, int numberOfBasesCoveredByReads, int numberOfMismatches, int numberOfGapMismatches) {
            this.hasReferenceSequence = hasReferenceSequence;
            this.meanCoverage = meanCoverage;
            this.percentageReferenceCoverage = percentageReferenceCoverage;
            this.referenceSequenceLength = referenceSequenceLength;
            this.numberOfBasesCoveredByReads = numberOfBasesCoveredByReads;
            this.numberOfMismatches = numberOfMismatches;
            this.numberOfGapMismatches = numberOfGapMismatches;
        }
    }

    /**
     *  Efficiently get properties of an entire contig
     *
     * @param contig The contig
     * @return Properties of the contig
     */
    private static ContigProperties getContigProperties(SequenceAlignmentDocument contig) {
        // Throws IllegalArgumentException below two sequences. Every sequence is taken to share
        // the length of sequence 0, which sizes the per-column arrays below.
        final int numberOfReads = contig.getNumberOfSequences();
        if(numberOfReads < 2) {
            throw new IllegalArgumentException("Can't get properties of a contig with less than 2 sequences");
        }

        int totalLength = contig.getSequence(0).getSequenceLength();

        int numberOfMismatches = 0;
        int numberOfGapMismatches = 0;

        // A negative index means there is no reference. The reference row adds only to
        // isBaseCovered, never to the coverage counts or the consensus.
        int referenceIndex = contig.getContigReferenceSequenceIndex();
        boolean hasReferenceSequence = referenceIndex >= 0;

        BitSet isBaseCovered = new BitSet(totalLength);
        int[] coverages = new int[totalLength];
        char[] consensusSequence = new char[totalLength]; // 0=no base yet, 255=disagreement, 256=gap disagreement, otherwise the agreed base

        for (int i = 0; i < numberOfReads; i++) {
            boolean isReference = i == referenceIndex;

            SequenceDocument read = contig.getSequence(i);

            SequenceCharSequence charSequence = read.getCharSequence();
            CharSequence visible = charSequence.getInternalCharSequence();

            // The visible chars exclude leading gaps, so start and end bound the columns the read
            // itself spans, with end being its last occupied column.
            int leadingGaps = charSequence.getLeadingGapsLength();
            int start = leadingGaps;
            int end = leadingGaps + visible.length() - 1;

            // Move start and end past trimmed regions (intervals are 1-based, start and end 0-based)
            for (SequenceAnnotationInterval interval : getTrimAnnotationIntervals(read)) {
                // A trim containing the start column moves start to the column after it, and one
                // containing end moves end to the column before it. For example, a trim 1..20 with
                // start at column 0 moves start to 0-based column 20. Trims lying strictly inside
                // the span do not shrink it.
                if(interval.contains(start + 1)) {
                    start = interval.getMaximumIndex() - 1 + 1;
                }
                if(interval.contains(end + 1)) {
                    end = interval.getMinimumIndex() - 1 - 1;
                }
            }

            for (int j = start; j <= end; j++) {
                char base = charSequence.charAt(j);

                // Chars below 256 are upper-cased through the table; any other char is kept as it
                // is.
                if(base >= 0 && base < upperCase.length) {
                    base = upperCase[base];
                }

                if(!isReference) {
                    if (consensusSequence[j] == 0) {
                        consensusSequence[j] = base;
                    } else {
                        // Column states are 0 for unset, an agreed base, 255 for a disagreement
                        // and 256 for a gap disagreement. For example, with reads A, C, - in one
                        // column: A is stored; C differs, so numberOfMismatches becomes 1 and the
                        // column turns 255. The gap adds no plain mismatch because the column is
                        // already strong, but it adds one gap mismatch and turns the column 256.
                        // Any later plain base leaves a strong column untouched.
                        boolean consensusStrong = consensusSequence[j] >= 255;
                        boolean currentBaseIsGap = base == '-';
                        boolean nothingToDo = consensusStrong && !currentBaseIsGap;
                        if(!nothingToDo && consensusSequence[j] != base) {
                            if(!consensusStrong) {
                                numberOfMismatches++;
                            }
                            if((currentBaseIsGap || consensusSequence[j] == '-') && consensusSequence[j] < 256) {
                                numberOfGapMismatches++;
                                consensusSequence[j] = 256;
                            }
                            else if(consensusSequence[j] < 255) {
                                consensusSequence[j] = 255;
                            }
                        }
                    }
                }
                // A reference position counts as covered only where the reference has a base.
                // Every non-reference position from start to end adds one to coverage, gaps
                // included.
                boolean isCoveredByRead = base != '-';
                if(isCoveredByRead && isReference) {
                    isBaseCovered.set(j);    
                }
                else if(!isReference) {
                    coverages[j]++;
                }
            }
        }

        int referenceSequenceLength = 0;
        int numberOfBasesCoveredByReads = 0;
        int numberOfBasesCoveredByReadsAndReference = 0;
        long sumOfCoverages = 0;
        // With a reference, only columns where the reference has a base add to the reference
        // length, the reference coverage and the coverage sum; without one, every column's depth
        // is summed. Either way, a column with any read depth counts toward
        // numberOfBasesCoveredByReads.
        for (int j = 0; j < totalLength; j++) {
            if(hasReferenceSequence) {
                if(isBaseCovered.get(j)) {
                    referenceSequenceLength++;
                    if(coverages[j] > 0) {
                        numberOfBasesCoveredByReadsAndReference++;
                        sumOfCoverages+=coverages[j];
                    }
                }
            }
            else {
                sumOfCoverages+=coverages[j];
            }
            if(coverages[j] > 0) {
                numberOfBasesCoveredByReads++;
            }

        }

        // For example, if the reference has bases in 10 columns and reads cover 8 of them with
        // depths summing to 20, reference coverage is 100*8/10 = 80 and mean coverage is 20/10 =
        // 2.0. A zero denominator gives 0 rather than NaN.
        double percentageReferenceCoverage = referenceSequenceLength == 0 ? 0 : 100.0 * numberOfBasesCoveredByReadsAndReference / referenceSequenceLength;

        // Without a reference the mean divides by the covered columns only, so columns no read
        // reaches do not lower it.
        double lengthToUseForMeanCoverage = hasReferenceSequence ? referenceSequenceLength : numberOfBasesCoveredByReads;
        double meanCoverage = lengthToUseForMeanCoverage == 0 ? 0 : ((double)sumOfCoverages/lengthToUseForMeanCoverage);

        return new ContigProperties(hasReferenceSequence, meanCoverage, percentageReferenceCoverage, referenceSequenceLength, numberOfBasesCoveredByReads, numberOfMismatches, numberOfGapMismatches);
    }

    /**
     * Gets the displayable fields and values for a document.
     *
     * @param doc The document to get the fields and values for
     * @return The fields and values
     */
    static List<DocumentFieldAndValue> getNucleotideGraphSequenceFieldsAndValues(AnnotatedPluginDocument doc, NucleotideGraphSequenceDocument nucleotide) {

        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(nucleotide);

        // Trim intervals are computed once here and feed both the base string and the quality
        // tally, so length, ambiguities and qualities all describe the same bases.
        List<SequenceAnnotationInterval> intervals = getUntrimmedIntervals(nucleotide);
        CharSequence untrimmed = getUntrimmedBases(nucleotide, intervals);

        fields.add(new DocumentFieldAndValue(DocumentField.POST_TRIM_LENGTH, untrimmed.length()));
        fields.add(new DocumentFieldAndValue(DocumentField.AMBIGUITIES, getAmbiguityCount(untrimmed, sequenceType)));
        fields.addAll(getQualityFields(doc, nucleotide, intervals));

        // The bin inputs are read back from the list just built. For a sequence without qualities
        // both percentages come back as 0, which getSequenceBin ignores because hasQualities is
        // false.
        double lowQualityPercent = getPercentageFieldValue(DocumentField.LOW_QUALITY_PERCENT, fields);
        double highQualityPercent = getPercentageFieldValue(DocumentField.HIGH_QUALITY_PERCENT, fields);
        int ambiguityCount = getIntegerFieldValue(DocumentField.AMBIGUITIES, fields);

        Bin bin = getSequenceBin(doc, lowQualityPercent, highQualityPercent, ambiguityCount, untrimmed.length(), nucleotide.hasSequenceQualities());
        fields.add(new DocumentFieldAndValue(DocumentField.BIN, bin.toString()));

        return fields;
    }

    /**
     * Get a {@code DocumentField}'s value from a list of fields and values.  This assumes the {@code DocumentField} has an Integer value.
     *
     * @param field The field to get the value for
     * @param fieldsAndValues The fields and values to get the value from
     * @return The value for the field or 0 if the field is not present.
     */
    private static int getIntegerFieldValue(DocumentField field, List<DocumentFieldAndValue> fieldsAndValues) {
        // Matches by identity of the DocumentField constant and returns the first hit. The cast
        // throws ClassCastException if that value is not an Integer.
        for (DocumentFieldAndValue fieldAndValue : fieldsAndValues) {
            if(fieldAndValue.getField() == field) {
                return ((Integer)fieldAndValue.getValue());
            }
        }
        return 0;
    }

    /**
     * Get a double value represented as a percentage stored in a {@link com.nordedex.geneious.publicapi.implementations.Percentage} field from a list of fields and values.
     *
     * @param field The field to get the value for
     * @param fieldsAndValues The fields and values to get the value from
     * @return The value for the field or 0 if the field is not present.
     */
    private static double getPercentageFieldValue(DocumentField field, List<DocumentFieldAndValue> fieldsAndValues) {
        // Returns the first entry for the field whose value is a Percentage; entries of other
        // types for that field are skipped rather than cast.
        for (DocumentFieldAndValue fieldAndValue : fieldsAndValues) {
            if(fieldAndValue.getField() == field && fieldAndValue.getValue() instanceof com.nordedex.geneious.publicapi.implementations.Percentage) {
                return ((com.nordedex.geneious.publicapi.implementations.Percentage)fieldAndValue.getValue()).doubleValue();
            }
        }
        return 0;
    }

    /**
     * Tests the medium requirements first, then the high ones, and applies quality limits only
     * when hasQualities is true. For example, if medium allows at most 5 ambiguities and needs 100
     * bases, and high allows at most 2 and needs 300, a 250-base read with 1 ambiguity and no
     * qualities fails the high length limit and lands in Medium; with 6 ambiguities it would be
     * Low.
     */
    private static Bin getSequenceBin(AnnotatedPluginDocument doc, double lowQualityPercent, double highQualityPercent, int numberAmbiguous, int untrimmedLength, boolean hasQualities) {
        BinningOptions.SequenceBinRequirements mediumRequirements = getActiveBinningOptions(doc).getMediumSequenceBinRequirements();

        // A read that fails the medium quality limits is Low whatever its length or ambiguity
        // count.
        if(hasQualities && (highQualityPercent < mediumRequirements.getMinimumHighQuality() || lowQualityPercent > mediumRequirements.getMaximumLowQuality())) {
            return Bin.Low;
        }

        if(numberAmbiguous <= mediumRequirements.getMaximumAmbiguities() && untrimmedLength >= mediumRequirements.getMinimumSequenceLength()) {
            BinningOptions.SequenceBinRequirements highRequirements = getActiveBinningOptions(doc).getHighSequenceBinRequirements();
            // Failing the high quality limits caps a read at Medium, even when it meets the high
            // length and ambiguity limits.
            if(hasQualities && (highQualityPercent < highRequirements.getMinimumHighQuality() || lowQualityPercent > highRequirements.getMaximumLowQuality())) {
                return Bin.Medium;
            }
            if(numberAmbiguous <= highRequirements.getMaximumAmbiguities() && untrimmedLength >= highRequirements.getMinimumSequenceLength()) {
                return Bin.High;
            }

            return Bin.Medium;
        }
        return Bin.Low;
    }

    /**
     * A contig must meet every medium requirement to leave Low and every high requirement to reach
     * High. The options are looked up once per tier, so options bound to a document or database
     * are fetched twice.
     */
    private static Bin getContigBin(AnnotatedPluginDocument doc, ContigProperties contigProperties) {
        if(!meetsBinRequirements(getActiveBinningOptions(doc).getMediumAssemblyBinRequirements(), contigProperties)) {
            return Bin.Low;
        }
        if(!meetsBinRequirements(getActiveBinningOptions(doc).getHighAssemblyBinRequirements(), contigProperties)) {
            return Bin.Medium;
        }
        return Bin.High;
    }

    /**
     * All limits must hold: mismatches at most the maximum, and covered-column count and mean
     * coverage at least their minimums. Reference coverage percentage is tested only when a
     * reference exists.
     */
    private static boolean meetsBinRequirements(BinningOptions.AssemblyBinRequirements reqs, ContigProperties contigProperties) {
        if(contigProperties.numberOfMismatches > reqs.getMaximumDisagreements()) {
            return false;
        }
        if(contigProperties.numberOfBasesCoveredByReads < reqs.getMinimumConsensusLength()) { //todo is this right then numberOfBasesCoveredByReads should be called something else
            return false;
        }
        if(contigProperties.meanCoverage < reqs.getMinimumMeanCoverage()) {
            return false;
        }
        if (contigProperties.hasReferenceSequence && contigProperties.percentageReferenceCoverage < reqs.getMinimumPercentageOfReferenceLength()) {
            return false;
        }
        return true;
    }

    /**
     * Gets a list of quality fields ({@link DocumentField#LOW_QUALITY_PERCENT}, {@link DocumentField#MEDIMUM_QUALITY_PERCENT}
     * and {@link DocumentField#HIGH_QUALITY_PERCENT} - if the sequence has quality scores
     *
     * @param nucleotideGraphSequenceDocument The document to get the values on
     * @param pieces The parts of the document outside any trimmed regions.  This is needed to get the qualities.
     * @return The fields.
     */
    private static List<DocumentFieldAndValue> getQualityFields(AnnotatedPluginDocument doc, NucleotideGraphSequenceDocument nucleotideGraphSequenceDocument, List<SequenceAnnotationInterval> pieces) {
        // A sequence without qualities gets an immutable empty list, so no quality fields appear
        // and callers read 0 percentages.
        if(!nucleotideGraphSequenceDocument.hasSequenceQualities()) {
            return Collections.emptyList();
        }
        int numberLowQuality = 0;
        int numberMediumQuality = 0;
        int numberHighQuality = 0;
        // Each quality falls in exactly one band: at least highQ is high, otherwise at least
        // mediumQ is medium, otherwise low.
        int mediumQ = getActiveBinningOptions(doc).getMinimumMediumQualityLevel();
        int highQ = getActiveBinningOptions(doc).getMinimumHighQualityLevel();
        for (SequenceAnnotationInterval piece : pieces) {
            // Pieces use 1-based inclusive indices while getSequenceQuality takes 0-based
            // positions, hence the minus one on both ends.
            int start = piece.getMinimumIndex() - 1;
            int end = piece.getMaximumIndex() - 1;
            for (int i = start; i <= end; i++) {
                int quality = nucleotideGraphSequenceDocument.getSequenceQuality(i);
                if(quality >= highQ) {
                    numberHighQuality++;
                }
                else if(quality >= mediumQ) {
                    numberMediumQuality++;
                }
                else {
                    numberLowQuality++;
                }
            }
        }

        // The floor of 1 avoids dividing by zero when every base is trimmed, giving 0% for all
        // three bands. For example, 80 high, 15 medium and 5 low bases out of 100 give 80.0, 15.0
        // and 5.0.
        int totalLength = Math.max(numberLowQuality + numberMediumQuality + numberHighQuality, 1);

        List<DocumentFieldAndValue> qualityFields = new ArrayList<DocumentFieldAndValue>();
        double lowQualityPercent = ((double)numberLowQuality * 100)/totalLength;
        double mediumQualityPercent = ((double)numberMediumQuality * 100)/totalLength;
        double highQualityPercent = ((double)numberHighQuality * 100)/totalLength;
        qualityFields.add(new DocumentFieldAndValue(DocumentField.LOW_QUALITY_PERCENT, new com.nordedex.geneious.publicapi.implementations.Percentage(lowQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        qualityFields.add(new DocumentFieldAndValue(DocumentField.MEDIMUM_QUALITY_PERCENT, new com.nordedex.geneious.publicapi.implementations.Percentage(mediumQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        qualityFields.add(new DocumentFieldAndValue(DocumentField.HIGH_QUALITY_PERCENT, new com.nordedex.geneious.publicapi.implementations.Percentage(highQualityPercent, NUMBER_OF_DECIMAL_PLACES_DISPLAYED_IN_QUALITY_PERCENTAGES)));
        return qualityFields;
    }

    /**
     * Get the regions of a document that remain after trimming. I.e. The finished edges of the sequence document
     * @param doc The document to get the regions for
     * @return The regions.
     */
    static List<SequenceAnnotationInterval> getUntrimmedIntervals(SequenceDocument doc) {
        // Returns the complement of the trim intervals as sorted, non-overlapping, 1-based
        // inclusive intervals. An empty sequence gives none, and a sequence with no trims gives
        // 1..length.
        List<SequenceAnnotationInterval> intervals = getTrimAnnotationIntervals(doc);
        int sequenceLength = doc.getSequenceLength();
        if(sequenceLength == 0) {
            return Collections.emptyList();
        }
        if(intervals.isEmpty()) {
            return Collections.singletonList(new SequenceAnnotationInterval(1, sequenceLength));
        }
        // Sorting by start lets the sweep below take the gaps between consecutive trims; the list
        // is sorted in place.
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval sequenceAnnotationInterval, SequenceAnnotationInterval sequenceAnnotationInterval1) {
                return sequenceAnnotationInterval.getMinimumIndex() - sequenceAnnotationInterval1.getMinimumIndex(); //should be fine provided sequenceLength is small
            }
        });
        
        List<SequenceAnnotationInterval> remainingRegions = new ArrayList<SequenceAnnotationInterval>();
        // In the sweep, end holds the furthest trim end seen so far, so overlapping or nested
        // trims merge. nextStart is the next trim's start, clamped to length+1, and is length+1
        // after the last trim. For example, length 100 with trims 1..10 and 90..100 gives only
        // 11..89.
        int end = 0;
        for (int i = 0; i <= intervals.size(); i++) {
            end = Math.max(end, i == 0 ? 0 : intervals.get(i - 1).getMaximumIndex());
            int nextStart = i == intervals.size() ? sequenceLength + 1 : intervals.get(i).getMinimumIndex();
            if(nextStart > sequenceLength) {
                nextStart = sequenceLength + 1;
            }
            if(end + 1 <= nextStart - 1) {
                remainingRegions.add(new SequenceAnnotationInterval(end + 1, nextStart - 1));
            }
        }

        // should not return overlapping regions
        return remainingRegions;
    }

    /**
     * Joins the slice of each interval into one sequence. subSequence is 0-based with an exclusive
     * end, so 1-based min..max maps to min-1..max. A single interval is returned without
     * concatenation, and no intervals give an empty string.
     */
    static CharSequence getUntrimmedBases(SequenceDocument doc, List<SequenceAnnotationInterval> intervals) {
        if(intervals.isEmpty()) {
            return "";            
        }

        SequenceCharSequence charSequence = doc.getCharSequence();

        List<CharSequence> untrimmedCharSequences = new ArrayList<CharSequence>();
        for (SequenceAnnotationInterval interval : intervals) {
            untrimmedCharSequences.add(charSequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }

        if(untrimmedCharSequences.size() == 1) {
            return untrimmedCharSequences.get(0);
        }
        return CharSequenceUtilities.concatenate(untrimmedCharSequences);
    }

    /**
     * Collects the intervals of every annotation of type "trimmed", dropping any whose maximum
     * index is below its minimum. The result is a new ArrayList, which getUntrimmedIntervals sorts
     * in place.
     */
    private static List<SequenceAnnotationInterval> getTrimAnnotationIntervals(SequenceDocument doc) {
        List<SequenceAnnotationInterval> results = new ArrayList<SequenceAnnotationInterval>();
        List<SequenceAnnotation> trims = SequenceUtilities.getAnnotationsOfType(doc, "trimmed");

        for (SequenceAnnotation trim : trims) {
            for (SequenceAnnotationInterval interval : trim.getIntervals()) {
                if(interval.getMaximumIndex() >= interval.getMinimumIndex()) {
                    results.add(interval);
                }
            }
        }
        return results;
    }

    /**
     * Counts chars flagged in the nucleotide table for nucleotide sequences and in the protein
     * table for any other type; each char indexes the table directly.
     */
    static int getAmbiguityCount(CharSequence charSequence, SequenceType sequenceType) {
        int ambiguityCount = 0;

        boolean[] ambiguities = sequenceType == SequenceType.NUCLEOTIDE ? nucleotideAmbiguities : proteinAmbiguities;

        int length = charSequence.length();
        for (int i = 0; i < length; i++) {
            if(ambiguities[charSequence.charAt(i)]) {
                ambiguityCount++;
            }
        }
        return ambiguityCount;
    }
}
