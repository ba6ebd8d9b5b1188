package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a continuous interval in an annotation
 */

public final class SequenceAnnotationInterval {


    /* The minimum index of the interval. */
    private final int minIndex;
    /* The maximum index of the interval. */
    private final int maxIndex;
    /** The direction for the interval. */
    private final Direction direction;


    /** True if the interval has been truncated at the minimum index. */
    private final boolean truncatedAtMinimumIndex;

    /** True if the interval has been truncated at the maximum index. */
    private final boolean truncatedAtMaximumIndex;


    /**
     * The amounts the min and max intervals should be adjusted when the gaps in the sequence are removed or restored.
     * These are only relevant if the min or max interval is in a gap.
     * For example if the start of the interval was in a gap, setting this to four would cause the interval to start
     * at the same base before and after the gap was removed by setting the gap size to four and allowing the interval start
     * to be moved to the left end of the gap when it was removed.
     */
    private final int minAdjustmentWhenRestoringGaps;

    /*
     * See {@link #minAdjustmentWhenRestoringGaps}
     */
    private final int maxAdjustmentWhenRestoringGaps;
    /** True if the start of the interval was truncated when previously restoring gaps. */
    private final boolean truncatedAtMinimumIndexWhenRestoringGaps;
    /** True if the end of the interval was truncated when previously restoring gaps. */
    private final boolean truncatedAtMaximumIndexWhenRestoringGaps;

    /**
     * Creates an interval based on a string.
     *
     *
     * @param s The string encoding of the interval. 
     * @throws NumberFormatException If the string is in an unknown format.
     */
    public SequenceAnnotationInterval(String s) throws NumberFormatException {
        int minRestore = 0;
        int maxRestore = 0;
        boolean startTruncatedRestore = false;
        boolean endTruncatedRestore = false;

        // An optional " (...)" suffix, written by toString with formatNicely false, holds the
        // gap-restore data as "[...]minAdj arrow maxAdj[...]", e.g. "1 -> 10 (2 -> -3)". It is cut
        // off before the interval itself is parsed. Only the first ')' counts.
        int bracketIndex = s.indexOf(" (");
        int endBracketIndex = s.indexOf(')');
        Direction restoredDirection = Direction.none;
        if(bracketIndex >= 0 && endBracketIndex > bracketIndex) {
            String gapAdjustmentInfo = s.substring(bracketIndex + 2, endBracketIndex);
            s = s.substring(0, bracketIndex);

            // Dots at either end of the suffix set the restore-time truncation flags. They are
            // stripped before the spaces are located.
            if (gapAdjustmentInfo.startsWith("...")) {
                startTruncatedRestore = true;
                gapAdjustmentInfo = gapAdjustmentInfo.substring(3);
            }

            if (gapAdjustmentInfo.endsWith("...")) {
                endTruncatedRestore = true;
                gapAdjustmentInfo = gapAdjustmentInfo.substring(0, gapAdjustmentInfo.length() - 3);
            }

            int firstSpaceIndex = gapAdjustmentInfo.indexOf(' ');
            int secondSpaceIndex = gapAdjustmentInfo.indexOf(' ', firstSpaceIndex + 1);
            // Both spaces are needed: minAdj comes before the first, the arrow between them, and
            // maxAdj after the second. Otherwise the adjustments stay zero, though any dot flags
            // already read still apply.
            if(firstSpaceIndex > 0 && secondSpaceIndex > 0) {
                //noinspection EmptyCatchBlock
                try {
                    // A parse failure is swallowed. A value parsed before the failure remains, and
                    // the rest stay at zero or none.
                    minRestore = Integer.parseInt(gapAdjustmentInfo.substring(0, firstSpaceIndex));
                    maxRestore = Integer.parseInt(gapAdjustmentInfo.substring(secondSpaceIndex + 1));
                    restoredDirection = Direction.fromArrowString(gapAdjustmentInfo.substring(firstSpaceIndex + 1, secondSpaceIndex));
                } catch(NumberFormatException e) {}
            }
        }

        minAdjustmentWhenRestoringGaps = minRestore;
        maxAdjustmentWhenRestoringGaps = maxRestore;
        truncatedAtMinimumIndexWhenRestoringGaps = startTruncatedRestore;
        truncatedAtMaximumIndexWhenRestoringGaps = endTruncatedRestore;

        // In this form the first number is the maximum index and the second is the minimum,
        // matching toString. "Between 4 and 5" gives minIndex 5 and maxIndex 4. "Between " is 8
        // characters long and " and " is 5. Direction comes only from the gap suffix, so it is
        // none when there is no suffix. Truncation is never read here.
        if(s.startsWith("Between ") && s.contains(" and ")) {
            int andIndex = s.indexOf(" and ");
            String min = s.substring(8, andIndex);
            min = StringUtilities.delete(min, ',');

            String max = s.substring(andIndex+5);
            max = StringUtilities.delete(max, ',');

            minIndex = Integer.parseInt(max);
            maxIndex = Integer.parseInt(min);
            direction = restoredDirection;
            truncatedAtMinimumIndex = false;
            truncatedAtMaximumIndex = false;
        }else {

            // Dots must be stripped before matching, because INTERVAL_PATTERN allows only digits,
            // commas and an optional minus around the arrow.
            truncatedAtMinimumIndex = s.startsWith("...");
            if (truncatedAtMinimumIndex) {
                s = s.substring(3);
            }
            truncatedAtMaximumIndex = s.endsWith("...");
            if (truncatedAtMaximumIndex) {
                s = s.substring(0, s.length() - 3);
            }
            Matcher matcher = INTERVAL_PATTERN.matcher(s);
            if (!matcher.matches()) {
                throw new NumberFormatException("Illegal format in " + s);
            }
            String min = matcher.group(1);
            min = StringUtilities.delete(min, ',');

            String max = matcher.group(3);
            max = StringUtilities.delete(max, ',');

            int rStart = Integer.parseInt(min);
            int rEnd = Integer.parseInt(max);
            Direction d = Direction.fromArrowString(matcher.group(2));
            // The pattern also admits arrows that no Direction has, such as "" or "<>".
            // fromArrowString maps these to null.
            if (d == null) {
                throw new NumberFormatException("Illegal direction: '" + matcher.group(2) + "' in " + s);
            }

            // Swap so that start is always less than end
            if (rStart > rEnd) {
                // A right-to-left interval written nicely as "10 -> 3" becomes min 3, max 10,
                // rightToLeft, the same as parsing "3 <- 10".
                int t = rStart;
                rStart = rEnd;
                rEnd = t;
                d = d.reverse();
            }
            direction = d;
            minIndex = rStart;
            maxIndex = rEnd;
            assert minIndex <= maxIndex;
        }
    }

