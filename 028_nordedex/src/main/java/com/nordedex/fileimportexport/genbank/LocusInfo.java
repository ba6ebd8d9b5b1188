package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * Parses the tokens of a LOCUS line. Fields that are not found stay null and writeElements leaves
 * them out; length is always written.
 */
public class LocusInfo {

    private int length;

    private String locus;
    private String updateDateText = null;
    private String molType = null;
    private String strandedness = null;
    private String division = null;
    private String topology = null;

    public void writeElements(Element seqElement) {
        addElement(seqElement, "length", length + "");
        addElement(seqElement, "locus", locus);
        addElement(seqElement, "update-date", updateDateText);
        addElement(seqElement, "moltype", molType);
        addElement(seqElement, "strandedness", strandedness);
        addElement(seqElement, "division", division);
        addElement(seqElement, "topology", topology);
    }

    public int getLength() {
        return length;
    }

    String getLocus() {
        return locus;
    }

    Date getUpdateDate() {
        return parseDate(updateDateText);
    }

    SequenceType getSequenceType() {
        // Anything other than exactly "AA", null included, counts as nucleotide.
        return "AA".equals(molType) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    boolean isCircular() {
        return "circular".equals(topology);
    }

    private static void addElement(Element seqElement, String name, String value) {
        if (value != null) {
            Utils.addTextElement(seqElement, "INSDSeq_" + name, value);
        }
    }

    /**
     * @param splitInfo tokens of the locus line
     * @param length the sequence length if already known, or -1
     */
    public LocusInfo(String[] splitInfo, int length) throws DocumentImportException {
        // A lone token leaves every field unset and length at 0, whatever length was passed.
        if (splitInfo.length == 1) return;
        // A unit at index 2 means the name and length are run together in token 1. This test is
        // case-sensitive, unlike findUnitsIndex.
        if (splitInfo.length > 2 && isUnit(splitInfo[2])) {
            splitInfo = splitLengthToken(splitInfo, length);
        }
        // This is the index of the length token, one before its unit. For "LOCUS NC_001 5386 bp
        // DNA circular PHG" followed by a date it is 2, giving molType "DNA", topology "circular"
        // and division "PHG".
        int lengthLabel = findUnitsIndex(splitInfo);
        if (length == -1 && lengthLabel != -1) {
            // A non-numeric length token throws NumberFormatException here.
            length = Integer.parseInt(splitInfo[lengthLabel]);
        }
        this.length = length;

        if (lengthLabel == -1) { //we can't find the units for the length if negative, so assume the locus is the whole info
            //throw if we don't have a length
            if (length == -1) throw new DocumentImportException("No units for length");
            lengthLabel = splitInfo.length; //use lengthLabel to split the locus (sloppy)
        }

        locus = StringUtilities.join(" ", Arrays.asList(splitInfo).subList(1, lengthLabel));
        if (splitInfo.length <= lengthLabel + 1) return;
        // Only the last token is tried as a date, and it is kept only if it parses.
        updateDateText = lastDateToken(splitInfo);

        //we only skip the date if it's definitely a date
        int skipLastToken = updateDateText == null ? 0 : 1;

        int lastTokenIndex = splitInfo.length - skipLastToken;
        if (lastTokenIndex <= lengthLabel + 2) return;

        boolean isBp = isBpUnit(splitInfo[lengthLabel + 1]);
        parseMolType(splitInfo[lengthLabel + 2], isBp);
        // With bp, the token after the molecule type sits at lengthLabel + 3. With aa, lengthLabel
        // + 2 is read both for the mol type call and as topology or division.
        int divisionIndex = lengthLabel + (isBp ? 3 : 2);
        if (lastTokenIndex <= divisionIndex) return;

        parseDivisionAndTopology(splitInfo, lastTokenIndex, divisionIndex);
    }

    private static String[] splitLengthToken(String[] splitInfo, int length) {
        if (length == -1) {
            //the locus name and the length are lumped into one token; split it after the first 10 characters
            String[] newSplitInfo = new String[splitInfo.length + 1];
            newSplitInfo[0] = splitInfo[0];
            // Token 1 must have at least 10 characters; "ABCDEFGHIJ1234" splits into "ABCDEFGHIJ"
            // and "1234".
            newSplitInfo[1] = splitInfo[1].substring(0, 10);
            newSplitInfo[2] = splitInfo[1].substring(10);
            System.arraycopy(splitInfo, 2, newSplitInfo, 3, splitInfo.length - 2);
            splitInfo = newSplitInfo;
        }
        return splitInfo;
    }

    private void parseDivisionAndTopology(String[] splitInfo, int lastTokenIndex, int divisionIndex) {
        // lastTokenIndex already excludes the date, when there is one.
        String lastToken = splitInfo[lastTokenIndex - 1];
        //the last token might be the division or the topology. the division has to be 3 characters (without spaces), topology is either longer or shorter (3 chars - "bct" - won't happen)
        if (lastToken.length() == 3) {
            this.division = lastToken;
            // Topology is taken only when a token lies between divisionIndex and the division.
            if (lastTokenIndex <= divisionIndex + 1) return;
            this.topology = splitInfo[divisionIndex].toLowerCase();
        }
        else {
            this.topology = lastToken.toLowerCase();
        }
    }

    private static String lastDateToken(String[] splitInfo) {
        String last = splitInfo[splitInfo.length - 1];
        return parseDate(last) == null ? null : last;
    }

    /**
     * Tries dd-MMM-yyyy, then MM/dd/yyyy, using new instances on each call. SimpleDateFormat is
     * lenient by default and may accept just a leading part of the text. Month names follow the
     * default locale.
     */
    private static Date parseDate(String dateText) {
        for (DateFormat format : new DateFormat[] {new SimpleDateFormat("dd-MMM-yyyy"), new SimpleDateFormat("MM/dd/yyyy")}) {
            try {
                return format.parse(dateText);
            }
            catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static int findUnitsIndex(String[] splitInfo) {
        int start = 3; //locus name could be multiple tokens, so start after at least 2 tokens
        for (int i = start; i < splitInfo.length; i++) {
            if (isUnit(splitInfo[i].toLowerCase())) return i - 1;
        }
        return -1;
    }

    private static boolean isUnit(String string) {
        return "bp".equals(string) || "aa".equals(string);
    }

    private static boolean isBpUnit(String unit) throws DocumentImportException {
        unit = unit.toLowerCase();
        if ("bp".equals(unit)) return true;
        if ("aa".equals(unit)) return false;
        throw new DocumentImportException("No units for length"); //length existed so we at least need the units
    }

    private static Map<String, String> strandednessNames = new HashMap<String, String>() {{
        put("ss", "single");
        put("ds", "double");
        put("ms", "mixed");
    }};

    /**
     * "ds-DNA" gives strandedness "double" and molType "DNA"; "mRNA" sets molType only. An unknown
     * prefix, or more than one '-', leaves strandedness unset and keeps the last part.
     */
    private void parseMolType(String typeText, boolean isBpUnit) {
        if (!isBpUnit) {
            this.molType = "AA"; //record AA for all amino acid molecule types
            return;
        }

        String[] split = typeText.split("-");
        if (split.length == 2) {
            //ss - single
            //ds - double
            //ms - mixed
            String name = strandednessNames.get(split[0]);
            if (name != null) {
                strandedness = name;
            }
        }
        molType = split[split.length - 1];
    }
}
