/*
 * Accepts an annotation as a gateway site region only when three checks pass. Its name or type
 * must name the wanted site and number. If direction is checked, its first interval must run the
 * way that number expects. SiteFinder must also find the site's bases inside that interval. While
 * checking names, the finder also remembers any site number above 2 written next to the site name,
 * and callers read it through multiSiteGatewaySiteIndex after a search. The field starts at -1 and
 * is only overwritten, so a finder reports the last such number it saw.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

public class GatewaySiteRegionAnnotationFinder extends AnnotationFinder {
    private final Site site;
    private final String sequence;
    private final boolean exact;
    private final boolean checkDirection;
    private final int siteNumber;
    /**
     * Stays -1 until matchesSiteName sees the site name followed by a digit above 2.
     */
    private int multiSiteIndex = -1;

    GatewaySiteRegionAnnotationFinder(Site site, int siteNumber, String sequence, boolean exact, boolean checkDirection)
            throws DocumentOperationException {
        this.siteNumber = siteNumber;
        this.site = site;
        this.sequence = sequence;
        this.exact = exact;
        this.checkDirection = checkDirection;
    }

    public int multiSiteGatewaySiteIndex() {
        return multiSiteIndex;
    }

    @Override
    protected boolean accept(SequenceAnnotation annotation) {
        // A null annotation, or one with no intervals, gives a null interval. A null interval
        // passes the direction check and makes SiteFinder search the whole document sequence.
        SequenceAnnotationInterval annotInterval = firstInterval(annotation);
        if (!matchesNameOrType(annotation)) return false;
        if (checkDirection && isWrongDirection(annotInterval)) return false;
        return !SiteFinder.findSites(annotInterval, site, siteNumber, sequence, exact).isEmpty();
    }

    private boolean isWrongDirection(SequenceAnnotationInterval annotInterval) {
        return annotInterval != null && annotInterval.getDirection() != expectedDirection(siteNumber);
    }

    private static SequenceAnnotationInterval firstInterval(SequenceAnnotation annotation) {
        if (annotation == null) return null;
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        return intervals.isEmpty() ? null : intervals.get(0);
    }

    private boolean matchesNameOrType(SequenceAnnotation annotation) {
        // A null annotation counts as a match here.
        return annotation == null || matchesSiteName(annotation.getName()) || matchesSiteName(annotation.getType());
    }

    /**
     * @param siteNumber the site number; 1 is expected left to right, any other right to left
     * @return the Direction a site has to have if it is top or bottom
     */
    public static SequenceAnnotationInterval.Direction expectedDirection(int siteNumber) {
        // Site 1 must read left to right; every other number, including 2, must read right to
        // left.
        return siteNumber == 1 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Only the first occurrence of the site text and the single character after it are examined.
     * For attB and site 1, "attB1 left" matches and "attB2" does not. "attB3" fails but records 3,
     * and "attB12" is read as site 1.
     */
    boolean matchesSiteName(String annotationName) {
        String siteString = site.toString().toLowerCase();
        annotationName = annotationName.toLowerCase();

        if (annotationName.contains(siteString)) {
            int digitIndex = annotationName.indexOf(siteString) + siteString.length();
            if (annotationName.length() > digitIndex) {
                char correspondingDigit = annotationName.charAt(digitIndex);
                if (Character.isDigit(correspondingDigit)) {
                    if (("" + correspondingDigit).equals("" + siteNumber)) {
                        return true;
                    }
                    else {
                        int lastSiteIndex = Integer.parseInt("" + correspondingDigit);
                        if (lastSiteIndex > 2) {
                            multiSiteIndex = lastSiteIndex;
                        }
                    }
                }
            }
        }
        return false;
    }
}
