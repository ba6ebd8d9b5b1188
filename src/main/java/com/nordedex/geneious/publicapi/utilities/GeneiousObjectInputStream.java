/*
 * Reads strings written by GeneiousObjectOutputStream, where each readUTF call starts with a
 * one-byte tag: 0 or 4 brings a new string, other tags carry an index to an earlier string. New
 * strings are numbered in read order and held in two rolling maps, and indices found there are
 * copied into a lasting duplicates map, matching the writer's bookkeeping so indices agree.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An ObjectInputStream that can be used to deserialize streams written by GeneiousObjectOutputStream
 */
public class GeneiousObjectInputStream extends ObjectInputStream{

    private Map<Integer, String> duplicates = new HashMap<Integer, String>();
    private Map<Integer, String> mostRecent = new HashMap<Integer, String>();
    private Map<Integer, String> leastRecent = new HashMap<Integer, String>();
    private int currentIndex = 0;
    private int historySize = 0;

    public GeneiousObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public String readUTF() throws IOException{
        // The header of version and history size comes before the first string only, and
        // currentIndex stays 0 until that first new string is read.
        if(currentIndex == 0) {
            int version = readInt();
            if(version > GeneiousObjectOutputStream.VERSION) {
                throw new IllegalStateException("Core Geneious shouldn't have granted access to a stream written by a future version");
            }
            historySize = readInt();
        }
        int type = readByte();
        if(type == 0 || type == 4) {
            String s;
            if(type == 0) {
                s = super.readUTF();
            }else {
                try {
                    s = (String)super.readObject();
                }catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }

            mostRecent.put(currentIndex++, s);
            // Once mostRecent grows past historySize it becomes leastRecent and the older map is
            // dropped, exactly as the writer does, so both sides forget the same strings.
            if(mostRecent.size() > historySize) {
                leastRecent = mostRecent;
                mostRecent = new HashMap<Integer, String>();
            }
            return s;
        }else {
            // readByte is signed, so adding 256 restores the 0 to 255 tag value.
            if(type < 0) {
                type += 256;
            }
            int subType = type & 3;
            int index;
            if(subType == 1) {
                index = type >> 2;
            }else if(subType == 2) {
                int nextByte = readByte();
                if(nextByte < 0) {
                    nextByte += 256;
                }
                // For index 300 the writer sends tag 6 then 44; (6 >> 2) << 8 gives 256, plus 44
                // gives 300.
                index = ((type >> 2) << 8) + nextByte;
            }else {
                index = readInt();
            }
            String s = duplicates.get(index);
            if(s == null) {
                 s = mostRecent.get(index);
                 if(s == null) {
                     s = leastRecent.get(index);
                 }
                if(s == null) {
                    throw new IllegalStateException();
                }
                duplicates.put(index, s);
            }
            return s;
        }
    }
}
