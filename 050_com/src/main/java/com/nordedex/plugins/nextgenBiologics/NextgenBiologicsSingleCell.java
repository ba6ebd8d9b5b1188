/*
 * Turns selected nucleotide reads into annotated antibody chains and writes them to one result
 * document, treating each barcode or file as a separate sample. performOperation runs
 * processDocument once per sample. processDocument applies a staged pipeline: pair merging, primer
 * and length trimming, size limiting, optional de novo assembly with consensus, and annotation. It
 * ends in clusterAndMap or rankChains, which cluster the full-region sequences and name and score
 * them through ChainRanker. collateSequences appends every sample's results to one shared list
 * and, when chains are to be paired, builds heavy/light mate pairs whose list positions it
 * records. RunContext carries per-sample state and a RunStatistics funnel that the stages add to.
 * finishDocument turns those counts into QA tables and merges paired results into a
 * chain-combinations table.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.privateApi.readsnaming.ApplyReadsNamingScheme;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.bg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsSingleCell extends DocumentOperation {

    @Override
    public String getUniqueId() {
        return "SingleCellAntibodyAnalysis";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Single Cell Antibody Analysis...", "", StandardIcons.nucleotideList.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return NextgenBiologicsSingleCellOptions.getHelpText();
    }

    /**
     * Accepts one or more nucleotide sequence documents, with no upper bound beyond
     * Integer.MAX_VALUE.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    public Options getGeneralOptions() {
        NextgenBiologicsSingleCellOptions options = new NextgenBiologicsSingleCellOptions();
        return options;
    }

    /**
     * The options never depend on the selected documents; every call builds a fresh default
     * options object.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) {
        return getGeneralOptions();
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] realInputDocuments, ProgressListener progressListener, Options _options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Logging of the branch name is suppressed while tests run.
        if (!TestGeneious.isRunningTest()) {
            Logs.info("Running single cell in branch '" + Utils.w() + "'");
        }

        try {
            // Called with true before any work and with false in the finally block, so the false
            // call also runs when a sample or the final annotation throws.
            com.nordedex.geneious.common.privateapi.p.a(true);

            // The context is built from the first real input only. Its documentName is overwritten
            // for each sample and reset after the loop, so intermediate names follow the current
            // sample.
            RunContext run = new RunContext(realInputDocuments[0], callback, (NextgenBiologicsSingleCellOptions) _options);
            // The weights are relative shares: 95 for all per-sample processing, 4 for final
            // annotation of the result list and 1 for the optional consensus list. The third
            // subtask only begins when pairs were made.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{95, 4, 1});
            progress.beginSubtask();

            // The returned list defines the samples. Every later count, name and progress split is
            // per element of this list, not per selected document.
            List<AnnotatedPluginDocument> inputDocumentList = NextgenBiologicsRemoveDuplicateUmis.splitByBarcode(Arrays.asList(realInputDocuments));
            CompositeProgressListener documentProgress = new CompositeProgressListener(progress, inputDocumentList.size());
            // log collects every ranked sequence from every sample in output order. consensus
            // collects heavy/light mate pairs, and its entries line up one-to-one with
            // contigPairs.
            SequenceListOnDisk.Builder log = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            SequenceListOnDisk.Builder consensus = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

            // A linked set keeps messages in first-failure order and reports an identical message
            // from several samples only once.
            Set<String> failureMessages = new LinkedHashSet<String>();

            // Only when chains are paired does collateSequences pick significant heavy and light
            // chains and build mate pairs from them.
            boolean standardResults = run.options.isPairChains();
            long startTime = Logs.start();
            boolean foundAnyBarcode = false;

            // Each entry holds two positions in log, heavy then light, in the same order the pairs
            // are added to consensus. mergeChainCombinations matches consensus rows to these
            // entries by position.
            List<IntList> contigPairs = new ArrayList<>();

            // Set before any ranking because percentageField reads sampleCount to choose between
            // the document and plain percentage fields.
            run.sampleCount = inputDocumentList.size();

            for (int i = 0; i < inputDocumentList.size(); i++) {
                AnnotatedPluginDocument inputDocument = inputDocumentList.get(i);

                documentProgress.beginSubtask(inputDocumentList.size() > 1 ? "Sample " + (i + 1) + " of " + inputDocumentList.size() : "");
                // Within a sample, 90% of progress goes to processDocument and 10% to
                // collateSequences; the second subtask is started just before collating.
                final double[] percentages = {90, 10};
                CompositeProgressListener subProgress = new CompositeProgressListener(documentProgress, percentages);
                subProgress.beginSubtask();

                run.documentName = inputDocument.getName();
                run.inputSequenceCount = SequenceUtilities.getNumberOfSequences(inputDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
                // A null barcode means this sample did not come from a barcode split. The barcode
                // then stays out of the name prefix and is not written to results.
                run.barcode = (String) inputDocument.getFieldValue(NextgenBiologicsRemoveDuplicateUmis.BARCODE_FIELD);
                run.baseName = inputDocument.getName();
                if (run.barcode != null) {
                    foundAnyBarcode = true;
                    // remove " - barcode" suffix from document name.
                    String suffix = " - " + run.barcode;
                    if (run.baseName.endsWith(suffix)) {
                        run.baseName = run.baseName.substring(0, run.baseName.length() - suffix.length());
                    }
                }
                // Computed per sample because both baseName and barcode change with each sample.
                run.namePrefix = namePrefix(inputDocumentList.size() > 1, run);
                try {
                    long startTimePerDataSet = Logs.start();
                    List<SequenceDocument> sequences = processDocument(run, inputDocument, subProgress);
                    subProgress.beginSubtask();
                    collateSequences(sequences, log, consensus, contigPairs, standardResults, subProgress);
                    Logs.duration(startTimePerDataSet, 100, "Process data set " + i + ": " + inputDocument.getName());
                } catch (NextgenBiologicsSingleCellNoResultsException e) {
                    // With one sample the no-results exception propagates with its own message and
                    // funnel. With several, the failure is recorded and the remaining samples
                    // still run.
                    if (inputDocumentList.size() == 1) {
                        throw e;
                    } else {
                        failureMessages.add(e.getMessage());
                    }
                }
                // Runs for failed samples as well, so the sample count includes them and the
                // per-sample snapshots in RunStatistics stay aligned.
                run.stats.finishSample();
            }
            Logs.duration(startTime, 100, "Process " + inputDocumentList.size() + " data sets");

            // An empty log with no recorded failure is treated as an impossible state. With
            // failures, one cause and several causes differ only in the message heading.
            if (log.getNumberOfSequences() == 0) {
                if (failureMessages.isEmpty()) {
                    throw new IllegalStateException();
                } else if (failureMessages.size() == 1) {
                    throw new DocumentOperationException("Failed to produce any results on every data set:\n" + StringUtilities.join("\n", failureMessages));
                } else {
                    throw new DocumentOperationException("Failed to produce any results on every data set. Multiple causes:\n" + StringUtilities.join("\n", failureMessages));
                }
            }

            // final annotation
            progress.beginSubtask("Final Annotation");
            // All samples' results become a single document, and every later step works on that
            // one document.
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(log.toSequenceListDocument(ProgressListener.EMPTY));
            AnnotatedPluginDocument consensusDocument = null;
            if (consensus.getNumberOfSequences() > 0) {
                consensusDocument = DocumentUtilities.createAnnotatedPluginDocument(consensus.toSequenceListDocument(ProgressListener.EMPTY));
            }

            // Names the result after all real inputs rather than the barcode-split samples. For
            // example, three selected documents give "3 documents".
            if (realInputDocuments.length > 1) {
                run.documentName = realInputDocuments.length + " documents";
            } else {
                run.documentName = realInputDocuments[0].getName();
            }
            // A null or whitespace-only template leaves sequence names as ChainRanker set them,
            // e.g. "Plate1-Heavy-1".
            String template = run.options.getNamingScheme();
            if (template != null && !template.trim().isEmpty()) {
                ApplyReadsNamingScheme.apply(Collections.singletonList(document), template);
                if (consensusDocument != null) {
                    ApplyReadsNamingScheme.apply(Collections.singletonList(consensusDocument), template);
                }
            }
            // The final pass annotates the merged list with the user's choices. The trailing
            // boolean is outputPartialRegions: false here and true for the paired consensus list
            // below.
            final List<AnnotatedPluginDocument> documents = annotate(Collections.singletonList(document), progress, run, run.options.isClustered(), true, run.options.isLimitResultsPerSequence(), run.options.isAllowCdr3Only(), run.options.isIgmt(), false);
            AnnotatedPluginDocument resultDocument = documents.get(0);
            AnnotatedPluginDocument consensusResultDocument = null;
            if (consensusDocument != null) {
                progress.beginSubtask("Final Annotation");
                consensusResultDocument = annotate(Collections.singletonList(consensusDocument), progress, run, run.options.isClustered(), true, run.options.isLimitResultsPerSequence(), run.options.isAllowCdr3Only(), run.options.isIgmt(), true).get(0);
            }
            // finishDocument saves the document before it is handed to the callback, so the report
            // tables are already attached when it is added.
            finishDocument(resultDocument, run, inputDocumentList.size(), foundAnyBarcode, consensusResultDocument, contigPairs);
            callback.addDocument(resultDocument, false, ProgressListener.EMPTY);
            Logs.duration(startTime, 100, "Fully Process " + inputDocumentList.size() + " data sets");
        } finally {
            com.nordedex.geneious.common.privateapi.p.a(false);
        }
    }

    private void finishDocument(AnnotatedPluginDocument document, RunContext run, int inputCount, boolean foundAnyBarcode, AnnotatedPluginDocument consensusDocument, List<IntList> contigPairs) throws DocumentOperationException {
        // For example "3 documents Annotated & Clustered" when clustering is on, otherwise "3
        // documents Annotated".
        document.setName(run.documentName + " Annotated" + (run.options.isClustered() ? " & Clustered" : ""));

        // Barcodes take priority over files, and files over sequences. Three files without
        // barcodes give "3 files"; a single file of 1,200 reads gives "1,200 sequences".
        String inputCountDescription = foundAnyBarcode ? String.format("%,d barcodes", inputCount) : inputCount > 1 ? String.format("%,d files", inputCount) : String.format("%,d sequences", run.stats.inputSequences);
        document.setFieldValue(DocumentField.DESCRIPTION_FIELD, (run.options.isNgsAnnotator() ? "NGS Antibody Annotator: " : "Single Clone Analysis: ") + run.stats.describeResults() + " identified from " + inputCountDescription);
        document.setFieldValue(BiologicsFields.QA_SUMMARY_FIELD, run.stats.summaryText(foundAnyBarcode));
        // The cast assumes annotate returned an AntibodyAnnotatorDocument; the same instance
        // receives both report tables and the chain-combinations table.
        AntibodyAnnotatorDocument annotatorDocument = (AntibodyAnnotatorDocument) document.getDocument();
        List<SingleTableDocument> reportTables = new ArrayList<>();
        reportTables.add(run.stats.processingStepsTable(annotatorDocument.getAnnotationNames()));
        // The per-sample table only makes sense when more than one sample was processed.
        if (inputCount > 1) {
            reportTables.add(run.stats.samplesTable(foundAnyBarcode, annotatorDocument.getAnnotationNames()));
        }
        annotatorDocument.addTables(reportTables, true);
        // A consensus document exists only when collateSequences built at least one heavy/light
        // pair, so this table appears only then.
        if (consensusDocument != null) {
            AntibodyAnnotatorDocument inputAnnotatorDocument = (AntibodyAnnotatorDocument) consensusDocument.getDocument();
            AntibodyAnnotatorDocument outputAnnotatorDocument = (AntibodyAnnotatorDocument) document.getDocument();
            // Both tables are looked up by the same name, so each annotator result must contain an
            // "Overview#All Sequences" table.
            GeneralTableDocument inputAllSequencesTable = (GeneralTableDocument) inputAnnotatorDocument.getTable("Overview#All Sequences");
            GeneralTableDocument outputAllSequencesTable = (GeneralTableDocument) outputAnnotatorDocument.getTable("Overview#All Sequences");
            List<SingleTableDocument> resultingTables = Collections.singletonList(mergeChainCombinations(outputAllSequencesTable, inputAllSequencesTable, contigPairs, run));
            annotatorDocument.addTables(resultingTables, false);
        }
        // Analysis type is set before saving so it is stored with the document.
        annotatorDocument.setAnalysisType(run.analysisType());
        document.saveDocument();
        Logs.fine("saved " + annotatorDocument.getName());
    }

    @SuppressWarnings("unchecked")
    private GeneralTableDocument mergeChainCombinations(GeneralTableDocument input, GeneralTableDocument consensusInput, List<IntList> inputContigPairs, RunContext run) {
        // Positions in this list are used below as cell indices into each input row, looked up by
        // the same names found in consensusInput.
        List<String> contigNames = input.b();
        
        Map<String, Integer> nameToIndex = new HashMap<>();
        Map<Integer, List<Object>> contigRows = new LinkedHashMap<>();
        // Only rows that take part in some pair are copied, which limits memory to the paired
        // heavy and light chains.
        Set<Integer> contigIndices = new HashSet<>();
        Set<String> annotations = new LinkedHashSet<>();
        annotations.addAll(NextgenBiologicsInexactClusteringOperation.getAnnotationNames(input));
        annotations.addAll(NextgenBiologicsInexactClusteringOperation.getAnnotationNames(consensusInput));
        
        for (IntList pair : inputContigPairs) {
            for (int i : pair.toIntArray()) {
                contigIndices.add(i);
            }
        }
        
        for (int i = 0; i < contigNames.size(); i++) {
            nameToIndex.put(contigNames.get(i), i);
        }
        
        int index = 0;
        // index counts rows in iteration order and is compared with the log positions stored in
        // the pairs, so row order here must equal the order sequences were added to log.
        for (Iterable<Object> rawRow : (Iterable<Iterable<Object>>) (Iterable) input.d()) {
            if (contigIndices.contains(index)) {
                List<Object> row = new ArrayList<>();
                for (Object cell : rawRow) {
                    row.add(cell);
                }
                contigRows.put(index, row);
            }
            index++;
        }
        
        List<List<Object>> combinedRows = new ArrayList<>();
        List<String> consensusContigNames = consensusInput.b();
        int inputPairIndex = 0;
        
        // inputPairIndex advances once per consensus row, so the n-th row pairs with the n-th
        // entry of inputContigPairs.
        for (Iterable<Object> rawRow : (Iterable<Iterable<Object>>) (Iterable) consensusInput.d()) {
            List<Object> row = new ArrayList<>();
            for (Object cell : rawRow) {
                row.add(cell);
            }
            
            for (int j = 0; j < consensusContigNames.size(); j++) {
                String contigName = consensusContigNames.get(j);
                
                Integer nameIndex = nameToIndex.get(contigName);
                // Columns absent from the input table are left as the consensus row has them.
                if (nameIndex != null) {
                    int inputIndex1 = inputContigPairs.get(inputPairIndex).get(0);
                    int inputIndex2 = inputContigPairs.get(inputPairIndex).get(1);
                    
                    Object value1 = contigRows.get(inputIndex1).get(nameIndex);
                    Object value2 = contigRows.get(inputIndex2).get(nameIndex);
                    
                    // Null and the empty string both count as no value.
                    boolean value1Exists = value1 != null && !"".equals(value1);
                    boolean value2Exists = value2 != null && !"".equals(value2);
                    
                    // When only one side has a value it wins; when both or neither do, the
                    // consensus cell is kept. For example, an empty light-chain cell and
                    // "IGHV3-23" on the heavy side give "IGHV3-23".
                    if (value1Exists && !value2Exists) {
                        row.set(j, value1);
                    }
                    if (value2Exists && !value1Exists) {
                        row.set(j, value2);
                    }
                }
            }
            
            combinedRows.add(row);
            inputPairIndex++;
        }
        
        BiologicsGeneralTableDocument document = createTable(consensusInput, combinedRows, new BiologicsTableMetaData(
                BiologicsTableMetaData.TableContentType.ChainCombinations, run.analysisType(), "Chain Combinations",
                "Overview#Chain Combinations", new ArrayList<>(annotations)));
        
        // Attaches the same heavy/light position pairs to the table so each row can be tied back
        // to its two sequences.
        document.a(SingleTableDocument.AssociatedSequences.a(inputContigPairs));
        return document;
    }

    @Nonnull
    private static BiologicsGeneralTableDocument createTable(GeneralTableDocument input, List<List<Object>> rows, BiologicsTableMetaData metaData) {
        return new BiologicsGeneralTableDocument(metaData, input.c(), input.i(), input.g(), input.h(), rows, input.a());
    }

    /**
     * Produces "Plate1-" for a single sample and "Plate1-A01-" when several samples exist and this
     * one has barcode "A01"; rank names are appended to it.
     */
    private String namePrefix(boolean multiSample, RunContext run) {
        // Include the barcode only when there are multiple samples
        boolean barcodeUnique = run.barcode != null && multiSample;
        String name = run.baseName + "-";
        if (barcodeUnique) {
            name += run.barcode + "-";
        }
        return name;
    }

    /**
     * Pairs a result sequence with the position it received in the shared log builder, so pairs
     * can refer back to log entries.
     */
    public static class IndexedSequence {
        SequenceDocument stableReference;
        int index;

        public IndexedSequence(SequenceDocument sequence, int index) {
            stableReference = sequence;
            this.index = index;
        }
    }

    /**
     * Appends every sequence to builder. When standardResults is set, it also keeps up to four
     * significant heavy and four significant light chains, taken in result order, and adds every
     * heavy×light combination as a mate pair to consensus. Each pair's log positions go to
     * contigPairs in the same order.
     */
    private void collateSequences(List<SequenceDocument> sequences, SequenceListOnDisk.Builder builder, SequenceListOnDisk.Builder<?> consensus, List<IntList> contigPairs, boolean standardResults, ProgressListener progress) throws DocumentOperationException {
        List<IndexedSequence> heavyChains = new ArrayList<>();
        List<IndexedSequence> lightChains = new ArrayList<>();
        int maximumPairs = 4;
        
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        subProgress.beginSubtask("Collating Sequences Step 1");
        for (int i = 0; i < sequences.size(); i++) {
            if (subProgress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceDocument sequence = sequences.get(i);
            // Read before adding, so it equals the position the sequence is about to receive,
            // counted across all earlier samples.
            int index = (int) builder.getNumberOfSequences();
            builder.addSequence(sequence, ProgressListener.EMPTY);
            if (standardResults) {
                // The field is only written outside NGS-annotator mode; a missing value fails the
                // TRUE check and the sequence is not paired.
                Object significant = sequence.getFieldValue(SIGNIFICANT_FIELD.getCode());
                if (Boolean.TRUE.equals(significant)) {
                    // Multi-chain results never get this hidden field, so they are never paired.
                    Boolean isHeavy = (Boolean) (sequence.getFieldValue(HIDDEN_IS_HEAVY_CHAIN_FIELD));
                    if (isHeavy != null) {
                        if (isHeavy && heavyChains.size() < maximumPairs) {
                            heavyChains.add(new IndexedSequence(sequence, index));
                        }
                        if (!isHeavy && lightChains.size() < maximumPairs) {
                            lightChains.add(new IndexedSequence(sequence, index));
                        }
                    }
                }
            }
        }
        
        // Pairing needs at least one chain of each type; otherwise this sample adds nothing to
        // consensus or contigPairs.
        if (heavyChains.isEmpty() || lightChains.isEmpty()) {
            subProgress.setMessage("Done");
            return;
        }
        
        subProgress.beginSubtask("Collating Sequences Step 2");
        for (int i = 0; i < heavyChains.size(); i++) {
            if (subProgress.setProgress(i, heavyChains.size())) {
                throw new DocumentOperationException.Canceled();
            }
            IndexedSequence heavyChain = heavyChains.get(i);
            for (IndexedSequence lightChain : lightChains) {
                // At most 4×4 = 16 pairs per sample. Each pair is added with fixed expected mate
                // distances of 500 and -500.
                consensus.addSequenceWithMate(heavyChain.stableReference, lightChain.stableReference, 500, -500, ProgressListener.EMPTY);
                IntList.Array pair = new IntList.Array(2);
                pair.add(heavyChain.index);
                pair.add(lightChain.index);
                // Heavy first, then light, matching the order the two mates were added above.
                contigPairs.add(pair);
            }
        }

        subProgress.setMessage("Done");
    }

    /**
     * Runs one sample through the stages and returns its ranked chains. A stage runs only while
     * the start stage does not exceed its number: with start stage 3, pair merging and primer
     * trimming are skipped but length trimming runs. The funnel counts after each stage are added
     * to the shared statistics whether or not the stage ran.
     */
    private List<SequenceDocument> processDocument(RunContext run, AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
        NextgenBiologicsSingleCellOptions options = run.options;
        // Relative weights summing to 141; each subtask gets its share of this sample's progress.
        final double[] percentages = {
                30, // Merging Pairs
                30, // Primer Trimming
                4,  // Length Trimming
                1,  // Reducing Data Size
                50, // Assembly
                5,  // Consensus Building
                1,  // preparing sequences
                10, // annotating
                10, // mapping
        };
        final CompositeProgressListener mainProgress = new CompositeProgressListener(progress, percentages);
        RunStatistics stats = run.stats;

        List<AnnotatedPluginDocument> documents = Collections.singletonList(document);

        // += because the statistics accumulate across all samples of the run.
        stats.inputSequences += countSequences(documents);

        // Mated reads count once per pair; see countWithoutMates.
        stats.inputPairs += countWithoutMates(documents);

        mainProgress.beginSubtask("Merging Pairs");
        // Merging runs only from stage 1 and when the check on the first document passes. Its
        // result may be one merged list or a grouped list that also keeps unmerged reads.
        if (!(options.getStartStage() > 1) && bg.b(documents.get(0))) {
            documents = mergePairs(documents.get(0), options.isKeepUnmergedReads(), mainProgress);
            logStage("Merged", documents, run);
        }
        
        // Recorded even when merging was skipped, so the funnel shows an unchanged count rather
        // than zero.
        stats.afterMerging += countSequences(documents);

        mainProgress.beginSubtask("Primer Trimming");
        if (!(options.getStartStage() > 2) && options.isTrimPrimers()) {
            documents = trimPrimers(documents, options.getPrimers(), mainProgress, stats);
            logStage("Primer Trimmed", documents, run);
        }
        
        stats.afterPrimerTrimming += countSequences(documents);

        mainProgress.beginSubtask("Length Trimming");
        if (!(options.getStartStage() > 3)) {
            documents = trimShortSequences(documents, mainProgress, options.getMinimumLength(), stats);
        }
        logStage("Length Trimmed", documents, run);
        
        stats.afterLengthTrimming += countSequences(documents);

        mainProgress.beginSubtask("Reducing Data Size");
        // Runs on every path, regardless of the start stage; Integer.MAX_VALUE as the limit leaves
        // the documents unchanged.
        documents = limitSequences(documents, mainProgress, options.getMaximumSequences());
        
        stats.afterKeepingLongest += countSequences(documents);

        logStage("Reduced To Longest Reads", documents, run);
        
        mainProgress.beginSubtask("Assembly");
        final boolean buildConsensus = options.isAssemble();

        // Contigs are assembled only from stage 4 and when assembly is enabled; otherwise the
        // trimmed reads go straight on.
        if (!(options.getStartStage() > 4)) {
            if (buildConsensus) {
                documents = assembleContigs(documents, mainProgress, run);
            }
        }

        mainProgress.beginSubtask("Consensus Building");
        // Keeps the pre-consensus contig documents. clusterAndMap pairs the i-th consensus
        // sequence with the i-th element of this list, relying on buildConsensus emitting one
        // sequence per contig in the same order.
        List<AnnotatedPluginDocument> unalignedDocuments = documents;

        // Without assembly this list is the trimmed reads, so emptiness reports no assembled
        // contigs even though assembly was skipped.
        if (unalignedDocuments.isEmpty()) {
            throw new NextgenBiologicsSingleCellNoResultsException("No contigs found during de novo assembly. Maybe you have insufficient data, or it is all too short or too low quality", stats.describeSteps());
        }

        if (buildConsensus) {
            documents = buildConsensus(documents, mainProgress, run);
        }
        
        stats.afterAssembly += countSequences(documents);
        
        mainProgress.beginSubtask("Preparing Sequences");
        // Strips annotations and tracks so the annotator below starts from plain residues.
        documents = toNucleotideSequences(documents, mainProgress);
        
        mainProgress.beginSubtask("Annotating");
        // This intermediate pass uses false for every switch; the user's annotation choices apply
        // only in the final pass in performOperation.
        documents = annotate(documents, mainProgress, run, false, false, false, false, false, false);

        mainProgress.beginSubtask("Mapping");
        List<SequenceDocument> results;
        // With assembly the consensus sequences are mapped back against their contigs; without it
        // the annotated reads are clustered and ranked directly.
        if (buildConsensus) {
            results = clusterAndMap(documents, mainProgress, run, unalignedDocuments);
        } else {
            results = rankChains(documents, mainProgress, run);
        }
        
        // Counts only the results ChainRanker kept, i.e. clusters not below the dominance cutoff.
        stats.afterRemovingDuplicates += results.size();

        return results;
    }

    /**
     * A sequence with no annotations and no tracks is returned as is. Any other sequence is
     * replaced by a new nucleotide sequence carrying only its name and residues, so its fields are
     * dropped as well.
     */
    private List<AnnotatedPluginDocument> toNucleotideSequences(List<AnnotatedPluginDocument> documents, ProgressListener progress) throws DocumentOperationException {
        return SequenceUtilities.createNewDocumentsByTransformingSequences(documents, new SequenceDocument.Transformer() {
            public SequenceDocument transformSequence(SequenceDocument sequence) {
                if (sequence.getSequenceAnnotations().isEmpty() && SequenceTrack.getTracks(sequence).isEmpty()) {
                    return sequence;
                }
                DefaultNucleotideSequence nucleotide = new DefaultNucleotideSequence(sequence.getName(), sequence.getCharSequence());
                return nucleotide;
            }
        }, progress, "");
    }

    private static long countSequences(List<AnnotatedPluginDocument> documents) {
        return SequenceUtilities.getNumberOfSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * Counts a mated pair once. With 1,000 sequences of which 600 have mates, the result is 1,000
     * - 300 = 700: 300 pairs plus 400 single reads. A mate count that is not an Integer is
     * ignored.
     */
    private static long countWithoutMates(List<AnnotatedPluginDocument> documents) {
        long count = countSequences(documents);
        for (AnnotatedPluginDocument document : documents) {
            Object mateCount = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            if (mateCount instanceof Integer) {
                count -= (Integer)mateCount / 2;
            }
        }
        return count;
    }

    private static void logStage(String stage, List<AnnotatedPluginDocument> documents) {
        // Sums each document's sequence count; a document with no Integer count is counted as one.
        int count = documents.stream().map(d -> d.getFieldValue(DocumentField.SEQUENCE_COUNT)).mapToInt(c -> (c instanceof Integer) ? (int)c : 1).sum();
        GeneralUtilities.println(String.format("After stage %s: %d sequences", stage, count));
    }

    /**
     * With a limit below the number of sequences, keeps only the longest ones in a single new list
     * named after the first input. Fewer sequences than the limit leave the input untouched;
     * exactly as many still produce a re-sorted single list.
     */
    private List<AnnotatedPluginDocument> limitSequences(List<AnnotatedPluginDocument> documents, ProgressListener progress, int inputLimit) throws DocumentOperationException {
        if (inputLimit == Integer.MAX_VALUE) {
            return documents;
        }
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        
        if (sequences.size() < inputLimit) {
            return documents;
        }
        
        List<SequenceDocument> sorted = new ArrayList<>(sequences);
        // For example, with a limit of 2 and lengths A=300, b=300, C=250, the result is A then b:
        // equal lengths fall back to case-insensitive name order.
        sorted.sort((s1, s2) -> {
            // Longest must be first 
            // Ties are ordered by name
            int t = s2.getSequenceLength() - s1.getSequenceLength();
            if (t == 0) {
                t = s1.getName().compareToIgnoreCase(s2.getName());
            }
            return t;
        });
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                DefaultSequenceListDocument.forBothSequenceTypes(sorted.subList(0, inputLimit), ProgressListener.EMPTY));
        document.setName(documents.get(0).getName());
        return Collections.singletonList(document);
    }

    /**
     * Wraps one editable copy of the sequence as a single-sequence alignment so that
     * buildConsensus can treat it like any assembled contig.
     */
    private static AnnotatedPluginDocument toAlignment(SequenceDocument sequence) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(sequence.getName(), new SequenceDocument[]{SequenceUtilities.createSequenceCopyEditable(sequence)}));
    }

    /**
     * De novo assembles the reads into contigs. A single sequence skips assembly and becomes a
     * one-sequence alignment, because there is nothing to assemble.
     */
    private static List<AnnotatedPluginDocument> assembleContigs(List<AnnotatedPluginDocument> documents, ProgressListener progress, RunContext run) throws DocumentOperationException {
        if (SequenceUtilities.getNumberOfSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE) == 1) {
            List<SequenceDocument> singleSequence = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            // Guards against the two counts disagreeing before indexing the only element.
            if (singleSequence.size() != 1) {
                throw new IllegalStateException();
            }
            // Skip this step
            return Collections.singletonList(toAlignment(singleSequence.get(0)));
        }
        DocumentOperation deNovo = findOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");

        Options deNovoOptions = deNovo.getOptions(documents);
        // The later setting of the consensus option is the one in effect, so the operation returns
        // contig alignments only, without report or unused reads; sensitivity comes from the user
        // options.
        deNovoOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        deNovoOptions.setStringValueOrCrash("results.generateContigs", "true");
        deNovoOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "false");
        deNovoOptions.setStringValueOrCrash("results.saveReport", "false");
        deNovoOptions.setStringValueOrCrash("results.saveUnusedReads", "false");
        deNovoOptions.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", run.options.getAssemblySensitivity());

        List<AnnotatedPluginDocument> contigs = deNovo.performOperation(documents, progress, deNovoOptions);
        // A cancelled assembly may still return; checking here stops the pipeline instead of
        // passing partial contigs on.
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        logStage("Contigs", contigs, run);
        return contigs;
    }

    /**
     * Builds one consensus per contig and collects them, in contig order, into a single list
     * document. Each consensus is named "Contig i (n sequences)", where n is the contig's sequence
     * count; parseSequenceCount and replaceSequenceCount rely on that exact shape.
     */
    private static List<AnnotatedPluginDocument> buildConsensus(List<AnnotatedPluginDocument> docs, ProgressListener progress, RunContext run) throws DocumentOperationException {
        ConsensusOptions consensusOptions = new ConsensusOptions(new AnnotatedPluginDocument[0]);
        consensusOptions.j(true);
        SequenceListOnDisk.Builder result = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        // One subtask per contig plus one for writing the final list.
        final CompositeProgressListener subProgress = new CompositeProgressListener(progress, docs.size() + 1);

        for (int i = 0; i < docs.size(); i++) {
            subProgress.beginSubtask();
            // The cast requires every input document to hold a DefaultAlignmentDocument, which
            // assembleContigs and toAlignment both produce.
            DefaultAlignmentDocument contig = (DefaultAlignmentDocument) docs.get(i).getDocument();
            DefaultSequenceDocument consensus = com.nordedex.geneious.common.consensusSequence.f.a(contig, consensusOptions, subProgress);
            consensus.setName("Contig " + (i + 1) + " (" + contig.getNumberOfSequences() + " sequences)");
            result.addSequence(consensus, ProgressListener.EMPTY);
        }
        subProgress.beginSubtask();

        List<AnnotatedPluginDocument> consensusDocuments = Collections.singletonList(
                DocumentUtilities.createAnnotatedPluginDocument(result.toSequenceListDocument(subProgress)));
        logStage("Consensus Sequences", consensusDocuments, run);
        return consensusDocuments;
    }

    /**
     * Reads n from a name such as "Contig 3 (12 sequences)", giving 12. It throws when there is no
     * "(" or when " sequences)" is missing or comes before the first "(".
     */
    private static int parseSequenceCount(String sequenceName) {
        int brace = sequenceName.indexOf("(");
        if (brace < 0) {
            throw new IllegalStateException();
        }
        int suffixIndex = sequenceName.indexOf(" sequences)");
        if (suffixIndex < brace) {
            throw new IllegalStateException();
        }
        return Integer.parseInt(sequenceName.substring(brace + 1, suffixIndex));
    }

    /**
     * Rewrites the count in the same name shape: "Contig 3 (12 sequences)" with 20 becomes "Contig
     * 3 (20 sequences)". Failure cases match parseSequenceCount.
     */
    private static String replaceSequenceCount(String sequenceName, int newCount) {
        int brace = sequenceName.indexOf("(");
        if (brace < 0) {
            throw new IllegalStateException();
        }
        int suffixIndex = sequenceName.indexOf(" sequences)");
        if (suffixIndex < brace) {
            throw new IllegalStateException();
        }
        return sequenceName.substring(0, brace + 1) + newCount + sequenceName.substring(suffixIndex);
    }

    private enum SingleCellChain {
        Heavy, Light, MultipleChainsInSingleSequence
    }

    /**
     * Names, scores and filters results one chain type at a time. Callers must feed results in
     * descending size order: the first result seen for a chain fixes that chain's dominant size,
     * and every later result is measured against it.
     */
    private static class ChainRanker {
        RunContext run;
        ChainRanker(RunContext run) {
            this.run = run;
        }
        // Size of the first (dominant) result and the current rank for each chain type
        int heavyRepresentative = -1;
        int lightRepresentative = -1;
        int multiRepresentative = -1;
        int heavyRank = 0;
        int lightRank = 0;
        int multiRank = 0;
        
        /**
         * Returns false when the result falls below the dominance cutoff. The rank counter still
         * advances in that case, so later kept results keep their original rank numbers.
         */
        public boolean rank(DefaultSequenceDocument document, int size, SingleCellChain chain) {
            int representative;
            int rank;
            if (chain == SingleCellChain.MultipleChainsInSingleSequence) {
                if (multiRepresentative < 0) {
                    multiRepresentative = size;
                }
                representative = multiRepresentative;
                rank = ++multiRank;
            } else if (chain == SingleCellChain.Heavy) {
                if (heavyRepresentative < 0) {
                    heavyRepresentative = size;
                }
                representative = heavyRepresentative;
                rank = ++heavyRank;
            } else {
                if (lightRepresentative < 0) {
                    lightRepresentative = size;
                }
                representative = lightRepresentative;
                rank = ++lightRank;
            }
            
            // The first result of each chain compares with itself (100%), so it is dropped only by
            // a cutoff above 100%.
            if (run.isBelowCutoff(size, representative)) {
                return false;
            }

            document.setName(run.fullName(rank, chain));
            document.setFieldValue(CHAIN_RANKING_FIELD, run.rankName(rank, chain));
            document.setFieldValue(NUMBER_OF_SEQUENCES_FIELD, size);
            // Share of this sample's input sequences; for example 40 of 800 gives 5.0.
            double percentage = (double) size / run.inputSequenceCount * 100.0;
            document.setFieldValue(run.percentageField(), percentage);

            if (run.barcode != null) {
                document.setFieldValue(NextgenBiologicsRemoveDuplicateUmis.BARCODE_FIELD, run.barcode);
            }
            document.setFieldValue(DOCUMENT_NAME_FIELD, run.baseName);
            document.setFieldValue(BiologicsFields.ORIGIN_FIELD, "");

            // For example, sizes 40 then 10 on the same chain give 100.0 and 25.0.
            document.setFieldValue(DOMINANT_PERCENTAGE_FIELD, (double) size / representative * 100.0);

            boolean significant = run.isSignificant(size, representative);
            // The significant flag is stored only outside NGS-annotator mode, but the statistics
            // below count significance in both modes.
            if (!run.options.isNgsAnnotator()) {
                document.setFieldValue(SIGNIFICANT_FIELD, significant);
            }

            if (significant) {
                run.stats.significant++;
            }

            // Multi-chain results are counted as heavy, so the heavy counters double as result
            // counters when several chains share one sequence.
            if (chain == SingleCellChain.Heavy || chain == SingleCellChain.MultipleChainsInSingleSequence) {
                run.stats.heavyChains++;
                if (significant) {
                    run.stats.significantHeavyChains++;
                }
            }

            if (chain == SingleCellChain.Light) {
                run.stats.lightChains++;
                if (significant) {
                    run.stats.significantLightChains++;
                }
            }

            // Multi-chain results get no hidden chain flag, which keeps collateSequences from
            // pairing them.
            if (chain != SingleCellChain.MultipleChainsInSingleSequence) {
                document.setFieldValue(HIDDEN_IS_HEAVY_CHAIN_FIELD, chain == SingleCellChain.Heavy);
            }
            return true;
        }
    }
    
    /**
     * Clusters the strings with a percent-identity criterion at dominancePercent, using nucleotide
     * scoring with match 1 and mismatch 0. The clusters then go through single-indel merging at
     * the same threshold. Cancellation is checked between the two steps.
     */
    private static SequenceClusterer.Result clusterSequences(List<String> unmergedSequenceList, double dominancePercent, ProgressListener progress) throws DocumentOperationException {
        final CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        subProgress.beginSubtask();
        SequenceClusterer.Result clusters = SequenceClusterer.cluster(unmergedSequenceList, new ClusterCriteria.PercentIdentity(dominancePercent), new NucleotideScores(1f, 0f), subProgress);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        subProgress.beginSubtask("Merging clusters with single indel difference");
        clusters = SequenceClusterer.mergeSingleIndelDifferences(clusters, dominancePercent, subProgress);
        subProgress.setMessage("Done");
        return clusters;
    }
    
    /**
     * Holds a mapped alignment together with the number of sequences mapped to it, parsed from the
     * alignment name; clusterAndMap sorts on that count.
     */
    private static class AlignedContig {
        DefaultAlignmentDocument alignment;
        int index;
        
        public AlignedContig(DefaultAlignmentDocument alignment, int index) {
            this.alignment = alignment;
            this.index = index;
        }
    }

    /**
     * Parallel lists: sequences[i] is the extracted chain region taken from the consensus in
     * documents[i]. All entries share one extracted string or were merged in by
     * mergeSimilarClusters.
     */
    private static class SequenceGroup {
        public SequenceGroup() {
        }

        List<SequenceDocument> sequences = new ArrayList<>();
        List<AnnotatedPluginDocument> documents = new ArrayList<>();

        public void add(SequenceDocument sequence, AnnotatedPluginDocument document) {
            sequences.add(sequence);
            documents.add(document);
        }
    }

    /**
     * Copies option values by name as strings, then descends into visible child options only. The
     * target must have a child option under each visible key, and excluded options keep the
     * target's own values.
     */
    private static void copyOptions(Options from, Options to, Set<Options.Option> excludeOptions) {
        for (Options.Option fromOption : from.getOptions()) {
            if (excludeOptions.contains(fromOption)) {
                continue;
            }
            to.setStringValue(fromOption.getName(), from.getValueAsString(fromOption.getName()));
        }
        for (Map.Entry<String, Options> fromEntry : from.getChildOptions().entrySet()) {
            if (fromEntry.getValue().isVisible()) {
                copyOptions(fromEntry.getValue(), to.getChildOptions().get(fromEntry.getKey()), excludeOptions);
            }
        }
    }

    /**
     * Runs the antibody annotator on the documents. Options start from fresh annotator defaults,
     * take the user's annotator choices except the special ones, then apply this run's settings
     * and the switches passed in. The output documents are renamed by logStage and, when enabled,
     * saved as intermediate results.
     */
    private static List<AnnotatedPluginDocument> annotate(List<AnnotatedPluginDocument> documents, ProgressListener progress, RunContext run, boolean allowMultipleVdj, boolean limitResultsPerSequence, boolean allowCdr3Only, boolean isIgmt, boolean externalRegionAnnotations, boolean outputPartialRegions) throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions annotatorOptions = new NextgenBiologicsAnnotatorOptions(false);
        NextgenBiologicsAnnotatorOptions options = run.options.getAnnotatorOptions();
        Set<Options.Option> excludeOptions = new HashSet<>(options.getSpecialOptions()); // these keep the annotator's own defaults
        copyOptions(options, annotatorOptions, excludeOptions);
        annotatorOptions.setAnnotationSettings(run.options.getAnnotationSettings());
        annotatorOptions.setReferenceDocuments(run.options.getReferenceDatabase().getDocuments());
        // Multiple-V(D)J and single-V(D)J are always set as opposites, so exactly one mode is
        // active.
        annotatorOptions.setMultipleVdj(allowMultipleVdj, allowMultipleVdj);
        annotatorOptions.setSingleVdj(!allowMultipleVdj);
        annotatorOptions.setLimitResultsPerSequence(limitResultsPerSequence, -1);
        annotatorOptions.setSingleCell(true);
        annotatorOptions.setIgmt(isIgmt);
        annotatorOptions.setAllowCdr3Only(allowCdr3Only);
        annotatorOptions.setExternalRegionAnnotations(externalRegionAnnotations);
        RangeSettings regionSettings = run.options.getRangeSettings();
        annotatorOptions.setRegionRange(regionSettings.getMinimum(), regionSettings.getMaximum());
        // Partial-region output is set only when requested; otherwise the annotator's default
        // stands.
        if (outputPartialRegions) {
            annotatorOptions.setOutputPartialRegions((Boolean) true);
        }
        List<AnnotatedPluginDocument> annotated = annotator.performOperation(documents, progress, annotatorOptions);
        logStage("Annotated Sequences", annotated, run);
        return annotated;
    }
    
    /**
     * Ranks chains directly from annotated reads when no assembly was done. Each read with a full
     * region is cut to that region, and the cut strings are clustered. Clusters are ranked in the
     * order the clusterer returns them, each becoming a new sequence of its representative string.
     */
    private static List<SequenceDocument> rankChains(List<AnnotatedPluginDocument> docs, ProgressListener progress, RunContext run) throws DocumentOperationException {
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<String> unalignedSequenceList = new ArrayList<>();
        Map<String, SingleCellChain> chainByString = new HashMap<>();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 3);
        subProgress.beginSubtask();

        for (int i = 0; i < sequences.size(); i++) {
            // Progress and cancellation are checked every 100 sequences to keep the per-read loop
            // cheap.
            if (i % 100 == 0) {
                if (subProgress.setProgress(i, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            ChainSequence chainSequence = extractChainSequence(sequences.get(i), run);
            if (chainSequence != null) {
                String sequence = chainSequence.sequence.getSequenceString();
                unalignedSequenceList.add(sequence);
                // Identical extracted strings share one map entry, and the last one seen sets the
                // chain.
                chainByString.put(sequence, chainSequence.chain);
                run.stats.fullyAnnotated++;
            }
        }

        // throwNoResults always throws, so clustering never runs on an empty list.
        if (unalignedSequenceList.isEmpty()) {
            throwNoResults(run);
        }
        subProgress.beginSubtask();
        SequenceClusterer.Result clusters = clusterSequences(unalignedSequenceList, run.dominancePercent, subProgress);

        List<SequenceDocument> contigs = new ArrayList<>();
        List<SequenceClusterer.Cluster> clusterList = clusters.clusters;
        ChainRanker ranker = new ChainRanker(run);
        subProgress.beginSubtask();
        for (int i = 0; i < clusterList.size(); i++) {
            if (subProgress.setProgress(i, clusterList.size())) {
                throw new DocumentOperationException.Canceled();
            }

            SequenceClusterer.Cluster cluster = clusterList.get(i);
            int size = cluster.getSize();
            // The representative must be one of the extracted strings, since its chain comes from
            // this map.
            SingleCellChain chain = chainByString.get(cluster.getRepresentative());
            
            // Created with an empty name; ChainRanker assigns the name and fields if the cluster
            // is kept.
            DefaultNucleotideSequence contig = new DefaultNucleotideSequence("", cluster.getRepresentative());
            if (ranker.rank(contig, size, chain)) {
                contigs.add(contig);
            }
        }
        
        
        return contigs;
    }

    private static class ChainSequence {
        final DefaultSequenceDocument sequence;
        final SingleCellChain chain;
        public ChainSequence(DefaultSequenceDocument sequence, SingleCellChain chain) {
            this.sequence = sequence;
            this.chain = chain;
        }
    }

    /**
     * Cuts the full V(D)J region, widened by the retain-upstream and retain-downstream settings,
     * out of an annotated sequence. It returns null when no full region is found. For example, a
     * region 101–460 with 20 upstream and 10 downstream becomes 81–470.
     */
    private static ChainSequence extractChainSequence(SequenceDocument document, RunContext run) {
        SequenceAnnotationInterval anInterval = findVdjInterval(document, run);
        if (anInterval != null) {
            SequenceAnnotationInterval extractionInterval = new SequenceAnnotationInterval(
                    anInterval.getMinimumIndex() - run.options.getRetainUpstream(),
                    anInterval.getMaximumIndex() + run.options.getRetainDownstream(),
                    SequenceAnnotationInterval.Direction.leftToRight);

            String name = document.getName();
            // Drops the " (reversed)" suffix so the extracted copy keeps the sequence's base name.
            if (name.endsWith(" (reversed)")) {
                name = name.substring(0, name.length() - " (reversed)".length());
            }
            DefaultSequenceDocument extracted = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(document, new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{extractionInterval})
                    .setOverrideName(name).setMustGenerateDefaultSequenceDocument(true));
            assert extracted != null;
            // Annotations are cleared on the copy only; the chain type below is read from the
            // original document's annotations.
            extracted.setAnnotations(Collections.emptyList());
            // In multi-chain mode every result is tagged multi-chain; otherwise isHeavyChain
            // decides and throws if the annotations are ambiguous.
            return new ChainSequence(extracted, run.multipleChains? SingleCellChain.MultipleChainsInSingleSequence : (isHeavyChain(document) ? SingleCellChain.Heavy : SingleCellChain.Light));
        }
        return null;
    }
    
    /**
     * Maps each annotated consensus back against its contig reads. Extracted regions are grouped
     * by identical string, similar groups are merged, and the regions are re-annotated. Each
     * group's contig documents are then mapped onto the group's first region, and the mapped
     * alignments are ranked by read count. Index i ties sequences to consensusSequences, so both
     * lists must have the same order and length.
     */
    private static List<SequenceDocument> clusterAndMap(List<AnnotatedPluginDocument> docs, ProgressListener progress, RunContext run, List<AnnotatedPluginDocument> consensusSequences) throws DocumentOperationException {
        Map<String, SequenceGroup> sequenceGroupMap = new LinkedHashMap<>();
        List<SequenceDocument> unmergedSequenceList = new ArrayList<>();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        Map<String, SingleCellChain> chainByString = new LinkedHashMap<>();
        for (int i = 0; i < sequences.size(); i++) {
            ChainSequence chainSequence = extractChainSequence(sequences.get(i), run);
            if (chainSequence != null) {
                unmergedSequenceList.add(chainSequence.sequence);
                chainByString.put(chainSequence.sequence.getSequenceString(), chainSequence.chain);
                // Identical regions from different contigs share one group, so their reads are
                // mapped together.
                SequenceGroup group = sequenceGroupMap.computeIfAbsent(chainSequence.sequence.getSequenceString(), (seq) -> new SequenceGroup());
                group.add(chainSequence.sequence, consensusSequences.get(i));
                run.stats.fullyAnnotated++;
            }
        }

        if (unmergedSequenceList.isEmpty()) {
            throwNoResults(run);
        }

        // Cluster by identity across clones
        CompositeProgressListener mergeProgress = new CompositeProgressListener(progress, new double[]{
                10, // merging similar clusters
                10, // annotating
                80, // mapping
        });
        mergeProgress.beginSubtask("Merge Similar Results");
        // Folds groups whose keys cluster together into the representative's group;
        // unmergedSequenceList is left untouched and still holds every region.
        mergeSimilarClusters(sequenceGroupMap, run.dominancePercent, mergeProgress);

        // Annotate all contigs
        AnnotatedPluginDocument contigDocument = DocumentUtilities.createAnnotatedPluginDocument(
                DefaultSequenceListDocument.forBothSequenceTypes(unmergedSequenceList, ProgressListener.EMPTY));
        mergeProgress.beginSubtask("Re-annotated V(D)J regions");
        // Re-annotating the extracted regions corrects annotation positions that changed when the
        // sequence was cut out.
        AnnotatedPluginDocument consensusDocument = annotate(Collections.singletonList(contigDocument), mergeProgress, run, false, false, false, false, false, false).get(0);
        // replace corrected annotations and remove internal ones
        List<SequenceDocument> updatedSequences = SequenceUtilities.getSequences(Collections.singletonList(consensusDocument), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Annotations are copied back by position, which assumes the annotator returns sequences
        // in the order they were given.
        for (int i = 0; i < updatedSequences.size(); i++) {
            SequenceDocument fromAnnotator = updatedSequences.get(i);
            ((DefaultSequenceDocument)unmergedSequenceList.get(i)).setAnnotations(fromAnnotator.getSequenceAnnotations());
            // The constant-region spans are dropped so only the variable-region annotations remain
            // on the copied sequences.
            removeInternalAnnotations((DefaultSequenceDocument) unmergedSequenceList.get(i));
        }

        if (mergeProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        logStage("Annotated Sequence V(D)J regions", Collections.singletonList(consensusDocument), run);

        mergeProgress.beginSubtask("Mapping");
        List<SequenceDocument> allSequences = new ArrayList<>();
        CompositeProgressListener subProgress = new CompositeProgressListener(mergeProgress, sequenceGroupMap.size());
        List<AlignedContig> alignedContigs = new ArrayList<>();
        for (Map.Entry<String, SequenceGroup> entry : sequenceGroupMap.entrySet()) {
            subProgress.beginSubtask();
            SequenceGroup group = entry.getValue();
            // The group's first region serves as the mapping reference for all of its contig
            // documents.
            SequenceDocument sequence = group.sequences.get(0);

            DefaultAlignmentDocument alignment = assembleReference(sequence, group.documents, subProgress);
            if (alignment != null) {
                // The alignment's name holds the number of mapped sequences
                int index = Integer.parseInt(alignment.getName());
                alignedContigs.add(new AlignedContig(alignment, index));
            }
            // For merged groups, the counts in the member names are summed into one renamed copy.
            // For example, "(12 sequences)" and "(5 sequences)" give "(17 sequences)"; this list
            // only feeds the stage log.
            if (group.sequences.size() > 1) {
                int aggregateCount = 0;
                for (SequenceDocument cluster : group.sequences) {
                    aggregateCount += parseSequenceCount(cluster.getName());
                }
                DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(sequence);
                copy.setName(replaceSequenceCount(copy.getName(), aggregateCount));
                sequence = copy;
            }
            allSequences.add(sequence);
        }

        logStage("Annotated Sequence V(D)J regions reduced", 
                Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(allSequences, ProgressListener.EMPTY))), run);
        
        // Sorts by mapped count, largest first, so ChainRanker sees each chain's dominant result
        // first. Equal counts are ordered by the name of the alignment's first sequence.
        alignedContigs.sort((c1, c2) -> {
            int t = c2.index - c1.index;
            if (t == 0) {
                t = c1.alignment.getSequence(0).getName().compareTo(c2.alignment.getSequence(0).getName());
            }
            return t;
        });
        List<AnnotatedPluginDocument> rankedContigs = new ArrayList<>();
        List<AnnotatedPluginDocument> export = new ArrayList<>();
        List<SequenceDocument> allDocuments = new ArrayList<>();
        ChainRanker ranker = new ChainRanker(run);
        for (AlignedContig ac : alignedContigs) {
            DefaultAlignmentDocument alignment = ac.alignment;
            int count = ac.index;
            SequenceListSummary.Coverage coverage = getCoverage(alignment);
            
            // The first alignment sequence, with gaps removed, must equal a recorded region string
            // to look up its chain.
            DefaultSequenceDocument unalignedContig = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(alignment.getSequence(0));
            SingleCellChain chain = chainByString.get(unalignedContig.getSequenceString());
            DefaultNucleotideSequence contig = new DefaultNucleotideSequence("", unalignedContig.getSequenceString());
            // Skipped alignments are dropped entirely: they are not renamed, returned or exported.
            boolean kept = ranker.rank(contig, count, chain);
            if (!kept) {
                continue;
            }
            
            // Uses the dominance percentage that ChainRanker has just written on the new contig.
            String name = formatClusterName(unalignedContig.getName(), coverage, count, (Double)contig.getFieldValue(DOMINANT_PERCENTAGE_FIELD.getCode()));

            alignment.setSequenceName(0, name, false);
            alignment.setName(name);

            contig.setFieldValue(MINIMUM_COVERAGE_FIELD, coverage.getMinimumCoverageAsDouble());
            contig.setFieldValue(MAXIMUM_COVERAGE_FIELD, coverage.getMaximumCoverageAsDouble());
            allDocuments.add(contig);
            AnnotatedPluginDocument aligned = DocumentUtilities.createAnnotatedPluginDocument(alignment);
            rankedContigs.add(aligned);

            boolean isSignificant = (Boolean) contig.getFieldValue(SIGNIFICANT_FIELD.getCode());
            if (isSignificant) {
                export.add(aligned);
            }
        }
        // Only significant alignments are saved as extra copies, and only when that option is on.
        if (run.options.isSaveSignificantContigs()) {
            saveCopies(run, export);
        }
        logStage("Mapped ", rankedContigs, run);
        return allDocuments;
    }

    /**
     * Decides the chain from CDS annotations only: a "VDJ-REGION" alone means heavy and a
     * "VJ-REGION" alone means light. Both or neither throws IllegalStateException with the two
     * flags, e.g. "heavy=true light=true".
     */
    private static boolean isHeavyChain(SequenceDocument s) {
        boolean hasVdjRegion = false;
        boolean hasVjRegion = false;
        for (SequenceAnnotation annotation : s.getSequenceAnnotations()) {
            if (annotation.getType().equals("CDS")) {
                if (annotation.getName().equals("VDJ-REGION")) {
                    hasVdjRegion = true;
                }
                if (annotation.getName().equals("VJ-REGION")) {
                    hasVjRegion = true;
                }
            }
        }
        if (hasVdjRegion && !hasVjRegion) {
            return true;
        }
        if (hasVjRegion && !hasVdjRegion) {
            return false;
        }
        throw new IllegalStateException("heavy=" + hasVdjRegion + " light=" + hasVjRegion);
    }
    
    /**
     * Always throws. The message mentions extension only when upstream plus downstream retention
     * is above zero, and names contigs or sequences depending on whether assembly was enabled. It
     * carries the funnel text so users can see where data ran out.
     */
    private static void throwNoResults(RunContext run) throws NextgenBiologicsSingleCellNoResultsException {
        boolean didExtension = run.options.getRetainUpstream() + run.options.getRetainDownstream() > 0;
        String msg = "No " + (didExtension ? "extended " : "") +
                "full regions found in " +
                (run.options.isAssemble() ? "assembled contigs" : "sequences") +
                ". Maybe you have insufficient data, or it is all too short or too low quality" +
                (didExtension ? " or the 'retain upstream/downstream of full region' settings are too high" : "")
                + " or you need to reduce the full region range to be smaller than " + run.options.getFullRegionRange();
        throw new NextgenBiologicsSingleCellNoResultsException(msg, run.stats.describeSteps());
    }

    /**
     * Saves duplicates rather than the ranked alignments themselves, each named with the run's
     * document name in front, e.g. "Plate1 Contig 1 (...)".
     */
    private static void saveCopies(RunContext run, List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        for (AnnotatedPluginDocument contig : docs) {
            AnnotatedPluginDocument contigCopy = DocumentUtilities.duplicateDocument(contig, false);
            contigCopy.setName(run.documentName + " " + contigCopy.getName());
            run.callback.addDocument(contigCopy, true, ProgressListener.EMPTY);
        }
    }

    /**
     * Clusters the group keys and moves every non-representative member's group into the
     * representative's group, removing it from the map. The linked map keeps the surviving groups
     * in first-seen order, which sets the iteration order for mapping.
     */
    private static void mergeSimilarClusters(Map<String, SequenceGroup> sequenceGroupMap, double minimumPercentageIdentity, ProgressListener progress) throws DocumentOperationException {
        final CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
        subProgress.beginSubtask();
        SequenceClusterer.Result clusters = clusterSequences(new ArrayList<>(sequenceGroupMap.keySet()), minimumPercentageIdentity, subProgress);
        subProgress.beginSubtask();
        List<SequenceClusterer.Cluster> allClusters = clusters.clusters;
        for (int i = 0; i < allClusters.size(); i++) {
            if (subProgress.setProgress(i, allClusters.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceClusterer.Cluster cluster = allClusters.get(i);
            SequenceGroup mainGroup = sequenceGroupMap.get(cluster.getRepresentative());
            for (String otherMember : cluster.getMembers().keySet()) {
                if (!otherMember.equals(cluster.getRepresentative())) {
                    SequenceGroup otherGroup = sequenceGroupMap.remove(otherMember);
                    for (int jj = 0; jj < otherGroup.sequences.size(); jj++) {
                        mainGroup.add(otherGroup.sequences.get(jj), otherGroup.documents.get(jj));
                    }
                }
            }
        }
    }

    /**
     * percentageField picks which of these four share fields is written for a result, by mode and
     * sample layout.
     */
    private static DocumentField CELL_PERCENTAGE_FIELD = DocumentField.createDoubleField("% of Sequences in Cell", "The % of sequences in this contig as a percentage of the number of sequences from this cell", "cellPercentage", true, false);
    private static DocumentField BARCODE_PERCENTAGE_FIELD = DocumentField.createDoubleField("% of Sequences in Barcode", "The % of sequences in this contig as a percentage of the number of sequences from this barcode", "cellPercentage", true, false);
    private static DocumentField DOCUMENT_PERCENTAGE_FIELD = DocumentField.createDoubleField("% of Sequences in Document", "The % of sequences in this contig as a percentage of the number of sequences from this document", "cellPercentage", true, false);
    private static DocumentField PERCENTAGE_FIELD = DocumentField.createDoubleField("% of Sequences", "The % of sequences in this contig as a percentage of the number of sequences", "cellPercentage", true, false);
    /**
     * The dominant result of each chain always holds 100.
     */
    static DocumentField DOMINANT_PERCENTAGE_FIELD = DocumentField.createDoubleField("% of Dominant Same Chain", "The % of sequences in this contig compared to the dominant contig of the same chain", "dominantPercentage", true, false);
    static DocumentField DOCUMENT_NAME_FIELD = DocumentField.createStringField("Document Name", "", "documentName", true, false);
    /**
     * Values look like "Heavy-1" or "Light-2", or a bare rank such as "3" for multi-chain results.
     */
    static DocumentField CHAIN_RANKING_FIELD = DocumentField.createStringField("Chain-Ranking", "The chain followed by the rank where 1 is the most common sequence for that chain", "chainRanking", true, false);
    private static final DocumentField MINIMUM_COVERAGE_FIELD = new DocumentField("Minimum Coverage", "Minimum number of sequences covering a column in the assembly", "minimumCoverage", Double.class, true, false);
    private static final DocumentField MAXIMUM_COVERAGE_FIELD = new DocumentField("Maximum Coverage", "Maximum number of sequences covering a column in the assembly", "maximumCoverage", Double.class, true, false);
    
    static final DocumentField SIGNIFICANT_FIELD = DocumentField.createBooleanField("Significant (above threshold)", "Whether or not this dominant % of this sequence is above the threshold", "significant", true, false);
    public static final DocumentField NUMBER_OF_SEQUENCES_FIELD = DocumentField.createIntegerField("# Sequences", "", "numberOfSequencesInContig", true, false);
    /**
     * A plain field code, written and read by this string rather than through a DocumentField;
     * true means heavy and false means light.
     */
    private static final String HIDDEN_IS_HEAVY_CHAIN_FIELD = "hiddenIsHeavyChainField";
    public static final String HEAVY_PREFIX = "Heavy-";
    public static final String LIGHT_PREFIX = "Light-";
    
    /**
     * For example "Contig 1 (30 sequences) (Dominant Percentage:37.5%; Sequences:30; Minimum
     * Coverage:...)". The percentage is formatted to one decimal place.
     */
    private static String formatClusterName(String name, SequenceListSummary.Coverage coverage, int count, double percentage) {
        return name + " (Dominant Percentage:" + String.format("%1.1f", percentage) + "%; Sequences:" + count + "; Minimum Coverage:" + coverage.getMinimumCoverage() + "; Maximum Coverage:" + coverage.getMaximumCoverage() + ")";
    }

    /**
     * Coverage is measured only across the first sequence's span, from the end of its leading gaps
     * to where its trailing gaps start, so overhanging reads outside it do not count.
     */
    private static SequenceListSummary.Coverage getCoverage(DefaultAlignmentDocument alignment) throws DocumentOperationException {
        // Coverage is measured on a rebuilt copy of the alignment
        alignment = rebuildAlignment(alignment);
        SequenceListSummary summary = alignment.getSummary();
        SequenceCharSequence representativeCharSequence = alignment.getSequence(0).getCharSequence();
        return summary.getCoverage(representativeCharSequence.getLeadingGapsLength(), representativeCharSequence.getTrailingGapsStartIndex());
    }

    /**
     * Removes the whole constant-inclusive region annotations and keeps every other annotation in
     * its original order.
     */
    private static void removeInternalAnnotations(DefaultSequenceDocument sequence) {
        List<SequenceAnnotation> trimmedAnnotations = new ArrayList<>();
        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if (annotation.getName().equals("VDJC-REGION") || annotation.getName().equals("VJC-REGION")) {
                continue;
            }
            trimmedAnnotations.add(annotation);
        }
        sequence.setAnnotations(trimmedAnnotations);
    }

    /**
     * Maps the group's contig documents plus the reference itself onto the reference and expects
     * at most one contig back; a second one throws. Returns null when nothing mapped. Otherwise
     * the alignment name holds one less than its sequence count: 6 sequences give "5", which
     * clusterAndMap parses back.
     */
    private static DefaultAlignmentDocument assembleReference(SequenceDocument reference, List<AnnotatedPluginDocument> workingList, ProgressListener progress) throws DocumentOperationException {
        AnnotatedPluginDocument referenceDocument = DocumentUtilities.createAnnotatedPluginDocument(reference);
        List<AnnotatedPluginDocument> everything = new ArrayList<>(workingList);
        everything.add(referenceDocument);
        final List<AssemblerInput.ReferenceSequence> reference1 = Collections.singletonList(new AssemblerInput.ReferenceSequence(referenceDocument, -1));
        AssemblerInput assemblyInput = new AssemblerInput(everything, reference1, true);
        Assembler mapper = findReferenceAssembler();
        Options options = mapper.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(workingList, SequenceDocument.Alphabet.NUCLEOTIDE)));
        // Fixed mapping settings: medium sensitivity and no fine tuning, independent of user
        // options.
        options.setStringValueOrCrash("sensitivity", "medium");
        options.setStringValueOrCrash("fineTune", "fineTuningNone");
        final AtomicReference<SequenceAlignmentDocument> contigRef = new AtomicReference<>(null);
        mapper.assemble(options, assemblyInput, progress, new Assembler.Callback() {
                    @Override
                    public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progress) {
                        if (contigRef.get() != null) {
                            throw new IllegalStateException();
                        }
                        contigRef.set(contig);
                    }

                    @Override
                    public void addUnusedRead(AssemblerInput.Read result, ProgressListener progress) {
                        // don't care
                    }
                }
        );
        DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) contigRef.get();
        if (alignment == null) {
            return null;
        }
        alignment.setName(String.valueOf(alignment.getNumberOfSequences() - 1));
        return alignment;
    }

    /**
     * Returns the first registered assembler with the reference-mapper id and throws if none is
     * registered.
     */
    private static Assembler findReferenceAssembler() {
        List<Assembler> assemblers = PluginUtilities.getAssemblers();
        for (Assembler assembler : assemblers) {
            if (assembler.getUniqueId().equals("Geneious.reference")) {
                return assembler;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    private static SequenceAnnotationInterval findVdjInterval(SequenceDocument sequence, RunContext run) {
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        // Multi-chain sequences need two overlapping matches to count as a full region;
        // single-chain sequences need one.
        int minimumOverlappingMatches = run.multipleChains? 2 : 1;
        SequenceAnnotationInterval anInterval = run.options.getRangeSettings().findFullRegion(annotations, minimumOverlappingMatches, false, sequence.getSequenceString(), com.nordedex.utilities.aj.a, false, run.hasLinker).interval;
        return anInterval;
    }

    /**
     * Run-wide counters. Funnel counts and chain counts accumulate over all samples. The previous*
     * fields snapshot chain counts at the end of the last sample, so finishSample can tell what
     * the current sample added.
     */
    private static class RunStatistics {
        private RunContext run;
        long inputSequences;
        long inputPairs;
        long afterMerging;
        long afterPrimerTrimming;
        long afterLengthTrimming;
        long afterKeepingLongest;
        long samplesWithLightChains;
        long samplesWithHeavyChains;
        long samplesWithBothChains;
        long samplesWithSignificantLightChains;
        long samplesWithSignificantHeavyChains;
        long samplesWithBothSignificant;
        long afterAssembly;
        long fullyAnnotated;
        long afterRemovingDuplicates;
        long significant;
        public long heavyChains;
        public long significantHeavyChains;
        public long lightChains;
        public long significantLightChains;
        long samples;
        private long previousLightChains;
        private long previousHeavyChains;
        private long previousSignificantLightChains;
        private long previousSignificantHeavyChains;

        public RunStatistics(RunContext run) {
            this.run = run;
        }
        
        /**
         * Must run once per sample, after that sample's ranking. For example, if lightChains goes
         * from 5 to 7 while heavyChains stays at 3, the sample counts as having light chains but
         * not both chains.
         */
        public void finishSample() {
            samples++;
            if (lightChains > previousLightChains) {
                samplesWithLightChains++;
            }
            if (heavyChains > previousHeavyChains) {
                samplesWithHeavyChains++;
            }
            if ((lightChains > previousLightChains) && (heavyChains > previousHeavyChains)) {
                samplesWithBothChains++;
            }
            if (significantLightChains > previousSignificantLightChains) {
                samplesWithSignificantLightChains++;
            }
            if (significantHeavyChains > previousSignificantHeavyChains) {
                samplesWithSignificantHeavyChains++;
            }
            if ((significantLightChains > previousSignificantLightChains) && (significantHeavyChains > previousSignificantHeavyChains)) {
                samplesWithBothSignificant++;
            }
            previousLightChains = lightChains;
            previousHeavyChains = heavyChains;
            previousSignificantLightChains = significantLightChains;
            previousSignificantHeavyChains = significantHeavyChains;
        }

        /**
         * The insertion order of this linked map is the row order of the processing-steps table
         * and of describeSteps; optional stages appear only when enabled.
         */
        private Map<String, Long> funnelCounts() {
            Map<String, Long> stats = new LinkedHashMap<>();
            stats.put("Input Sequences", inputSequences);
            stats.put("After Merging Paired Reads", afterMerging);
            if (run.options.isTrimPrimers()) {
                stats.put("After Primer Trimming", afterPrimerTrimming);
            }
            stats.put("After Discarding Short Reads", afterLengthTrimming);
            if (run.options.isKeepLongest()) {
                stats.put("After Keeping Longest", afterKeepingLongest);
            }
            if (run.options.isAssemble()) {
                stats.put("After Assembly", afterAssembly);
            }
            stats.put("Fully Annotated", fullyAnnotated);
            stats.put("After Removing Duplicates", afterRemovingDuplicates);
            if (!run.options.isNgsAnnotator()) {
                stats.put("Significant", significant);
            }
            return stats;
        }

        /**
         * In multi-chain mode the heavy counters stand for all results, so only the results rows
         * are shown.
         */
        private Map<String, Long> sampleCounts(String inputName) {
            Map<String, Long> stats = new LinkedHashMap<>();
            stats.put("Total Input " + inputName, samples);
            if (run.multipleChains) {
                stats.put("Results Found", samplesWithHeavyChains);
                if (!run.options.isNgsAnnotator()) {
                    stats.put("Results Significant", samplesWithSignificantHeavyChains);
                }
            } else {
                stats.put("Both Chains Found", samplesWithBothChains);
                if (!run.options.isNgsAnnotator()) {
                    stats.put("Both Chains Significant", samplesWithBothSignificant);
                }
                stats.put("Valid Heavy Chain(s) Found", samplesWithHeavyChains);
                if (!run.options.isNgsAnnotator()) {
                    stats.put("Significant Heavy Chain(s)", samplesWithSignificantHeavyChains);
                }
                stats.put("Valid Light Chain(s) Found", samplesWithLightChains);
                if (!run.options.isNgsAnnotator()) {
                    stats.put("Significant Light Chain(s)", samplesWithSignificantLightChains);
                }
            }
            return stats;
        }

        public String describeResults() {
            if (run.multipleChains) {
                if (run.options.isNgsAnnotator()) {
                    return String.format("%,d results", heavyChains);
                }
                return String.format("%,d results (%,d significant)", heavyChains, significantHeavyChains);
            }
            if (run.options.isNgsAnnotator()) {
                return String.format("%,d heavy chains and %,d light chains", heavyChains, lightChains);
            }
            return String.format("%,d heavy chains (%,d significant) and %,d light chains (%,d significant)", heavyChains, significantHeavyChains, lightChains, significantLightChains);
        }
        
        /**
         * Stops at the first zero, so the message lists the funnel up to the stage that emptied
         * the data. For example: "Input Sequences: 1,000; After Merging Paired Reads: 480" when
         * primer trimming removed everything.
         */
        public String describeSteps() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> entry : funnelCounts().entrySet()) {
                Long count = entry.getValue();
                if (count == 0L) {
                    break;
                }
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(entry.getKey()).append(": ").append(StringUtilities.commaFormat(count));
            }
            return sb.toString();
        }

        private SingleTableDocument processingStepsTable(List<String> metadata) {
            List<DocumentField> columns = Arrays.asList(
                    TableColumns.stringColumn("Processing Step"),
                    TableColumns.numberColumn("Number of Sequences"));
            List<List<Object>> rows = toRows(funnelCounts());
            String title = "QA Summary (Processing Steps)";
            BiologicsTableMetaData tableMetaData = new BiologicsTableMetaData(
                    BiologicsTableMetaData.TableContentType.SingleCloneReportProcessingSteps,
                    run.analysisType(),
                    title,
                    "Report#" + title,
                    metadata
            );
            // Built with two columns, no explicit column order, neither column hidden and no sort
            // column.
            return new BiologicsGeneralTableDocument(
                    tableMetaData, columns, null, Arrays.asList(false, false), -1, rows, true);
        }

        private SingleTableDocument samplesTable(boolean foundAnyBarcode, List<String> metadata) {
            String identifier = foundAnyBarcode ? "Barcode" : "File";
            String plural = foundAnyBarcode ? "Barcodes" : "Files";
            List<DocumentField> columns = Arrays.asList(
                    TableColumns.stringColumn(""),
                    TableColumns.numberColumn("Number of " + plural));
            List<List<Object>> rows = toRows(sampleCounts(plural));
            String title = "QA Summary (by " + identifier + ")";
            BiologicsTableMetaData tableMetaData = new BiologicsTableMetaData(
                    BiologicsTableMetaData.TableContentType.SingleCloneReportByBarcodeOrFile,
                    run.analysisType(),
                    title, 
                    "Report#" + title, 
                    metadata
            );
            return new BiologicsGeneralTableDocument(tableMetaData, columns, null, Arrays.asList(false, false), -1, rows, true);
        }

        /**
         * Converts each map entry into a two-cell row, label then count, preserving the map's
         * order.
         */
        private List<List<Object>> toRows(Map<String, Long> sourceRows) {
            List<List<Object>> rows = new ArrayList<>();
            for (Map.Entry<String, Long> entry : sourceRows.entrySet()) {
                List<Object> row = new ArrayList<>();
                row.add(entry.getKey());
                row.add(entry.getValue());
                rows.add(row);
            }
            return rows;
        }

        public String summaryText(boolean foundAnyBarcode) {
            String identifier = foundAnyBarcode ? "Barcode Set" : "File";
            String plural = foundAnyBarcode ? "Barcode Sets" : "Files";
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Total Input Sequences: %,d", inputSequences));
            // Pairs are shown only when some reads had mates, which makes the pair count smaller
            // than the sequence count.
            if (inputPairs < inputSequences) {
                sb.append(String.format(" (%,d pairs)", inputPairs));
            }
            sb.append("\n");
            sb.append(String.format("Number of Sequences after Quality Filtering: %,d\n", afterLengthTrimming));
            if (samples > 1) {
                sb.append("\n");
                sb.append(String.format("Number of %s: %,d\n", plural, samples));
                // Averages are over all samples, failed ones included; 9,000 input sequences over
                // 3 samples give 3,000.00.
                sb.append(String.format("Average Number of Input Sequences per %s: %,.2f\n", identifier, inputSequences / (double)samples));
                if (run.options.isNgsAnnotator()) {
                    if (run.multipleChains) {
                        sb.append(String.format("Average Number of Results Identified per %s: %,.2f\n", identifier, heavyChains / (double)samples));
                    } else {
                        sb.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f\n", identifier, heavyChains / (double) samples));
                        sb.append(String.format("Average Number of Light Chains Identified per %s: %,.2f\n", identifier, lightChains / (double) samples));
                    }
                } else {
                    if (run.multipleChains) {
                        sb.append(String.format("Average Number of Results Identified per %s: %,.2f (%,.2f significant)\n", identifier, heavyChains / (double) samples, significantHeavyChains / (double) samples));
                    } else {
                        sb.append(String.format("Average Number of Heavy Chains Identified per %s: %,.2f (%,.2f significant)\n", identifier, heavyChains / (double) samples, significantHeavyChains / (double) samples));
                        sb.append(String.format("Average Number of Light Chains Identified per %s: %,.2f (%,.2f significant)\n", identifier, lightChains / (double) samples, significantLightChains / (double) samples));
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * Shared state for one run. The options, callback and chain structure are fixed at
     * construction, while documentName, baseName, namePrefix, barcode and inputSequenceCount are
     * reassigned for each sample before processing.
     */
    private static class RunContext {
        public long inputSequenceCount;
        public int sampleCount;
        String documentName;
        String baseName;
        String namePrefix;
        final OperationCallback callback;
        final NextgenBiologicsSingleCellOptions options;
        String intermediateFolder;
        final double dominancePercent;
        String barcode;

        RunStatistics stats = new RunStatistics(this);
        final boolean multipleChains;
        final boolean hasLinker;
        
        public RunContext(AnnotatedPluginDocument document, OperationCallback callback, NextgenBiologicsSingleCellOptions options) {
            this.documentName = document.getName();
            this.multipleChains = options.getChainStructure().isMultipleChainsInSameSequence();
            this.hasLinker = options.getChainStructure().hasLinker();
            this.intermediateFolder = "Intermediate Results";
            // Picks a folder name not already present: "Intermediate Results", then "Intermediate
            // Results 2", "Intermediate Results 3" and so on. The check is made only when the
            // input's database is writable.
            if (document.getDatabase() instanceof WritableDatabaseService) {
                WritableDatabaseService s = (WritableDatabaseService) document.getDatabase();
                int sub = 1;
                while (s.getChildService(intermediateFolder) != null) {
                    sub++;
                    intermediateFolder = "Intermediate Results" + " " + sub;
                }
            }
            this.callback = callback;
            this.options = options;
            this.dominancePercent = options.getClusterIdentity();
        }

        public BiologicsTableMetaData.AnalysisType analysisType() {
            return options.isNgsAnnotator() ? BiologicsTableMetaData.AnalysisType.NgsAnnotator : BiologicsTableMetaData.AnalysisType.SingleClone;
        }

        /**
         * In NGS-annotator mode a non-empty barcode chooses the barcode field, several samples
         * without one choose the document field, and otherwise the plain field is used.
         * Single-clone mode always uses the cell field.
         */
        public DocumentField percentageField() {
            if (options.isNgsAnnotator()) {
                if (barcode != null && !barcode.isEmpty()) {
                    return BARCODE_PERCENTAGE_FIELD;
                } else if (sampleCount > 1) {
                    return DOCUMENT_PERCENTAGE_FIELD;
                } else {
                    return PERCENTAGE_FIELD;
                }
            } else {
                return CELL_PERCENTAGE_FIELD;
            }
        }

        public String fullName(int rank, SingleCellChain chain) {
            return namePrefix + rankName(rank, chain);
        }

        /**
         * Rank 2 gives "Heavy-2" or "Light-2"; multi-chain results get the bare number.
         */
        public String rankName(int rank, SingleCellChain chain) {
            return ((chain == SingleCellChain.MultipleChainsInSingleSequence) ? "" : (chain == SingleCellChain.Heavy) ? HEAVY_PREFIX : LIGHT_PREFIX) + rank;
        }

        /**
         * With a minimum dominance of 10, size 4 against 50 is 8% and is cut. Once the dominant
         * size exceeds 10, a single-sequence result is also cut whenever the minimum is above
         * zero: 1 against 11 is about 9.1% and still cut with a minimum of 5.
         */
        public boolean isBelowCutoff(int size, int representative) {
            if ((100.0 * size / representative) < options.getMinimumDominantPercentage()) {
                return true;
            }
            if (representative > 10) {
                if ((size == 1) && (options.getMinimumDominantPercentage() > 0)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * All three tests must pass. For example, size 12 against a dominant 40 in a sample of 600
         * is 30% dominance and 2% of input, so it is significant with thresholds of 3 sequences,
         * 20% and 1%.
         */
        public boolean isSignificant(int size, int representative) {
            if (size < options.getSignificantMinimumSequences()) {
                return false;
            }
            if ((100.0 * size / representative) < options.getSignificantDominantPercentage()) {
                return false;
            }
            if ((100.0 * size / inputSequenceCount) < options.getSignificantPercentage()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Renames each document to the stage name followed by the current document name, which changes
     * documents that later stages keep using. When intermediate saving is on, each document is
     * added under the intermediate folder, and the sub-folder is reset after every add.
     */
    private static void logStage(String name, List<AnnotatedPluginDocument> documents, RunContext run) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documents) {
            document.setName(name + " " + run.documentName);
        }
        logStage(name, documents);
        if (run.options.isSaveIntermediateResults()) {
            for (AnnotatedPluginDocument document : documents) {
                try {
                    run.callback.setSubFolder(run.intermediateFolder);
                    run.callback.addDocument(document, true, ProgressListener.EMPTY);
                    run.callback.setSubFolder(null);
                } catch (DatabaseServiceException e) {
                    throw new DocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Removes reads shorter than length through the trim operation, with error-probability
     * trimming off. If none remain, the no-results exception carries the funnel so far.
     */
    private List<AnnotatedPluginDocument> trimShortSequences(List<AnnotatedPluginDocument> documents, ProgressListener progress, int length, RunStatistics stats) throws DocumentOperationException {
        DocumentOperation trim = findOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");
        Options trimOptions = trim.getOptions(documents);
        trimOptions.setStringValueOrCrash("errorProbability.errorProbability", "false");
        trimOptions.setStringValueOrCrash("action", "remove");
        trimOptions.setStringValueOrCrash("minLength.use", "true");
        trimOptions.setStringValueOrCrash("minLength.minLength", "" + length);
        List<AnnotatedPluginDocument> trimmed = trim.performOperation(documents, progress, trimOptions);
        requireSequences("All sequences are below minimum length of " + length, trimmed, stats);
        return trimmed;
    }

    /**
     * Screens for and removes the chosen primers through the same trim operation, with
     * error-probability trimming off. An empty result raises the no-results exception.
     */
    private List<AnnotatedPluginDocument> trimPrimers(List<AnnotatedPluginDocument> documents, DocumentSelectionOption.FolderOrDocuments distalPrimers, ProgressListener progress,
                                                      RunStatistics stats) throws DocumentOperationException {
        DocumentOperation trim = findOperation("Operation_com.nordedex.plugins.alignment.TrimAnnotationGenerator");

        Options trimOptions = trim.getOptions(documents);
        trimOptions.setStringValueOrCrash("primerTrim.primerScreening", "true");
        trimOptions.setValueOrCrash("primerTrim.primerTrim.primers", distalPrimers);
        trimOptions.setStringValueOrCrash("errorProbability.errorProbability", "false");
        trimOptions.setStringValueOrCrash("action", "remove");
        List<AnnotatedPluginDocument> trimmed = trim.performOperation(documents, progress, trimOptions);
        requireSequences("Primer trimming removed all sequences", trimmed, stats);
        return trimmed;
    }

    private static void requireSequences(String message, List<AnnotatedPluginDocument> documents, RunStatistics stats) throws NextgenBiologicsSingleCellNoResultsException {
        if (countSequences(documents) == 0) {
            throw new NextgenBiologicsSingleCellNoResultsException(message, stats.describeSteps());
        }
    }

    /**
     * Merges read pairs by assembling each pair separately at highest sensitivity and keeping only
     * the merged consensus sequences. Unmerged reads are kept only when requested. Several result
     * documents are reversed and grouped into one; an empty result raises an error that suggests
     * keeping unmerged reads.
     */
    private List<AnnotatedPluginDocument> mergePairs(AnnotatedPluginDocument document, boolean keepUnmerged, ProgressListener progress) throws DocumentOperationException {
        DocumentOperation deNovo = findOperation("com.nordedex.plugins.alignment.AssemblyOperation_Denovo");
        Options deNovoOptions = deNovo.getOptions(new AnnotatedPluginDocument[] {document});
        deNovoOptions.setStringValueOrCrash("data.assemblePairsSeparately", "true");
        deNovoOptions.setStringValueOrCrash("results.generateConsensusSequencesDeNovo", "true");
        deNovoOptions.setStringValueOrCrash("results.generateContigs", "false");
        deNovoOptions.setStringValueOrCrash("results.saveReport", "false");
        // Optionally keep reads that did not merge
        deNovoOptions.setStringValueOrCrash("results.saveUnusedReads", "" + keepUnmerged);
        deNovoOptions.setStringValueOrCrash("method.Geneious.deNovo.sensitivity", "highest");
        
        List<AnnotatedPluginDocument> merged = deNovo.performOperation(progress, deNovoOptions, new AnnotatedPluginDocument[] {document});
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        
        // Without kept unmerged reads the operation must return at most one document.
        if (merged.size() > 1 && !keepUnmerged) {
            throw new IllegalStateException();
        }

        // Copied into an ArrayList so it can be reversed in place.
        merged = new ArrayList<>(merged);

        if (merged.size() > 1) {
            Collections.reverse(merged);
            merged = groupSequences(merged);
        } else if (merged.isEmpty()) {
            throw new DocumentOperationException("Paired reads did not merge together.  Enable \"Keep unmerged reads\" to run analysis on raw reads.");
        }

        return merged;
    }

    private static List<AnnotatedPluginDocument> groupSequences(List<AnnotatedPluginDocument> unmerged) throws DocumentOperationException {
        // Runs the grouping operation with its default options, without progress reporting.
        DocumentOperation groupSequences = findOperation("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        Options optionValues = groupSequences.getOptions(unmerged);
        return groupSequences.performOperation(unmerged, ProgressListener.EMPTY, optionValues);
    }
    
    /**
     * Throws instead of returning null, so callers can use the operation directly.
     */
    private static DocumentOperation findOperation(String operationClassName) {
        DocumentOperation operation = PluginUtilities.getDocumentOperation(operationClassName);
        if (operation == null) {
            throw new RuntimeException("Can't find operation " + operationClassName);
        }
        return operation;
    }

    /**
     * Copies an alignment into a new on-disk alignment. The reference sequence, if any, goes
     * first, and each mate pair is added once, when its lower index is reached, with both expected
     * distances carried over.
     */
    private static DefaultAlignmentDocument rebuildAlignment(DefaultAlignmentDocument source) throws DocumentOperationException {
        final SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, true);
        int oldReferenceIndex = source.getContigReferenceSequenceIndex();
        if (oldReferenceIndex >= 0) {
            builder.addAlignmentReferenceSequence(SequenceUtilities.createSequenceCopy(source.getSequence(oldReferenceIndex)), ProgressListener.EMPTY);
        }
        for (int i = 0; i < source.getNumberOfSequences(); i++) {
            if (oldReferenceIndex == i) {
                continue;
            }
            SequenceDocument sequence = SequenceUtilities.createSequenceCopy(source.getSequence(i));
            int mateIndex = source.getMateIndex(i);
            if (mateIndex >= 0) {
                // The higher-indexed mate was already added together with its partner.
                if (mateIndex < i) {
                    continue;
                }
                SequenceDocument mate = SequenceUtilities.createSequenceCopy(source.getSequence(mateIndex));
                builder.addSequenceWithMate(sequence, mate, source.getMateExpectedDistance(i), source.getMateExpectedDistance(mateIndex), ProgressListener.EMPTY);
            } else {
                builder.addSequence(sequence, ProgressListener.EMPTY);
            }
        }
        return builder.toAlignmentDocument(ProgressListener.EMPTY);
    }
}
