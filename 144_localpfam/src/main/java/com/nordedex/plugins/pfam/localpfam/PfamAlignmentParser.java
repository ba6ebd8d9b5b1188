/*
 * Reads Stockholm-format Pfam alignment records line by line and routes each line by its
 * two-letter code. BM and SM lines and NE/NL pairs go into their own collections, other known
 * codes go into the shared data map, and the SQ line triggers reading the alignment block directly
 * from the reader. After parsing, buildSequenceDocuments turns the collected alignment and
 * sequence lines into one sequence document per counted sequence, using the subclass's
 * createSequenceDocument. getLineValues and getAnnotations expose the extra collections alongside
 * what the base parser keeps.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses PFAM alignment files that comply with the STOCKHOLM format
 *
*/
abstract class PfamAlignmentParser extends StockholmParser {
    private List<String> hmmBuildLines = new ArrayList<String>();
    private List<String> hmmSearchLines = new ArrayList<String>();
    private Map<String, String> nestedDomains = new HashMap<String, String>();
    private int sequenceCount;
    private List<String> alignmentLines = new ArrayList<String>();
    private List<String> sequenceLines = new ArrayList<String>();
    /**
     * Holds the codes of PfamFields.alignmentFields. BM, SM, NE and SQ are caught by earlier
     * branches of processLine, so in practice this list admits the remaining alignment codes into
     * data.
     */
    private static final List<String> knownCodes = getCodes(PfamFields.alignmentFields);

    PfamAlignmentParser(BufferedReader inReader) throws IOException {
        super(inReader);
    }

    @Override
    protected void processLine(Line line, BufferedReader inReader) throws IOException {
        if(isField(line, PfamFields.hmmBuildCommands)) {
            hmmBuildLines.add(line.value);
        } else if(isField(line, PfamFields.hmmSearchCommands)) {
            hmmSearchLines.add(line.value);
        } else if(isField(line, PfamFields.nestedPfamAccession)) {
            Line nestedLocationLine = readNextLine(inReader);
            // An NE line is expected to be followed directly by its NL line, which is consumed
            // here. The check only runs with assertions enabled; otherwise whatever line comes
            // next is stored as the location.
            assert nestedLocationLine.code.equals(PfamFields.nestedLocation.getCode());
            nestedDomains.put(line.value, nestedLocationLine.value);
        } else if(isField(line, PfamFields.sequenceCount)) {
            // The count drives both block reads, which consume lines straight from the reader so
            // the main loop never sees them. A non-numeric value throws NumberFormatException.
            sequenceCount = Integer.parseInt(line.value);
            alignmentLines = readAlignmentLines(inReader, sequenceCount);
            sequenceLines = readSequenceLines(inReader, sequenceCount);
        } else if(knownCodes.contains(line.code)) {
            data.put(line.code, line.value);
        }
    }

    @Override
    void parseAll() throws IOException {
        super.parseAll();
    }

    @Override
    protected List<String> getAnnotations() {
        return Maps.list(super.getAnnotations(), hmmBuildLines);
    }


    @Override
    protected Collection<String> getLineValues(String code) {
        // Codes the base parser already answers take priority. The parser's own collections are
        // consulted only when it returns null, and unknown codes still yield null.
        Collection<String> rtn = super.getLineValues(code);
        if(rtn == null) {
            if(code.equals(PfamFields.hmmBuildCommands.getCode())) {
                return hmmBuildLines;
            } else if(code.equals(PfamFields.hmmSearchCommands.getCode())) {
                return hmmSearchLines;
            } else if(code.equals(PfamFields.nestedPfamAccession.getCode())) {
                return nestedDomains.keySet();
            } else if(code.equals(PfamFields.nestedLocation.getCode())) {
                return nestedDomains.values();
            }
            return null;
        }
        return rtn;
    }

    protected List<String> readAlignmentLines(BufferedReader inReader, int sequenceCount) throws IOException {
        List<String> rtn = new ArrayList<String>();
        Line previousLine = null;
        String tLine;
        for(int i = 0; i < sequenceCount; i++) {
            tLine = cleanLine(inReader.readLine());
            Line currentLine = parseLine(tLine);
            //If the line has the same code as the previous one, skip it and read the next line
            if(previousLine == null || !currentLine.code.equals(previousLine.code)) {
                previousLine = currentLine;
                rtn.add(tLine);
            } else {
                i--;
            }
        }
        return rtn;
    }

    protected List<String> readSequenceLines(BufferedReader inReader, int sequenceCount) throws IOException {
        List<String> rtn = new ArrayList<String>();
        for(int i = 0; i < sequenceCount; i++) {
            String line = inReader.readLine();
            String[] lineParts = line.split("\\s+");
            // Lines that split into more than two whitespace-separated tokens are not counted, so
            // reading continues until sequenceCount two-column name/sequence lines are collected.
            // If input runs out first, readLine returns null and the split throws
            // NullPointerException.
            if(lineParts.length > 2) { // Lines with more than two columns are skipped
                i--;
                continue;
            }
            rtn.add(line);
        }
        return rtn;
    }

    protected List<PfamAlignmentSequenceDocument> buildSequenceDocuments() throws IOException {
        // The domain name joins the AC and ID values from data, for example "PF00001.2: abc"; a
        // missing value appears as "null".
        String domainName = data.get(PfamFields.accessionNumber.getCode()) + ": " + data.get(PfamFields.identification.getCode());
        List<PfamAlignmentSequenceDocument> rtn = new ArrayList<PfamAlignmentSequenceDocument>();
        for(int i = 0; i < sequenceCount; i++) {
            String[] alignmentLineParts = alignmentLines.get(i).split("\\s+");
            // The first token is read as name/start-end: for "ABC_HUMAN/12-88" the identifier is
            // ABC_HUMAN, the interval is 12 to 88 and the document name is "ABC_HUMAN 12-88". The
            // third token becomes the initial sequence, and a first token without "/" makes
            // substring throw.
            int index = alignmentLineParts[0].indexOf("/");
            String identifier = alignmentLineParts[0].substring(0, index);
            SequenceAnnotationInterval interval = parseInterval(alignmentLineParts[0].substring(index + 1));
            rtn.add(createSequenceDocument(domainName, identifier + " " + interval.getFrom() + "-" + interval.getTo(), alignmentLineParts[2], interval));
        }
        for(int i = 0; i < sequenceCount; i++) {
            // Sequence lines are matched to documents by position, so the i-th sequence line must
            // belong to the i-th alignment line. The assert checks only that the line starts with
            // the identifier part of the name.
            String[] sequenceLineParts = sequenceLines.get(i).split("\\s+");
            String seqName = rtn.get(i).getName();
            assert sequenceLineParts[0].startsWith(seqName.substring(0, seqName.indexOf(" ")));
            // For example "AC..DE" becomes "AC--DE", which replaces the sequence given to the
            // document at construction.
            String actualSequence = sequenceLineParts[1].replace(".", "-"); // Dots are replaced with dashes
            rtn.get(i).setSequence(actualSequence);
        }
        return rtn;
    }

    private static SequenceAnnotationInterval parseInterval(String interval) {
        // Splits at the first hyphen, so "12-88" gives 12 and 88.
        int from = Integer.parseInt(interval.substring(0, interval.indexOf("-")));
        int to = Integer.parseInt(interval.substring(interval.indexOf("-") + 1));
        return new SequenceAnnotationInterval(from, to);
    }

    protected abstract PfamAlignmentSequenceDocument createSequenceDocument(String domainName, String seqName, String nucSeq, SequenceAnnotationInterval interval);
}
