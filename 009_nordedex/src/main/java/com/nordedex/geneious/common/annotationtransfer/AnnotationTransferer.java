/*
 * Snaps a transferred single-interval CDS onto a nearby open reading frame in the target sequence,
 * and records each such move so a matching gene annotation can follow. adjust builds ORF finder
 * settings around the interval and picks the closest ORF. It then copies the annotation with the
 * new bounds, re-scores its similarity from the candidate's alignment through computeSimilarity
 * and countMismatches, and rejects the move when that score falls below minSimilarity. Accepted
 * moves are cached by the old interval. applyCachedAdjustment then copies that result onto a gene
 * annotation, so CDS annotations must pass through adjust before their genes.
 */
package com.nordedex.geneious.common.annotationtransfer;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.orf.OrfFinder;
import com.nordedex.plugins.orf.OrfFinderSettings;
import com.nordedex.plugins.orf.OrfOptions;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class AnnotationTransferer {

    private final SequenceDocument document;
    private final int margin;
    private final boolean truncatedOnly;
    private final int minSimilarity;


    /**
     * Maps each original CDS interval to its accepted adjusted copy, in insertion order. A second
     * adjustment of the same interval replaces the first.
     */
    private final Map<SequenceAnnotationInterval, SequenceAnnotation> adjusted;

    public AnnotationTransferer(SequenceDocument document, int margin, boolean truncatedOnly, int minSimilarity) {
        this.document = document;
        this.margin = margin;
        this.truncatedOnly = truncatedOnly;
        this.adjusted = new LinkedHashMap<SequenceAnnotationInterval, SequenceAnnotation>();
        this.minSimilarity = minSimilarity;
    }

    /**
     * Returns the input annotation unchanged whenever it cannot be adjusted, no ORF qualifies, the
     * ORF gives the same interval, or the new similarity is too low. Otherwise it returns a new
     * annotation.
     */
    public SequenceAnnotation adjust(SequenceAnnotation annotation, AnnotationCandidate candidate) throws DocumentOperationException {
        if (!canAdjust(annotation)) {
            return annotation;
        }
        // The genetic code is taken from the document's default first, then from the annotation,
        // then the global default.
        GeneticCode code = getGeneticCode(document, annotation);
        String[] startCodons = code.getStartCodons().stream().map(State::toString).toArray(String[]::new);
        SequenceAnnotationInterval interval1 = annotation.getInterval();
        OrfOptions options = chooseOrfOptions(interval1, truncatedOnly);
        // The minimum ORF length is min(50, length - 2 * margin), and the search window extends
        // the interval by margin on each side, clamped to the sequence. Example: interval 101..400
        // (length 300) with margin 10 gives a minimum of 50 and a window of 90..410; a 60-long
        // interval gives min(50, 40) = 40.
        OrfFinderSettings settings = new OrfFinderSettings(document, code, startCodons, false, true,
                Math.min(50, interval1.getLength() - margin * 2), options, Math.max(0, interval1.getMinimumIndex() - 1 - margin), Math.min(document.getSequenceLength(), interval1.getMaximumIndex() + margin));
        List<SequenceAnnotation> orfs = new OrfFinder(settings).findOrfs(ProgressListener.EMPTY);
        SequenceAnnotation orfHit = null;
        int intersectionLength = 0;
        for (SequenceAnnotation orf : orfs) {
            SequenceAnnotationInterval orfInterval = orf.getInterval();
            // An ORF with exactly the same interval ends the search at once. Other ORFs must
            // overlap, stay within margin at both ends, share the direction and cover enough of
            // the interval.
            if (orfInterval.equals(interval1)) {
                orfHit = orf;
                break;
            } else {
                Interval intersection = orfInterval.asInterval().getIntersectionWith(interval1.asInterval());
                if (intersection == null) continue;
                boolean similarInterval = isSimilarInterval(margin, interval1, orfInterval, intersection);
                // While orfHit is null and intersectionLength is 0, any positive overlap counts as
                // better, so the first similar ORF is always taken.
                boolean betterMatch = isBetterMatch(intersectionLength, intersection, orfHit, orfInterval);
                if (similarInterval && betterMatch) {
                    orfHit = orf;
                    intersectionLength = intersection.getLength();
                }
            }
        }
        if(orfHit == null){
            return annotation;
        }
        SequenceAnnotationInterval interval = orfHit.getInterval();
        // The bounds and direction come from the ORF, but the truncation flags are kept from the
        // transferred interval.
        SequenceAnnotationInterval adjusted = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(),
                interval.getDirection(), interval1.isTruncatedAtMinimumIndex(), interval1.isTruncatedAtMaximumIndex());
        // codon_start is set as the span length mod 3 plus 1. Example: from 10 to 109 spans 100
        // bases, 100 % 3 = 1, so codon_start is 2. It is set on the input annotation before the
        // copy below, so both possible return values carry it.
        if(adjusted.isTruncatedAtStartIndex() && !adjusted.isTruncatedAtFinishIndex()) {
            int codonOffset;
            int codingStart;
            int codingEnd;
            if(adjusted.getFrom() > adjusted.getTo()) {

                codingStart = adjusted.getFrom();
                codingEnd = adjusted.getTo();
                codonOffset = (codingStart - codingEnd + 1) % 3 + 1;
            } else {
                codingStart = adjusted.getFrom();
                codingEnd = adjusted.getTo();
                codonOffset = (codingEnd - codingStart + 1) % 3 + 1;
            }
            annotation.setQualifier("codon_start", String.valueOf(codonOffset));
        }

        // Because the truncation flags were copied over, this equality holds only when the ORF has
        // the original bounds and direction.
        if(adjusted.equals(interval1)) {
            return annotation;
        }
        SequenceAnnotation adjustedAnnotation = new SequenceAnnotation(annotation);
        // Must run before setIntervals, because computeSimilarity reads this copy's interval as
        // the transferred interval that it compares against the ORF. hasAcceptableSimilarity then
        // reads the similarity qualifiers from the copy.
        transferSimilarity(candidate, adjustedAnnotation, orfHit);
        if(!hasAcceptableSimilarity(adjustedAnnotation)) {
            return annotation;
        }
        adjustedAnnotation.setIntervals(Collections.singletonList(adjusted));
        this.adjusted.put(interval1, adjustedAnnotation);
        return adjustedAnnotation;
    }

    /**
     * An empty qualifier counts as passing. Otherwise both the nucleotide and the translation
     * similarity must be at least minSimilarity.
     */
    private boolean hasAcceptableSimilarity(SequenceAnnotation adjustedAnnotation) {
        String similarity = adjustedAnnotation.getQualifierValue("Adjusted Transferred Similarity");
        String translationSimilarity = adjustedAnnotation.getQualifierValue("Adjusted Transferred Translation Similarity");
        if("".equals(similarity) || Double.compare(parseSimilarity(similarity), (double)minSimilarity) >= 0) {
            return "".equals(translationSimilarity) || Double.compare(parseSimilarity(translationSimilarity), (double)minSimilarity) >= 0;
        }
        return false;
    }

    // Drops the last character; longer values are read from two characters after '>'
    private double parseSimilarity(String value) {
        value = value.substring(0, value.length() - 1);
        return value.length() <= 6 ? Double.parseDouble(value) : Double.parseDouble(value.substring(value.indexOf(">") + 2));
    }

    /**
     * The truncated-interval ORF options are used only when truncatedOnly is set and the interval
     * is truncated at either end.
     */
    private OrfOptions chooseOrfOptions(SequenceAnnotationInterval interval, boolean truncatedOnly) {
        if (truncatedOnly && (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex())) {
            return OrfOptions.forTruncatedInterval(interval);
        }

        return OrfOptions.defaults();
    }

    private static boolean isSimilarInterval(int margin, SequenceAnnotationInterval interval1, SequenceAnnotationInterval orfInterval, Interval intersection) {
        boolean closeMinimum = Math.abs(interval1.getMinimumIndex() - orfInterval.getMinimumIndex()) <= margin;
        boolean closeMaximum = Math.abs(interval1.getMaximumIndex() - orfInterval.getMaximumIndex()) <= margin;
        // Example: with a 300-long interval and margin 10, the intersection must be at least 280.
        boolean sufficientOverlap = intersection.getLength() >= interval1.getLength() - 2 * margin;
        boolean sameDirection = interval1.getDirection().equals(orfInterval.getDirection());
        return closeMinimum && closeMaximum && sufficientOverlap && sameDirection;
    }

    /**
     * A larger intersection wins. On an equal intersection, the shorter ORF wins, which requires a
     * current best ORF to exist.
     */
    private static boolean isBetterMatch(int currentBestIntersection, Interval newIntersection, SequenceAnnotation currentBestOrf, SequenceAnnotationInterval orfInterval) {
        boolean betterOverlap = currentBestIntersection < newIntersection.getLength();
        boolean same = currentBestIntersection == newIntersection.getLength() && currentBestOrf != null;
        boolean shorter = same && orfInterval.getLength() < currentBestOrf.getInterval().getLength();
        return betterOverlap || shorter;
    }

    private GeneticCode getGeneticCode(SequenceDocument document, SequenceAnnotation annotation) {
        GeneticCode code = GeneticCodeOption.getDefaultGeneticCode(DocumentUtilities.getAnnotatedPluginDocumentThatContains(document), document);
        if (code == null) {
            code = SequenceExtractionUtilities.getGeneticCode(annotation);
            if (code == null) {
                code = GeneticCode.getDefaultGeneticCode();
            }
        }
        return code;
    }

    /**
     * Requires a document, type CDS in any case, exactly one interval, and truncation at no more
     * than one end.
     */
    private boolean canAdjust(SequenceAnnotation annotation) {
        return document != null && annotation.getType().equalsIgnoreCase("CDS") && annotation.getNumberOfIntervals() == 1 && (!annotation.getInterval().isTruncatedAtStartIndex() ||
                !annotation.getInterval().isTruncatedAtFinishIndex());
    }

    private void transferSimilarity(AnnotationCandidate candidate, SequenceAnnotation transferredAnnotation, SequenceAnnotation adjustedAnnotation) {
        double similarity = this.computeSimilarity(transferredAnnotation, adjustedAnnotation, candidate);
        SimilarityQualifiers.setSimilarity(transferredAnnotation, similarity, candidate.isFromReference(), true);
    }

    /**
     * Returns the candidate's own similarity when the bounds did not change or the gap information
     * is missing. Otherwise it rescales the mismatch count. Each added position counts as a
     * mismatch and widens the denominator. Each removed position adds one minus the mismatches
     * found there by countMismatches.
     */
    private double computeSimilarity(SequenceAnnotation transferredAnnotation, SequenceAnnotation adjustedAnnotation, AnnotationCandidate candidate) {
        AlignmentInfo alignment = candidate.result.alignment;

        SequenceAnnotationInterval transferredInterval = transferredAnnotation.getInterval();
        SequenceAnnotationInterval adjustedInterval = adjustedAnnotation.getInterval();
        if (adjustedInterval.equals(transferredInterval) || this.isMissingGapInfo(alignment)) {
            return candidate.result.similarity;
        } else {
            SequenceGapInformation adjustedAligned = alignment.getAligned();
            SequenceGapInformation adjustedOriginal = alignment.getOriginal();
            // A positive startDelta means the adjusted interval starts earlier; a positive
            // endDelta means it ends later. Negative values mean the interval was trimmed.
            int startDelta = transferredInterval.getMinimumIndex() - adjustedInterval.getMinimumIndex();
            int endDelta = adjustedInterval.getMaximumIndex() - transferredInterval.getMaximumIndex();
            if (this.usesCodons(alignment)) {
                // Integer division truncates toward zero, so a move of 4 bases counts as 1 codon.
                startDelta /= 3;
                endDelta /= 3;
            }

            int gappedSequenceLength = adjustedOriginal.getGappedSequenceLength();
            double numMismatches = (1.0 - candidate.result.similarity) * (double)gappedSequenceLength;
            int startMismatches = Math.abs(startDelta);
            int endMismatches = Math.abs(endDelta);
            if (startDelta < 0) {
                startMismatches -= this.countMismatches(adjustedAligned, adjustedOriginal, startDelta, true);
            }

            if (endDelta < 0) {
                endMismatches -= this.countMismatches(adjustedAligned, adjustedOriginal, endDelta, false);
            }

            // Example: similarity 0.9 over 100 gapped columns gives 10 mismatches. A start
            // extended by 3 gives 13 / 103, so the result is about 0.874.
            numMismatches += (double)(startMismatches + endMismatches);
            return 1.0 - numMismatches / (double)(gappedSequenceLength + (startDelta > 0 ? startDelta : 0) + (endDelta > 0 ? endDelta : 0));
        }
    }

    private boolean isMissingGapInfo(AlignmentInfo alignment) {
        return alignment == null || alignment.getOriginal() == null || alignment.getAligned() == null;
    }

    private boolean usesCodons(AlignmentInfo alignment) {
        return alignment != null && alignment.isCodonBased();
    }

    /**
     * Walks inward from the first non-leading-gap column (fromStart) or the last non-trailing-gap
     * column. It counts |delta| non-gap columns of original and tallies those whose aligned
     * character differs, ignoring case. The walk needs at least |delta| non-gap columns on that
     * side.
     */
    private int countMismatches(SequenceGapInformation aligned, SequenceGapInformation original, int delta, boolean fromStart) {
        int mismatches = 0;
        delta = Math.abs(delta);
        for (int index = fromStart ? original.getLeadingGapsLength() : original.getGappedSequenceLength() - original.getTrailingGapsLength() - 1; delta > 0; index += fromStart ? 1 : -1) {
            if (!original.isGap(index)) {
                --delta;
                if (Character.toLowerCase(aligned.getGappedCharAt(index)) != Character.toLowerCase(original.getGappedCharAt(index))) {
                    ++mismatches;
                }
            }
        }

        return mismatches;
    }

    /**
     * Applies only to gene annotations with one interval whose interval was cached by adjust. It
     * moves them to the CDS's new interval and copies its non-empty similarity qualifiers.
     */
    SequenceAnnotation applyCachedAdjustment(SequenceAnnotation target) {
        if(canApplyCached(target)) {
            if(adjusted.keySet().contains(target.getInterval())) {
                SequenceAnnotation adjustedAnnotation = adjusted.get(target.getInterval());
                target.setIntervals(adjustedAnnotation.getIntervals());
                String similarity = adjustedAnnotation.getQualifierValue("Adjusted Transferred Similarity");
                if(!similarity.isEmpty()) {
                    target.setQualifier("Adjusted Transferred Similarity", similarity);
                }
                String translationSimilarity = adjustedAnnotation.getQualifierValue("Adjusted Transferred Translation Similarity");
                if(!translationSimilarity.isEmpty()) {
                    target.addQualifier("Adjusted Transferred Translation Similarity", translationSimilarity);
                }
            }
        }
        return target;
    }

    private boolean canApplyCached(SequenceAnnotation annotation) {
        // Matches the type "gene" case-sensitively, unlike the CDS check in canAdjust.
        return document != null && annotation.getType().equals("gene") && annotation.getNumberOfIntervals() == 1;
    }
}
