/*
 * Reads the whitespace-split tokens of a GenBank LOCUS line and writes INSDSeq_ text elements for
 * the length, locus name, update date, molecule type, strandedness, division and topology.
 * Everything is located from the units token ("bp" or "aa"). The length is the token before it,
 * the name is the set of tokens between the keyword and the length, and the molecule type follows
 * it. The last token is tried as an update date first, and the division and topology are read from
 * the tokens that remain before it. A line that ends early simply stops adding elements.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class GenbankHeaderParser {

    /**
     * Token 0 is the keyword, and a lengthFromVersion of -1 means no length is known yet. For
     * LOCUS AB1 1500 bp DNA linear PLN followed by an update date: units index 2, length 1500,
     * locus "AB1", date found so end=7, moltype DNA, start 5, and then division "PLN" and topology
     * "linear". Returns the length that was written.
     */
    static int parseLocus(Element root, String[] locusLineElements, int lengthFromVersion) throws DocumentImportException {
        int unitsPosition = findUnitsIndex(locusLineElements);
        if(lengthFromVersion == -1 && unitsPosition != -1) {
            lengthFromVersion = Integer.parseInt(locusLineElements[unitsPosition]);
        }
        addTextElement(root, "length", lengthFromVersion + "");

        if(unitsPosition == -1) {
            if(lengthFromVersion == -1) {
                throw new DocumentImportException("No units for length");
            }
            // With no units token, everything after the keyword becomes the locus name.
            unitsPosition = locusLineElements.length;
        }
        List<String> locusNameElements = Arrays.asList(locusLineElements).subList(1, unitsPosition);
        addTextElement(root, "locus", StringUtilities.join(" ", locusNameElements));

        // Stops when nothing follows the length token.
        if(locusLineElements.length <= unitsPosition + 1) {
            return lengthFromVersion;
        }

        boolean hasUpdateDate = parseUpdateDate(root, locusLineElements);
        int end = locusLineElements.length - (hasUpdateDate ? 1 : 0);
        // Continues only if both the units token and the molecule-type token lie before the date.
        if(end <= unitsPosition + 2) {
            return lengthFromVersion;
        }

        // Only reached when findUnitsIndex found the units, because the fallback position returns
        // at the length check above.
        boolean isNucleic = isBasePairUnits(locusLineElements[unitsPosition + 1]);
        parseMoltype(root, locusLineElements[unitsPosition + 2], isNucleic);
        // For protein, the token after "aa" is not a molecule type, so the division and topology
        // range begins there.
        int startOfDivAndTopology = unitsPosition + (isNucleic ? 3 : 2);
        if(end <= startOfDivAndTopology) {
            return lengthFromVersion;
        }

        parseDivisionAndTopology(root, locusLineElements, end, startOfDivAndTopology);

        return lengthFromVersion;
    }

    /**
     * The last token before end counts as the division only if it has exactly three characters. In
     * that case the topology is the first token of the range, if the range has a second token. Any
     * other last token is taken as the topology.
     */
    private static void parseDivisionAndTopology(Element root, String[] locusLineElements, int end, int startOfDivAndTopology) {
        String divAndTopology = locusLineElements[end - 1];
        if(divAndTopology.length() == 3) {
            addTextElement(root, "division", divAndTopology);
            if(end <= startOfDivAndTopology + 1) { //this would  happen if topology was missing
                return;
            }
            addTextElement(root, "topology", locusLineElements[startOfDivAndTopology]);
        }
        else {
            addTextElement(root, "topology", divAndTopology);
        }
    }

    /**
     * The last token is kept as the update date if either pattern accepts it;
     * DateFormat.parse(String) only needs the start of the text to match.
     */
    private static boolean parseUpdateDate(Element root, String[] locusLineElements) {
        //parse update date
        String updateDate = locusLineElements[locusLineElements.length - 1];
        DateFormat[] formats = new DateFormat[]{new SimpleDateFormat("DD-MMM-yyyy"), new SimpleDateFormat("MM/DD/yyyy")};
        for (DateFormat format : formats) {
            try {
                format.parse(updateDate);
                addTextElement(root, "update-date", updateDate);
                return true;
            } catch (ParseException e) {
                //not there;
            }
        }
        return false;
    }

    private static int findUnitsIndex(String[] locusLineElements) throws DocumentImportException {
        // Starts at index 3 because the keyword, at least one name token and the length must come
        // before the units. It returns the length's index, one before "bp" or "aa".
        for(int i = 3; i < locusLineElements.length; i++) {
            String value = locusLineElements[i].toLowerCase();
            if("bp".equals(value) || "aa".equals(value)) {
                return i - 1;
            }
        }
        return -1;
    }

    private static boolean isBasePairUnits(String basePairText) throws DocumentImportException {
        basePairText = basePairText.toLowerCase();
        if("bp".equals(basePairText)) {
            return true;
        }
        if("aa".equals(basePairText)) {
            return false;
        }
        throw new DocumentImportException("No units for length");
    }

    /**
     * Only the keys are used, and the lookup is case-sensitive on the lower-case prefix.
     */
    private static Map<String, String> STRANDEDNESS_NAMES = new HashMap<String, String>() {
        {
            put("ss", "single");
            put("ds", "double");
            put("ms", "mixed");
        }
    };

    /**
     * "ds-DNA" writes strandedness "ds-DNA" and moltype "DNA". "DNA" writes only the moltype, and
     * "xx-RNA" writes moltype "RNA" with no strandedness. Protein is always "AA", whatever the
     * token says.
     */
    private static void parseMoltype(Element root, String moltype, boolean isNucleic) {
        if(!isNucleic) {
            addTextElement(root, "moltype", "AA");
        }
        else {
            String[] moltypeElements = moltype.split("-");
            if(moltypeElements.length == 2 && STRANDEDNESS_NAMES.get(moltypeElements[0]) != null) {
                addTextElement(root, "strandedness", moltype);
            }
            addTextElement(root, "moltype", moltypeElements[moltypeElements.length-1]);
        }
    }

    /**
     * Every element name gets the INSDSeq_ prefix, so "length" becomes INSDSeq_length.
     */
    private static void addTextElement(Element root, String name, String value) {
        Utils.addTextElement(root, "INSDSeq_" + name, value);
    }

}