    /**
     * Creates an annotation interval from an Iterable int.
     *
     * @param interval the interval to convert
     */
    public SequenceAnnotationInterval(Interval interval) {
        // The min shifts up by one and the exclusive max is used as is, so getMin 0 and
        // getMaxExclusive 5 give indices 1 to 5. A from beyond the exclusive to gives rightToLeft;
        // anything else gives leftToRight.
        this(interval.getMin() + 1, interval.getMaxExclusive(), interval.getFrom() > interval.getToExclusive() ? Direction.rightToLeft : Direction.leftToRight);
    }

    /**
     * @return this interval as an Iterable int
     */
    public Interval asInterval() {
        // For min 1, max 5 this passes (4, -1) when rightToLeft and (0, 5) otherwise. Every
        // direction other than rightToLeft takes the second form.
        return getDirection() == Direction.rightToLeft ? new Interval(getFrom() - 1, getTo() - 2) : new Interval(getFrom() - 1, getTo());
    }

    /**
     * Creates an interval between start and end, with the direction guessed from their order.
     *
     * @param start start index
     * @param end end index
     */
    public SequenceAnnotationInterval(int start , int end) {
        // Equal start and end give a one-residue interval with direction none.
        this(Math.min(start, end), Math.max(start, end), guessDirection(start, end));
    }

    /**
     * Creates an interval between start and end with the given direction
     * @param start start index
     * @param end end index
     * @param direction direction
     */
    public SequenceAnnotationInterval(int start,
                                      int end,
                                      Direction direction) {
        this(start, end, direction, false, false);
    }

    /**
     * Constructor called to change the start of an end of an annotation
     *
     * @param minIndex The minimum index of the interval.
     * @param maxIndex The maximum index of the interval.
     * @param direction The direction for the interval.
     * @param isTruncatedAtMinimumIndex True if the interval has been truncated at the minimum index.
     * @param isTruncatedAtMaximumIndex True if the interval has been truncated at the maximum index.
     */
    public SequenceAnnotationInterval(
            int minIndex,
            int maxIndex,
            Direction direction,
            boolean isTruncatedAtMinimumIndex,
            boolean isTruncatedAtMaximumIndex) {
        this(minIndex, maxIndex, direction, isTruncatedAtMinimumIndex, isTruncatedAtMaximumIndex, 0, false, 0, false);
    }

    /**
     * Create an interval. 
     *
     * @param minIndex The minimum index of the interval.
     * @param maxIndex The maximum index of the interval.
     * @param direction The direction for the interval.
     * @param isTruncatedAtMinimumIndex True if the interval has been truncated at the minimum index.
     * @param isTruncatedAtMaximumIndex True if the interval has been truncated at the maximum index.
     * @param minAdjustmentWhenRestoringGaps - See {@link #minAdjustmentWhenRestoringGaps}
     * @param truncatedAtMinimumIndexWhenRestoringGaps If the interval would normally have been truncated at the start
     * when the gap adjustment was applied.
     * @param maxAdjustmentWhenRestoringGaps - See {@link #minAdjustmentWhenRestoringGaps}
     * @param truncatedAtMaximumIndexWhenRestoringGaps If the interval would normally have been truncated at the end
     * when the gap adjustment was applied.
     */
    SequenceAnnotationInterval(int minIndex, int maxIndex, Direction direction,
                               boolean isTruncatedAtMinimumIndex, boolean isTruncatedAtMaximumIndex,
                               int minAdjustmentWhenRestoringGaps, boolean truncatedAtMinimumIndexWhenRestoringGaps,
                               int maxAdjustmentWhenRestoringGaps, boolean truncatedAtMaximumIndexWhenRestoringGaps) {
        // min = max + 1 is allowed for a between-bases marker: min 5, max 4 passes, but min 6, max
        // 4 throws.
        if(minIndex - 1 > maxIndex) {
            throw new IllegalArgumentException(minIndex + " -1 > " + maxIndex);
        }

        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.direction = direction;
        this.truncatedAtMinimumIndex = isTruncatedAtMinimumIndex;
        this.truncatedAtMaximumIndex = isTruncatedAtMaximumIndex;
        if(direction == null) {
            throw new NullPointerException("Direction must not be null for SequenceAnnotationInterval [" + minIndex + "," + maxIndex + "]");
        }

        this.minAdjustmentWhenRestoringGaps = minAdjustmentWhenRestoringGaps;
        this.truncatedAtMinimumIndexWhenRestoringGaps = truncatedAtMinimumIndexWhenRestoringGaps;
        this.maxAdjustmentWhenRestoringGaps = maxAdjustmentWhenRestoringGaps;
        this.truncatedAtMaximumIndexWhenRestoringGaps = truncatedAtMaximumIndexWhenRestoringGaps;
    }


