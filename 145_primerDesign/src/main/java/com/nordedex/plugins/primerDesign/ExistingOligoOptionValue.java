/*
 * ExistingOligoOptionValue is an option entry for an existing primer or probe, holding the wrapped
 * source document and, optionally, the binding annotation on it. create works out a length and
 * reads Tm and GC values from annotation qualifiers or document fields to build the description.
 * It returns null when a found annotation fails isValidAnnotation. getSequence later resolves the
 * bases lazily, from the oligo's binding sequence, the annotation's region or the whole sequence,
 * and caches them. The static helpers pick a single suitable annotation and read the bases it
 * covers.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.Utils;

/**
 * Instances come only from create, since the constructor is private.
 */
class ExistingOligoOptionValue extends Options.OptionValue {

    /**
     * Cached bases; null until getSequence first runs, after which the cached value is returned
     * without reading the document again.
     */
    private CharSequence sequence;
    private AnnotatedDocumentWrapper originalSequence;
    /**
     * May be null, in which case the oligo binding sequence or the whole sequence supplies the
     * bases.
     */
    private final SequenceAnnotation originalAnnotation;

    private ExistingOligoOptionValue(String existingOligoName, String description, AnnotatedDocumentWrapper originalSequence, SequenceAnnotation originalAnnotation) {
        // The oligo name is used as both the option value's name and its label.
        super(existingOligoName, existingOligoName, description);
        this.originalSequence = originalSequence;
        this.originalAnnotation = originalAnnotation;
    }

    public CharSequence getSequence() {
        if(sequence == null) {
            // Oligo documents take precedence, so their binding sequence is used even when an
            // annotation is also held.
            if(originalSequence.getSequenceDocument() instanceof OligoSequenceDocument) {
                sequence = ((OligoSequenceDocument)originalSequence.getSequenceDocument()).getBindingSequence();
            } else {
                if(originalAnnotation != null) {
                    sequence = getPrimerSequenceStringUsingAnnotation(originalSequence, originalAnnotation);
                } else {
                    sequence = originalSequence.getCharSequence();
                }
            }
        }
        return sequence;
    }

    public AnnotatedDocumentWrapper getOriginalSequence() {
        return originalSequence;
    }

    public SequenceAnnotation getOriginalAnnotation() {
        return originalAnnotation;
    }

    static ExistingOligoOptionValue create(String existingOligoName, AnnotatedDocumentWrapper originalSequence, SequenceAnnotation originalAnnotation) {
        int length;
        if(originalSequence.getSequenceDocument() instanceof OligoSequenceDocument) {
            length = ((OligoSequenceDocument)originalSequence.getSequenceDocument()).getBindingSequence().length();
        } else if(originalAnnotation != null || (originalAnnotation = getOligoAnnotationIfValid(originalSequence)) != null) {
            if(!isValidAnnotation(originalSequence, originalAnnotation)) {
                return null;
            }
            // Only the first interval is read; isValidAnnotation has already required every
            // interval to equal it.
            length = originalAnnotation.getIntervals().get(0).getLength();
        } else {
            // With no usable annotation, the description reports the whole sequence length.
            length = originalSequence.getSequenceLength();
        }

        Object meltingPoint = null;
        Object gcContent = null;

        // Annotation qualifiers are read first, and the document fields below only fill values
        // still missing.
        if(originalAnnotation != null) {
            meltingPoint = originalAnnotation.getQualifierValue(OligoSequenceDocument.TM_FIELD.getName());
            gcContent = originalAnnotation.getQualifierValue(OligoSequenceDocument.PERCENT_GC_FIELD.getName());
        }

        AnnotatedPluginDocument sourceDocument = originalSequence.getAnnotatedDocument();
        // Document-level Tm and GC fields are read only when the source document's class is an
        // oligo class.
        if(OligoSequenceDocument.class.isAssignableFrom(sourceDocument.getDocumentClass())) {
            if(meltingPoint == null) {
                meltingPoint = sourceDocument.getFieldValue(OligoSequenceDocument.TM_FIELD.getCode());
            }
            if(gcContent == null) {
                gcContent = originalSequence.getAnnotatedDocument().getFieldValue(OligoSequenceDocument.PERCENT_GC_FIELD.getCode());
            }
        }

        // The description is the length followed by whichever values were found; for example, a 20
        // bp oligo with only a Tm value gives "20bp, Tm: " followed by that value.
        String description = length + "bp";
        if(meltingPoint != null) {
            description += ", Tm: " + meltingPoint;
        }
        if(gcContent != null) {
            description += ", GC: " + gcContent;
        }
        return new ExistingOligoOptionValue(existingOligoName, description, originalSequence, originalAnnotation);
    }

