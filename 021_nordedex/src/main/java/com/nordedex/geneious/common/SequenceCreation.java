package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Various methods for creating new sequence documents based
 * off of another existing document e.g for copying.
 *
 */
public class SequenceCreation {
    private SequenceCreation() {
        //prevent instantiation of utility class
    }

    /**
     * Creates and returns an editable sequence document containing the sequence string, sequence annotations,
     * displayable fields and document notes of the given sequence.
     *
     * @param sequenceDoc           The sequence to make a copy of as an editable sequence
     * @return The editable sequence document
     */
    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument sequenceDoc) {
        return createEditableSequence(sequenceDoc, null);
    }

    /**
     * Creates and returns an editable sequence document containing the sequence string, sequence annotations,
     * displayable fields and document notes of the given sequence.
     *
     *
     * @param sequenceDoc           The sequence to make a copy of as an editable sequence
     * @param name                  The name to use for the new sequence.  If null, then defaults to name of sequence being copied followed by " (modified)"
     * @return The editable sequence document
     */
    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument sequenceDoc, String name) {
        // The wrapped document must be a sequence document for this cast.
        SequenceDocument sequence = (SequenceDocument)sequenceDoc.getDocumentOrNull();
        if (name == null) {
            name = sequence.getName() + " (modified)";
        }

        // createSequence picks the graph type ahead of the amino acid flag, so a graph-bearing
        // sequence stays one.
        NucleotideGraph graph = null;
        if(sequence instanceof NucleotideGraph) {
            graph = (NucleotideGraph)sequence;
        }

        // The description is not carried over, because createSequence passes null for it.
        DefaultSequenceDocument createdSequence = createSequence(sequence instanceof AminoAcidSequenceDocument, name, sequence.getSequenceString(),
                sequence.getSequenceAnnotations(), sequence.getCreationDate(), graph);
        createdSequence.setCircular(sequence.isCircular());
        List<DocumentField> displayableFields = sequence.getDisplayableFields();
        // Each field is registered first and then its value copied by code. A null field list
        // copies no fields.
        if(displayableFields != null) {
            for(DocumentField field : displayableFields) {
                createdSequence.addDisplayableField(field);
                String code = field.getCode();
                createdSequence.setFieldValue(code, sequence.getFieldValue(code));
            }
        }
        AnnotatedPluginDocument newAnnDoc = DocumentUtilities.createAnnotatedPluginDocument(createdSequence);

        // Notes come from the annotated input and are kept only after saveNotes.
        AnnotatedPluginDocument.DocumentNotes newNotes = newAnnDoc.getDocumentNotes(true);
        for(DocumentNote note : sequenceDoc.getDocumentNotes(false).getAllNotes()) {
            newNotes.setNote(note);
        }

        newNotes.saveNotes();

        return newAnnDoc;
    }

    /**
     * Type precedence is graph, then amino acid, then nucleotide. Each annotation is added as a
     * new SequenceAnnotation built from the input one. A null list means no annotations.
     */
    public static DefaultSequenceDocument createSequence(boolean aminoAcid, String name, CharSequence sequenceString,
                                                         List<SequenceAnnotation> annotations, Date creationDate, NucleotideGraph graph) {
        DefaultSequenceDocument sequence;
        if(graph != null) {
            sequence = new DefaultNucleotideGraphSequence(name, null, sequenceString, creationDate, graph);
        }
        else if (aminoAcid) {
            sequence = new DefaultAminoAcidSequence(name, null, sequenceString, creationDate);
        }
        else {
            sequence = new DefaultNucleotideSequence(name, null, sequenceString, creationDate);
        }
        if (annotations != null) {
            for(SequenceAnnotation annotation:annotations){
                sequence.addSequenceAnnotation(new SequenceAnnotation(annotation));
            }
        }
        return sequence;
    }

    /**
     * Creates a {@link com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument}
     * containing sequences that can safely be edited, with the document notes of the input document.
     *
     * @param alignmentDoc The alignment to make a copy of. This may be a
     * {@link com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument}
     * @return The editable alignment document
     */
    public static AnnotatedPluginDocument createEditableAlignment(
            AnnotatedPluginDocument alignmentDoc)
    {
        PluginDocument doc = alignmentDoc.getDocumentOrNull();
        // A combined document is unwrapped to its alignment part. Anything else must already be an
        // alignment, or the cast below fails.
        if(doc instanceof CombinedAlignmentAndSequenceDocument) {
            doc = ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
        }
        // Notes are taken from the annotated input, even when the alignment was unwrapped.
        AnnotatedPluginDocument editableAlignmentDocument = DocumentUtilities.createAnnotatedPluginDocument(createEditableAlignment((SequenceAlignmentDocument) doc));

        AnnotatedPluginDocument.DocumentNotes newNotes = editableAlignmentDocument.getDocumentNotes(true);
        for(DocumentNote note : alignmentDoc.getDocumentNotes(false).getAllNotes()) {
            newNotes.setNote(note);
        }
        newNotes.saveNotes();

        return editableAlignmentDocument;
    }
    /**
     * Creates a {@link com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument}
     * containing editable copies of the sequences in the input alignment whose original sequences can be retrieved,
     * with the field values of the originals copied. Other sequences are used as they are.
     *
     * @param alignment The alignment to make a copy of as an editable sequence
     * @return The editable alignment document
     */
    public static DefaultAlignmentDocument createEditableAlignment(SequenceAlignmentDocument alignment) {
        // Rows whose referenced original can be fetched become editable copies carrying the
        // original's field values. Other rows keep the alignment's own sequence object.
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
            SequenceDocument originalSequence = getSequenceDocumentOrNull(alignment, i);
            SequenceDocument sequenceInAlignment = alignment.getSequence(i);
            if(originalSequence != null) {
                // The copy is made from the row as it appears in the alignment. Only the fields
                // come from the original.
                sequenceInAlignment = createEditableSequence(alignment.getSequence(i));
                SequenceExtractionUtilities.copyDocumentFields(originalSequence, (DefaultSequenceDocument)sequenceInAlignment, false);
            }
            sequences.add(sequenceInAlignment);
        }
        String alignmentName = alignment.getName();
        // The alignment name is kept unchanged, unlike the " (modified)" suffix used for other
        // copies.
        DefaultAlignmentDocument editableAlignmentDocument = new DefaultAlignmentDocument(sequences.toArray(new SequenceDocument[sequences.size()]), 
                        "", null, alignmentName);
        // These flags and the reference index are copied so the new alignment keeps the same
        // alignment settings.
        editableAlignmentDocument.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        editableAlignmentDocument.setContig(alignment.isContig());
        editableAlignmentDocument.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        editableAlignmentDocument.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex()) ;       
        return editableAlignmentDocument;
    }

    private static SequenceDocument getSequenceDocumentOrNull(SequenceAlignmentDocument alignment, int index) {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(index);
        // The row's alphabet chooses which sequences of a referenced list are searched.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(index));
        SequenceDocument originalSequence = null;
        try {
            // A failed fetch is treated like a missing reference, and null is returned.
            originalSequence = SequenceAlignmentDocument.ReferencedSequence.getSequenceDocument(referencedSequence, alphabet);
        } catch (DocumentOperationException e) {
            // the original sequence cannot be retrieved, null is returned
        }
        return originalSequence;
    }

    /**
     * Creates a SequenceListDocument containing sequences that can be safely edited.
     *
     * @param sequenceListDoc The sequence list to make a copy of
     * @return the new sequence list document, named after the input document with " (modified)" appended
     */
    public static AnnotatedPluginDocument createEditableSequenceList(AnnotatedPluginDocument sequenceListDoc) {
        List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();

        // Input that is not a sequence list yields an empty list document, still named with "
        // (modified)".
        if(sequenceListDoc.getDocumentOrNull() instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument) sequenceListDoc.getDocumentOrNull();
            for(NucleotideSequenceDocument nucleotide : sequenceList.getNucleotideSequences()) {
                nucleotideSequences.add((NucleotideSequenceDocument) createEditableSequence(nucleotide));
            }
            for(AminoAcidSequenceDocument aminoAcid : sequenceList.getAminoAcidSequences()) {
                aminoAcidSequences.add((AminoAcidSequenceDocument) createEditableSequence(aminoAcid));
            }
        }

        // Both nucleotide and amino acid sequences are kept in the new list.
        PluginDocument editableSequenceList = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences);

        
        return createModifiedDocument(editableSequenceList, sequenceListDoc);
    }



    /**
     * Creates a {@link DefaultSequenceDocument}.
     * This is a copy of the input sequence which can be safely changed and given annotations without affecting the input sequence.
     * The CharSequence returned by {@link SequenceDocument#getCharSequence()} will be identical to that of the input sequence
     * (not a copy) but the sequence annotations list will contain a copy.
     *
     * @param inputSequence the sequence to make the copy of.
     * @return a {@link DefaultSequenceDocument} identical to the sequence input sequence
     */
    public static SequenceDocument createEditableSequence(SequenceDocument inputSequence) {
        DefaultSequenceDocument copy = createEditableCopy(inputSequence);

        // The constructors used take no annotations, so they are set here together with the same
        // shared char sequence.
        copy.setSequenceAndAnnotations(inputSequence.getCharSequence(), inputSequence.getSequenceAnnotations());
        copy.setCircular(inputSequence.isCircular());

        return copy;
    }

    /**
     * Creates a {@link DefaultSequenceDocument} which is a copy of the input sequence.
     * The input sequence's {@link SequenceCharSequence} instance is shared with the new document.
     *
     * @param inputSequence the sequence to make the copy of.
     * @return a {@link DefaultSequenceDocument} with the name, description, sequence and creation date of the input sequence
     */
    private static DefaultSequenceDocument createEditableCopy(SequenceDocument inputSequence) {
        SequenceType type = SequenceUtilities.getSequenceType(inputSequence);
        String name = inputSequence.getName();
        String description = inputSequence.getDescription();
        SequenceCharSequence sequenceString = inputSequence.getCharSequence();
        Date creationDate = inputSequence.getCreationDate();

        DefaultSequenceDocument copy;
        // The graph check comes first so graph data is kept. Only nucleotide and amino acid types
        // are accepted after that.
        if (inputSequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument) inputSequence;
            copy = new DefaultNucleotideGraphSequence(name, description, sequenceString, creationDate, graphSequenceDocument);
        }
        else {
            if (type.equals(SequenceType.NUCLEOTIDE)) {
                copy = new DefaultNucleotideSequence(name, description, sequenceString, creationDate);
            } else if (type.equals(SequenceType.AMINO_ACID)) {
                copy = new DefaultAminoAcidSequence(name, description, sequenceString, creationDate);
            } else {
                throw new IllegalArgumentException("Expected NUCLEOTID or AMINO_ACID sequence type, but got " + type);
            }
        }

        return copy;
    }


    /**
     *
     * @param newSequenceListDocument The List document to copy into an AnnotatedPluginDocument
     * @param originalDoc The document whose name and notes are used
     * @return AnnotatedPluginDocument with input document notes
     */
    private static AnnotatedPluginDocument createModifiedDocument(PluginDocument newSequenceListDocument, AnnotatedPluginDocument originalDoc) {
        AnnotatedPluginDocument editableSequenceList = DocumentUtilities.createAnnotatedPluginDocument(newSequenceListDocument);
        // The new name is the input name followed by " (modified)". Notes are copied and saved, as
        // in the other copy methods.
        editableSequenceList.setName(originalDoc.getName() + " (modified)");

        AnnotatedPluginDocument.DocumentNotes newNotes = editableSequenceList.getDocumentNotes(true);
        for (DocumentNote note : originalDoc.getDocumentNotes(false).getAllNotes()){
            newNotes.setNote(note);
        }
        newNotes.saveNotes();
        return editableSequenceList;
    }

}
