package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A memory-saving ObjectOutputStream wrapper that writes each distinct string once.
 * From then on, strings are written as an index referring to the string.
 *
 * Note that this stream saves maximum memory when it is known that the same strings are
 * likely to be written multiple times within close proximity.
 */
public class GeneiousObjectOutputStream extends ObjectOutputStream {
    /**
     * Written into the header. Readers reject streams with a higher version.
     */
    static final int VERSION = 1;

    
    private final int historySize; //this is the number of most and least recent strings to keep in seperate maps.
    // Using two maps doubles the effective size and gets rid of the need to find the least recently used string

    /**
     *
     * @param out the stream to which you want to write
     * @param historySize the number of strings to retain.
     * @throws IOException
     */
    public GeneiousObjectOutputStream(OutputStream out, int historySize) throws IOException {
        super(out);
        this.historySize = historySize;
    }

    private Map<String, Integer> duplicates = new HashMap<String, Integer>();

    //this map holds two sets of strings so that two sets
    // of strings can be used for deciding whether to save a new string to the set of 'common' strings
    private Map<String, Integer> mostRecent = new HashMap<String, Integer>();
    private Map<String, Integer> leastRecent = new HashMap<String, Integer>();

    private int currentIndex = 0;

    @Override
    public void writeUTF(String s) throws IOException {
        
        // The first call always writes a new string and advances currentIndex, so the header is
        // written exactly once, before any string.
        if(currentIndex == 0) {
            writeInt(VERSION);
            writeInt(historySize);
        }
        // A string seen again while still in either history map is moved into duplicates. That map
        // is never cleared, so the string keeps its index for the whole stream.
        Integer index = duplicates.get(s);
        if(index == null) {
            index = mostRecent.get(s);
            if(index == null) {
                index = leastRecent.get(s);
            }
            if(index != null) {
                duplicates.put(s, index);
            }
        }
        if(index != null) {
            //we already know this string, so write out an index into the buffer of strings
            //the number we write out will be shifted to allow more bits for an extended encoding if
            //the index needs more than 6 bits or 14 bits.

            final int i = index;
            // E.g. index 5 is written as byte 21 (5 << 2 + 1). Index 1000 is written as bytes 14
            // ((3 << 2) + 2) and 232. The largest two-byte index, 16383, gives a first byte of
            // 254, which still fits in one byte.
            if(i < 64) {
                writeByte( (i << 2) + 1); //use the lower 2 bits to specify that this is an index
            } else if(i < 16384) {
                writeByte( ((i / 256) << 2) + 2); //use the lower 2 bits to specify that this is an extended index

                //write out the rest of the index
                writeByte(i & 0xff);
            } else {
                // The tag alone, with a full int after it. The reader relies on the low bits being
                // 3.
                writeByte(3); //use the lower 2 bits to specify that this is a very extended index

                writeInt(index);
            }

        }else {
            //we haven't seen this string before.
            if(s.length() >= 21843) {
                //we have to serialize it as an object because it may be too large for writeUTF
                writeByte(4);
                super.writeObject(s); 
            }else {
                // Strings under 21843 chars need at most 3 bytes per char, e.g. 21842 * 3 = 65526,
                // which stays within writeUTF's 65535-byte limit. Tag 0 or 4 tells the reader
                // which form follows.
                writeByte(0);
                super.writeUTF(s);
            }

            // Indices are handed out in write order, whatever the tag, matching the reader.
            index = currentIndex++;
            mostRecent.put(s, index);
            // On overflow the older map is dropped. Its strings, unless already in duplicates, can
            // no longer be referenced, and are written in full again under a new index.
            if(mostRecent.size() > historySize) {

                //we change the history - this allows strings to persist for a bit longer but also
                //the sets of strings don't grow too large.

                leastRecent = mostRecent;
                mostRecent = new HashMap<String, Integer>();
            }
        }
    }
}
