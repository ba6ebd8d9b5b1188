/*
 * Reads forward "primer_bind" and reverse "primer_bind_reverse" annotations from a nucleotide
 * sequence, pairs them by their "annotation group" qualifier, and extracts the region each pair
 * spans as a PCR product. All pairing happens once in the constructor; primerPairs then stays
 * fixed, and callers address a pair by its index in that list. A group that occurs more than once
 * in either direction is dropped from pairing and recorded in duplicateGroupFound. Extraction
 * copies the pair's interval, strips primer annotations of other groups, then replaces primer
 * sequences and adds extensions, returning null if replacement fails.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pairs forward and reverse primer annotations by annotation group and extracts the PCR products between them.
 */
class PcrProductExtractor {

    private final NucleotideSequenceDocument sequenceDocument;
    /**
     * Filled only by the constructor; its order follows the first appearance of each surviving
     * forward group, and that order defines the primerIndex used by other methods.
     */
    private final List<PrimerPair> primerPairs = new ArrayList<PrimerPair>();

    /**
     * Set to true by removeDuplicateGroups when any group repeats among the forward or the reverse
     * annotations.
     */
    private boolean duplicateGroupFound;

    PcrProductExtractor(AnnotatedPluginDocument document) throws DocumentOperationException {
        // The cast fails with ClassCastException if the wrapped document is not a nucleotide
        // sequence.
        this((NucleotideSequenceDocument) document.getDocument());
    }

    PcrProductExtractor(NucleotideSequenceDocument document) {
        // Both fields are assigned before findPrimerPairs runs, because that call may set
        // duplicateGroupFound to true and createValidPair passes sequenceDocument into each
        // PrimerPair.
        duplicateGroupFound = false;
        sequenceDocument = document;

        List<SequenceAnnotation> forwards = SequenceUtilities.getAnnotationsOfType(document, "primer_bind");
        List<SequenceAnnotation> rev = SequenceUtilities.getAnnotationsOfType(document, "primer_bind_reverse");
        primerPairs.addAll(findPrimerPairs(forwards, rev));
    }

    String getPrimerName(int index) {
        return primerPairs.get(index).describe();
    }

    DefaultNucleotideSequence extractPcrProduct(int primerIndex) {
        SequenceAnnotationInterval primerInterval = getPrimerInterval(primerIndex);
        DefaultNucleotideSequence pcrProductDocument =
                (DefaultNucleotideSequence)SequenceExtractionUtilities.extractIntervals(sequenceDocument, primerInterval);
        removeOtherGroupAnnotations(primerIndex, pcrProductDocument);

        //copy primer sequences over
        SequenceAnnotation forward = getFirstAnnotationOfType(pcrProductDocument, "primer_bind");
        SequenceAnnotation reverse = getFirstAnnotationOfType(pcrProductDocument, "primer_bind_reverse");
        // Primer extensions are added only after replacement succeeds; on failure the extracted
        // document is discarded and the caller gets null.
        if(new ExtractionFromPrimerAnnotation().replacePrimerSequencesInPcrProduct(pcrProductDocument, forward, reverse, null)) {
            //and add any primer extensions
            ExtractionFromPrimerAnnotation.addPrimerExtensionToDocument(pcrProductDocument, forward);
            ExtractionFromPrimerAnnotation.addPrimerExtensionToDocument(pcrProductDocument, reverse);
        } else {
            return null;
        }

        return pcrProductDocument;
    }

    private static SequenceAnnotation getFirstAnnotationOfType(SequenceDocument document, final String type) {
        final List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(document, type);
        // Returns null rather than throwing when the document has no annotation of the type.
        return annotations.isEmpty() ? null : annotations.get(0);

    }

    /**
     * Example: with pairs in groups "1" and "2", extracting index 0 from group "1" removes primer
     * annotations whose group is "2" or absent, since a null group never equals the pair's group;
     * annotations of other types are kept.
     */
    private void removeOtherGroupAnnotations(int primerIndex, DefaultNucleotideSequence pcrProductDocument) {
        PrimerPair pair = primerPairs.get(primerIndex);
        if(getPrimerPairCount() == 1){
            //only one primer pair, so leave all annotations and don't worry
            return;
        }

        List<? extends SequenceAnnotation> allAnnotations = pcrProductDocument.getSequenceAnnotations();

        Collection<SequenceAnnotation> annotationsToRemove = getPrimerBindAnnotations(pcrProductDocument);

        for (SequenceAnnotation annotation : annotationsToRemove) {
            String group = annotation.getQualifierValue("annotation group");
            if(!pair.getGroup().equals(group)){
                allAnnotations.remove(annotation);
            }
        }

        pcrProductDocument.setAnnotations(allAnnotations);
    }

    /**
     * Gathers the primer annotations of both directions into one list via Maps.list.
     */
    public static List<SequenceAnnotation> getPrimerBindAnnotations(NucleotideSequenceDocument document) {
        return Maps.list(SequenceUtilities.getAnnotationsOfType(document, "primer_bind"),
                                                 SequenceUtilities.getAnnotationsOfType(document, "primer_bind_reverse"));
    }

