package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

/**
 * Stores an {@link AnnotatedPluginDocument} and the index of the sequence in that document.  If the sequence has been
 * extracted from some other document type (list/alignment), then the index of the sequence in the original document
 * is also stored.
 */
public class DocumentBackedDocumentEntry extends DocumentEntry {
    /**
     * The {@link AnnotatedPluginDocument} is a direct reference to the document added to the assembler dialog.  This
     * document could be either a sequence, an entire list of sequences or a sequence alignment containing the contig
     */
    private final AnnotatedPluginDocument document;

    /**
     * If {@link #sequenceIndex} is not -1 this is an index in a list/alignment otherwise it should always be -1.
     */
    private final int sequenceIndex;

    /**
     * The name to show to the user
     */
    private String name;
    
    /**
     * Set only by setAsReference and never cleared here.
     */
    private boolean isReference = false;

    /**
     * Constructs a new DocumentBackedDocumentEntry for the given plugin document and the index in said document.
     * <br>
     *
     * @param document the {@link AnnotatedPluginDocument} referenced by this object
     * @param index the index in the document of the sequence this represents.  Should only be -1 if document is a {@link SequenceDocument}
     *              otherwise this is the index of a {@link SequenceDocument} in the given document
     */
    DocumentBackedDocumentEntry(AnnotatedPluginDocument document, int index) throws DocumentOperationException {
        // This entry always reports one read, so getNumberOfReads never looks up the document.
        super(1);
        this.document = document;
        this.sequenceIndex = index;
        // Resolves the sequence straight away, so an index the document no longer has makes
        // construction throw. The name is cached until updateName is called.
        this.name = getSequence().getName();
    }

    URN getUrn() {
        return document.getURN();
    }

    String getName() {
        return name;
    }

    void updateName() throws DocumentOperationException {
        this.name = getSequence().getName();
    }

    boolean isContig() {
        return DocumentType.isAlignmentAndNotSequence(document);
    }

    void setAsReference() {
        this.isReference = true;
    }

    boolean isReference() {
        return this.isReference;
    }

    /**
     * @return the index in {@link #document} of the sequence this represents.
     *         If {@link #document} is a {@link SequenceDocument} then this should always be -1 otherwise this is the
     *         index of a {@link SequenceDocument} in the given document
     */
    int getIndexInDocument() {
        return sequenceIndex;
    }

    /**
     * @return then sequence pointed to by this.  If {@link #getDocument()} is a {@link SequenceDocument} then this
     *         should just return {@link #getDocument()} otherwise it should be the sequence at index {@link #getIndexInDocument()}
     *         within {@link #getDocument()}
     */
    public SequenceDocument getSequence() throws DocumentOperationException {
        // -1 means the document itself is the sequence.
        if(sequenceIndex == -1) {
            return (SequenceDocument)document.getDocument();
        }

        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument contigDocument = (SequenceAlignmentDocument)document.getDocument();
            // The document may have changed since this entry was made, so the stored index is
            // checked against the current count.
            if(contigDocument.getNumberOfSequences() <= sequenceIndex) {
                throw new DocumentOperationException("Number of sequences in alignment has changed");
            }
            return contigDocument.getSequence(sequenceIndex);
        }
        else {
            // Any document that is not an alignment, given a non -1 index, is treated as a
            // sequence list.
            assert (DocumentType.isSequenceList(document));

            // The index counts only the nucleotide sequences in the list.
            List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)document.getDocument()).getNucleotideSequences();
            if(sequences.size() <= sequenceIndex) { //check if the number of sequences in the list has changed.
                throw new DocumentOperationException("Number of sequences in list has changed");
            }
            return sequences.get(sequenceIndex);
        }
    }

    /**
     * @return the {@link AnnotatedPluginDocument} associated with this {@link DocumentBackedDocumentEntry}.  This will
     *          be set in the constructor
     */
    public AnnotatedPluginDocument getDocument() {
        return document;
    }

    /**
     * Returns null when the alignment can't be loaded or has no referenced document at this index.
     * Only list entries pass on an index; other cases use -1.
     */
    SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        int indexToUse = -1;
        AnnotatedPluginDocument documentToUse = document;
        if(DocumentType.isSequenceList(document)) {
            indexToUse  = sequenceIndex;
        }
        else if(DocumentType.isAlignmentAndNotSequence(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocumentOrNull();
            if(alignment == null) {
                return null;
            }
            // Uses the member's own source document in place of the alignment, so the index stays
            // -1.
            documentToUse = alignment.getReferencedDocument(sequenceIndex);
            if(documentToUse == null) {
                return null;
            }
        }
        return new SequenceAlignmentDocument.ReferencedSequence(documentToUse, indexToUse);
    }

    @Override
    public boolean equals(Object o) {
        // Two sequences from the same document and with the same name are told apart by their
        // index.
        return super.equals(o) && sequenceIndex==(((DocumentBackedDocumentEntry)o).sequenceIndex);
    }

    @Override
    public int hashCode() {
        // Includes the index, matching equals.
        return 31 * super.hashCode() + sequenceIndex;
    }
}
