package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Date;
import java.util.List;

/**
 * A primer or probe: a short nucleotide sequence whose binding region is marked by a "primer_bind",
 * "primer_bind_reverse" or "DNA probe bind" annotation. Bases outside the binding region (e.g. a 5' tail)
 * are an extension. The melting point and GC content are read from the qualifiers of the binding
 * annotation, which the primer characteristics generator sets.
 */
public class OligoSequenceDocument extends DefaultNucleotideSequence {

    private static final String PRIMER_BIND = "primer_bind";
    private static final String PRIMER_BIND_REVERSE = "primer_bind_reverse";
    private static final String PROBE_BIND = "DNA probe bind";

    public static final DocumentField TM_FIELD = DocumentField.createStringField("Tm", "The melting point of the oligo's binding region", "oligoTm");
    public static final DocumentField PERCENT_GC_FIELD = DocumentField.createStringField("%GC", "The GC content of the oligo's binding region", "oligoPercentGC");
    public static final DocumentField OLIGO_TYPE_FIELD = DocumentField.createStringField("Oligo Type", "Whether the oligo is a primer or a probe", "oligoType");

    /**
     * The kinds of oligo; the value of {@link #OLIGO_TYPE_FIELD} is the toString() of one of these.
     */
    public enum OligoType {
        PRIMER("Primer"),
        PROBE("Probe");

        private final String name;

        OligoType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * For XML deserialization only.
     */
    public OligoSequenceDocument() {
    }

    /**
     * An oligo that binds with all its bases; add a binding annotation to mark an extension.
     */
    public OligoSequenceDocument(String name, String description, CharSequence residues, Date created) {
        super(name, description, residues, created);
    }

    /**
     * An oligo copied from the given sequence, its annotations included.
     */
    public OligoSequenceDocument(NucleotideSequenceDocument sequence) {
        super(sequence, sequence.getCreationDate());
    }

    /**
     * @return the first primer or probe binding annotation, or null if there is none
     */
    private SequenceAnnotation getBindingAnnotation() {
        for (SequenceAnnotation annotation : getSequenceAnnotations()) {
            String type = annotation.getType();
            if ((type.equals(PRIMER_BIND) || type.equals(PRIMER_BIND_REVERSE) || type.equals(PROBE_BIND))
                    && !annotation.getIntervals().isEmpty()) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * @return the binding region (1-based, inclusive), or the whole oligo read left to right if no binding
     *         annotation marks it
     */
    public SequenceAnnotationInterval getBindingInterval() {
        SequenceAnnotation binding = getBindingAnnotation();
        if (binding == null) {
            return new SequenceAnnotationInterval(1, getSequenceLength());
        }
        return binding.getIntervals().get(0);
    }

    /**
     * @return the oligo's bases in its binding region, as the oligo reads
     */
    public CharSequence getBindingSequence() {
        SequenceAnnotationInterval interval = getBindingInterval();
        return getCharSequence().subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
    }

    /**
     * @return whether the oligo is a probe (its binding annotation is a probe's) or a primer
     */
    public OligoType getOligoType() {
        SequenceAnnotation binding = getBindingAnnotation();
        return binding != null && binding.getType().equals(PROBE_BIND) ? OligoType.PROBE : OligoType.PRIMER;
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = super.getDisplayableFields();
        fields.add(OLIGO_TYPE_FIELD);
        fields.add(TM_FIELD);
        fields.add(PERCENT_GC_FIELD);
        return fields;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        if (fieldCode.equals(OLIGO_TYPE_FIELD.getCode())) {
            return getOligoType().toString();
        }
        if (fieldCode.equals(TM_FIELD.getCode()) || fieldCode.equals(PERCENT_GC_FIELD.getCode())) {
            SequenceAnnotation binding = getBindingAnnotation();
            String qualifier = fieldCode.equals(TM_FIELD.getCode()) ? TM_FIELD.getName() : PERCENT_GC_FIELD.getName();
            return binding == null ? null : binding.getQualifierValue(qualifier);
        }
        return super.getFieldValue(fieldCode);
    }
}
