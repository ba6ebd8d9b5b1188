/*
 * Parses the metadata block of one EMBL-style record, meaning every line up to and including the
 * SQ line, into an EmblMetaData object. getMetaData reads the line codes in a fixed order and uses
 * skipToSection to move forward between them. Because isSectionLine also accepts any code listed
 * after the wanted one, an absent section is passed over and its value becomes null or a default.
 * The reader from openReader marks before each line, so FeatureTextParser can reset to the first
 * line it did not use before the SQ line is looked for. Reading past the end of the text throws
 * IOException instead of returning null.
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

public class EmblMetaDataParser implements MetaDataParser {
    /**
     * The order of these codes in knownCodes sets the order in which getMetaData expects sections.
     */
    public static final String ID = "ID";
    public static final String ACCESSION = "AC";
    public static final String DATE = "DT";
    public static final String DESCRIPTION = "DE";
    public static final String ORGANISM = "OS";
    public static final String REFERENCE = "DR";
    public static final String FEATURE_HEADER = "FH";
    public static final String FEATURE = "FT";
    public static final String SEQUENCE = "SQ";

    @Override
    public EmblMetaData getMetaData(String metaDataText) throws DocumentImportException, IOException {

        BufferedReader reader = openReader(metaDataText);

        // The ID line is kept so that its semicolon test can later choose how the feature lines
        // are read.
        String idLine = reader.readLine();
        String name = parseId(idLine);

        // The empty string splits into one empty token that matches no code, so reading always
        // starts with the line after ID.
        String line = skipToSection(reader, "", ACCESSION);
        String accession = parseAccession(line);

        line = skipToSection(reader, line, DATE);
        Date date = parseDate(line);

        line = skipToSection(reader, line, DESCRIPTION);
        StringBuilder description = new StringBuilder();
        // Each DE line adds its trimmed text plus a space, so "DE   Foo" and "DE   bar" give "Foo
        // bar ".
        while(line.startsWith(DESCRIPTION)) {
            description.append(line.substring(DESCRIPTION.length()).trim()).append(" ");
            line = reader.readLine();
        }

        line = skipToSection(reader, line, ORGANISM);
        String organism = parseOrganism(line);
        
        // If there is no DR line this stops at FH, FT or SQ, and the loop below does not run.
        line = skipToSection(reader, line, REFERENCE);

        String swissProtAccession = accession;

        // For the first DR line whose second token is "SWISS-PROT;" or "TREMBL", the third token
        // minus its last character replaces the AC accession; "DR   Swiss-Prot; P12345;" gives
        // "P12345".
        while(line.startsWith(REFERENCE)) {
            String[] split = line.split("\\s+");
            if(split.length >= 3) {
                String upCase = split[1].toUpperCase();
                String uniprotCode = split[2].substring(0, split[2].length() - 1);
                if (upCase.equals("SWISS-PROT;") || upCase.equals("TREMBL")) {
                    swissProtAccession = uniprotCode;
                    break;
                }
            }
            line = reader.readLine();
        }

        line = skipToSection(reader, line, FEATURE_HEADER);

        // The feature parser reads the FT lines itself and then resets the reader, so SQ can still
        // be found afterwards.
        FeatureTextParser featureParser = new FeatureTextParser(line, reader, !idLine.contains(";"));

        line = skipToSection(reader, line, SEQUENCE);
        // For "SQ   SEQUENCE   350 AA;" the tokens are SQ, SEQUENCE, 350 and "AA;", giving length
        // 350 and an amino acid type.
        String[] split = line.split("\\s+");
        if(split.length < 4) {
            throw new DocumentImportException("Fewer than 4 tokens on sequence line");
        }
        SequenceType type = parseSequenceType(split[3]);
        int length = parseLength(split[2]);

        // The annotations are parsed only here, because their locations are checked against the
        // length from the SQ line.
        List<SequenceAnnotation> annotations = featureParser.parseAnnotations(length);

        return new EmblMetaData(name, description.toString(), date, type, organism, accession, swissProtAccession, annotations);
    }

    private static SequenceType parseSequenceType(String ntOrAa) {
        if(ntOrAa.endsWith(";")) {
            ntOrAa = ntOrAa.substring(0, ntOrAa.length() - 1);
        }
        // Any unit other than BP, in any case, is treated as amino acid.
        return "BP".equals(ntOrAa.toUpperCase()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
    }

    private static String parseOrganism(String line) {
        if(line.startsWith(ORGANISM)) {
            // Only the first OS line is used; null comes back when the section was skipped.
            return line.substring(ORGANISM.length()).trim();
        }
        return null;
    }

    private static BufferedReader openReader(String metaDataText) {
        return new BufferedReader(new StringReader(metaDataText)) {
            @Override
            public String readLine() throws IOException {
                // Marking before each read lets reset() return to the start of the line read most
                // recently.
                mark(999);
                String line = super.readLine();
                if(line == null) {
                    throw new IOException("Incomplete metadata");
                }
                return line;
            }
        };
    }

    private static String parseAccession(String line) throws DocumentImportException {
        if(line.startsWith(ACCESSION)) {
            String[] split = line.split("\\s+");
            if(split.length <= 1) {
                throw new DocumentImportException("No accession on AC line");
            }
            // The last character of the first accession is dropped, so "AC   P12345; Q9XYZ1;"
            // gives "P12345".
            return split[1].substring(0, split[1].length() - 1);
        }
        return null;
    }

    private static Date parseDate(String line) throws DocumentImportException {
        Date date;
        if(line.startsWith(DATE)) {
            // SimpleDateFormat reads the month name in the default locale; "DT   01-JAN-1990
            // (...)" is parsed from "01-JAN-1990".
            DateFormat parser = new SimpleDateFormat("dd-MMM-yyyy");
            String dateString = null;
            try {
                String[] split = line.split("\\s+");
                if(split.length <= 1) {
                    // This exception is not a ParseException, so it passes through the catch below
                    // unchanged.
                    throw new DocumentImportException("No date on DT line");
                }
                dateString = split[1];
                date = parser.parse(dateString);
            } catch (ParseException e) {
                //try to provide a warning with the invalid date
                String message = dateString + "is not a valid date";
                throw new DocumentImportException(message);
            }
        } else {
            // A record with no DT section is dated with the current time.
            date = new Date();
        }
        return date;
    }

    private static String parseId(String line) throws DocumentImportException {
        if(!line.startsWith(ID)) {
            throw new DocumentImportException("Invalid ID line");
        }
        if(!line.contains(";")) {
            // Without a semicolon, the whole rest of the line, trimmed, is the name.
            return line.substring(ID.length()).trim();
        }
        String[] split = line.split("\\s+");
        if(split.length < 2) {
            throw new DocumentImportException("Fewer than 2 tokens on ID line");
        }
        // For "ID   CYC_HUMAN  Reviewed;  105 AA." the name is "CYC_HUMAN".
        String id = split[1];
        if(id.endsWith(";")) {
            id = id.substring(0, id.length() - 1);
        }
        return id;
    }

    private static String skipToSection(BufferedReader reader, String line, String section) throws IOException {
        // The loop ends either at a matching line or with the IOException that the reader throws
        // at end of text.
        while(!isSectionLine(line, section)) {
            line = reader.readLine();
        }
        return line;
    }

    /**
     * Gathers the feature table into text and chooses between the GenBank-style feature parser and
     * the plain table parser. genbankStyle is true when the ID line had no semicolon or when any
     * FH line was seen. In that case each FT line is added without its code and with two leading
     * spaces; otherwise whole lines are kept. When the flag is set, FT lines are taken starting
     * from the line passed in.
     */
    private static final class FeatureTextParser {
        boolean genbankStyle;
        StringBuilder featureText = new StringBuilder();

        FeatureTextParser(String firstLine, BufferedReader reader, boolean embl) throws IOException {
            String line = firstLine;
            genbankStyle = embl;
            if(genbankStyle) {
                genbankStyle = true;
                featureText.append("Key             Location/Qualifiers");
            } else {
                while(line.startsWith(FEATURE_HEADER)) {
                    genbankStyle = true;
                    featureText.append(line.substring(FEATURE_HEADER.length()).trim());
                    line = reader.readLine();
                }
            }
            while(line != null && line.startsWith(FEATURE)) {
                if(featureText.length() != 0) {
                    featureText.append("\n");
                }
                if(genbankStyle) {
                    featureText.append("  ").append(line.substring(FEATURE.length()));
                } else {
                    featureText.append(line);
                }
                line = reader.readLine();
            }
            // Returns the reader to the line that stopped the FT loop, so getMetaData reads it
            // again.
            reader.reset();
        }

        List<SequenceAnnotation> parseAnnotations(int sequenceLength) throws DocumentImportException, IOException {
            if(genbankStyle) {
                return GenbankFeatureParser.parseAnnotations(featureText.toString(), sequenceLength, null);
            } else {
                return FeatureTableParser.parseFeatures(featureText.toString());
            }
        }
    }

    private static int parseLength(String buf) throws DocumentImportException {
        int length;
        try {
            length = Integer.parseInt(buf);
        } catch (NumberFormatException e) {
            throw new DocumentImportException("Couldn't parse sequence length", e);
        }
        return length;
    }

    private static final List<String> knownCodes = Arrays.asList(ID, ACCESSION, DATE, DESCRIPTION, ORGANISM, REFERENCE, FEATURE_HEADER, FEATURE, SEQUENCE);
    /**
     *
     * @param line    text of line to be tested
     * @param desired code of the section being looked for
     * @return true if the line's first token is the desired code or a code that comes after it
     */
    private static boolean isSectionLine(String line, String desired) {
        if(line == null) {
            return false;
        }
        String[] split = line.split("\\s+");
        if(split.length == 0) {
            return false;
        }
        int indexOfDesired = knownCodes.indexOf(desired);
        List<String> matchList = knownCodes.subList(indexOfDesired, knownCodes.size());
        return matchList.contains(split[0]);
    }

    /**
     * Adds organism, accession and cross-referenced accession to the shared metadata; the first
     * two may be null when their sections were absent.
     */
    static class EmblMetaData extends MetaData  {
        private final String organism;
        private final String accession;
        private final String swissProtAccession;

        EmblMetaData(String name, String description, Date date, SequenceType sequenceType, String organism, String accession, String swissProtAccession, List<SequenceAnnotation> annotations) {
            super(name, description, date, sequenceType, annotations);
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
}
