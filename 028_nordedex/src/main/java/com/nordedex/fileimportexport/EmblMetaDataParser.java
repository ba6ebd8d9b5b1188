/*
 * Turns the header text of one EMBL entry, from its ID line down to its SQ line, into an
 * EmblMetaData. getMetaData reads the records in a fixed order (ID, AC, DT, DE, OS, DR, then
 * FH/FT, then SQ) through one reader from getBacktrackingReader. It uses readUntilLine to skip
 * ahead to each code and reset() to hand back a line that was read too far. EmblFeatureParser
 * gathers the feature lines and later picks the Genbank or EMBL feature-table parser. The features
 * are parsed only after the SQ line has given the molecule type and, for circular entries, the
 * length.
 */
package com.nordedex.fileimportexport;

import com.nordedex.fileimportexport.genbank.GenbankFeatureParser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * A utility class for parsing the meta data section of an EMBL format file.  How
 * the meta-data is parsed depends on the line-code of each record within the meta-data.
 */
public class EmblMetaDataParser implements MetaDataParser {
    public static final String ID = "ID";
    public static final String ACCESSION = "AC";
    public static final String DATE = "DT";
    public static final String DESCRIPTION = "DE";
    public static final String ORGANISM = "OS";
    public static final String REFERENCE = "DR";
    public static final String FEATURE_HEADER = "FH";
    public static final String FEATURE = "FT";
    public static final String SEQUENCE = "SQ";

    /**
     * Order matters: isLineAtOrAfter treats any code later in this list as proof that the wanted
     * record has been passed or is absent.
     */
    private static final List<String> lineCodes = Arrays.asList(new String[]{ID, ACCESSION, DATE, DESCRIPTION, ORGANISM, REFERENCE, FEATURE_HEADER, FEATURE, SEQUENCE});

    public EmblMetaDataParser() {
    }

    /**
     * Parses all the meta data records.
     */
    public EmblMetaData getMetaData(String metaDataText) throws DocumentImportException, IOException {
        // Each readLine on this reader marks the stream first, so reset() below returns to the
        // start of the most recent line. Reading past the end throws instead of returning null.
        BufferedReader reader = getBacktrackingReader(metaDataText);
        String idLine = reader.readLine();

        String name = parseEntryName(idLine);

        // Only a semicolon-style ID line can contain "circular;". A circular entry also makes the
        // SQ length be parsed for the feature parser.
        boolean circular = idLine.contains("circular;");

        // Starting from "" makes readUntilLine read at least one line past ID. If AC is missing,
        // it stops at the next later code and parseAccession returns null.
        String currentLine = readUntilLine(reader, "", ACCESSION);
        String accession = parseAccession(currentLine);

        currentLine = readUntilLine(reader, currentLine, DATE);
        Date date = parseDate(currentLine);

        currentLine = readUntilLine(reader, currentLine, DESCRIPTION);
        StringBuilder allDescription = new StringBuilder();
        // Consecutive DE lines are joined with single spaces, which leaves a trailing space. With
        // no DE line, the loop body never runs.
        while(currentLine.startsWith(DESCRIPTION)) {
            allDescription.append(currentLine.substring(2).trim()).append(" ");
            currentLine = reader.readLine();
        }

        currentLine = readUntilLine(reader, currentLine, ORGANISM);
        String organism = parseOrganism(currentLine);

        // Keeps the AC accession unless a DR line names a Swiss-Prot or TrEMBL cross-reference.
        String swissProtAccession = accession;
        currentLine = readUntilLine(reader, currentLine, REFERENCE);
        while(currentLine.startsWith(REFERENCE)) {
            // For "DR   SWISS-PROT; P12345; ABC_HUMAN." the tokens are DR, SWISS-PROT;, P12345;
            // and ABC_HUMAN. The type is then SWISS-PROT;, and cutting the last character from
            // P12345; gives P12345. The first matching line wins.
            String[] tokens = currentLine.split("\\s+");
            if(tokens.length >= 3) {
                String type = tokens[1].toUpperCase();
                String possibleAccession = tokens[2];
                possibleAccession = possibleAccession.substring(0, possibleAccession.length() - 1);
                if(type.equals("SWISS-PROT;") || type.equals("TREMBL")) {
                    swissProtAccession = possibleAccession;
                    break;
                }
            }
            currentLine = reader.readLine();
        }

        currentLine = readUntilLine(reader, currentLine, FEATURE_HEADER);
        // Rewinds to the start of the FH, FT or SQ line just found, so EmblFeatureParser reads it
        // again as its first line.
        reader.reset();
        // An ID line with no semicolon at all is taken to need the Genbank-style feature header.
        EmblFeatureParser ftParser = new EmblFeatureParser(reader, !idLine.contains(";"));

        // The feature parser stops by reading one line past the features, and rewinding hands that
        // line back to the SQ search. currentLine still holds the line from before the features,
        // so it only matches SQ when there were no features.
        reader.reset();
        currentLine = readUntilLine(reader, currentLine, SEQUENCE);
        // For "SQ   Sequence 1859 BP; ..." tokens[2] is 1859 and tokens[3] is BP;.
        String[] tokens = currentLine.split("\\s+");
        if(tokens.length < 4)
            throw new DocumentImportException("Fewer than 4 tokens on sequence line");

        SequenceType moleculeType = toSequenceType(tokens[3]);
        // Stays -1 for linear entries, because the length is only parsed when the entry is
        // circular.
        int sequenceLength = -1;
        if(circular) {
            sequenceLength = parseSequenceLength(tokens[2]);
        }

        List<SequenceAnnotation> sequenceAnnotations = ftParser.getAnnotations(sequenceLength);
        return new EmblMetaData(name, allDescription.toString(), date, moleculeType, organism, accession, swissProtAccession, sequenceAnnotations, circular);
    }

