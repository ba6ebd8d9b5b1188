/*
 * Holds the current selection of a sequence canvas (a range of sequence rows, a column range and
 * an optional selected annotation) and turns select-all, mouse gestures and find requests into new
 * selection states. setSelection and computeSelection end in updateSelection, which refreshes the
 * canvas actions and pushes identity, selection length and residue composition to the viewer panel
 * controls. Hover tracking is kept apart: updateHover records the sequence and annotation under
 * the mouse and sets the tooltip, and syncSelectionWithHover copies that hover into the selected
 * annotation without recomputing statistics. startCoords and endCoords keep the coordinate arrays
 * last used for scrolling.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.core.Findable.FindOptions;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationQualifier;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ToolTipManager;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

/**
 * This class handles changes to the selection in a SequenceCanvas. The actual selection information is stored
 * within a SequenceCanvasSelectionState object.
 */
public class SequenceCanvasSelection {

    /**
     * Element 0 is a sequence row and element 1 a column; arrays from canvas.locations also carry
     * an annotation index in element 2, while setSelection builds two-element arrays.
     */
    public int[] startCoords;
    public int[] endCoords;
    /**
     * Mutated in place by computeSelection and syncSelectionWithHover, and replaced as a whole by
     * setSelection.
     */
    private SequenceCanvasSelectionState state = new SequenceCanvasSelectionState();
    private SequenceCanvas canvas;

    public SequenceCanvasSelection(SequenceCanvas canvas) {
        this.canvas = canvas;
    }

    public final void setSelection(SequenceCanvasSelectionState selection, boolean scroll, boolean doNotZoomIfVisible) {
        // The state is rebuilt before updateSelection runs, so actions and statistics already
        // reflect the new range when the view scrolls and repaints.
        this.state = new SequenceCanvasSelectionState(selection);
        // Start pairs the first row with the start column and end pairs the last row with the end
        // column, which is the form scrollToRange takes.
        startCoords = new int[] {selection.firstSequence, selection.startPosition};
        endCoords = new int[] {selection.lastSequence, selection.endPosition};
        updateSelection();
        if (scroll) {
            canvas.scrollToRange(startCoords, endCoords);
            if(doNotZoomIfVisible) {
                canvas.zoom.zoomToSelection(false);
            }
        }
        canvas.repaint();
        canvas.refreshViewerPanel();
    }

    /**
     * Covers every row and every column up to the longest sequence, and passes scroll as false so
     * the view does not move.
     */
    public final void selectAll() {
        SequenceCanvasSelectionState selection = new SequenceCanvasSelectionState(
                0, canvas.sequences.length - 1,
                0, canvas.maximumSequenceLength - 1,
                0, -1
        );

        setSelection(selection, false, true);
    }

