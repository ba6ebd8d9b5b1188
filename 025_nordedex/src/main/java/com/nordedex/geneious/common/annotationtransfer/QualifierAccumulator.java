package com.nordedex.geneious.common.annotationtransfer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An annotation has a number of qualifiers. When annotations are merged we take the union of their qualifiers.
 * This will normally result in multiple values for each qualifier.
 * This class helps to collect and merge the qualifiers for a annotation we are building up.
 */
class QualifierAccumulator {
    /**
     * Keyed by qualifier name in first-seen order, so toQualifiers emits qualifiers in the order
     * their names were first added.
     */
    Map<String, Set<SourceMatch>> valuesByName = new LinkedHashMap<>();
    private static final String SEPARATOR = "; ";
    public QualifierAccumulator() {
    }

    /**
     * @param qualifier the qualifer to add to the accumulator
     * @param score normalized score for where this qualifier came from. For example, if the qualifier was from a
     *              transferred annotation that had a homology of 84 to the current annotation with a score of 500,
     *              you might pass 0.84
     */
    public void addValue(SequenceAnnotationQualifier qualifier, double score) {
        Set<SourceMatch> values = valuesByName.get(qualifier.getName());
        if(values == null) {
            values = new LinkedHashSet<>();
            valuesByName.put(qualifier.getName(), values);
        }
        // A value that was joined earlier is split back on "; " so its parts merge rather than
        // nest. For example, "a; b" gives "a" and "b". "a;b" stays whole because parts are not
        // trimmed.
        Iterable<String> valueParts = Splitter.on(SEPARATOR).split(qualifier.getValue());
        for (String value : valueParts) {
            values.add(new SourceMatch(value, score));
        }
    }

    public List<SequenceAnnotationQualifier> toQualifiers() {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<>();
        for (Map.Entry<String, Set<SourceMatch>> entry : valuesByName.entrySet()) {
            String name = entry.getKey();
            List<String> values = SourceMatch.namesOf(entry.getValue());
            // Rejoined with the same separator that addValue splits on, so the output can be fed
            // back in.
            qualifiers.add(new SequenceAnnotationQualifier(name, StringUtilities.join(SEPARATOR, values)));
        }
        return qualifiers;
    }
}
