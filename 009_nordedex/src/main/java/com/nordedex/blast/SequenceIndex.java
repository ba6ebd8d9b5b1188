/*
 * Keeps an append-only list of sequence summaries (name, length, circular flag) copied from
 * documents, so callers can ask for the count, length and circularity by position and map a name
 * back to a position. Each added document gets the next index, equal to the list size before the
 * add, and the name map points at the same entry.
 */
package com.nordedex.blast;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link com.nordedex.blast.SequenceLookup} which allows addition of sequences
 */
public class SequenceIndex implements SequenceLookup {

    /**
     * Adding a second document with a name already present replaces the mapping, so indexOf then
     * returns the later index while both entries stay in the list.
     */
    private Map<String, Entry> entriesByName = new HashMap<String, Entry>();
    private List<Entry> entries = new ArrayList<Entry>();

    public void addDocument(SequenceDocument document) {
        // The index is the list size before the add, so the first document gets 0 and each stored
        // index equals the entry's list position, which the index-based lookups below depend on.
        Entry entry = new Entry(entries.size(), document);
        this.entries.add(entry);
        entriesByName.put(entry.getName(), entry);
    }

    @Override
    public int getSequenceCount() {
        return entries.size();
    }

    @Override
    public int getSequenceLength(int index) {
        return entries.get(index).getLength();
    }

    @Override
    public boolean isCircular(int index) {
        return entries.get(index).isCircular();
    }

    public int indexOf(String name) {
        Entry entry = entriesByName.get(name);
        // -1 marks a name that was never added.
        return entry != null ? entry.getIndex() : -1;
    }

    /**
     * Values are copied from the document when it is added and the fields are final, so later
     * changes to the document do not show here.
     */
    private static class Entry {
        private final int index;
        private final String name;
        private final int length;
        private final boolean circular;

        public Entry(int index, String name, int length, boolean circular) {
            this.index = index;
            this.name = name;
            this.length = length;
            this.circular = circular;
        }
        public Entry(int index, SequenceDocument document) {
            this(index, document.getName(), document.getSequenceLength(), document.isCircular());
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public int getLength() {
            return length;
        }

        public boolean isCircular() {
            return circular;
        }
    }
}
