package com.nordedex.geneious.publicapi.utilities.xml;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Verifier;

/**
 * Specifies a buffer for JDOM text content
 * <p/>
 * Based on JDOM 1.0's TextBuffer
 */
class FastTextBuffer {

    /**
     * This is the version tag.
     */
    private static final String VERSION =
            "@(#) $RCSfile: TextBuffer.java,v $ $Revision: 1.8 $ $Date: 2004/02/06 09:28:31 $ $Name: jdom_1_0 $";

    /**
     * The first chunk is held as a String. Later chunks move everything into chars, and text
     * becomes "" so it stays non-null. Null text means the buffer is empty.
     */
    private String text;
    private char[] chars;
    private int charCount;

    /**
     * Default constructor
     */
    FastTextBuffer() {
        // The starting capacity; toStringAndClear returns to this size after a very long string.
        this.chars = new char[4096];
        this.charCount = 0;
    }

    /**
     * Zero or less means no cap on growth.
     */
    private int maximumExpectedSize = 0;
    public void setMaximumExpectedSize(int maximumExpectedSize) {
        this.maximumExpectedSize = maximumExpectedSize;
    }

    /**
     * This cache keeps every distinct string until clearCache. internedStrings is filled only in
     * the static block below and only read afterwards.
     */
    private Map<String, String> cache = new HashMap<String, String>();
    private static Map<String , String> internedStrings = new HashMap<String, String>();
    static {
        // intern the same stuff used by Integer.toString(), namely all ints from 0 to 99
        for (int i = 0; i < 100; i++) {
            // These are the strings "0" through "99".
            addInterned(Integer.toString(i));
        }
    }
    private static void addInterned(final String s) {
        internedStrings.put(s,s);
    }
    // used to memorize the strings created from char[] chunks of XML content
    private String intern(String s) {
        String internedString = internedStrings.get(s);
        if(internedString != null) {
            return internedString;
        }
        final String s1 = cache.get(s);
        if(s1 == null) {
            cache.put(s,s);
        } else {
            s = s1;
        }
        return s;
    }

    void append(char[] c, int start, int length) {
        // A single-chunk text needs no array copy; the String is returned as is.
        if (text == null) {
            text = new String(c,start,length);
        } else {
            if (charCount == 0) {
                final int textLength = text.length();
                // Capacity is ensured while charCount is still 0, so ensureCapacity copies nothing
                // stale. Then text is written at the front.
                ensureCapacity(textLength + length);
                text.getChars(0, textLength, chars, 0);
                text = "";
                charCount = textLength;
            }
            ensureCapacity(charCount + length);
            System.arraycopy(c, start, chars, charCount, length);
            charCount += length;
        }
    }

    int size() {
        if(text == null) {
            return 0;
        }
        return text.length() + charCount;
    }

    /**
     * This clears a <code>TextBuffer</code>.
     */
    void clear() {
        charCount = 0;
        text = null;
    }

    public String toStringAndClear() {
        if(text == null) {
            clear();
            return "";
        }
        String s = "";
        String result;

        // Only one chunk was appended, so the stored String is returned without copying.
        if (charCount == 0) {
            result = text;
            clear();
        } else if (charCount > 50000000 && charCount + charCount/10 > chars.length) {
            // > 50 million characters is a long string
            // make a new string that is as long as we need and throw away the unneeded space in the char[]
            result = StringUtilities.createString(0, charCount, chars);
            // Dropping the huge array frees it; later appends grow a fresh one.
            chars = new char[4096];
            clear();
        } else {
            // the normal route
            result = new String(chars, 0, charCount);
            clear();
        }
        // Every non-empty result is memoized, including very long ones, until clearCache.
        return intern(result);
    }

    private void ensureCapacity(int required) {
        int oldLength = this.chars.length;
        if (required > oldLength) {
            char[] oldChars = this.chars;
            int newCapacity;
            // Grows in steps of half the old length. For example, from 4096, a required 10,000
            // gives 6144, 8192, then 10,240.
            for(newCapacity = oldLength; required > newCapacity; newCapacity += (oldLength / 2)) {
            }
            // limit growth to the expected maximum size when one is known
            if(maximumExpectedSize > 0) {
                if(required > maximumExpectedSize) {
                    System.err.println("maximumExpectedSize="+maximumExpectedSize+" but require capacity ="+required);
                } else {
                    if(newCapacity > maximumExpectedSize) {
                        newCapacity = maximumExpectedSize;
                    }
                    if(newCapacity > maximumExpectedSize /4) {
                        newCapacity = maximumExpectedSize;
                    }
                }
            }
            try {
                this.chars = new char[newCapacity];
            } catch(OutOfMemoryError e) {
                int max = Math.max(oldLength + Math.max(oldLength / 2, 1000000), required);
                if(max >= newCapacity) {
                    throw e;
                }
                this.chars = new char[max];
            }
            // Only the first charCount chars are live, so only they are copied.
            System.arraycopy(oldChars, 0, this.chars, 0, charCount);
        }
    }

    /**
     * Check if the buffer contains only whitespace.
     * <p/>
     *
     * @return <code>boolean</code> indicating if all characters are
     *         xml whitespace.
     */
    boolean isAllWhitespace() {
        // After the switch to chars, text is "" and this loop checks nothing.
        if(text != null) {
            final int length = text.length();
            for (int i = 0; i < length; i++) {
                if (!Verifier.isXMLWhitespace(text.charAt(i))) {
                    return false;
                }
            }
        }
        for (int i = 0; i < charCount; i++) {
            if (!Verifier.isXMLWhitespace(chars[i])) {
                return false;
            }
        }
        return true;
    }

    public void clearCache() {
        cache.clear();
    }
}
