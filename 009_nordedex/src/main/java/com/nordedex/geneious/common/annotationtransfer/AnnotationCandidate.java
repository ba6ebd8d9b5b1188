/*
 * Bundles an annotation offered for transfer with its alignment result, label, URN, source and two
 * flags, and defines a total order over such candidates. compareCandidates applies a chain of
 * tie-breakers, and compareTo delegates to it, so sorting puts full-length candidates first, then
 * non-reference ones, then those with higher similarity. Later keys fall back to interval, name,
 * label and qualifier details, so only identical candidates compare equal. equals and hashCode
 * look only at the annotation, the result and the full-length flag.
 */
package com.nordedex.geneious.common.annotationtransfer;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.text.compare.TextComparators;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

class AnnotationCandidate implements Comparable {
    /**
     * Package-visible and mutable; AnnotationTransferer reads result.similarity and
     * result.alignment directly when it re-scores an adjusted CDS.
     */
    SequenceAnnotation annotation;
    AlignmentResult result;
    private final String label;
    private final URN urn;
    private final String source;
    private final boolean fromReference;
    private final boolean fullLength;

    AnnotationCandidate(SequenceAnnotation annotation, AlignmentResult result, String label, URN urn, String source, boolean fromReference, boolean fullLength) {
        this.annotation = annotation;
        this.result = result;
        this.label = label;
        this.urn = urn;
        this.source = source;
        this.fromReference = fromReference;
        this.fullLength = fullLength;
    }

    public boolean isFullLength() {
        return this.fullLength;
    }

