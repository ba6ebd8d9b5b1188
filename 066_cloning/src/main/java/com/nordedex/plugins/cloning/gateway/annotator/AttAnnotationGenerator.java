/*
 * Builds att site annotations for each selected nucleotide document. For every site type chosen in
 * the options, it calls AttSiteFinder once for all the documents. It merges those hits per
 * document into lists keyed by interval, and LongestAnnotationSelector keeps one annotation per
 * interval. A document left with exactly two annotations, both of whose types map to sites with
 * displaysR set, is ordered by start. One of the pair is then replaced by a copy whose type ends
 * in "r". Every other document's annotations are returned unchanged, one list per input document.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.cloning.CloningPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * An annotation generator that can discern AttB/AttP/AttL/AttR sites and label them unambiguously.
 */
public class AttAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * The action is pro-only, shown in the popup menu at priority 0.7, and nested under the shared
     * cloning submenu.
     */
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                "Annotate att sites ...",
                "Annotate attB, attP, attL and attR sites").setProOnly(true).setInPopupMenu(true, 0.7);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions, actionOptions);
    }

    public String getHelp() {
        return "Select one or more expression clones, donor vectors, entroy clones or destination vectors to annotate with Att sites";
    }

    /**
     * Accepts one or more nucleotide sequence documents, with no upper limit.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * A fresh options object is returned each time; the documents and range are not consulted.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new AttAnnotationGeneratorOptions();
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(
            AnnotatedPluginDocument[] annotatedPluginDocuments,
            SelectionRange selectionRange,
            ProgressListener progressListener,
            Options options) throws DocumentOperationException {
        // The cast relies on options having come from getOptions; any other Options subclass
        // throws ClassCastException here.
        AttAnnotationGeneratorOptions attOptions = (AttAnnotationGeneratorOptions)options;
        boolean singleSiteOnly = attOptions.isSingleSiteOnly();
        List<Site> selectedSites = attOptions.getSelectedSites();

        // Each selected site gets one progress subtask. With no sites selected, the site loop
        // never runs and every document ends up with an empty result list.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, selectedSites.size());

        // Holds one map per document, index-aligned with annotatedPluginDocuments. Hits from
        // different sites that share an interval key collect in one list, so a single annotation
        // can be chosen per interval later.
        List<Map<SequenceAnnotationInterval, List<SequenceAnnotation>>> documentToSiteToResults = new ArrayList<Map<SequenceAnnotationInterval, List<SequenceAnnotation>>>();
        for (int i = 0; i < annotatedPluginDocuments.length; i++) {
            documentToSiteToResults.add(new HashMap<SequenceAnnotationInterval, List<SequenceAnnotation>>());
        }

        for(Site site : selectedSites) {
            // When only one site is searched, its subtask gets an empty label.
            compositeProgress.beginSubtask(selectedSites.size() == 1 ? "" : "Finding " + site.toString() + " sites");
            List<Map<SequenceAnnotationInterval, SequenceAnnotation>> motifToResults = AttSiteFinder.findSites(annotatedPluginDocuments, site, singleSiteOnly, compositeProgress);

            // findSites returns one map per document in input order, so index i names the same
            // document in both lists.
            for(int i = 0; i < motifToResults.size(); i++) {
                Map<SequenceAnnotationInterval, List<SequenceAnnotation>> allResults = documentToSiteToResults.get(i);
                Map<SequenceAnnotationInterval, SequenceAnnotation> motifResults = motifToResults.get(i);

                for (Map.Entry<SequenceAnnotationInterval, SequenceAnnotation> entry : motifResults.entrySet()) {
                    List<SequenceAnnotation> currentResultsForInterval = allResults.get(entry.getKey());

                    // The first hit at an interval creates its list; later sites append to it.
                    if(currentResultsForInterval == null) {
                        currentResultsForInterval = new ArrayList<SequenceAnnotation>();
                        allResults.put(entry.getKey(), currentResultsForInterval);
                    }
                    currentResultsForInterval.add(entry.getValue());
                }
            }
        }
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        for (int i = 0; i < annotatedPluginDocuments.length; i++) {
            // selectLongest returns annotations in hash map iteration order, not sequence order.
            // That is why the pair below is ordered by start index rather than by position in the
            // list.
            List<SequenceAnnotation> selectedAnnotations = LongestAnnotationSelector.selectLongest(documentToSiteToResults.get(i));

            // Only a pair where both types resolve to sites with displaysR set is relabelled.
            // Zero, one, three or more annotations pass through as they are.
            if(selectedAnnotations.size() != 2 || !hasRSite(selectedAnnotations.get(0)) || !hasRSite(selectedAnnotations.get(1))) {
                results.add(selectedAnnotations);
                continue;
            }

            // Example: starts of 500 and 120 give an offset of 380, so the annotation at index 1
            // (start 120) becomes the left one. Equal starts give 0, which makes index 0 the left
            // one.
            int offset = getStartIndex(selectedAnnotations.get(0)) - getStartIndex(selectedAnnotations.get(1));

            SequenceAnnotation leftSiteOnly = offset > 0 ? selectedAnnotations.get(1) : selectedAnnotations.get(0);
            SequenceAnnotation rightSiteOnly = offset > 0 ? selectedAnnotations.get(0) : selectedAnnotations.get(1);
            // The left annotation gets the "r" type only when it lies on the reverse strand, and
            // the right one only when it lies forward. A forward pair therefore relabels its right
            // member, and a reverse pair its left member.
            SequenceAnnotation leftSite = isRightToLeft(leftSiteOnly) ? asRightSite(leftSiteOnly) : leftSiteOnly;
            SequenceAnnotation rightSite = isRightToLeft(rightSiteOnly) ? rightSiteOnly : asRightSite(rightSiteOnly);

            results.add(Arrays.asList(leftSite, rightSite));

        }
        return results;
    }

    /**
     * Returns a new annotation instead of changing the old one. Its name and type are both the old
     * type followed by "r", only the first interval is kept, and the qualifiers are re-added one
     * by one.
     */
    private static SequenceAnnotation asRightSite(SequenceAnnotation leftSiteOnly) {
        String newType = leftSiteOnly.getType() + "r";
        SequenceAnnotation rightSiteOnly = new SequenceAnnotation(newType, newType, new SequenceAnnotationInterval[] { leftSiteOnly.getIntervals().get(0) });
        for (SequenceAnnotationQualifier sequenceAnnotationQualifier : leftSiteOnly.getQualifiers()) {
            rightSiteOnly.addQualifier(sequenceAnnotationQualifier);
        }
        return rightSiteOnly;
    }

    /**
     * Only the first interval's direction is checked.
     */
    private boolean isRightToLeft(SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Uses the minimum index of the first interval, so the comparison does not depend on strand.
     */
    private static int getStartIndex(SequenceAnnotation sequenceAnnotation) {
        return sequenceAnnotation.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Drops the first and last characters of the type, prefixes "A" and looks up the Site constant
     * of that name. A type with no matching constant makes valueOf throw IllegalArgumentException.
     */
    private static boolean hasRSite(SequenceAnnotation sequenceAnnotation) {
        String type = sequenceAnnotation.getType();
        return Site.valueOf("A" + type.substring(1, type.length() - 1)).displaysR;
    }
}