    /**
     * Checks only that each direction has at least one annotation, ignoring groups, so it can be
     * true while getPrimerPairCount returns 0.
     */
    boolean hasPrimerBindAnnotations() {
        return !SequenceUtilities.getAnnotationsOfType(sequenceDocument, "primer_bind").isEmpty() &&
               !SequenceUtilities.getAnnotationsOfType(sequenceDocument, "primer_bind_reverse").isEmpty();
    }

    int getPrimerPairCount(){
        return primerPairs.size();
    }

    boolean hasSingleDirectedPair(){
        // True only for exactly one pair whose isPcrProduct holds.
        return primerPairs.size() == 1 && primerPairs.get(0).isPcrProduct();
    }

    private List<PrimerPair> findPrimerPairs(Collection<SequenceAnnotation> forwards, Collection<SequenceAnnotation> rev) {
        // Each direction is deduplicated on its own before pairing, so a group repeated only among
        // reverse primers still loses its forward partner.
        forwards = removeDuplicateGroups(forwards);
        rev = removeDuplicateGroups(rev);

        List<PrimerPair> result = new NullIgnoringList<PrimerPair>();

        for (SequenceAnnotation forward : forwards) {
            // A forward annotation with an empty group is skipped; a null group still goes on, but
            // findAnnotationInGroup then yields no reverse, so no pair is made.
            boolean emptyGroup = "".equals(getAnnotationGroup(forward));
            if(emptyGroup){
                continue;
            }
            // Each forward yields a pair or null, and the result is added to a NullIgnoringList.
            result.add(findPairForAnnotation(rev, forward));
        }
        return result;
    }

    private PrimerPair findPairForAnnotation(Collection<SequenceAnnotation> rev, SequenceAnnotation forward) {
        String group = getAnnotationGroup(forward);
        SequenceAnnotation reverse = findAnnotationInGroup(group, rev);
        String primerName = getPrimerNameFromAnnotation(forward);
        return createPairOrNull(primerName, forward, reverse);
    }

    private static String getAnnotationGroup(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("annotation group");
    }

    private PrimerPair createPairOrNull(String primerName, SequenceAnnotation forward, SequenceAnnotation reverse) {
        // No pair is made when no reverse annotation shares the forward's group.
        return reverse == null ? null : createValidPair(primerName, forward, reverse);
    }

    private PrimerPair createValidPair(String primerName, SequenceAnnotation forward, SequenceAnnotation reverse) {
        PrimerPair result = new PrimerPair(primerName, forward, reverse, sequenceDocument);
        // A pair built from matching groups is still dropped when PrimerPair.isValidPair rejects
        // it.
        return result.isValidPair() ? result : null;
    }

    private static String getPrimerNameFromAnnotation(SequenceAnnotation annotation) {
        String name = annotation.getName();
        int space = name.indexOf(" ");
        // Keeps the text before the first space, so "F1 primer" gives "F1"; a name without a space
        // is used whole.
        return space == -1 ? name : name.substring(0, space);
    }

    /**
     * Example: forwards in groups A, B, A, A give: A stored, B stored, second A removes A and
     * marks it bad, third A skipped; the result holds only B and duplicateGroupFound becomes true.
     */
    private Collection<SequenceAnnotation> removeDuplicateGroups(Collection<SequenceAnnotation> annotations) {
        // LinkedHashMap keeps first-seen order, which fixes the order of primerPairs.
        Map<String, SequenceAnnotation> groupToAnnotation = new LinkedHashMap<String, SequenceAnnotation>();
        Set<String> badGroups = new HashSet<String>();
        for (SequenceAnnotation annotation : annotations) {
            String group = getAnnotationGroup(annotation);
            if(badGroups.contains(group))continue;
            if(groupToAnnotation.containsKey(group)){
                groupToAnnotation.remove(group);
                badGroups.add(group);
                duplicateGroupFound = true;
            }else{
                groupToAnnotation.put(group, annotation);
            }
        }

        return groupToAnnotation.values();
    }

    private static SequenceAnnotation findAnnotationInGroup(String group, Collection<SequenceAnnotation> annotations) {
        if(group == null){
            return null;
        }
        for (SequenceAnnotation annotation : annotations) {
            // The first match wins; after deduplication each group has at most one reverse
            // annotation.
            if(group.equals(getAnnotationGroup(annotation))){
                return annotation;
            }
        }
        return null;
    }


    private SequenceAnnotationInterval getPrimerInterval(int primerIndex) {
        if(primerIndex == -1){
            // Index -1 selects the whole sequence, from position 1 to its length.
            return new SequenceAnnotationInterval(1, sequenceDocument.getSequenceLength());
        }
        return primerPairs.get(primerIndex).getProductInterval();
    }

    boolean hasDuplicateGroups() {
        // Reflects only the pairing done at construction.
        return duplicateGroupFound;
    }

}
