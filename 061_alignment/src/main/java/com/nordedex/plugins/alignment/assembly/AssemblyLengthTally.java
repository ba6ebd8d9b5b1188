package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GrowableIntArray;

import java.util.Arrays;

public class AssemblyLengthTally {

    /**
     * Contig lengths, sorted lazily. Any addLength marks the array unsorted again.
     */
    private GrowableIntArray lengths = new GrowableIntArray(100);
    private boolean sorted = false;

    // Summary of the unused reads' lengths; the individual lengths are not stored
    private long count = 0;
    private long totalLength = 0;
    /**
     * Integer.MIN_VALUE is the marker appendRow leaves blank, so these cells stay empty until a
     * read is recorded.
     */
    private int minLength = Integer.MIN_VALUE;
    private int maxLength = Integer.MIN_VALUE;

    public void addLength(int length) {
        lengths.add(length);
        sorted = false;
    }

    /**
     * Unused-read lengths only update the running count, sum, min and max.
     */
    public void recordLength(int length) {
        count++;
        totalLength += length;
        if(count == 1 || length < minLength) {
            minLength = length;
        }
        if(count == 1 || length > maxLength) {
            maxLength = length;
        }
    }

    private void sortLengths() {
        if(sorted) {
            return;
        }
        Arrays.sort(lengths.values, 0, lengths.size);
        sorted = true;
    }

    /**
     * Calculates the N50 length i.e. the smallest length X such that contigs of length >= X make up 50% or more of the total length
     * @return the N50 length, or the number of contigs at least that long if {@code asCount} is true
     */
    int getN50(int minLength, boolean asCount) {
        sortLengths();
        long totalLength = getTotalLengthAtLeast(minLength);
        // Half the qualifying total, rounded up. Walking down from the largest, lengths are
        // subtracted until that half is covered. E.g. lengths 50, 200, 300 with minLength 100:
        // total 500, target 250, and 300 alone covers it, so N50 = 300 and the count is 1.
        long remaining = (totalLength / 2) + (totalLength % 2);
        int numContigs = 0;
        int index = lengths.size;
        while(remaining > 0) {
            index--;
            remaining -= lengths.values[index];
            numContigs++;
        }
        if(asCount) {
            return numContigs;
        }
        return lengths.values[index];
    }

    /**
     * Calculates the sum of the lengths of all contigs greater than the specified threshold
     * @param minLength The size of the smallest contig to include
     * @return the sum of the lengths of all contigs >= {@code minLength}
     */
    long getTotalLengthAtLeast(int minLength) {
        sortLengths();
        long total = 0;
        for(int i = lengths.size - 1; i >= 0; i--) {
            if(lengths.values[i] < minLength) {
                break;
            }
            total += lengths.values[i];
        }
        return total;
    }

    /**
     * Calculates the number of contigs with a length of at least a certain size
     * @param minLength The minimum length a contig must be to count
     * @return the number of contigs with length >= {@code minLength}
     */
    int countAtLeast(int minLength) {
        sortLengths();
        int count = 0;
        for(int i = lengths.size - 1; i >= 0; i--) {
            if(lengths.values[i] < minLength) {
                break;
            }
            count ++;
        }
        return count;
    }

    /**
     * Calculates the mean length of contigs in this tally with a length of at least a certain size
     * @param minLength The minimum length a contig must be to count
     * @return the mean length of all contigs with length >= {@code minLength}
     */
    long meanLengthAtLeast(int minLength) {
        sortLengths();
        // Integer division, so the mean is truncated, e.g. 100 + 101 over 2 contigs gives 100.
        int count = countAtLeast(minLength);
        if(count == 0) {
            return 0;
        }
        else {
            return getTotalLengthAtLeast(minLength) / count;
        }
    }

    /**
     * Calculates the median length of contigs in this tally with a length of at least a certain size
     * @param minLength The minimum length a contig must be to count
     * @return the median length of all contigs with length >= {@code minLength}
     */
    long medianLengthAtLeast(int minLength){
        sortLengths();
        int count = countAtLeast(minLength);
        if (count %2 == 0){
            int upper = lengths.values[lengths.size - count / 2];
            int lower = lengths.values[lengths.size - 1 - count / 2];
            long medianLength = (upper + lower) / 2;
            return medianLength;
        } else {
            return  lengths.values[lengths.size - 1 - count/2];
        }
    }

