package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArray;

import java.util.Arrays;

/**
 * Contains statistics for a collection of contigs.
 *
 * To calculate statistics, add contigs to this object using {@link #addContig(int)}.  Then call any stat related method I.E. {@link #getHtmlStatistics()}, {@link #getMeanLength(int)} etc.
 */
public class ContigStatistics {

    /**
     * Only the first contigLengths.length entries of contigLengths.array hold contigs; the backing
     * array can be longer.
     */
    private IntArray contigLengths = new IntArray(100);
    /**
     * Cleared whenever a contig is added, so the next statistic re-sorts before reading the array.
     */
    private boolean sortedResults = false;

    private long unusedReadsCount = 0;
    private long unusedReadsBases = 0;
    /**
     * Integer.MIN_VALUE is the "no value" marker that appendData shows as an empty cell; the first
     * unused read always overwrites it.
     */
    private int minUnusedReadLength = Integer.MIN_VALUE;
    private int maxUnusedReadLength = Integer.MIN_VALUE;

    /**
     * Adds a contig of the given length for consideration in calculations
     *
     * @param contigLength the length of the contig to take in to account
     */
    public void addContig(int contigLength) {
        contigLengths.add(contigLength);
        sortedResults = false;
    }

    /**
     * Adds an unused read.  On its own, this will not affect those statistics which return a value relating to the contigs added using {@link #addContig(int)}.
     * The statistics for added unused reads will be included in the HTML returned by {@link #getHtmlStatistics()}
     *
     * @param sequenceLength the length of the unused read
     */
    public void addUnusedRead(int sequenceLength) {
        unusedReadsCount++;
        unusedReadsBases+= sequenceLength;
        // The first read sets both min and max, whatever the marker value is.
        if(unusedReadsCount  == 1 || sequenceLength < minUnusedReadLength) {
            minUnusedReadLength = sequenceLength;
        }
        if(unusedReadsCount == 1 || sequenceLength > maxUnusedReadLength) {
            maxUnusedReadLength = sequenceLength;
        }
    }

    private void sortResultsIfNecessary() {
        if (sortedResults) {
            return;
        }
        // Sorts only the used part, ascending, so the longest contig is last and the contigs
        // meeting any minimum form a block at the end.
        Arrays.sort(contigLengths.array, 0, contigLengths.length);
        sortedResults = true;
    }

    /**
     * Gets the N50 for the contigs considered in this object.
     *
     *
     * @param minContigLength    the minimum length of contigs to consider when calculating N50
     * @param returnNumberOfContigs if true then the number of contigs greater than or equal to the N50 will be returned, otherwise the lowest contig
     *                           length which is above the N50 threshold will be returned without any consideration of the number of contigs that
     *                           were included to reach it
     * @return either the number of contigs that make up 50% of the length (if returnNumberOfContigs is set to true), or the lowest contig length which
     * is above the N50 threshold
     */
    int getN50Length(int minContigLength, boolean returnNumberOfContigs) {
        sortResultsIfNecessary();
        long totalContigLengths =getTotalLength(minContigLength);

        // Half the total, rounded up: a total of 7 gives 4 and a total of 10 gives 5.
        long minimum = totalContigLengths/2 + totalContigLengths%2;

        int indexInArray = contigLengths.length;
        long totalLength = 0;
        int numberAdded = 0;

        // Adds contigs from the longest down until half the total is reached. For lengths 1,2,3,4
        // (total 10, minimum 5), it adds 4 and then 3, so it counts 2 contigs and the length is 3.
        while(totalLength < minimum) {
            totalLength += contigLengths.array[--indexInArray];
            ++numberAdded;
        }
        if(returnNumberOfContigs) {
            return numberAdded;
        }
        return contigLengths.array[indexInArray];
    }

    /**
     * Gets the total length of all contigs added to this object taking in to account the given minimum contig length
     *
     * @param minContigLength    the minimum length of contigs to consider when calculating the total contig length
     * @return the sum of the lengths of all contig added to this object which are greater than or equal to minContigLength
     */
    long getTotalLength(int minContigLength) {
        sortResultsIfNecessary();
        long toReturn = 0;
        // Stops at the first contig shorter than minContigLength, because every contig below it in
        // the sorted array is shorter too.
        for(int index=contigLengths.length-1; index>=0 && contigLengths.array[index] >= minContigLength; index--) {
            toReturn += contigLengths.array[index];
        }

        return toReturn;
    }

    /**
     * Gets the number of contigs added to this object that are at least the given length
     *
     * @param minContigLength    the minimum length of contigs to consider when calculating the number of contigs
     * @return the number of contigs greater than or equal to minContigLength
     */
    int getNumberOfContigs(int minContigLength) {
        sortResultsIfNecessary();
        int toReturn = 0;
        for(int index=contigLengths.length-1; index>=0 && contigLengths.array[index] >= minContigLength; index--) {
            toReturn++;
        }
        return toReturn;
    }
    /**
     * Gets the mean length of contigs added to this object taking in to account the given minimum length
     *
     * @param minContigLength    any contigs less than this length will not be consider
     * @return the mean of the contigs added to this which are above minContigLength
     */
    long getMeanLength(int minContigLength) {
        sortResultsIfNecessary();
        int numberOfContigs = getNumberOfContigs(minContigLength);
        if(numberOfContigs == 0) {
            return 0;
        }

        // Integer division, so the mean is truncated: a total of 7 over 2 contigs gives 3.
        return getTotalLength(minContigLength)/numberOfContigs;
    }

