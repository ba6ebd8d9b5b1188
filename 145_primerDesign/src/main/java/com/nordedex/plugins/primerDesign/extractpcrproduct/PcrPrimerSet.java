/*
 * Collects the primer annotations of one nucleotide sequence, pairs them, and cuts PCR products
 * out of the sequence. Forward and reverse primers are single-interval primer_bind or
 * primer_bind_reverse annotations pointing left-to-right or right-to-left. Pairs form
 * automatically when a forward and a reverse primer share an annotation group that no other primer
 * of the same direction uses, and the pair validates. Products are extracted either for one of
 * those pairs by index or for any forward/reverse combination chosen by list index. Unrelated
 * primer annotations are then dropped from the product, and primer sequences and extensions are
 * applied to it.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PcrPrimerSet {

    /**
     * The sequence that every pair and extraction refers to; PrimerPair copies its length and
     * circularity.
     */
    private final NucleotideSequenceDocument document;
    /**
     * Automatic pairs, built once in the constructor in forward-primer order; extractProductAt
     * indexes here.
     */
    private final List<PrimerPair> pairs = new ArrayList<PrimerPair>();
    private boolean hasDuplicateGroups = false;
    /**
     * Filtered primer lists whose indices are the combo box values in the options;
     * createPrimerPair indexes into them.
     */
    private List<SequenceAnnotation> forwardPrimers;
    private List<SequenceAnnotation> reversePrimers;

    PcrPrimerSet(NucleotideSequenceDocument document) {
        this.document = document;
        forwardPrimers = getPrimersInDirection(document, true);
        reversePrimers = getPrimersInDirection(document, false);

        List<PrimerPair> newPairs = pairPrimers(forwardPrimers, reversePrimers);
        pairs.addAll(newPairs);
    }

    public List<SequenceAnnotation> getForwardPrimers() {
        return forwardPrimers;
    }

    public List<SequenceAnnotation> getReversePrimers() {
        return reversePrimers;
    }

    /**
     * 
     * @param primerPair The primers to use
     * @return PCR product, or null in case of failure
     */
    private DefaultNucleotideSequence extractProduct(PrimerPair primerPair) {
        // getProductInterval throws IllegalStateException for a pair that does not validate,
        // instead of returning null.
        SequenceAnnotationInterval productInterval = primerPair.getProductInterval();
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{productInterval});
        // Gaps inside the interval are left out of the product.
        options.setRemoveGaps(true);
        DefaultNucleotideSequence extraction = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(document, options);

        //clean up primers
        removeUnpairedPrimers(primerPair, extraction);

        // After the cleanup the first forward and first reverse primer on the product are taken as
        // the pair's primers; either may be null.
        SequenceAnnotation forward = findPrimerInDirection(extraction, true);
        SequenceAnnotation reverse = findPrimerInDirection(extraction, false);

        // A false return here is the only path on which this method returns null.
        if(!new ExtractionFromPrimerAnnotation().replacePrimerSequencesInPcrProduct(extraction, forward, reverse, null)) {
            //the primer sequences could not be replaced in the product, so no result is returned
            return null;
        }

        // Extensions are added only once primer replacement has succeeded.
        ExtractionFromPrimerAnnotation.addPrimerExtensionToDocument(extraction, forward);
        ExtractionFromPrimerAnnotation.addPrimerExtensionToDocument(extraction, reverse);
        return extraction;
    }

    DefaultNucleotideSequence extractProductAt(int index) {
        // Index into the automatic pairs, from 0 to getPairCount() - 1.
        return extractProduct(pairs.get(index));
    }

    DefaultNucleotideSequence extractProductForPair(int forward, int reverse) {
        // Indices into forwardPrimers and reversePrimers; the combination does not have to be one
        // of the automatic pairs.
        return extractProduct(createPrimerPair(forward, reverse));
    }

    PrimerPair createPrimerPair(int forward, int reverse) {
        // An out-of-range index throws IndexOutOfBoundsException from List.get.
        return new PrimerPair(forwardPrimers.get(forward), reversePrimers.get(reverse), document);
    }

    private static SequenceAnnotation findPrimerInDirection(NucleotideSequenceDocument extraction, boolean forward) {
        List<SequenceAnnotation> primers = getPrimersInDirection(extraction, forward);
        // First match, or null when the product has no primer in that direction.
        return primers.isEmpty() ? null : primers.get(0);
    }
    /**
     * Removes primer annotations from the extracted PCR product, which are not the primers that were used
     *
     * @param primerPair The primers that were used
     * @param extraction The PCR product
     */
    private void removeUnpairedPrimers(PrimerPair primerPair, DefaultNucleotideSequence extraction) {
        // Edits the product's annotation list and writes it back with setAnnotations.
        List<SequenceAnnotation> annotations = extraction.getSequenceAnnotations();
        List<SequenceAnnotation> primerAnnotations = getPrimerAnnotations(extraction);
        for (SequenceAnnotation primer : primerAnnotations) {
            // Matching is by name, type and qualifiers, not by position, so an identical
            // annotation elsewhere on the product is also kept.
            if(!isSamePrimer(primerPair.reversePrimer, primer) && !isSamePrimer(primerPair.forwardPrimer, primer)) {
                annotations.remove(primer);
            }
        }
        extraction.setAnnotations(annotations);
    }

    public static List<SequenceAnnotation> getPrimerAnnotations(NucleotideSequenceDocument document) {
        // Both primer annotation types; direction is decided later from the interval, not from the
        // type name.
        return Maps.list(SequenceUtilities.getAnnotationsOfType(document, "primer_bind"),
                                   SequenceUtilities.getAnnotationsOfType(document, "primer_bind_reverse"));
    }

    int getPairCount() {
        return pairs.size();
    }

    /**
     * @return Pairs where both the forward and reverse primers are present.
     *         If we have multiple forward or reverse primers both using the same annotation group,
     *         none of the potential pairings for that group are returned.
     */
    private List<PrimerPair> pairPrimers(Collection<SequenceAnnotation> forwardPrimers, Collection<SequenceAnnotation> reversePrimers) {
        // Groups used by two or more primers of one direction are removed before matching.
        Collection<SequenceAnnotation> forwardUniqueByGroup = uniqueByGroup(forwardPrimers);
        Collection<SequenceAnnotation> reverseUniqueByGroup = uniqueByGroup(reversePrimers);
        List<PrimerPair> pairs = new NullIgnoringList<PrimerPair>();
        for (SequenceAnnotation forwardPrimer : forwardUniqueByGroup) {
            // Forward primers whose group is the empty string take no part in automatic pairing.
            if("".equals(getAnnotationGroup(forwardPrimer))) {
                continue;
            }
            // findPairFor gives null when no reverse primer shares the group or the pair fails
            // validation; those results are added to the NullIgnoringList.
            pairs.add(findPairFor(reverseUniqueByGroup, forwardPrimer));
        }
        return pairs;
    }

    private PrimerPair findPairFor(Collection<SequenceAnnotation> possibleReversePrimers, SequenceAnnotation forwardPrimer) {
        // First reverse primer with the same group; after uniqueByGroup there is at most one.
        SequenceAnnotation reversePrimer = findByGroup(getAnnotationGroup(forwardPrimer), possibleReversePrimers);
        return makePair(getPrimerBaseName(forwardPrimer), forwardPrimer, reversePrimer);
    }

    private static String getAnnotationGroup(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("annotation group");
    }

    private PrimerPair makePair(String base, SequenceAnnotation forwardPrimer, SequenceAnnotation reversePrimer) {
        // Null when no reverse primer matched.
        return reversePrimer == null ? null : makeValidPair(base, forwardPrimer, reversePrimer);
    }

    private PrimerPair makeValidPair(String base, SequenceAnnotation primer1, SequenceAnnotation primer2) {
        PrimerPair pair = new PrimerPair(primer1, primer2, document);
        // A pair that fails validate() is dropped and its reason is not kept.
        return pair.validate() == null ? pair : null;
    }

    private static String getPrimerBaseName(SequenceAnnotation primer) {
        String name = primer.getName();
        // The base name is the text before the first space, e.g. 'F1 fwd' gives 'F1'; a name
        // without spaces is returned whole.
        int startOfSuffix = name.indexOf(" ");
        if (startOfSuffix == -1) return name;
        return name.substring(0, startOfSuffix);
    }

    private Collection<SequenceAnnotation> uniqueByGroup(Collection<SequenceAnnotation> pairMembers) {
        // Insertion order keeps the surviving annotations in their input order.
        Map<String, SequenceAnnotation> annotationsByGroup = new LinkedHashMap<String, SequenceAnnotation>();
        Set<String> groupsWithMoreThanOneAnnotationInGroup = new HashSet<String>();
        for (SequenceAnnotation annotation : pairMembers) {
            String group = getAnnotationGroup(annotation);
            // Example: groups A, B, A, A keep only B; the second A removes the first and marks A,
            // and the fourth A is skipped here.
            if(groupsWithMoreThanOneAnnotationInGroup.contains(group)) {
                continue;
            }
            if(annotationsByGroup.containsKey(group)) {
                annotationsByGroup.remove(group);
                groupsWithMoreThanOneAnnotationInGroup.add(group);
                hasDuplicateGroups = true;
            } else {
                annotationsByGroup.put(group, annotation);
            }
        }
        return annotationsByGroup.values();
    }

    private static SequenceAnnotation findByGroup(String group, Collection<SequenceAnnotation> possibleMatches) {
        // A null group never matches.
        if(group == null) {
            return null;
        }
        for (SequenceAnnotation annotation : possibleMatches) {
            if(group.equals(getAnnotationGroup(annotation))) {
                return annotation;
            }
        }
        return null;
    }

    private static List<SequenceAnnotation> getPrimersInDirection(NucleotideSequenceDocument document, boolean forward) {
        List<SequenceAnnotation> primers = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : getPrimerAnnotations(document)) {
            if (isInDirection(annotation, forward)) {
                primers.add(annotation);
            }
        }
        return primers;
    }

    private static boolean isInDirection(SequenceAnnotation annotation, boolean forward) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Primers with no interval or several intervals belong to neither direction.
        if (intervals.size() != 1) return false;
        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        // The bothWays and none directions fall into neither list.
        return (direction == SequenceAnnotationInterval.Direction.leftToRight && forward) ||
                (direction == SequenceAnnotationInterval.Direction.rightToLeft && !forward);
    }

    private static boolean isSamePrimer(SequenceAnnotation a, SequenceAnnotation b) {
        // Equality of name, type and qualifiers; intervals are not compared.
        return a.getName().equals(b.getName()) &&
               a.getType().equals(b.getType()) &&
               a.getQualifiers().equals(b.getQualifiers());
    }

}
