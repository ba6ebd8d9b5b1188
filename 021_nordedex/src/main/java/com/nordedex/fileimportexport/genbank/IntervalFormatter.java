/*
 * Converts annotation intervals to GenBank location strings and INSDInterval XML elements for
 * export. Intervals kept in "Foreign Intervals" qualifiers are grouped by accession and listed
 * with an accession prefix ahead of the annotation's own intervals. When there is more than one
 * entry, the list is wrapped in an operator such as order(...). Each interval first passes through
 * wrapInterval: a circular interval is shifted into range, and a linear one is clipped to
 * 1..length or dropped if it lies wholly outside. The formatters then write a point, a
 * between-base site, a range or a complement. The constructor's values apply to the annotation's
 * own intervals, while foreign ones are formatted as linear with no upper bound.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class IntervalFormatter {

    /**
     * Used only by toElement.
     */
    private final String accession;
    /**
     * The sequence length: the shift amount for circular sequences and the clipping bound for
     * linear ones.
     */
    private final int circularLength;
    private final boolean isCircular;

    public IntervalFormatter(String accession, int circularLength, boolean isCircular) {
        this.accession = accession;
        this.circularLength = circularLength;
        this.isCircular = isCircular;
    }

    /**
     * Each value must contain ": ", as in "X1: 5..10, 20..30", which gives key X1 with two
     * intervals built from their text. Qualifiers that share an accession add to one list, and the
     * loop walks a copy of the qualifier list.
     */
    public Map<String, List<SequenceAnnotationInterval>> groupForeignIntervals(SequenceAnnotation annotation) {

        Map<String, List<SequenceAnnotationInterval>> groupedForeignIntervals = new HashMap<String, List<SequenceAnnotationInterval>>();

        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        for (SequenceAnnotationQualifier nextQualifier : new ArrayList<SequenceAnnotationQualifier>(qualifiers)) {
            if(nextQualifier.getName().equals("Foreign Intervals")) {
                String value = nextQualifier.getValue();
                int locationStart = value.indexOf(": ");
                String accession = value.substring(0, locationStart);
                List<SequenceAnnotationInterval> intervals = groupedForeignIntervals.get(accession);
                if(intervals == null) {
                    intervals = new ArrayList<SequenceAnnotationInterval>();
                    groupedForeignIntervals.put(accession, intervals);
                }
                String[] intervalList = value.substring(locationStart + 2).split(", ");
                for (String interval : intervalList) {
                    intervals.add(new SequenceAnnotationInterval(interval));
                }
            }
        }
        return groupedForeignIntervals;
    }

    private List<String> formatIntervals(SequenceAnnotation annotation) {
        // formatInterval returns null for an interval wholly outside a linear sequence.
        List<String> intervalsForLocations = new NullIgnoringList<String>();

        // Foreign locations come first; their accessions follow HashMap order, which is not fixed.
        intervalsForLocations.addAll(formatForeignIntervals(groupForeignIntervals(annotation)));
        
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            intervalsForLocations.add(formatInterval(interval, null, circularLength, isCircular));
        }
        return intervalsForLocations;
    }

    /**
     * The wrapper appears only for two or more entries: intervals 1..5 and 10..20 with a null
     * operator give "order(1..5,10..20)", and one interval gives just "1..5".
     */
    public String formatLocation(SequenceAnnotation annotation, String locationOperator) {
        StringBuilder builder = new StringBuilder();

        List<String> intervalsForLocations = formatIntervals(annotation);

        if(intervalsForLocations.size() > 1) {
            builder.append(locationOperator == null ? "order" : locationOperator).append("(");
        }
        builder.append(StringUtilities.join(",", intervalsForLocations));
        if(intervalsForLocations.size() > 1) {
            builder.append(")");
        }
        return builder.toString();
    }

    private static List<String> formatForeignIntervals(Map<String, List<SequenceAnnotationInterval>> forignIntervalsMap) {
        List<String> locations = new NullIgnoringList<String>();

        for(Map.Entry<String, List<SequenceAnnotationInterval>> nextAccessionEntry : forignIntervalsMap.entrySet()) {
            String accession = nextAccessionEntry.getKey();
            for(SequenceAnnotationInterval interval : nextAccessionEntry.getValue()) {
                // Integer.MAX_VALUE with no circularity means clipping never trims the upper end
                // and formatInterval never subtracts a length.
                String formattedInterval = formatInterval(interval, accession, Integer.MAX_VALUE, false);
                locations.add(formattedInterval);
            }
        }
        return locations;
    }


    private static String formatInterval(SequenceAnnotationInterval interval, String foreignAccession, int circularLength, boolean isCircular) {
        interval = wrapInterval(interval, circularLength, isCircular);
        if (interval == null) return null;
        // The point and between-base forms return early, so they get no accession prefix or
        // complement().
        if (interval.getFrom() == interval.getTo()) {
            return interval.getFrom() + "";
        }

        // A from one past to with no direction marks a site between two bases: from 6, to 5 gives
        // "5^6".
        if (interval.getFrom() == interval.getTo() + 1 && interval.getDirection() == SequenceAnnotationInterval.Direction.none) {
            return interval.getTo() + "^" + interval.getFrom();
        }

        StringBuilder location = new StringBuilder();

        if (foreignAccession != null) location.append(foreignAccession).append(":");

        if (interval.isTruncatedAtMinimumIndex()) location.append("<");
        location.append(Math.max(1, interval.getMinimumIndex()));
        location.append("..");
        if (interval.isTruncatedAtMaximumIndex()) location.append(">");

        // A circular interval shifted by wrapInterval can run past the length and is written
        // wrapped: length 100 and 90..110 give "90..10".
        int end = interval.getMaximumIndex();
        if(end > circularLength) {
            end = end - circularLength;
        }
        location.append(end);

        if(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            return "complement(" + location.toString() + ")";
        }
        else {
            return location.toString();
        }
    }

    public Element toElement(SequenceAnnotationInterval intervals) {
        return intervalToElement(intervals, accession, circularLength, isCircular);
    }

    /**
     * For circular sequences the interval is shifted by whole lengths until its minimum is at
     * least 1 and its maximum is at most twice the length. With length 100, -5..10 becomes
     * 95..110. For linear sequences an interval wholly outside 1..length gives null; otherwise
     * each end is clamped and marked truncated if it was cut, so -5..50 becomes 1..50 truncated at
     * the minimum.
     */
    private static SequenceAnnotationInterval wrapInterval(SequenceAnnotationInterval interval, int circularLength, boolean isCircular) {
        if(isCircular) {
            while(interval.getMinimumIndex() <= 0) {
                interval = interval.offsetBy(circularLength);
            }
            while(interval.getMaximumIndex() > circularLength*2) {
                interval = interval.offsetBy(-circularLength);
            }

            int minimumIndex = interval.getMinimumIndex();
            while(minimumIndex <= 0) {
                minimumIndex += circularLength;
            }

            return new SequenceAnnotationInterval(minimumIndex, interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
        }
        else {
            if(interval.getMaximumIndex() <= 0 || interval.getMinimumIndex() > circularLength) {
                return null;
            }
            
            int minimumIndex = Math.min(circularLength, Math.max(interval.getMinimumIndex(), 1));
            int maximumIndex = Math.min(circularLength, Math.max(interval.getMaximumIndex(), 1));

            boolean isTruncatedAtMinimumIndex = interval.isTruncatedAtMinimumIndex() || interval.getMinimumIndex() <= 0;
            boolean isTruncatedAtMaximumIndex = interval.isTruncatedAtMaximumIndex() || interval.getMaximumIndex() > circularLength;
            return new SequenceAnnotationInterval(minimumIndex, maximumIndex, interval.getDirection(), isTruncatedAtMinimumIndex, isTruncatedAtMaximumIndex);
        }
    }


    /**
     * Returns null when wrapInterval drops the interval, and otherwise builds a point or from/to
     * element together with complement, between-base and accession children.
     */
    public static Element intervalToElement(SequenceAnnotationInterval interval, String foreignAccession, int circularLength, boolean isCircular) {
        Element intervalElement = new Element("INSDInterval");

        interval = wrapInterval(interval, circularLength, isCircular);

        if(interval == null) {
            return null;
        }

        int from = interval.getFrom();
        int to = interval.getTo();

        // Undoes the overhang of a wrapped circular interval: length 100 with from 95 and to 110
        // gives to 10.
        if(from > circularLength) {
            from = from - circularLength;
        }
        if(to > circularLength) {
            to = to - circularLength;
        }

        boolean interbp = false;
        // Adjacent ends that run against the direction mark a between-base site. They are swapped
        // so that from is below to: from 6, to 5 left-to-right becomes 5 and 6 with interbp true.
        if(from == to + 1 && interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
            interbp = true;
            from-=1;
            to+=1;
        }
        else if(from == to - 1 && interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            interbp = true;
            from+=1;
            to-=1;
        }

        if(from == to) {
            intervalElement.addContent(new Element("INSDInterval_point"));
            intervalElement.getChild("INSDInterval_point").addContent(Integer.toString(from));
        } else {
            intervalElement.addContent(new Element("INSDInterval_from"));
            intervalElement.getChild("INSDInterval_from").addContent(Integer.toString(from));
            intervalElement.addContent(new Element("INSDInterval_to"));
            intervalElement.getChild("INSDInterval_to").addContent(Integer.toString(to));
        }
        intervalElement.addContent(new Element("INSDInterval_iscomp"));
        intervalElement.getChild("INSDInterval_iscomp").setAttribute("value", Boolean.toString(interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft));

        intervalElement.addContent(new Element("INSDInterval_interbp"));
        intervalElement.getChild("INSDInterval_interbp").setAttribute("value", Boolean.toString(interbp));
        intervalElement.addContent(new Element("INSDInterval_accession"));
        intervalElement.getChild("INSDInterval_accession").addContent(foreignAccession);
        return intervalElement;
    }
}
