package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * String helpers for joining, trimming, escaping, parsing XML and formatting sizes and dates.
 * Several methods build large strings while avoiding an extra copy of the character data.
 */
public class StringUtilities {

    /**
     * Lazily set under the class lock and shared by the Java 9+ and older branches of extract.
     * Only one of those branches ever runs in a given JVM, so one flag covers both field sets.
     */
    private static boolean stringBuilderFieldsReady = false;
    private static Field builderValueField = null;
    private static Field builderCoderField = null;

    /**
     * Stays null if the lookup failed. charsConstructorInitialized still becomes true in that
     * case, so the lookup is not retried and createString falls back to copying.
     */
    private static Constructor stringFromCharsConstructor = null;
    private static boolean charsConstructorInitialized = false;

    private static Constructor stringFromBytesConstructor = null;

    private StringUtilities() {
    }

    /**
     * @param stringBuilder The StringBuilder to extract from. The capacity should be equal to the length.
     * @return The underlying string from <code>stringBuilder</code>. This string may be shared with other instances and should not be modified
     */
    public static String extract(StringBuilder stringBuilder) {
        // The reflective paths hand the builder's whole backing array to the new String. Spare
        // capacity would stay allocated for the life of that String, so callers must size the
        // builder exactly.
        if(stringBuilder.capacity() != stringBuilder.length()) {
            throw new IllegalArgumentException("should only extract from a StringBuilder that has capacity equal to its length, otherwise this method would result in excess memory usage for the resulting string. capacity=" + stringBuilder.capacity() + " length=" + stringBuilder.length());
        }
        // Short builders always take the plain toString path at the end.
        if(stringBuilder.length() > 100000) {
            //todo: is it really faster to do this copying by reflection than using the string builder toString() method
            if(SystemUtilities.isJava9OrLater()) {
                if(!stringBuilderFieldsReady) {
                    synchronized (StringUtilities.class) {
                        if(!stringBuilderFieldsReady) {
                            try {
                                // getAccessibleField walks up the superclass chain, so fields
                                // declared on a StringBuilder superclass are still found.
                                builderValueField = getAccessibleField(StringBuilder.class, "value");
                                builderValueField.setAccessible(true);
                                builderCoderField = getAccessibleField(StringBuilder.class, "coder");
                                builderCoderField.setAccessible(true);
                                stringBuilderFieldsReady = true;
                            } catch (NoSuchFieldException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                try {
                    byte[] bytes = (byte[]) builderValueField.get(stringBuilder);
                    byte coder = (Byte) builderCoderField.get(stringBuilder);
                    // Non-Latin-1 content (coder != 0) falls through to toString below instead of
                    // returning early.
                    if(coder == 0) {
                        //As of Java 9 we only want to make the String out of the bytes if it is Latin-1 (Byte is 0) because otherwise there would be allocation to unpack into a UTF-16 string.
                        //See the private field "coder" of a String/StringBuilder
                        String result = createStringFromBytes(bytes);
                        // Emptying and trimming gives the builder a new, empty array. After that,
                        // nothing can write through the builder into the array the returned String
                        // now uses. Every return path leaves the builder empty.
                        stringBuilder.setLength(0);
                        stringBuilder.trimToSize();
                        return result;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                if (!stringBuilderFieldsReady) {
                    synchronized (StringUtilities.class) {
                        if (!stringBuilderFieldsReady) {
                            builderValueField = null;
                            try {
                                builderValueField = getAccessibleField(StringBuilder.class, "value");
                                builderValueField.setAccessible(true);
                                stringBuilderFieldsReady = true;
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                // On a reflection failure the assertion fires only when assertions are enabled.
                // Otherwise execution falls through to the copying path.
                try {
                    if (builderValueField != null) {
                        char[] chars = (char[]) builderValueField.get(stringBuilder);
                        String result = createString(0, stringBuilder.length(), chars);
                        stringBuilder.setLength(0);
                        stringBuilder.trimToSize();
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    assert false;
                }
            }
        }
        String result = stringBuilder.toString();
        stringBuilder.setLength(0);
        stringBuilder.trimToSize();
        return result;
    }

    /**
     * @param clazz The class to retrieve the constructor for.
     * @param parameterClasses The classes of the constructor arguments.
     * @return An accessible constructor.
     * @throws NoSuchMethodException
     */
    private static Constructor getAccessibleConstructor(Class clazz, Class[] parameterClasses) throws NoSuchMethodException {
        // Callers catch NoSuchMethodException and either fall back or rethrow.
        Constructor constructor =  clazz.getDeclaredConstructor(parameterClasses);
        constructor.setAccessible(true);
        return constructor;
    }

    /**
     * @param clazz The class to retrieve the field for.
     * @param name The name of the field to retrieve.
     * @return An accessible field.
     * @throws NoSuchFieldException
     */
    private static Field getAccessibleField(Object clazz, String name) throws NoSuchFieldException {
        // Reached when the superclass walk runs past Object without finding the field.
        if (clazz == null) throw new NoSuchFieldException("Invalid field : " + name);
        Class c;
        if (clazz instanceof Class) {
            // Accepts either a Class or an instance whose class is searched.
            c = (Class)clazz; } else { c = clazz.getClass(); }

        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            return field;

        } catch (NoSuchFieldException e) {
            // Recursion ends either at a declaring class or at the null superclass check above.
            return getAccessibleField(c.getSuperclass(), name);
        }
    }

    /**
     * Creates a string as cheaply as possible, avoiding excess copying if you already have the char array. If the char
     * array is fairly long, this will construct the String by reflection, which is faster in some versions of Java.
     *
     * @param chars The array of chars to create the String from.
     * @return A String as cheaply as possible.
     */
    public static String createString(char[] chars) {
        return createString(0, chars.length, chars);
    }

    /**
     * Creates a string as cheaply as possible, avoiding excess copying if you already have the char array. If the char
     * array is fairly long, this will construct the String by reflection, which is faster in some versions of Java.
     * Caution: the char array will be retained by the String, so don't modify it or you will get unpredictable results.
     *
     * @param offset Array offset
     * @param length String length
     * @param chars The array of chars to create the String from.
     * @return A String as cheaply as possible.
     */
    public static String createString(int offset, int length, char[] chars) {
        // The reflective path is used only before Java 9 and for more than 1000 chars. On Java 7
        // and 8 the shared constructor takes the whole array with no offset, so it applies only
        // when the range is the entire array. Before Java 7 the constructor takes an offset and a
        // count, so any range qualifies.
        if(!SystemUtilities.isJava9OrLater() && length > 1000 && (offset == 0 && length == chars.length || !SystemUtilities.isJava7OrLater())) {
            if(!charsConstructorInitialized) {
                synchronized (StringUtilities.class) {
                    if(!charsConstructorInitialized) {
                        Class[] constructorArgumentClasses;
                        if(SystemUtilities.isJava7OrLater()) {
                            constructorArgumentClasses = new Class[] {
                                    chars.getClass(), boolean.class
                            };
                            try {
                                stringFromCharsConstructor = getAccessibleConstructor(String.class, constructorArgumentClasses);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            }
                        } else {
                            constructorArgumentClasses = new Class[] {
                                    int.class, int.class, chars.getClass(),
                            };
                            try {
                                stringFromCharsConstructor = getAccessibleConstructor(String.class, constructorArgumentClasses);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            }
                        }
                        // Set even when the lookup failed, so the NoSuchMethodException is printed
                        // only once.
                        charsConstructorInitialized = true;
                    }
                }
            }

            if(stringFromCharsConstructor != null) {
                //the String constructor is different for different versions of Java.

                Object[] constructorArguments;
                if(SystemUtilities.isJava7OrLater()) {
                    //The private char-array String constructor has two arguments - String(char value[], boolean share).
                    constructorArguments = new Object[] {
                            chars,
                            Boolean.TRUE
                    };
                } else {
                    constructorArguments = new Object[] {
                            offset,
                            length,
                            chars
                    };
                }
                try {
                    return (String)stringFromCharsConstructor.newInstance(constructorArguments);
                } catch (Exception e) {
                    e.printStackTrace();
                    assert false;
                }
            }
        }
        // Copying constructor; the String never shares chars.
        return new String(chars, offset, length);
    }

    /**
     * The byte array becomes the String's storage without a copy. The coder value 0 passed below
     * marks it as Latin-1, so callers may pass only Latin-1 bytes and must not modify them
     * afterwards.
     */
    private static String createStringFromBytes(byte[] bytes) {
        if(!SystemUtilities.isJava9OrLater()) {
            throw new IllegalStateException();
        }
        if(stringFromBytesConstructor == null) {
            synchronized(StringUtilities.class) {
                if(stringFromBytesConstructor == null) {
                    Class[] constructorArguments = new Class[] { bytes.getClass(), byte.class };
                    try {
                        stringFromBytesConstructor = getAccessibleConstructor(String.class, constructorArguments);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        try {
            return (String)stringFromBytesConstructor.newInstance(bytes, (byte) 0);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static String join(String separator, Iterable values) {
        // The total length is capped here and the builder is sized to it; the final extract
        // requires capacity to equal length.
        int maxStringLength = Integer.MAX_VALUE - 2;
        // The values are iterated twice, once to measure and once to append. The Iterable must
        // yield the same elements both times, otherwise the builder's length will not match its
        // capacity and extract throws.
        Iterator iterator = values.iterator();
        if (!iterator.hasNext()) {
            // Empty input gives "" and a single element gives String.valueOf of it, so a lone null
            // becomes "null".
            return "";
        }
        Object first = iterator.next();
        if(!iterator.hasNext()) {
            return String.valueOf(first);
        }

        // Measured as a long so the sum cannot wrap before the cap check. For example, ["ab", "c"]
        // with ", " gives 2 + 2 + 1 = 5, which is exactly the final length.
        long length = String.valueOf(first).length();
        while (iterator.hasNext() && length < maxStringLength) {
            length += separator.length();
            length += String.valueOf(iterator.next()).length();
        }
        iterator = values.iterator();
        length = Math.min(length, maxStringLength);

        StringBuilder s = new StringBuilder((int)length);
        s.append(iterator.next());

        while (iterator.hasNext()) {
            if (s.length() > length)
                break;
            String value = String.valueOf(iterator.next());
            s.append(separator);
            if(s.length() + (long)value.length() > length) {
                String elipsis = "...";
                // Appends only what still fits, then overwrites the last three characters with
                // dots.
                s.append(value, 0, (int)(length - s.length()));
                for (int i = 0; i < elipsis.length(); i++) {
                    s.setCharAt(s.length() - i - 1, '.');
                }
            } else {
                s.append(value);
            }
        }
        return extract(s);
    }

    /**
     * @param stringToTrim The string to trim
     * @param maximumLength The maximum length of the returned string
     * @param appendDotsIfTruncated If the string is truncated, whether to place and ellipsis at the end of the string.
     * This has the effect of reducing the maximum number of characters in the string by 3.
     * @return A string that is no longer than <code>maximumLength</code>. This string will begin with the same
     * characters as <code>stringToTrim</code>
     * @throws IllegalArgumentException if <code>maximumLength</code> is less than 3 and <code>appendDotsIfTruncated</code>
     * is true
     */
    public static String trimToLength(String stringToTrim, int maximumLength, boolean appendDotsIfTruncated) {
        if (stringToTrim == null) {
            return null;
        }
        // With dots, at least three characters are needed for the ellipsis itself.
        if(maximumLength < 3 && appendDotsIfTruncated) {
            throw new IllegalArgumentException("Can't trim to length " + maximumLength + " and append dots");
        }
        if (stringToTrim.length() <= maximumLength) {
            return stringToTrim;
        }

        if(appendDotsIfTruncated) {
            // Exactly maximumLength chars are appended, so capacity equals length as extract
            // requires. For example, "abcdefghijklmno" with a maximum of 10 gives "abcdefg...".
            StringBuilder trimmedString = new StringBuilder(maximumLength);
            trimmedString.append(stringToTrim.substring(0, maximumLength - 3));
            trimmedString.append("...");
            return extract(trimmedString);
        } else {
            return stringToTrim.substring(0, maximumLength);
        }
    }

    /**
     * ["a", "b", "c"] gives "a, b and c". One element is returned as is, and empty input gives "".
     * A null element throws NullPointerException from toString.
     */
    public static String humanJoin(Iterable values) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next().toString();
            if (!first) {
                if (!iterator.hasNext()) {
                    result.append(" and ");
                } else result.append(", ");
            }
            result.append(s);
            first = false;
        }
        return result.toString();
    }

    /**
     * @param str The string to split into lines
     * @return <code>str</code> split into individual lines. The returned list is immutable
     * @throws RuntimeException if an {@link IOException} occurs. This will not happen for two reasons:<br/>
     * <ol>
     *     <li>If a {@link BufferedReader} is constructed using a {@link StringReader} then {@link BufferedReader#readLine}
     *     should never actually throw an IOException</li>
     *     <li>If the above is not true, and readLine does throw an IOException, then
     *     {@link BufferedReader}s {@link java.io.BufferedReader#close()} method will never throw an IOException as
     *     {@link StringReader#close} is a no-op</li>
     * </ol>
     */
    public static List<String> splitIntoLines(String str) {
        BufferedReader reader = new BufferedReader(new StringReader(str));
        try {
            try {
                List<String> stringLines = new ArrayList<String>();
                String line;
                // readLine drops line terminators, and a trailing newline adds no empty last line.
                // "a\nb\n" gives ["a", "b"], and "" gives an empty list.
                while((line = reader.readLine()) != null) {
                    stringLines.add(line);
                }
                return Collections.unmodifiableList(stringLines);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            //this should never happen as the buffered reader is based on a string.
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts an exception to a string
     *
     * @param throwable The Throwable to be printed.
     */
    public static String formatStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        // PrintWriter swallows IOExceptions, so checkError is the only way to see a failure. The
        // possibly partial text is still returned.
        if(printWriter.checkError()) {
            //We don't do much to handle it here because the exception is supposed to be being handled.
            System.out.println("Failed to print exception stack trace.");
        }
        return writer.toString();
    }

    private static final String DATE_TIME_FORMAT = "dd MMM yyyy h:mm a";
    private static final String TIME_FORMAT = "h:mm a";
    private static final String DAY_NAME_FORMAT = "EEEE";

    /**
     * Formats a date into a readable short date/time string in the local time zone.
     *
     * @param date              the date to format
     * @param displayRelativeTimes if true then times that are close to now will be labelled "Today", "Yesterday" or the
     *                          day of the week
     * @return a short date/time string
     */
    public static String formatDateNicely(Date date, boolean displayRelativeTimes) {
        Date today = new Date();
        // getTimezoneOffset is in minutes and positive west of UTC, so subtracting it moves both
        // times into local wall-clock time. That makes "% msInDay" land on local midnight. For
        // example, at UTC+10 the offset is -600, so 36,000,000 ms are added.
        long todayTime = today.getTime() - today.getTimezoneOffset() * 60 * 1000;
        long dateTime = date.getTime() - date.getTimezoneOffset() * 60 * 1000;
        long msInDay = 24 * 60 * 60 * 1000;
        long dayStart = (todayTime) - (todayTime % msInDay);
        long dayBeforeStart = dayStart - msInDay;
        if (displayRelativeTimes) {
            // Times later than now get the full date, not a relative label.
            if (dateTime > todayTime) {
                return (new SimpleDateFormat(DATE_TIME_FORMAT)).format(date);
            }
            if (dateTime > dayStart) {
                return "Today at " + (new SimpleDateFormat(TIME_FORMAT)).format(date);
            }
            if (dateTime > dayBeforeStart) {
                return "Yesterday at " + (new SimpleDateFormat(TIME_FORMAT)).format(date);
            }
            // getDay counts from Sunday as 0, so this reaches back to the start of the current
            // week. On a Sunday the bound equals dayStart, so nothing older than yesterday gets a
            // weekday name.
            if (dateTime > dayStart - new Date().getDay() * msInDay) {
                return (new SimpleDateFormat(DAY_NAME_FORMAT)).format(date) + " at " + (new SimpleDateFormat(TIME_FORMAT)).format(date);
            }
        }
        return (new SimpleDateFormat(DATE_TIME_FORMAT)).format(date);
    }

    /**
     * Formats a jdom element in pretty format
     *
     * @param element The element to format
     * @return The string value of XML
     */
    public static String formatElement(Element element) {
        if (element == null) {
            return "(null)";
        }
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(element);
    }

    /**
     * Formats a jdom element in raw format
     *
     * @param element The element to format
     * @return The string value of XML
     */
    public static String formatElementRaw(Element element) {
        if (element == null) {
            return "(null)";
        }
        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
        return outputter.outputString(element);
    }

    /**
     * Formats a jdom element in a way that preserves whitespace in text.
     *
     * @param element the element to format
     * @return a simple human readable XML Representation
     */
    public static String formatElementPreserveText(Element element) {
        if (element == null) {
            return "(null)";
        }
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
        return outputter.outputString(element);
    }

    /**
     * Parses an elements and its contents from a string
     *
     * @param elementString The string to parse
     * @return A new element parsed from the string
     * @throws JDOMException If there was a problem parsing the string
     */
    public static Element parseElement(String elementString) throws JDOMException {
        if (elementString == null) {
            // Rejected explicitly so the message names this method instead of the parser.
            throw new NullPointerException("parseElement(null) called");
        }
        SAXBuilder builder = new SAXBuilder();
        // external entities are never resolved, so parsed text cannot pull in local files or remote resources
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            return builder.build(new StringReader(elementString)).getRootElement();
        } catch (IOException e) {
            //this should never happen
            throw new RuntimeException(e);
        } catch (NullPointerException e) {
            // A NullPointerException from inside the parser is rethrown with the input's length
            // and first 1000 chars for diagnosis.
            throw new RuntimeException("Crash parsing text of length " + elementString.length() + " [" + trimToLength(elementString, 1000, true) + "]", e);
        }
    }

    /**
     * Parses an element from a string in a way that preserves text.
     *
     * @param elementString the string to parse
     * @return a new element parsed from the string
     * @throws JDOMException if there was a problem parsing the string
     */
    public static Element parseElementPreserveText(String elementString) throws JDOMException {
        SAXBuilder builder = new FastSaxBuilder();
        try {
            return builder.build(new StringReader(elementString)).getRootElement();
        } catch (IOException e) {
            //this should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieves the text from an InputSteam
     *
     * @param stream          The stream to read text from
     * @param closeInputStream if true, then the input stream will be closed after reading
     * @return A string containing the contents of the input stream
     * @throws IOException If there is a problem reading the input stream
     */
    public static String getTextFromInputStream(InputStream stream, boolean closeInputStream) throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        return getTextFromReader(new InputStreamReader(stream), closeInputStream);
    }

    /**
     * Retrieves the text from a Reader
     *
     * @param reader          The reader to read text from
     * @param closeReader The reader will be closed if true
     * @return A string containing the contents of the reader
     * @throws IOException If there is a problem reading the reader
     */
    public static String getTextFromReader(Reader reader, boolean closeReader) throws IOException {
        return readText(new StringBuilder(), reader, closeReader);
    }

    static String readText(StringBuilder stringBuilder, Reader reader, boolean closeReader) throws IOException {
        try {
            char[] buffer = new char[4096];
            boolean finishedReading = false;
            while (!finishedReading) {
                int read = reader.read(buffer);
                finishedReading = read == -1;
                if (!finishedReading) {
                    try {
                        // A full buffer is appended directly without creating a temporary String.
                        if(read == buffer.length) {
                            stringBuilder.append(buffer);
                        } else {
                            stringBuilder.append(new String(buffer, 0, read));
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // A failure while growing the builder is reported as an IOException so
                        // callers need only one failure type.
                        throw new IOException("Stream too long", e);
                    }
                }
            }

            // extract throws unless capacity equals length, so it is used only when the content
            // happens to fill the builder exactly.
            if(stringBuilder.length() == stringBuilder.capacity()) {
                return extract(stringBuilder);
            }
            return stringBuilder.toString();
        } finally {
            // Closes the reader even when reading failed, but only if closeReader is set.
            if (closeReader) {
                reader.close();
            }
        }
    }

    /**
     * Formats a number into comma format
     *
     * @param num The number to comma format
     * @return A human readable string of the number including commas
     */
    public static String commaFormat(long num) {
        if (num == 0) {
            return "0";
        }
        // Digits are grouped from the string form, so Long.MIN_VALUE needs no negation.
        String s = "" + num;

        if (num >= -999 && num <= 999) {
            return s; // no commas needed
        }

        StringBuilder sb = new StringBuilder();

        if (num < 0) { // add the '-' at the beginning
            sb.append('-');
            s = s.substring(1); // now s is the string without '-'
        }

        // The first group holds the leftover digits. For 1234567 the length is 7 and 7 % 3 = 1,
        // giving "1,234,567". For -1234 the result is "-1,234".
        int beginninigCount = s.length() % 3;
        if (beginninigCount == 0) {
            beginninigCount = 3;
        }

        int comma = beginninigCount;
        for (int i = 0; i < s.length(); i++) {
            if (comma == 0) {
                sb.append(',');
                comma = 3;
            }
            comma--;
            sb.append(s.charAt(i));

        }

        return sb.toString();
    }

    /**
     * Converts bytes to a pretty string.
     *
     * @param bytes Number of bytes
     * @return A string describing the size, eg. 1.5MB.
     */
    public static String bytesToString(long bytes) {
        double bytesInMB = bytes / (1024.0 * 1024.0);
        // KB within the current MB. It is only reached when bytes is under 0.1 MB, where it equals
        // bytes / 1024. For example, 5,000 bytes gives 4.88, shown as "4.9" KB.
        double remainder = (bytes % (1024L * 1024L)) / 1024.0;

        int remainingBytes = (int) (bytes % 1024L);

        String bytesText;
        String units;
        // Checked from the largest unit down. Values over 10 of a unit are whole numbers with
        // commas, values over 1 get one decimal, and values over 0.1 get two. For example,
        // 1,572,864 bytes gives 1.5 MB and the text "1.5".
        if (bytesInMB / 1024.0 > 10.0) {
            bytesText = commaFormat((long) (bytesInMB / 1024.0));
            units = " GB";
        } else if (bytesInMB / 1024.0 > 1.0) {
            bytesText = String.format("%1.1f", (bytesInMB / 1024.0));
            units = " GB";
        } else if (bytesInMB > 10.0) {
            bytesText = commaFormat((long) bytesInMB);
            units = " MB";
        } else if (bytesInMB > 1.0) {
            bytesText = String.format("%1.1f", bytesInMB);
            units = " MB";
        } else if (bytesInMB > 0.1) {
            bytesText = String.format("%1.2f", bytesInMB);
            units = " MB";
        } else if (remainder > 10.0) {
            bytesText = commaFormat((long) remainder);
            units = " KB";
        } else if (remainder > 1.0) {
            bytesText = String.format("%1.1f", remainder);
            units = " KB";
        } else if (remainder > 0.1) {
            bytesText = String.format("%1.2f", remainder);
            units = " KB";
        } else {
            bytesText = remainingBytes + "";
            units = " bytes";
        }
        // Keeps at most two digits after the first '.'.
        if(bytesText.contains(".")) {
            bytesText = bytesText.substring(0, Math.min(bytesText.length(), bytesText.indexOf(".") + 3));
        }
        return bytesText + " " + units;
    }

    /**
     * Deletes the specified character from the String.
     *
     * @param stringWithCharOrCharsToDelete The String to delete Chars from.
     * @param charToDelete                  Delete all occurances of this char.
     * @return The String with the char removed.
     */
    public static String delete(String stringWithCharOrCharsToDelete, char charToDelete) {
        // Returns the same instance when the char is absent.
        if (stringWithCharOrCharsToDelete.indexOf(charToDelete) < 0) {
            return stringWithCharOrCharsToDelete;
        }
        StringBuilder newString = new StringBuilder();
        for (int index = 0; index < stringWithCharOrCharsToDelete.length(); index++) {
            char nextChar;
            nextChar = stringWithCharOrCharsToDelete.charAt(index);
            if (nextChar != charToDelete) {
                newString.append(nextChar);
            }
        }
        return newString.toString();
    }

    /**
     * Formats a string list into a string. Each string is separated by the
     * character ','. Any , occurrence in the original string will be escaped
     * with \.
     * 
     * @param strings list of strings to be formatted
     * @return formatted string representing a list
     */

    public static String listToString(List<String> strings) {
        return listToString(strings, Integer.MAX_VALUE);
    }
    
    /**
     * Backslash and comma are escaped with a backslash, and every item, including the last, is
     * followed by a comma. ["a,b", "c"] gives a\,b,c, so stringToList splits it back.
     */
    public static String listToString(List<String> strings, int maxLen) {
        StringBuilder buf = new StringBuilder();
        for(String str : strings) {
            StringBuilder temp = new StringBuilder();
            for(char c : str.toCharArray()) {
                if(c == '\\' || c == ',') {
                    temp.append('\\');
                }
                temp.append(c);
            }
            temp.append(',');
            // Items are dropped whole, never cut. The result is always shorter than maxLen, and
            // every item after the first one that does not fit is also dropped.
            if (buf.length() + temp.length() >= maxLen)
                break;
            buf.append(temp);
        }
        return buf.toString();
    }

    /**
     * Formats a string into a string list,
     * using this convention: The string representation of the list
     * is seperated by the character ','. Any , occurrence in the original string is
     * escaped with \. Empty tokens are skipped.
     *
     * @param str formatted string representing a list
     * @return List<String> containing each token
     */
    public static List<String> stringToList(String str) {
        List<String> rVal = new ArrayList<String>();

        if(str == null)
            return rVal;

        StringBuilder temp = new StringBuilder();
        boolean wasBS = false;
        for(char c : str.toCharArray()) {
            if(wasBS) {
                wasBS = false;
                temp.append(c);
            } else {
                if(c == ',') {
                    String t = temp.toString();
                    // Empty tokens are skipped, so empty strings written by listToString do not
                    // come back.
                    if(t.length() > 0) {
                        rVal.add(t);
                    }
                    temp = new StringBuilder();
                } else if(c == '\\') {
                    // The next char is taken literally, whatever it is. A trailing lone backslash
                    // is dropped.
                    wasBS = true;
                } else {
                    temp.append(c);
                }
            }
        }
        if(temp.length() > 0)
            rVal.add(temp.toString());

        return rVal;
    }

    /**
     * The tag name must start with a letter or digit, so text like "a < b" and comments are left
     * alone.
     */
    private final static Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z0-9][^>]*>");

    /**
     * Strips out html tags. This will only remove html tags whose name begins with an alphanumeric character.
     * No complex html validation is performed.
     *
     * @param str                       The String to strip from
     * @param onlyIfStartsWithHtmlTag   If true then tags will only be stripped if the string begins with
     * &lt;html&gt;
     *
     * @return The string value with html tags removed
     */
    public static String stripHtmlTags(String str, boolean onlyIfStartsWithHtmlTag) {
        if (str != null && !"".equals(str)) {
            // The "<html>" check ignores case.
            if (!onlyIfStartsWithHtmlTag || str.regionMatches(true, 0, "<html>", 0, 6)) {
                str = HTML_TAG_PATTERN.matcher(str).replaceAll("");
                // Tags are stripped before the entities are decoded. Otherwise a decoded
                // "&lt;b&gt;" would be removed as a tag.
                str = str.replace("&gt;", ">");
                str = str.replace("&lt;", "<");
            }
        }
        return str;
    }

    public static String escapeHtmlCharacters(String toEscape){
        StringBuilder builder = new StringBuilder();
        boolean previousCharacterWasASpace = false;
        for (char c : toEscape.toCharArray()) {
            // Spaces alternate between literal and "&nbsp;", so a run of three spaces becomes "
            // &nbsp; ".
            boolean characterIsASpace = (c == ' ');
            if(characterIsASpace){
                //if two spaces occur sequentially the second one will be non-breaking
                if(previousCharacterWasASpace){
                    builder.append("&nbsp;");
                    previousCharacterWasASpace = false;
                    continue;
                }
                previousCharacterWasASpace = true;
            } else {
                previousCharacterWasASpace = false;
            }


            switch (c) {
                case '"' :
                    builder.append("&quot;");
                    break;
                case '&' :
                    builder.append("&amp;");
                    break;
                case '<' :
                    builder.append("&lt;");
                    break;
                case '>' :
                    builder.append("&gt;");
                    break;
                // Dropping '\r' makes "\r\n" produce a single "<br>".
                case '\r' :
                    break;
                case '\n' :
                    builder.append("<br>");
                    break;
                case '\t' :
                    builder.append("&nbsp; &nbsp; &nbsp;");
                    break;
                default :
                    // Anything outside ASCII is written as a decimal character reference of its
                    // char value.
                    if (c < 0x80) {
                        builder.append(c);
                    } else {
                        builder.append("&#").append((int) c).append(";");
                    }
            }
        }
       return builder.toString();
    }

    public static String createHyperlink(String linkText, String url) {
        // Both arguments are inserted as given, with no escaping.
        return "<a href=\"" + url + "\">" + linkText + "</a>";
    }

    public static String capitalize(String text) {
        // Returns null for null and "" for "". Only the first char is upper-cased, using the
        // default locale.
        return text != null ? (text.length() > 0 ? text.substring(0, 1).toUpperCase() + text.substring(1) : "") : null;
    }
}