    /** See {@link #minAdjustmentWhenRestoringGaps} */
    int getMinAdjustmentWhenRestoringGaps() {
        return minAdjustmentWhenRestoringGaps;
    }

    /** See {@link #minAdjustmentWhenRestoringGaps} */
    int getMaxAdjustmentWhenRestoringGaps() {
        return maxAdjustmentWhenRestoringGaps;
    }

    /** See {@link #minAdjustmentWhenRestoringGaps} */
    boolean isTruncatedAtMinimumIndexWhenRestoringGaps() {
        return truncatedAtMinimumIndexWhenRestoringGaps;
    }

    /** See {@link #minAdjustmentWhenRestoringGaps} */
    boolean isTruncatedAtMaximumIndexWhenRestoringGaps() {
        return truncatedAtMaximumIndexWhenRestoringGaps;
    }

    /** Copy constructor. */
    public SequenceAnnotationInterval(SequenceAnnotationInterval other) {
        this(other.minIndex, other.maxIndex, other.direction, other.truncatedAtMinimumIndex, other.truncatedAtMaximumIndex,
             other.minAdjustmentWhenRestoringGaps, other.truncatedAtMinimumIndexWhenRestoringGaps,
             other.maxAdjustmentWhenRestoringGaps, other.truncatedAtMaximumIndexWhenRestoringGaps);
    }

    /**
     * The parameters are start and end as given, not yet ordered.
     */
    private static Direction guessDirection(int min, int max) {
        if(min < max) {
            return Direction.leftToRight;
        } else if(min > max) {
            return Direction.rightToLeft;
        }
        return Direction.none;
    }

    /**
     * @return A new interval with the direction reversed
     */
    public SequenceAnnotationInterval reverse() {
        // Only the direction changes. Truncation flags stay with the min and max ends, and the
        // gap-restore data is kept.
        return new SequenceAnnotationInterval(minIndex, maxIndex, direction.reverse(), truncatedAtMinimumIndex,
                truncatedAtMaximumIndex, minAdjustmentWhenRestoringGaps, truncatedAtMinimumIndexWhenRestoringGaps,
                maxAdjustmentWhenRestoringGaps, truncatedAtMaximumIndexWhenRestoringGaps);
    }

    /**
     * The start index of this interval.
     * @return If {@link #getDirection()} is {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction#rightToLeft}
     * then returns {@link #getMaximumIndex()} otherwise {@link #getMinimumIndex()}
     */
    public int getFrom() {
        // Only rightToLeft starts at the maximum; none and bothWays start at the minimum.
        return direction.equals(Direction.rightToLeft) ? maxIndex : minIndex;
    }

    /**
     * The end index of this interval.
     * @return If {@link #getDirection()} is {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction#rightToLeft}
     * then returns {@link #getMinimumIndex()} otherwise {@link #getMaximumIndex()}
     */
    public int getTo() {
        return direction.equals(Direction.rightToLeft) ? minIndex : maxIndex;
    }

    /**
     * @return The minimum index (inclusive) of this interval.
     */
    public int getMinimumIndex() {
        return minIndex;
    }

    /**
     * @return The maximum index (inclusive) of this interval.
     */
    public int getMaximumIndex() {
        return maxIndex;
    }

    /**
     * @return The read direction for this interval. This is used for the character 'arrows' in an interval when it is displayed.
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * @return True if the interval has been truncated at the minimum index.
     */
    public boolean isTruncatedAtMinimumIndex() {
        return truncatedAtMinimumIndex;
    }

    /**
     * @return True if the interval has been truncated at the maximum index.
     */
    public boolean isTruncatedAtMaximumIndex() {
        return truncatedAtMaximumIndex;
    }

    /**
     * @param index an index value in this interval
     * @return true if this interval contains the given index
     */
    public boolean contains(int index) {
        // Both ends are inclusive. A between-bases marker contains no index, since its min exceeds
        // its max.
        return minIndex <= index && index <= maxIndex;
    }

    /**
     * @param anotherInterval interval to check overlap with
     * @return true if this interval intersects with otherInterval
     */
    public boolean intersectsWith(SequenceAnnotationInterval anotherInterval) {
        return intersectsWith(anotherInterval.getMinimumIndex(), anotherInterval.getMaximumIndex());
    }
    /**
     * @param anotherInterval interval to check overlap with
     * @param circularSequenceLength the length of sequences the annotation intervals are attached too
     * @return true if this interval intersects with otherInterval
     */
    public boolean intersectsWithInCircularSequence(SequenceAnnotationInterval anotherInterval, int circularSequenceLength) {
        return intersectsWithInCircularSequence(anotherInterval.getMinimumIndex(), anotherInterval.getMaximumIndex(), circularSequenceLength);
    }

