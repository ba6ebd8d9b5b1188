/*
 * Collects the sequences of one import into a single SequenceListOnDisk.Builder and turns them
 * into either an alignment or a sequence list document. The builder is created on the first add,
 * setCircularLength or conversion call, using the alphabet and circular flag given to the
 * constructor. Every later call goes to that same builder. getSequenceCount reports zero until the
 * builder exists.
 */
package com.nordedex.fileimportexport.sequencelist;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

class DiskSequenceCollector extends SequenceCollector{
    private SequenceListOnDisk.Builder builder;
    private boolean circularAlignment;
    private SequenceDocument.Alphabet alphabet;

    private final int numberOfSequences;

    public DiskSequenceCollector(boolean circularAlignment, SequenceDocument.Alphabet alphabet, final int numberOfSequences) throws DocumentOperationException {
        this.circularAlignment = circularAlignment;
        this.alphabet = alphabet;
        this.numberOfSequences = numberOfSequences;
        // The count is only a size hint that ensureBuilder passes on to the builder. Zero or a
        // negative count is rejected here, before any builder exists.
        if(numberOfSequences <= 0) {
            throw new IllegalArgumentException("numberOfSequences is " + numberOfSequences);
        }
    }

    private void ensureBuilder() throws DocumentOperationException {
        if(builder == null) {
            // The first argument is true when the expected count is 1000 or more. For example,
            // 1500 gives true and 999 gives false.
            builder = new SequenceListOnDisk.Builder(numberOfSequences >= 1000, alphabet, circularAlignment);
        }
    }

    @Override
    public void addReferenceSequence(SequenceDocument sequenceDocument, ProgressListener progressListener) throws DocumentOperationException {
        ensureBuilder();
        builder.addAlignmentReferenceSequence(sequenceDocument, progressListener);
    }

    @Override
    public void addSequence(SequenceDocument sequenceDocument, ProgressListener progressListener) throws DocumentOperationException {
        ensureBuilder();
        builder.addSequence(sequenceDocument, progressListener);
    }

    @Override
    public void addSequenceWithMate(SequenceDocument sequenceDocument, SequenceDocument sequenceDocument1, int i, int i1, ProgressListener progressListener) throws DocumentOperationException {
        ensureBuilder();
        builder.addSequenceWithMate(sequenceDocument, sequenceDocument1, i, i1, progressListener);
    }

    @Override
    public void setCircularLength(int i) throws DocumentOperationException {
        ensureBuilder();
        builder.setCircularAlignmentLength(i);
    }

    @Override
    public DefaultAlignmentDocument toAlignment(ProgressListener progressListener) throws DocumentOperationException {
        ensureBuilder();
        try {
            return builder.toAlignmentDocument(progressListener);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    @Override
    public DefaultSequenceListDocument toSequenceList(ProgressListener progressListener) throws DocumentOperationException {
        ensureBuilder();
        try {
            return builder.toSequenceListDocument(progressListener);
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    @Override
    public int getSequenceCount() {
        // Reports zero without creating a builder when nothing has been added yet.
        return builder == null ? 0 : builder.getNumberOfSequences();
    }
}