    /**
     * Collects every primer_bind, primer_bind_reverse and DNA probe bind annotation. It returns
     * null when no candidate spans the whole sequence, or when two spanning candidates differ in
     * type or direction. Otherwise it returns the last candidate whose first interval runs from 1
     * to the sequence length.
     */
    private static SequenceAnnotation getOligoAnnotationIfValid(AnnotatedDocumentWrapper originalSequence) {
        SequenceAnnotation match = null;
        List<SequenceAnnotation> potentialMatches = new ArrayList<SequenceAnnotation>();
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(originalSequence.getSequenceAnnotations(), "primer_bind"));
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(originalSequence.getSequenceAnnotations(), "primer_bind_reverse"));
        potentialMatches.addAll(SequenceUtilities.getAnnotationsOfType(originalSequence.getSequenceAnnotations(), "DNA probe bind"));

        // A single candidate is returned as is, even if it covers only part of the sequence;
        // create then checks it with isValidAnnotation.
        if(potentialMatches.size() == 1) {
            return potentialMatches.get(0);
        }

        for(SequenceAnnotation annotation : potentialMatches) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            // Only the first interval is examined, and it must cover residue 1 through the last
            // residue.
            if(interval.getLength() == originalSequence.getSequenceLength() &&
                    interval.getMinimumIndex() == 1 &&
                    interval.getMaximumIndex() == originalSequence.getSequenceLength()) {

                if(match == null) {
                    match = annotation;
                } else {
                    // Two full-length candidates are accepted only if they share type and
                    // direction; for example, a primer_bind and a primer_bind_reverse both
                    // spanning the sequence give null.
                    if(!(match.getType().equals(annotation.getType())) ||
                            interval.getDirection() !=
                            match.getIntervals().get(0).getDirection()) {

                        return null;
                    }
                    match = annotation;
                }
            }
        }
        return match;
    }

    /**
     * Return the bases coded by {@code documentWrapper} for {@code annotation}.
     * If the annotation has a Sequence qualifier, that is used,
     * otherwise the bases covered by the annotation are returned optionally reverse complemented if the annotation is reverse
     *
     * @param documentWrapper Document containing the region on a DNA probe for which you wish to retrieve the binding sequence
     * @param annotation The annotation to retrieve the sequence for
     * @return The bases bound by this annotation
     */
    static String getPrimerSequenceStringUsingAnnotation(AnnotatedDocumentWrapper documentWrapper, SequenceAnnotation annotation) {
        // Coordinates are 1-based and inclusive, as the subSequence(start - 1, end) calls below
        // show.
        int width = documentWrapper.getSequenceLength();
        int start = annotation.getIntervals().get(0).getFrom();
        int end = annotation.getIntervals().get(0).getTo();
        // We make reverse annotations normal for the purposes of extracting the sequence
        boolean reverseComplement = false;
        // A from greater than to marks a reverse annotation, so the ends are swapped to extract
        // forwards and the result is reverse complemented at the end.
        if(start > end) {
            int temp = start;
            start = end;
            end = temp;
            reverseComplement = true;
        }
        // Ensure that start and end are within the range of the sequence
        while(start < 1) {
            // Each pass shifts both ends by one sequence width, so the span keeps its length; for
            // example, width 100, start -4 and end 5 end up as start 96 and end 105.
            start += width;
            end += width;
        }
        // A start beyond the sequence is pulled back the same way; for example, width 100, start
        // 205 and end 210 become 5 to 10.
        while(start > width) {
            start -= width;
            end -= width;
        }

        // Any qualifier value other than the empty string is returned at once, with no extraction
        // from the document and no reverse complementing.
        String sequence = annotation.getQualifierValue("Sequence");

        if(!"".equals(sequence)) {
            return sequence;
        }

        CharSequence documentSequence = documentWrapper.getCharSequence();
        if(end > width) {   // We're going over the end so we must concatenate the sequence
            // Example: width 100, start 96 and end 105 join residues 96 to 100 with residues 1 to
            // 5, giving 10 bases.
            sequence = CharSequenceUtilities.concatenate(Arrays.asList(
                    documentSequence.subSequence(start - 1, width),
                    documentSequence.subSequence(0, end - width))).toString();
        } else {    // We can just get a subsequence of the document sequence
            sequence = documentSequence.subSequence(start - 1, end).toString();
        }
        // Reverse complementing happens after extraction, so a wrapped reverse region is
        // complemented as one joined string.
        return reverseComplement ? Utils.reverseComplement(sequence) : sequence;
    }

    /**
     * Accepts only a primer or probe annotation type on a non-empty sequence, with at least one
     * interval and all intervals equal to the first. On a linear sequence that interval must also
     * lie within 1 to the sequence length, while circular sequences skip this bounds check.
     */
    private static boolean isValidAnnotation(AnnotatedDocumentWrapper originalSequence, SequenceAnnotation annotation) {
        if(originalSequence.getSequenceLength() == 0) {
            return false;
        }
        boolean isPrimerAnnotation = annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse") || annotation.getType().equals("DNA probe bind");
        SequenceAnnotationInterval firstInterval = null;
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(isPrimerAnnotation && (!intervals.isEmpty())) {
            if(intervals.size() >= 1) {
                for(SequenceAnnotationInterval interval : intervals) {
                    if(firstInterval == null) {
                        firstInterval = interval;
                    } else {
                        // Several intervals are tolerated only when each equals the first, so
                        // callers can rely on interval 0 alone.
                        if(!firstInterval.equals(interval)) {
                            return false;
                        }
                    }
                }
            }

            if(!originalSequence.getSequenceDocument().isCircular() && ((firstInterval.getMinimumIndex() < 1 || firstInterval.getMaximumIndex() > originalSequence.getSequenceLength()))) {
                return false;
            }
            return true;
        }

        return false;
    }
}
