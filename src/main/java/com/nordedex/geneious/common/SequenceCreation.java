/*
 * Makes new, modifiable copies of sequence, alignment and sequence-list documents. Single
 * sequences are rebuilt as the matching default class (graph-carrying nucleotide, plain nucleotide
 * or amino acid), with residues, annotations and circularity carried over; the overload taking a
 * wrapped document also copies displayable fields. Alignment copies rebuild each row whose
 * referenced sequence resolves and keep the alignment's settings, while list copies rebuild each
 * nucleotide and amino acid member. Each method that returns a wrapped document copies the
 * source's notes into it and saves them.
 */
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
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class SequenceCreation {
    private SequenceCreation(){}

    /**
     * This method will create a SequenceDocument which can be modified.
     */
    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument annotatedPluginDocument) {
        return createEditableSequence(annotatedPluginDocument, null);
    }

    /**
     * This method will create a SequenceDocument which can be modified.
     * @param newName The name of the new document. If null then a default name ("oldDocumentName (modified)") will be used.
     */
    public static AnnotatedPluginDocument createEditableSequence(AnnotatedPluginDocument annotatedPluginDocument, String newName) {
        // The wrapped document must be a loaded sequence; the cast fails for other document types.
        SequenceDocument sequenceDocument = (SequenceDocument)annotatedPluginDocument.getDocumentOrNull();

        if(newName == null) {
            newName = sequenceDocument.getName() + " (modified)";
        }
        
        // A sequence carrying nucleotide graph data is passed on as the graph, so createSequence
        // rebuilds it as a graph sequence and the data is kept.
        NucleotideGraph nucleotideGraph = null;
        if (sequenceDocument instanceof NucleotideGraph) {
            nucleotideGraph = (NucleotideGraph)sequenceDocument;
        }
        // Apart from the graph case, the type is chosen only by whether the source is an amino
        // acid document; anything else becomes a nucleotide sequence.
        DefaultSequenceDocument newDocument = createSequence(sequenceDocument instanceof AminoAcidSequenceDocument, newName, sequenceDocument.getSequenceString(), sequenceDocument.getSequenceAnnotations(), sequenceDocument.getCreationDate(), nucleotideGraph);
        newDocument.setCircular(sequenceDocument.isCircular());

        // Fields are copied by code: each one is added to the copy and then given the source's
        // value for that code. A null list copies nothing.
        List<DocumentField> displayableFields = sequenceDocument.getDisplayableFields();
        if (displayableFields != null) {
            for (DocumentField field : displayableFields) {
                newDocument.addDisplayableField(field);
                String fieldCode = field.getCode();
                newDocument.setFieldValue(fieldCode, sequenceDocument.getFieldValue(fieldCode));
            }
        }
        AnnotatedPluginDocument toReturn = DocumentUtilities.createAnnotatedPluginDocument(newDocument);

        // Notes are set on the new document's notes object and written with saveNotes only after
        // all of them have been set.
        AnnotatedPluginDocument.DocumentNotes notes = toReturn.getDocumentNotes(true);
        for(DocumentNote note : annotatedPluginDocument.getDocumentNotes(false).getAllNotes()) {
            notes.setNote(note);
        }
        notes.saveNotes();

        return toReturn;
    }

    /**
     * The checks run in order: a non-null graph takes precedence over isAminoAcid, and otherwise
     * false means nucleotide. The description is left null. Each annotation is added as a new
     * SequenceAnnotation built from the given one, and a null list adds none.
     */
    public static DefaultSequenceDocument createSequence(boolean isAminoAcid, String newName, CharSequence newSequence, List<SequenceAnnotation> annotations, Date creationDate, NucleotideGraph nucleotideGraph) {
        DefaultSequenceDocument newDocument;
        if (nucleotideGraph != null) {
            newDocument = new DefaultNucleotideGraphSequence(newName, null, newSequence,
                    creationDate, nucleotideGraph);
        }
        else if (isAminoAcid) {
            newDocument = new DefaultAminoAcidSequence(newName, null, newSequence, creationDate);
        }
        else {
            newDocument = new DefaultNucleotideSequence(newName, null, newSequence, creationDate);
        }
        if (annotations != null) {
            for (SequenceAnnotation annotation : annotations) {
                newDocument.addSequenceAnnotation(new SequenceAnnotation(annotation));
            }
        }
        return newDocument;
    }

    public static AnnotatedPluginDocument createEditableAlignment(AnnotatedPluginDocument annotatedPluginDocument) {
        Object doc = annotatedPluginDocument.getDocumentOrNull();
        // A combined document is reduced to its alignment part; any other document must itself be
        // a SequenceAlignmentDocument or the cast fails.
        if (doc instanceof CombinedAlignmentAndSequenceDocument) {
            doc = ((CombinedAlignmentAndSequenceDocument)doc).getAlignmentDocument();
        }
        AnnotatedPluginDocument toReturn = DocumentUtilities.createAnnotatedPluginDocument(createEditableAlignment((SequenceAlignmentDocument)doc));

        AnnotatedPluginDocument.DocumentNotes newNotes = toReturn.getDocumentNotes(true);
        for(DocumentNote note : annotatedPluginDocument.getDocumentNotes(false).getAllNotes()) {
            newNotes.setNote(note);
        }
        newNotes.saveNotes();

        return toReturn;
    }

    /**
     * @return a DefaultAlignmentDocument that is editable.
     */
    public static DefaultAlignmentDocument createEditableAlignment(SequenceAlignmentDocument alignmentDocument) {
        // Rows whose referenced sequence can be resolved are replaced by editable copies that also
        // receive that document's fields. Other rows are added as the same sequence objects taken
        // from the source alignment.
        List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>();
        for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
            final SequenceDocument referencedSequenceDocument = getReferencedSequenceDocument(alignmentDocument, i);
            SequenceDocument newSequence = alignmentDocument.getSequence(i);
            if (referencedSequenceDocument != null) {
                newSequence = createEditableSequence(alignmentDocument.getSequence(i));
                SequenceExtractionUtilities.copyDocumentFields(referencedSequenceDocument, (DefaultSequenceDocument) newSequence, false);
            }
            newSequences.add(newSequence);
        }

        String description = alignmentDocument.getName();
        // The alignment's name is passed as the constructor's last argument. The free-end-gap,
        // contig, query-centric and contig-reference settings are then copied from the source.
        final DefaultAlignmentDocument newAlignment = new DefaultAlignmentDocument(newSequences.toArray(new SequenceDocument[newSequences.size()]), "", null, description);
        newAlignment.setFreeEndGapAlignment(alignmentDocument.isFreeEndGapAlignment());
        newAlignment.setContig(alignmentDocument.isContig());
        newAlignment.setQueryCentricAlignment(alignmentDocument.isQueryCentricAlignment());
        newAlignment.setContigReferenceSequenceIndex(alignmentDocument.getContigReferenceSequenceIndex());
        return newAlignment;
    }

    /**
     * Resolves the sequence that a row refers to, using that row's alphabet. A
     * DocumentOperationException during lookup becomes null, so the caller keeps the row
     * unchanged.
     */
    private static SequenceDocument getReferencedSequenceDocument(SequenceAlignmentDocument alignmentDocument, int sequenceIndex) {
        final SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignmentDocument.getReferencedSequence(sequenceIndex);
        final SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignmentDocument.getSequence(sequenceIndex));
        SequenceDocument referencedSequenceDocument;
        try {
            referencedSequenceDocument = SequenceAlignmentDocument.ReferencedSequence.getSequenceDocument(referencedSequence, alphabet);
        }
        catch (DocumentOperationException e) {
            referencedSequenceDocument = null;
        }
        return referencedSequenceDocument;
    }

    public static AnnotatedPluginDocument createEditableSequenceList(AnnotatedPluginDocument annotatedPluginDocument) {
        List<NucleotideSequenceDocument> amendedNucs = new ArrayList<NucleotideSequenceDocument>();
        List<AminoAcidSequenceDocument> amendedAas = new ArrayList<AminoAcidSequenceDocument>();
        // Anything that is not a sequence list leaves both lists empty, so the result is an empty
        // sequence list.
        if (DocumentType.isSequenceList(annotatedPluginDocument.getDocumentOrNull())) {
            SequenceListDocument doc = (SequenceListDocument) annotatedPluginDocument.getDocumentOrNull();
            for (NucleotideSequenceDocument nuc : doc.getNucleotideSequences()) {
                // The cast relies on the copy having the matching type chosen by
                // createSequenceOfSameType.
                amendedNucs.add((NucleotideSequenceDocument)createEditableSequence(nuc));
            }
            for (AminoAcidSequenceDocument aa : doc.getAminoAcidSequences()) {
                amendedAas.add((AminoAcidSequenceDocument) createEditableSequence(aa));
            }
        }
        DefaultSequenceListDocument newSequenceList = DefaultSequenceListDocument.forBothSequenceTypes(amendedNucs, amendedAas);
        return createModifiedDocument(newSequenceList, annotatedPluginDocument);
    }

    /**
     * Unlike the wrapped-document overload, this copies only name, description, residues, creation
     * date, annotations and circularity; it copies no fields or notes.
     */
    public static SequenceDocument createEditableSequence(SequenceDocument old) {
        DefaultSequenceDocument newSequence = createSequenceOfSameType(old);
        // Annotations are attached here, together with the residues, because the constructor call
        // in createSequenceOfSameType passes none.
        newSequence.setSequenceAndAnnotations(old.getCharSequence(), old.getSequenceAnnotations());
        newSequence.setCircular(old.isCircular());
        return newSequence;
    }

    /**
     * Creates a DefaultSequenceDocument of the same type as the provided sequence, passing its name, description,
     * residues and creation date to the constructor.
     *
     * @param sequence The sequence document to get metadata from
     * @return A sequence document built from the provided sequence's name, description, residues and creation date.
     */
    private static DefaultSequenceDocument createSequenceOfSameType(SequenceDocument sequence) {
        SequenceType type = SequenceUtilities.getSequenceType(sequence);
        String eventualName = sequence.getName();
        String eventualDescription = sequence.getDescription();
        SequenceCharSequence charSequence = sequence.getCharSequence();
        Date creationDate = sequence.getCreationDate();

        DefaultSequenceDocument newSequence;
        // The graph check comes before the type checks, so a graph sequence is rebuilt with its
        // graph data rather than chosen by type alone.
        if (sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument nucleotideDocument = (NucleotideGraphSequenceDocument)sequence;
            newSequence = new DefaultNucleotideGraphSequence(eventualName, eventualDescription, charSequence,
                    creationDate, nucleotideDocument);
        }
        else if (type.equals(SequenceType.NUCLEOTIDE)) {
            newSequence = new DefaultNucleotideSequence(eventualName, eventualDescription, charSequence,
                    creationDate);
        }
        else if (type.equals(SequenceType.AMINO_ACID)) {
            newSequence = new DefaultAminoAcidSequence(eventualName, eventualDescription, charSequence,
                    creationDate);
        }
        else {
            // Any sequence type other than nucleotide or amino acid is rejected.
            throw new IllegalArgumentException("Expected NUCLEOTID or AMINO_ACID sequence type, but got "+type);
        }
        return newSequence;
    }

    /**
     * Wraps the new document and names it after the old wrapped document with " (modified)"
     * appended. All of the old notes are copied over and then saved.
     */
    private static AnnotatedPluginDocument createModifiedDocument(PluginDocument plug, AnnotatedPluginDocument old) {
        AnnotatedPluginDocument newSequence = DocumentUtilities.createAnnotatedPluginDocument(plug);
        newSequence.setName(old.getName() + " (modified)");

        AnnotatedPluginDocument.DocumentNotes notes = newSequence.getDocumentNotes(true);
        for(DocumentNote note : old.getDocumentNotes(false).getAllNotes()) {
            notes.setNote(note);
        }
        notes.saveNotes();

        return newSequence;
    }
}
