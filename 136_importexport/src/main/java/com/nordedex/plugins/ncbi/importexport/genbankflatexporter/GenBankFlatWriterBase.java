package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.genbank.FeatureLocationFormatter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base class for any class that want to convert Geneious documents to GenBank flat format strings
 *
 */
public abstract class GenBankFlatWriterBase {
    /**
     * Logs under GenBankFlatExporter's name, so all flat-format writers share one logger.
     */
    protected static final Logger LOG = Logger.getLogger(GenBankFlatExporter.class.getName());

    /**
     * Output uses the platform's line separator throughout.
     */
    protected static final String lineSeparator = System.getProperty("line.separator");

    abstract boolean isContigFull2();

    abstract boolean isContigSummary2();

    abstract String getAccession();

    abstract String getDefinition();

    abstract String getFeatures(boolean forExport) throws GenBankDocumentException;

    abstract String getLocus() throws GenBankDocumentException;

    abstract String getKeywords();

    abstract String getOrigin();

    abstract String getComment();

    abstract String getSequence();

    abstract String getContig() throws GenBankDocumentException;

    abstract String getSource();

    protected String stringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Without an organism, SOURCE is "." and the common name is dropped, leaving ORGANISM empty.
     * The taxonomy line always ends with a period, so a null taxonomy gives "            .".
     */
    protected String formatSource(String sourceName, String commonName, String taxonomy) {
        StringBuilder result = new StringBuilder("SOURCE      ");

        if(sourceName != null) {
            result.append(sourceName.trim());
            if(commonName != null) {
                result.append(" (").append(commonName.trim()).append(")");
            }
        } else {
            result.append('.');
        }
        result.append(lineSeparator);
        result.append("  ORGANISM  ");
        if(sourceName != null) {
            result.append(sourceName.trim());
        }
        result.append(lineSeparator);
        StringBuilder taxonomyBuilder = new StringBuilder("            ");

        if(taxonomy != null) {
            taxonomyBuilder.append(taxonomy.trim());
        }
        if(taxonomyBuilder.charAt(taxonomyBuilder.length()-1) != '.') {
            taxonomyBuilder.append('.');
        }
        result.append(wrapLines(taxonomyBuilder.toString(), 12));
        return result.toString();
    }


    abstract String getDblink();

    abstract String getVersion();

    /**
     * Wraps text to lines of at most 79 characters where possible, indenting continuation lines by
     * the given number of columns. Newlines and tabs become spaces, and every comma is normalised
     * to ", ".
     */
    protected static String wrapLines(String string, int indent) {
        StringBuilder result = new StringBuilder();
        final int limit = 79;
        char[] spaces = new char[indent];
        Arrays.fill(spaces, ' ');
        String indentString = new String(spaces);

        String paddedString = string.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').replace(", ", ",").replace(",", ", ");
        int splitIndex = -1;
        while(paddedString.length() > 79){
            splitIndex = limit;
            // Breaks at the last whitespace at or before index 79; that whitespace character is
            // dropped from the output.
            while(splitIndex > indent && !Character.isWhitespace(paddedString.charAt(splitIndex))) {
                splitIndex--;
            }
            // If there is no whitespace after the indent, the word runs past column 79 up to the
            // next whitespace or the end.
            if(splitIndex == indent) {  //could not split a long word, keep going forward...
                while(splitIndex < paddedString.length() && !Character.isWhitespace(paddedString.charAt(splitIndex))) {
                    splitIndex++;
                }
            }
            result.append(paddedString.substring(0, splitIndex));
            if (splitIndex < paddedString.length()) {
                result.append(lineSeparator);
            }
            // When the split lands on the last character or at the end, nothing remains to carry
            // over to a new line.
            if (splitIndex < paddedString.length() - 1) { //has more words
                paddedString = indentString + paddedString.substring(splitIndex + 1); //remove the trailing whitespace
            } else {
                paddedString = "";
            }
        }

        result.append(paddedString);
        return result.toString();
    }

    /**
     * Pads the given object to the given length using spaces, or truncates the given object if it is too long
     *
     * @param object the object to pad or truncate
     * @param requiredLength the desired length of the result
     * @param rightHandTruncate if true, pads on the left and keeps the rightmost characters when truncating
     * @return the object formatted to the given length
     */
    static String padOrTruncate(Object object, int requiredLength, boolean rightHandTruncate) {
        // Null yields requiredLength spaces. For example, (61, 9, true) -> "       61" and
        // ("ABCDEFGHIJ", 3, true) -> "HIJ".
        final String rawValue;
        if(object == null) {
            char[] chars = new char[requiredLength];
            Arrays.fill(chars, ' ');
            return new String(chars);
        }

        rawValue = object.toString();

        if(rawValue.length() == requiredLength) {
            return rawValue;
        } else if(rawValue.length() > requiredLength) {
            if(rightHandTruncate) {
                return rawValue.substring(rawValue.length() - requiredLength);
            }
            return rawValue.substring(0, requiredLength);
        }

        char[] missingChars = new char[requiredLength - rawValue.length()];
        Arrays.fill(missingChars, ' ');
        String missingCharsString = new String(missingChars);

        if(rightHandTruncate) {
            return new StringBuilder(requiredLength).append(missingCharsString).append(rawValue).toString();
        }

        return new StringBuilder(requiredLength).append(rawValue).append(missingCharsString).toString();
    }

