/*
 * Provides a filler sequence of gap characters of a set length with no annotations, used to pad
 * concatenated alignment rows where an alignment lacks a row.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.sequence.Sequence;

import java.util.ArrayList;
import java.util.List;

public class SequenceOfGaps implements Sequence {
    public int length;
    public String name;
    public String description;

    public SequenceOfGaps(int length, String name, String description) {
        this.length = length;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A length of zero or below yields an empty string; the dashes are rebuilt on each call.
     */
    public String getSequenceString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append("-");
        }
        return result.toString();
    }

    public List getSequenceAnnotations() {
        return new ArrayList();
    }
}