    /**
     * Calculates the length of the smallest contig in this tally with a length of at least a certain size
     * @param minLength The minimum length a contig must be to count
     * @return the length of the contig with smallest length, in the set of contigs with length >= {@code minLength}
     */
    private int minLengthAtLeast(int minLength) {
        sortLengths();
        int count = countAtLeast(minLength);
        if (count == 0){
            return 0;
        } else {
            // Qualifying lengths occupy the top count slots of the sorted array, so the lowest of
            // them sits at size - count.
            return lengths.values[lengths.size - count];
        }
    }

    /**
     * @return A String containing an html summary of a tally of contig assembly lengths
     */
    public String toHtmlSummary() {
        sortLengths();
        StringBuilder output = new StringBuilder();
        int numberOfContigs = lengths.size;
        int[] contigLengths = lengths.values;
        if(numberOfContigs == 0) {
            return output.toString();
        }
        // The array is sorted ascending, so the last filled slot holds the largest contig.
        int largestContigSize = contigLengths[numberOfContigs - 1];

        // a single contig and no unused reads: return a simplified summary
        if(numberOfContigs == 1 && count == 0) {
            return ("Number of contigs: 1<br>Contig Length (bp): " + StringUtilities.commaFormat(largestContigSize) + "<br>");
        }

        // With no unused reads the mean stays at the blank marker.
        long mean = this.count > 0 ? this.totalLength / this.count : Integer.MIN_VALUE;

        int nRows;
        output.append("<table><tr><th align='left'>Statistics</th>");
        if(this.count > 0) {
            output.append("<th>&nbsp;Unused Reads&nbsp;</th>");
        }

        if(numberOfContigs > 1) {
            output.append("<th>&nbsp;All Contigs&nbsp;</th>");
            nRows = 2;
            // A >=1000 column can only appear after a >=100 column, so nRows always covers a
            // contiguous run of measurement columns.
            if (countAtLeast(100) > 0){
                output.append("<th>&nbsp;Contigs >=100 bp&nbsp;</th>");
                nRows ++;
            }
            if (countAtLeast(1000) > 0){
                output.append("<th>&nbsp;Contigs >=1000 bp&nbsp;</th>");
                nRows++;
            }
        }
        else {
            output.append("<th>&nbsp;Contigs&nbsp;</th>");
            nRows = 2;
        }

        output.append("</tr>");
        appendRow(output, nRows, "Number of", this.count, countAtLeast(0), countAtLeast(100), countAtLeast(1000));
        appendRow(output, nRows, "Min Length (bp)", this.minLength, minLengthAtLeast(0), minLengthAtLeast(100), minLengthAtLeast(1000));
        appendRow(output, nRows, "Median Length (bp)", Integer.MIN_VALUE, medianLengthAtLeast(0), medianLengthAtLeast(100), medianLengthAtLeast(1000));
        appendRow(output, nRows, "Mean Length (bp)", mean, meanLengthAtLeast(0), meanLengthAtLeast(100), meanLengthAtLeast(1000));
        // Each threshold column appears only when some contig meets it, so the largest contig is
        // the maximum in every shown column.
        appendRow(output, nRows, "Max Length (bp)", this.maxLength, largestContigSize, largestContigSize, largestContigSize);
        appendRow(output, nRows, "N50 Length (bp)", Integer.MIN_VALUE, getN50(0, false), getN50(100, false), getN50(1000, false));
        appendRow(output, nRows, "Number of contigs >= N50", Integer.MIN_VALUE, getN50(0, true), getN50(100, true), getN50(1000, true));
        appendRow(output, nRows, "Length Sum (bp)", this.totalLength, getTotalLengthAtLeast(0), getTotalLengthAtLeast(100), getTotalLengthAtLeast(1000));
        output.append("</table>");
        return output.toString();
    }

    /**
     * Measurements are ordered unused reads, all contigs, >=100, >=1000. The unused-reads column
     * is skipped when none were recorded, and columns at index nColumns or beyond are never
     * written. Integer.MIN_VALUE renders as an empty cell.
     */
    private void appendRow(StringBuilder builder, int nColumns, String label, long... measurements) {
        builder.append("<tr><td>").append(label).append("</td>");
        int startIdx = this.count > 0 ? 0 : 1;
        for(int i = startIdx, count = measurements.length; i < count && i < nColumns; i++) {
            long value = measurements[i];
            builder.append("<td align='center'>");
            if(value != Integer.MIN_VALUE) {
                builder.append(StringUtilities.commaFormat(value));
            }
            builder.append("</td>");
        }
        builder.append("</tr>");
    }
}
