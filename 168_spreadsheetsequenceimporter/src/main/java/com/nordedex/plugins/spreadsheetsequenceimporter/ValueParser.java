package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

class ValueParser {

    public final static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public final static String DATE_PATTERN_WITH_ZONE = "EEE MMM dd HH:mm:ss zzz yyyy";

    private static final List<SimpleDateFormat> DATE_FORMATS = Arrays.asList(
            new SimpleDateFormat(DATE_PATTERN),
            new SimpleDateFormat(DATE_PATTERN_WITH_ZONE)
    );

    /**
     * Parses text into a value of the specified type.  Will not handle classes like List.  If the type is
     * {@link com.nordedex.geneious.publicapi.implementations.Percentage} we will assume that the result
     * should be equal to the precision of <code>text</code>.
     * @param text The text to parse into a value
     * @param forField The type of the field that the value is being parsed into
     * @return The value that is represented in <code>text</code>
     * @throws ParseException If <code>text</code> could not be parsed as a value for <code>forField</code>
     */
    public static Object parse(String text, Class forField) throws ParseException {
        return parse(text, forField, null);
    }

    /**
     * @see {@link com.nordedex.plugins.spreadsheetsequenceimporter.ValueParser#parse(String, Class, java.util.List)}
     */
    public static Object parse(String text, String[] enumeratedValues) throws ParseException {
        return parse(text, String.class, Arrays.asList(enumeratedValues));
    }
    
    /** Parses text into a value of the specified type.  Will not handle classes like List.  If the type is
     * {@link com.nordedex.geneious.publicapi.implementations.Percentage} we will assume that the result
     * should be equal to the precision of <code>text</code>.
     * @param text The text to parse into a value
     * @param forType The type of the desired value
     * @param enumeratedValues The valid values for the field.  If the string is not one of these values then you should
     * get a parse exception
     * @return The value that is represented in <code>text</code>
     * @throws ParseException If <code>text</code> could not be parsed as a value for <code>forField</code>/be an enumerated
     * value
     */
    private static Object parse(String text, Class forType, List<String> enumeratedValues) throws ParseException {
        // Enumerated values are only allowed with String. Mixing them with another type raises
        // IllegalArgumentException, not ParseException.
        if(forType != String.class && enumeratedValues != null) {
            throw new IllegalArgumentException("type wasn't String.class (" + forType + "), and enumeratedValues wasn't null " + Arrays.asList(enumeratedValues) + "");
        }
        Object parsed;
        try {
            if(forType == String.class) {
                if(enumeratedValues != null) {
                    // Matching is exact and case-sensitive.
                    if(!enumeratedValues.contains(text)) {
                        throw new ParseException("The value '" + text + "' was not a valid value. Valid values are: \n\n" +
                                StringUtilities.join("\n", enumeratedValues), 0);
                    }
                }
                return text;
            }
            if (forType == Integer.class) {
                parsed = new Integer(text);
            } else if (forType == Long.class) {
                parsed = new Long(text);
            } else if (forType == Double.class) {
                parsed = new Double(text);
            } else if (forType == Float.class) {
                parsed = new Float(text);
            } else if(forType == Percentage.class) {
                Double decVal = Double.valueOf(text);
                // Find out what the precision should be
                int numDecimals = text.length() - (1 /* plus the decimal point */ + text.lastIndexOf('.'));
                parsed = new Percentage(decVal, Math.max(0 /* Don't want precision of -1 */ , numDecimals) /* may not have a decimal place */);
            } else if(forType == URN.class) {
                parsed = new URN(text);
            } else if(forType == URL.class) {
                parsed = new URL((text));
            }  else if(forType == Boolean.class) {
                // This never fails. Any text other than "true" in any case gives false.
                parsed = Boolean.valueOf(text);
            }else {
                // An unsupported type raises IllegalArgumentException, not ParseException.
                throw new IllegalArgumentException("Unexpected field type: " + forType);
            }
            return parsed;
        } catch (NumberFormatException e) {
            // Number failures from every numeric type, Percentage included, are reported here with
            // offset 0.
            throw new ParseException("The text \"" + text + "\" wasn't a valid number", 0);
        } catch (MalformedURNException e) {
            throw new ParseException("The text \"" + text + "\" wasn't a valid Geneious URN", 0);
        } catch (MalformedURLException e) {
            throw new ParseException("The text \"" + text + "\" wasn't a valid URL", 0);
        }

    }



}
