/*
 * Holds the row data behind the sequence viewer, where index -1 stands for a consensus that is
 * built on demand from the document factory and rows 0 and up are SequenceCharSequence values.
 * Edits such as insert, delete and replace first stop the background calculations and then swap in
 * a new sequence through setSequence, which clears that row's RNA flag and updates its gap cache.
 * Row lengths, consensusCount and the end-gap manager only change in recalculateStatistics, so
 * callers must call it after edits. Row gap caches exist only in sequence set mode: slot 0 holds
 * the consensus and row r sits at slot r + 1.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.Gettable;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

import unnamed.GapCacheConfig;

public final class AlignmentSequenceData {
    /**
     * Lookup tables filled by the static block at the end. Only chars below 128 can index them,
     * and a larger char throws ArrayIndexOutOfBoundsException.
     */
    private static final char[] UPPERCASE_TABLE = new char[128];
    private static final char[] COMPLEMENT_TABLE = new char[128];
    private SequenceViewerModel viewer;
    //consensi are dynamically calculated.
    private SequenceCharSequence[] sequences;
    /**
     * A null entry means the row's RNA state has not been worked out yet. isRna fills the entry
     * in, and setSequence or setSequences resets it to null.
     */
    private Boolean[] rnaFlags;

    /**
     * Cached row lengths, rewritten only by recalculateStatistics, so they can lag behind
     * sequences right after an edit.
     */
    private int[] lengths = null;

    /**
     * Rebuilt only in sequence set mode, when recalculateStatistics finds every row the same
     * length, and after rows are moved or reordered.
     */
    public EndGapsManagerFast endGapsManager;
    /**
     * The summed internal lengths of rows not included by alignmentOrder, divided by the longest
     * row. For example, rows of internal length 30 and 50 with a longest row of 100 give 0.8. It
     * is 1 when there are no rows or all are empty.
     */
    private double ungappedRatio;

    public SequenceCharSequence[] getSequences() {
        // When the array is larger than the alignment count, only the first count entries are
        // copied out. Otherwise the internal array itself is returned, so writes by the caller
        // change this object.
        int count= viewer.getAlignmentCount();
        if(sequences.length != count) {
            SequenceCharSequence[] copy = new SequenceCharSequence[count];
            System.arraycopy(sequences, 0, copy, 0, count);
            return copy;
        }
        return sequences;
    }

    public SequenceCharSequence getSequence(int index) {
        if(index == -1) {
            // A new consensus is created on each call. Other negative indexes throw.
            return viewer.documentFactory.createConsensus(true);
        }
        return sequences[index];
    }

    /** uses the sequence's cached gaps instead of getRowGapStart() */
    public int getLeadingGapsLength2(int index) {
        if (index == -1) return 0;
        return sequences[index].getLeadingGapsLength();
    }

    public int getTrailingGapsStart(int index) {
        // The consensus is treated as having no trailing gaps, so its trailing gaps start at its
        // full length.
        if(index == -1) return viewer.consensusCount;
        return sequences[index].getTrailingGapsStartIndex();
    }

    /** uses the sequence's cached gaps instead of getRowGapStart() */
    public int getTrailingGapsLength2(int index) {
        if (index == -1) return 0;
        return sequences[index].getTrailingGapsLength();
    }

    public void setSequence(int index, SequenceCharSequence sequence) {
        if (index < 0) {
            // The consensus is derived from the rows, so it cannot be written directly.
            throw new IllegalArgumentException("Can't set consensus residues. sequence index=" + index);
        }
        this.sequences[index] = sequence;
        rnaFlags[index] = null;
        // A changed row can flip the majority vote, so the cached consensus RNA answer is also
        // dropped.
        rnaCacheValid = false;
        if(rowCaches != null) {
            // The cache slot is offset by one because slot 0 belongs to the consensus. Lengths are
            // not touched here.
            rowCaches[index + 1].setSequence(sequences[index]);
        }
    }

    public AlignmentSequenceData(SequenceViewerModel viewer) {
        this.viewer = viewer;
    }

    public void setSequences(SequenceDocument[] documents)
    {
            stopBackgroundCalculations();
            int newLength = documents.length;
            // Arrays are reallocated only when the row count changes. Otherwise the existing row
            // caches are reused and re-initialized below.
            if (sequences == null || sequences.length != documents.length)
            {
                sequences = new SequenceCharSequence[newLength];
                rnaFlags = new Boolean[newLength];
                if (viewer.isSequenceSetMode()) {
                    rowCaches = new RowGapCache[newLength + 1];
                    // Two separate config objects are built: the first is used only for the
                    // consensus cache in slot 0, and the second is shared by every row cache.
                    GapCacheConfig config = new GapCacheConfig(1);
                    GapCacheConfig config1 = new GapCacheConfig(1);
                    for (int i1 = 0; i1 < rowCaches.length; i1++) {
                        rowCaches[i1] = new RowGapCache(i1 == 0 ? config : config1);
                    }
                }
                lengths = new int[newLength];
            }
            rnaCacheValid = false;
            for (int i1 = 0; i1 < sequences.length; i1++)
            {
                CharSequence charSequence = documents[i1].getCharSequence();
                int length = charSequence.length();
                if (i1 == 0 && length < 50000)
                {
                    //alternate upper and lower case in the first sequence
                    StringBuilder tempString = new StringBuilder(length);
                    for(int j=0;j<length;j++)
                    {
                        tempString.append(j % 2 == 0 ? Character.toUpperCase(charSequence.charAt(j)) : Character.toLowerCase(charSequence.charAt(j)));

                    }
                    charSequence = tempString.toString();
                }
                if (i1 == 1 && charSequence.length() < 5000)
                {
                    charSequence = charSequence.toString().toUpperCase();
                }

                sequences[i1] = SequenceCharSequence.valueOf(charSequence);
                int i2 = 1;
                // A final copy of the loop index, so the editability getter keeps this row's
                // index.
                final int index1 = i1;
                if(rowCaches != null) {
                    rowCaches[index1 + 1].initialize(sequences[index1], new Gettable<Boolean>() {
                        @Override
                        public Boolean get() {
                            return viewer.editState.isEditable(index1);
                        }
                    });
                }
                rnaFlags[i1] = null;
            }
            if(rowCaches != null) {
                // The consensus cache is initialized after every row is loaded, so the consensus
                // is built from the new sequences.
                rowCaches[0].initialize(viewer.documentFactory.createConsensus(), new Gettable<Boolean>() {
                    public Boolean get() {
                        return viewer.editState.isEditable(-1);
                    }
                });
            }
            // Passing true makes alignment mode throw if the loaded rows differ in length.
            recalculateStatistics(true);
    }

    private void rebuildEndGaps() {
        if (viewer.isSequenceSetMode()) {
            endGapsManager = new EndGapsManagerFast(sequences, 256, viewer.getAlignmentCount());
        }
    }

    /**
     * Deletes columns i3 through i4 inclusive from rows i1 through i2 inclusive. The end is
     * clamped to the row length, so for a row of length 10 with i3 = 8 and i4 = 12, delete(8, 10)
     * removes two chars. Rows of length i3 or less are skipped.
     */
    public void deleteResidues(int i1, final int i2, final int i3, final int i4)
    {

        stopBackgroundCalculations();
        for (int i5 = i1; i5 <= i2; i5++)
        {
            if (i3 < sequences[i5].length()) {
                setSequence(i5, sequences[i5].delete(i3, Math.min(i4 + 1, sequences[i5].length())));
            }
        }
    }

    /**
     * Aborts the background calculations and restarts them straight away.
     */
    public void stopBackgroundCalculations() {
        abortBackgroundCalculations(true);
    }

    void abortBackgroundCalculations(final boolean restart) {
        long start = Logs.start();
        // Each row cache, the render cache, the status updater and the document factory are
        // stopped first. When restart is true, the same ones are started again in the same order.
        if (rowCaches != null) {
            for(final RowGapCache cache: rowCaches) {
                cache.abortCalculation();
            }
        }

        if (viewer.renderData != null)
        {
            viewer.renderData.clearCache();
        }
        if (viewer.statusUpdater != null)
        {
            viewer.statusUpdater.pause();
        }
        if (viewer.documentFactory != null)
        {
            viewer.documentFactory.getDocuments();
        }
        if (restart) {
            if (rowCaches != null) {
                for(final RowGapCache cache: rowCaches) {
                    cache.restartCalculation();
                }
            }
            if (viewer.renderData != null)
            {
                viewer.renderData.unlock();
            }
            if (viewer.statusUpdater != null)
            {
                viewer.statusUpdater.resume();
            }
            if (viewer.documentFactory != null)
            {
                viewer.documentFactory.restart();
            }
        }
        // Times the whole abort through Logs.
        Logs.duration( start, 50,"abort background calculations");
    }

    /**
     * Inserts a string into each sequence of a range
     *
     * @param i1 first candidate for insertion
     * @param i2 last candidate for insertion
     * @param sequencePos   index where the string will be inserted
     * @param gaps string to be inserted
     */
    public void insertResidues(int i1, int i2, int sequencePos, String gaps) {
        stopBackgroundCalculations();
        for(int seqIndex = i1; seqIndex <= i2; seqIndex++)
        {
            // A position equal to the length appends to the row. A row shorter than sequencePos is
            // left unchanged.
            if (sequencePos <= sequences[seqIndex].length())
            {
                SequenceCharSequence sequence = sequences[seqIndex];
                setSequence(seqIndex, sequence.insert(sequencePos, gaps));
            }
        }
    }

    /**
     * @param sequenceIndex the index of the sequence to insert into
     * @param alignmentPosition the position to insert the char
     * @param c the char to insert
     */
    public void replaceResidue(int sequenceIndex, int alignmentPosition, char c) {
        stopBackgroundCalculations();
        // Positions at or past the row end are ignored without an error.
        if (alignmentPosition >= sequences[sequenceIndex].length())
        {
            return;
        }
        String sequenceString =  "" + c;
        SequenceCharSequence sequence = sequences[sequenceIndex];
        // The replace is done as a one-char delete followed by a one-char insert at the same
        // position.
        setSequence(sequenceIndex, sequence.delete(alignmentPosition, alignmentPosition + 1).insert(alignmentPosition, sequenceString));
    }

    public double getUngappedRatio() {
        return ungappedRatio;
    }

    /**
     * This method updates the grand max sequence length.
     * Whenever a gap is inserted into the underlying set of sequences, this method should be called
     */
    public void recalculateStatistics(boolean check) {
        int grandMax = 0;
        // Only the first getAlignmentCount rows are measured, so lengths entries beyond that count
        // keep their old values.
        int count = viewer.getAlignmentCount();
        long gaps = 0;
        for (int i1 = 0; i1 < count; i1++)
        {
            grandMax = Math.max(sequences[i1].length(), grandMax);
            if(!viewer.alignmentOrder.isIncluded(i1)) {
                gaps += sequences[i1].getInternalCharSequence().length();
            }
        }
        ungappedRatio = grandMax > 0 ? (double)gaps / grandMax : 1;

        if (viewer.isAlignmentMode() && check)
        {
            //check that all sequences have the grandMax length
            for (int i1 = 0; i1 < count; i1++)
            {
                int diff = grandMax - sequences[i1].length();
                if (diff != 0)
                {
                    // In alignment mode with check set, any row shorter than the longest aborts
                    // with the shortfall, for example 3 when a row is 97 long and the longest is
                    // 100.
                    throw new RuntimeException("sequences in an alignment should all be the same length (difference: " + diff + ")");
                }
            }
        }

        boolean areAllSequencesAlignedToEachOther = true;
        for (int i2 = 0; i2 < count; i2++)
        {
            lengths[i2] = sequences[i2].length();
            if (lengths[i2] != grandMax)
            {
                areAllSequencesAlignedToEachOther = false;
            }
        }
        // The consensus length follows the longest row.
        viewer.consensusCount = grandMax;

        if (areAllSequencesAlignedToEachOther)
        {
            rebuildEndGaps();
        }
    }

    /**
     * The length minus the row gap start at the end of the row.
     * -1 if that is not known yet
     */
    public int getUnalignedSpan(int i1, SimpleListener listener)
    {
        int rowGapStart = getRowGapStart(i1, getLength(i1), listener);
        if (rowGapStart == -1)
        {
            return -1;
        }
        else
        {
            return (getLength(i1) - rowGapStart);
        }
    }

    /**
     * if i1 == -1, then it will return the consensus length
     */
    public int getLength(int i1)
    {
        if(i1 < 0) return viewer.consensusCount;
        return lengths[i1];
    }

    public void moveSequences(int firstSequenceIndex, int count, int destinationIndex) {
        // All parallel arrays are moved with the same arguments so that each row's sequence, RNA
        // flag and length stay together.
        ArrayUtilities.move(sequences, firstSequenceIndex, count, destinationIndex);
        if(rowCaches != null) {
            ArrayUtilities.move(rowCaches, firstSequenceIndex + 1, count + 1, destinationIndex);
            // The moved caches still hold getters that point at their old row indexes, so the
            // getters are rebuilt.
            updateRowCaches();
        }
        ArrayUtilities.move(rnaFlags, firstSequenceIndex, count, destinationIndex);
        ArrayUtilities.move(lengths, firstSequenceIndex, count, destinationIndex);
        rebuildEndGaps();
    }

    /**
     * Applies the permutation abc to every parallel array so that row data stays together, then
     * rebinds the cache getters and rebuilds the end gaps.
     */
    public void reorderSequences(final int[] abc) {
        ArrayUtilities.reorder(sequences, abc);
        if(rowCaches != null) {
            ArrayUtilities.reorder(rowCaches, abc, 1);
            updateRowCaches();
        }
        ArrayUtilities.reorder(rnaFlags, abc);
        ArrayUtilities.reorder(lengths, abc);
        rebuildEndGaps();
    }

    /**
     * Each getter captures a fixed row index, so new getters are installed whenever rows change
     * position.
     */
    private void updateRowCaches() {
        for(int i =0; i < sequences.length; i++) {
            final int index1 = i;
            rowCaches[index1 + 1].setEditableGetter(new Gettable<Boolean>() {
                @Override
                public Boolean get() {
                    return viewer.editState.isEditable(index1);
                }
            });
        }
    }

    /**
     * UNKNOWN is returned while a row cache is still calculating and a listener is waiting for the
     * result.
     */
    public enum Gaps {
        /** No Gaps */
        NONE,
        /** Some Gaps */
        SOME,
        /** All Gaps */
        ALL,
        /** Don't Know */
        UNKNOWN;
        public boolean isAllGaps() {
            return this == ALL;
        }
        public boolean isNoGaps() {
            return this == NONE;
        }
        public boolean isSomeGaps() {
            return this == SOME;
        }
        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }

    /**
     * @param i1 id number of the row
     * @param i2 first position in the range
     * @param i3 last position in the range
     * @param listener SimpleListener to be notified when a calculation finishes
     * @return AllGaps, NoGaps or SomeGaps.  Unknown if the state is still being calculated
     */
    public Gaps getGapState(int i1, int i2, int i3, SimpleListener listener) {
        // Outside sequence set mode there are no row caches, and every range reports NONE.
        if(!viewer.isSequenceSetMode()) return Gaps.NONE;
        Gaps result = rowCaches[i1 + 1].getGapState(i2, i3, listener);
        if(result == Gaps.UNKNOWN && listener == null) {
            // No listener to wait for, so scan the range directly
            CharSequence sequence = getCharSequence2(i1);
            boolean found0 = false;
            boolean foundNon0 = false;
            // Stops as soon as both a gap and a non-gap have been seen. For example, "AC--" over
            // 0..3 returns SOME at the first '-'. The range must not be empty, or the assert
            // fails.
            for(int z = i2; z <= i3; z++) {
                char c = sequence.charAt(z);
                if(c == '-') {
                    if(foundNon0) return Gaps.SOME;
                    found0 = true;
                } else {
                    if(found0) return Gaps.SOME;
                    foundNon0 = true;
                }
            }
            if(found0) return Gaps.ALL;
            assert foundNon0;
            return Gaps.NONE;
        }
        return result;
    }

    public boolean isRangeAllGaps(int i1, int i2, int i3) {
        // A null listener forces the direct scan instead of UNKNOWN, so the caller always gets a
        // definite answer.
        return getGapState(i1, i2, i3, null) == Gaps.ALL;
    }

    public boolean isGapAt(int i1, int i2) {
        i2 = wrapPosition(i1, i2);
        // Positions that are still outside the row after wrapping count as no gap rather than
        // throwing.
        if(i2 < 0 || i2 >= getLength(i1)) return false;
        return charAt2(i1, i2) == '-';
    }

    public boolean isRangeNoGaps(int i1, int i2, int i3) {
        return getGapState(i1, i2, i3, null) == Gaps.NONE;
    }

    public CharSequence getCharSequence2(int exposedIndex) {
        if (exposedIndex == -1) {
            return viewer.documentFactory.createConsensus();
        } else {
            return sequences[exposedIndex];
        }
    }

    /**
     * Holds the majority vote for the consensus. It is cleared whenever any row changes.
     */
    private boolean rnaCacheValid = false;
    private boolean consensusRna = false;

    /**
     * whether the sequence is predominantly RNA.
     * For the consensus (-1), whether more than half of the sequences are
     */
    public boolean isRna(int exposedIndex) {
        if (viewer.isAminoAcid()) return false;
        if (exposedIndex == -1) {
            if(!rnaCacheValid) {
                int total = 0;
                int count = viewer.getAlignmentCount();
                for(int z = 0; z < count; z++) {
                    if(isRna(z)) total++;
                }
                // A strict majority is needed: 4 rows need 3 RNA rows, and 2 of 4 gives false.
                consensusRna = total > (count/2);
                rnaCacheValid = true;
            }
            return consensusRna;
        } else {
            if (rnaFlags[exposedIndex] == null)
            {
                CharSequence sequence = getCharSequence2(exposedIndex);
                // The check is run once per row and cached in rnaFlags until that row changes.
                boolean isRna = SequenceUtilities.isPredominantlyRna(sequence, 100);
                rnaFlags[exposedIndex] = isRna;
            }
            return rnaFlags[exposedIndex];
        }
    }

    
    public char charAt2(int index, int alignmentPos) {
        // Editable rows wrap out-of-range positions. For the consensus, a fresh consensus is built
        // on every call.
        alignmentPos = wrapPosition(index, alignmentPos);
        if(index == -1) {
            return viewer.documentFactory.createConsensus().charAt(alignmentPos);
        } else {
            return sequences[index].charAt(alignmentPos);
        }
    }

    public char getUpperCharAt(int seqIndex, int alignmentPos) {
        // The char must be below 128, or the table lookup throws.
        return UPPERCASE_TABLE[charAt2(seqIndex, alignmentPos)];
    }

    public char getNucleotideChar(int index, char raw) {
        char c = getComplement(raw);
        // On RNA rows, a complement of 'T' is shown as 'U'. Any other result is left as is.
        if(c == 'T' && isRna(index)) c = 'U';
        return c;
    }

    public char getComplement(char nucleotide) {
        return COMPLEMENT_TABLE[nucleotide];
    }
    

    public void refreshAll() {
        // Only the consensus cache in slot 0 is restarted, and it is stopped while the status
        // updater is paused.
        viewer.statusUpdater.pause();
        if(rowCaches != null) {
            rowCaches[0].abortCalculation();
        }
        viewer.statusUpdater.resume();
        if(rowCaches != null) {
            rowCaches[0].restartCalculation();
        }
        viewer.undoManager.updateRevisions();
        viewer.statusUpdater.refresh();
    }

    //returns -1 while it is not known yet
    private int getRowGapStart(int i1, int alignmentPosition, SimpleListener listener)
    {
        // Outside sequence set mode the gap start is taken as 0, so aligned positions equal raw
        // positions.
        if(!viewer.isSequenceSetMode()) return 0;
        return rowCaches[i1 + 1].getGapStart(alignmentPosition, listener);
    }

    public MaybeBoolean isResidueGap(int i1, int i2, SimpleListener simpleListener)
    {
        // A SequenceCharSequence has its end gaps cached
        CharSequence sequence = getCharSequence2(i1);
        // Rows stored in sequences take this branch and use their cached end gaps. For example,
        // with 3 leading gaps and trailing gaps starting at 95, position 2 gives True, 50 gives
        // False and 96 gives True.
        if (sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequence1 = (SequenceCharSequence)sequence;
            return MaybeBoolean.valueOf(i2 < sequence1.getLeadingGapsLength() || i2 >= sequence1.getTrailingGapsStartIndex());
        }
            

        // Otherwise it is an end gap if it is a gap at the row gap start,
        // or the last position is a gap with the same aligned start
        char residue = charAt2(i1, i2);
        if(residue != '-') return MaybeBoolean.False;

        int rowGapStart = getRowGapStart(i1, i2, simpleListener);
        // Maybe means a row cache result is still pending and the listener will be told when it
        // arrives.
        if(rowGapStart == -1) return MaybeBoolean.Maybe;
        if(rowGapStart == i2) return MaybeBoolean.True;
        int startPos = getAlignedStart(i1, i2, simpleListener);
        if(startPos == Integer.MIN_VALUE) return MaybeBoolean.Maybe;
        int end = getLength(i1) - 1;
        int endPos = getAlignedStart(i1, end, simpleListener);
        if(endPos == Integer.MIN_VALUE) return MaybeBoolean.Maybe;
        // A gap at this position is an end gap only if the row's last position is also a gap with
        // the same aligned start.
        if(charAt2(i1, end) != '-') return MaybeBoolean.False;
        if(startPos == endPos) return MaybeBoolean.True;
        return MaybeBoolean.False;
    }

    /**
     * Returns the position minus the row gap start at that position,
     * or Integer.MIN_VALUE if that is not known yet
     * @param i1 index of the sequence to look in
     * @param keepExtraGapsSeaworthy index of the position to inspect
     * @param listener SimpleListener to be notified when a calculation finishes
     */
    public int getAlignedStart(int i1, int keepExtraGapsSeaworthy, SimpleListener listener)
    {
        if(!viewer.isSequenceSetMode()) return keepExtraGapsSeaworthy;
        int rowGapStartPos = getRowGapStart(i1, keepExtraGapsSeaworthy, listener);
        // A negative result from the cache means it is still calculating. For example, position 40
        // with a gap start of 10 gives 30.
        if(rowGapStartPos < 0) return Integer.MIN_VALUE;
        return keepExtraGapsSeaworthy - rowGapStartPos;
    }

    /**
     * allows selection of -1 columns, handles wrapping circular sequences
     */
    private int wrapPosition(int i1, int i2)
    {
        // Only editable rows wrap. With length 10, -1 becomes 9 and 23 becomes 3. Zero-length rows
        // and non-editable rows keep the position unchanged.
        if (viewer.isEditable(i1))
        {
            int length = getLength(i1);
            while (length > 0 && i2 < 0)
            {
                i2 += length;
            }
            while (length > 0 && i2 >= length)
            {
                i2 -= length;
            }
        }
        return i2;
    }

    /**
     * returns Integer.MIN_VALUE if the count is not known yet
     */
    public int countResidues(int i1, int i2, int i3, SimpleListener listener)
    {
        // A range ending just before it starts is empty and counts as 0.
        if (i3 == (i2 - 1))
        {
            return 0;
        }
        i2 = wrapPosition(i1, i2);
        int j3 = wrapPosition(i1, i3);
        int rtnVal = 0;
        // A start left negative after wrapping adds its distance before the row to the count.
        if (i2 < 0)
        {
            rtnVal = -i2;
            i2 = 0;
        }
        int rowGapStart1 = getAlignedStart(i1, i2, listener);
        int rowGapStart2 = getAlignedStart(i1, j3, listener);
        if (rowGapStart1 == Integer.MIN_VALUE || rowGapStart2 == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (isGapAt(i1, j3)) {
            // A gap at the end is not a residue, so it is left out of the inclusive count.
            rowGapStart2--;
        }
        // For example, aligned starts of 5 and 12 give 8. A negative count means the range wrapped
        // past the row end, so the row's unaligned span is added back.
        int count = (rowGapStart2 - rowGapStart1 + 1);
        if (count < 0)
        {
            int span = getUnalignedSpan(i1, listener);
            if (span == -1) return Integer.MIN_VALUE;
            count += span;
        }
        return count + rtnVal;
    }

    public int getRawIndex(int i1, int i2, SimpleListener listener) {
        // Without caches, raw and aligned positions are the same.
        if(rowCaches == null) return i2;
        return rowCaches[i1 + 1].getRawIndex(i2, listener);
    }

    public int getRowEnd(int i1, int i2, SimpleListener listener) {
        if(rowCaches == null) return getLength(i1);
        return rowCaches[i1 + 1].getRowEnd(i2, listener);
    }

    public int getRowLength(int rawIndex, SimpleListener listener) {
        if(!viewer.isSequenceSetMode()) return lengths[rawIndex];
        return rowCaches[rawIndex + 1].getRowLength(listener);
    }

    /**
     * True while any cache, including the consensus cache, is still calculating.
     */
    public boolean hasPendingRows() {
        if(rowCaches == null) return false;
        for(RowGapCache cache: rowCaches) {
            if(cache.isCalculating()) return true;
        }
        return false;
    }

    public int getLengthIfEnabled(int i) {
        // -1 marks a row that is not editable.
        return viewer.isEditable(i) ? getLength(i) : -1;
    }

    static {
        for(char z = 0; z < 128; z++) {
            UPPERCASE_TABLE[z] = Character.toUpperCase(z);
            // By default a char's complement is its uppercase form. Chars that jebl recognises as
            // nucleotides are replaced by the first char of their complementary state's code.
            COMPLEMENT_TABLE[z] = UPPERCASE_TABLE[z];
            NucleotideState n = Nucleotides.getState(z);
            if(n == null) continue;
            COMPLEMENT_TABLE[z] = Nucleotides.getComplementaryState(n).getCode().charAt(0);
        }
    }

    /**
     * Null unless setSequences ran in sequence set mode. Slot 0 is the consensus and row r is at r
     * + 1.
     */
    private RowGapCache[] rowCaches;
}