    /**
     * @param minimumIndexOfOtherInterval minimum index of other interval to check overlap with
     * @param maximumIndexOfOtherIntervalInclusive maximum index of other interval to check overlap with
     * @return true if this interval intersects with the otherInterval indices
     */
    public boolean intersectsWith(int minimumIndexOfOtherInterval, int maximumIndexOfOtherIntervalInclusive) {
        return minimumIndexOfOtherInterval <= getMaximumIndex() &&
                getMinimumIndex() <= maximumIndexOfOtherIntervalInclusive;
    }

    /**
     * @param minimumIndexOfOtherInterval minimum index of other interval to check overlap with
     * @param maximumIndexOfOtherIntervalInclusive maximum index of other interval to check overlap with
     * @param circularSequenceLength the length of sequences the annotation intervals are attached too.
     * @return true if this interval intersects with the otherInterval indices
     */
    public boolean intersectsWithInCircularSequence(int minimumIndexOfOtherInterval, int maximumIndexOfOtherIntervalInclusive, int circularSequenceLength) {
        if(intersectsWith(minimumIndexOfOtherInterval, maximumIndexOfOtherIntervalInclusive)) {
            return true;
        }

        // Sequences get defined on the positive interval so this should be enough to simulate all circularity (going around 3 times in either direction)
        for(int i = -3 ; i <= 3 ; i++)  {
            // This shifts the other interval by i whole lengths. With length 100, this 2..4 and
            // other 102..103 meet at i = -1. Intervals more than three lengths away are not found.
            if(minimumIndexOfOtherInterval + (i * circularSequenceLength) <= getMaximumIndex() && getMinimumIndex() <= maximumIndexOfOtherIntervalInclusive + (i*circularSequenceLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if this interval indicates a between-bases marker, rather than covering a base or a set of bases.
     */
    public boolean isBetweenBases() {
        // A marker with min 5, max 4 lies between residues 4 and 5.
        return getMaximumIndex() == getMinimumIndex() - 1;
    }

    /**
     * @return The number of residues covered by this interval (max - min + 1).
     */
    public int getLength() {
        // This gives 0 for a between-bases marker.
        return 1 + (maxIndex - minIndex);
    }

    /** @deprecated Use {@link #merge(java.util.List,boolean)} */
    @Deprecated
    public static List<SequenceAnnotationInterval> merge( List<SequenceAnnotationInterval> intervals){
        return merge(intervals, true);
    }

    /**
     * Merges any intervals which overlap or are contiguous into one interval which spans the otherInterval merged one.
     * Does not modify the collection passed in.
     *
     * @param _intervals the intervals to merge
     * @param mergeIntervalsWithDiffrentDirections Whether or not to merge intervals which have different directions.
     * If two intervals with different directions are merged, the direction declared first in {@link Direction} is kept.
     * @return A list containing merged intervals. If there were no intervals to merge the same set of intervals
     * will be returned (but not necessarily the same instance of collection)
     */
    public static List<SequenceAnnotationInterval> merge( List<SequenceAnnotationInterval> _intervals, boolean mergeIntervalsWithDiffrentDirections){
        // Empty input gives an immutable empty list, and a single interval gives a mutable copy.
        // Two or more give an unmodifiable list.
        if(_intervals.isEmpty()) {
            return Collections.emptyList();
        }
        if(_intervals.size() == 1) {
            return new ArrayList<SequenceAnnotationInterval>(_intervals); //copy
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(_intervals);
        // Sorting a copy leaves the caller's list untouched. Collections.sort is stable, so
        // intervals with an equal minimum keep their input order.
        Collections.sort(intervals, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval i1, SequenceAnnotationInterval i2) {
                return i1.getMinimumIndex() - i2.getMinimumIndex();
            }
        });
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>();
        SequenceAnnotationInterval prev = intervals.get(0);

        for(SequenceAnnotationInterval curr : intervals.subList(1, intervals.size())) {
            boolean directionOk = mergeIntervalsWithDiffrentDirections || prev.getDirection().equals(curr.getDirection());
            // The +1 also merges adjacent intervals, so 1..5 and 6..9 become 1..9. With
            // mergeIntervalsWithDiffrentDirections false, a change of direction starts a new run
            // even where intervals overlap.
            if(directionOk && curr.getMinimumIndex() <= prev.getMaximumIndex() + 1) {
                // The merged interval keeps the lower-ordinal direction, in the order leftToRight,
                // rightToLeft, none, bothWays. It drops truncation flags and gap-restore data;
                // intervals left unmerged keep theirs.
                prev = new SequenceAnnotationInterval(
                        prev.getMinimumIndex(),
                        Math.max(prev.getMaximumIndex(), curr.getMaximumIndex()),
                        prev.getDirection().compareTo(curr.getDirection()) > 0 ? curr.getDirection() : prev.getDirection()); // Get highest priorty direction
            }else {
                result.add(prev);
                prev = curr;
            }
        }
        result.add(prev);

        return Collections.unmodifiableList(result);
    }

    /**
     * Gap-restore fields are ignored, so intervals that differ only there are equal. hashCode uses
     * the same five fields.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SequenceAnnotationInterval)) {
            return false;
        }
        SequenceAnnotationInterval that = (SequenceAnnotationInterval)obj;
        return minIndex == that.minIndex &&
               maxIndex == that.maxIndex &&
               direction.equals(that.direction) &&
               truncatedAtMinimumIndex == that.truncatedAtMinimumIndex &&
               truncatedAtMaximumIndex == that.truncatedAtMaximumIndex;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + minIndex;
        result = 31 * result + maxIndex;
        result = 31 * result + direction.hashCode();
        result = 31 * result + (truncatedAtMinimumIndex ? 1 : 0);
        result = 31 * result + (truncatedAtMaximumIndex ? 1 : 0);
        return result;
    }

    /**
     * Gets the sequence subrange corresponding to the interval from the given residues.
     *
     * @param residues A sequence in the form of a string that corresponds to the sequence this interval belongs to.
     * The string should not be gapped.
     * @param maximumResiduesToReturn The maximum number of characters to return. Must be positive.
     * @param isNucleotideSequence If true the residues will be complemented, under the assumption that this is a nucleotide
     * sequence.
     * @return the upper case residues covered by this interval, with "..." marking truncated ends
     */
    public CharSequence getResidues(CharSequence residues, final int maximumResiduesToReturn, boolean isNucleotideSequence) {
        // Interval indices are one-based and inclusive, while residues are indexed from zero.
        int min = getMinimumIndex() - 1;
        int max = getMaximumIndex() - 1;

        if(max < min) {// Invalid
            return "";
        }

        boolean appendDots = isTruncatedAtMaximumIndex();
        boolean prependDots = isTruncatedAtMinimumIndex();

        // Ends out of range are clamped and marked with dots rather than rejected. An interval
        // lying entirely outside the residues gives "".
        if(max < 0) { // Interval is negligible
            return "";
        }

        if(min >= residues.length()) {
            return "";
        }

        if(min < 0) { // If it's wrapping around the start of the sequence.
            prependDots = true;
            min = 0;
        }

        if(max >= residues.length()) { //Interval is wrapping around the end of the sequence
            max = residues.length() - 1;
            appendDots = true;
        }

        // The cap keeps the residues nearest the minimum index. A cap of 4 with min 0, max 9 keeps
        // 0..3 and appends dots.
        if(max - min >= maximumResiduesToReturn) {
            max = min + maximumResiduesToReturn - 1;
            appendDots = true;
        }

        residues = residues.subSequence(min, max + 1);



        // Adjust start and end truncation based on reverse complementing
        if(getDirection().isDirectedLeft() && isNucleotideSequence) {
            residues = SequenceUtilities.reverseComplement(residues);
            boolean temp = prependDots;
            prependDots = appendDots;
            appendDots = temp;
        }

        // These are here so they can be used as finals in the anonymous inner class below
        final CharSequence finalResidues = residues;
        final boolean finalPrependDots = prependDots;
        final boolean finalAppendDots = appendDots;

        // This is a lazy view: upper-casing happens on each charAt, and length counts three extra
        // characters for each dotted end. Residues "acg" dotted at both ends read "...ACG..." with
        // length 9.
        return new CharSequence() {
            public int length() {
                return finalResidues.length() + (finalPrependDots ? 3 : 0) + (finalAppendDots ? 3 : 0);
            }

            public char charAt(int index) {
                if(finalPrependDots) {
                    if(index < 3) {
                        return '.';
                    }
                    index -= 3;
                }
                if(finalAppendDots && index >= finalResidues.length()) {
                    return '.';
                }
                return Character.toUpperCase(finalResidues.charAt(index));
            }

            public CharSequence subSequence(int start, int end) {
                return CharSequenceUtilities.subSequence(this, start, end);
            }

            @Override
            public String toString() {
                return CharSequenceUtilities.toString(this);
            }
        };
    }

    /**
     * @param offsetDistance (can be negative)
     * @return A copy of this interval offset by the specified distance
     */

    public SequenceAnnotationInterval offsetBy(int offsetDistance) {
        // Instances hold only final fields, so returning this for a zero offset is equivalent to
        // returning a copy.
        if(offsetDistance == 0) {
            return this;
        }

        return new SequenceAnnotationInterval(
                    getMinimumIndex() + offsetDistance,
                    getMaximumIndex() + offsetDistance,
                    getDirection(),
                    isTruncatedAtMinimumIndex(),
                    isTruncatedAtMaximumIndex(),
                    minAdjustmentWhenRestoringGaps,
                    truncatedAtMinimumIndexWhenRestoringGaps,
                    maxAdjustmentWhenRestoringGaps,
                    truncatedAtMaximumIndexWhenRestoringGaps
        );
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * @param withDigitSeperator if true a comma separator will be used eg. 1,234,666
     * @return This Interval in string form
     */
    public String toString(boolean withDigitSeperator) {
        return toString(withDigitSeperator, false);
    }

    /**
     * @param withDigitSeperator if true a comma separator will be used eg. 1,234,666
     * @param formatNicely If false includes extra information needed to restore gap adjustments if gaps are ever included in the sequence
     * @return This Interval in string form
     */
    public String toString(boolean withDigitSeperator, boolean formatNicely) {
        StringBuilder result = new StringBuilder();
        if(isBetweenBases()) {
            // The max is written first to match the string constructor, which reads the first
            // number as the maximum. Min 5, max 4 gives "Between 4 and 5".
            result.append("Between ").append(withDigitSeperator ? StringUtilities.commaFormat(maxIndex) : maxIndex).append(" and ").append(withDigitSeperator ? StringUtilities.commaFormat(minIndex) : minIndex);
        }else {
            int min = minIndex;
            int max = maxIndex;
            boolean truncateMin = truncatedAtMinimumIndex;
            boolean truncateMax = truncatedAtMaximumIndex;
            Direction dir = direction;

            // This swap is for display only: "3 <- 10" is written as "10 -> 3". With formatNicely
            // false the order stays min, arrow, max, so the string constructor restores the
            // interval and its truncation flags exactly.
            if(dir == Direction.rightToLeft && min != max && formatNicely) { // Swap the interval if it's going right to left to make interval info more consistent
                min = maxIndex;
                max = minIndex;
                truncateMin = truncatedAtMaximumIndex;
                truncateMax = truncatedAtMinimumIndex;
                dir = dir.reverse();
            }

            result.append(truncateMin ? "..." : "").append(withDigitSeperator ? StringUtilities.commaFormat(min) : min).append(" ").append(dir.toArrowString()).append(" ").append(withDigitSeperator ? StringUtilities.commaFormat(max) : max).append(truncateMax ? "..." : "");
        }
        // This suffix is what the string constructor reads back. It is written only when an
        // adjustment is nonzero, so restore-time truncation flags on their own are lost, as in
        // writeObject. Its numbers are never comma formatted.
        if(!formatNicely && (minAdjustmentWhenRestoringGaps != 0 || maxAdjustmentWhenRestoringGaps != 0)) {
            result.append(" (");
            if(truncatedAtMinimumIndexWhenRestoringGaps) {
                result.append("...");
            }

            result.append(minAdjustmentWhenRestoringGaps);
            result.append(" ");
            result.append(getDirection().toArrowString());
            result.append(" ");
            result.append(maxAdjustmentWhenRestoringGaps);
            if(truncatedAtMaximumIndexWhenRestoringGaps) {
                result.append("...");
            }
            result.append(")");
        }
        return result.toString();
    }

    /**
     * Group 1 is the first number, group 2 the arrow and group 3 the second number. Exactly one
     * space is required on each side of the arrow. Commas are allowed as digit separators and are
     * removed before parsing.
     */
    private static final Pattern INTERVAL_PATTERN = Pattern.compile("([-]?[\\d,]+) (\\<?\\-?\\>?) ([-]?[\\d,]+)");


    /**
     * Flags byte layout: bits 7 and 6 give the direction, bits 5 and 4 the truncation flags, and
     * bit 3 says gap-restore data follows. The low three bits hold the format version.
     */
    private static final int IS_DIRECTED_LEFT_MASK       = 0x0080;
    private static final int IS_DIRECTED_RIGHT_MASK      = 0x0040;
    private static final int IS_TRUNCATED_MIN_MASK       = 0x0020;
    private static final int IS_TRUNCATED_MAX_MASK       = 0x0010;
    private static final int HAS_GAP_RESTORE_DATA_MASK   = 0x0008;
    private static final int VERSION_MASK                = 0x0007;

    /** The direction of an interval */
    public static enum Direction {
        /** Points from start to end */
        leftToRight(false, true),
        /** Points from end to start */
        rightToLeft(true, false),
        /** Doesn't point in any direction */
        none(false, false),
        /** Points in both directions */
        bothWays(true, true);

      private final boolean isDirectedLeft;
      private final boolean isDirectedRight;

      private final String arrowString;


        Direction(boolean isDirectedLeft, boolean isDirectedRight) {
            this.isDirectedLeft = isDirectedLeft;
            this.isDirectedRight = isDirectedRight;

            // This gives "->", "<-", "-" and "<->". fromArrowString and the string form of an
            // interval depend on these spellings.
            this.arrowString = (isDirectedLeft ? "<" : "") + "-" + (isDirectedRight ? ">" : "");
        }


        public final boolean isDirectedLeft() {
            return isDirectedLeft;
        }

        public final boolean isDirectedRight() {
            return isDirectedRight;
        }

        /**
         * Returns null when no constant has the given arrow.
         */
        static Direction fromArrowString(String arrow) {
            for(Direction b : VALUES) {
                if(b.toArrowString().equals(arrow)) {
                    return b;
                }
            }
            return null;
        }

        public static Direction valueOf(boolean isDirectedLeft, boolean isDirectedRight) {
            Direction result;
            if (isDirectedLeft) {
                result =  isDirectedRight ? bothWays : rightToLeft;
            } else {
                result =  isDirectedRight ? leftToRight : none;
            }
            assert isDirectedLeft == result.isDirectedLeft() && isDirectedRight == result.isDirectedRight;
            return result;
        }

        /**
         * Method to flip this direction to its opposite
         * @return The new reversed direction
         */
        public Direction reverse() {
            // Swapping left and right trades leftToRight and rightToLeft; none and bothWays map to
            // themselves.
            return valueOf(isDirectedRight, isDirectedLeft);
        }

      /**
       * @return A string to represent this readDirection consisting of arrows pointing in the directions
       * indicated by this value
       */
      public String toArrowString() {
          return arrowString;
      }

      /**
       * values() returns a new array on each call, so the array is cached for fromArrowString. It
       * is declared after the constants, as an enum requires.
       */
      private final static Direction[] VALUES = values();
    };

    private static final int BINARY_VERSION = 0;


    /**
     * Record layout: one flags byte, then minIndex and maxIndex as ints. Only if the gap bit is
     * set do both adjustments follow as ints, then both restore-time truncation flags as booleans.
     * readObject reads in this order, so the two must change together.
     */
    void writeObject(GeneiousObjectOutputStream out) throws IOException {
        // The version is stored in the lower 3 bits of the flags (see VERSION_MASK)
        int flags = 0;

        if(getDirection().isDirectedLeft()) {
            flags |= IS_DIRECTED_LEFT_MASK;
        }if(getDirection().isDirectedRight()) {
            flags |= IS_DIRECTED_RIGHT_MASK;
        }if(isTruncatedAtMinimumIndex()) {
            flags |= IS_TRUNCATED_MIN_MASK;
        }if(isTruncatedAtMaximumIndex()) {
            flags |= IS_TRUNCATED_MAX_MASK;
        }
        // Only nonzero adjustments count as gap data. Restore-time truncation flags on their own
        // are not written and read back as false, the same rule as the toString suffix.
        boolean hasGapRestoreData = minAdjustmentWhenRestoringGaps != 0
                                 || maxAdjustmentWhenRestoringGaps != 0;

        if(hasGapRestoreData) {
            flags |= HAS_GAP_RESTORE_DATA_MASK;
        }
         
        out.writeByte(flags);
        out.writeInt(minIndex);
        out.writeInt(maxIndex);

        if(hasGapRestoreData) {
            out.writeInt(minAdjustmentWhenRestoringGaps);
            out.writeInt(maxAdjustmentWhenRestoringGaps);
            out.writeBoolean(truncatedAtMinimumIndexWhenRestoringGaps);
            out.writeBoolean(truncatedAtMaximumIndexWhenRestoringGaps);
        }
    }


    static SequenceAnnotationInterval readObject(GeneiousObjectInputStream in) throws IOException {
        // The version is stored in the lower 3 bits of the flags (see VERSION_MASK)
        byte flags = in.readByte();
        // The byte is sign-extended when widened, but every mask lies within the low eight bits,
        // so each test still sees its bit. Only version 0 is accepted.
        int version = flags & VERSION_MASK; // Extract version from flag mask
        
        if(version > BINARY_VERSION) {
            throw new RuntimeException("Core Geneious should have filtered out future version annotation intervals " + version);
        }


        boolean isTruncatedMin =  (flags & IS_TRUNCATED_MIN_MASK) != 0;
        boolean isTruncatedMax =  (flags & IS_TRUNCATED_MAX_MASK) != 0;

        boolean isDirectedLeft = (flags & IS_DIRECTED_LEFT_MASK) != 0;
        boolean isDirectedRight =   (flags & IS_DIRECTED_RIGHT_MASK) != 0;

        boolean hasGapRestoreData =  (flags & HAS_GAP_RESTORE_DATA_MASK) != 0;

        int minIndex = in.readInt();
        int maxIndex = in.readInt();

        Direction direction;
        // This is the same mapping as Direction.valueOf.
        if (isDirectedLeft) {
            direction = isDirectedRight ? Direction.bothWays : Direction.rightToLeft;
        } else {
            direction = isDirectedRight ? Direction.leftToRight : Direction.none;
        }

        int minAdjustmentWhenRestoringGaps = 0;
        int maxAdjustmentWhenRestoringGaps = 0;
        boolean truncatedAtMinimumIndexWhenRestoringGaps = false;
        boolean truncatedAtMaximumIndexWhenRestoringGaps = false;
        if(hasGapRestoreData) {
            minAdjustmentWhenRestoringGaps = in.readInt();
            maxAdjustmentWhenRestoringGaps = in.readInt();
            truncatedAtMinimumIndexWhenRestoringGaps = in.readBoolean();
            truncatedAtMaximumIndexWhenRestoringGaps = in.readBoolean();
        }


        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(minIndex, maxIndex, direction, isTruncatedMin, isTruncatedMax,
                                          minAdjustmentWhenRestoringGaps, truncatedAtMinimumIndexWhenRestoringGaps,
                                          maxAdjustmentWhenRestoringGaps, truncatedAtMaximumIndexWhenRestoringGaps);

        return interval;
    }

    /**
     * @param sequenceGapInformation - The gap information for the sequence without the gaps adjusted
     *                                 (i.e. before {@link com.nordedex.geneious.publicapi.implementations.SequenceGapInformation#offsetGaps(int, int)} was called
     *                                  after the bases were added).
     * @return An equivalent interval adjusted for the gaps
     */
    public SequenceAnnotationInterval adjustIntervalForGapInsertion(SequenceGapInformation sequenceGapInformation) {
        // Interval indices are one-based but are passed to the gap information as zero-based,
        // hence the -1 here and the +1 when the result is built.
        int offsetMinIndex = sequenceGapInformation.getGappedIndex(getMinimumIndex() - 1);
        int offsetMaxIndex = sequenceGapInformation.getGappedIndex(getMaximumIndex() - 1);
        boolean isTruncatedAtMin = isTruncatedAtMinimumIndex();
        boolean isTruncatedAtMax = isTruncatedAtMaximumIndex();
        boolean appliedGapRestorationAdjustment = false;

        // The stored adjustments are added only when doing so leaves
        // getUngappedIndexOfThisOrNextResidue unchanged at the min end and
        // getUngappedIndexOfThisOrPreviousResidue unchanged at the max end. Otherwise the ends
        // stay where getGappedIndex put them, and the current truncation flags are kept.
        if((getMinAdjustmentWhenRestoringGaps() != 0 || getMaxAdjustmentWhenRestoringGaps() != 0)
                // Don't apply restoration adjustments if the circumstances have changed
                && (sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(offsetMinIndex) == sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(offsetMinIndex + getMinAdjustmentWhenRestoringGaps()))
                && (sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(offsetMaxIndex) == sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(offsetMaxIndex + getMaxAdjustmentWhenRestoringGaps()))) {

            // This takes a 'best guess' for adding gaps back in to an interval
            offsetMinIndex += getMinAdjustmentWhenRestoringGaps();
            isTruncatedAtMin = isTruncatedAtMinimumIndexWhenRestoringGaps();
            offsetMaxIndex += getMaxAdjustmentWhenRestoringGaps();
            isTruncatedAtMax = isTruncatedAtMaximumIndexWhenRestoringGaps();
            appliedGapRestorationAdjustment = true;
        }

        boolean isAnnotationBetweenResidues =  getMaximumIndex() == getMinimumIndex() -1;
        // A between-bases marker is collapsed back to min = max + 1 when no adjustment was
        // applied, or when the adjusted ends crossed by more than one. At minimum index 1 the min
        // end is kept; everywhere else the max end is kept.
        if((isAnnotationBetweenResidues  && (!appliedGapRestorationAdjustment || offsetMinIndex - 1 > offsetMaxIndex))) {
            if(getMinimumIndex() == 1) {
                offsetMaxIndex = offsetMinIndex - 1;
            } else {
                offsetMinIndex = offsetMaxIndex + 1;
            }
        }
        int newMinimumIndex = offsetMinIndex + 1;
        int newMaximumIndex = offsetMaxIndex + 1;

        // The result carries no gap-restore data.
        return new SequenceAnnotationInterval(newMinimumIndex, newMaximumIndex, getDirection(), isTruncatedAtMin, isTruncatedAtMax);
    }

    /**
     * @param sequenceGapInformation - The gap information for the sequence without the gaps adjusted
     *                                 (i.e. before {@link com.nordedex.geneious.publicapi.implementations.SequenceGapInformation#offsetGaps(int, int)} was called
     *                                  after the bases were removed).
     * @return An equivalent interval adjusted for the gap that was removed
     */
    public SequenceAnnotationInterval adjustIntervalForGapRemoval(SequenceGapInformation sequenceGapInformation) {
        int adjMin = getMinimumIndex() - 1;
        int adjMax = getMaximumIndex() - 1;

        int newMiniumValue = 1 + sequenceGapInformation.getUngappedIndexOfThisOrNextResidue(adjMin);
        int newMaximumValue = 1 + sequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(adjMax);
        // A result with min = max + 1 is a between-bases marker and is allowed. Any wider
        // inversion is rejected.
        if(newMiniumValue > newMaximumValue + 1) { // The +1 here is because it's valid to have a 'between bases interval' which min = max + 1 
            throw new IllegalStateException("Invalid annotation interval " + this);
        }

        boolean isBetweenResidues = newMiniumValue == newMaximumValue + 1;

        sequenceGapInformation.isGap(adjMin);
        boolean isMinOnGap = hasGapAt(sequenceGapInformation, adjMin);
        boolean isMaxOnGap = hasGapAt(sequenceGapInformation, adjMax);
        // An end whose old position is a gap (per hasGapAt) is marked truncated, unless the result
        // is a between-bases marker.
        boolean truncateMin = isTruncatedAtMinimumIndex() || (isMinOnGap && !isBetweenResidues);
        boolean truncateMax = isTruncatedAtMaximumIndex() || (isMaxOnGap && !isBetweenResidues);

        // Each adjustment is the distance from the old zero-based end back to getGappedIndex of
        // its new residue. The string suffix and adjustIntervalForGapInsertion add it back. The
        // truncation flags from before removal are stored as the restore-time flags so that
        // insertion can bring them back.
        int minAdjustment = adjMin -  sequenceGapInformation.getGappedIndex(newMiniumValue - 1);
        int maxAdjustment = adjMax -  sequenceGapInformation.getGappedIndex(newMaximumValue - 1);

        return new SequenceAnnotationInterval(newMiniumValue, newMaximumValue, getDirection(), truncateMin, truncateMax, minAdjustment, isTruncatedAtMinimumIndex(), maxAdjustment, isTruncatedAtMaximumIndex());
    }

    /** True if index lies within the gapped sequence and is a gap there. */
    private static boolean hasGapAt(SequenceGapInformation sequenceGapInformation, int index) {
        // Ends outside the gapped sequence count as not on a gap, and isGap is never called for
        // them.
        return index >= 0 && index < sequenceGapInformation.getGappedSequenceLength()
                && sequenceGapInformation.isGap(index);
    }

    /**
     * @param newMin the minimum index to keep
     * @param newMax the maximum index to keep
     * @return May return null if the only this interval was completely removed by truncation.
     */
    public SequenceAnnotationInterval truncate(int newMin, int newMax) {
        // A between-bases marker that touches the range is kept unchanged, with no truncation
        // flags added. Otherwise it is dropped.
        if(isBetweenBases()) {
            return (getMinimumIndex() <= newMax && getMaximumIndex() >= newMin) ? this : null; // Keep it if it the min or max is in the new range
        } else { // Is a range
            // An interval fully inside the range is returned unchanged, and one with no overlap
            // gives null.
            if(getMinimumIndex() >= newMin && getMaximumIndex() <= newMax) {
                return this;
            }
            if(!(getMinimumIndex() <= newMax && getMaximumIndex() >= newMin)) {
                return null;
            }
            // Truncating 3..10 to 5..20 gives 5..10 with the minimum end marked truncated.
            // Existing flags are kept and gap-restore data is dropped.
            int min = Math.max(newMin, getMinimumIndex());
            int max = Math.min(newMax, getMaximumIndex());
            boolean truncateMin = getMinimumIndex() < newMin || isTruncatedAtMinimumIndex();
            boolean truncateMax = getMaximumIndex() > newMax || isTruncatedAtMaximumIndex();
            return new SequenceAnnotationInterval(min, max, getDirection(), truncateMin, truncateMax);
        }
    }

}
