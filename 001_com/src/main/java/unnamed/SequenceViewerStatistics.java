/*
 * Computes summary statistics for a sequence viewer's current selection, or for the whole
 * alignment when nothing is selected, and shows them in the viewer's statistics panel. On the
 * event dispatch thread, createParameters captures a StatisticsParams snapshot: row and column
 * blocks, sequence references, mode flags and a version number. startCalculation hands it to one
 * low-priority background thread. That thread runs computeStatistics and then, through
 * invokeAndWait, either publishes the result with updateControls or loops to recompute a newer
 * request. The two threads share currentRequest, previousRequest, scheduled and done, and all of
 * them except done are changed only on the dispatch thread. Cancellation works through each
 * request's cancelled flag and the instance version counter, which each request's listener checks.
 */
package unnamed;

import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPropertyRetriever;
import com.nordedex.plugins.sequenceviewer.controls.SequenceStatisticsPanel;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * SequenceViewerStatistics is a rather complicated class due to the need to calculate the statistics asynchronously and in a way that the calculation can be cancelled while still maintaining a responsive GUI
 *
 */
public final class SequenceViewerStatistics
{
    /**
     * Source of the selection, sequences, quality data and the statistics panel that this class
     * reads and updates.
     */
    private SequenceViewerModel viewer;
    /**
     * With one thread, at most one calculation runs at a time, and newer requests are picked up by
     * the running task rather than queued as extra tasks.
     */
    private final ExecutorService executor;

    /**
     * Result of the last published whole-alignment request, reused by getResult while its version
     * still equals the request's version.
     */
    StatisticsResult lastResult = null;
    /**
     * Each request copies this value when it is created, and its listener reports cancelled once
     * the counter has moved on, so bumping it stops a running calculation and invalidates
     * lastResult.
     */
    private int version = 0;
    /**
     * Set by refreshIfPending only when it has to abort a scheduled calculation;
     * waitForCalculation blocks only while this is true.
     */
    private boolean calculating = false;

    /**
     * Static, so it is shared by every viewer; the slow-parameters check in buildParameters is
     * skipped for the first build in the process.
     */
    private static volatile boolean hasRun = false;
    /**
     * Newest request, compared by identity with the request the worker just computed to decide
     * whether that result is still wanted.
     */
    StatisticsParams currentRequest = null;
    /**
     * Request that was current before the newest one; it is marked cancelled when yet another
     * request arrives.
     */
    private StatisticsParams previousRequest = null;
    /**
     * True from the moment a worker task is queued until the dispatch-thread callback decides the
     * task is finished.
     */
    boolean scheduled = false;
    /**
     * Set true by the worker as soon as it has a result and before it waits on the dispatch
     * thread, and set false again when the worker is sent to compute another request.
     */
    private boolean done = false;