    /**
     * Returns one line per selected row, optionally prefixed by the name and holding the selected
     * columns; names are padded to the longest name in range so the residues line up, e.g. names
     * "a" and "abc" give "a:   " and "abc: ".
     */
    public final String getSelectedText(boolean withNames, boolean withSequences) {
        int selectionStart = state.startPosition;
        int selectionEnd = state.endPosition;
        int firstSequence = state.firstSequence;
        int lastSequence = state.lastSequence;
        // A negative start, a reversed column range or reversed rows count as no selection, and
        // the whole alignment is used instead.
        if (selectionStart < 0 || selectionStart > selectionEnd || firstSequence > lastSequence) {
            selectionStart = 0;
            selectionEnd = canvas.maximumSequenceLength - 1;
            firstSequence = 0;
            lastSequence = canvas.sequences.length - 1;
        }
        StringBuilder builder = new StringBuilder();

        int maxlen = 0;

        for (int s = firstSequence; s <= lastSequence; ++s) {
            // Rows outside the current sequences array are skipped in both passes.
            if (s >= 0 && s <= canvas.sequences.length - 1) {
                maxlen = Math.max(maxlen, canvas.sequences[s].getName().length());
            }
        }

        for (int s = firstSequence; s <= lastSequence; ++s) {
            if (s >= 0 && s <= canvas.sequences.length - 1) {
                if (withNames) {
                    String name = canvas.sequences[s].getName();
                    builder.append(name);

                    if (withSequences) {
                        builder.append(": ");
                        int nameLen = name.length();
                        for (int k = 0; k < maxlen - nameLen; ++k) {
                            builder.append(" ");
                        }
                    }
                }

                if (withSequences) {
                    String sequenceString = canvas.sequenceStrings[s];
                    // The end is clamped per row, e.g. a 5-residue row with columns 2..9 selected
                    // yields only columns 2..4.
                    int end = selectionEnd;
                    if (end >= sequenceString.length()) {
                        end = sequenceString.length() - 1;
                    }
                    // a shorter sequence may end before the selection starts
                    if (selectionStart <= end + 1) {
                        String range = sequenceString.substring(selectionStart, end + 1);
                        builder.append(range);
                    }
                }

                // Newlines only separate rows, so the text has no trailing newline.
                if (s < lastSequence) {
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }

    public final boolean hasSelection() {
        // Only the column range is checked; rows and the selected annotation play no part.
        if (state.startPosition >= 0 && state.endPosition >= state.startPosition) {
            return true;
        }
        return false;
    }

    private void updateSelection() {
        canvas.actions.updateActions();
        updateSelectionStatistics();
    }

    /**
     * Counts the columns in which every compared row has the same character and tallies the
     * characters of the selected rows per column, then maps the tallies onto sequence states.
     */
    public final void updateSelectionStatistics() {
        int identical = 0;

        int selectionStart = state.startPosition;
        int selectionEnd = state.endPosition;
        int firstSequence = state.firstSequence;
        int lastSequence = state.lastSequence;

        // Indexed by character code; characters at or above 256 are not counted.
        int[] counts = new int[256];

        if (selectionStart < 0 || selectionStart > selectionEnd || firstSequence > lastSequence) {
            selectionStart = 0;
            selectionEnd = canvas.maximumSequenceLength - 1;
            firstSequence = 0;
            lastSequence = canvas.sequences.length - 1;
        }

        int seq1, seq2;
        // With one row selected, identity is measured across all sequences, since a single row
        // always matches itself.
        if (firstSequence == lastSequence) {
            seq1 = 0;
            seq2 = canvas.sequences.length - 1;
        } else {
            seq1 = firstSequence;
            seq2 = lastSequence;
        }

        for (int m = selectionStart; m <= selectionEnd; ++m) {
            boolean ok = true;

            for (int s = firstSequence; s <= lastSequence; ++s) {

                if (m >= canvas.sequenceCharacters[s].length) {
                    continue;
                }

                char c = canvas.sequenceCharacters[s][m];
                if (c >= 0 && c < 256) {
                    ++counts[c];
                }
            }

            // Each row is compared with the first compared row at column m; one mismatch, or a row
            // too short to reach m, makes the column non-identical.
            for (int s = seq1; s <= seq2; ++s) {
                if (m < canvas.sequenceCharacters[seq1].length && m < canvas.sequenceCharacters[s].length) {
                    if (canvas.sequenceCharacters[seq1][m] != canvas.sequenceCharacters[s][m]) {
                        ok = false;
                    }
                } else {
                    /* at least one sequence does not contain index m
                     hence sequences are not identical */
                    ok = false;
                }
            }
            if (ok) {
                identical++;
            }
        }
        // Percentage of identical columns, e.g. 7 identical out of a 10-column range gives 70.0.
        double identity = identical * 100.0 / (selectionEnd - selectionStart + 1);

        canvas.sequenceViewerPanel.controls.setIdentity(identical, identity);
        canvas.sequenceViewerPanel.controls.setSelectionLength(selectionEnd - selectionStart + 1);

        /* work out character composition */
        Map<State, Integer> composition = new LinkedHashMap<State, Integer>();
        // The sequence type comes from the first sequence; canonical states are seeded with 0 so
        // they appear first and in order even when absent.
        SequenceType type = Sequence.Utils.getSequenceType(canvas.sequences[0]);
        for (State s : type.getCanonicalStates()) {
            composition.put(s, 0);
        }

        for (int i = 0; i < 256; ++i) {
            if (counts[i] == 0) {
                continue;
            }

            // Each counted character is resolved as a one-character string; codes with no state
            // are dropped, and codes resolving to the same state are summed.
            State s = type.getState(new String(new char[]{(char) i}));
            if (s != null) {
                Integer count = composition.get(s);
                if (count == null) {
                    count = counts[i];
                } else {
                    count = count + counts[i];
                }
                composition.put(s, count);
            }
        }


        canvas.sequenceViewerPanel.controls.setComposition(composition);
    }


    public final boolean selectBetween(Point startPt, Point endPt, boolean refresh) {
        // Compute the inclusive selection first; if it covers a single column and the mouse listener
        // flag is not set, compute the exclusive selection instead
        boolean dontUpdateCoords = computeSelection(true, startPt, endPt);
        // Returns true when a single click landed on an annotation, which computeSelection reports
        // so callers keep their coordinates.
        if (state.startPosition == state.endPosition && !canvas.mouseListener.dragging) {
            dontUpdateCoords = computeSelection(false, startPt, endPt);
        }
        // The canvas is always repainted; the viewer panel is refreshed only when asked.
        canvas.repaint();
        if (refresh) {
            canvas.refreshViewerPanel();

        }
        return dontUpdateCoords;
    }

    /**
     * @param inclusiveCoordinates selection mode passed on to the location lookup; when true the end
     *                             position is reduced by one
     * @param left                 left-most point
     * @param right                right-most point
     * @return true if there was selected annotation
     */
    private boolean computeSelection(boolean inclusiveCoordinates, Point left, Point right) {
        boolean dontUpdateCoords = false;

        // use the [0] element of each coordinate array as the sequence index
        startCoords = canvas.locations.getCoordinates(left, inclusiveCoordinates, false);
        endCoords = canvas.locations.getCoordinates(right, inclusiveCoordinates, false);

        // Rows span both points whatever the drag direction.
        state.firstSequence = Math.min(startCoords[0], endCoords[0]);
        state.lastSequence = Math.max(startCoords[0], endCoords[0]);

        // if left and right points are the same and it's on an annotation, select the annotation, otherwise
        // select the x coordinates and all the sequences from left to right inclusive
        if (left.equals(right) && endCoords[2] >= 0) {
            // Position bounds come from the annotation tables at the start point's row; the
            // coordinate arrays are updated to match so scrolling targets the annotation.
            int ind1 = startCoords[0];
            int ind2 = startCoords[2];

            state.startPosition = canvas.annotations.annotationStarts[ind1][ind2];
            state.endPosition = canvas.annotations.annotationEnds[startCoords[0]][ind2];

            startCoords[1] = state.startPosition;
            endCoords[1] = state.endPosition;

            dontUpdateCoords = true;
        } else {
            // Ordered with min and max so right-to-left drags give the same range; in inclusive
            // mode columns 3 and 7 become the range 3..6.
            state.startPosition = Math.min(startCoords[1], endCoords[1]);
            state.endPosition = Math.max(startCoords[1], endCoords[1]);
            if (inclusiveCoordinates) {
                state.endPosition--;
            }
        }
        updateSelection();
        return dontUpdateCoords;
    }


    public final String getSelectedAnnotationText() {
        // Empty text when no annotation is selected.
        if (getSelectedAnnotationIndex() < 0) {
            return "";
        } else {
            return canvas.annotations.getAnnotationText(getSelectedSequenceIndex(), getSelectedAnnotationIndex());
        }
    }

    /**
     * @return index of selected annotation or -1 if none selected
     */
    public final int getSelectedAnnotationIndex() {
        // Any negative stored index is reported as -1.
        return state.annotationIndex >= 0 ? state.annotationIndex : -1;
    }

    public final int getSelectedSequenceIndex() {
        return state.annotationSequence >= 0 ? state.annotationSequence : -1;
    }

    public final SequenceAnnotation getSelectedAnnotation() {
        if (getSelectedAnnotationIndex() < 0) {
            return null;
        }
        return canvas.annotations.sequenceAnnotations[getSelectedSequenceIndex()][getSelectedAnnotationIndex()];
    }

    /**
     * Set only by updateHover from the coordinates under the mouse; -1 means nothing hovered.
     */
    private int hoverSequence = -1;
    private int hoverAnnotation = -1;

    /**
     * Selects the hovered annotation or clears the selection when none is hovered; with toggle,
     * acting on the already selected hovered annotation clears it instead.
     */
    public final void syncSelectionWithHover(boolean toggle) {
        boolean shouldSelect = hoverAnnotation >= 0;
        if (shouldSelect && toggle) {
            shouldSelect = !(this.state.annotationIndex == hoverAnnotation && this.state.annotationSequence == hoverSequence);
        }
        if (shouldSelect) {
            this.state.annotationIndex = hoverAnnotation;
            this.state.annotationSequence = hoverSequence;
        } else {
            this.state.annotationIndex = -1;
            this.state.annotationSequence = -1;
        }
    }

    /**
     * Records annotation at the given point as the currently hovered annotation.
     *
     * @return true if the hover annotation was changed, false otherwise
     */
    public final boolean updateHover(Point mouseLocation) {
        int[] coords = canvas.locations.getCoordinates(mouseLocation, false, false);
        // Moving within the same annotation returns early, so the tooltip is not reset on every
        // mouse move.
        if (coords[0] == hoverSequence && coords[2] == hoverAnnotation) {
            return false;
        }

        hoverSequence = coords[0];
        hoverAnnotation = coords[2];

        // A null tooltip text leaves the canvas with no tooltip when no annotation is hovered.
        String newToolTip = null;
        if (hoverAnnotation >= 0) {
            newToolTip = canvas.annotations.getToolTip(hoverSequence, hoverAnnotation);
        }

        canvas.setToolTipText(newToolTip);
        // Disabling and re-enabling the shared tooltip manager dismisses any tooltip on screen, so
        // the text for the new hover target is shown rather than the old one.
        ToolTipManager.sharedInstance().setEnabled(false);
        ToolTipManager.sharedInstance().setEnabled(true);

        return true;
    }

    /**
     * Substring test, lower-casing both sides when the search is case-insensitive; a null value
     * never matches, and empty search text matches any non-null value.
     */
    private static boolean matchesText(String qualifierName, FindOptions findOptions) {
        if (qualifierName == null) {
            return false;
        }

        String text = findOptions.getText();
        if (!findOptions.isCaseSensitive()) {
            text = text.toLowerCase();
            qualifierName = qualifierName.toLowerCase();
        }
        if (qualifierName.indexOf(text) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Searches each sequence for the text and, for nucleotides, its reverse complement, plus
     * annotations whose qualifiers, description or type contain the text, starting next to the
     * current selection; the nearest hit in the search direction becomes the new selection.
     */
    public final boolean find(FindOptions options) {

        String text = options.getText();

        // Residue matching always uses lower-cased text on both sides, so case sensitivity only
        // affects annotation text and the reverse complement input.
        String text_lc = text.toLowerCase();
        if (!options.isCaseSensitive()) {
            text = text.toLowerCase();
        }
        String text_rc = null;

        String text_rc_lc = null;
        if (!canvas.isProtein) {
            text_rc = Utils.reverseComplement(text);
            text_rc_lc = text_rc.toLowerCase();
        }


        int count = canvas.sequences.length;

        int pos = -1;
        int seq = -1;

        int annotIndex = -1;

        int matchLen = -1;

        boolean forwards = options.isForwards();

        for (int s = 0; s < count; ++s) {
            // Rows at or above the first selected row start one column past the selection start
            // going forwards (one before going backwards) so the current hit is not found again;
            // e.g. with start column 10 on row 2, rows 0 to 2 search from 11 and later rows from
            // 10.
            int matchPos = state.startPosition;
            if (forwards) {
                if (s <= state.firstSequence) {
                    ++matchPos;
                }
                // From-start searches begin at column 0 forwards or at the last column of the
                // longest sequence backwards.
                if (options.isFromStart()) {
                    matchPos = 0;
                }
            } else {
                if (s >= state.firstSequence) {
                    --matchPos;
                }

                if (options.isFromStart()) {
                    matchPos = canvas.maximumSequenceLength - 1;
                }
            }

            String text2 = canvas.sequenceStrings[s];
            String text2_lc = text2.toLowerCase();


            int pos1, pos2;
            if (forwards) {
                // indexOf treats a negative start as 0; the earlier of the direct and
                // reverse-complement hits wins.
                pos1 = text2_lc.indexOf(text_lc, matchPos);
                pos2 = -1;
                if (text_rc != null) {
                    pos2 = text2_lc.indexOf(text_rc_lc, matchPos);

                    if (pos1 < 0 || (pos2 >= 0 && pos2 < pos1)) {
                        pos1 = pos2;
                    }
                }

            } else {
                // Backwards, the later of the two hits wins.
                pos1 = text2_lc.lastIndexOf(text_lc, matchPos);
                pos2 = -1;
                if (text_rc != null) {
                    pos2 = text2_lc.lastIndexOf(text_rc_lc, matchPos);
                    if (pos1 < 0 || (pos2 >= 0 && pos2 > pos1)) {
                        pos1 = pos2;
                    }
                }
            }

            // The query length is the match length unless an annotation hit replaces it.
            int matchLen1 = text.length();

            // search annotations which we can highlight
            int searchAnnotIndex = -1;
            SequenceAnnotation[] annotations = canvas.annotations.getAnnotations(s);

            for (int i = 0; i < annotations.length; ++i) {
                SequenceAnnotation annotation = annotations[i];
                String type = annotation.getType();
                // Annotations are searched only when the preference is on and their type is
                // visible.
                if (canvas.preferences.searchAnnotations && canvas.annotations.isVisibleType(type)) {
                    int p = -1;
                    int l = 0;
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    // Intervals are 1-based and may run in either direction, so each is normalized
                    // and the span taken, e.g. intervals 5–10 and 20–15 give columns 4..19, length
                    // 16.
                    for (SequenceAnnotationInterval in : annotation.getIntervals()) {
                        int from = Math.min(in.getFrom(), in.getTo()) - 1;
                        int to = Math.max(in.getFrom(), in.getTo()) - 1;
                        min = Math.min(min, from);
                        max = Math.max(max, to);
                    }

                    // An annotation counts only if it starts at or beyond the search start in the
                    // search direction; otherwise p stays -1 and it is skipped.
                    if (forwards ? min >= matchPos : min <= matchPos) {
                        p = min;
                        l = max - min + 1;
                    }


                    boolean doesQualifierMatch = false;
                    if (p >= 0) {
                        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                            if (matchesText(qualifier.getName(), options)) {
                                doesQualifierMatch = true;
                            }
                            if (matchesText(qualifier.getValue(), options)) {
                                doesQualifierMatch = true;
                            }

                        }

                        if (matchesText(annotation.getShortDescription(), options)) {
                            doesQualifierMatch = true;
                        }
                        if (matchesText(annotation.getType(), options)) {
                            doesQualifierMatch = true;
                        }

                        // An annotation beats the text hit when it starts no later going forwards,
                        // or no earlier going backwards; ties go to the annotation, and among
                        // annotations with equal starts the later one in the array wins.
                        if (doesQualifierMatch) {
                            if (forwards) {
                                if (pos1 >= 0 && p > pos1) {
                                    continue;
                                }
                            } else {
                                if (pos1 >= 0 && p < pos1) {
                                    continue;
                                }
                            }
                            pos1 = p;
                            matchLen1 = l;
                            searchAnnotIndex = i;
                        }
                    }
                }
            }


            // Across rows the nearest position wins; on equal positions forwards keeps the earlier
            // row and backwards moves to the later row, since rows are scanned in ascending order.
            if (pos1 >= 0) {
                if (seq >= 0) {
                    if (forwards) {
                        if (pos1 < pos || (pos1 == pos && s < seq)) {
                            seq = s;
                        } else {
                            continue;
                        }
                    } else {
                        if (pos1 > pos || (pos1 == pos && s > seq)) {
                            seq = s;
                        } else {
                            continue;
                        }
                    }
                } else {
                    seq = s;
                }
                pos = pos1;
                matchLen = matchLen1;
                annotIndex = searchAnnotIndex;
            }
        }

        if (seq >= 0) {
            // A one-row selection over the hit, carrying the annotation index, which is -1 for a
            // residue hit.
            SequenceCanvasSelectionState newSelection = new SequenceCanvasSelectionState(
                    seq, seq,
                    pos, pos + matchLen - 1,
                    seq, annotIndex
            );

            this.setSelection(newSelection, true, true);
            return true;
        }
        // Nothing found leaves the selection unchanged.
        return false;
    }

    public final SequenceCanvasSelectionState getSelectionState() {
        // Returns a new state object rather than the live field that computeSelection mutates.
        return new SequenceCanvasSelectionState(state);
    }

    public final int getFirstSequence() {
        return state.firstSequence;
    }

    public final int getLastSequence() {
        return state.lastSequence;
    }

    public final int getStartPosition() {
        return state.startPosition;
    }

    public final int getEndPosition() {
        return state.endPosition;
    }

    public final int getHoveredAnnotation(int sequence) {
        // Only the hovered row reports an annotation index; every other row gets -1.
        if (sequence == hoverSequence) {
            return hoverAnnotation;
        }
        return -1;
    }

    public final int getAnnotationIndexOfSequence(int sequence) {
        // Only the row holding the selected annotation reports its index; every other row gets -1.
        if (sequence == state.annotationSequence) {
            return state.annotationIndex;
        }
        return -1;
    }

}
