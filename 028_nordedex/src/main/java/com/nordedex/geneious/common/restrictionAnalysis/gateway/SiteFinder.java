/*
 * Finds occurrences of a gateway site within a given annotation interval, or within the whole
 * document sequence when the interval is null. An interval that runs past the end of the sequence
 * is treated as circular by appending the needed prefix of the sequence. Each match becomes a
 * SitePosition that pairs the site's interval with the 1-based interval of its six-base nucleus.
 * The nucleus is searched for separately, starting from the region start.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class SiteFinder {
    public static class SitePosition {
        public final SequenceAnnotationInterval siteInterval;
        public final SequenceAnnotationInterval nucleusInterval;

        public SitePosition(SequenceAnnotationInterval nucleusInterval, SequenceAnnotationInterval interval) {
            this.nucleusInterval = nucleusInterval;
            this.siteInterval = interval;
        }
    }

    public static List<SitePosition> findSites(SequenceAnnotationInterval regionInterval, Site site,
                                               int siteNumber, String documentSequence,
                                               boolean exact) {
        String regionSequence = regionSequence(regionInterval, documentSequence);
        // Only the whole-document search keeps N positions in the pattern. Within an interval the
        // Ns are dropped, so only the fixed bases must appear.
        Matcher gatewayMatcher = site.getRegex(siteNumber, regionInterval == null, exact) //if no interval, region is whole document
                .matcher(regionSequence);

        List<SitePosition> positions = new ArrayList<SitePosition>();
        int nextSearchStart = 0;
        while (gatewayMatcher.find(nextSearchStart)) {
            // When the interval is longer than the whole sequence, the region holds the sequence
            // more than once. A second hit is then treated as no site, and an empty list is
            // returned.
            if (!positions.isEmpty() && regionInterval != null && documentSequence.length() < regionInterval.getLength()) //if interval spans the rest of the sequence entirely, there would be two findings
                return Collections.emptyList();
            positions.add(createPosition(regionInterval, siteNumber, documentSequence, gatewayMatcher));
            // Restarting one past each match start lets overlapping matches be found.
            nextSearchStart = gatewayMatcher.start() + 1;
        }
        return positions;
    }

    private static SitePosition createPosition(SequenceAnnotationInterval interval, int siteNumber, String sequenceString, Matcher gatewayMatcher) {
        int start = gatewayMatcher.start();
        int end = gatewayMatcher.end();
        // With an interval, the match offset is relative to the region. The nucleus search
        // therefore starts at the region's 0-based start in the extended sequence instead.
        int startPositionInCircularisedSequence = interval == null ? start : interval.getMinimumIndex() - 1;
        SequenceAnnotationInterval nucleusInterval = findNucleusInterval(extendedSequence(interval, sequenceString), siteNumber, startPositionInCircularisedSequence);
        return new SitePosition(nucleusInterval, resolveInterval(interval, start, end));

    }

    private static String regionSequence(SequenceAnnotationInterval interval, String documentSequence) {
        String regionSequence = documentSequence;
        if (interval != null) {
            regionSequence = extendedSequence(interval, regionSequence);
            regionSequence = regionSequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        }
        return regionSequence;
    }

    /**
     * For a 100-base sequence and interval 90..110, the first 10 bases are appended.
     * regionSequence's substring(89, 110) then yields bases 90-100 followed by bases 1-10.
     */
    private static String extendedSequence(SequenceAnnotationInterval interval, String documentSequence) {
        if (interval != null && interval.getMaximumIndex() > documentSequence.length()) {
            documentSequence = documentSequence + documentSequence.substring(0, interval.getMaximumIndex() - documentSequence.length());
        }
        return documentSequence;
    }

    private static SequenceAnnotationInterval resolveInterval(SequenceAnnotationInterval interval, int start, int end) {
        // Converts the 0-based, end-exclusive match into a 1-based inclusive interval; an
        // annotation interval is returned unchanged.
        return interval == null ? new SequenceAnnotationInterval(start + 1, end) : interval;
    }

    private static SequenceAnnotationInterval findNucleusInterval(String regionSequence, int siteNumber, int startFromIndex) {
        String nucleus = Site.ConstantBases.nucleii.get(siteNumber);
        nucleus = (siteNumber == 2) ? SequenceUtilities.reverseComplement(nucleus).toString() : nucleus;
        // For site 2 the nucleus is reverse complemented. The search ignores case by uppercasing
        // the sequence, and the returned interval is 1-based and six bases long.
        int nucleusIndex = regionSequence.toUpperCase().indexOf(nucleus, startFromIndex);
        return new SequenceAnnotationInterval(nucleusIndex + 1, nucleusIndex + 6);
    }


}