    /**
     * Returns previousLine itself if it already qualifies; otherwise it reads forward. On the
     * backtracking reader, if no matching or later code appears, the read fails with the
     * "Incomplete metadata" IOException.
     */
    private static String readUntilLine(BufferedReader reader, String previousLine, String lineCode) throws IOException {
        String currentLine = previousLine;
        while(!isLineAtOrAfter(currentLine, lineCode)) {
            currentLine = reader.readLine();
        }
        return currentLine;
    }

    private static SequenceType toSequenceType(String type) {
        if(type.endsWith(";")) {
            type = type.substring(0, type.length() - 1);
        }
        // "BP", in any letter case, gives NUCLEOTIDE. Any other unit, such as "AA", gives
        // AMINO_ACID.
        return "BP".equals(type.toUpperCase()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
    }

    /**
     * Returns null when OS was absent and readUntilLine stopped on a later record.
     */
    private static String parseOrganism(String orgLine) {
        String result = null;
        if(orgLine.startsWith(ORGANISM)) {
            result = orgLine.substring(2).trim();
        }
        return result;
    }

    /**
     * Copies the feature lines into ftText in one of two layouts, chosen in the constructor, and
     * parses them only when getAnnotations is called.
     */
    public static final class EmblFeatureParser {

        StringBuilder ftText;
        boolean genbankStyle;

        /**
         * Reads from the reader's current position, which must be the FH, FT or SQ line, and
         * consumes one line past the last FT line. If the first line is neither FH nor FT, ftText
         * stays empty.
         */
        public EmblFeatureParser(BufferedReader reader, boolean hasNewFeatureTableLine) throws IOException {
            ftText = new StringBuilder();

            genbankStyle = hasNewFeatureTableLine;
            String currentLine = reader.readLine();
            if(currentLine.startsWith(FEATURE) || currentLine.startsWith(FEATURE_HEADER)) {
                if(hasNewFeatureTableLine) {
                    genbankStyle = true;
                    //this is the genbank style new feature header line
                    ftText.append("Key             Location/Qualifiers");
                }
                else {
                    //the "FH" is a header line for EMBL.  try treating it as a Genbank format
                    while(currentLine.startsWith(FEATURE_HEADER)) {
                        // Drops the two-letter code from each EMBL FH header line and concatenates
                        // them with no separator.
                        genbankStyle = true;
                        ftText.append(currentLine.substring(2).trim());
                        currentLine = reader.readLine();
                    }
                }

                while(currentLine != null && currentLine.startsWith(FEATURE)) {
                    if(ftText.length() != 0)
                        ftText.append("\n");
                    // In Genbank style, the "FT" code is replaced by two spaces so the qualifier
                    // columns keep their positions. Otherwise the whole line, code included, goes
                    // to the EMBL table parser.
                    if(genbankStyle)
                        ftText.append("  ").append(currentLine.substring(2));
                    else
                        ftText.append(currentLine);
                    currentLine = reader.readLine();
                }
            }
        }

        /**
         * seqLength is the circular length, or -1, as passed by getMetaData.
         */
        public List<SequenceAnnotation> getAnnotations(int seqLength) throws DocumentImportException, IOException {
            if(genbankStyle) {
                return GenbankFeatureParser.parseFeatures(ftText.toString(), seqLength, null);
            }
            else {
                return EmblFeatureTableParser.parseFeatures(ftText.toString());
            }
        }
    }


    /**
     * Adds the EMBL-only fields. swissProtAccession equals accession when no matching DR line was
     * found.
     */
    static class EmblMetaData extends MetaData {

        private final String organism;
        private final String accession;
        private final String swissProtAccession;

        EmblMetaData(String name, String description, Date date, SequenceType sequenceType,
                     String organism, String accession, String swissProtAccession, List<SequenceAnnotation> annotations, boolean circular) {
            super(name, description, date, sequenceType, annotations, circular);
            this.organism = organism;
            this.accession = accession;
            this.swissProtAccession = swissProtAccession;
        }

        String getOrganism() {
            return organism;
        }

        String getAccession() {
            return accession;
        }

        String getSwissProtAccession() {
            return swissProtAccession;
        }
    }

    private static int parseSequenceLength(String token) throws DocumentImportException {
        try {
            return Integer.parseInt(token);
        }
        catch(NumberFormatException e) {
            throw new DocumentImportException("Couldn't parse sequence length", e);
        }
    }

    /**
     * Blank lines, whitespace-only lines and lines starting with whitespace never match, because
     * their first token is empty or absent. Example: for "OS   Homo sapiens" with lineCode DT, DT
     * sits at index 2, and the sublist from DT to SQ contains OS, so the result is true.
     */
    private static boolean isLineAtOrAfter(String line, String lineCode) {
        if(line == null)
            return false;

        String[] tokens = line.split("\\s+");
        if(tokens.length == 0)
            return false;

        int index = lineCodes.indexOf(lineCode);
        return lineCodes.subList(index, lineCodes.size()).contains(tokens[0]);
    }

    /**
     * For "DT   01-JAN-1990 (Rel. 1, Created)", the second token 01-JAN-1990 is parsed with
     * dd-MMM-yyyy, whose month names follow the default locale. A non-DT line means DT was absent
     * and gives the current time.
     */
    private static Date parseDate(String dateLine) throws DocumentImportException {
        Date date = null;
        if(dateLine.startsWith("DT")) {
            DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
            String dateString = null;
            try {
                String[] tokens = dateLine.split("\\s+");
                if(tokens.length <= 1)
                    throw new DocumentImportException("No date on DT line");
                dateString = tokens[1];
                date = format.parse(dateString);
            }
            catch(ParseException e) {
                throw new DocumentImportException(dateString + "is not a valid date");
            }
        }
        else {
            date = new Date();
        }
        return date;
    }    

    /**
     * For "AC   X56734; S46826;" only the first accession is kept, and dropping its last character
     * gives X56734. A non-AC line gives null.
     */
    private static String parseAccession(String accessionLine) throws DocumentImportException {
        String accession = null;
        if(accessionLine.startsWith(ACCESSION)) {
            String[] tokens = accessionLine.split("\\s+");
            if(tokens.length <= 1) {
                throw new DocumentImportException("No accession on AC line");
            }
            accession = tokens[1];
            accession = accession.substring(0, accession.length() - 1);
        }
        return accession;
    }

    /**
     * With a semicolon, "ID   X56734; SV 1; linear; ..." yields X56734. Without one, everything
     * after "ID" is trimmed and used as the name, so "ID   MYSEQ" gives MYSEQ.
     */
    private static String parseEntryName(String idLine) throws DocumentImportException {
        String entryName;
        if(idLine.startsWith(ID)) {
            if(idLine.contains(";")) {
                String[] tokens = idLine.split("\\s+");
                if(tokens.length < 2)
                    throw new DocumentImportException("Fewer than 2 tokens on ID line");
                entryName = tokens[1];
                if(entryName.endsWith(";"))
                    entryName = entryName.substring(0, entryName.length() - 1);
            }
            else {
                entryName = idLine.substring(2).trim();
            }
        }
        else {
            throw new DocumentImportException("Invalid ID line");
        }
        return entryName;
    }

    public static BufferedReader getBacktrackingReader(String metaDataText) {
        return new BufferedReader(new StringReader(metaDataText)) {
                    @Override
                    public String readLine() throws IOException {
                        // A reset after a line longer than 999 characters may fail, because
                        // BufferedReader may drop the mark once more characters than the limit
                        // have been read.
                        mark(999);
                        String line = super.readLine();
                        if(line == null) {
                            throw new IOException("Incomplete metadata");
                        }
                        return line;
                    }
                };
    }
}
