/*
 * Finds a query in a sequence viewer's residues, translated frames, annotations and sequence
 * names, and moves the viewer's selection and status text to the hit; findNext instead steps one
 * cell at a time looking for a residue that the symbol comparer matches against the reference row.
 * The Findable returned by getFindable drives the text search: it builds forward and
 * reverse-complement regex patterns, asks findStartIndex where each row's search begins relative
 * to the current selection, gathers one candidate per row through findMatchInSequence and the
 * annotation scan, and keeps the best candidate by comesBefore. markSearchTime and
 * captureSavedDelay share the static savedDelay zoom level across every instance.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

import unnamed.IntervalMapping;
import unnamed.SelectionRange;

public class SequenceSearcher {

    SequenceViewerModel viewer;
    /**
     * Wall-clock milliseconds of this instance's latest findNext hit; it stays 0 until the first
     * one, which lets markSearchTime spot the first search and captureSavedDelay judge whether a
     * search was recent.
     */
    private long lastSearchTime = 0;
    /**
     * Zoom level shared by every instance because it is static; -1 means nothing has been captured
     * yet, so markSearchTime leaves the zoom alone.
     */
    private static double savedDelay = -1;

    public SequenceSearcher(SequenceViewerModel viewer) {
        this.viewer = viewer;
    }

    /**
     * The same Findable instance is returned on each call, and its find method works on this
     * searcher's viewer.
     */
    public Findable getFindable() {
        return findable;
    }

    public void findNext(boolean forwards, boolean thisConsensusOnly, boolean notThisConsensusOnly) {
        // With no consensus there is nothing to scan, so the selection and status are left
        // untouched.
        if (viewer.consensusCount == 0) return;
       viewer.requestFocus();

        // Find position from which to start the search.
        int startSequence = viewer.undoManager.getSequenceRange().getMin();
        int startAlignment = viewer.undoManager.getColumnRange().getMin();

        int sortOffset = viewer.getSortOffset();
        // Rows are scanned from sortOffset up to maxAlignment inclusive; limiting the search to
        // this consensus makes the current alignment index the last row visited.
        int maxAlignment = thisConsensusOnly
                           ? viewer.alignmentOrder.getAlignmentIndex()
                           : viewer.getAlignmentCount() - 1;
        // alignmentIndex is the reference row that every visited cell is compared with, or -1
        // outside alignment mode.
        int alignmentIndex = viewer.settings.isAlignmentMode() ? viewer.alignmentOrder.getAlignmentIndex() : -1;
        // In comparative alignment types the reference row itself is skipped; Integer.MIN_VALUE
        // never equals a row index, so otherwise no row is skipped.
        int stopAtAlignment = (viewer.settings.alignmentType.isComparative() ? alignmentIndex : Integer.MIN_VALUE);

        if (startSequence < 0) startSequence = 0;
        // Rows below sortOffset are never searched, so the start is raised to the first searchable
        // row.
        if (startAlignment < sortOffset) startAlignment = sortOffset;

        // Move the starting point back a bit so that if it is the current match we pass over it.
        if (forwards && !viewer.undoManager.isWrapping()) {
            // Stepping back one cell, wrapping to the previous sequence's last row, means the
            // first increment inside the loop lands on the selection's own cell, so that cell is
            // tested before the scan moves on.
            startAlignment--;
            if (startAlignment < sortOffset) {
                startAlignment = maxAlignment;
                startSequence--;
            }
            if (startSequence < 0) {
                // Stepping back from sequence 0 restarts from the last visible sequence, so the
                // loop's first increment wraps to sequence 0, row sortOffset, and already counts
                // one wrap.
                startSequence = viewer.getFirstVisibleIndex() - 1;
            }
        }

        int sequenceIndex = startSequence;
        int columnIndex = startAlignment;
        // Counts how many times the scan has wrapped past the last or first sequence.
        int loopCount = 0;

        do {
            // Stop once the search has come back to where it began
            if (loopCount == 1 && sequenceIndex == startSequence && columnIndex == startAlignment || loopCount >= 2) {
                viewer.panel.setStatus("No matches found", true);
                return;
            }

            if (forwards) {
                // Forward order visits every row at one sequence position before moving to the
                // next position.
                columnIndex++;
                if (columnIndex > maxAlignment) {
                    columnIndex = sortOffset;
                    sequenceIndex++;
                }
                // Positions at or beyond getFirstVisibleIndex are out of range here; reaching it
                // wraps to position 0 and counts a wrap.
                if (sequenceIndex >= viewer.getFirstVisibleIndex()) {
                    sequenceIndex = 0;
                    loopCount++;
                }
            } else {
                columnIndex--;
                if (columnIndex < sortOffset) {
                    columnIndex = maxAlignment;
                    sequenceIndex--;
                }
                // Stepping before position 0 wraps to the last position below
                // getFirstVisibleIndex, again counting a wrap.
                if (sequenceIndex < 0) {
                    // Wrap around to the last sequence
                    sequenceIndex = viewer.getFirstVisibleIndex() - 1;
                    loopCount++;
                }
            }

            if (columnIndex == stopAtAlignment) continue;
            // Restricting to this consensus keeps only column -1 and the current alignment index;
            // the next filter does the opposite and drops both.
            if (thisConsensusOnly && columnIndex != -1 && columnIndex != viewer.alignmentOrder.getAlignmentIndex()) continue;
            if (notThisConsensusOnly && (columnIndex == -1 || columnIndex == viewer.alignmentOrder.getAlignmentIndex())) continue;

            char c = viewer.sequenceStore.getCharAt(columnIndex, sequenceIndex);
            char alignmentChar = viewer.sequenceStore.getCharAt(alignmentIndex, sequenceIndex);
            // A cell is a hit only when it has no annotation, is not a gap, the reference residue
            // is not a gap in comparative types, and the symbol comparer accepts the pair of
            // reference and cell characters.
            if (!viewer.annotationSet.hasAnnotationAt(columnIndex, sequenceIndex)
                    && viewer.sequenceStore.isResidueGap(columnIndex, sequenceIndex, null) != MaybeBoolean.True
                    && (!viewer.settings.alignmentType.isComparative() || viewer.sequenceStore.isResidueGap(alignmentIndex, sequenceIndex, null) != MaybeBoolean.True)
                    && viewer.repaintManager.symbolComparer.matches(alignmentChar, c, viewer.isNucleotide())) {
                break;
            }
        } while (true);

        // The hit becomes a one-cell selection spanning one column and one sequence position.
        IntervalMapping seqRange = new IntervalMapping(columnIndex, columnIndex + 1, sequenceIndex, sequenceIndex + 1);
        boolean wrapping = viewer.undoManager.hasSearchStart();
        viewer.undoManager.setSelection(new SelectionRange(seqRange), true, true);
        // A hit found only after wrapping is still selected, but when hasSearchStart was set the
        // status reports that the search restarted from the start or end.
        if (loopCount > 0 && wrapping) {
            viewer.panel.setStatus("No matches found - searched from " + (forwards ? "start" : "end"), true);
        }
        markSearchTime();
    }

    /**
     * On this instance's first hit a saved zoom level is restored, but only when it is higher than
     * the current zoom; later hits only update the timestamp.
     */
    private void markSearchTime() {
        if (lastSearchTime == 0 && savedDelay >= 0 ) {
            if (savedDelay > viewer.scrollController.zoomLevel) {
                viewer.scrollController.setZoomLevel(savedDelay);
            }
        }
        lastSearchTime = System.currentTimeMillis();
    }

    /**
     * Remembers the current zoom for later searchers only if this one found a hit within the last
     * 3000 ms; zooms below 0.25 are stored as 0.0, e.g. 0.1 becomes 0.0 while 0.6 is kept, and a
     * stale search leaves savedDelay unchanged.
     */
    public void captureSavedDelay() {
        if (lastSearchTime > 0 && lastSearchTime > System.currentTimeMillis() - 3000) {
            savedDelay = viewer.scrollController.zoomLevel;
            if (savedDelay < 0.25) {
                savedDelay = 0.0;
            }
        }
   }

    /**
     * Lists every state code of the type, joined with no separator, so codes A, C and G would read
     * "ACG" in the message.
     */
    public static String illegalSymbolsMessage(String text, SequenceType sequenceType) {
        List<String> codes = new ArrayList<String>(sequenceType.getStateCount());
        for (State state : sequenceType.getStates()) {
            codes.add(state.getCode());
        }

        String message = "The search string '" + text + "' contains illegal " + sequenceType.getName() + " symbols. " +
                "Valid symbols are: " + StringUtilities.join("", codes);
        return message;
    }

    /**
     * Orders two row indices by their sort positions when sorting is enabled, falling back to the
     * raw index difference on a tie or when sorting is off; e.g. unsorted rows 3 and 5 give -2.
     */
    private int comparePositions(int a, int b) {
        if (viewer.viewport.isSortingEnabled()) {
            int result = viewer.highlightRange.getSortPosition(a) - viewer.highlightRange.getSortPosition(b);
            if (result != 0) return result;
        }
        return a - b;
    }

    /**
     * Returns the residue index where the search of row position should begin, derived from the
     * current selection: the selection's sequence-range minimum is the residue and its column
     * range bounds the rows. A result past the row's end or below 0 makes the row yield nothing in
     * that direction.
     */
    private int findStartIndex(SequenceViewerModel viewer, boolean forwards, int position, boolean start, boolean acrossColumn) {
        SelectionRange selectionRange = viewer.undoManager.getSelection();
        boolean wrapping = viewer.undoManager.isWrapping();
        int minSequence = selectionRange.getSequenceRange().getMin();
        int minColumn = selectionRange.getColumnRange().getMin();
        int maxColumn = selectionRange.getColumnRange().getMaxInclusive();


        int startIndex;

        if (start) {
            // Searching from the start covers the whole row: index 0 going forwards,
            // consensusCount - 1 going backwards.
            startIndex = forwards ? 0 : viewer.consensusCount - 1;
        } else {
            if (acrossColumn) {
                if (comparePositions(position, minColumn) < 0) {
                    // Horizontal order: a row ordered before the selected one is already passed
                    // going forwards, so the start is placed at consensusCount, past the end,
                    // while going backwards the whole row is open.
                    startIndex = forwards ? viewer.consensusCount : viewer.consensusCount - 1;
                } else if (comparePositions(position, minColumn) > 0) {
                    // A row ordered after the selected one is searched in full going forwards and
                    // skipped going backwards with -1.
                    startIndex = forwards ? 0 : -1;
                } else { // equal
                    if (forwards) {
                        // On the selected row itself the search resumes at the selected residue,
                        // shifted by one past it in the search direction when isWrapping is set;
                        // e.g. a selection at residue 10 starts forwards at 11 when wrapping and
                        // at 10 otherwise.
                        startIndex = wrapping ? minSequence + 1 : Math.max(0, minSequence);
                    } else {
                        startIndex = wrapping ? minSequence - 1 : minSequence;
                    }
                }
            } else {
                // Vertical order: every row resumes at the selected residue, since matches at one
                // residue are ordered by row before moving to the next residue.
                startIndex = minSequence;
                if (forwards) {
                    // Rows ordered before the selection's first row, or that row itself when
                    // wrapping, were already covered at this residue going forwards, so they start
                    // one residue later.
                    if (comparePositions(position, minColumn) < 0 || position == minColumn && wrapping) {
                        startIndex++;
                    }
                    startIndex = Math.max(0, startIndex);
                } else {
                    // Going backwards, rows ordered after the selection's last row, or that row
                    // when wrapping, start one residue earlier.
                    if (comparePositions(position, maxColumn) > 0 || position == maxColumn && wrapping) {
                        startIndex--;
                    }
                }
            }
        }
        return startIndex;
    }

    /**
     * Finds the nearest match at or after startAtIndex going forwards, or at or before it going
     * backwards, testing both strand patterns and returning null when neither matches. The search
     * runs on the sequence without its leading gaps, and the returned start is shifted back into
     * full-sequence coordinates.
     */
    final Match findMatchInSequence(boolean forwards, int sequenceIndex, int startAtIndex, Pattern forwardPattern, Pattern reversePattern, CharSequence sequence, String text) {
        Match match = null;
        // Extra characters allowed past a backward search position so a match starting there can
        // still complete; two more than the query length.
        int matcherLimitingRegion = text.length() + 2;
        SequenceCharSequence seqLocs = SequenceCharSequence.valueOf(sequence);
        int leadingGaps = seqLocs.getLeadingGapsLength();
        // Converts the start into coordinates of the internal sequence; e.g. 10 leading gaps and a
        // start of 15 give internal index 5.
        startAtIndex -= leadingGaps;
        CharSequence cs = seqLocs.getInternalCharSequence();

        // A start inside the leading gaps means forwards begins at the first residue, while
        // backwards has nothing left to search.
        if (startAtIndex < 0) {
            if (forwards) {
                startAtIndex = 0;
            } else {
                return null;
            }
        }
        // Clamping to the length keeps Matcher.find and subSequence within bounds; forwards, a
        // start equal to the length finds nothing.
        if (startAtIndex > cs.length()) {
            startAtIndex = cs.length();
        }
        if (forwards) {
            if (startAtIndex < cs.length()) {
                if (forwardPattern != null) {
                    Matcher matcher = forwardPattern.matcher(cs);

                    // find(int) resets the matcher and returns the first match beginning at or
                    // after the start.
                    if (matcher.find(startAtIndex)) {
                        match = new Match(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false, null);
                    }
                }
                if (reversePattern != null) {
                    Matcher matcher = reversePattern.matcher(cs);

                    if (matcher.find(startAtIndex)) {
                        // The reverse-strand match replaces the forward one only when it starts
                        // strictly earlier, so on a tie the forward strand is reported.
                        if (match == null || matcher.start() < match.start) {
                            match = new Match(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, true, null);
                        }
                    }
                }
            }
        } else {
            CharSequence reduced = cs;
            // Backwards, only characters up to startAtIndex + query length + 1 are kept, so a
            // match can start at or before the start but not run far past it; e.g. start 40 with a
            // 4-letter query keeps the first 45 characters.
            int i = startAtIndex + text.length() + 1;
            if (i < cs.length()) {
                reduced = cs.subSequence(0, i);
            }

            if (forwardPattern != null) {
                Matcher matcher = findLastMatch(forwardPattern, reduced, matcherLimitingRegion, startAtIndex);
                if (matcher != null) {
                    match = new Match(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, false, null);
                }

            }

            if (reversePattern != null) {
                Matcher matcher = findLastMatch(reversePattern, reduced, matcherLimitingRegion, startAtIndex);

                if (matcher != null) {
                    // Backwards, the reverse-strand match wins only when it starts strictly later
                    // than the forward one.
                    if (match == null || matcher.start() > match.start) {
                        match = new Match(sequenceIndex, matcher.start(), matcher.end() - matcher.start(), -1, true, null);
                    }
                }
            }
        }
        if (leadingGaps != 0 && match != null) {
            // Adds the leading gaps back so the start indexes the full sequence; in the earlier
            // example an internal hit at 7 is reported at 17.
            match = new Match(match.sequenceIndex, match.start + leadingGaps, match.length, match.annotationIndex, match.reverseStrand, null);
        }
        return match;
    }

    private static Matcher findLastMatch(Pattern pattern, CharSequence charSequence, int matcherLimitingRegion, int startAtIndex) {
        return findLastMatchInRange(pattern, charSequence, matcherLimitingRegion, 0, startAtIndex);
    }

    /**
     * Returns a matcher positioned on the last match starting between rangeStart and rangeEnd, or
     * null. Ranges wider than 100 are halved, searching the upper half first and the lower half
     * only if that finds nothing; e.g. 0..250 splits at 125, then 126..250 splits at 188, so
     * 189..250 is scanned first.
     */
    private static Matcher findLastMatchInRange(Pattern pattern, CharSequence charSequence, int matcherLimitingRegion, int rangeStart, int rangeEnd) {
        if (rangeEnd - rangeStart > 100) {
            int middle = (rangeStart + rangeEnd) / 2;
            Matcher matcher = findLastMatchInRange(pattern, charSequence, matcherLimitingRegion, middle + 1, rangeEnd);
             if (matcher != null) {
                return matcher;
            } else {
                return findLastMatchInRange(pattern, charSequence, matcherLimitingRegion, rangeStart, middle);
            }
        }
        if (charSequence.length() > rangeEnd + matcherLimitingRegion) {
            // Cutting the text at rangeEnd plus the limiting region keeps each scan short while
            // still letting a match that starts at rangeEnd finish.
            charSequence = charSequence.subSequence(0, rangeEnd + matcherLimitingRegion);
        }
        Matcher matcher = pattern.matcher(charSequence);
        int matchIndex = -1;
        int i = rangeStart;

        // Each find restarts one past the previous match start, so overlapping matches are seen;
        // the loop stops at the first match starting beyond rangeEnd or when none remain.
        while (i < charSequence.length() && matcher.find(i)) {
            if (matcher.start() > rangeEnd) {
                break;
            }
            matchIndex = matcher.start();
            i = matchIndex + 1;
        }

        if (matchIndex >= 0) {
            // The loop's final find either failed or stopped past rangeEnd, so searching again
            // from the last accepted start puts the matcher back on that match before returning
            // it.
            boolean found = matcher.find(matchIndex); // reset matcher
            assert found;
            return matcher;
        }
        return null;

    }

    /**
     * Find behaviour exposed to the host search UI; its additional options are always a
     * SequenceViewerFindableAdditionalOptions, which find casts to.
     */
    private Findable findable = new Findable() {

        public Options getAdditionalOptions(Callable<String> valueSupplier) {
            // Horizontal search is offered only with more than one row, and translations are
            // disabled in sequence-set mode and shown only for nucleotides.
            return new SequenceViewerFindableAdditionalOptions(viewer.getAlignmentCount() > 1, viewer.isSequenceSetMode(), viewer.isNucleotide());
        }

        public boolean find(FindOptions findOptions) {
            return find(findOptions, ProgressListener.EMPTY);
        }

        // Searches each row from sortOffset upwards, combines residue, translation, name and
        // annotation hits per row, selects the best overall hit and sets the status text. Returns
        // true when something was found, and false on no match, cancellation, an over-long query
        // or illegal symbols.
        public boolean find(FindOptions findOptions, ProgressListener progressListener) {
            viewer.requestFocus();

            String text = findOptions.getText();
            Options options = findOptions.getAdditionalOptions();
            SequenceViewerFindableAdditionalOptions sequenceViewerOptions = (SequenceViewerFindableAdditionalOptions)options;
            boolean searchInSequence = sequenceViewerOptions.isSearchInResidues();
            boolean searchTranslations = sequenceViewerOptions.isSearchInTranslations() && viewer.isNucleotide() && ! viewer.isSequenceSetMode();

            boolean searchAnnotations = sequenceViewerOptions.isSearchInAnnotations();
            boolean searchHorizontally = sequenceViewerOptions.isSearchHorizontally();

            Pattern forwardPattern = null, reversePattern = null;

            // The query used for residue patterns is empty unless residues are searched; name and
            // annotation matching use the raw text through containsText instead.
            text = "";
            if (searchInSequence) {
                // Residue queries ignore case and any spaces or tabs, so "AC GT" is searched as
                // "acgt".
                text = findOptions.getText().toLowerCase().replace(" ", "").replace("\t", "");
                int maxLength = 1500;
                // Queries longer than 1500 residues are refused with a dialog rather than turned
                // into a regex.
                if (text.length() > maxLength) {
                    Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK},
                                                 "Excessive search string length"
                    ), "You cannot search for motifs of > " + maxLength + " characters. " +
                                       "Motifs are typically very short, but you were searching for a sequence of length " + text
                            .length() +
                                       ". If you want to find a similar sequence and allow insertions and deletions, " +
                                       "click <i>Search</i> in the toolbar, click on the little black arrow and select <i>similarity search</i>."
                    );
                    return false;
                }

                SequenceType sequenceType = viewer.getSequenceType();
                if (searchTranslations) {
                    // Translation search matches the query against translated proteins, so its
                    // pattern is built for amino acids; with that type no reverse pattern is
                    // built.
                    sequenceType = SequenceType.AMINO_ACID;
                }

                forwardPattern = SequenceUtilities.getForwardRegexPatternForSequence(text, sequenceType, sequenceViewerOptions.isInterpretAmbiguitiesInQuery(), sequenceViewerOptions.isInterpretAmbiguitiesInSequence());
                // A null pattern signals symbols invalid for the type: the search fails with a
                // warning when only residues were requested, and otherwise drops the residue part
                // silently and keeps searching annotations.
                if (forwardPattern == null) {

                    if (!searchAnnotations) {
                        Dialogs.showMessageDialog(illegalSymbolsMessage(findOptions.getText(), sequenceType), "Illegal Symbols in Search", null, Dialogs.DialogIcon.WARNING);
                        return false; // Illegal symbols
                    } else {
                        searchInSequence = false;
                    }
                } else if (sequenceType == SequenceType.NUCLEOTIDE) {
                    // For nucleotides a second pattern from the query's reverse complement lets
                    // the other strand be matched on the same text.
                    reversePattern = SequenceUtilities.getForwardRegexPatternForSequence(Utils.reverseComplementWithGaps(text), sequenceType, sequenceViewerOptions.isInterpretAmbiguitiesInQuery(), sequenceViewerOptions.isInterpretAmbiguitiesInSequence());
                }
            }

            int alignmentCount = viewer.getAlignmentCount();
            boolean forwards = findOptions.isForwards();
            boolean fromStart = findOptions.isFromStart();


            Match overallMatch = null;

            // For an alignment whose document is not loaded, every consensus character is read
            // first, reporting progress as the first of two halves, and cancelling at any
            // hundredth character ends the search.
            if (viewer.documentFactory.isAlignment() && !viewer.documentFactory.isDocumentLoaded()) {
                // Read every consensus character before searching, reporting progress in the first half.
                CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, 2);
                progressListener = mainProgress;
                CharSequence charSequence = viewer.sequenceStore.getCharSequence(-1);
                for (int i = 0; i < charSequence.length(); i++) {
                    charSequence.charAt(i);
                    if (i % 100 == 0) {
                        if (progressListener.setProgress(((double) i) / (double) charSequence.length())) {
                            return false;
                        }
                    }
                }
                mainProgress.beginNextSubtask();
            }
            // The rest of the progress is split evenly among the searched rows.
            CompositeProgressListener searchProgress = new CompositeProgressListener(progressListener, alignmentCount - viewer.getSortOffset());

            for (int sequenceIndex = viewer.getSortOffset(); sequenceIndex < alignmentCount; sequenceIndex++) {
                if (progressListener.isCanceled()) {
                    return false;
                }
                searchProgress.beginSubtask();
                Match consensusMatch = null;
                // Each row gets its own start index, so the same selection yields different limits
                // per row.
                int startAtIndex = findStartIndex(viewer, forwards, sequenceIndex, fromStart, searchHorizontally);
                CharSequence searchCharSequence = viewer.sequenceStore.getCharSequence(sequenceIndex);
                int internalSequenceLength = searchCharSequence.length();
                if (viewer.isEditable(sequenceIndex)) {
                    // Editable rows are searched on two copies of their text so a match can begin
                    // near the end and run on into the copy; matches that begin inside the copy
                    // are dropped below.
                    searchCharSequence = CharSequenceUtilities.repeatedCharSequence(searchCharSequence, 2);
                }

                // Search for residues

                if (searchInSequence) {
                    if (searchTranslations) {
                        Iterable<GeneticCode> values = (Iterable<GeneticCode>) (Iterable) GeneticCode.getGeneticCodes();
                        for (GeneticCode geneticCode : values) {
                            // Six frames per genetic code: i of 0 to 2 are forward frames at
                            // offsets 0, 1 and 2, and 3 to 5 are the same offsets on the reverse
                            // complement.
                            for (int i = 0; i < 6; i++) {
                                if (progressListener.isCanceled()) {
                                    return false;
                                }

                                if (searchCharSequence.length() >= 3) {
                                    boolean reverse = i >= 3;
                                    int translationStart = i % 3;

                                    CharSequence sequence = searchCharSequence;
                                    if (reverse) sequence = SequenceUtilities.reverseComplement(sequence);
                                    if (translationStart > 0) {
                                        // Dropping the first one or two bases sets the reading
                                        // frame before translation.
                                        sequence = sequence.subSequence(translationStart, searchCharSequence.length());
                                    }

                                    sequence = SequenceUtilities.asTranslation(sequence, geneticCode);

                                    Match translationMatch;
                                    int translationStartOffset = 0;
                                    // Every match in the translated frame is collected, restarting
                                    // one past each match start, and the best one for the search
                                    // direction is kept through isAcceptable.
                                    do {
                                        if (progressListener.isCanceled()) {
                                            return false;
                                        }
                                        translationMatch = findMatchInSequence(true, sequenceIndex, translationStartOffset, forwardPattern, reversePattern, sequence, text);
                                        if (translationMatch != null) {
                                            translationStartOffset = translationMatch.start + 1;


                                            int translationLength = translationMatch.length * 3;
                                            String translationDescription = reverse
                                                                            ? "in reverse frame "
                                                                              + (translationStart + 1)
                                                                            : "in frame "
                                                                              + (translationStart + 1);
                                            translationDescription = translationDescription + " using genetic code " + geneticCode;

                                            // Maps a protein hit on the reverse complement back to
                                            // the original bases; e.g. length 30, frame offset 1,
                                            // hit at amino acid 2 spanning 3 gives 9 bases
                                            // starting at 30 - 1 - 6 - 9 = 14.
                                            if (reverse) {
                                                translationMatch = new Match(translationMatch.sequenceIndex, searchCharSequence.length()
                                                                                                            - translationStart
                                                                                                            - (translationMatch.start)
                                                                                                              * 3
                                                                                                            - translationLength, translationLength, -1, true, translationDescription);
                                            } else {
                                                // Forward frames map amino acid index a to base a *
                                                // 3 + offset; e.g. frame offset 2 and a hit at amino
                                                // acid 4 spanning 2 start at base 14 and span 6.
                                                translationMatch = new Match(translationMatch.sequenceIndex, (translationMatch.start)
                                                                                                             * 3
                                                                                                             + translationStart, translationLength, -1, false, translationDescription);
                                            }
                                            // Hits that start in the repeated copy of an editable
                                            // row are ignored.
                                            if (translationMatch.start < internalSequenceLength) {
                                                if (translationMatch
                                                        .isAcceptable(consensusMatch, searchHorizontally, forwards, startAtIndex)) {
                                                    consensusMatch = translationMatch;
                                                }
                                            }
                                        }
                                    } while (translationMatch != null);
                                }
                            }
                        }


                    } else {
                        consensusMatch = findMatchInSequence(forwards, sequenceIndex, startAtIndex, forwardPattern, reversePattern, searchCharSequence, text);
                        // A direct residue hit is likewise dropped when it starts in the repeated
                        // copy.
                        if (consensusMatch != null && consensusMatch.start >= internalSequenceLength) {
                            consensusMatch = null;// the match lies in the repeated copy beyond the real sequence
                        }
                    }
                }

                // Search for annotations

                if (searchAnnotations) {
                    // Without a SequenceCharSequence the row is treated as having no leading gaps
                    // and its whole length as residues.
                    int leadingGapLength = 0;
                    int internalLength = searchCharSequence.length();
                    if(searchCharSequence instanceof SequenceCharSequence) {
                        leadingGapLength = ((SequenceCharSequence)searchCharSequence).getLeadingGapsLength();
                        internalLength = ((SequenceCharSequence)searchCharSequence).getInternalSequenceLength();
                    }
                    // A name hit covers the whole ungapped row; it counts forwards only while the
                    // start is not past the leading gaps, and backwards only when no residue hit
                    // exists for this row.
                    if ((forwards ? startAtIndex <= leadingGapLength : (startAtIndex >= leadingGapLength && consensusMatch == null))
                        && containsText(viewer.nameProvider.getSequenceName(sequenceIndex), findOptions)) {
                        consensusMatch = new Match(sequenceIndex, leadingGapLength, internalLength, -1, false, "in sequence name");
                    }
                    // Annotation hits record i, their index in this list, so the selection and the
                    // message can look the annotation up later.
                    List<Annotation> annotations = viewer.annotationSet.getAnnotationsFor(sequenceIndex, true);

                    for (int i = 0; i < annotations.size(); i++) {
                        Annotation annotation = annotations.get(i);
                        if (annotation.isHidden()) {
                            continue;
                        }

                        annotation.getDescription();

                        // Only annotations currently displayed are searched, since hits are
                        // reported by selecting their span.
                        if (viewer.settings.showAnnotations && viewer.annotationSet.isAnnotationVisible(annotation)) {
                            int start = Integer.MAX_VALUE;
                            int end = Integer.MIN_VALUE;
                            // The annotation's span runs from its lowest to its highest interval
                            // end, converted from 1-based to 0-based; e.g. intervals 5..10 and
                            // 20..15 give start 4, end 19, length 16.
                            for (SequenceAnnotationInterval sai : annotation.getIntervals()) {
                                int from = Math.min(sai.getFrom(), sai.getTo()) - 1;
                                int to = Math.max(sai.getFrom(), sai.getTo()) - 1;
                                start = Math.min(start, from);
                                end = Math.max(end, to);
                            }
                            // The annotation must start on the search side of the start index, as
                            // residue hits must.
                            if (forwards ? start >= startAtIndex : start <= startAtIndex) {
                                int length = end - start + 1;
                                boolean matches = false;
                                // A hit needs the query in any qualifier name or value, the
                                // annotation name or its description.
                                for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                                    if (containsText(qualifier.getName(), findOptions)) {
                                        matches = true;
                                    }
                                    if (containsText(qualifier.getValue(), findOptions)) {
                                        matches = true;
                                    }
                                }
                                if (containsText(annotation.getName(), findOptions)) {
                                    matches = true;
                                }

                                if (containsText(annotation.getDescription(), findOptions)) {
                                    matches = true;
                                }

                                if (matches) {
                                    if (forwards) {
                                        // Forwards the earliest start wins, and on a tie a later
                                        // annotation or an annotation over a residue hit replaces
                                        // the current one; backwards the latest start wins the
                                        // same way.
                                        if (consensusMatch == null || start <= consensusMatch.start) {
                                            consensusMatch = new Match(sequenceIndex, start, length, i, false, "in annotation");
                                        }
                                    } else {
                                        if (consensusMatch == null || start >= consensusMatch.start) {
                                            consensusMatch = new Match(sequenceIndex, start, length, i, false, "in annotation");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // record match if found
                if (consensusMatch != null) {
                    // Forwards a row's hit replaces the overall one only when it comes strictly
                    // before it; backwards it replaces it whenever it does not come before, which
                    // includes equal positions.
                    if (overallMatch == null || forwards == consensusMatch.comesBefore(overallMatch, searchHorizontally)) {
                        overallMatch = consensusMatch;
                    }
                }
            }

            if (overallMatch != null) {
                final StringBuilder match = new StringBuilder();
                if (overallMatch.reverseStrand) {
                    match.append("Reverse strand: ");
                }

                match.append("Found ");
                if (overallMatch.annotationIndex >= 0) {
                    Annotation annotation = viewer.annotationSet.getAnnotationAt(overallMatch.sequenceIndex, overallMatch.annotationIndex);
                    match.append("annotation '").append(annotation.getName()).append("' ");
                }
                if (alignmentCount > 1) {
                    match.append("in sequence '").append(viewer.nameProvider.getSequenceName(overallMatch.sequenceIndex)).append("' ");
                }
                // The message uses 1-based inclusive positions; e.g. start 14 length 9 reads "from
                // 15 to 23", or "from 23 to 15" on the reverse strand.
                int start = overallMatch.start + 1;
                int end = overallMatch.start + overallMatch.length;
                match.append("from ").append(viewer.getResidueName()).append(" ").append(overallMatch.reverseStrand ? end : start).append(" ");
                match.append("to ").append(viewer.getResidueName()).append(" ").append(overallMatch.reverseStrand ? start : end).append(" ");

                match.append("(").append(overallMatch.length).append(" ").append(overallMatch.length == 1 ? viewer.getResidueName() : viewer.getResiduesName()).append(")");
                if (overallMatch.description != null) {
                    match.append(" ").append(overallMatch.description);
                }

                IntervalMapping seqRange;
                if (overallMatch.reverseStrand) {
                    // Reverse-strand hits are selected with the residue bounds given from the last
                    // residue down to one before the first.
                    seqRange = new IntervalMapping(overallMatch.sequenceIndex, overallMatch.sequenceIndex + 1, overallMatch.start + overallMatch.length - 1, overallMatch.start - 1);
                } else {
                    seqRange = new IntervalMapping(overallMatch.sequenceIndex, overallMatch.sequenceIndex + 1, overallMatch.start, overallMatch.start + overallMatch.length);
                }
                final SelectionRange selectionRange = new SelectionRange(Collections.<unnamed.IntervalMapping>singletonList(seqRange), overallMatch.sequenceIndex, overallMatch.annotationIndex);
                // The selection and status change run through ThreadUtilities.invokeNowOrLater, so
                // find may return true before they are applied.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        viewer.undoManager.setSelection(selectionRange, true, true);
                        viewer.panel.setStatusLater(match.toString());
                    }
                });
                return true;
            }
            viewer.panel.setStatusLater("Not found.");
            return false;
        }
    };

    /**
     * Case-insensitive unless the option is set; a null string never matches, while an empty query
     * matches any non-null string because indexOf returns 0.
     */
    static boolean containsText(String s, Findable.FindOptions findOptions) {
        if (s == null) {
            return false;
        }
        SequenceViewerFindableAdditionalOptions options = (SequenceViewerFindableAdditionalOptions)findOptions.getAdditionalOptions();
        String text = findOptions.getText();
        if (!options.isCaseSensitive()) {
            text = text.toLowerCase();
            s = s.toLowerCase();
        }
        return s.indexOf(text) >= 0;
    }

    /**
     * One candidate hit: the row, its 0-based start and length in residues, the annotation list
     * index or -1, the strand, and an optional note appended to the status message.
     */
    class Match {
        final int sequenceIndex;
        final int start;
        final int length;
        final int annotationIndex;
        final boolean reverseStrand;
        final String description;

        Match(int sequenceIndex, int start, int length, int annotationIndex, boolean reverseStrand, String description) {
            this.sequenceIndex = sequenceIndex;
            this.start = start;
            this.length = length;
            this.annotationIndex = annotationIndex;
            this.reverseStrand = reverseStrand;
            this.description = description;
        }

        /**
         * Horizontal order compares rows first and then starts; vertical order compares starts
         * first and uses rows only to break ties. Equal positions compare as not before in both
         * orders.
         */
        public boolean comesBefore(Match match, boolean searchHorizontally) {
            if (searchHorizontally) {
                return comparePositions(sequenceIndex, match.sequenceIndex) < 0 || sequenceIndex == match.sequenceIndex && start < match.start;
            } else {
                return start < match.start || start == match.start && comparePositions(sequenceIndex, match.sequenceIndex) < 0;
            }
        }

        /**
         * A candidate must lie on the search side of startAtIndex, and then must beat the current
         * best: come before it going forwards, or not come before it going backwards.
         */
        public boolean isAcceptable(Match currentMatch, boolean searchHorizontally, boolean forwards, int startAtIndex) {
            if (forwards) {
                if (start < startAtIndex) {
                    return false;
                }
            } else {
                if (start > startAtIndex) {
                    return false;
                }
            }
            if (currentMatch == null) {
                return true;
            }
            return comesBefore(currentMatch, searchHorizontally) == forwards;
        }

    }

    class SequenceViewerFindableAdditionalOptions extends Options {
        private BooleanOption searchInSequence;
        private BooleanOption searchInAnnotations;
        private BooleanOption searchHorizontally;
        private BooleanOption caseSensitiveOption;
        private BooleanOption searchTranslations;
        private BooleanOption interpretAmbiguitiesInQueryOption;
        private BooleanOption interpretAmbiguitiesInSequenceOption;

        /**
         * Builds the find options; the ambiguity and translation choices are registered as
         * dependents of the residue option and case sensitivity as a dependent of the annotation
         * option. multiSequence adds the name wording and the horizontal choice, multiAlignment
         * disables translations.
         */
        public SequenceViewerFindableAdditionalOptions(boolean multiSequence, boolean multiAlignment, boolean isNucleic) {
            searchInSequence = addBooleanOption("searchInSequence", "In Sequence", true);

            beginAlignHorizontally("", false);
            addLabel("    ");
            interpretAmbiguitiesInQueryOption = addBooleanOption("interpret_ambiguities_in_query", "Interpret Ambiguities In Query", true);
            endAlignHorizontally();
            interpretAmbiguitiesInQueryOption.setDescription("Let ambiguity symbols (e.g. Y) in the query match less ambiguous symbols (C, T) in the sequence.");
            interpretAmbiguitiesInQueryOption.setProOnly(true);
            searchInSequence.addDependent(interpretAmbiguitiesInQueryOption, true);

            beginAlignHorizontally("", false);
            addLabel("    ");
            interpretAmbiguitiesInSequenceOption = addBooleanOption("interpret_ambiguities_in_sequence", "Interpret Ambiguities In Sequence", true);
            endAlignHorizontally();
            interpretAmbiguitiesInSequenceOption.setDescription("Let ambiguity symbols (e.g. Y) in the sequence match less ambiguous symbols (C, T) in the query.");
            interpretAmbiguitiesInSequenceOption.setProOnly(true);
            searchInSequence.addDependent(interpretAmbiguitiesInSequenceOption, true);

            beginAlignHorizontally("", false);
            addLabel("    ");
            searchTranslations = addBooleanOption("searchTranslations", "Search In Translations (all genetic codes)", false);
            endAlignHorizontally();
            searchTranslations.setProOnly(true);
            searchInSequence.addDependent(searchTranslations, true);
            searchTranslations.setEnabled(!multiAlignment);
            searchTranslations.setVisible(isNucleic);
            if (multiAlignment) {
                searchTranslations.setDescription("Search in translations is not available on alignments");
            }

            searchInAnnotations = addBooleanOption("searchInAnnotations", "In Annotations" + (multiSequence ? " or Sequence Names" : ""), true);

            beginAlignHorizontally("", false);
            addLabel("    ");
            caseSensitiveOption = addBooleanOption("case_sensitive", "Case Sensitive", false);
            endAlignHorizontally();
            searchInAnnotations.addDependent(caseSensitiveOption, true);

            if (multiSequence) {
                // Created only for more than one row, so isSearchHorizontally reports false
                // whenever this option is absent.
                searchHorizontally = addBooleanOption("searchHorizontally", "Search Horizontally First", false);
                searchHorizontally.setDescription(
                        "Finds the next match in the same sequence before moving to the next sequence instead of finding the next match in the same column before moving to the next column."
                );
            }
        }

        public boolean isSearchHorizontally() {
            return searchHorizontally != null && (Boolean) searchHorizontally.getValue();
        }

        public boolean isCaseSensitive() {
            return (Boolean) caseSensitiveOption.getValue();
        }

        public boolean isSearchInResidues() {
            return (Boolean) searchInSequence.getValue();
        }

        public boolean isSearchInAnnotations() {
            return (Boolean)searchInAnnotations.getValue();
        }

        public boolean isInterpretAmbiguitiesInQuery() {
            return (Boolean)interpretAmbiguitiesInQueryOption.getValue();
        }
        public boolean isInterpretAmbiguitiesInSequence() {
            return (Boolean)interpretAmbiguitiesInSequenceOption.getValue();
        }


        public boolean isSearchInTranslations() {
            // Translations count only while residue search is also on, even if their own box is
            // still ticked.
            return isSearchInResidues() && (Boolean)searchTranslations.getValue();
        }
    }


}
