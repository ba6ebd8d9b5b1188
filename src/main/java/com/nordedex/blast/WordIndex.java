package com.nordedex.blast;

/**
 * Where each word occurs in the indexed sequences. It is built in two passes over the same
 * words: {@link #countWord} for every occurrence, {@link #finishCounting()}, then
 * {@link #addWord} for every occurrence. The occurrences of word w are then the entries from
 * {@link #getStart(int)} to {@link #getEnd(int)}.
 */
public class WordIndex {

    private final int[] starts;
    private final int[] filled;
    private int[] sequenceIds;
    private int[] positions;
    private int maxRepeats = Integer.MAX_VALUE;
    private boolean countingFinished = false;

    public WordIndex(int numberOfWords) {
        starts = new int[numberOfWords + 1];
        filled = new int[numberOfWords];
    }

    /**
     * Words occurring more often than maxRepeats are left out of the index.
     */
    public void setFilterWordsRepeatedMoreThan(int maxRepeats) {
        this.maxRepeats = maxRepeats;
    }

    public void countWord(int word, int sequenceId, int position) {
        if(countingFinished) {
            throw new IllegalStateException("Counting has finished");
        }
        starts[word + 1]++;
    }

    public void finishCounting() {
        countingFinished = true;
        for(int word = 0; word < filled.length; word++) {
            int count = starts[word + 1];
            if(count > maxRepeats) {
                count = 0;
                filled[word] = -1;
            }
            starts[word + 1] = starts[word] + count;
        }
        int total = starts[filled.length];
        sequenceIds = new int[total];
        positions = new int[total];
    }

    public void addWord(int word, int sequenceId, int position) {
        if(!countingFinished) {
            throw new IllegalStateException("finishCounting has not been called");
        }
        if(filled[word] < 0) {
            return;
        }
        int index = starts[word] + filled[word]++;
        sequenceIds[index] = sequenceId;
        positions[index] = position;
    }

    public int getStart(int word) {
        return starts[word];
    }

    public int getEnd(int word) {
        return starts[word + 1];
    }

    public int getSequenceId(int index) {
        return sequenceIds[index];
    }

    public int getPosition(int index) {
        return positions[index];
    }
}
