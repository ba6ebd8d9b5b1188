/*
 * Represents an immutable character sequence that keeps its leading and trailing gap runs as plain
 * counts, while a concrete subclass stores the non-gap middle part. It also provides the
 * factories, editing operations and serialization shared by every subclass. Factories send compact
 * inputs to the matching with-end-gaps compact class, adding their existing gap counts, and wrap
 * any other input in DefaultSequenceCharSequence. subSequence, insert and delete never modify the
 * receiver: they compute new gap counts, rebuild only the middle part (through Text for insert and
 * delete) and return the result of withTerminalGaps. Serialization writes either XML text with gap
 * attributes or a binary record whose first byte packs version, type, a byte-sized-length flag and
 * an end-gap flag. Both forms are read back through fromXml, which also follows an xmlFileData
 * attribute to the temporary binary file that toXML(true) writes for very long sequences.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * An immutable CharSequence that supports storage of leading and trailing gaps without allocating memory for them.
 * This is helpful when storing DNA or RNA sequences with a lot of leading or trailing gaps. The non-gap part of the
 * sequence is stored using one of the following formats:
 * <ol>
 * <li> {@link String}
 * <li> {@link com.nordedex.geneious.publicapi.documents.XMLSerializable}
 * <li> byte-backed characters
 * <li> 2-bit encoded DNA
 * <li> 2-bit encoded RNA
 * <li> 3-bit, 4-bit or 5-bit encoded characters
 * </ol>
 *
 *
 */
@SuppressWarnings("TypeMayBeWeakened")
public abstract class SequenceCharSequence implements CharSequence, XMLSerializable, Comparable<SequenceCharSequence> {
    //prevent external subclassing
    SequenceCharSequence() {
    }

    /**
     * The empty SequenceCharSequence.
     */
    public static final SequenceCharSequence EMPTY = new DefaultSequenceCharSequence(0, "", 0, true);

    /**
     * Public entry point; passes false for the no-end-gaps guarantee because the caller's
     * charSequence may itself start or end with gap characters.
     */
    public static SequenceCharSequence withTerminalGaps(int gapPrefixLength, CharSequence charSequence, int gapSuffixLength) {
        return withTerminalGaps(gapPrefixLength, charSequence, gapSuffixLength, false);
    }