    /**
     * Gets the median length of contigs added to this object taking in to account the given minimum length
     *
     * @param minContigLength    any contigs less than this length will not be consider
     * @return the median of the contigs added to this which are above minContigLength
     */
    long getMedianLength(int minContigLength) {
        sortResultsIfNecessary();
        int number = getNumberOfContigs(minContigLength);

        // An even count averages the two middle contigs of the qualifying block at the end. With 5
        // contigs and 4 qualifying, it uses indices 3 and 2, and the division truncates.
        if(number % 2 == 0) {
            return (contigLengths.array[contigLengths.length - number/2] + contigLengths.array[contigLengths.length-1-number/2])/2;
        }
        return contigLengths.array[contigLengths.length-1-number/2];
    }

    /**
     * Gets the shortest length of contigs added to this object taking in to account the given minimum length
     *
     * @param minContigLength    any contigs less than this length will not be consider
     * @return the shortest length  of the contigs added to this which are above minContigLength
     */
    private int getMinLength(int minContigLength) {
        sortResultsIfNecessary();
        int number = getNumberOfContigs(minContigLength);
        if(number == 0) {
            return 0;
        }

        // The qualifying block starts at length - number, and in ascending order its first entry
        // is the shortest.
        return contigLengths.array[contigLengths.length-number];
    }

    /**
     * Generates a basic statistics table describing the contigs added to this.
     *
     * @return HTML for a basic statistics table describing the contigs added to this.
     */
    public String getHtmlStatistics() {
        sortResultsIfNecessary();
        StringBuilder results = new StringBuilder();
        int numberOfContigs = contigLengths.length;
        // The array is read directly here; it is valid only because it was sorted just above.
        int[] lengths = contigLengths.array;

        if(numberOfContigs == 0) {
            return results.toString();
        }
        // After sorting, the longest contig is last. Each contig column shown has at least one
        // contig, so the longest counts in every column.
        int maxSize = lengths[numberOfContigs - 1];
        // A single contig with no unused reads gets a plain line instead of a table.
        if(numberOfContigs == 1 && unusedReadsCount == 0) {
            return "Number of contigs: 1<br>Contig Length (bp): " + StringUtilities.commaFormat(maxSize) + "<br>";
        }

        // With no unused reads the marker leaves the cell blank, and the column is hidden anyway.
        long unusedReadsMeanLength = unusedReadsCount > 0 ? unusedReadsBases/unusedReadsCount : Integer.MIN_VALUE;
        results.append("<table><tr><th align='left'>Statistics</th>");
        if(unusedReadsCount > 0) {
            results.append("<th>&nbsp;Unused Reads&nbsp;</th>");
        }
        // Counts value slots, including index 0 for unused reads, which appendData skips when
        // there are none; 2 covers unused reads plus the first contig column.
        int numberOfColumns = 2;
        if(numberOfContigs > 1) {
            results.append("<th>&nbsp;All Contigs&nbsp;</th>");
            if(getNumberOfContigs(100) > 0) {
                numberOfColumns++;
                results.append("<th>&nbsp;Contigs >=100 bp&nbsp;</th>");
            }
            // Any contig of at least 1000 bp is also at least 100 bp. So this column only appears
            // after the 100 bp column, which keeps the header order matching the order of the
            // values.
            if(getNumberOfContigs(1000) > 0) {
                numberOfColumns++;
                results.append("<th>&nbsp;Contigs >=1000 bp&nbsp;</th>");
            }
        }
        else {
            results.append("<th>&nbsp;Contigs&nbsp;</th>");
        }

        results.append("</tr>");
        //Statistic Name                      Unused Reads   No Min   >=100bp   >=1000bp
        appendData(results, numberOfColumns, "Number of",                unusedReadsCount, getNumberOfContigs(0), getNumberOfContigs(100), getNumberOfContigs(1000));

        appendData(results, numberOfColumns, "Min Length (bp)",                minUnusedReadLength, getMinLength(0), getMinLength(100), getMinLength(1000));
        // Median, N50 and the N50 count have no unused-read value, so those cells stay blank.
        appendData(results, numberOfColumns, "Median Length (bp)",             Integer.MIN_VALUE,getMedianLength(0), getMedianLength(100), getMedianLength(1000));
        appendData(results, numberOfColumns, "Mean Length (bp)",               unusedReadsMeanLength, getMeanLength(0), getMeanLength(100), getMeanLength(1000));
        appendData(results, numberOfColumns, "Max Length (bp)",                maxUnusedReadLength,maxSize,maxSize,maxSize);
        appendData(results, numberOfColumns, "N50 Length (bp)",                Integer.MIN_VALUE,getN50Length(0, false), getN50Length(100,false), getN50Length(1000,false));
        appendData(results, numberOfColumns, "Number of contigs >= N50",       Integer.MIN_VALUE,getN50Length(0, true), getN50Length(100,true), getN50Length(1000,true));
        appendData(results, numberOfColumns, "Length Sum (bp)",                unusedReadsBases,getTotalLength(0), getTotalLength(100), getTotalLength(1000));


        results.append("</table>");
        return (results.toString());
    }

    private void appendData(final StringBuilder results, final int numberOfColumns, final String name, final long... values) {
        results.append("<tr><td>").append(name).append("</td>");
        // The first value belongs to the unused reads column, which is only shown when there are unused reads
        for(int i = unusedReadsCount > 0?0:1, valuesLength = values.length; i<valuesLength && i<numberOfColumns; i++) {
            long value = values[i];
            results.append("<td align='center'>");
            // Integer.MIN_VALUE means "no value" and gives an empty cell.
            if(value != Integer.MIN_VALUE) {
                results.append(StringUtilities.commaFormat(value));
            }
            results.append("</td>");
        }
        results.append("</tr>");
    }
}
