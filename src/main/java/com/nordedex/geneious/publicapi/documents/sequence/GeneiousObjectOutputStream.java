/*
 * Writes sequences and their parts with compact encodings that GeneiousObjectInputStream reverses.
 * Before the first string or pattern, it writes a header of the format version and the string
 * history size. writeUTF replaces repeated strings with index references drawn from a permanent
 * map and two rotating history maps. Patterns and generated class properties are sent in full once
 * and then by list position. writeSequence tags each sequence with its encoding.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class GeneiousObjectOutputStream extends ObjectOutputStream {

    /**
     * Number of new strings a history generation may hold before it is rotated out. It is written
     * to the header so the reader rotates at the same point.
     */
    private final int historySize;
    static final int VERSION = 3;

    public GeneiousObjectOutputStream(OutputStream out, int historySize) throws IOException {
        super(out);

        this.historySize=historySize;
    }

    /**
     * Strings seen again while still in history are copied here and referenced for the rest of the
     * stream.
     */
    private Map<String, Integer> duplicates = new HashMap<String, Integer>();

    private Map<String, Integer> mostRecent = new HashMap<String, Integer>();
    private Map<String, Integer> leastRecent = new HashMap<String, Integer>();

    private int currentIndex = 0;

    private boolean hasWrittenIndex = false;
    private List<CompactString.Pattern> patterns = null;

    private List<ImmutableSequenceManager.GeneratedClassProperties> generatedClassProperties = null;

    void writeGeneratedClassProperties(ImmutableSequenceManager.GeneratedClassProperties classProperties) throws IOException {
        if(generatedClassProperties == null) {
            generatedClassProperties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
        }
        // Matching uses equals. The first occurrence writes its index, which equals the list size,
        // followed by the object, and later ones write only the index.
        int index = generatedClassProperties.indexOf(classProperties);
        if(index < 0) {
            assert(generatedClassProperties.size() < 1000); // sanity check
            generatedClassProperties.add(classProperties);
            index = generatedClassProperties.size()-1;
            writeInt(index);
            classProperties.writeObject(this);
        } else {
            writeInt(index);
        }
        // Variable-length properties also carry their current storage count on every write,
        // because the reader updates its cached copy each time.
        if(classProperties.standardClassProperties.hasVariableLength()) {
            writeInt(classProperties.standardClassProperties.numberOfIntegersOfStorage);
        }
    }

    void writePattern(CompactString.Pattern pattern) throws IOException {
        writeIndexIfNecessary();
        if(patterns == null) {
            patterns = new ArrayList<CompactString.Pattern>();
        }
        // Built-in patterns are written as their standard index. Others are shifted past the
        // standard list so the reader can tell the two apart.
        int patternIndex = pattern.getStandardPatternIndex();
        if(patternIndex < 0) {
            patternIndex = patterns.indexOf(pattern);
            if(patternIndex < 0) {
                assert(patternIndex <= 100);
                patterns.add(pattern);
                patternIndex = patterns.size() - 1;
                writeInt(patternIndex + CompactString.STANDARD_PATTERNS.size());
                pattern.writeObject(this);
            } else {
                writeInt(patternIndex + CompactString.STANDARD_PATTERNS.size());
            }
        } else {
            writeInt(patternIndex);
        }
    }

    /**
     * Plain strings go through writeUTF and so share the duplicate index. A CompactString is
     * tagged 8 and writes itself, and null is rejected.
     */
    public void writeStringOrCompactString(Object string)  throws IOException {
        writeIndexIfNecessary();
        if (string == null) {
            throw new NullPointerException();
        }
        else if (string instanceof String) {
            writeUTF((String) string);
        }
        else if (string instanceof CompactString) {
            writeByte(8);
            CompactString compactString= (CompactString) string;
            compactString.writeObject(this);
        }
        else {
            throw new IllegalArgumentException("Object must be a String or CompactString but it is a " + string.getClass());
        }
    }

    /**
     * Runs once, before the first string or pattern is written.
     */
    private void writeIndexIfNecessary() throws IOException {
        if (!hasWrittenIndex) {
            //header: format version followed by the string history size
            writeInt(VERSION);
            writeInt(historySize);
            hasWrittenIndex = true;
        }
    }

    public void writeUTF(String s) throws IOException {
        writeIndexIfNecessary();
        // Looking strings up in duplicates first, then mostRecent and then leastRecent, promotes a
        // string to the permanent map in the same order the reader uses.
        Integer index = duplicates.get(s);
        if (index == null) {
            index = mostRecent.get(s);
            if (index == null) {
                index = leastRecent.get(s);
            }
            if (index !=null) {
                duplicates.put(s,index);
            }
        }

        // The smallest form that fits is chosen. For example, index 5 becomes the single byte 21,
        // and index 300 becomes tag (1 << 2) + 2 = 6 followed by 44.
        if (index != null) {
            //write a byte indicating that this string occurs in the index

            if (index < 64) {
                writeByte((index << 2) + 1);
            }
            else if (index < 16384) {
                writeByte(((index / 256) << 2) + 2);

                writeByte(index & 255);
            }
            else {
                writeByte(3);
                writeInt(index);
            }
        }
        else {
            // At most 21842 characters at up to 3 bytes each is 65526 bytes, which fits within
            // writeUTF's 65535-byte limit. Longer strings are serialized as objects under tag 4.
            boolean isBig = s.length() >= 21843;
            if (isBig) {
                writeByte(4);
                super.writeObject(s);                
            }
            else {
                writeByte(0);
                super.writeUTF(s);
            }

            // Only full strings take an index, so the numbers stay in step with the reader's
            // currentIndex.
            index = currentIndex++;

            mostRecent.put(s,index);
            // For example, with historySize 2, writing a, b and c makes the map hold 3 entries, so
            // it becomes leastRecent. Once d, e and f rotate in turn, a is forgotten and would be
            // written in full again as index 6.
            if (mostRecent.size() > historySize) {

                leastRecent = mostRecent;
                mostRecent = new HashMap<String, Integer>();
            }
        }
    }

    /**
     * Writes an array of ints to the stream. The length of the array is written first and then the elements. A null array
     * is recorded as an array of length -1
     *
     * @param array The array of ints
     * @throws IOException If an IO error occurs
     */
    public void writeIntArray(int[] array) throws IOException {
        // Null is written as length -1, which readIntArray turns back into null.
        if (array == null) {
            writeInt(-1);
            return;
        }
        writeInt(array.length);
        for (int e : array) {
            writeInt(e);
        }
    }

    /**
     * Writes an array of bytes to the stream. The length of the array is written first and then the elements. A null array
     * is recorded as an array of length -1
     *
     * @param array The array of bytes
     * @throws IOException If an IO error occurs
     */
    public void writeByteArray(byte[] array) throws IOException {
        if(array == null) {
            writeInt(-1);
            return;
        }
        writeInt(array.length);
        for(byte i : array) {
            writeByte(i);
        }
    }

    /**
     * Writes a sequence to the stream.
     *
     * @param sequence The sequence to write
     * @param progressListener A listener to track progress and allow cancel
     *
     * @throws IOException If an IO error occurs
     */
    public void writeSequence(SequenceDocument sequence, ProgressListener progressListener) throws IOException{
        if(sequence == null) {
            throw new NullPointerException();
        }
        // No tag byte is written here for an immutable sequence; its own writeObject writes
        // everything.
        if(sequence instanceof ImmutableSequence){
            ((ImmutableSequence)sequence).writeObject(this, progressListener);
        }
        else if(sequence instanceof DefaultSequenceDocument && ((DefaultSequenceDocument)sequence).isStandardImplementation()){
            writeByte(2);
            ((DefaultSequenceDocument)sequence).writeObject(this, progressListener);
        }
        else {
            writeByte(3);
            // Progress is split into XML conversion and string writing.
            CompositeProgressListener compositeProgressListener= new CompositeProgressListener(progressListener, 2);
            Element element = XMLSerializer.classToXML("x", sequence, compositeProgressListener);
            // If cancelled during conversion, the method returns after tag 3 has been written and
            // before any XML.
            if (compositeProgressListener.isCanceled()) {
                return;
            }
            compositeProgressListener.beginNextSubtask();
            String xml = StringUtilities.formatElement(element);
            writeUTF(xml);
        }
    }
}
