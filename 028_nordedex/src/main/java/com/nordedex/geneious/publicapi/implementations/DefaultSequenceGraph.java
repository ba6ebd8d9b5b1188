package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Default implementation of {@link SequenceGraph} whose values come from a
 * {@link DefaultSequenceGraphFactories.SequenceAlignmentScorer}.
 */
class DefaultSequenceGraph extends SequenceGraph {
    private DefaultSequenceGraphFactories.GraphProperties properties;
    private DefaultSequenceGraphFactories.SequenceAlignmentScorer scorer;
    private boolean isAlignment;
    private boolean ignoreEndGaps;

    private int workRequiredPerResidue;

    private SequenceCharSequence charSequence;

    /**
     * The number of consecutive positions summed into one cache entry. cache holds the summed
     * scores, and the count arrays hold how many non-null values went into each sum. A count of -1
     * means the entry is not computed yet.
     */
    private int cacheGranularity; 
    private float[] cache = null;
    private int[] cacheCountIntegers = null;
    private byte[] cacheCountBytes = null;

    private CharacterCounts characterCounts = null;
    /**
     * -1 means no cache arrays are allocated.
     */
    private int allocatedLength = -1;

    private int maximumSequenceLength;

    public DefaultSequenceGraph(DefaultSequenceGraphFactories.GraphProperties properties,
                                   DefaultSequenceGraphFactories.SequenceAlignmentScorer scorer, boolean isAlignment) {
        this.properties = properties;
        this.scorer = scorer;
        this.isAlignment = isAlignment;
    }

    /**
     * Called with the selected sequences.
     *
     * @param sequences the selected sequences. If there are multiple entries, then these sequences are aligned.
     * @param nucleotideGraphs graphs of any nucleotides contained by the selected sequences.
     * @param ignoreEndGaps whether end gaps should be ignored.
     */
    @SuppressWarnings({"unchecked"})
    public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
        // One unit of work per sequence at each residue.
        workRequiredPerResidue = sequences.size();

        if (isAlignment) {
            EndGapsManager endGapsManager = getSequencePropertyRetriever().getEndGapsManager();
            characterCounts = new CharacterCounts(endGapsManager,getSequencePropertyRetriever(), null);
            if (endGapsManager.getSequenceCount() > 0) {
                maximumSequenceLength = endGapsManager.getSequence(0).length();
            }
            else {
                maximumSequenceLength = 0;
            }
        }
        else {
            // When this is not an alignment, only the first sequence is scored.
            charSequence = SequenceCharSequence.valueOf(sequences.get(0));
            maximumSequenceLength = charSequence.length();
        }

        this.ignoreEndGaps = ignoreEndGaps;

        // each cache entry covers roughly 100 units of work
        cacheGranularity = 100 / workRequiredPerResidue;
        // Integer division: 1 sequence gives 100 positions per entry and 3 sequences give 33. More
        // than 100 sequences gives 0, which is raised to 1.
        if (cacheGranularity < 1) {
            cacheGranularity = 1;
        }