    /**
     * Central factory used by every operation in this class; the returned instance's length is
     * gapPrefixLength + charSequence.length() + gapSuffixLength, counting any gaps a compact input
     * already carries.
     */
    private static SequenceCharSequence withTerminalGaps(int gapPrefixLength,
                                                         CharSequence charSequence,
                                                         int gapSuffixLength,
                                                         boolean charSequenceIsGuaranteedNotToHaveEndGaps) {
        // An existing SequenceCharSequence with nothing added is returned unchanged, which is
        // possible because instances are immutable.
        if(gapPrefixLength == 0 && gapSuffixLength == 0 && charSequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence) charSequence;
        }
        // Placed after the shortcut, so a zero/zero call never reaches it; any negative count
        // reaching this point is rejected before any object is built.
        if(gapPrefixLength < 0 || gapSuffixLength < 0) {
            throw new IllegalArgumentException("Expected nonnegative end gap lengths, but got " + gapPrefixLength + ", " + gapSuffixLength);
        }
        // Compact inputs keep their encoded bytes and are rebuilt as the with-end-gaps variant of
        // the same encoding, so the sequence is not decoded and re-encoded.
        if(charSequence instanceof CompactCharSequence) {
            CompactCharSequence compactCharSequence = (CompactCharSequence) charSequence;
            byte[] bytes = compactCharSequence.getBytes();
            // Gap counts are added, not replaced: a compact input with 2 leading gaps given
            // gapPrefixLength 3 produces a result with 5 leading gaps.
            gapPrefixLength += compactCharSequence.getLeadingGapsLength();
            gapSuffixLength += compactCharSequence.getTrailingGapsLength();
            if(charSequence instanceof Compact2BitDnaCharSequence) {
                return new Compact2BitDnaCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength);
            } else if(charSequence instanceof Compact2BitRnaCharSequence) {
                return new Compact2BitRnaCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength);
            } else if(charSequence instanceof Compact3BitCharSequence) {
                    return new Compact3BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength);
            } else if(charSequence instanceof Compact4BitCharSequence) {
                return new Compact4BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength);
            } else if(charSequence instanceof Compact5BitCharSequence) {
                return new Compact5BitCharSequenceWithEndGaps(bytes, gapPrefixLength, gapSuffixLength);
            }
            // Reached only by a compact subtype absent from the chain above; adding a new compact
            // encoding requires a branch here and in getType and createCompactSequence.
            throw new RuntimeException();
        } else {
            // Every non-compact input, String and Text included, is wrapped as is in
            // DefaultSequenceCharSequence.
            return new DefaultSequenceCharSequence(gapPrefixLength, charSequence, gapSuffixLength, charSequenceIsGuaranteedNotToHaveEndGaps);
        }
    }

    /**
     * @param charSequence the {@link CharSequence} from which the SequenceCharSequence should be constructed
     * @return A SequenceCharSequence corresponding to charSequence.  This method will return a reference
     * to charSequence if possible, otherwise a copy.
     */
    public static SequenceCharSequence valueOf(CharSequence charSequence) {
        if(charSequence == null) {
            throw new IllegalArgumentException("null charSequence");
        }
        // Returns the same object for SequenceCharSequence inputs; otherwise delegates to the
        // public withTerminalGaps with zero gaps added.
        if(charSequence instanceof SequenceCharSequence) {
            return (SequenceCharSequence) charSequence;
        }
        return withTerminalGaps(0, charSequence, 0);
    }

    /**
     * @param c the character to look for
     * @return true if this CharSequence contains at least one occurrence of c
     */
    @SuppressWarnings("JavaDoc")
    public abstract boolean contains(char c);

    /**
     * @param c the character to count
     * @return the number of occurrences of c in this CharSequence
     */
    public abstract int count(char c);

    /**
     * Reads a gap count from an attribute first, then from a child element of the same name, and
     * yields 0 when neither is present; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    private static int getGapValue(Element rootElement, String name) {
        String num = rootElement.getAttributeValue(name);
        if (num == null)
            num = rootElement.getChildText(name);
        if (num != null)
            return Integer.valueOf(num);
        return 0;
    }

    /**
     * Creates a SequenceCharSequence from the specified Element.
     *
     * @param rootElement The Element to create a SequenceCharSequence from
     *
     * @return A SequenceCharSequence instance represented by the specified Element
     *
     * @throws XMLSerializationException Thrown when there is a problem reconstructing the SequenceCharSequence from XML.
     */
    public static SequenceCharSequence fromXml(Element rootElement) throws XMLSerializationException {
        // A null stream means the XML path is used unless the element carries an xmlFileData
        // attribute.
        return fromXml(rootElement, null);
    }

    /**
     * Reads from the binary stream if one is given or referenced by the element's xmlFileData attribute,
     * otherwise from the element's XML content.
     */
    private static SequenceCharSequence fromXml(Element rootElement, GeneiousObjectInputStream inputStream) throws XMLSerializationException{
        CharSequence c;
        int prefixLength;
        int suffixLength;
        try {

            // rootElement is null only when called from readObject, which always supplies a
            // stream.
            if(rootElement != null) {
                // This attribute holds the path of the temporary binary file written by
                // toXML(true); if present, that file replaces any stream argument.
                String xmlFileData = rootElement.getAttributeValue("xmlFileData");
                if(xmlFileData != null) {
                    inputStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(xmlFileData)));
                }
            }

            // Binary layout: one flag byte, then two ints for the gaps if flagged, then a UTF
            // string or a length followed by raw encoded bytes.
            if(inputStream != null) {
                // binary format
                int b = inputStream.readByte();
                int version = b & VERSION_MASK;
                if(version < 0) {
                    throw new RuntimeException("Future sequence version " + version + ". Core Geneious should have caught this earlier");
                }
                // Bit 7 says whether the two gap ints follow; without it both counts are 0,
                // matching writeObject, which omits them when both are 0.
                if((b & HAS_END_GAPS_MASK) != 0) {
                    prefixLength = inputStream.readInt();
                    suffixLength = inputStream.readInt();
                } else {
                    prefixLength = suffixLength = 0;
                }
                // Bits 3 to 5 carry the type code; for a flag byte of 224 (bits 7, 6 and 5 set)
                // this gives (224 & 56) >> 3 = 4, the 2-bit DNA type.
                int type = (b & TYPE_MASK) >> 3;
                if(type == TYPE_STRING) {
                    String str = inputStream.readUTF();
                    c = str;
                } else if(type == TYPE_XML_SERIALIZABLE) {
                    // The embedded XML text is parsed through the shared builder and turned back
                    // into an object by XMLSerializer.
                    Element element = parseElement(inputStream.readUTF());
                    c = (CharSequence) XMLSerializer.classFromXML(element);
                } else {
                    // Every remaining type code (2 to 7) is followed by a byte array whose length
                    // field is one byte when bit 6 is set, otherwise an int.
                    boolean isByteSized = (b & IS_BYTE_SIZED_DATA_ARRAY) != 0;
                    int length = isByteSized ? inputStream.readByte() : inputStream.readInt();
                    // A one-byte length of 200 arrives as -56, and adding 256 restores 200; an int
                    // length never needs this because writeObject writes only nonnegative array
                    // lengths.
                    if(length < 0) { // assumes signed byte reading
                        length += 256;
                    }
                    byte[] data = new byte[length];
                    inputStream.readFully(data);
                    // Compact types get the gap counts here, so the SequenceCharSequence check
                    // after the try can return them directly.
                    c = createCompactSequence(type, data, prefixLength, suffixLength);
                }
            } else {
                // XML path: a nested serialized object takes precedence, then a sequence child,
                // then a string child, then the element's own text.
                Element element = rootElement.getChild("xmlSerializedSequence");
                if(element != null) {
                    c = (CharSequence) XMLSerializer.classFromXML(element);
                } else {
                    String sq = rootElement.getChildText("sequence");
                    if(sq == null) {
                        sq = rootElement.getChildText("string");
                    }
                    if(sq == null) {
                        sq = rootElement.getText();
                    }
                    c = sq;
                }
                // XML gap counts come from the attributes toXML writes, or from child elements,
                // and default to 0.
                prefixLength = getGapValue(rootElement, "gapPrefixLength");
                suffixLength = getGapValue(rootElement, "gapSuffixLength");
            }
        } catch(IOException e) {
            throw new XMLSerializationException(e);
        }
        // Objects that are already SequenceCharSequence instances are returned as built; plain
        // text is passed with its gap counts to SequenceBuilder to pick a compact encoding.
        if(c instanceof SequenceCharSequence) {
            return (SequenceCharSequence) c;
        } else if(c instanceof XMLSerializable) {
            return valueOf(c);
        } else {
            return SequenceBuilder.createCompactCharSequence(c, prefixLength, suffixLength);
        }
    }

    /**
     * Chooses one of three forms: a nested serialized element when the middle of a
     * DefaultSequenceCharSequence is XMLSerializable, a temporary binary file when binary is true
     * and the middle has at least 1,000,000 characters, and otherwise the middle as element text
     * with gap counts as attributes.
     */
    @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
    public Element toXML(boolean binary) throws XMLSerializationException {
        Element element = new Element("XMLSerialisableRootElement");
        // Cleared only in the temporary-file branch, because the binary record there already
        // contains the gap counts.
        boolean writeTerminals = true;
        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixLength = getTrailingGapsLength();
        if(this instanceof DefaultSequenceCharSequence && getInternalCharSequence() instanceof XMLSerializable) {
            element.addContent(XMLSerializer.classToXML("xmlSerializedSequence", (XMLSerializable)getInternalCharSequence()));
        } else if(binary && getInternalSequenceLength() >= 1000000) {
            try {
                File temp = FileUtilities.createTempFile("SequenceCharSequence", ".dat");
                // The binary record is the same one writeObject produces for streams, so fromXml
                // can read the file through its stream branch.
                GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)), 100);
                try {
                    writeObject(out, ProgressListener.EMPTY);
                } finally {
                    out.close();
                }
                // The element then holds only the file path; reading it back requires that file to
                // still exist at that path.
                element.setAttribute("xmlFileData", temp.getPath());
                // end gap lengths are already stored in the file data
                writeTerminals = false;
            } catch (IOException e) {
                e.printStackTrace();
                throw new XMLSerializationException(e);
            }
        } else {
            // Only the middle part is written as text; the gaps are carried by the attributes
            // below.
            element.setText(getInternalCharSequence().toString());
        }

        // Zero counts are left out; getGapValue turns a missing count back into 0.
        if(writeTerminals && gapPrefixLength > 0) {
            element.setAttribute("gapPrefixLength", "" + gapPrefixLength);
        }
        if(writeTerminals && gapSuffixLength > 0) {
            element.setAttribute("gapSuffixLength", "" + gapSuffixLength);
        }
        return element;
    }

    /**
     * Non-binary form; the checked exception from toXML(boolean) is rethrown as a
     * RuntimeException.
     */
    public Element toXML() {
        try {
            return toXML(false);
        } catch(XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Instances are immutable and are built by the static fromXml, so in-place deserialization is
     * refused.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the number of leading gap characters
     */
    public abstract int getLeadingGapsLength();

    /**
     * @return the number of trailing gap characters
     */
    public abstract int getTrailingGapsLength();

    /**
     *
     * @return the index of the first trailing gap
     */
    public abstract int getTrailingGapsStartIndex();

    /**
     * @return true if this sequence consists entirely of gap characters
     */
    public final boolean isAllGaps() {
        // The leading gap count equals the full length only when there is no non-gap middle, in
        // which case every position counts as a leading gap.
        return getLeadingGapsLength() == length();
    }

    public abstract char charAt(int index);

    /**
     * @return a SequenceCharSequence consisting of the part of this charSequence beginning at <code>start</code> and
     * ending at <code>end</code> (exclusive)
     *
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public SequenceCharSequence subSequence(int start, int end) {
        // start == end is allowed and yields an empty sequence.
        if(start < 0 || end < 0 || start > end || end > length()) {
            throw new IndexOutOfBoundsException("Expected 0 <= start <= end <= " + length()+", got " + start + ", " + end);
        }
        // The whole range returns the receiver itself, which is possible because instances are
        // immutable.
        if(start == 0 && end == length()) {
            return this;
        }
        int gapPrefixLength = getLeadingGapsLength();
        int internalCharSequenceLength = getInternalSequenceLength();
        SequenceCharSequence subSequence;
        // A range lying entirely in the leading or trailing gaps becomes pure gaps of the
        // requested length; with 3 leading gaps, 5 middle characters and 2 trailing gaps,
        // subSequence(8, 10) gives withTerminalGaps(0, "", 2).
        if(start >= gapPrefixLength + internalCharSequenceLength
           || end <= gapPrefixLength) {
            
            subSequence = withTerminalGaps(0, "", end - start);
        } else {

            //noinspection UnnecessaryLocalVariable
            CharSequence newCharSequence;
            // Clips the range to middle-part coordinates; for the sequence above, subSequence(1,
            // 6) gives start max(0, 1-3) = 0 and end min(5, 6-3) = 3.
            int prefixControlledStart = Math.max(0, start - gapPrefixLength);
            int prefixControlledEnd = Math.min(internalCharSequenceLength, end - gapPrefixLength);
            boolean newCharSequenceDefinitelyHasNoEndGaps;
            // When the whole middle survives it is reused as is, and the flag tells
            // withTerminalGaps it has no end gaps of its own.
            if(prefixControlledStart == 0 && prefixControlledEnd == internalCharSequenceLength) {
                newCharSequence = getInternalCharSequence();
                newCharSequenceDefinitelyHasNoEndGaps = true;
            } else {
                CharSequence internalCharSequence = getInternalCharSequence();
                // Text is cut with its own subSequence; every other middle part goes through
                // CharSequenceUtilities.subSequence.
                if(internalCharSequence instanceof Text) {
                    newCharSequence = internalCharSequence.subSequence(prefixControlledStart, prefixControlledEnd);
                } else {
                    newCharSequence = CharSequenceUtilities.subSequence(internalCharSequence, prefixControlledStart, prefixControlledEnd);
                }
                newCharSequenceDefinitelyHasNoEndGaps = false;
            }

            // Continuing subSequence(1, 6): the new prefix is max(0, 3-1) = 2 and the new suffix
            // is max(0, 6-3-5) = 0, so the length is 2 + 3 + 0 = 5 = 6 - 1.
            int newGapPrefixLength = Math.max(0, gapPrefixLength-start);
            int newGapSuffixLength = Math.max(0, end - gapPrefixLength - internalCharSequenceLength);

            subSequence = withTerminalGaps(newGapPrefixLength, newCharSequence, newGapSuffixLength, newCharSequenceDefinitelyHasNoEndGaps);
        }
        // Any change to the clipping arithmetic above must keep the result length equal to end -
        // start.
        assert subSequence.length() == end-start;
        return subSequence;
    }

    public abstract CharSequence getInternalCharSequence();

    /**
     * The middle length is derived from the overall length and both gap counts, so a subclass can
     * override it only by returning the same value.
     */
    public int getInternalSequenceLength()  {
        return length() - getLeadingGapsLength() - getTrailingGapsLength();
    }

    @Override
    public final String toString() {
        return CharSequenceUtilities.toString(this);
    }

    @Override
    public final int hashCode() {
        // Only up to the first five middle characters are mixed in, together with both gap counts,
        // so hashing a long sequence costs the same as hashing a short one.
        int upto = length()-getLeadingGapsLength()-getTrailingGapsLength();
        if(upto > 5) {
            upto = 5;
        }
        int result = 0;
        for (int i = 0; i < upto; i++) {
            result = 31 * result + charAt(getLeadingGapsLength() + i);
        }
        // The gap counts are added after the characters, so two sequences with the same first five
        // middle characters but different end gaps usually hash differently.
        result = 31 * result + getLeadingGapsLength();
        result = 31 * result + getTrailingGapsLength();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof SequenceCharSequence)) {
            return false;
        }
        SequenceCharSequence c = (SequenceCharSequence) obj;
        // Any two SequenceCharSequence instances are compared through
        // CharSequenceUtilities.equals, whatever their storage formats; other CharSequence types
        // are never equal.
        return CharSequenceUtilities.equals(this, c);
    }

    /**
     * insert and delete edit through Text methods, so a middle part of any other type is copied
     * into a new Text first.
     */
    private Text getInternalText() {
        CharSequence internalCharSequence = getInternalCharSequence();
        if(internalCharSequence instanceof Text) {
            return (Text) internalCharSequence;
        }
        return new Text(internalCharSequence.toString());
    }

    /**
     * Handles three cases: insertion inside or before the leading gaps, inside or after the
     * trailing gaps, or strictly inside the middle part; c's own leading or trailing gaps are
     * absorbed into the end-gap counts where they touch them.
     */
    public SequenceCharSequence insert(int index, CharSequence c) {
        if(index < 0 || index > length()) {
            throw new IndexOutOfBoundsException("Index="+index + " but expected in range [0,"+ length()+"]");
        }
        int nonGapBegin = getLeadingGapsLength();
        int nonGapEnd = length() - getTrailingGapsLength();
        boolean isInsertedSequenceAllGaps = CharSequenceUtilities.isAllGaps(c);
        // Example: 3 leading gaps, middle "ACGTA", 2 trailing gaps, and insert(1, "-AC") where c
        // has 1 leading gap; the new prefix is 1 + 1 = 2.
        if(index <= nonGapBegin) {
            int insertNonGapBegin = SequenceUtilities.getLeadingGapsLength(c);
            int newPrefixGapsLength = insertNonGapBegin + index;
            // The receiver is all gaps, so only c's middle is kept as text; gaps after index and
            // c's trailing gaps both become suffix gaps.
            if(nonGapBegin == length()) {
                int insertNonGapEnd = SequenceUtilities.getTrailingGapsStartIndex(c);
                int newSuffixGapsLength = (length() - index) + (c.length() - insertNonGapEnd);
                Text text = new Text(c.subSequence(insertNonGapBegin, insertNonGapEnd).toString());
                return withTerminalGaps(newPrefixGapsLength, text, newSuffixGapsLength);
            } else {
                // Inserting only gaps into the leading run just lengthens the prefix and keeps the
                // middle object.
                if (isInsertedSequenceAllGaps) {
                    return withTerminalGaps(getLeadingGapsLength()+c.length(), getInternalCharSequence(), getTrailingGapsLength());
                }
                // For the example, the text becomes "AC", then 3 - 1 = 2 gap characters, then
                // "ACGTA", giving 2 + 9 + 2 = 13 = 10 + 3 characters.
                Text text = new Text(c.subSequence(insertNonGapBegin, c.length()).toString());
                text = text.concat(new Text(withTerminalGaps(nonGapBegin-index, "", 0).toString()));
                text = text.concat(getInternalText());
                return withTerminalGaps(newPrefixGapsLength, text, getTrailingGapsLength());
            }
        } else if(index >= nonGapEnd) {
            // Inserting only gaps into the trailing run just lengthens the suffix.
            if (isInsertedSequenceAllGaps) {
                return withTerminalGaps(getLeadingGapsLength(), getInternalCharSequence(), getTrailingGapsLength()+c.length());
            }
            // The middle is followed by the gaps between it and index, then c without its trailing
            // gaps; those trailing gaps join the new suffix.
            int insertNonGapEnd = SequenceUtilities.getTrailingGapsStartIndex(c);
            int newSuffixGapsLength = (length() - index) + (c.length() - insertNonGapEnd);
            Text text = getInternalText();
            text = text.concat(new Text(withTerminalGaps(index-nonGapEnd, "", 0).toString()));
            text = text.concat(new Text(c.subSequence(0, insertNonGapEnd).toString()));
            return withTerminalGaps(getLeadingGapsLength(), text, newSuffixGapsLength);
        } else {
            // Inside the middle, c is inserted verbatim, its gaps included, and the end-gap counts
            // stay the same.
            Text text = getInternalText();
            text = text.insert(index - nonGapBegin, new Text(c.toString()));
            return withTerminalGaps(getLeadingGapsLength(), text, getTrailingGapsLength());
        }
    }

    /**
     * Removes positions deletionBegin up to deletionEnd (exclusive) and splits the removed range
     * between leading gaps, middle part and trailing gaps.
     */
    public SequenceCharSequence delete(int deletionBegin, int deletionEnd) {
        if(deletionBegin < 0 || deletionEnd > length() ||deletionBegin > deletionEnd) {
            throw new IllegalArgumentException("Expected 0 <= deletionBegin < deletionEnd, but got " + deletionBegin + ", " + deletionEnd);
        }
        int nonGapBegin = getLeadingGapsLength();
        int nonGapEnd = length() - getTrailingGapsLength();

        // A range fully inside the middle part, empty ranges included, only edits the middle text.
        if(deletionBegin >= nonGapBegin && deletionEnd <= nonGapEnd) {
            // deletion is entirely within non-gap portion
            Text text = getInternalText();
            text = text.delete(deletionBegin - nonGapBegin, deletionEnd-nonGapBegin);
            return withTerminalGaps(getLeadingGapsLength(), text, getTrailingGapsLength());
        }

        // Overlap of the range with each gap run; with 3 leading gaps, 5 middle characters and 2
        // trailing gaps (middle spans 3 to 8), delete(1, 5) removes max(5,8) - max(1,8) = 0
        // trailing gaps and min(5,3) - min(1,3) = 2 leading gaps, leaving a prefix of 1.
        int numTrailingGapsDeleted = Math.max(deletionEnd, nonGapEnd) - Math.max(deletionBegin, nonGapEnd);
        int numLeadingGapsDeleted = Math.min(deletionEnd, nonGapBegin) - Math.min(deletionBegin, nonGapBegin);
        int newPrefixGapsLength = getLeadingGapsLength()-numLeadingGapsDeleted;
        int newSuffixGapsLength = getTrailingGapsLength()-numTrailingGapsDeleted;

        final CharSequence newCharSequence;
        // The range reaches into the middle part from at least one gap run, so the middle is cut
        // at one end or dropped entirely.
        if(deletionEnd > nonGapBegin && deletionBegin < nonGapEnd) { // deletion overlaps with non-gap portion
            Text text;
            if(deletionBegin <= nonGapBegin && deletionEnd >= nonGapEnd) { // delete entire non-gap portion
                text = new Text("");
            } else if(deletionBegin < nonGapBegin) { // delete from beginning of non-gap portion
                // For delete(1, 5) this calls subtext with 5 - 3 = 2, the number of middle
                // characters removed from the front.
                text = getInternalText().subtext(deletionEnd - nonGapBegin);
            } else { // delete from end of non-gap portion
                text = getInternalText().subtext(0, deletionBegin - nonGapBegin);
            }
            newCharSequence = text;
        } else { // deletion is entirely within gap portion
            // A range lying only in gaps keeps the existing middle object and changes just the
            // counts.
            newCharSequence = getInternalCharSequence();
        }

        return withTerminalGaps(newPrefixGapsLength, newCharSequence, newSuffixGapsLength);
    }

    /**
     * @param sequenceCharSequence the SequenceCharSequence to compare
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public final int compareTo(SequenceCharSequence sequenceCharSequence) {
        // Ordering is case-sensitive and comes from CharSequenceUtilities, so it matches toString
        // comparison only as far as that comparator does.
        return CharSequenceUtilities.CASE_SENSITIVE_ORDER.compare(this, sequenceCharSequence);
    }


    public final boolean equalsIgnoreCase(SequenceCharSequence sequenceCharSequence) {
        return CharSequenceUtilities.equalsIgnoreCase(this, sequenceCharSequence);
    }

    /**
     * Searches the fully expanded string, end gaps included, so the returned index counts
     * positions from the start of the whole sequence.
     */
    public int indexOf(CharSequence charSequence) {
        return toString().indexOf(charSequence.toString());
    }


    /**
     * Bounds are checked only inside the two gap branches; every index outside [0, length()) falls
     * into one of them, because a negative index is below the leading gap count and an index at or
     * past length() is at or past the trailing-gap start.
     */
    public boolean isEndGap(int index) {
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by isEndGap and visible to subclasses in this package so out-of-range messages look
     * the same.
     */
    void throwIndexOutOfBoundsException(int index) {
        throw new IndexOutOfBoundsException("Expected index in [0, "+length()+"), but got "+ index);
    }

    /**
     * @param internalIndex index counted from the first non-gap residue
     * @return the character at that index, so 0 gives the character after the leading gaps
     */
    public char charAtIgnoringEndGaps(int internalIndex) {
        // Bounds are not checked here; charAt receives the shifted index, so an internal index of
        // 0 is position getLeadingGapsLength().
        return charAt(getLeadingGapsLength() + internalIndex);
    }

    /**
     * @param startIndex index of the first character to look at
     * @param endIndexExclusive index after the last character to look at
     * @return the number of gap characters, end gaps included, from startIndex to endIndexExclusive
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        // Each position goes through isGap, so an out-of-range start or end index throws from
        // isEndGap.
        int gapCount = 0;
        for(int i = startIndex; i < endIndexExclusive; i++) {
            if(isGap(i)) {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * @param index the index to query
     * @return true if the character at the specified index is a gap character
     */
    public boolean isGap(int index) {
        // End gaps count without reading a character; inside the middle part only '-' counts as a
        // gap.
        return isEndGap(index) || charAt(index) == '-';
    }

    //----- Binary serialization -----

    private static final int BINARY_SERIALIZATION_VERSION = 0;
    /**
     * Flag byte layout: bit 7 end gaps present, bit 6 one-byte length, bits 3 to 5 type code, bits
     * 0 to 2 version.
     */
    private static final int HAS_END_GAPS_MASK = 1 << 7;
    private static final int IS_BYTE_SIZED_DATA_ARRAY = 1 << 6;
    private static final int TYPE_MASK = 7 << 3;
    private static final int VERSION_MASK = 7;

    //plain String, also used for other non-compact CharSequences
    private static final int TYPE_STRING = 0;

    //CharSequences that are XMLSerializable
    private static final int TYPE_XML_SERIALIZABLE = 1;

    /**
     * Codes 2 to 7 are followed by a raw byte array; only these codes may appear in
     * createCompactSequence.
     */
    private static final int TYPE_BYTE_SEQUENCE = 2;
    private static final int TYPE_COMPACT_2BIT_RNA = 3;
    private static final int TYPE_COMPACT_2BIT_DNA = 4;
    private static final int TYPE_COMPACT_3BIT = 5;
    private static final int TYPE_COMPACT_4BIT = 6;
    private static final int TYPE_COMPACT_5BIT = 7;

    /**
     * Compact subclasses are identified by class; anything else is classified by its middle part,
     * with unknown kinds treated as strings.
     */
    private static int getType(SequenceCharSequence c) {
        if(c instanceof Compact2BitDnaCharSequence) {
            return TYPE_COMPACT_2BIT_DNA;
        } else if(c instanceof Compact2BitRnaCharSequence) {
            return TYPE_COMPACT_2BIT_RNA;
        } else if(c instanceof Compact3BitCharSequence) {
            return TYPE_COMPACT_3BIT;
        } else if(c instanceof Compact4BitCharSequence) {
            return TYPE_COMPACT_4BIT;
        } else if(c instanceof Compact5BitCharSequence) {
            return TYPE_COMPACT_5BIT;
        } else {
            // Only non-compact instances reach this point, so the middle part decides between raw
            // bytes, plain text and nested XML.
            CharSequence internalCharSequence = c.getInternalCharSequence();
            if(internalCharSequence instanceof ByteBackedCharSequence) {
                return TYPE_BYTE_SEQUENCE;
            } else if(internalCharSequence instanceof String) {
                return TYPE_STRING;
            } else if(internalCharSequence instanceof XMLSerializable) {
                return TYPE_XML_SERIALIZABLE;
            }
            return TYPE_STRING;
        }
    }

    /**
     * Rebuilds the object for type codes 2 to 7; the byte-backed type ignores the gap counts,
     * which the caller reapplies through SequenceBuilder.
     */
    private static CharSequence createCompactSequence(int type, byte[] data, int prefixLength, int suffixLength) {
        // The plain compact classes are used when both counts are 0, which mirrors writeObject
        // omitting zero gap counts.
        boolean hasEndGaps = prefixLength > 0 || suffixLength > 0;
        if(type == TYPE_BYTE_SEQUENCE) {
            return new ByteBackedCharSequence(data);
        }
        if(type == TYPE_COMPACT_2BIT_RNA) {
            return hasEndGaps ? new Compact2BitRnaCharSequenceWithEndGaps(data, prefixLength, suffixLength) : new Compact2BitRnaCharSequence(data);
        } else if (type == TYPE_COMPACT_2BIT_DNA) {
            return hasEndGaps ? new Compact2BitDnaCharSequenceWithEndGaps(data, prefixLength, suffixLength) : new Compact2BitDnaCharSequence(data);
        } else if (type == TYPE_COMPACT_3BIT) {
            return hasEndGaps ? new Compact3BitCharSequenceWithEndGaps(data, prefixLength, suffixLength) : new Compact3BitCharSequence(data);
        } else if (type == TYPE_COMPACT_4BIT) {
            return hasEndGaps ? new Compact4BitCharSequenceWithEndGaps(data, prefixLength, suffixLength) : new Compact4BitCharSequence(data);
        } else if (type == TYPE_COMPACT_5BIT) {
            return hasEndGaps ? new Compact5BitCharSequenceWithEndGaps(data, prefixLength, suffixLength) : new Compact5BitCharSequence(data);
        } else {
            throw new IllegalArgumentException("type=" + type);
        }
    }

    /**
     * Writes the flag byte, the gap ints when either count is nonzero, then the payload; for 2-bit
     * DNA with gaps and 100 data bytes the flag byte is 128 + 64 + (4 << 3) + 0 = 224.
     */
    public void writeObject(GeneiousObjectOutputStream outputStream, ProgressListener progressListener) throws IOException {
        int gapPrefixLength = getLeadingGapsLength();
        int gapSuffixLength = getTrailingGapsLength();
        boolean writeEndGaps = gapPrefixLength > 0 || gapSuffixLength > 0;
        int flags = BINARY_SERIALIZATION_VERSION;

        SequenceCharSequence sequenceToSerialize = this;
        if(writeEndGaps) {
            flags |= HAS_END_GAPS_MASK;
        }
        // TYPE_STRING sequences are re-encoded by SequenceBuilder first, and the type is computed
        // again for the re-encoded object.
        int type = getType(sequenceToSerialize);
        if(type == TYPE_STRING) {
            // plain CharSequences are converted to a compact form before writing
            sequenceToSerialize = SequenceBuilder.createCompactCharSequence(this);
            type = getType(sequenceToSerialize);
        }
        assert type >= 0 && type <= 7;
        flags |= type << 3;


        byte[] data = null;
        // Codes 2 and above are byte-array payloads; the array comes from the byte-backed middle
        // part or the compact object itself.
        if(type >= 2) {
            if(type == TYPE_BYTE_SEQUENCE) {
                data = ((ByteBackedCharSequence)sequenceToSerialize.getInternalCharSequence()).getBytes();
            } else {
                data = ((CompactCharSequence) sequenceToSerialize).getBytes();
            }
            // Arrays shorter than 256 bytes use a one-byte length, which the reader corrects for
            // signed bytes.
            if(data.length < 256) {
                flags |= IS_BYTE_SIZED_DATA_ARRAY;
            }
        }
        // The flag byte must come first, since the reader decodes everything else from it.
        outputStream.write(flags);

        if(writeEndGaps) {
            outputStream.writeInt(gapPrefixLength);
            outputStream.writeInt(gapSuffixLength);
        }

        if(type == TYPE_STRING) {
            outputStream.writeUTF(sequenceToSerialize.getInternalCharSequence().toString());
        } else if (type == TYPE_XML_SERIALIZABLE) {
            XMLSerializable xmlSerializable = (XMLSerializable) sequenceToSerialize.getInternalCharSequence();
            String text = StringUtilities.formatElement(xmlSerializable.toXML());
            outputStream.writeUTF(text);
        } else {
            if(data.length < 256) {
                outputStream.writeByte(data.length);
            } else {
                outputStream.writeInt(data.length);
            }
            // Data is written in 16384-byte chunks so that progress can be reported between them.
            int CHUNK_SIZE = 4096 * 4;
            for(int offset=0; offset<data.length; offset+=CHUNK_SIZE) {
                // Progress is checked before each chunk after the first; a true return from
                // setProgress aborts with an IOException.
                if(offset > 0 && progressListener.setProgress((double)offset / data.length)) {
                    throw new IOException("Canceled");
                }
                int len = Math.min(CHUNK_SIZE, data.length - offset);
                outputStream.write(data, offset, len);
            }
        }
    }

    /**
     * Reads the binary record produced by writeObject through fromXml's stream branch.
     */
    public static SequenceCharSequence readObject(GeneiousObjectInputStream inputStream) throws XMLSerializationException {
        return fromXml(null, inputStream);
    }

    /**
     * A single parser instance is shared by all callers of parseElement.
     */
    private static final FastSaxBuilder builder = new FastSaxBuilder();

    private static Element parseElement(String string) throws XMLSerializationException {
        try {
            Element element;
            // Builds on the shared builder are serialized by locking on it; only the resulting
            // root element leaves the block.
            synchronized (builder ) {
                Document document = builder.build(new StringReader(string));
                element = document.getRootElement();
            }
            return element;
        } catch(JDOMException e) {
            throw new XMLSerializationException(e);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
}
