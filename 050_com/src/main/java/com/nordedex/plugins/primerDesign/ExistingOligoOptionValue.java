/*
 * Represents an existing oligo document as a selectable option value whose description summarises
 * its binding length, Tm and %GC. Instances come only from create, which accepts only
 * OligoSequenceDocument sources and rejects zero-length binding sequences. getSequence resolves
 * the primer sequence lazily and caches it. It uses the oligo's binding sequence when the source
 * is an oligo document, otherwise the sequence cut out by the primer annotation, and otherwise the
 * source's whole sequence text. isProbe checks the oligo type in the same order, document first,
 * then field value.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.AnnotationQualifiers;

import java.util.Arrays;

import jebl.evolution.sequences.Utils;

public class ExistingOligoOptionValue extends Options.OptionValue {
    private final PrimerSource primerSource;
    private final SequenceAnnotation primerAnnotation;
    /**
     * Filled on the first getSequence call and never cleared here, so later calls return the first
     * result.
     */
    private CharSequence cachedSequence;

    private ExistingOligoOptionValue(String name, String description, PrimerSource primerSource, SequenceAnnotation primerAnnotation) {
        // The name is passed as both of the first two OptionValue arguments.
        super(name, name, description);
        this.primerSource = primerSource;
        this.primerAnnotation = primerAnnotation;
    }

    public CharSequence getSequence() {
        if(cachedSequence == null) {
            if (primerSource.getDocument() instanceof OligoSequenceDocument) {
                cachedSequence = ((OligoSequenceDocument) primerSource.getDocument()).getBindingSequence();
            } else {
                if(primerAnnotation != null) {
                    cachedSequence = computeSequence(primerSource, primerAnnotation);
                } else {
                    cachedSequence = primerSource.getSequenceText();
                }
            }
        }
        return cachedSequence;
    }

    public PrimerSource getPrimerSource() {
        return primerSource;
    }

    public SequenceAnnotation getPrimerAnnotation() {
        return primerAnnotation;
    }

    public boolean isProbe() {
        if(primerSource.getDocument() instanceof OligoSequenceDocument) {
            return ((OligoSequenceDocument)primerSource.getDocument()).getOligoType() == OligoSequenceDocument.OligoType.PROBE;
        }
        // Fallback for sources whose loaded document is not an oligo. It compares the stored field
        // against PROBE's string form, so a missing field gives false.
        Object oligoType = primerSource.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
        return OligoSequenceDocument.OligoType.PROBE.toString().equals(oligoType);
    }

    public static ExistingOligoOptionValue create(String name, PrimerSource primerSource) throws DocumentOperationException {
        if(primerSource.getDocument() instanceof OligoSequenceDocument) {
            OligoSequenceDocument oligo = ((OligoSequenceDocument)primerSource.getDocument());
            SequenceAnnotation primerAnnotation = oligo.getPrimerAnnotation();
            int length = oligo.getBindingSequence().length();
            // An empty binding sequence is reported as a document error rather than producing an
            // option that cannot be used.
            if(length == 0) {
                throw new EmptyPrimerException(primerSource.getAnnotatedDocument());
            }
            
            Object tm = null;
            Object gcContent = null;
            // Qualifiers on the primer annotation take precedence. Document-level fields only fill
            // values that the annotation lacks, and only when the annotated document class is an
            // oligo type.
            if(primerAnnotation != null) {
                tm = primerAnnotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
                gcContent = primerAnnotation.getQualifierValue("%GC");
            }
            AnnotatedPluginDocument annoDoc = primerSource.getAnnotatedDocument();
            if(OligoSequenceDocument.class.isAssignableFrom(annoDoc.getDocumentClass())) {
                if(tm == null) {
                    tm = annoDoc.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
                }
                if(gcContent == null) {
                    gcContent = primerSource.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
                }
            }
            // For example, 20 bases with Tm 58.3 and GC 50 gives the description "20bp, Tm: 58.3,
            // GC: 50". A missing value drops its part.
            String description = length + "bp";
            if(tm != null) {
                description += ", Tm: " + tm;
            }
            if(gcContent != null) {
                description += ", GC: "+ gcContent;
            }            
            return new ExistingOligoOptionValue(name, description, primerSource, primerAnnotation);
        }

        throw new IllegalArgumentException("Document must be an instance of OligoSequenceDocument");
    }


    private static String computeSequence(final PrimerSource primerSource, SequenceAnnotation oligoAnnotation) {
        int sequenceLength = primerSource.getSequenceLength();
        // Only the first interval of the annotation is used.
        int from = oligoAnnotation.getIntervals().get(0).getFrom();
        int to = oligoAnnotation.getIntervals().get(0).getTo();
        boolean reverse = false;
        // A start after the end marks a reverse-strand primer. The bounds are swapped so slicing
        // works forward, and the result is reverse-complemented at the end.
        if(from > to) {
            int temp = from;
            from = to;
            to = temp;
            reverse = true;
        }
        // shift positions into the range 1..sequenceLength
        while(from < 1) {
            from += sequenceLength;
            to += sequenceLength;
        }
        // Example with length 100: an interval from -4 to 5 becomes 96 to 105 after one wrap,
        // keeping its width while leaving the end past the origin.
        while(from > sequenceLength) {
            from -= sequenceLength;
            to -= sequenceLength;
        }
        String bindingSequence = oligoAnnotation.getQualifierValue(AnnotationQualifiers.BINDING_SEQUENCE);
        // Any qualifier value other than the empty string is returned directly, skipping both
        // slicing and reverse-complementing.
        if(!"".equals(bindingSequence)) {
            return bindingSequence;
        }
        CharSequence sequenceString = primerSource.getSequenceText();
        String primerSequence;
        // The primer spans the origin, so the tail of the sequence is joined to its head. In the
        // 96..105 example that is subSequence(95,100) followed by subSequence(0,5), giving 10
        // bases.
        if(to > sequenceLength) {
            primerSequence = CharSequenceUtilities.concatenate(
                    Arrays.asList(sequenceString.subSequence(from - 1, sequenceLength), sequenceString.subSequence(0, to - sequenceLength))
            ).toString();
        } else {
            // Positions are 1-based and inclusive, so from..to maps to subSequence(from - 1, to).
            primerSequence = sequenceString.subSequence(from - 1, to).toString();
        }


        if(reverse) {
            primerSequence = Utils.reverseComplement(primerSequence);
        }
        return primerSequence;
    }

    /**
     * Raised by create when an oligo's binding sequence is empty. The message names the document.
     */
    public static class EmptyPrimerException extends DocumentOperationException {

        public EmptyPrimerException(AnnotatedPluginDocument primer) {
            super(getMessageString(primer));
        }

        private static String getMessageString(AnnotatedPluginDocument primer) {
            // The message is built in a static helper because the super call must come first.
            // Passing a non-oligo document throws IllegalArgumentException here instead of
            // building the exception.
            if (!OligoSequenceDocument.class.isAssignableFrom(primer.getDocumentClass())) {
                throw new IllegalArgumentException("Cannot call this on a non-OligoSequenceDocument");
            }
            return "The primer document \"" +
                            primer.getName() + "\" contains a zero-length primer. Such primers are not valid.";
        }
    }
}
