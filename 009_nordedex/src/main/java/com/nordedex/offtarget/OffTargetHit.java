/*
 * Models one off-target hit as a two-row alignment (guide at index 0, offsite at index 1), the
 * offsite's interval on its source sequence, and feature names attached later. A hit is built
 * either from a BLAST HSP, whose coordinates become an interval that is shifted when gap
 * information is given, or from a ready alignment whose interval simply spans the offsite row.
 * Feature getters return empty lists and a null closest feature until setFeatures runs, and
 * getMismatchCount throws until setMismatchCount stores a non-negative value. highlightRange
 * renders the offsite row as HTML with mismatches in red.
 */
package com.nordedex.offtarget;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.annotations.AnnotationIndex;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * An off-target hit: the aligned guide and offsite, the offsite's position on its source
 * sequence, and the features found there.
 */
public class OffTargetHit {

    private final String hitName;
    private final SequenceAnnotationInterval interval;
    private final List<CharSequence> alignment;
    private final String sourceName;
    private final int gapCount;

    /**
     * Stays null until setFeatures runs, and also afterwards when the guide index is null or has
     * no feature over the interval.
     */
    private String closestFeature;
    private List<String> guideFeatures = Collections.emptyList();
    private List<String> offsiteFeatures = Collections.emptyList();
    // Spacer-vs-offsite mismatch count; -1 until computed when the hit is scored.
    private int mismatchCount = -1;

    public OffTargetHit(String hitName, GeneiousBlast.Hsp hsp, List<CharSequence> alignment, SequenceGapInformation gapInfo, String sourceName, int gapCount) {
        this.hitName = hitName;
        this.alignment = alignment;
        this.sourceName = sourceName;
        this.gapCount = gapCount;

        // Without gap information the interval keeps the raw HSP coordinates from toInterval.
        if(gapInfo != null) {
            // Shift the hit interval to account for inserted gaps.
            SequenceAnnotation sa = gapInfo.adjustAnnotationsForGapInsertion(
                    Collections.singletonList(new SequenceAnnotation("Offsite", "primer_bind", toInterval(hsp)))).get(0);
            // The annotation's name and type only carry the interval through the gap adjustment;
            // only the adjusted interval is kept.
            interval = sa.getInterval();
        }
        else {
            interval = toInterval(hsp);
        }
    }

    /** Hit wrapping an existing alignment (guide + offsite); not scored. */
    private OffTargetHit(String hitName, List<CharSequence> alignment, SequenceAnnotationInterval displayInterval, String sourceName) {
        this.hitName = hitName;
        this.alignment = alignment;
        this.interval = displayInterval;
        this.sourceName = sourceName;
        // Always zero here even if the rows contain '-'; hasGaps inspects the rows directly
        // instead.
        this.gapCount = 0;
    }

    /** A hit from two aligned sequences (guide first, offsite second). */
    public static OffTargetHit forAlignment(String hitName, List<CharSequence> alignment, String sourceName) {
        if(alignment.size() < 2) {
            throw new IllegalArgumentException("alignment must have at least 2 elements (guide and offsite)");
        }
        // Spans the whole offsite row, e.g. a 23-character row gives 1..23; Math.max keeps an
        // empty row at 1..1 rather than an inverted interval.
        return new OffTargetHit(hitName, alignment, new SequenceAnnotationInterval(1, Math.max(1, alignment.get(1).length()), SequenceAnnotationInterval.Direction.leftToRight), sourceName);
    }

    public List<CharSequence> getAlignment() {
        return alignment;
    }

    public String getHitName() {
        return hitName;
    }