    /**
     * The executor is created here and lives until shutdownExecutor is called.
     */
    public SequenceViewerStatistics(SequenceViewerModel viewer)
    {
        this.viewer = viewer;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            public Thread newThread(Runnable runnable)
            {
                final Thread thread = new Thread(runnable, "Calculate sequence viewer statistics in background");
                // Minimum priority keeps the calculation from competing with the user interface
                // thread for CPU time.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * After shutdown, startCalculation no longer submits tasks, and a task that is already running
     * finishes its loop.
     */
    public void shutdownExecutor(){
        executor.shutdown();
    }

    /**
     * May be called from any thread; the recalculation is moved to the dispatch thread, and it is
     * skipped if the viewer has been closed by the time it runs.
     */
    public void requestUpdate()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if(!viewer.isClosed())
                {
                    recalculate();
                }
            }
        });
    }

    /**
     * Any request built with the old value now reports cancelled through its listener on its next
     * check, and the cached lastResult no longer matches new requests.
     */
    public void incrementVersion()
    {
        version++;
    }

    /**
     * Must run on the dispatch thread, because startCalculation asserts that it does.
     */
    public void recalculate()
    {
        startCalculation(buildParameters());
    }

    /**
     * If a worker task is scheduled, this bumps the version so the running calculation returns
     * early. It then issues a cancelling request, which becomes currentRequest, so the worker's
     * callback sees a cancelled current request and ends the loop without updating the panel.
     */
    public void refreshIfPending()
    {
        Utils.assertIsDispatchThread();
        calculating = false;
        if(scheduled)
        {
            calculating = true;
            // A cancelled request makes the running calculation stop
            incrementVersion();
            // The cancelling request carries only the version and cancelled flag; because
            // scheduled is true, startCalculation just swaps requests and does not submit a new
            // task.
            startCalculation(createParameters(true));
        }
    }

    /**
     * Polls done every 20 ms, and only after refreshIfPending has aborted a calculation. It can be
     * used on the dispatch thread because the worker sets done before it blocks in invokeAndWait.
     * Interrupts are ignored and the loop keeps waiting.
     */
    public void waitForCalculation()
    {
        if(calculating)
        {
            final long start = Logs.start();
            while(!done)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException ignored)
                {
                }

                if(!done)
                {
                    Logs.temp("waiting for statistics calculation to complete");
                }
            }
            // Logs only when the wait exceeded 100 ms.
            Logs.duration(start, 100, "Should be quick to abort calculation is this is locking up the swing thread");
        }
    }

    /**
     * Wraps createParameters(false) with a timing check; the parameters are returned whether or
     * not the check fires.
     */
    StatisticsParams buildParameters()
    {
        final long start = Logs.start();
        final long now = System.currentTimeMillis();
        final StatisticsParams params = createParameters(false);
        final long duration = Logs.duration(start, 100, "create statistics parameters");
        // The slow case applies only above 1000 ms, and only in tests or when not running from a
        // distribution.
        final boolean tooSlow = duration > 1000 && (TestGeneious.isRunningTest() || !Program.isRunningFromADistribution());
        // The further conditions skip the very first build, require that more than 100 ms of
        // wall-clock time has really passed, and skip closed viewers.
        if (tooSlow && hasRun && System.currentTimeMillis() > now + 100 && !viewer.isClosed())
        {
            String msg = "It should be almost instant creating statistics parameters but it took " + duration + " milliseconds. This could be due to the CPU under heavy load for other software, or a bug. This check isn't made in distribution versions.";
            Logs.warning(msg);
            Logs.temp("Threads=" + HangWatcher.getAllThreadStackTraces());
            // The exception is thrown on a later dispatch-thread event, so this call still returns
            // its parameters; test runs on a Mac only log.
            if(!TestGeneious.isRunningTest() || !SystemUtilities.isMac()) {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        throw new RuntimeException(msg);
                    }
                });
            }
        }
        // Set after every call, so only the first build in the process is exempt from the check.
        hasRun = true;
        return params;
    }

    /**
     * When the viewer is editable at index 0, a column range running past consensusCount wraps to
     * the start. For example, with consensusCount 100, the range 90 up to 110 becomes 90 up to 100
     * plus 0 up to 10. Otherwise the range is returned as a one-element list.
     */
    private List<Interval> splitWrappingInterval(Interval range)
    {
        if(viewer.isEditable(0))
        {
            int offset = viewer.consensusCount;
            if(range.getMaxExclusive() > viewer.consensusCount)
            {
                return Arrays.asList(new Interval(range.getMin(), offset), new Interval(0, range.getMaxExclusive() - offset));
            }
        }
        return Arrays.asList(range);
    }

    /**
     * Must run on the dispatch thread, since it reads the viewer's selection, sequences and modes
     * into a snapshot that the worker reads without touching the viewer.
     */
    StatisticsParams createParameters(boolean forCancelling)
    {
        final StatisticsParams params = new StatisticsParams();
        params.cancelled = forCancelling;
        params.version = version;
        // A cancelling request needs only the version and the flag; computeStatistics returns null
        // for it before reading anything else.
        if(forCancelling)
        {
            return params;
        }
        final SelectionRange selection = viewer.undoManager.getSelectionRange();
        final int alignmentCount = viewer.getAlignmentCount();
        params.blocks = new ArrayList<IntervalMapping>();
        params.blocksByAlignment = new HashMap<Interval, List<Interval>>();
        if (selection.hasSelection())
        {
            // Each selected mapping becomes one or two blocks, one per unwrapped part of its
            // column range.
            final List<IntervalMapping> mappings = selection.getMappings();
            for(final IntervalMapping mapping : mappings)
            {
                for(Interval selectedRange : splitWrappingInterval(mapping.getColumnInterval()))
                {
                    Interval sequenceRange = mapping.getSequenceInterval();
                    // A sequence interval that spans from index -1 through the last row is
                    // replaced by all rows and flags wrapsOrigin for the frequency display.
                    if(sequenceRange.contains(-1) && sequenceRange.contains(alignmentCount - 1))
                    {
                        sequenceRange = new Interval(0, viewer.getAlignmentCount());
                        params.wrapsOrigin = true;
                    }
                    params.blocks.add(new IntervalMapping(sequenceRange, selectedRange));
                    // blocksByAlignment starts again from the raw interval; here only a start at
                    // -1 is clipped to 0, and the end is kept.
                    sequenceRange = mapping.getSequenceInterval();
                    if(sequenceRange.contains(-1))
                    {
                        sequenceRange = new Interval(0, sequenceRange.getMaxExclusive());
                    }
                    // Groups the sequence intervals by column range, so two row blocks selected
                    // over the same columns share one entry.
                    List<Interval> sequences = params.blocksByAlignment.get(selectedRange);
                    if(sequences == null)
                    {
                        sequences = new ArrayList<Interval>();
                        params.blocksByAlignment.put(selectedRange, sequences);
                    }
                    sequences.add(sequenceRange);
                }
            }
            // A column range selected on at most one row is widened to all rows, so identity and
            // similarity for that range are computed across every sequence and not a single row.
            for (Map.Entry<Interval, List<Interval>> entry : params.blocksByAlignment.entrySet())
            {
                List<Interval> intervals = entry.getValue();
                if(intervals.size() == 1 && intervals.get(0).getLength() <= 1)
                {
                    intervals.clear();
                    intervals.add(new Interval(0, alignmentCount));
                }
            }
        }
        else
        {
            // Without a selection there is one block that pairs every row with every consensus
            // column, and this makes the request cacheable.
            Interval sequenceRange = new Interval(0, alignmentCount);
            Interval columnRange = new Interval(0, viewer.consensusCount);
            final IntervalMapping mapping = new IntervalMapping(sequenceRange, columnRange);
            params.blocks.add(mapping);
            params.blocksByAlignment.put(columnRange, Collections.singletonList(sequenceRange));
        }
        params.gapAware = viewer.editState.isGapAware();
        params.sequenceType = viewer.getSequenceType();
        // -1 when the viewer has no sequence graph, so no row is treated as the reference by the
        // coverage calculations.
        params.referenceIndex = viewer.hasSequenceGraph() ? viewer.alignmentOrder.getReferenceIndex() : -1;
        params.sequenceCount = viewer.getAlignmentCount();
        params.qualityRetriever = new SequenceViewerPropertyRetriever(viewer);
        // Progress reports are discarded. isCanceled reads this request's flag and the instance's
        // live version from the worker thread, and that is the only way a running calculation
        // learns it should stop.
        params.listener = new ProgressListener()
        {
            @Override
            protected void _setProgress(double fractionComplete)
            {
            }

            @Override
            protected void _setIndeterminateProgress()
            {
            }

            @Override
            protected void _setMessage(String message)
            {
            }

            @Override
            public boolean isCanceled()
            {
                return params.cancelled || params.version != version;
            }
        };

        // Only rows from the sort offset onward are stored. getSequence subtracts firstSequence,
        // so with sortOffset 1 and 5 rows the array has 4 entries and getSequence(3) returns entry
        // 2.
        final int sortOffset = viewer.getSortOffset();
        params.calculateSimilarity = viewer.isSequenceSetMode();
        params.hasQualities = viewer.hasSequenceGraph();
        params.sequences = new CharSequence[alignmentCount - sortOffset];
        params.firstSequence = sortOffset;
        for(int i = sortOffset; i < alignmentCount; i++)
        {
            CharSequence sequence = viewer.sequenceStore.getCharSequence(i);
            params.sequences[i - sortOffset] = sequence;
        }
        // True only when the blocks are exactly one mapping of all rows to all consensus columns;
        // only such requests are stored in lastResult.
        params.singleWholeBlock = params.blocks.equals(Arrays.asList(new IntervalMapping(0, viewer.getAlignmentCount(), 0, viewer.consensusCount)));
        if(params.singleWholeBlock)
        {
            // The whole alignment is not treated as wrapping, even if a selected mapping flagged
            // it above.
            params.wrapsOrigin = false;
        }
        return params;
    }

    /**
     * Runs on the dispatch thread. The request from two calls ago is cancelled and the previous
     * one is kept uncancelled; the worker will notice it was replaced by comparing identities.
     */
    private void startCalculation(StatisticsParams newRequest)
    {
        Utils.assertIsDispatchThread();
        viewer.panel.controls.statisticsControls.setCalculating(true);
        if(previousRequest != null)
        {
            previousRequest.cancelled = true;
        }
        previousRequest = currentRequest;
        currentRequest = newRequest;
        // In this case done and scheduled are already managed by the running task.
        if(scheduled)
        {
            // If a calculation is scheduled it will notice that currentRequest has changed come back to calculate again
            return;
        }

        // The new task has not produced anything yet, so a waitForCalculation call keeps waiting
        // until it does.
        setDone(false);
        scheduled = true;

        if(!executor.isShutdown()) {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Atomic holders let the dispatch-thread callback change what the worker loop
                    // reads next.
                    final AtomicBoolean finished = new AtomicBoolean(false);
                    // Read when the task starts, which may already be a newer request than the one
                    // that caused the submission.
                    final AtomicReference<StatisticsParams> requestRef = new AtomicReference<StatisticsParams>(currentRequest);
                    while (!finished.get())
                    {
                        // May be null when the request is cancelled; a null result is never
                        // published, because the callback then ends the loop or recomputes.
                        final StatisticsResult result = getResult(requestRef.get());
                        // Set before invokeAndWait, so a dispatch thread blocked in
                        // waitForCalculation can return and let the callback run.
                        setDone(true);
                        try
                        {
                            // The decision runs on the dispatch thread, the only place where
                            // currentRequest changes, so it cannot interleave with
                            // startCalculation.
                            SwingUtilities.invokeAndWait(new Runnable()
                            {
                                public void run()
                                {
                                    // The result matches the newest live request, so it is
                                    // published. Whole-alignment results are also cached, and the
                                    // task ends.
                                    if (requestRef.get() == currentRequest && !currentRequest.cancelled)
                                    {
                                        if (currentRequest.singleWholeBlock)
                                        {
                                            lastResult = result;
                                        }
                                        updateControls(currentRequest, result);
                                        finished.set(true);
                                        scheduled = false;
                                    }
                                    else if (currentRequest.cancelled)
                                    {
                                        // The newest request was cancelled, for example by
                                        // refreshIfPending, so the task ends without touching the
                                        // panel.
                                        finished.set(true);
                                        scheduled = false;
                                    }
                                    else
                                    {
                                        // A newer request arrived while computing; the result is
                                        // dropped and the loop recomputes for the new current
                                        // request.
                                        setDone(false);
                                        requestRef.set(currentRequest);
                                    }
                                }
                            });
                        }
                        catch (InterruptedException e)
                        {
                            // Either failure is rethrown unchecked, which ends the task.
                            throw new RuntimeException(e);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Set if the current calculation is done, if you call this method with false
     * then you need to be on the swing thread.
     *
     * @param done
     *            the new value for the done field.
     */
    final void setDone(boolean done) {
        // true is set from the worker thread, while false is set only from startCalculation and
        // the worker's dispatch-thread callback.
        if(!done)
        {
            Utils.assertIsDispatchThread();
        }
        this.done = done;
    }

    /**
     * A cache hit needs a whole-alignment request and a cached result stamped with the same
     * version; any incrementVersion call forces a new computation.
     */
    StatisticsResult getResult(StatisticsParams params)
    {
        if(params.singleWholeBlock && lastResult != null && lastResult.version == params.version)
        {
            return lastResult;
        }
        return computeStatistics(params);
    }

    /**
     * Builds a histogram of characters indexed by upper-cased character code over every row and
     * column of every block. Leading and trailing end gaps are not scanned; they are added to the
     * '-' count only when not gap-aware. For example, a row with 3 leading gaps and a column range
     * starting at 1 adds 2 to '-' and scanning starts at column 3. Returns null once cancelled.
     */
    private static int[] countCharacters(StatisticsParams params, ProgressListener listener)
    {
        // Upper-case table for 7-bit characters, so 'a' and 'A' share one counter.
        char[] lookup = new char[128];
        for(char ch = 0; ch < 128; ch++)
        {
            lookup[ch] = Character.toUpperCase(ch);
        }
        int[] charCounts = new int[256];
        for(IntervalMapping mapping : params.blocks)
        {
            Interval sequences = mapping.getSequenceInterval();
            Interval range = mapping.getColumnInterval();
            for(int i : sequences)
            {
                if(listener.isCanceled())
                {
                    return null;
                }
                // The wrapper supplies the leading-gap length and trailing-gap start used to clip
                // the scanned columns.
                SequenceCharSequence sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(params.getSequence(i)));
                int start = range.getMin();
                if(start < sequence.getLeadingGapsLength())
                {
                    if(!params.gapAware)
                    {
                        charCounts['-'] += sequence.getLeadingGapsLength() - start;
                    }
                    start = sequence.getLeadingGapsLength();
                }
                int toExclusive = range.getMaxExclusive();
                if(toExclusive > sequence.getTrailingGapsStartIndex())
                {
                    if(!params.gapAware)
                    {
                        charCounts['-'] += toExclusive - sequence.getTrailingGapsStartIndex();
                    }
                    toExclusive = sequence.getTrailingGapsStartIndex();
                }
                int progressCountdown = 0;
                for(int column = start; column < toExclusive; column++)
                {
                    // Only check aborting every 1000 columns to avoid performance impact
                    if(progressCountdown++ == 1000)
                    {
                        if(listener.isCanceled())
                        {
                            return null;
                        }
                        progressCountdown = 0;
                    }
                    char c = sequence.charAt(column);
                    // Characters at or above 128 are not counted.
                    if(c >= 0 && c < 128)
                    {
                        charCounts[lookup[c]]++;
                    }
                }
            }
        }
        return charCounts;
    }


    /**
     * Runs on the worker thread and reads only the snapshot in params. It returns null when the
     * request is cancelled before starting or during character counting. A cancel in a later stage
     * returns a partly filled result.
     */
    static StatisticsResult computeStatistics(StatisticsParams params)
    {
        if(params.cancelled)
        {
            return null;
        }
        final StatisticsResult result = new StatisticsResult();

        // Distinct column ranges are summed, so columns 10 up to 20 selected on two separate row
        // blocks add 10, not 20.
        final Set<Interval> ranges = new HashSet<Interval>();
        result.totalLength = 0;
        for (IntervalMapping mapping : params.blocks)
        {
            ranges.add(mapping.getColumnInterval());
        }
        for (Interval range : ranges)
        {
            result.totalLength += range.getLength();
        }

        final boolean isProtein = params.sequenceType == SequenceType.AMINO_ACID;
        // One subtask for counting, two per column range when computing similarity, and three for
        // proteins; for example, a protein with two column ranges gets 1 + 4 + 3 = 8.
        final CompositeProgressListener listener = new CompositeProgressListener(params.listener, 1 + (params.calculateSimilarity ? 2 * params.blocksByAlignment.size() : 0) + (isProtein ? 3 : 0));
        listener.beginSubtask("Countimg characters");
        result.charCounts = countCharacters(params, listener);
        if(params.listener.isCanceled())
        {
            return null;
        }
        // Identity is averaged over column ranges weighted by their length. For example, a
        // 10-column range at 0.8 and a 30-column range at 0.5 give 100 × (8 + 15) / 40 = 57.5.
        if(params.calculateSimilarity)
        {
            boolean gapAware = params.gapAware && params.calculateSimilarity;
            // Ambiguity codes count as matches only when the viewer has quality graphs.
            boolean countAmbiguityAsMatch = params.hasQualities;
            SequenceAlignmentStatistics.PairwiseSimilarity pairwiseSimilarity = null;
            double selectedPercentIdentity = 0;
            int totalIdenticalDenominator = 0;
            result.identicalCount = 0;
            for (Map.Entry<Interval, List<Interval>> entry : params.blocksByAlignment.entrySet())
            {
                Interval areaToCheck = entry.getKey();
                List<Interval> sequenceRanges = entry.getValue();
                // A row covered by more than one sequence interval in the same column range is
                // compared only once.
                Set<Integer> sequences = new HashSet<Integer>();
                for (Interval sequenceRange : sequenceRanges)
                {
                    for (int i : sequenceRange)
                    {
                        sequences.add(i);
                    }
                }
                SequenceCharSequence[] seqsToCheck = new SequenceCharSequence[sequences.size()];
                int i = 0;
                for (Integer sequence : sequences)
                {
                    final CharSequence rawSequence = params.getSequence(sequence);
                    seqsToCheck[i++] = SequenceCharSequence.valueOf(CharSequenceUtilities.immutableCopyOf(rawSequence));
                }
                listener.beginSubtask("Calculating fraction identical");
                final AtomicReference<Integer> numCompared = new AtomicReference<Integer>(0);
                // The library takes an inclusive end column, so getMaxInclusive is passed, and
                // numCompared receives the count that is added to identicalCount.
                selectedPercentIdentity += SequenceAlignmentStatistics.getFractionIdentical(seqsToCheck, params.sequenceType,
                        areaToCheck.getMin(), areaToCheck.getMaxInclusive(), countAmbiguityAsMatch, numCompared, listener) * areaToCheck.getLength();
                totalIdenticalDenominator += areaToCheck.getLength();
                result.identicalCount += numCompared.get();
                listener.beginSubtask("Calculating similarity");
                SequenceAlignmentStatistics.PairwiseSimilarity selectedSimilarity =
                        SequenceAlignmentStatistics.getSimilarityNoWraparound(seqsToCheck, params.sequenceType,
                                areaToCheck.getMin(), areaToCheck.getMaxInclusive(), listener, gapAware);

                // The first range's similarity is used as is; later ones are merged into a
                // combined PairwiseSimilarity.
                if (pairwiseSimilarity == null)
                {
                    pairwiseSimilarity = selectedSimilarity;
                }
                else
                {
                    pairwiseSimilarity = new SequenceAlignmentStatistics.PairwiseSimilarity(
                            selectedSimilarity, pairwiseSimilarity);
                }
            }
            // With no column ranges, identity and similarity stay null.
            if(totalIdenticalDenominator > 0)
            {
                result.identity = 100 * selectedPercentIdentity / totalIdenticalDenominator;
            }
            if (pairwiseSimilarity != null)
            {
                result.similarity = 100 * pairwiseSimilarity.getSimilarityFraction();
            }
        }

        // Proteins get weight, isoelectric point and extinction coefficient; other types get
        // quality statistics instead.
        if(isProtein)
        {
            listener.beginSubtask("Calculating molecular weight");
            result.molecularWeight = new MolecularWeightCalculator().calculate(params, listener);
            listener.beginSubtask("Calculating isoelectric point");
            result.isoelectricPoint = ProteinCharge.calculateIsoelectricPoint(params, listener);
            listener.beginSubtask("Calculating extinction coefficient");
            result.extinctionCoefficient = new ExtinctionCoefficient().calculate(params, listener);
        }
        else
        {
            computeQuality(params, result, listener);
        }
        // sequenceCount is the number of rows in the viewer, so length statistics are skipped for
        // a single-row viewer whatever the selection.
        if(params.sequenceCount > 1)
        {
            computeCoverage(params, result, listener);
        }
        computeColumnCoverage(params, result, listener);
        // The stamp lets getResult recognise the result as current when it is cached.
        result.version = params.version;
        return result;
    }

    /**
     * Sums quality scores and error probabilities, where probability = 10^(-quality/10); for
     * example, quality 20 gives 0.01 and quality 30 gives 0.001. The "All" totals include trimmed
     * positions, and the others cover untrimmed positions only. When no row from firstSequence has
     * a nucleotide graph, it returns without setting any field, so they stay null.
     */
    private static void computeQuality(StatisticsParams params, StatisticsResult result, Cancelable cancelable)
    {
        int validPositionCount = 0;
        int validPositionCountAll = 0;
        int qualityTotal = 0;
        int qualityTotalAll = 0;
        double probabilityTotal = 0;
        double probabilityTotalAll = 0;
        int qualityCount = 0;
        SequenceGraph.SequencePropertyRetriever retriever = params.qualityRetriever;

        final SequenceCharSequence[] sequences = new SequenceCharSequence[params.sequenceCount - params.firstSequence];
        for(int i = params.firstSequence; i < params.sequenceCount; i++)
        {
            // Used only as a flag: it becomes 1 if any row has a nucleotide graph.
            qualityCount |= retriever.getNucleotideGraph(i) != null ? 1 : 0;
            sequences[i - params.firstSequence] = SequenceCharSequence.valueOf(params.getSequence(i));
        }

        // no qualities so don't calulate
        if(qualityCount == 0)
        {
            return;
        }

        EndGapsManagerFast endGapsManager = null;
        // Only in sequence-set mode are end gaps known; the manager lists the rows that may cover
        // each column and lets end-gap positions be skipped.
        if(params.calculateSimilarity)
        {
            endGapsManager = new EndGapsManagerFast(sequences, 100);
        }
        for(IntervalMapping mapping : params.blocks)
        {
            Interval sequenceRange = mapping.getSequenceInterval();
            int[] sequenceIndexes = null;
            if(endGapsManager == null)
            {
                // If we are not looking at a sequence alignment then this won't work so
                // assume all the sequences in the block cover the whole range
                sequenceIndexes = new int[sequenceRange.getLength()];
                int index = 0;
                for(int sequence = sequenceRange.getFrom(); sequence < sequenceRange.getToExclusive(); sequence++, index++)
                {
                    // Indexes are stored relative to firstSequence, the same form the end-gap
                    // manager returns, and are shifted back further down.
                    sequenceIndexes[index] = sequence - params.firstSequence;
                }
            }
            Interval range = mapping.getColumnInterval();
            for(int column = range.getMin(); column < range.getMaxExclusive(); column++)
            {
                if(cancelable.isCanceled())
                {
                    return;
                }
                int[] indexes = sequenceIndexes;
                if(indexes == null)
                {
                    indexes = endGapsManager.getPotentialSequencesCoveringArray(column);
                }
                for(int index : indexes)
                {
                    if(cancelable.isCanceled())
                    {
                        return;
                    }
                    index += params.firstSequence;
                    // The manager's rows come from the whole alignment, so rows outside this block
                    // are skipped.
                    if (!sequenceRange.contains(index))
                    {
                        continue;
                    }
                    if(endGapsManager != null)
                    {
                        final SequenceCharSequence sequence = endGapsManager.getSequence(index - params.firstSequence);
                        if(sequence.isEndGap(column))
                        {
                            continue;
                        }
                    }
                    final ExtendedNucleotideGraph graph = retriever.getNucleotideGraph(index);
                    if (graph != null && graph.hasSequenceQualities())
                    {
                        // Columns past the end of the graph, and quality values equal to
                        // Integer.MIN_VALUE, contribute nothing.
                        if(column < graph.getSequenceLength())
                        {
                            final int quality = graph.getSequenceQuality(column);
                            if(quality != Integer.MIN_VALUE)
                            {
                                double probability = Math.pow(10, quality / -10.0);
                                if(!retriever.isTrimmed(index, column))
                                {
                                    validPositionCount++;
                                    probabilityTotal += probability;
                                    qualityTotal += quality;
                                }
                                probabilityTotalAll += probability;
                                qualityTotalAll += quality;
                                validPositionCountAll++;
                            }
                        }
                    }
                }
            }
        }
        // Zero positions give 0 and not a division by zero.
        if(validPositionCountAll != 0)
        {
            result.meanQualityAll = qualityTotalAll / (double)validPositionCountAll;
            result.qualitySumAll = probabilityTotalAll;
        }
        else
        {
            result.meanQualityAll = 0d;
            result.qualitySumAll = 0d;
        }
        if(validPositionCount != 0)
        {
            result.meanQuality = qualityTotal / (double)validPositionCount;
            result.qualitySum = probabilityTotal;
        }
        else
        {
            result.meanQuality = 0d;
            result.qualitySum = 0d;
        }
    }

    /**
     * Computes min, max, mean and population standard deviation of ungapped lengths over the
     * distinct rows in all blocks, excluding the reference row and negative indices. For example,
     * lengths 4 and 6 give mean 5 and standard deviation 1. With no such rows, sequenceCount stays
     * 0 and the other fields stay null.
     */
    private static void computeCoverage(StatisticsParams params, StatisticsResult result, Cancelable cancelable)
    {
        long lengthTotal = 0;
        int count = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        result.sequenceCount = 0;
        Set<Integer> coveredSequences = new HashSet<Integer>();
        for(IntervalMapping mapping : params.blocks)
        {
            Interval sequences = mapping.getSequenceInterval();
            for(int sequence : sequences)
            {
                if(sequence >= 0 && sequence != params.referenceIndex)
                {
                    coveredSequences.add(sequence);
                }
                if(cancelable.isCanceled())
                {
                    return;
                }
            }
        }
        for(int sequence : coveredSequences)
        {
            // Only '-' is removed when measuring a row's length.
            int length = params.getUngappedLength(sequence);
            min = Math.min(length, min);
            max = Math.max(length, max);
            lengthTotal += length;
            count++;
            if(cancelable.isCanceled())
            {
                return;
            }
        }
        if(count < 1)
        {
            return;
        }
        result.sequenceCount = count;
        result.minLength = min;
        result.maxLength = max;

        double mean = lengthTotal / (double)count;
        result.meanLength = mean;
        if(count > 1)
        {
            double varianceTotal = 0;
            for(int sequence : coveredSequences)
            {
                int length = params.getUngappedLength(sequence);
                double diff = length - mean;
                varianceTotal += diff * diff;
                if(cancelable.isCanceled())
                {
                    return;
                }
            }
            // Divides by count, not count − 1, so this is the population standard deviation.
            result.stdDevLength = Math.sqrt(varianceTotal  / count);
        }
    }

    /**
     * Runs only when quality graphs exist. It measures depth per column from the lowest block
     * start to the highest block end, including columns between separate blocks. A row counts as
     * covering a column unless that column is an end gap or trimmed for the row.
     */
    private static void computeColumnCoverage(StatisticsParams params, StatisticsResult result, Cancelable cancelable)
    {
        if(!params.hasQualities)
        {
            return;
        }
        result.columnCount = 0;
        // These start values are replaced by the first block's bounds in the loop below.
        int startColumn = Integer.MAX_VALUE;
        int endColumn = -1;
        for(IntervalMapping intervalMapping : params.blocks)
        {
            startColumn = Math.min(startColumn, intervalMapping.getColumnInterval().getMin());
            endColumn = Math.max(endColumn, intervalMapping.getColumnInterval().getMaxInclusive());
        }
        if(endColumn - startColumn + 1 == 0)
        {
            return;
        }

        long lengthTotal = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        // Unlike computeQuality, this reads every row from 0, so it relies on getSequence
        // accepting index 0.
        final SequenceCharSequence[] sequences = new SequenceCharSequence[params.sequenceCount];
        for(int seqIx = 0; seqIx < params.sequenceCount; seqIx++)
        {
            sequences[seqIx] = SequenceCharSequence.valueOf(params.getSequence(seqIx));
        }
        EndGapsManagerFast endGapsManager = new EndGapsManagerFast(sequences, 100);
        int columnCount = 0;
        for(int column = startColumn; column <= endColumn; column++)
        {
            int count = 0;

            boolean columnHasSequence = false;
            int[] coveringArray = endGapsManager.getPotentialSequencesCoveringArray(column);
            for(int index : coveringArray)
            {
                SequenceCharSequence sequence = sequences[index];
                // The reference row marks a column as covered but is not counted in its depth, so
                // a column covered only by the reference has depth 0 and sets min to 0.
                if(sequence.isEndGap(column) || params.qualityRetriever.isTrimmed(index, column))
                {
                    continue;
                }
                columnHasSequence = true;
                if(index != params.referenceIndex)
                {
                    count++;
                }
            }
            // Columns with no covering row are left out of columnCount, min, max and the mean.
            if(columnHasSequence)
            {
                columnCount++;
                lengthTotal += count;
                min = Math.min(min, count);
                max = Math.max(max, count);
            }
            if(cancelable.isCanceled())
            {
                return;
            }
        }
        result.columnCount = columnCount;

        double mean = lengthTotal / (double)columnCount;
        if(columnCount > 1)
        {
            double varianceTotal = 0;
            // The second pass recounts depths to sum squared differences from the mean.
            for(int column = startColumn; column <= endColumn; column++)
            {
                int count = 0;
                for(int index : endGapsManager.getPotentialSequencesCoveringArray(column))
                {
                    SequenceCharSequence sequence = sequences[index];
                    if(index == params.referenceIndex || sequence.isEndGap(column) || params.qualityRetriever.isTrimmed(index, column))
                    {
                        continue;
                    }
                    count++;
                }

                double diff = count - mean;
                varianceTotal += diff * diff;
                if(cancelable.isCanceled())
                {
                    return;
                }
            }
            // Population standard deviation, divided by the number of covered columns.
            result.stdDevColumnCoverage = Math.sqrt(varianceTotal / columnCount);
        }
        result.meanColumnCoverage = mean;
        result.minColumnCoverage = min;
        result.maxColumnCoverage = max;
    }

    /**
     * Runs on the dispatch thread and copies the result into the panel. The sequence count adds
     * the lengths of distinct sequence intervals, where identical intervals count once. The column
     * count is the widest single block.
     */
    private void updateControls(StatisticsParams params, StatisticsResult result)
    {
        SequenceStatisticsPanel statisticsControls = viewer.panel.controls.statisticsControls;
        statisticsControls.setLength(result.totalLength);
        final Set<Interval> sequenceRanges = new HashSet<Interval>();
        int seqCount = 0;
        int colCount = 0;
        for (IntervalMapping mapping : params.blocks)
        {
            sequenceRanges.add(mapping.getSequenceInterval());
            colCount = Math.max(colCount, mapping.getColumnInterval().getLength());
        }
        for (Interval seqRange : sequenceRanges)
        {
            seqCount += seqRange.getLength();
        }
        statisticsControls.setNumberOfSequences(seqCount);
        statisticsControls.setIdenticalSites(result.identicalCount, result.identity);
        statisticsControls.setPairwiseIdentity(result.similarity);
        // The flag for a single sequence is passed to the protein values.
        statisticsControls.setMolecularWeight(result.molecularWeight, seqCount == 1);
        statisticsControls.setIsoelectricPoint(result.isoelectricPoint, seqCount == 1);
        statisticsControls.setExtinctionCoefficient(result.extinctionCoefficient, seqCount == 1);
        // Per-position confidence is flagged only when exactly one row and one column are
        // selected.
        statisticsControls.setMeanConfidence(result.meanQuality, result.meanQualityAll, seqCount == 1 && colCount == 1);
        statisticsControls.setExpectedErrors(result.qualitySum, result.qualitySumAll);

        // Canonical states come first in their own order, each starting at zero. Then each counted
        // character code maps to its state, several codes that map to one state are summed, and
        // codes with no state are dropped. Descending codes set the order of states that are not
        // canonical.
        Map<State, Integer> countsMap = new LinkedHashMap<State, Integer>();
        SequenceType st = viewer.getSequenceType();
        for(State state : st.getCanonicalStates())
        {
            countsMap.put(state, 0);
        }
        for(int c = 255; c >= 0; c--)
        {
            if(result.charCounts[c] > 0)
            {
                State state = st.getState(new String(new char[] { (char)c }));
                if(state != null)
                {
                    Integer count = countsMap.get(state);
                    if(count == null)
                    {
                        count = 0;
                    }
                    countsMap.put(state, count + result.charCounts[c]);
                }
            }
        }
        // In sequence-set mode the gap state is always listed, with zero if none were counted.
        if(viewer.isSequenceSetMode() && !countsMap.containsKey(st.getGapState()))
        {
            countsMap.put(st.getGapState(), 0);
        }
        statisticsControls.setCoverageStats(result.columnCount, result.meanColumnCoverage, result.stdDevColumnCoverage, result.minColumnCoverage, result.maxColumnCoverage);
        statisticsControls.setLengthStats(result.sequenceCount, result.meanLength, result.stdDevLength, result.minLength, result.maxLength);
        statisticsControls.setFrequencies(countsMap, params.wrapsOrigin, viewer.isSequenceSetMode());
        // Cleared only here, so the panel keeps showing a calculation in progress when a result is
        // discarded or cancelled.
        statisticsControls.setCalculating(false);
        statisticsControls.updateDisplay();
    }

    /**
     * Fields of boxed type stay null when the request never computed that statistic, for example
     * the protein values for nucleotides, or quality values when there are no graphs.
     */
    static class StatisticsResult
    {
        /**
         * Percentages from 0 to 100; identicalCount is the sum of numCompared over all column
         * ranges.
         */
        Double similarity, identity;
        Integer identicalCount;
        /**
         * Indexed by upper-cased character code; gap counts are included only when not gap-aware.
         */
        int[] charCounts;
        /**
         * Sum of the lengths of distinct column ranges.
         */
        int totalLength;
        int version;

        // Protein properties
        Double molecularWeight;
        Double isoelectricPoint;
        Double extinctionCoefficient;

        // Sequence lengths
        Integer sequenceCount;
        /**
         * Statistics of ungapped row lengths over the distinct rows selected, excluding the
         * reference.
         */
        Double meanLength;
        Double stdDevLength;
        Integer minLength;
        Integer maxLength;

        // Column coverage
        Integer columnCount;
        /**
         * Depth per covered column, excluding the reference row.
         */
        Double meanColumnCoverage;
        Integer minColumnCoverage;
        Integer maxColumnCoverage;
        Double stdDevColumnCoverage;

        // Quality
        Double meanQuality;
        /**
         * The "All" value includes trimmed positions, while meanQuality covers untrimmed positions
         * only.
         */
        Double meanQualityAll;
        /**
         * Sums of error probabilities, which give the expected number of errors.
         */
        Double qualitySum;
        Double qualitySumAll;
    }

    /**
     * Snapshot built on the dispatch thread and read by the worker. cancelled is set later from
     * the dispatch thread and seen by the worker through the listener.
     */
    static class StatisticsParams
    {

        /**
         * Each block pairs a sequence interval with a column interval; the same column interval
         * may appear in several blocks.
         */
        public List<IntervalMapping> blocks;
        /**
         * A map from column range to all the sequence ranges that include that column range
         */
        public Map<Interval, List<Interval>> blocksByAlignment;
        /**
         * Holds rows from firstSequence onward only, and is read through getSequence.
         */
        private CharSequence[] sequences;

        boolean calculateSimilarity;
        boolean hasQualities;
        int version;
        boolean singleWholeBlock;
        /**
         * Replaced only for requests that are not cancelling.
         */
        ProgressListener listener = ProgressListener.EMPTY;
        boolean cancelled;
        boolean gapAware;
        public boolean wrapsOrigin = false;
        SequenceType sequenceType;
        /**
         * Sort offset at capture time, subtracted from every row index in getSequence.
         */
        int firstSequence;
        /**
         * -1 when there is no reference row.
         */
        int referenceIndex;
        /**
         * Total rows in the viewer, including those before firstSequence.
         */
        int sequenceCount;
        SequenceGraph.SequencePropertyRetriever qualityRetriever;

        public CharSequence getSequence(int index)
        {
            return sequences[index - firstSequence];
        }

        /**
         * Counts only '-'; for example, "AC-G-" has ungapped length 3.
         */
        public int getUngappedLength(int index)
        {
            CharSequence sequence = getSequence(index);
            return sequence.length() - CharSequenceUtilities.count('-', sequence);
        }
    }
}
