package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * Looks for site regions.
 * Other details:
 *      finds gateway recombination site regions in an annotated document
 *      extends AnnotationFinder
 *      uses SiteFinder to locate the site within a matching annotation.
 *
 */
public class GatewaySiteRegionAnnotationFinder extends AnnotationFinder {
    /**
     * The site whose name is matched in annotation names and types and passed to SiteFinder.
     */
    private final Site  site;
    private final AnnotatedPluginDocument document;
    private final String sequenceString;
    private final boolean circular;
    private final boolean checkDirection;
    private final int orientation;
    /**
     * Starts at -1 and is set only by matchesSiteName when a digit above 2 follows the site name.
     * It is never reset, so it keeps the last such index seen over all calls.
     */
    private int multiSiteIndex = -1;


    /**
     * construct a Site Region finder
     * @param site The Gateway Site being searched for
     * @param direction A flag to indicate if it is the 1 or the 2 variant of the Gateway site
     * @param document The document being processed
     * @param circular False if the document  should not be processed as a circular sequence
     * @param checkDirection If the direction is important, pass in true.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    GatewaySiteRegionAnnotationFinder(Site site, int direction,
                                      AnnotatedPluginDocument document,
                                      boolean circular, boolean checkDirection)
            throws DocumentOperationException {
        this.orientation = direction;
        this.site = site;
        this.document = document;
        this.sequenceString = ((NucleotideSequenceDocument)document.getDocument()).getSequenceString();
        this.circular = circular;
        this.checkDirection = checkDirection;
    }

    /**
     * Returns the index of the Gateway MultiSite site seen in an annotation name.
     * @return an int representing the index of the Gateway MultiSite site, or -1 if no such site has yet been found.
     */
    public int multiSiteGatewaySiteIndex() {
        return this.multiSiteIndex;
    }
    
    @Override
    protected boolean matchesAnnotation(SequenceAnnotation annotation) {
        // Null for a null annotation or one with no intervals. isWrongDirection lets a null
        // interval through, and it is still passed on to SiteFinder.
        SequenceAnnotationInterval interval = firstInterval(annotation);
        if (!matchesNameOrType(annotation)) {
            return false;
        }
        // Only check direction if requested.  Otherwise direction is irrelevant.
        if (checkDirection && isWrongDirection(interval)) return false;
        // The name check and direction check are only filters. A match also needs SiteFinder to
        // locate the site in the sequence.
        return SiteFinder.findSite(interval, site, orientation, sequenceString, circular) != null;
    }

    private boolean isWrongDirection(SequenceAnnotationInterval interval) {
        return interval != null && interval.getDirection() != expectedDirection(orientation);
    }

    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation annotation) {
        if(annotation == null) return null;
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        return intervals.isEmpty() ? null : intervals.get(0);
    }

    private boolean matchesNameOrType(SequenceAnnotation annotation) {
        // A null annotation passes this filter. Otherwise the name and the type are both tried,
        // and each must be non-null because matchesSiteName lowercases it.
        return annotation == null || matchesSiteName(annotation.getName()) || matchesSiteName(annotation.getType());
    }

    /**
     * Only 1 maps to leftToRight. Any other value, including 2, maps to rightToLeft.
     */
    public static SequenceAnnotationInterval.Direction expectedDirection(int direction) {
        return direction == 1 ?
                SequenceAnnotationInterval.Direction.leftToRight :
                SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Case-insensitive. Only the first occurrence of the site name and the single character right
     * after it are examined. For a site whose toString is "attB" and orientation 1, "attB1"
     * matches and "attB2" does not. "attB4" also returns false but records 4 in multiSiteIndex,
     * and "attB12" is read as 1.
     */
    boolean matchesSiteName(String name) {
        String siteName = site.toString().toLowerCase();
        name = name.toLowerCase();

        if(name.contains(siteName)) {
            int indexOfLastLetter = name.indexOf(siteName) + siteName.length();
            if(name.length() > indexOfLastLetter) {
                char possibleDirection = name.charAt(indexOfLastLetter);
                if(Character.isDigit(possibleDirection)) {
                    // Compares the digit with the decimal text of orientation, so an orientation
                    // of 10 or more can never match here.
                    if(("" + possibleDirection).equals("" +orientation)) {
                        return true;
                    }
                      else {
                        // a digit above 2 is the index of a MultiSite site

                        int attIndex = Integer.parseInt("" + possibleDirection);
                        // Digits up to 2 that differ from the orientation are ignored.
                        if (attIndex > 2){
                            this.multiSiteIndex = attIndex;
                        }
                    }
                }
            }

        }
        return false;
    }
}