    public SequenceAnnotationInterval getInterval() {
        return interval;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getGapCount() {
        return gapCount;
    }

    /** Names of features from the guide index over the hit interval, longest first. */
    public List<String> getGuideFeatures() {
        return guideFeatures;
    }

    /** Names of features from the offsite index over the hit interval, longest first. */
    public List<String> getOffsiteFeatures() {
        return offsiteFeatures;
    }

    public String getGuideSequence() {
        // Gap characters are kept, so the string has the alignment's length, not the ungapped
        // guide length.
        return alignment.get(0).toString().toUpperCase();
    }

    public String getOffsiteSequence() {
        return alignment.get(1).toString().toUpperCase();
    }

    /**
     * Mismatches between the spacer and the offsite alignment.
     * Throws IllegalStateException if not computed, i.e. the hit was never scored.
     */
    public int getMismatchCount() {
        // The initial -1 marks an unscored hit; storing any negative value through the setter also
        // makes this throw.
        if(mismatchCount < 0) {
            throw new IllegalStateException("Guide mismatch count not computed, offsite was not scored");
        }
        return mismatchCount;
    }

    public void setMismatchCount(int mismatchCount) {
        this.mismatchCount = mismatchCount;
    }

    @Nullable
    public String getClosestFeature() {
        return closestFeature;
    }

    public String getLabel() {
        // Any '<' or '>' in the interval text is escaped so it is not read as an HTML tag when the
        // label is displayed.
        return interval.toString().replace(">", "&gt;").replace("<", "&lt;") + " (" + hitName + ")";
    }

    /** Computes the guide and offsite feature lists from the respective annotation indexes. */
    public void setFeatures(
            @Nullable AnnotationIndex featureIndex, @Nullable AnnotationIndex offsiteIndex) {

        // Kept as annotations, not names, so the closest feature is chosen from the same guide
        // set.
        List<SequenceAnnotation> guideFeatures = featuresIn(featureIndex);
        this.guideFeatures = namesByLength(guideFeatures);
        this.offsiteFeatures = namesByLength(featuresIn(offsiteIndex));
        this.closestFeature = rightmostName(guideFeatures);
    }

    private List<SequenceAnnotation> featuresIn(@Nullable AnnotationIndex index) {
        if(index == null) {
            return Collections.emptyList();
        }
        // The upper bound is one below the interval's maximum, e.g. an interval of 10..30 queries
        // 10..29.
        return index.getAnnotationsInRange(interval.getMinimumIndex(), interval.getMaximumIndex() - 1);
    }

    private static List<String> namesByLength(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> sorted = new ArrayList<>(annotations);
        // Orders by the summed length of all intervals, longest first; the sort is stable, so
        // equal lengths keep the index's order.
        sorted.sort(Comparator.comparingInt(OffTargetHit::totalLength).reversed());

        // Duplicate names collapse to the position of their longest annotation, since insertion
        // order is kept.
        Set<String> names = new LinkedHashSet<>();
        for(SequenceAnnotation annotation : sorted) {
            names.add(annotation.getName());
        }
        return List.copyOf(names);
    }

    // Name of the annotation whose first interval starts furthest right; the earliest wins ties.
    @Nullable
    private static String rightmostName(List<SequenceAnnotation> annotations) {
        SequenceAnnotation rightmost = null;
        for(SequenceAnnotation annotation : annotations) {
            // Only a strictly greater start replaces the current pick, e.g. starts 5, 12, 12 keep
            // the first annotation starting at 12.
            if(rightmost != null && annotation.getIntervals().get(0).getMinimumIndex() <= rightmost.getIntervals().get(0).getMinimumIndex()) {
                continue;
            }
            rightmost = annotation;
        }
        return rightmost == null ? null : rightmost.getName();
    }

    private static int totalLength(SequenceAnnotation annotation) {
        int total = 0;
        for(SequenceAnnotationInterval i : annotation.getIntervals()) {
            total += i.getLength();
        }
        return total;
    }

    public String getHighlightedOffsite() {
        // Covers every column of the offsite row, gaps included.
        return highlightRange(0, alignment.get(1).length());
    }

    public String highlightRange(int from, int to) {
        StringBuilder string = new StringBuilder();
        CharSequence guide = alignment.get(0);
        CharSequence sequence = alignment.get(1);
        // Both rows are indexed by the same column, so 'to' must not exceed the shorter row's
        // length.
        for(int i=from;i< to;i++) {
            char guideChar = Character.toUpperCase(guide.charAt(i));
            char offsiteChar = Character.toUpperCase(sequence.charAt(i));
            // Case is ignored and T pairs with U either way, so a DNA guide against an RNA offsite
            // is not marked as mismatched.
            boolean matches = guideChar == offsiteChar || (guideChar == 'T' && offsiteChar == 'U') || (guideChar == 'U' && offsiteChar == 'T');
            if(matches) {
                string.append(offsiteChar);
            }
            else {
                // A gap in the guide means the offsite has an extra base here, which is underlined
                // as well as coloured.
                if(guideChar == '-') {
                    string.append("<font color=\"red\"><b><u>").append(offsiteChar).append("</b></u></font>");
                }
                else {
                    string.append("<font color=\"red\"><b>").append(offsiteChar).append("</b></font>");
                }
            }
        }
        return string.toString();
    }

    public boolean hasClosestFeature() {
        return closestFeature != null;
    }

    public boolean hasGaps() {
        // Checks every row, so a gap in the guide alone also counts.
        return alignment.stream().anyMatch(sequence -> CharSequenceUtilities.contains(sequence, '-'));
    }

    public static SequenceAnnotationInterval toInterval(GeneiousBlast.Hsp hsp) {
        SequenceAnnotationInterval.Direction d = directionOf(hsp);
        // Produces an inclusive range of length() positions, e.g. start 99 and length 20 give
        // 100..119.
        return new SequenceAnnotationInterval(hsp.start + 1, hsp.start + hsp.length(), d);
    }

    private static SequenceAnnotationInterval.Direction directionOf(GeneiousBlast.Hsp hsp) {
        // A reverse HSP maps to a right-to-left interval; every other HSP is left to right.
        return hsp.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }


}