    /**
     * Label, URN, source and fromReference play no part in equality, so two candidates that differ
     * only in those fields are equal and share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            AnnotationCandidate that = (AnnotationCandidate) o;
            return this.fullLength == that.fullLength && Objects.equals(this.annotation, that.annotation) && Objects.equals(this.result, that.result);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.annotation, this.result, this.fullLength);
    }

    /**
     * A negative result means this candidate sorts before the other. Each key is tried in turn,
     * and the first non-zero difference decides.
     */
    public int compareCandidates(AnnotationCandidate other) {
        // Example: if other is full length and this is not, the result is 1 - 0 = 1, so this sorts
        // after and full-length candidates come first.
        int lengthDiff = (other.fullLength ? 1 : 0) - (this.fullLength ? 1 : 0);
        if (lengthDiff != 0) {
            return lengthDiff;
        } else {
            // Example: if this is from the reference and other is not, the result is 1 - 0 = 1, so
            // candidates not from the reference sort first.
            int referenceDiff = (other.fromReference ? 0 : 1) - (this.fromReference ? 0 : 1);
            if (referenceDiff != 0) {
                return referenceDiff;
            } else {
                // Only the sign of the difference is used, so even a tiny gap in similarity
                // decides the order, and the higher similarity comes first.
                double percentDiff = other.result.similarity - this.result.similarity;
                if (percentDiff != 0.0D) {
                    return percentDiff > 0.0D ? 1 : -1;
                } else {
                    // Compares the length of the first interval, with an annotation that has no
                    // intervals counting as 0, so the longer first interval sorts first.
                    int intervalLengthDiff = (other.annotation.getNumberOfIntervals() > 0 ? other.annotation.getInterval(0).getLength() : 0) - (this.annotation.getNumberOfIntervals() > 0 ? this.annotation.getInterval(0).getLength() : 0);
                    if (intervalLengthDiff != 0) {
                        return intervalLengthDiff;
                    } else {
                        int nameDiff = this.annotation.getName().compareTo(other.annotation.getName());
                        if (nameDiff != 0) {
                            return nameDiff;
                        } else {
                            // A null label sorts before any non-null label; non-null labels are
                            // ordered by TextComparators.comparator().
                            int labelDiff = Objects.compare(this.label, other.label, Comparator.nullsFirst(TextComparators.comparator()));
                            if (labelDiff != 0) {
                                return labelDiff;
                            } else {
                                List<SequenceAnnotationInterval> thisIntervals = this.annotation.getIntervals();
                                List<SequenceAnnotationInterval> otherIntervals = other.annotation.getIntervals();
                                // Fewer intervals sorts first. Once the counts match, the loop
                                // below can index both lists with the same i.
                                int numIntervalsDiff = thisIntervals.size() - otherIntervals.size();
                                if (numIntervalsDiff != 0) {
                                    return numIntervalsDiff;
                                } else {
                                    // Intervals are paired by position, compared by minimum index,
                                    // then maximum index, then direction, then the two truncation
                                    // flags.
                                    for (int i = 0; i < thisIntervals.size(); ++i) {
                                        SequenceAnnotationInterval thisInterval = (SequenceAnnotationInterval) thisIntervals.get(i);
                                        SequenceAnnotationInterval otherInterval = (SequenceAnnotationInterval) otherIntervals.get(i);
                                        int minDiff = thisInterval.getMinimumIndex() - otherInterval.getMinimumIndex();
                                        if (minDiff != 0) {
                                            return minDiff;
                                        }

                                        int maxDiff = thisInterval.getMaximumIndex() - otherInterval.getMaximumIndex();
                                        if (maxDiff != 0) {
                                            return maxDiff;
                                        }

                                        // Directions are ordered by the text of their enum names,
                                        // not by their ordinal.
                                        int directionDiff = thisInterval.getDirection().name().compareTo(otherInterval.getDirection().name());
                                        if (directionDiff != 0) {
                                            return directionDiff;
                                        }

                                        // Boolean.compare puts false before true, so an interval
                                        // that is not truncated at that end sorts first.
                                        int thisBound = Boolean.compare(thisInterval.isTruncatedAtMinimumIndex(), otherInterval.isTruncatedAtMinimumIndex());
                                        if (thisBound != 0) {
                                            return thisBound;
                                        }

                                        int otherBound = Boolean.compare(thisInterval.isTruncatedAtMaximumIndex(), otherInterval.isTruncatedAtMaximumIndex());
                                        if (otherBound != 0) {
                                            return otherBound;
                                        }
                                    }

                                    List<SequenceAnnotationQualifier> thisQualifiers = this.annotation.getQualifiers();
                                    List<SequenceAnnotationQualifier> otherQualifiers = other.annotation.getQualifiers();
                                    // More qualifiers sorts later. When the counts are equal,
                                    // qualifiers are compared pairwise in list order by name and
                                    // then by value.
                                    int i = thisQualifiers.size() - otherQualifiers.size();
                                    if (i != 0) {
                                        return i;
                                    } else {
                                        for (int j = 0; j < thisQualifiers.size(); ++j) {
                                            SequenceAnnotationQualifier thisQualifier = (SequenceAnnotationQualifier) thisQualifiers.get(j);
                                            SequenceAnnotationQualifier otherQualifier = (SequenceAnnotationQualifier) otherQualifiers.get(j);
                                            int qualifierNameDiff = thisQualifier.getName().compareTo(otherQualifier.getName());
                                            if (qualifierNameDiff != 0) {
                                                return qualifierNameDiff;
                                            }

                                            int valueDiff = thisQualifier.getValue().compareTo(otherQualifier.getValue());
                                            if (valueDiff != 0) {
                                                return valueDiff;
                                            }
                                        }

                                        // Reached only when every key above matched, so this is
                                        // the only path that yields 0.
                                        return 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String getLabel() {
        return this.label;
    }

    public URN getUrn() {
        return this.urn;
    }

    public String getSource() {
        return this.source;
    }

    public boolean isFromReference() {
        return this.fromReference;
    }

    /**
     * Any argument that is not an AnnotationCandidate raises ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object obj) {
        return this.compareCandidates((AnnotationCandidate) obj);
    }

}
