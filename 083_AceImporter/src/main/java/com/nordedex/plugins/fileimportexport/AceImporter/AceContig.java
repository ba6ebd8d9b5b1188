/*
 * Parses one contig from an ace assembly stream into a contig alignment document, reading its
 * sections in the order the file gives them: the CO header and padded consensus, optional BQ
 * consensus qualities, AF read offsets, BS base segments, then each RD read with its optional QA
 * and DS lines. AF offsets and BS segments are held in maps keyed by read name until the reads are
 * read, then used to place each read and annotate it. Row 0 of the alignment is the consensus and
 * the reads follow in RD order. The first line past the contig is kept for the caller to resume
 * from.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class AceContig {
    /**
     * The finished contig alignment, built once in the constructor.
     */
    private final DefaultAlignmentDocument alignment;
    /**
     * The first line read beyond this contig, or null when the stream ended inside the last read.
     */
    private final String pendingLine;

    DefaultAlignmentDocument getAlignment() {
        return alignment;
    }

    String getPendingLine() {
        return pendingLine;
    }

    AceContig(String firstLine, BufferedReader reader) throws DocumentImportException, ImportCancelledException, IOException {
        // The returned line is treated as the CO header: token 1 is the contig name, and tokens 2,
        // 3 and 4 are the padded base count, read count and base-segment count.
        String currentLine = AceLineReader.readAfter(firstLine, reader, "CO", 6);
        String[] tokens = currentLine.split("\\s+");
        String contigName = tokens[1];
        int numBases = Integer.valueOf(tokens[2]);
        int numReads = Integer.valueOf(tokens[3]);
        int numBaseSegments = Integer.valueOf(tokens[4]);

        currentLine = AceLineReader.readLine(reader);
        if(!isSequenceLine(currentLine)) {
            throw new DocumentImportException("Contig "+contigName+" did not begin with aligned sequence");
        }
        tokens = currentLine.split("\\s+");
        StringBuilder contigSequence = new StringBuilder();
        // Consensus lines are joined until the first line that is not a single token of base
        // characters; 'x' and 'X' become 'n' and 'N'.
        do {
            contigSequence.append(tokens[0].replace('x', 'n').replace('X', 'N'));
            currentLine = AceLineReader.readLine(reader);
            tokens = currentLine.split("\\s+");
        } while(isSequenceLine(currentLine));
        
        // The count includes '*' pads, because pads are only turned into gaps later.
        if (contigSequence.length() != numBases) {
            throw new DocumentImportException("Expected " + numBases + " bases but found only " + contigSequence.length() + " in " + contigName);
        }

        currentLine = AceLineReader.readAfter(currentLine, reader);
        tokens = currentLine.split("\\s+");
        List<Integer> qualities = new ArrayList<Integer>();
        if(tokens[0].equals("BQ")) {
            StringBuilder qualitiesString = new StringBuilder();
            // The BQ token is not re-read inside this loop, so it ends only at a blank line or at
            // a line that does not start with a digit.
            while(tokens[0].equals("BQ")) {
                currentLine = AceLineReader.readLine(reader);
                if(currentLine.equals("") || !Character.isDigit(currentLine.charAt(0))) {
                    break;
                }
                qualitiesString.append(currentLine).append(" ");
            }
            List<Integer> newQualities = QualityNucleotideSequence.getQualities(qualitiesString.toString().trim());
            // A list that is empty, either from a parse failure or from no values, or that holds
            // only the value 20, counts as no quality data, so the consensus is then built without
            // qualities.
            if(!isDefaultQualityList(newQualities)) {
                qualities.addAll(newQualities);
            }
        }

        Map<String, Integer> readOffsets = new LinkedHashMap<String, Integer>();

        for(int i=0; i<numReads; i++) {
            currentLine = AceLineReader.readAfter(currentLine, reader, "AF", 4);
            tokens = currentLine.split("\\s+");
            // AF positions are 1-based, and the map stores 0-based padded offsets: "AF read1 U 5"
            // gives read1 an offset of 4. Insertion order keeps the reads in AF order.
            readOffsets.put(tokens[1], Integer.valueOf(tokens[3]) - 1);
            currentLine = AceLineReader.readLine(reader);
        }

        Map<String, SequenceAnnotation> baseSegmentMap = new HashMap<String, SequenceAnnotation>();
        for (String readName : readOffsets.keySet()) {
            // Every read starts with an empty annotation, so any BS line that names a read missing
            // from AF is rejected below.
            baseSegmentMap.put(readName, new SequenceAnnotation("Base sequence", "Base sequence"));
        }

        for(int i=0; i<numBaseSegments; i++) {
            // The first BS line is optional, and if the next record is not BS, no segments are
            // read at all.
            if(i==0) {
                currentLine = AceLineReader.readAfter(currentLine, reader);
                tokens = currentLine.split("\\s+");
                if(!tokens[0].equals("BS")) {
                    break;
                }
            } else {
                currentLine = AceLineReader.readAfter(currentLine, reader, "BS", 4);
                tokens = currentLine.split("\\s+");
            }
            int minIndex = Integer.valueOf(tokens[1]);
            int maxIndex = Integer.valueOf(tokens[2]);
            SequenceAnnotation annotation = baseSegmentMap.get(tokens[3]);
            if(annotation == null) {
                throw new DocumentImportException("Unrecognized annotation");
            }
            // Segment bounds stay in padded contig coordinates here and are mapped to read
            // coordinates by remapAnnotation.
            annotation.addInterval(minIndex, maxIndex);

            currentLine = AceLineReader.readLine(reader);
        }

        SequenceDocument[] sequencesForThisContig = new SequenceDocument[numReads+1];

        CharSequence[] alignedSequences = new CharSequence[numReads + 1];//index 0 holds the consensus, the reads follow

        // Pad characters ('*') become gaps
        alignedSequences[0] = contigSequence.toString().replace("*", "-");
        // The consensus document holds the ungapped bases, while row 0 of the alignment keeps the
        // gaps.
        CharSequence consensus = SequenceUtilities.removeGaps(alignedSequences[0]);
        if(qualities.isEmpty()) {
            sequencesForThisContig[0] = new DefaultNucleotideSequence("Consensus", "", consensus, new Date());
        }
        else {
            // The constructor rejects a quality list whose size differs from the ungapped
            // consensus length.
            sequencesForThisContig[0] = new QualityNucleotideSequence("Consensus", "", consensus, new Date(), qualities);
        }

        for (int i = 1; i <= numReads; i++) {
            currentLine = AceLineReader.readAfter(currentLine, reader, "RD", 5);
            tokens = currentLine.split("\\s+");
            String readName = tokens[1];
            int numReadBases = Integer.valueOf(tokens[2]);
            currentLine = AceLineReader.readLine(reader);
            tokens = currentLine.split("\\s+");
            StringBuilder readSeq;
            if (isSequenceLine(currentLine)) {
                readSeq = new StringBuilder();
                do {
                    readSeq.append(tokens[0].replace('x', 'n').replace('X', 'N').replace("*", "-"));
                    // The reader is read directly here so that the end of the stream, a null line,
                    // ends the read instead of failing.
                    currentLine = reader.readLine();
                    if (currentLine == null) {
                        break;
                    }
                    tokens = currentLine.split("\\s+");
                } while (isSequenceLine(currentLine));
            }
            else {
                throw new DocumentImportException("Read did not have bases in " + readName);
            }

            Date timestamp = null;
            boolean isForwards = true;
            if(currentLine != null) {//null at end of file
                if(tokens[0].equalsIgnoreCase("QA")) {
                    // The QA line is skipped, along with one blank line after it when present, so
                    // that a DS line can follow.
                    currentLine = AceLineReader.readLine(reader);
                    if("".equals(currentLine) && reader.ready()) {
                        //there should be a blank line but sometimes there isn't
                        currentLine = AceLineReader.readLine(reader);
                    }
                    tokens = currentLine.split("\\s+");
                }
                if(tokens[0].equalsIgnoreCase("DS")) {
                    for(int tokenCount = 0; tokenCount < tokens.length; tokenCount++) {
                        if(tokens[tokenCount].equalsIgnoreCase("TIME:")) {
                            //the date format is Tue Aug  2 10:07:32 2005
                            if(tokens.length > tokenCount+5) {
                                StringBuilder dateString = new StringBuilder();
                                // The five tokens after TIME: are rejoined with single spaces,
                                // since the split merges runs of whitespace; "Tue Aug  2 10:07:32
                                // 2005" becomes "Tue Aug 2 10:07:32 2005 ".
                                for(int j=tokenCount+1; j<=tokenCount+5; j++) {
                                    dateString.append(tokens[j]).append(" ");
                                }
	                            ParsePosition parsePosition = new ParsePosition(0);
	                            SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
	                            timestamp = dateFormat1.parse(dateString.toString(), parsePosition);
	                            if (timestamp == null) {
		                            //fall back to a day of month without a leading zero
		                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
		                            // A failed parse leaves the parse position index at 0, so the
		                            // second pattern also starts at the beginning of the string.
		                            timestamp = dateFormat2.parse(dateString.toString(), parsePosition);
	                            }
                            } else {
                                throw new DocumentImportException("Date was in incorrect format in DS line of " + contigName);
                            }
                        }
                        if(tokens[tokenCount].equalsIgnoreCase("DIRECTION:")) {
                            String direction = tokens[tokenCount+1];
                            if(direction.equals("rev")) {
                                isForwards = false;
                            }
                            else {
                                assert direction.equals("fwd");
                            }
                        }
                    }
                    currentLine = reader.readLine();
                }
            }

            // The count includes pads, which were turned into '-' while reading.
            if(readSeq.length() != numReadBases) {
                throw new DocumentImportException("Expected " + numReadBases + " bases but found only " + readSeq.length() + " in " + contigName);
            }

            int startPad = readOffsets.get(readName);
            // Reads that run past the consensus end are cut to fit: with 100 bases, an offset of
            // 90 and a 15-base read, endTrim is 10 and only the first 10 bases are kept.
            if(startPad + readSeq.length() > numBases) {
                int endTrim = numBases - startPad;
                readSeq.delete(endTrim, readSeq.length());
            }

            // With an offset of -3, the first 3 bases are dropped and the offset is then clamped
            // to 0.
            if(startPad < 0) {
                //Reads at the start of a contig can have negative padding
                //i.e. they start before the consensus sequence begins
				readSeq.delete(0, (-1) * startPad);
            }
            startPad = Math.max(0, startPad);


            // The end gaps fill the row out to the consensus length: an offset of 4 and 20 bases
            // in a 100-base contig give 76 end gaps.
            int endPad = numBases - (startPad + readSeq.length());
            CharSequence readSequence = SequenceCharSequence.withTerminalGaps(startPad, SequenceBuilder.createCompactCharSequence(readSeq), endPad);
            alignedSequences[i] = readSequence;

            DefaultNucleotideSequence readSequenceDocument = new DefaultNucleotideSequence(readName, "", readSeq, timestamp);
            // Segment intervals are converted against the gapped row, which shares coordinates
            // with the BS lines.
            readSequenceDocument.addSequenceAnnotation(remapAnnotation(baseSegmentMap.get(readName), readSequence));

            sequencesForThisContig[i] = readSequenceDocument;

        }
        DefaultAlignmentDocument doc = new DefaultAlignmentDocument(sequencesForThisContig, alignedSequences, "", null, contigName, ProgressListener.EMPTY);
        // The alignment is flagged as an assembly contig rather than a plain alignment.
        doc.setContig(true);
        this.alignment = doc;
        this.pendingLine = currentLine;
    }

    /**
     * Returns true for an empty list as well as for a list whose values are all 20.
     */
    private static boolean isDefaultQualityList(List<Integer> qualities) {
        for (Integer quality : qualities) {
            if (quality != 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * A line qualifies only when it is exactly one whitespace-free token made entirely of IUPAC
     * nucleotide letters in either case, plus 'x' and '*'. A blank line splits into one empty
     * token and so also qualifies.
     */
    private static boolean isSequenceLine(String line) {
        String[] tokens = line.split("\\s+");
        if(tokens.length != 1) {
            return false;
        }
        String validChars = "AGCTUNRYMWSKBDHVNXnagcturymwskbdhvnx*";
        for(char ch : tokens[0].toCharArray()) {
            if(validChars.indexOf(ch) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies each interval with its direction and truncation flags, moving both ends from
     * alignment columns to ungapped read positions.
     */
    private static SequenceAnnotation remapAnnotation(SequenceAnnotation annotation, CharSequence alignedReadSequence) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation.getName(), annotation.getType());
        for(SequenceAnnotationInterval interval : (List<SequenceAnnotationInterval>)annotation.getIntervals()) {
            int minIndex = toUngappedIndex(alignedReadSequence, interval.getMinimumIndex());
            int maxIndex = toUngappedIndex(alignedReadSequence, interval.getMaximumIndex());
            newAnnotation.addInterval(new SequenceAnnotationInterval(minIndex, maxIndex, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
        }
        return newAnnotation;
    }

    /**
     * Counts the non-gap characters before the index: for "--AC-G" and index 5, the prefix "--AC-"
     * holds 2 bases, so the result is 2.
     */
    private static int toUngappedIndex(CharSequence gappedSequence, int index) {
        return SequenceUtilities.removeGaps(gappedSequence.subSequence(0, index)).length();
    }
}
