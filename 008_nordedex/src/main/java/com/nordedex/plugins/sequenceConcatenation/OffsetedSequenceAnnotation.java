/*
 * Wraps an annotation so it can sit inside a concatenated sequence, shifting each interval by the
 * member's start and passing qualifiers, description and type through unchanged.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.sequence.DefaultSequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;

public class OffsetedSequenceAnnotation implements SequenceAnnotation {
    private int offset;
    public SequenceAnnotation annotation;

    public OffsetedSequenceAnnotation(SequenceAnnotation annotation, int offset) {
        this.annotation = annotation;
        this.offset = offset;
    }

    /**
     * Builds a new interval list on every call; for example, an interval from 2 to 4 with offset 5
     * becomes 7 to 9.
     */
    public final List getIntervals() {
        List result = new ArrayList();
        for (Object interval : annotation.getIntervals()) {
            SequenceAnnotationInterval sequenceAnnotationInterval = (SequenceAnnotationInterval) interval;
            result.add(new DefaultSequenceAnnotationInterval(sequenceAnnotationInterval.getFrom() + offset,
                    sequenceAnnotationInterval.getTo() + offset));
        }
        return result;
    }

    public final List getQualifiers() {
        return annotation.getQualifiers();
    }

    public final String getShortDescription() {
        return annotation.getShortDescription();
    }

    public final String getType() {
        return annotation.getType();
    }
}
