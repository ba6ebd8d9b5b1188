/*
 * Grades how well a nucleotide document carries site 1 and site 2 of a gateway att site, trying
 * weaker evidence in turn. The grades are: annotated in the expected direction, annotated in any
 * direction, exact bases anywhere, and bases with flanks relaxed to Ns. Each attempt builds a
 * fresh GatewaySiteRegionAnnotationFinder over either the document's annotations or one synthetic
 * annotation spanning the whole sequence. A failed attempt throws instead of returning false when
 * its finder saw an annotation numbering the site above 2.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.List;

public class SiteMatcher {
    private final String documentName;
    private final String sequenceString;
    private final int siteNumber;
    private final Site site;
    private final List<SequenceAnnotation> annotations;

    public SiteMatcher(NucleotideSequenceDocument document, int siteNumber, Site site) {
        documentName = document.getName();
        sequenceString = document.getSequenceString();
        annotations = document.getSequenceAnnotations();
        this.siteNumber = siteNumber;
        this.site = site;
    }

    private boolean hasMatchingSite(boolean annotated, boolean checkDirection, boolean exactBases) throws DocumentOperationException {
        // The synthetic annotation is named for site 1 and typed for site 2, so its name check
        // passes for either site number.
        List<SequenceAnnotation> annotationsToCheck = annotated ? annotations : wholeAnnotation(site, sequenceString.length());
        AnnotationFinder finder = getFinder(exactBases, checkDirection);
        final boolean foundAnnotation = !finder.getAnnotations(annotationsToCheck).isEmpty();
        if (!foundAnnotation) {
            // The cast holds because getFinder always creates a GatewaySiteRegionAnnotationFinder.
            // The index reflects only this attempt, since each call makes a new finder.
            int multiSiteIndex = ((GatewaySiteRegionAnnotationFinder) finder).multiSiteGatewaySiteIndex();
            if (multiSiteIndex != -1) {
                // The message uses the enum name, such as AttB1, AttB2 and AttB3, not the attB
                // form used in annotations.
                throw new DocumentOperationException(documentName + " did not contain both " + site.name() + 1 + " and " + site.name() + 2 +
                        " sites, but there was a " + site.name() + multiSiteIndex + " site. " + Program.name() +
                        " can only deal with sites 1 and 2 at present.");
            }
        }
        return foundAnnotation;
    }

    private static Matchedness matchednessFor(NucleotideSequenceDocument doc, int siteNumber, Site site) throws DocumentOperationException {
        // The first test that succeeds decides the grade, so stricter grades win. An exception
        // from any step ends the grading.
        SiteMatcher matcher = new SiteMatcher(doc, siteNumber, site);
        if (matcher.hasMatchingSite(true, true, false)) return Matchedness.Annotated;
        if (matcher.hasMatchingSite(true, false, false)) return Matchedness.Annotated_Wrong_Direction;
        if (matcher.hasMatchingSite(false, false, true)) return Matchedness.Exact_Unannotated;
        if (matcher.hasMatchingSite(false, false, false)) return Matchedness.Inexact_Unannotated;
        return Matchedness.Terrible;
    }

    public static List<SequenceAnnotation> wholeAnnotation(Site site, int length) {
        return Collections.singletonList(
                new SequenceAnnotation(site.toString() + 1, site.toString() + 2, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, length)}));
    }

    public static Matchedness[] getMatchedness(NucleotideSequenceDocument doc, Site site) throws DocumentOperationException {
        // Element 0 grades site 1 and element 1 grades site 2.
        return new Matchedness[]{matchednessFor(doc, 1, site), matchednessFor(doc, 2, site)};
    }


    public enum Matchedness {
        /**
         * Only the two annotation-based grades report isAnnotated as true.
         */
        Annotated(true),
        Annotated_Wrong_Direction(true),
        Exact_Unannotated(false),
        Inexact_Unannotated(false),
        Terrible(false);
        private final boolean annotated;

        Matchedness(boolean annotated) {
            this.annotated = annotated;
        }

        public boolean isAnnotated() {
            return annotated;
        }
    }

    public AnnotationFinder getFinder(boolean checkBases, boolean checkDirection) throws DocumentOperationException {
        // checkBases becomes the finder's exact flag, which chooses the real flank bases over Ns.
        return new GatewaySiteRegionAnnotationFinder(site, siteNumber, sequenceString, checkBases, checkDirection);
    }
}
