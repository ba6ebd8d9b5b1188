package com.nordedex.plugins.maqImportExport;

import com.nordedex.utilities.ArrayListInteger;

import java.util.Arrays;

/**
 * A data structure that allows us to locate the read that pairs with a certain read.
 * Reads are grouped into buckets by the hash of their name without the mate suffix,
 * so both mates of a pair end up in the same bucket.
 */
class ReadNameIndex {
    public interface SequenceNameLookup {
        public String getSequenceName(int i);
    }

    int bucketCount = 1000;

    private SequenceNameLookup contigReads;
    /**
     * Read indexes, grouped by the bucket their name hashes to.
     */
    ArrayListInteger[] buckets;
    /**
     * For each read, the position within its bucket at which it was stored.
     * If the read has not been added then the value in this array is -1.
     */
    int[] bucketSlots;

    /**
     * readCount must exceed every read index passed in. All slots start at -1, meaning not
     * indexed.
     */
    public ReadNameIndex(int bucketCount, int readCount, SequenceNameLookup lookup) {
        this.bucketCount = bucketCount;
        this.contigReads = lookup;
        buckets = new ArrayListInteger[bucketCount];
        bucketSlots = new int[readCount];
        Arrays.fill(bucketSlots, -1);
    }

    /**
     * Adds a read to the index by appending it to the bucket its name hashes to.
     */
    public void addRead(int readIndex, String readName){
        int bucket = bucketIndex(readName);
        ArrayListInteger table = this.buckets[bucket];
        if(table == null){
            this.buckets[bucket] = table = new ArrayListInteger();
        }

        // The slot records where this read sits in its bucket, which is where findMate starts its
        // search.
        this.bucketSlots[readIndex] = table.size();
        table.addInt(readIndex);
    }

    public boolean isIndexed(int readIndex) {
        return bucketSlots[readIndex] >= 0;
    }

    /**
     * Strips " (reversed)" and then "/1" or "/2", so "r7/2 (reversed)" and "r7/1" both hash "r7"
     * and land in the same bucket.
     */
    private int bucketIndex(String readName){
        String shortReadName;
        if(readName.endsWith(" (reversed)")){
            shortReadName = readName.substring(0, readName.length() - " (reversed)".length());
        }else{
            shortReadName = readName;
        }

        if(shortReadName.endsWith("/1") || shortReadName.endsWith("/2")){
            shortReadName = shortReadName.substring(0, shortReadName.length() - 2);
        }

        int hashCode = shortReadName.hashCode();
        // This yields a value from 0 to MAX_VALUE. For example, -5 becomes 4, and MIN_VALUE
        // becomes MAX_VALUE instead of overflowing.
        if(hashCode < 0){
            // Make the hash non-negative; incrementing first keeps MIN_VALUE from staying negative
            hashCode++;
            hashCode *= -1;
        }

        return hashCode % bucketCount;
    }

    /**
     * Searches the read's bucket outwards from the read's own position for a read with either name.
     */
    public int findMate(int readIndex, String readName, String readNameReverseComplemented) {
        // The mate name hashes to the same bucket as readIndex. readIndex must have been added,
        // otherwise its slot is -1 and its bucket may be null.
        int bucketIndex = bucketIndex(readName);
        ArrayListInteger bucket = this.buckets[bucketIndex];
        int bucketIndexStart = bucketSlots[readIndex];

        // The search alternates right and left of the start slot: +1, -1, +2, -2 and so on. Twice
        // the longer side covers the whole bucket. For example, slot 3 in a bucket of 10 gives 12
        // probes reaching offsets ±6, and probes falling outside the bucket are skipped.
        int searchSize = Math.max(bucketIndexStart, bucket.size() - bucketIndexStart - 1) * 2;
        for(int i = 0; i < searchSize; i++){
            int indexToTest;
            if((i & 1) == 0){
                indexToTest = bucketIndexStart + 1 + i/2;
            }else{
                indexToTest = bucketIndexStart - 1 - i/2;
            }
            if(indexToTest < 0 || indexToTest >= bucket.size()){
                //the index is out of range of this bucket
                continue;
            }
            int nameIndexToTest = bucket.getInt(indexToTest);
            String readNameToTest = contigReads.getSequenceName(nameIndexToTest);
            if(readNameToTest.equals(readName) || readNameToTest.equals(readNameReverseComplemented)){
                return nameIndexToTest;
            }
        }

        return -1;
    }


}
