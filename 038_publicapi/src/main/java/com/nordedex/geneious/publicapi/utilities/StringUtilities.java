package com.nordedex.geneious.publicapi.utilities;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Utility functions for working with Strings.
 */
public class StringUtilities {

    private StringUtilities() {
    }
    
    private static boolean initialisedExtractField = false;
    private static Field extractField = null;
    
    /**
     * Creates a String from the <code>StringBuilder</code> without copying the underlying
     * char array.  The StringBuilder well be reset to length zero, with capacity zero.
     *
     * @param builder StringBuilder to create String from.
     *
     * @return String that uses the underlying char array of <code>builder</code>.  builder will be reset with zero length and zero capacity
     */
    public static String extract(StringBuilder builder) {

        // Precondition: capacity equals length. The resulting string keeps the whole array, so any
        // spare capacity would stay allocated for the string's lifetime.
        if(builder.capacity() != builder.length()) {
            throw new IllegalArgumentException("should only extract from a StringBuilder that has capacity equal to its length, "+
            "otherwise this method would result in excess memory usage for the resulting string");
        }

        // Only builders over 100,000 characters take the reflective path; smaller ones are copied
        // through toString.
        if (builder.length() > 100 * 1000) {
            if (!initialisedExtractField) {
                // synchronize on the class object so another thread cannot see a partly constructed extractField.
                synchronized(StringUtilities.class) {
                    if (!initialisedExtractField) {
                        extractField = null; // Set this to null in case the exception handler is run more than once.
                        try {
                            // getField searches superclasses, so the "value" array is found even
                            // when StringBuilder inherits it.
                            extractField = getField(StringBuilder.class, "value");
                            extractField.setAccessible(true);
                            // The flag is set only after success. A missing field leaves it false,
                            // so every later large call retries the lookup and throws again.
                            initialisedExtractField = true;
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }

            // Any failure while reading the array falls through to the ordinary copying path
            // below.
            try {
                if (extractField != null) {
                    char value[] = (char[]) extractField.get(builder);

                    int count = builder.length();

                    String result = createString(0, count, value);

                    // The builder is emptied and trimmed so it no longer holds the array now
                    // shared with the returned string.
                    builder.setLength(0);
                    builder.trimToSize();
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace(); //unexpected, so let's print any stack trace
            }
        }


        // Both paths leave the builder with zero length and zero capacity, as documented.
        String result = builder.toString();
        builder.setLength(0);
        builder.trimToSize();
        return result;
    }

    /**
     * Gets a declared constructor from a class and sets it accessible.
     *
     * @param clazz The class containing the constructor
     * @param classes The parameters of the constructor
     * @return The constructor
     * @throws NoSuchMethodException If no such constructor on <code>clazz</code> with these parameters.
     */
    private static Constructor getConstructor(Class clazz, Class classes[]) throws NoSuchMethodException {
        Constructor method = clazz.getDeclaredConstructor(classes);
        method.setAccessible(true);    //allow the reflective invocation on a non-public constructor to succeed
        return method;
    }

    /**
     * Gets a field from a class and sets it accessible.
     *
     * @param object The instance to reflect or class in the case of static fields.
     * @param fieldName The name of the field
     * @return The field
     * @throws NoSuchFieldException Thrown if the field cannot be found.
     */
    private static Field getField(Object object, String fieldName) throws NoSuchFieldException {
        // Recursion ends here after passing Object, whose superclass is null, so an unknown name
        // throws NoSuchFieldException.
        if (object == null) {
            throw new NoSuchFieldException("Invalid field : " + fieldName);
        }

        Class clazz;
        if(object instanceof Class) {
            clazz = (Class)object;
        }
        else {
            clazz = object.getClass();
        }
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {    // Field could be in a superclass.
            return getField(clazz.getSuperclass(), fieldName);
        }
    }


    private static boolean initialisedStringConstructor = false;
    private static Constructor stringConstructor = null;

    /**
     * Creates a String from the whole of a char array without copying the char[].
     *
     * @see #createString(int, int, char[])
     */
    public static String createString(char characters[]) {
        return createString(0, characters.length, characters);
    }

    /**
     * A more efficient way of constructing a String from a char array without copying the char[].
     * <p/>
     * For this to work properly, you should only ever call
     * <code>
     * char characters[] = new char[length];
     * //Fill characters up with character from wherever
     * String text = StringUtilities.createString(0, length, characters);
     * </code>
     * <p/>
     * Warning: This method uses internal undocumented java classes, so there is no guarantee that it will work with
     * every version.
     * In this event, this method will instead simply create the String in the usual way but at the
     * expense of performance.
     */
    public static String createString(
            int offset, int length, char characters[]) {

        // Arrays of 1000 characters or fewer are always copied.
        if (length > 1000) {
            if (!initialisedStringConstructor) {
                synchronized(StringUtilities.class) {
                    if (!initialisedStringConstructor) {
                        Class constructorClasses[] = new Class[]{
                                Integer.TYPE,
                                Integer.TYPE,
                                characters.getClass()
                        };

                        try {
                            // This looks up the (int, int, char[]) constructor. The flag below is
                            // set even when the lookup fails, so it is tried only once and later
                            // calls copy.
                            stringConstructor = getConstructor(String.class, constructorClasses);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }

                        initialisedStringConstructor = true;
                    }
                }
            }

            if (stringConstructor != null) {
                // The argument order must match the looked-up parameter types: offset, length,
                // array.
                Object args[] = new Object[] {
                                offset,
                                length,
                                characters
                        };
                try {
                    return (String) stringConstructor.newInstance(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This fallback copies the characters, so the caller's array is not shared.
        return new String(characters, offset, length);
    }

    /**
     * Join an iterator with a separator.  This is equivalent python's string.join(list)
     *
     * @param separator The separator to put between items from <code>iterator</code>
     * @param iterator  The elements to join
     *
     * @return A string with the form "element1 + separator + element2 + separator + element3..."
     */
    public static String join(String separator, Iterable iterator) {
        // An empty iterable gives "". Elements are appended through StringBuilder.append(Object),
        // so a null element becomes "null".
        Iterator it = iterator.iterator();

        if (!it.hasNext()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(it.next());

        while (it.hasNext()) {
            sb.append(separator);
            sb.append(it.next());
        }

        return sb.toString();
    }

    /**
     * This will join together an iterable collection of objects in a human readable fashion so that the last element
     * will have an "and" before it instead of a comma.
     * e.g.
     *    <li>For an <code>Iterable</code> containing three elements "apple", "apricot" and "banana" it would
     * return "apple, apricot and banana".
     *    <li>For an <code>Iterable</code> containing two elements "foo" and "bar" it would return "foo and bar"
     *    <li>For an <code>Iterable</code> containing a single element "singular" it would return "singular"
     *
     * @param iterable The object to convert the human readable string.
     * @return A human readable string of the objects in <code>iterable</code>.
     */
    public static String humanJoin(Iterable iterable) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;

        // An empty iterable gives "" and a single element is returned alone. A null element throws
        // NullPointerException from toString.
        for(Iterator i = iterable.iterator(); i.hasNext(); ) {
            String string = i.next().toString();

            if(!isFirst) {
                // Looking ahead with hasNext picks the separator, so only the last element gets "
                // and " and no comma precedes it.
                if(!i.hasNext()) { //if it is the last one
                    builder.append(" and ");
                }
                else {
                    builder.append(", ");
                }
            }
            
            builder.append(string);
            isFirst = false;

        }

        return builder.toString();
    }
    

    /**
     * Splits a string into a list of lines.
     * The lines are not terminated by \n or \r in the returned
     * list. If sourceString ends in a newline (\n) there will be no empty
     * string at the end of the list. If sourceString is not terminated by a newline,
     * its last line will still be in the list.
     * <p/>
     * As an illustration of the difference between this method and
     * a java String.split("\n") see the following examples.
     * sourceString is the input. The results for both methods are shown.
     * Note that the trailing "\n" is discarded in StringUtilities.splitIntoLines.
     * <p/>
     * sourceString : "abc"
     * StringUtilities.splitIntoLines: "abc"
     * String.split("\n")            : "abc"
     * <p/>
     * sourceString : "abc\n"
     * StringUtilities.splitIntoLines: "abc"
     * String.split("\n")            : "abc"
     * <p/>
     * sourceString : "abc\ndef"
     * StringUtilities.splitIntoLines: "abc", "def"
     * String.split("\n")            : "abc", "def"
     * <p/>
     * sourceString : "abc\ndef\n"
     * StringUtilities.splitIntoLines: "abc", "def"
     * String.split("\n")            : "abc", "def"
     * <p/>
     * sourceString : "abc\n\ndef\n\n"
     * StringUtilities.splitIntoLines: "abc", "", "def", ""
     * String.split("\n")            : "abc", "", "def"
     *
     * @param sourceString the string to split on '\n'
     * @return a list of non-null strings: one for each line
     */
    public static List<String> splitIntoLines(String sourceString) {
        // readLine ends lines at \n, \r or \r\n, so a trailing terminator adds no empty entry. The
        // returned list cannot be modified.
        BufferedReader reader = new BufferedReader(new StringReader(sourceString));
        try {
            try {
                List<String> result = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.add(line);
                }
                return Collections.unmodifiableList(result);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            //should not happen since using a StringReader
            throw new RuntimeException(e);
        }
    }

    /**
     * String representation of an error stack trace.
     *
     * @param t     throwable to generate a stacktrace from
     * @return The stack trace as a string
     */
    public static String formatStackTrace(Throwable t) {
        final StringWriter writer = new StringWriter();
        final PrintWriter pwriter = new PrintWriter(writer);
        t.printStackTrace(pwriter);
        pwriter.flush();
        return writer.toString();
    }

    public static String formatElement(Element element) {
        if(element == null) {
            return "(null)";
        }

        // Pretty format adds indentation and line breaks, so the text differs from the parsed
        // input.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(element);
    }
    
    public static Element parseElement(String elementText) throws JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            Document doc = builder.build(new StringReader(elementText));
            return doc.getRootElement();
        } catch (IOException e) {
            throw new RuntimeException(e); // Won't happen since we are reading from a StringReader
        }
    }

    /**
     * Returns a string with the text contained in the {@link java.io.InputStream}.
     *
     * @param inputStream The {@link java.io.InputStream} to parse into text
     *
     * @return A string containing the text from the {@link java.io.InputStream}
     */
    public static String getTextFromInputStream(InputStream inputStream, boolean closeStream) throws IOException {
        // The platform default charset decodes the stream.
        Reader reader = new InputStreamReader(inputStream);
        return getTextFromReader(reader, closeStream);
    }

    public static String getTextFromReader(Reader reader, boolean closeReader) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            int bufferSize = 1024 * 4;
            char buffer[] = new char[bufferSize];
            boolean done = false;
            while (!done) {
                int read = reader.read(buffer);
                done = read == -1;
                if (!done) {
                    // A full buffer is appended whole; a partial read appends only the first read
                    // characters. A read of 0 appends nothing and loops again.
                    if (read == bufferSize) {
                        sb.append(buffer);
                    }
                    else {
                        sb.append(new String(buffer, 0, read));
                    }
                }
            }
            return sb.toString();
        }
        finally  {
            // The reader is closed only when asked, including when reading throws.
            if(closeReader) {
                reader.close();
            }
        }

    }


    public static String commaFormat(long val) {
        if(val == 0) {
            return "0";
        }
        else {
            String s = ""+val;
            if (val >= -999L && val <= 999L) {
                return s;
            }

            StringBuilder b = new StringBuilder();

            // The sign is stripped so only digits are grouped, then restored as the leading
            // character.
            if (val < 0) {
                b.append('-');
                s = s.substring(1);
            }

            // nextComma is the number of digits before the first comma. For 1234567 that is 7 % 3
            // = 1, giving "1,234,567". For 123456 the remainder 0 becomes 3, giving "123,456".
            int nextComma = s.length() % 3;

            if(nextComma == 0) {
                nextComma = 3;
            }

            for (int i = 0; i < s.length(); i++) {
                if (nextComma == 0) {
                    b.append(',');
                    nextComma = 3;
                }
                nextComma--; // Count down
                b.append(s.charAt(i));
            }

            return b.toString();
        }
    }

    public static String bytesToString(long bytes){
        // Convert bytes to MiB and KB
        double mb = bytes / (1024. * 1024.); // Note bytes / 1e6 is for SI units not Binary units (e.g. MiB vs. MB)
        double kb = (bytes % (1024L * 1024L)) / (1024.);
        int b = (int) (bytes % (1024L ));

        String numberToDisplay;
        String unitsToDisplay;

        // Above 10 MB the value is truncated to a whole number with commas. For example,
        // 15,728,640 bytes gives "15 MB".
        if (mb > 10){
            numberToDisplay = commaFormat((long) mb);
            unitsToDisplay = " MB";
        }
        else if (mb > 1){
            numberToDisplay = String.format("%1.1f", mb);
            unitsToDisplay = " MB";
        }
        else if (mb > 0.1){
            numberToDisplay = mb+"";
            unitsToDisplay = " MB";
        }
        else if (kb > 0.1){
            numberToDisplay = kb+"";
            unitsToDisplay = " KB";
        } else {
            numberToDisplay = b+"";
            unitsToDisplay = " bytes";
        }
        // Keep at most two decimal places
        if (numberToDisplay.indexOf(".")>=0){
            numberToDisplay = numberToDisplay.substring(0, Math.min(numberToDisplay.length(), numberToDisplay.indexOf(".")+3));
        }
        return numberToDisplay + unitsToDisplay;
    }

    /**
     * Deletes all instances of a character from a string
     * i.e. delete("aababga", 'a') -> "bbg"
     *
     * If there are no instances of the character then the string is returned unchanged
     */
    public static String delete(String stringToDeleteCharacterFrom, char charToDelete){
        // When the character is absent, the same instance is returned without building a new
        // string.
        if(stringToDeleteCharacterFrom.indexOf(charToDelete) < 0){
            return stringToDeleteCharacterFrom;
        }
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < stringToDeleteCharacterFrom.length(); i++){
            char c = stringToDeleteCharacterFrom.charAt(i);
            if(c != charToDelete){
                b.append(c);
            }
        }
        return b.toString();
    }
}
