/*
 * Splits each selected sequence list into separate read lists by the barcode found near the start
 * of each read, optionally also stripping an adapter, a linker and a trailing primer.
 * performOperation walks the input documents and hands each one to processDocument.
 * processDocument fills a BarcodeMatcher from the options' barcode list, from a single barcode, or
 * from a frequency scan done by collectBarcodes. It then queues every unpaired read or mate pair
 * as a PendingRead into a multi-threaded processing system that trims it and routes it into a
 * ReadBin. Workers change the bins and the shared SplitStatistics only while holding one lock, and
 * once all reads are done each non-empty bin becomes a document passed through saveResults.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.utilities.SystemUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.SequenceMatcher;

public class SeparateByBarCodeOperation  extends DocumentOperation {
    /**
     * Read only by collectBarcodes on its automatic-threshold path; when true, every candidate the
     * lookup recognises is added, whatever its count.
     */
    static boolean includeAllBarcodes = false;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Separate Reads by Barcode...", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.415d).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to separate their reads by barcode.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents at once; each is split independently in
        // performOperation.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(DocumentOperationInput inputDocuments) throws DocumentOperationException {
        // The mate-related option is enabled as soon as any input reports at least one sequence
        // with mates. Because getSequenceCountWithMates falls back to 1, a document without that
        // field also enables it.
        boolean canRemoveMates = false;
        for(AnnotatedPluginDocument document : inputDocuments.getInputDocumentsList()) {
            if(getSequenceCountWithMates(document) >= 1) {
                canRemoveMates = true;
                break;
            }
        }
        return new SeparateByBarCodeOptions(canRemoveMates);
    }

    private int getSequenceCountWithMates(AnnotatedPluginDocument document) {
        Object field = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        // A missing or non-Integer field value counts as 1 rather than 0.
        return field instanceof Integer ? (Integer) field : 1;
    }

    @Override
    public void performOperation(final AnnotatedPluginDocument[] input, final ProgressListener progress, Options options, SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
        final SeparateByBarCodeOptions opts = (SeparateByBarCodeOptions)options;
        // One subtask per input document, so the progress of all documents adds up to the whole
        // bar.
        final CompositeProgressListener overall = new CompositeProgressListener(progress, input.length);

        for (AnnotatedPluginDocument doc : input) {
            overall.beginSubtask();
            // Checked before each document, so a cancel stops before the next one starts.
            // Documents already finished have already been handed to the callback.
            if(overall.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // The composite listener is passed on, so everything processDocument reports is scaled
            // into this document's subtask.
            processDocument(doc, opts, overall, callback);
        }
    }

    /**
     * Collects statistics on the performance of the barcode splitting operation.
     */
    private static class SplitStatistics {
        /**
         * Total number of reads in the source list as given by sequences.size(), so both mates of
         * a pair count.
         */
        private int readCount;
        private int barcodeCount;
        /**
         * Set from whether a primer is configured (see processDocument), so it decides whether the
         * primer lines appear in the report. reportNearEnd is set from the trim-full-primers
         * option.
         */
        boolean hasLinker;
        boolean reportNearEnd;
        private SplitStatistics(int readCount, int barcodeCount, boolean hasLinker, boolean reportNearEnd) {
            this.readCount = readCount;
            this.barcodeCount = barcodeCount;
            this.hasLinker = hasLinker;
            this.reportNearEnd = reportNearEnd;
        }
        /**
         * Written by worker threads and read by the submitting thread, in both cases only while
         * holding processDocument's ioLock.
         */
        int successCount = 0;
        int failCount = 0;
        int fullPrimersRemoved = 0;
        int partialPrimersRemoved = 0;
        int fullPrimersNotNearEnd = 0;

        /**
         * Gets a human-readable description of the progress so far
         *
         * @return a short description of the state of this process
         */
        public String describeResults() {
            // For example, successCount 12345 gives "Successful on 12,345 sequences." because %,d
            // adds grouping separators.
            String result =
                String.format("Successful on %,d sequences.", successCount);
            if(failCount > 0) {
                result += String.format(" Failed on %,d sequences.", failCount);
            }
            if(hasLinker) {
                result += String.format("<br>\nRemoved %,d full primers and %,d partial primers near the end of reads.", fullPrimersRemoved, partialPrimersRemoved);
                if(fullPrimersNotNearEnd > 0) {
                    // When far-from-end full primers were trimmed anyway, they are also counted in
                    // fullPrimersRemoved, so this line reports a subset of that number. Otherwise
                    // they were left in the read.
                    if(reportNearEnd) {
                        result += String.format("<br>%,d of the full primers removed " + (fullPrimersNotNearEnd == 1 ? "was" : "were") + " not near the end of the read.", fullPrimersNotNearEnd);
                    } else {
                        result += String.format("<br>%,d full primers were kept because they were not near the end of the read.", fullPrimersNotNearEnd);
                    }
                }
            }
            return result;
        }

        public String describeBarcodes() {
            // For example, readCount 1000 and barcodeCount 1 gives "Split 1,000 sequences by 1
            // barcode", with the plural s only when the count is not 1.
            return String.format("Split %,d sequences by %,d barcode%s", readCount, barcodeCount, barcodeCount == 1 ? "" : "s");
        }

        public String toHtml() {
            // Used as the value of the history entry that saveResults attaches to every output
            // document.
            return "<html>" + describeBarcodes() + "<br>" + describeResults();
        }
    }

    /**
     * Represents a read that has been prepared for splitting, but hasn't been yet due to bulk processing.
     */
    private static class PendingRead {
        /**
         * mate is null for unpaired reads, and both distances are -1 in that case (see the
         * submission loop in processDocument).
         */
        NucleotideSequenceDocument read;
        NucleotideSequenceDocument mate;
        int expectedDistance;
        int mateExpectedDistance;

        private PendingRead(NucleotideSequenceDocument read, NucleotideSequenceDocument mate, int expectedDistance, int mateExpectedDistance) {
            this.read = read;
            this.mate = mate;
            this.expectedDistance = expectedDistance;
            this.mateExpectedDistance = mateExpectedDistance;
        }
    }
    
    /**
     * Represents a pool of reads belonging to a single barcode.  This class is not thread-safe.
     */
    private static class ReadBin {
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        private ReadBin() throws DocumentOperationException {

        }

        /**
         * Adds a pending read to this bin.  If possible, the mate should be added to the same bin as
         * it's partner.
         *
         * @param pending  the read to add
         * @throws DocumentOperationException
         */
        public void addRead(PendingRead pending) throws DocumentOperationException {
            // A pair is added in one call together with both expected distances, so the two reads
            // stay linked in the output list. A lone read is added alone.
            if(pending.mate != null) {
                builder.addSequenceWithMate(
                    pending.read,
                    pending.mate,
                    pending.expectedDistance,
                    pending.mateExpectedDistance,
                    ProgressListener.EMPTY
                );
            } else {
                builder.addSequence(pending.read, ProgressListener.EMPTY);
            }
        }

        /**
         * Tells whether this bin is empty
         *
         * @return True if no reads have been added to this bin.  False otherwise.
         */
        public boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Returns the number of reads that have been added to this bin.
         *
         * @return The number of reads in this bin.
         */
        public int size() {
            return builder.getNumberOfSequences();
        }

        /**
         * Converts this bin to a on-disk document
         *
         * @param listener  an the listener to receive updates as to the progress of the process
         * @return  the document
         * @throws DocumentOperationException  if the document could not be converted
         */
        public DefaultSequenceListDocument toDocument(ProgressListener listener) throws DocumentOperationException {
            // Called only after the processing system has completed, so no worker is still adding
            // to this bin.
            return builder.toSequenceListDocument(listener);
        }
    }

    /**
     * Splits one input list. Order: build the barcode set, check the options, submit reads to the
     * worker system, wait, then save one document per non-empty bin. Progress is shared 20/80
     * between barcode discovery and splitting when discovery runs, and the splitting part is
     * halved again between processing and saving.
     */
    private void processDocument(AnnotatedPluginDocument doc, final SeparateByBarCodeOptions opts, ProgressListener progress, OperationCallback callback) throws DocumentOperationException {
        final ProgressListener cancelListener = progress;
        // The document is loaded here, because loading before the operation runs is switched off.
        final SequenceListDocument seqs = (SequenceListDocument)doc.getDocument();
        // Only a PairedReads list carries mate links. For any other list every read is processed
        // on its own.
        final PairedReads pairedReads = seqs instanceof PairedReads ? (PairedReads)seqs : null;
        final List<NucleotideSequenceDocument> sequences = seqs.getNucleotideSequences();

        // With no barcode length and no barcode list, no barcode is matched: reads are only
        // primer-trimmed and go to the trimmed and untrimmed bins.
        boolean isOnlyAdapter = opts.getBarcodeLength() == 0 && !opts.isUseBarcodeList();
        final int adapterLength = opts.getAdapterLength();
        BarcodeMatcher barCodes = new BarcodeMatcher(opts.getBarcodeMismatches(),opts.getAdapter());
        SequenceMatcher linker = opts.getLinker();
        final SequenceMatcher primer = opts.getPrimer();
        final boolean keepFullPrimers = opts.isTrimFullPrimers();

        final int nearEnd = opts.getNearEndMismatchLimit();
        final String adapter =opts.getAdapter();
        boolean matesAfter = opts.isMatesAfter();


        // The matcher is filled from the explicit list, from a single barcode, or by discovering
        // frequent sequences in the reads themselves.
        if(opts.isUseBarcodeList()) {
            for(Barcode barcode : opts.getBarcodeList()) {
                barCodes.addBarcode(barcode);
            }
        } else if(!isOnlyAdapter) {
            if(opts.isSingleBarcode()) {
                barCodes.addBarcode(new Barcode(opts.getSingleBarcode()));
            } else {
                // Discovery gets 20 parts of this document's progress and splitting the remaining
                // 80.
                final CompositeProgressListener overall = new CompositeProgressListener(progress, 20, 80);
                overall.beginSubtask("Building barcode list");
                if(overall.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                int threshold;
                if(opts.isAutoThreshold()) {
                    // A threshold of 0 tells collectBarcodes to choose its own cut-off from the
                    // frequencies it finds.
                    threshold = 0;
                } else {
                    // For example, 5,000 reads at 2% gives 100. With 40 reads at 1% the result is
                    // 0, which is raised to 1 so that it is not taken as the automatic-threshold
                    // signal.
                    threshold = (int) (sequences.size() * opts.getMinimumPercentage() / 100);
                    if(threshold < 1) {
                        threshold = 1;
                    }
                }
                // An empty linker string means discovery does not require a linker after the
                // barcode.
                String linkerSequence = opts.getLinker() != null ? opts.getLinker().getSequence() : "";
                collectBarcodes(barCodes, sequences, adapterLength, opts.getBarcodeLength(), linkerSequence, threshold, overall, pairedReads, matesAfter);
                if(overall.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Moves on to the 80-part subtask and reroutes progress so that all later
                // reporting nests inside it.
                overall.beginSubtask();
                progress = overall;
                // The error text depends on whether the cut-off was chosen automatically or came
                // from the minimum percentage.
                if(barCodes.getBarcodeCount() == 0) {
                    if(threshold == 0) {
                        throw new DocumentOperationException("Did not find any valid barcodes");
                    } else {
                        throw new DocumentOperationException(String.format(
                            "Did not find any barcodes that occurred in at least %,d (%1.1f%% of %,d) sequences",
                            threshold, opts.getMinimumPercentage(), sequences.size()
                        ));
                    }
                }
            }
        }

        // Two halves: processing the reads, then building and saving the output documents.
        final CompositeProgressListener overall = new CompositeProgressListener(progress, 2);

        // The fourth argument comes from the trim-full-primers option and sets how far-from-end
        // primers are reported.
        final SplitStatistics statistics = new SplitStatistics(sequences.size(), barCodes.getBarcodeCount(), primer != null, keepFullPrimers);

        overall.beginSubtask(statistics.describeBarcodes());

        // LinkedHashMap keeps the matcher's barcode order, so output documents are saved in that
        // order.
        Map<Barcode, ReadBin> binsForBarcodes = new LinkedHashMap<Barcode, ReadBin>();

        for(Barcode code : barCodes.getBarcodes()) {
            binsForBarcodes.put(code, new ReadBin());
        }

        // Receives reads that are too short or whose barcode or linker was not found. The trimmed
        // and untrimmed bins are used only in adapter-only mode.
        final ReadBin unknownBin = new ReadBin();

        final ReadBin trimmedBin = new ReadBin();
        final ReadBin untrimmedBin = new ReadBin();

        // Adapter-only mode cannot strip an adapter or a linker and needs a primer, otherwise no
        // read would be changed.
        if(isOnlyAdapter) {
            if(adapterLength > 0 || linker != null) {
                throw new DocumentOperationException(
                    "Removing adapter or linker is not supported with no barcode");
            }
            if(primer == null) {
                throw new DocumentOperationException(
                    "There isn't anything to do with the options you selected");
            }
        }

        // One lock guards every ReadBin and all SplitStatistics counters shared between worker
        // threads and this thread.
        final Object ioLock = new Object();

        // A worker pool sized to the number of processors. The overriding method below handles one
        // PendingRead at a time.
        final MultiThreadedProcessingSystem<PendingRead> system = new MultiThreadedProcessingSystem<PendingRead>(
                "process",
                10,
                100,
                SystemUtilities.getNumberOfProcessors()
        ){
            // Trims one read step by step. beginIndex and endIndex track the kept interval in the
            // original read's coordinates, while readSequence shrinks to what is left to search.
            // Any rejection puts the untouched pending read, including its mate, into the unknown
            // bin and stops there.
            @Override
            public void a(PendingRead pending) throws DocumentOperationException {
                // Checks the outer listener captured before the worker system was built.
                if(cancelListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                NucleotideSequenceDocument currentRead = pending.read;

                // Upper-cased so that matching ignores the letter case of the stored sequence.
                String readSequence = currentRead.getCharSequence().toString().toUpperCase();
                int beginIndex = 0;

                int endIndex = readSequence.length();

                // A read no longer than the adapter has nothing left to match. For example,
                // adapterLength 4 and read ACGT go to the unknown bin.
                if(readSequence.length() <= adapterLength) {
                    synchronized(ioLock) {
                        unknownBin.addRead(pending);
                        statistics.failCount++;
                    }
                    return;
                }

                // With a length but no adapter sequence, the adapter is cut off by position. An
                // adapter sequence is instead handed to the BarcodeMatcher when it is built.
                if(adapterLength > 0 && adapter.length() == 0) {
                    readSequence = readSequence.substring(adapterLength);
                    beginIndex += adapterLength;
                }
                BarcodeMatcher.Match match = null;
                if(!isOnlyAdapter) {
                    match = barCodes.findMatch(readSequence);
                    if(match == null) {
                        synchronized(ioLock) {
                            unknownBin.addRead(pending);
                            statistics.failCount++;
                        }
                        return;
                    }
                    // match.endIndex is relative to the current readSequence, so it is added to
                    // beginIndex to stay in original coordinates.
                    readSequence = readSequence.substring(match.endIndex);
                    beginIndex += match.endIndex;
                }
                if(linker != null) {
                    SequenceMatcher.Match linkRes;
                    final boolean ok;
                    // The linker is accepted only if it is found and starts no later than the
                    // mismatches left unused. For example, with a maximum of 2 mismatches and a
                    // match with 1 mismatch, a start of 1 passes and a start of 2 fails.
                    if((linkRes = linker.findMatch(readSequence)) == null) {
                        ok = false;
                    } else {
                        ok = linkRes.interval
                                .getMin() <= linker.getMaxMismatches() - linkRes.mismatches;
                    }
                    if(!ok) {
                        synchronized(ioLock) {
                            unknownBin.addRead(pending);
                            statistics.failCount++;
                        }
                        return;
                    }
                    // Everything up to the end of the linker is dropped from both the search
                    // string and the kept interval.
                    int sub = linkRes.interval.getMaxExclusive();
                    beginIndex += sub;
                    readSequence = readSequence.substring(sub);
                }

                boolean trimmedPrimer = false;
                if(primer != null) {
                    //Trim trailing Ns
                    int numNs = SequenceMatcher.countTrailingNs(readSequence);
                    if(numNs > 0) {
                        endIndex -= numNs;
                        readSequence = readSequence.substring(0, readSequence.length() - numNs);
                    }

                    // The primer is searched only in what remains after the barcode, the linker
                    // and the trailing Ns.
                    SequenceMatcher.Match linkRes = primer.findMatch(readSequence);

                    if(linkRes != null) {
                        // Unused mismatches allow a shorter full hit. For example, a 20-base
                        // primer with a maximum of 3 mismatches matched with 1 mismatch counts as
                        // full at 18 or more bases.
                        int primerEndMismatches = primer.getMaxMismatches() - linkRes.mismatches;
                        boolean fullHit = linkRes.interval.getLength() >= primer.getSequence().length() - primerEndMismatches;

                        // A partial match starting at position 0 is not trimmed. Only full hits,
                        // or matches starting further in, are candidates.
                        if(linkRes.interval.getMin() > 0 || fullHit) {
                            trimmedPrimer = true;
                            //Test whether we should actually trim the primer or not.
                            int numExtraTestCount = 0;
                            // Counts the real, non-N bases after the primer to judge whether it
                            // sits near the end of the read.
                            for(int i = linkRes.interval.getMaxExclusive(); i < readSequence.length(); i++) {
                                char aChar = readSequence.charAt(i);
                                if(aChar != 'N') numExtraTestCount++;
                            }


                            synchronized(ioLock) {
                                // More than twice the maximum mismatches of trailing bases (more
                                // than 6 for a maximum of 3) means the primer is not near the end.
                                // It is then trimmed only if trim-full-primers is on and its
                                // mismatches are within the near-end limit.
                                if(numExtraTestCount > primer.getMaxMismatches() * 2) {
                                    statistics.fullPrimersNotNearEnd++;
                                    if(keepFullPrimers && linkRes.mismatches <= nearEnd) {
                                        statistics.fullPrimersRemoved++;
                                    } else {
                                        trimmedPrimer = false;
                                    }
                                } else {
                                    if(fullHit) {
                                        statistics.fullPrimersRemoved++;
                                    } else {
                                        statistics.partialPrimersRemoved++;
                                    }
                                }
                            }
                            if(trimmedPrimer) {
                                // readSequence.length() minus the primer start is the primer plus
                                // everything after it. For example, remaining length 50 with the
                                // primer at 40 moves endIndex back by 10.
                                endIndex -= readSequence.length() - linkRes.interval.getMin();
                            }
                        }
                    }
                }
                //slice the read down to what is left after trimming
                currentRead = SequenceSlicer.slice(
                        currentRead,
                        new Interval(beginIndex, endIndex),
                        ""
                );

                // Bin choice and counting happen together under the lock, so the counters stay
                // consistent with the bin contents.
                synchronized(ioLock) {
                    if(isOnlyAdapter) {
                        if(trimmedPrimer) {
                            //note that putting the pending's mate in the while ignoring
                            //the fact that the mate doesn't have the primer is a bit of a cheat...
                            trimmedBin.addRead(new PendingRead(currentRead,
                                    pending.mate,
                                    pending.expectedDistance,
                                    pending.mateExpectedDistance));
                        } else {
                            untrimmedBin.addRead(pending);
                        }
                    } else {
                        // match is not null here, because the barcode path has already returned on
                        // a failed match. The sliced read replaces the original, and the mate is
                        // carried over unchanged.
                        binsForBarcodes.get(match.barcode).addRead(
                                new PendingRead(currentRead, pending.mate, pending.expectedDistance, pending.mateExpectedDistance));
                    }
                    // Counted once per PendingRead, so a mate pair counts as one success.
                    statistics.successCount++;
                }
            }
        };
        system.setThresholdToStartThreads(100);

        // Submits reads in list order while workers run at the same time. The loop itself only
        // reads the shared statistics.
        for(int i = 0; i < sequences.size(); i++) {
            NucleotideSequenceDocument currentRead = sequences.get(i);
            // -1 means the read has no mate.
            int mateIndex = pairedReads != null ? pairedReads.getMateIndex(i) : -1;

            // each pair is submitted once, from the read on the side given by matesAfter
            if(mateIndex >= 0 && (matesAfter ? mateIndex < i : mateIndex > i)) {
                continue;
            }
            NucleotideSequenceDocument mate = mateIndex >= 0 ? sequences.get(mateIndex) : null;
            // Both distances stay -1 for unpaired reads; ReadBin.addRead uses them only when a
            // mate is present.
            int expectedDistance = pairedReads != null && mateIndex >= 0 ? pairedReads.getMateExpectedDistance(i) : -1;
            int mateExpectedDistance = pairedReads != null && mateIndex >= 0 ? pairedReads.getMateExpectedDistance(mateIndex) : -1;

            system.add(new PendingRead(currentRead, mate, expectedDistance, mateExpectedDistance));

            // Every 100 submitted reads, progress is taken from completed reads (failures plus
            // successes), which can lag behind submission.
            if(i > 0 && i % 100 == 0) {
                int progressIndex;
                final String description;
                synchronized(ioLock) {
                    progressIndex = statistics.failCount + statistics.successCount;
                    description = statistics.describeResults();
                }
                // setProgress returns true when the user has cancelled.
                if(overall.setProgress(progressIndex, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                overall.setMessage("<html>" + description + "</html>");
            }
            if(overall.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // Blocks until every submitted read has been processed. The bins must not be read before
        // this returns.
        system.waitForCompletion();

        DebugLog.log(statistics.describeResults());

        overall.beginSubtask("Saving results");

        // Adapter-only mode always produces exactly the trimmed and the not-found documents, even
        // if one of them is empty.
        if(isOnlyAdapter) {
            CompositeProgressListener conversion = new CompositeProgressListener(overall, 4);
            DefaultSequenceListDocument trimmed = trimmedBin.toDocument(conversion);
            conversion.beginNextSubtask();
            trimmed.setName(doc.getName() + " - Trimmed");
            saveResults(trimmed, "Sequences from " + doc.getName() + " which have had the primer trimmed from them", conversion, callback, statistics);

            DefaultSequenceListDocument untrimmed = untrimmedBin.toDocument(conversion);
            conversion.beginNextSubtask();
            untrimmed.setName(doc.getName() + " - Primer not found");
            conversion.beginNextSubtask();
            saveResults(untrimmed, "Sequences from " + doc.getName() + " which do not contain the primer", conversion, callback, statistics);
        } else {
            // One subtask per barcode bin plus one for the unknown bin.
            CompositeProgressListener conversion = new CompositeProgressListener(overall, binsForBarcodes.size() + 1);
            for(Map.Entry<Barcode, ReadBin> binInfo : binsForBarcodes.entrySet()) {
                conversion.beginSubtask();
                // Building the document gets 9 parts and saving it 1.
                CompositeProgressListener subListener = new CompositeProgressListener(conversion, 9, 1);
                ReadBin bin = binInfo.getValue();
                // An empty bin produces no document; its subtask has already begun, so progress
                // still moves on.
                if(bin.isEmpty()) continue;
                DefaultSequenceListDocument subDoc = bin.toDocument(subListener);
                Barcode code = binInfo.getKey();
                String name = doc.getName() + " - " + code.getName();
                // The sequence is appended only when it differs from the name. For example,
                // "Sample - BC01 - ACGTAC", but "Sample - ACGTAC" when the name is the sequence.
                if(!code.getSequence().equals(code.getName())) {
                    name += " - " + code.getSequence();
                }
                subDoc.setName(name);
                subListener.beginNextSubtask();
                saveResults(subDoc, "", subListener, callback, statistics);
            }

            conversion.beginSubtask();
            // An unknown document is produced only if at least one read failed.
            if(unknownBin.size() > 0) {
                CompositeProgressListener subListener = new CompositeProgressListener(conversion, 9, 1);
                DefaultSequenceListDocument unknownDoc = unknownBin.toDocument(subListener);

                unknownDoc.setName(
                    doc.getName() + " - Unknown"
                );

                String description = "Sequences from " + doc.getName();
                // For example, with an adapter length of 4 and a linker, the text reads "in which
                // either the adapter or the barcode or the linker were not found".
                if(linker == null && adapterLength == 0) {
                    description += " in which the barcode was not found";
                } else {
                    description += " in which either ";
                    if(adapterLength > 0) {
                        description += "the adapter or ";
                    }
                    description += "the barcode";
                    if(linker != null) {
                        description += " or the linker";
                    }
                    description += " were not found";
                }
                subListener.beginNextSubtask();
                saveResults(unknownDoc,description,subListener, callback, statistics);
            }
        }
    }

    /**
     * Wraps the list as an annotated document, sets its description and history, and passes it to
     * the callback. Progress is split in two around the wrapping step.
     */
    private void saveResults(DefaultSequenceListDocument subDoc, String description, ProgressListener subListener, OperationCallback callback, final SplitStatistics statistics) throws DocumentOperationException {
        subListener.setMessage("Saving " + subDoc.getName());
        CompositeProgressListener subListener2 = new CompositeProgressListener(subListener, 2);
        AnnotatedPluginDocument resultDocument = DocumentUtilities.createAnnotatedPluginDocument(
                subDoc, subListener2
        );
        if(subListener2.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        resultDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD,description);
        subListener2.beginNextSubtask();
        final DocumentHistory documentHistory;
        try {
            documentHistory = resultDocument.getDocumentHistory();
        } catch (IOException e) {
            throw new DocumentOperationException("Failed ot set history", e);
        }
        final DocumentHistoryEntry entry = documentHistory.createDocumentHistoryEntry();
        // Each saved document gets the statistics for the whole source list, not just for its own
        // bin.
        entry.addField("barcodeSplitStatus", "", statistics.toHtml());
        documentHistory.addHistoryEntry(entry);
        callback.addDocument(resultDocument, false, subListener2);
    }

    /**
     * Counts the fixed-length sequences that follow the adapter in each read, then adds to
     * barCodes those that pass the threshold. With threshold 0 the cut-off is chosen here from the
     * counts.
     */
    private void collectBarcodes(BarcodeMatcher barCodes, List<NucleotideSequenceDocument> sequences, int adapterLength, int barcodeLength, String linkerSeq, int threshold, ProgressListener progress, PairedReads pairedReads, boolean matesAfter) throws DocumentOperationException.Canceled {
        // U is mapped to T in both the linker and the reads, so RNA and DNA input compare equally.
        linkerSeq = linkerSeq.toUpperCase().replace('U','T');
        Map<String,Integer>  barCodeFrequencyMap = new LinkedHashMap<String,Integer>();
        for(int i = 0; i < sequences.size(); i++) {

            // Progress is reported and cancellation checked once every 100 reads.
            if(i % 100 == 0 && progress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }

            if(pairedReads != null) {
                int mate = pairedReads.getMateIndex(i);
                // Uses the same rule as the submission loop, so each pair contributes one
                // candidate.
                if(mate >= 0 && (matesAfter ? mate < i : mate > i)) {
                    continue;
                }
            }
            String sequenceString = sequences.get(i).getCharSequence().toString().toUpperCase().replace('U','T');
            // The strict comparison needs at least one base after the barcode. For example,
            // adapter 4 plus barcode 6 skips a 10-base read.
            if(adapterLength + barcodeLength < sequenceString.length()) {
                String barCodeCandidate = sequenceString.substring(adapterLength, adapterLength+barcodeLength);

                //Don't support Ns in barcodes
                if(barCodeCandidate.indexOf('N') >= 0) continue;

                //If linkerSeq is not empty then it must follow immediately after the barcode.
                if(linkerSeq.length() > 0 && !sequenceString.substring(adapterLength + barcodeLength).startsWith(linkerSeq)) {
                    continue;
                }

                Integer frequency = barCodeFrequencyMap.get(barCodeCandidate);

                barCodeFrequencyMap.put(barCodeCandidate, frequency == null ? 1 : frequency + 1);
            }
        }

        // findBarcode returns null for sequences the lookup does not recognise; both branches
        // below rely on that.
        BarcodeLookup lookup = new BarcodeLookup();
        if(threshold == 0 && !barCodeFrequencyMap.isEmpty()) {
            //Try to pick the best threshold for the amount we found
            List<Integer> frequencyList = new ArrayList<Integer>(barCodeFrequencyMap.values());
            Collections.sort(frequencyList);


            // The second largest count, or the only count when there is a single candidate. For
            // example, counts [3,5,40,90] give 40.
            int secondHighest = frequencyList.get(Math.max(0, frequencyList.size() - 2));
            // If every candidate at or above that level is a recognised barcode, the recognised
            // set is used directly instead of searching for a cut-off.
            boolean validAtThisLevel = true;
            for(Map.Entry<String, Integer> o : barCodeFrequencyMap.entrySet()) {
                //every frequent candidate must be a known barcode
                if(o.getValue() >= secondHighest && lookup.findBarcode(o.getKey()) == null) {
                    validAtThisLevel = false;
                }
            }
            if(validAtThisLevel) {
                for(Map.Entry<String, Integer> o : barCodeFrequencyMap.entrySet()) {
                    String key = o.getKey();
                    int value = o.getValue();
                    Barcode barCode = lookup.findBarcode(key);
                    // && binds tighter than ||, so includeAllBarcodes alone is enough. Otherwise a
                    // count needs at least 10 and at least 1% of secondHighest; for example,
                    // secondHighest 4000 requires 40.
                    if(barCode != null && (value >= 10 && value >= secondHighest / 100 || includeAllBarcodes)) {
                        barCodes.addBarcode(barCode);
                    }
                }
                // Returning skips the generic threshold pass below.
                return;
            } else {
                //iterate over the entire list and find the best jump point.  Ignore anything that seems crap.
                double bestRatio = 0;
                int threshholdToUse = 0;

                // Picks the largest step between consecutive sorted counts. For example,
                // [2,3,50,60] with secondHighest 50 gives ratios 2, 1.5, about 16.7 and 1.2, so
                // the cut-off becomes 50 and keeps 50 and 60.
                for(int i = 0, frequencyListSize = frequencyList.size(); i < frequencyListSize; i++) {
                    int before = i > 0 ? frequencyList.get(i - 1) : 1;
                    int currentFrequency = frequencyList.get(i);

                    double ratio = (double)currentFrequency / before;
                    //Ignore anything that's below the bottom of what we might want to select
                    if(currentFrequency >= secondHighest / 100 && ratio > bestRatio) {
                        bestRatio = ratio;
                        threshholdToUse = currentFrequency;
                    }
                }

                threshold = threshholdToUse;
                DebugLog.log("Choose cut-off " + threshold + " at rate " + bestRatio);
            }
        }
        // Every candidate at or above the threshold is added. Unrecognised sequences are wrapped
        // in a new Barcode built from the candidate string.
        for(Map.Entry<String, Integer> o : barCodeFrequencyMap.entrySet()) {
            if(o.getValue() >= threshold) {
                String key = o.getKey();
                Barcode barCode = lookup.findBarcode(key);
                if(barCode == null) barCode = new Barcode(key);

                barCodes.addBarcode(barCode);
            }
        }
        //there are some cases where we wont be able to find anything above our threshold :(
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Documents are loaded later, inside processDocument through getDocument.
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }

}