    /**
     * The layout is 5 spaces, the key in columns 6-20, a space, then the location from column 22.
     * Wrapped location lines are indented 21 columns.
     */
    public String formatFeature(SequenceAnnotation feature, String location, FeatureLocationFormatter flatBuilder) throws GenBankDocumentException{
        //the feature key is in columns 6-20
        StringBuilder annotationText = new StringBuilder("     ");
        // Spaces in the type become underscores, and keys longer than 15 characters are cut to 15.
        annotationText.append(padOrTruncate(feature.getType().replace(' ', '_'), 15, false));
        annotationText.append(' ');
        annotationText.append(flatBuilder.formatLocation(feature, location));
        StringBuilder builder = new StringBuilder(wrapLines(annotationText.toString(), 21));

        for(SequenceAnnotationQualifier qualifier : feature.getQualifiers()) {
            String qualifierString = formatQualifier(qualifier);
            // Qualifiers that format to null are left out entirely.
            if(qualifierString != null) {
                builder.append(lineSeparator).append(qualifierString);
            }
        }

        return builder.toString();
    }

    /**
     * Converts a SequenceAnnotationQualifier
     * to a String of a GenBank Feature Table Qualifier.
     * <p>
     * The qualifier looks like:<br/>
     * /name=value<br/>
     *
     * @param qualifier The qualifier for which to generate a string
     * @return a String of the qualifier to be used in a GenBank Flat File, null if the qualifier should not be exported
     */
    private String formatQualifier(SequenceAnnotationQualifier qualifier) {
         // Foreign Intervals qualifiers are never exported.
         if("Foreign Intervals".equals(qualifier.getName())) {
             return null;
         }
        String name = qualifier.getName();
        String value = qualifier.getValue();

        // 21 spaces put the "/" in column 22.
        StringBuilder result = new StringBuilder("                     ");

        name = name.replace(' ', '_');


        result.append('/').append(name);

        // A null or empty value is written as a bare "/name".
        if(value != null && !"".equals(value)){
            result.append('=').append(quoteIfNeeded(value));
        }
        //translations are wrapped at the column limit without looking for spaces
        if("translation".equals(name)) {
            return wrapQualifierLine(result.toString());
        }
        // Checked after formatting, but the qualifier is dropped regardless of its value.
        if("feature_location".equals(name)) {  //feature_location qualifiers are not exported
            return null;
        }
        return wrapLines(result.toString(), 21);
    }

    /**
     * A simplified version of wrapLines that breaks lines at the column limit without looking for spaces
     *
     * @param line the String to wrap
     * @return the wrapped String
     */
    private static String wrapQualifierLine(String line) {
        // Cuts every 79 characters and indents each continuation by 21 spaces, so no line exceeds
        // 79 columns.
        final int limit = 79;
        StringBuffer result = new StringBuffer();
        String rest = line;
        while(rest.length() > limit) {
            result.append(rest.substring(0, limit));
            if(rest.length() == limit) {
                rest = "";
            } else {
                result.append(lineSeparator);
                rest = "                     " + rest.substring(limit);
            }
        }
        result.append(rest);
        return result.toString();
    }

    /**
     * All-digit values stay unquoted (42 -> 42). Anything else is quoted, with embedded quotes
     * doubled (a"b -> "a""b").
     */
    private static String quoteIfNeeded(String value) {
        StringBuilder result = new StringBuilder();
        boolean needQuotes = false;
        for(int i=0; i<value.length(); i++){
            if(!Character.isDigit(value.charAt(i))){
                needQuotes = true;
                break;
            }
        }

        if(needQuotes) {
            result.append('"');
            result.append(value.replace("\"", "\"\""));
            result.append('"');
        } else {
            result.append(value);
        }
        return result.toString();
    }


    /**
     * Formats the features of a document as a String.
     * <p/>
     * The output of this will look like:
     * <p/>
     * FEATURES             Location/Qualifiers<br/>
     * source                1..5414<br/>
     * /organism="Dugesia japonica"<br/>
     * /mol_type="genomic DNA"<br/>
     * /strain="GJT-2008a"<br/>
     * /sub_species="chiral race"<br/>
     * /db_xref="taxon:155539"<br/>
     * /chromosome=" mitochondrion"<br/>
     * /clone=" 9369-7197"<br/>
     * /clone_lib=" clone pool for Planarian genomic DNA"<br/>
     * /lab_host=" One shot 1 Top10F' chemically competent cells"<br/>
     * /note=" clone sequence includes mitochondrial genes 16S rDNA, tRNA-V, 12S rDNA, ND3, ND4L, ND4, ND5, tRNA-H, tRNA-L-1, tRNA-S-2, tRNA-L-2, COIII, tRNA-G, ND6, tRNA-E, Cyto B, ND1, tRNA-S-1, tRNA-N, tRNA-Y, ND2, tRNA-W, tRNA-A, tRNA-C, tRNA-F, tRNA-M (ATP8, ATP6 and tRNA-K are not present)"<br/>
     * /map="compatible with UMN-PT6"<br/>
     * rRNA                  1..781<br/>
     * gene                  1..781<br/>
     * ...
     *
     * @param annotationsMap the annotations to format, mapped to their locations
     * @param flatBuilder formats the location of each feature
     * @param forExport whether the features are formatted for export
     * @return The formatted features
     */
    String formatFeatures(Map<SequenceAnnotation, String> annotationsMap, FeatureLocationFormatter flatBuilder, boolean forExport) {
        // Features are written in the map's iteration order. A feature that fails to format is
        // logged and skipped, and the rest are still written.
        StringBuilder features = new StringBuilder("FEATURES             Location/Qualifiers");

        for(SequenceAnnotation annotation : annotationsMap.keySet()) {
            try {
                String formattedFeature = formatFeature(annotation, annotationsMap.get(annotation), flatBuilder);
                features.append(lineSeparator).append(formattedFeature);
            } catch(GenBankDocumentException e) {
                LOG.warning(e.getMessage() + lineSeparator + ErrorUtilities.getStackTraceOnly(e));
                continue;
            }
        }
        return features.toString();
    }
}
