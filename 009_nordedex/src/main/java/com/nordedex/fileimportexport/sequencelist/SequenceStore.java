/*
 * Holds the sequences of one alphabet for an import, either in the in-memory documents list or,
 * once a builder exists, in a SequenceListOnDisk.Builder. add2 sends each sequence to the builder
 * when there is one and to the list otherwise. moveToBuilder creates the builder and moves the
 * list into it, and flushToList moves builder contents back into the list and drops the builder.
 * Two subclasses set the alphabet to nucleotide or protein, and only the nucleotide store takes
 * sequence names and mate pairs. getDocuments reads whichever side is active, while getInMemory
 * reads only the list.
 */
package com.nordedex.fileimportexport.sequencelist;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SequenceStore<T extends SequenceDocument> {
    private SequenceDocument.Alphabet alphabet;

    private SequenceStore(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    protected static class ProteinSequenceStore extends SequenceStore<AminoAcidSequenceDocument> {
        protected ProteinSequenceStore() {
            super(SequenceDocument.Alphabet.PROTEIN);
        }
    }

    protected static class NucleotideSequenceStore extends SequenceStore<NucleotideSequenceDocument> {
        protected NucleotideSequenceStore() {
            super(SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        

        /**
         * Returns false when no builder exists; otherwise the builder decides.
         */
        protected boolean addSequenceName(String name) {
            return builder != null && builder.addNameOfSequence(name);
        }

        /**
         * Needs an existing builder. SequenceListImporter.addSequencePair calls moveToBuilder just
         * before calling this.
         */
        protected void addMate(SequenceDocument document, SequenceDocument mate, int position, int noPairs) throws DocumentOperationException {
            builder.addSequenceWithMate(document, mate, position, noPairs, ProgressListener.EMPTY);
        }
    }

    void ensureBuilder() throws DocumentOperationException {
        if(builder == null) {
            builder = new SequenceListOnDisk.Builder(true, alphabet, false); //don't know how many nucleotides we have yet.
        }
    }

    void finish() throws DocumentOperationException {
        // Order matters. Flushing first brings builder sequences into the list, so
        // copyLargeDocuments can replace large ones among them too.
        flushToList();
        copyLargeDocuments();
    }

    void flushToList() throws DocumentOperationException {
        if(builder != null) {
            // An empty builder adds nothing to the list but is still discarded.
            if (builder.getNumberOfSequences() > 0) {
                for(T sequence : builder.toSequenceListOnDiskOrInMemoryIfNecessary(ProgressListener.EMPTY)) {
                    documents.add(sequence);
                }
            }
            // With no builder, later add2 calls go to the in-memory list.
            builder = null;
        }
    }

    final private List<T> documents = Lists.newArrayList();
    protected SequenceListOnDisk.Builder<T> builder = null;

    void add2(PluginDocument sequenceDocument) throws DocumentOperationException {
        if(builder != null) {
            builder.addSequence((SequenceDocument)sequenceDocument, ProgressListener.EMPTY);
        }
        else {

            // Unchecked cast. SequenceListImporter.addDocument routes by instanceof, so each store
            // only receives its own sequence type.
            documents.add((T)sequenceDocument);
        }
    }

    void moveToBuilder() throws DocumentOperationException {
        ensureBuilder();
        // Keeps the list order, then empties the list, so each moved sequence is held by the
        // builder only.
        for (T longSequence : documents) {
            builder.addSequence(longSequence, ProgressListener.EMPTY);
        }
        documents.clear();
    }

    List<T> getDocuments() throws DocumentOperationException {
        if (builder != null) {
            // With a builder, its converted contents are returned, or an empty list if it holds
            // none. The in-memory list is not consulted in that case.
            return builder.getNumberOfSequences() > 0 ? builder.toSequenceListOnDiskOrInMemoryIfNecessary(ProgressListener.EMPTY) : Collections.<T>emptyList();
        }
        // The live list itself is returned, not a copy.
        return documents;
    }
    
    void copyLargeDocuments() {
        final int size = documents.size();
        // Each large sequence is replaced in place at the same index, so the list order is kept.
        for (int i = 0; i < size; i++) {
            T t = documents.get(i);
            if(SequenceListImporter.isLarge(t)) {
                // replace large sequences with fresh copies
                t = SequenceListImporter.cloneDocument(t);
                documents.set(i, t);
            }
        }

    }
    boolean hasBuilderSequences() {
        return builder != null && builder.getNumberOfSequences() > 0;
    }

    /**
     * Needs an existing builder; buildListDocument checks hasBuilderSequences before calling this.
     */
    DefaultSequenceListDocument toSequenceListDocument(ProgressListener progressListener) throws DocumentOperationException {
        return builder.toSequenceListDocument(progressListener);
    }

    List<T> toDocumentList(CompositeProgressListener progressListener) throws DocumentOperationException {
        return builder.toSequenceListOnDiskOrInMemoryIfNecessary(progressListener);
    }

    List<T> getInMemory() {
        return documents;
    }

    void clearBuilder() {
        builder = null;
    }

    void clearDocuments() {
        documents.clear();
    }

}
