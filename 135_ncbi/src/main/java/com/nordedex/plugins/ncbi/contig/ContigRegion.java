/*
 * Models one entry of a GenBank contig join expression: a slice of another accession placed at a
 * position in the assembled contig, possibly on the reverse strand. parseJoin splits the join text
 * on commas and hands each token to parse. It keeps a running offset so each entry knows where it
 * lands in the contig. Gap tokens become GapRegion objects instead.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ContigRegion extends ContigInterval {
    final String accession;
    /**
     * Position of the first residue in the assembled contig; sourceStart is the same residue's
     * position within the source accession.
     */
    private int start;
    private int length;
    private int sourceStart;
    boolean complement;

    public String toString() {
        // The end shown is inclusive, so start 501 with length 300 prints as acc:501-800.
        String result = accession + ":" + start + "-" + (start + (length - 1));
        if(complement) {
            result = "complement(" + result + ")";
        }
        return result;
    }

    private ContigRegion(String accession, int start, int sourceStart, int length, boolean complement) {
        this.accession = accession;
        this.start = start;
        this.length = length;
        this.sourceStart = sourceStart;
        this.complement = complement;
    }

    public boolean matchesDocument(GenBankSequenceDocument doc) {
        // Matches only when the normalized accessions agree and the document is exactly as long as
        // this region.
        return normalizeAccession(getAccession()).equals(normalizeAccession(doc.getAccessionNumber())) && (getLength() == doc.getCharSequence().length());
    }

    public boolean isComplement() {
        return complement;
    }

    public int getLength() {
        return length;
    }

    public String getAccession() {
        return accession;
    }



    public SequenceAnnotationInterval toInterval() {
        return new SequenceAnnotationInterval(start, start + (length - 1), complement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    public SequenceRange toSpan() {
        // Gives the range to request from the source accession, whereas toInterval places the
        // region in contig coordinates.
        return new SequenceRange(sourceStart, sourceStart + (length - 1));
    }

    public static ContigInterval parse(int start, String region) throws DodgyContentException {
        if(region.startsWith("gap")) {
            return GapRegion.parseGap(region);
        }
        // For complement(...) only the text between the first '(' and the first ')' is kept.
        boolean complement = region.startsWith("complement");
        if(complement) {
            region = region.substring(region.indexOf("(") + 1, region.indexOf(")"));
        }
        int colonIndex = region.indexOf(':');
        if(colonIndex == -1) {
            throw new DodgyContentException("Invalid contig token: " + region);
        }
        String accession = region.substring(0, colonIndex);
        String range = region.substring(colonIndex + 1);
        int rangeSplitIndex = range.indexOf("..");
        // Only a missing colon is reported as DodgyContentException; a range without '..' or with
        // non-numeric bounds surfaces as a runtime exception from substring or parseInt.
        int regionStart = Integer.parseInt(range.substring(0, rangeSplitIndex));
        int regionEnd = Integer.parseInt(range.substring(rangeSplitIndex + "..".length()));
        assert regionEnd >= regionStart;
        // Example: at offset 500, token complement(CD456:1..300) yields start 501, sourceStart 1,
        // length 300 and interval 501..800 right to left.
        return new ContigRegion(accession, regionStart + start, regionStart, regionEnd - regionStart + 1, complement);
    }

    public static class DodgyContentException extends IOException {
        DodgyContentException(String msg) {
            super(msg);
        }
    }

    public static List<ContigInterval> parseJoin(String accession)  throws DodgyContentException {
        // Assumes the value is wrapped as join(...) and cuts those characters off by position.
        String value = accession.substring("join(".length(), accession.length() - ")".length());
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        List<ContigInterval> result = new ArrayList<ContigInterval>();
        int start = 0;
        while(tokenizer.hasMoreTokens()) {
            ContigInterval region = ContigRegion.parse(start, tokenizer.nextToken());
            result.add(region);
            // Gaps advance the offset too, so later regions are placed after them; StringTokenizer
            // skips empty tokens between consecutive commas.
            start += region.getLength();
        }
        return result;
    }
}
