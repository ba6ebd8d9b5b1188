/*
 * Reads streams made by GeneiousObjectOutputStream, whose string, pattern and class-property
 * tables it must rebuild in the same order the writer built them. A header of the format version
 * and the string history size is read lazily, before the first string or pattern. Each string
 * written in full gets the next sequential index, and later copies of it arrive only as that
 * index. Custom patterns and generated class properties are sent in full the first time and then
 * only by list position. readSequence reads a type byte and hands off to the matching reader.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

public class GeneiousObjectInputStream extends ObjectInputStream {
    /**
     * Holds strings that have been looked up by index once. They stay here for good, while the two
     * history maps are rotated.
     */
    private Map<Integer, String> duplicates = new HashMap<Integer, String>();

    /**
     * Hold recent full strings by index. When mostRecent grows past historySize it becomes
     * leastRecent, and the older generation is dropped, just as in the writer.
     */
    private Map<Integer, String> mostRecent = new HashMap<Integer, String>();
    private Map<Integer, String> leastRecent = new HashMap<Integer, String>();

    private List<CompactString.Pattern> standardPatterns;

    private boolean hasReadStringIndex = false;
    private int currentIndex = 0;
    private int historySize = 0;

    public GeneiousObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    /**
     * @param in the stream written by a GeneiousObjectOutputStream
     * @return a stream reading from it
     */
    public static GeneiousObjectInputStream newInstance(InputStream in) throws IOException {
        return new GeneiousObjectInputStream(in);
    }

    private List<CompactString.Pattern> patterns = null;

    private List<ImmutableSequenceManager.GeneratedClassProperties> generatedClassProperties = null;

    /**
     * An index equal to the list size marks a new entry whose data follows. A larger index means
     * the tables have fallen out of step with the writer.
     */
    ImmutableSequenceManager.GeneratedClassProperties readGeneratedClassProperties() throws IOException {
        if(generatedClassProperties == null) {
            generatedClassProperties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
        }
        int index = readInt();
        ImmutableSequenceManager.GeneratedClassProperties properties;
        if(index >= generatedClassProperties.size()) {
            if(index > generatedClassProperties.size()) {
                throw new IOException("Got index=" + index + " but number of generatedClassProperties=" + generatedClassProperties.size());
            }
            properties= ImmutableSequenceManager.GeneratedClassProperties.readObject(this);
            generatedClassProperties.add(properties);
        } else {
            properties = generatedClassProperties.get(index);
        }
        // The storage count is sent again on every use. The cached, shared object is updated in
        // place, so it holds the value from the most recent read.
        if(properties.standardClassProperties.hasVariableLength()) {
            properties.standardClassProperties.numberOfIntegersOfStorage = readInt();
            if(!properties.standardClassProperties.hasVariableLength()) {
                throw new IllegalStateException();
            }
        }
        return properties;
    }

    /**
     * Indexes below the size of the standard list refer to built-in patterns. Higher ones are
     * offset by that size and refer to patterns defined earlier in this stream, or to one defined
     * right after the index.
     */
    CompactString.Pattern readPattern() throws IOException {
        readStringIndexIfNecessary();
        if(patterns == null) {
            patterns = new ArrayList<CompactString.Pattern>();
        }
        int patternIndex = readInt();
        if(patternIndex < standardPatterns.size()) {
            return standardPatterns.get(patternIndex);
        }
        patternIndex -= (standardPatterns.size());
        if(patternIndex >= patterns.size()) {
            if(patternIndex > patterns.size()) {
                throw new IOException("Got index=" + patternIndex + " but number of patterns=" + patterns.size());
            }
            CompactString.Pattern pattern = CompactString.Pattern.readObject(this);
            patterns.add(pattern);
            return pattern;
        } else {
            return patterns.get(patternIndex);
        }
    }

    /**
     * Must run before any string or pattern is decoded, because those values follow the header in
     * the stream.
     */
    private void readStringIndexIfNecessary() throws IOException {
        if(!hasReadStringIndex) {
            int version = readInt();
            if (version > GeneiousObjectOutputStream.VERSION) {
                throw new IllegalStateException("Core Geneious shouldn't have granted access to a stream written by a future version. Data version="+version+" Geneious data version=" + GeneiousObjectOutputStream.VERSION);
            }
            historySize = readInt();
            hasReadStringIndex = true;
            // Streams older than format 3 use the older built-in pattern list, so pattern indexes
            // resolve against the list their writer used.
            if(version < 3) {
                standardPatterns = CompactString.STANDARD_PATTERNS_VERSION_2;
            } else {
                standardPatterns = CompactString.STANDARD_PATTERNS;
            }
        }
    }

    @Override
    public String readUTF() throws IOException {
        return readStringOrCompactString().toString();
    }

    Object readStringOrCompactString() throws IOException {
        readStringIndexIfNecessary();
        // A tag of 8 is a CompactString. A tag of 0 is modified UTF, and 4 is a serialized long
        // string. Any other tag is a back-reference whose low 2 bits tell how the index is
        // encoded.
        int type = readByte();
        if (type == 8) {
            return CompactString.readObject(this);
        }
        else if (type == 0 || type == 4) {
            String s;

            if (type == 0) {
                s = super.readUTF();
            }
            else {
                try {
                    s = (String) super.readObject();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            // Numbering must match the writer's, so every full string takes the next index,
            // whether it was read as UTF or as an object.
            mostRecent.put(currentIndex++, s);

            if (mostRecent.size() > historySize) {
                leastRecent = mostRecent;
                mostRecent =  new HashMap<Integer, String>();
            }

            return s;
        }

        // The tag was read as a signed byte. For example, index 63 is written as 253, which comes
        // back as -3 and is restored to 253.
        if (type < 0) {
            type = 256 + type; //read the byte as unsigned
        }

        int index;

        // A low-bit value of 1 holds the index in the top 6 bits. A value of 2 adds a second byte,
        // so tag 6 followed by 44 gives (1 << 8) + 44 = 300. Any other value means a full int
        // follows.
        int metaData = type & 3;
        if (metaData==1) {
            index = type >> 2;
        }
        else if (metaData==2) {
            int x = readByte();
            if (x <0) {
                x+=256;
            }
            index = ((type >> 2) << 8) + x;
        }
        else {
            index = readInt();
        }

        // An index found in a history map is copied into duplicates so it survives later
        // rotations. The writer does the same, which keeps the two sides in step.
        String s = duplicates.get(index);

        if (s == null) {
            s = mostRecent.get(index);
            if (s == null) {
                s = leastRecent.get(index);
            }
            if (s != null) {
                duplicates.put(index, s);
            }
            else {
                throw new IllegalStateException();
            }
        }
        return s;
    }

    /**
     * Reads an array of ints from the stream. The length of the array is read first and then the elements. A null array
     * is recorded as an array of length -1
     *
     * @return The array of ints
     * @throws IOException If an IO error occurs
     */
    public int[] readIntArray() throws IOException {
        int length = readInt();
        // A length of -1 stands for a null array. Any other negative length fails when the array
        // is created.
        if (length == -1) {
            return null;
        }
        int[] data;
        try {
            data = new int[length];
        } catch (OutOfMemoryError e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = readInt();
        }
        return data;
    }

    /**
     * Reads an array of bytes from the stream. The length of the array is read first and then the elements. A null array
     * is recorded as an array of length -1
     *
     * @return The array of bytes
     * @throws IOException If an IO error occurs
     */
    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if (length == -1) {
            return null;
        }
        byte[] data;
        try {
            data = new byte[length];
        } catch (OutOfMemoryError e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = readByte();
        }
        return data;
    }

    /**
     * Reads a sequence from the stream.
     *
     * @return The SequenceDocument on the stream
     * @throws IOException If an IO error occurs
     */
    public SequenceDocument readSequence() throws IOException{
        try{
            // Tag 2 matches the standard DefaultSequenceDocument path in writeSequence, and tag 3
            // is XML read back through readUTF. XML and JDOM errors are rethrown as IOException
            // with the original cause.
            byte type = readByte();
            if(type == 1){
                return ImmutableSequence.readObject(this, false);
            }else if (type == 2){
                return DefaultSequenceDocument.readObject(this);
            }else if(type == 3){
                String xml = readUTF();
                Element element = StringUtilities.parseElement(xml);
                return XMLSerializer.classFromXML(element, SequenceDocument.class);
            }else{
                throw new IOException("Invalid sequence type=" + type);
            }
        } catch (XMLSerializationException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        } catch (JDOMException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }
}
