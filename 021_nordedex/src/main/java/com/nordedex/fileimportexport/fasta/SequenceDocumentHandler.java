package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Date;

/**
 * Creates sequence documents from FASTA records
 */
abstract class SequenceDocumentHandler implements FastaReader.SequenceHandler {

    private final DuplicateHandler handler;
    private final Alphabet alphabet;
    private final Date date;
    private int position = 0;
    private int documentCount = 0;

    /**
     * Create a document handler
     * @param handler the handler to use to handle duplicate names
     * @param alphabet the alphabet of the documents, or null to detect it for each sequence
     * @param date the date to give to documents, may be null
     */
    SequenceDocumentHandler(DuplicateHandler handler, Alphabet alphabet, Date date) {
        this.handler = handler;
        this.alphabet = alphabet;
        // Copied so a later change to the caller's Date does not alter the imported documents.
        this.date = date == null ? null : (Date) date.clone();
    }

    /**
     * Notification that a new document has been created
     * @param doc the document that has been created.
     * @throws DocumentImportException to stop the import
     */
    protected abstract void handleDocument(SequenceDocument doc) throws DocumentImportException;

    /**
     * Duplicates are resolved before the document is built; a null name means the record is
     * discarded and not counted.
     */
    public void handleRecord(FastaReader.FastaRecord record) throws DocumentImportException {
        String name = handler.resolveName(record);
        if(name == null) {
            return;
        }
        // The count is raised before handleDocument, so getDocumentCount inside it already
        // includes the current document.
        documentCount++;
        DefaultSequenceDocument sequenceDocument = createDocument(alphabet, name, record.getDescription(), record.sequence, date);
        // Recorded under the name from the defline, not the resolved one, so later repeats are
        // counted against the original name.
        handler.recordSequence(record.getName(), sequenceDocument);
        handleDocument(sequenceDocument);
    }

    /**
     * With a null alphabet each sequence is detected on its own; anything not detected as
     * nucleotide becomes an amino acid sequence.
     */
    public static DefaultSequenceDocument createDocument(Alphabet alphabet, String name, String description, CharSequence sequence, Date date) throws IllegalArgumentException {
        if(alphabet == null) {
            alphabet = FastaImporter.detectAlphabet(sequence);
        }
        SequenceCharSequence charSequence = SequenceBuilder.createCompactCharSequence(sequence);
        if(alphabet == Alphabet.NUCLEOTIDE) {
            return new DefaultNucleotideSequence(name, description, charSequence, date);
        }
        return new DefaultAminoAcidSequence(name, description, charSequence, date);
    }

    /**
     * Get the number of documents handled
     * @return a non-negative integer
     */
    int getDocumentCount() {
        return documentCount;
    }
}