        // With calculate false this only drops arrays that are too small. Allocation waits until
        // getScore first needs the cache.
        initialiseCache(false);
    }

    public int getApproximateCalculationWorkRequiredPerResidue() {
        return workRequiredPerResidue * 10;
    }

    public void performBackgroundCalculations(ProgressListener progressListener) {

            // set up cache and perform all score calculations
            CharacterCounts counts = isAlignment ? new CharacterCounts(getSequencePropertyRetriever().getEndGapsManager(),getSequencePropertyRetriever(), null) : null;
            // Scores the whole sequence once so every cache entry gets filled. It uses a fresh
            // CharacterCounts instead of the field that drawing uses.
            getScore(0, maximumSequenceLength - 1, counts, progressListener);
    }


    public String getName() {
        return properties.name;
    }

    public String getDescription() {
        return properties.description;
    }

    public Location getDefaultLocation() {
        return properties.location;
    }

    public boolean supportsSlidingWindows() {
        return true;
    }

    private Double getScore(int startIndex, int endIndex) {
        return getScore(startIndex, endIndex, characterCounts, ProgressListener.EMPTY);
    }

    private boolean cacheModified = false;
    private synchronized void initialiseCache(boolean calculate) {
        // Arrays that are too small are discarded. New arrays get 1000 spare entries. For example,
        // length 5000 with granularity 100 needs 51 entries, so 1051 are allocated.
        int reqLength = maximumSequenceLength / cacheGranularity + 1;
        if (reqLength > allocatedLength) {
            cache = null;
            cacheCountIntegers = null;
            cacheCountBytes = null;
            allocatedLength = -1;
        }
        if( cache == null && calculate ) {
            cacheModified = true;
            allocatedLength = reqLength + 1000;

            cache = new float[allocatedLength];
            // A byte count holds at most 127, so larger granularities need int counts. Because a
            // count never exceeds the granularity, a byte count cannot overflow.
            if (cacheGranularity > 127) {
                cacheCountIntegers = new int[allocatedLength];
            }
            else {
                cacheCountBytes = new byte[allocatedLength];
            }
        }
        // New Java arrays start at 0, which would read as computed and empty. Setting
        // cacheModified on allocation makes sure they are filled with -1 first. Later calls refill
        // only after entries have been written.
        if( cache != null && cacheModified ) {
            cacheModified = false;
            if (cacheCountIntegers != null) {
                Arrays.fill(cacheCountIntegers, -1);
            }
            if (cacheCountBytes != null) {
                Arrays.fill(cacheCountBytes, (byte) -1);
            }
        }
    }

    public int getDefaultHeight() {
        return properties.defaultHeight;
    }

    public boolean getDefaultVisibility() {
        return properties.defaultVisibility;
    }

    // returns null if the ProgressListener is canceled or no values were found in the range
    @SuppressWarnings({"StatementWithEmptyBody"})
    private Double getScore(int startIndex, int endIndex, CharacterCounts characterCounts, ProgressListener progressListener) {
        // Indexes are clamped to 0..length-1, so ranges past either end, such as the neighbours
        // asked for by draw, are narrowed instead of rejected.
        if (startIndex<0) startIndex=0;
        if (endIndex<0) endIndex = 0;
        if (startIndex>maximumSequenceLength-1) startIndex=maximumSequenceLength-1;
        if (endIndex>maximumSequenceLength-1) endIndex = maximumSequenceLength-1;

        float score = 0f;
        int count = 0;

        if (cacheGranularity == 1) {
            if( cache == null ) {
                initialiseCache(true);
            }
            for (int i=startIndex; i<=endIndex; i++) {
                int tempCount = cacheCountBytes[i];
                float tempScore = cache[i];
                if (tempCount < 0) {
                    if (progressListener.isCanceled()) return null;
                    tempScore = 0f;
                    tempCount = 0;
                    for (int j=0; j<cacheGranularity; j++) {
                        int pos = i + j;
                        Double val = getValue(pos, characterCounts, endIndex - i);
                        if (val != null) {
                            tempScore += val;
                            tempCount++;
                        }
                    }
                    cache[i] = tempScore;
                    cacheCountBytes[i] = (byte) tempCount;
                    cacheModified = true;
                }
                score += tempScore;
                count += tempCount;
            }
        }
        else {
            // Positions before the first entry boundary, and a tail shorter than a whole entry,
            // are scored one by one. Whole blocks come from the cache. For example, with
            // granularity 100 and range 150..420: 150..199 are scored singly, entries 2 and 3
            // cover 200..399, and 400..420 are scored singly.
            boolean startsWithWholePosition = startIndex % cacheGranularity == 0;
            int firstCacheEntry = startIndex / cacheGranularity;
            int firstWholePosition = (startIndex / cacheGranularity + 1) * cacheGranularity;
            if( !startsWithWholePosition ) {
                firstCacheEntry++;
            }

            for (int position=startIndex; position<=endIndex; position++) {
                if (!startsWithWholePosition || position + cacheGranularity - 1 > endIndex) {
                    if (progressListener.isCanceled()) return null;
                    // remaining limits the look-ahead in getValue. Before the first boundary it
                    // reaches to that boundary, otherwise to the end of the range.
                    Double val = getValue(position, characterCounts, startsWithWholePosition ? endIndex - position : firstWholePosition - position);
                    if (val != null) {
                        score += val;
                        count++;
                    }
                }
                else {
                    if( cache == null ) {
                        initialiseCache(true);
                    }

                    int tempCount;
                    if (cacheCountBytes != null) {
                        tempCount = cacheCountBytes[firstCacheEntry];
                    }
                    else {
                        tempCount = cacheCountIntegers[firstCacheEntry];                        
                    }
                    float tempScore = cache[firstCacheEntry];
                    if (tempCount < 0) {
                        if (progressListener.isCanceled()) return null;

                        tempScore = 0f;
                        tempCount = 0;
                        for (int i=0; i<cacheGranularity; i++) {
                            int pos = position + i;
                            Double val = getValue(pos, characterCounts, endIndex - position);
                            if (val != null) {
                                tempScore += val;
                                tempCount++;
                            }
                        }
                        cache[firstCacheEntry] = tempScore;
                        if (cacheCountIntegers != null) {
                            cacheCountIntegers[firstCacheEntry] = tempCount;
                        }
                        else {
                            cacheCountBytes[firstCacheEntry] = (byte) tempCount;
                        }
                        cacheModified = true;
                    }
                    firstCacheEntry++;
                    score += tempScore;
                    count += tempCount;
                    // Jumps to the last position of the block, so the loop increment lands on the
                    // next block start.
                    position += cacheGranularity - 1;
                }
                if (!startsWithWholePosition) {
                    if (position + 1 >= firstWholePosition) {
                        startsWithWholePosition = true;
                    }
                }
            }
        }
        // Returns null when every position gave null, so draw skips it. Otherwise it returns the
        // mean per-position score.
        if (count == 0) {
            return null;
        }
        return (double) (score/ (float) count);
    }

    // remaining >= 0
    @SuppressWarnings({"unchecked"})
    private Double getValue(int pos, CharacterCounts characterCounts, int remaining) {
        assert remaining >= 0;
        if (characterCounts == null) {
            // For a single sequence, positions before the leading gaps length or at or after the
            // trailing gaps start are end gaps and give no value.
            if (ignoreEndGaps && (pos < charSequence.getLeadingGapsLength() || pos >= charSequence.getTrailingGapsStartIndex())) {
                return null;
            }
            char[] characters = {charSequence.charAt(pos)};
            int[] counts = {1};
            return scorer.getScore(characters, counts);
        }
        else {
            // A column that cannot be selected directly is loaded first. After loading it must be
            // selectable, otherwise IllegalStateException is thrown.
            if (!characterCounts.selectColumn(pos)) {
                if (ignoreEndGaps) {
                    EndGapsManager egm = getSequencePropertyRetriever().getEndGapsManager();
                    int[] potentialSequencesCoveringArray = egm.getPotentialSequencesCoveringArray(pos);
                    // The look-ahead ends at the smaller of pos+1+remaining and the same-coverage
                    // bound. For example, pos 10 with remaining 5 stops at 16 exclusive at most.
                    characterCounts.selectColumnWithLookAhead(pos, Math.min(pos+1+remaining, egm.getSamePotentialSequencesUpperBoundExclusive(pos)), potentialSequencesCoveringArray, null, true, -1);
                    if (!characterCounts.selectColumn(pos)) {
                        throw new IllegalStateException();
                    }
                }
                else {
                    characterCounts.selectEntireColumn(pos);                    
                }
            }
            int uniqueCount = characterCounts.getNumUniqueCharacters();
            // An empty column gives null, so it is not counted in the average.
            if (uniqueCount == 0) {
                return null;
            }
            char[] characters = new char[uniqueCount];
            int[] counts = new int[uniqueCount];
            for (int i = 0; i < uniqueCount; i++) {
                characters[i] = characterCounts.getCharacter(i);
                counts[i] = characterCounts.getCharacterCount(i);
            }
            return scorer.getScore(characters, counts);
        }
    }

    /**
     * Draws the graph
     *
     * @param graphics GeneiousGraphics2D to draw the graph on.
     * @param serviceRepresentationStart first residue index of the range to draw
     * @param serviceRepresentationEnd   last residue index of the range to draw
     * @param xStartInclusive   The x position within the GeneiousGraphics2D to start drawing the graph.
     * @param yStart            The y position within the GeneiousGraphics2D to start drawing the graph.
     * @param xEndInclusive     The x position within the GeneiousGraphics2D to finish drawing the graph.
     * @param yEnd              The y position within the GeneiousGraphics2D to finish drawing the graph.
     * @param zoomLevel         The zoom level of the sequence viewer
     * @param leftPixelMargin   The number of pixels to extend drawing to the left of {@code xStartInclusive}.
     * @param rightPixelMargin  The number of pixels to extend drawing to the right of {@code xEndInclusive}.
     * @param previousResidues  The number of residues before {@code serviceRepresentationStart}.
     * @param upcomingResidues  The number of residues after {@code serviceRepresentationEnd}.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    public void draw(GeneiousGraphics2D graphics, int serviceRepresentationStart, int serviceRepresentationEnd, int xStartInclusive, int yStart,
                     int xEndInclusive, int yEnd, double zoomLevel, int leftPixelMargin, int rightPixelMargin,
                     int previousResidues, int upcomingResidues) {
        Double score = getScore(serviceRepresentationStart, serviceRepresentationEnd);

        // If null the graph should not be drawn.
        if (score == null) return;

        Color c = scorer.getColor(score);

        // Score times the pixel span. For example, score 0.5 over a 40-pixel span gives a
        // 20-pixel-high graph ending at yEnd.
        double graphHeight =  score * (yEnd - yStart);
        graphics.setColor(c);
        if (properties.lineGraph) {
            // A missing neighbour score falls back to this score, which draws a flat segment.
            Double leftScore =  getScore(serviceRepresentationStart - previousResidues,  serviceRepresentationStart-1);
            Double rightScore = getScore(serviceRepresentationEnd + 1, serviceRepresentationEnd + upcomingResidues);

            // next 3 lines store a double representing the fraction of the maximum score, scaled by the viewport height for the current,
            // previous and next residue
            double graphHeightPrev =  (leftScore == null ? score : leftScore) * (yEnd - yStart);
            double graphHeightNext =  (rightScore == null ? score : rightScore) * (yEnd - yStart);

            int y = (int) (yEnd - graphHeight);
            int yPrev = (int) (yEnd - graphHeightPrev);
            int yNext = (int) (yEnd - graphHeightNext);
            int x = (xStartInclusive + xEndInclusive) / 2;
            // The midpoint of the left margin. For example, xStart 100 with margin 10 gives
            // (90+99)/2 = 94.
            int xPrev = (xStartInclusive - leftPixelMargin + xStartInclusive - 1) / 2;
            int xNext = (1 + xEndInclusive + xEndInclusive + rightPixelMargin) / 2;

            graphics.drawLine(xPrev, yPrev, x, y); // left line
            graphics.drawLine(x, y, xNext, yNext); // right line
        } else {
            int y = (int) (yEnd - graphHeight);
            // the "-1" and "+3" values are included so as to draw "to the left" of xStart
            graphics.fillRect(xStartInclusive - 1, y, xEndInclusive - xStartInclusive + 3,
                    yEnd - y + 1);    // 1 is added because yEnd represents the last pixel which we want to display on
            graphics.setColor(Color.BLACK);
            // A one-pixel black line along the top edge of the bar.
            graphics.fillRect(xStartInclusive -1, y, xEndInclusive - xStartInclusive + 3, 1);
        }
    }
}
