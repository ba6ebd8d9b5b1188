/*
 * Trims nucleotide sequences before assembly and writes the edits back into their documents. A
 * result for each sequence comes either from a trim annotation generator or from the existing
 * "trimmed" annotations. With the remove option, the residues those annotations cover are deleted.
 * With no trimming, only the annotations are dropped. trimDocuments walks the input documents and
 * builds one result per non-reference sequence. It applies the result either as direct deletions
 * on an immutable sequence or through applyResultToSequence on an editable one, then saves any
 * document that changed. Progress is split into a trimming subtask and a saving subtask per
 * processed document.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;
import com.nordedex.plugins.alignment.trimannotations.TrimOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A class to place our trims in a uniform way so that we can keep all
 * trimming code in one place and have it apply consistently.
 */
public class Trimmer {
    /**
     * Returns whether the document is an editable sequence list or an editable nucleotide sequence.
     */
    public static boolean canTrim(AnnotatedPluginDocument documentToTrim) {
        // A sequence list passes on its class alone, whatever kind of sequences it holds.
        if(ExtendedEditableSequenceListDocument.class.isAssignableFrom(documentToTrim.getDocumentClass())) {
            return true;
        }
        // A single sequence must be both nucleotide and editable, because trimDocuments rejects
        // anything else.
        if(NucleotideSequenceDocument.class.isAssignableFrom(documentToTrim.getDocumentClass()) &&
                EditableSequenceDocument.class.isAssignableFrom(documentToTrim.getDocumentClass())) {
            return true;
        }
        return false;
    }

    /**
     * Trims the given documents, skipping reference sequences, and then saves the documents that changed.
     */
    public static void trimDocuments(AnnotatedPluginDocument[] unalignedDocuments,
                              List<AssemblerInput.ReferenceSequence> referenceSequences,
                              TrimOptionsForAssembly trimmings,
                              ProgressListener progress)
            throws DocumentOperationException
    {
        // Method None and UseExistingRemove both go through createResult, and every other method
        // runs the generator.
        TrimOptions trimOptions = trimmings.getTrimOptions();
        boolean removeFromExistingTrims = trimmings.getMethod() == TrimOptionsForAssembly.Method.UseExistingRemove;
        boolean doNotTrimAtAll = trimmings.getMethod() == TrimOptionsForAssembly.Method.None;
        boolean useTrimmer = (!removeFromExistingTrims && !doNotTrimAtAll);
        // The progress has two phases - trimming and then saving
        CompositeProgressListener trimAndSaveProgress = new CompositeProgressListener(progress, unalignedDocuments.length * 2);
        // Holds the loaded document object from the moment it is fetched until after its save, and
        // is cleared at the end of each processed document.
        AtomicReference<Object> documentToKeepInMemoryUntilSaveHasFinished = new AtomicReference<Object>();
        for (AnnotatedPluginDocument apd : unalignedDocuments) {
            // Stays null when no reference sequence comes from this document; documents are
            // matched by identity (==), not equality.
            Set<Integer> referenceSequenceIndicesInThisDocument = null;
            for(AssemblerInput.ReferenceSequence seq : referenceSequences) {
                if(seq.getSourceAnnotatedPluginDocument() == apd) {
                    if(referenceSequenceIndicesInThisDocument == null) {
                        referenceSequenceIndicesInThisDocument = new HashSet<Integer>();
                    }
                    referenceSequenceIndicesInThisDocument.add(seq.getIndexOfSequenceInDocument());
                }
            }

            // For example, a list of 3 sequences with references at indices 0 and 2 gives a set of
            // size 2, so it is processed with those two skipped. If all 3 are references, the
            // whole document is skipped with no progress subtasks and no save.
            if(referenceSequenceIndicesInThisDocument == null || referenceSequenceIndicesInThisDocument.size() != AssemblerInput.getNumberOfNucleotideSequences(apd)) {
                boolean changesMade = false;
    
    
                // 50% done trimming, 50% done saving
    
                // Phase 1 - trimming
                trimAndSaveProgress.beginSubtask();
                if(trimAndSaveProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
    
                TrimAnnotationGenerator trimAnnotationGenerator = new TrimAnnotationGenerator(true);
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> trimResults = null;
                if(useTrimmer) {
                    // The generator receives the composite listener during the trimming subtask,
                    // and its results are later matched to sequences by position.
                    trimResults = trimAnnotationGenerator.generate(
                            new AnnotatedPluginDocument[] {apd}, null, trimAndSaveProgress, trimOptions);
                }
    
                // Apply the results of trimming
    
                if(DocumentType.isSequenceList(apd)) {
                    SequenceListDocument sequenceList = (SequenceListDocument)apd.getDocument();
                    documentToKeepInMemoryUntilSaveHasFinished.set(sequenceList);
                    if(!(sequenceList instanceof ExtendedEditableSequenceListDocument)) {
                        throw new IllegalArgumentException("Sequence list must be ExtendedEditableSequenceListDocument to trim it");
                    }
                    ExtendedEditableSequenceListDocument editableSequenceList = (ExtendedEditableSequenceListDocument)sequenceList;
                    List<NucleotideSequenceDocument> seqList = sequenceList.getNucleotideSequences();
                    // Results are paired with sequences by index, so a count mismatch would apply
                    // trims to the wrong sequences.
                    if (useTrimmer && trimResults.size() != seqList.size()) {
                        throw new RuntimeException("Sequence list has " + seqList.size() + " but trimmer returned " + trimResults.size() + " results");
                    }
                    for(int i = 0; i < seqList.size(); i++) {
                        // Reference sequences keep their residues and annotations unchanged.
                        if(referenceSequenceIndicesInThisDocument == null || !referenceSequenceIndicesInThisDocument.contains(i)) {
                            NucleotideSequenceDocument seq = seqList.get(i);
                            AnnotationGeneratorResult result = useTrimmer ? trimResults.get(i) : createResult(seq, removeFromExistingTrims);
                            if(hasResults(result)) {
                                changesMade = true;
    
                                // This shortcut is only tried when the result touches no
                                // annotations, so only residue adjustments need applying.
                                if(seq instanceof ImmutableSequence && result.getAnnotationsToAdd().isEmpty()
                                        && result.getAnnotationsToRemove().isEmpty()) {
                                    // An immutable sequence can take pure deletions directly without an editable copy.
    
                                    boolean onlyDeletes = true;
                                    ImmutableSequence imm = (ImmutableSequence)seq;
                                    // Deletes are applied in the given order to the progressively
                                    // shortened copy. This relies on the adjustments running from
                                    // the end of the sequence backwards, as createResult sorts
                                    // them, so each pair of indices still points at the original
                                    // residues.
                                    for (AnnotationGeneratorResult.ResidueAdjustment residueAdjustment : result.getResidueAdjustments()) {
                                        // A replacement that inserts residues discards the partly
                                        // deleted copy and falls through to the editable path,
                                        // starting again from the original sequence.
                                        if(residueAdjustment.getNewResidues().length() > 0) {
                                            onlyDeletes = false;
                                            break;
                                        }
                                        else {
                                            imm = imm.delete(residueAdjustment.getFirstResidueToReplaceInclusive(), residueAdjustment.getLastResidueToReplaceExclusive());
                                        }
                                    }
    
                                    if(onlyDeletes) {
                                        // The cast assumes the result of delete on a nucleotide
                                        // sequence is still a NucleotideSequenceDocument.
                                        editableSequenceList.replaceNucleotideSequence(i, (NucleotideSequenceDocument)imm);
                                        continue;
                                    }
                                }
    
                                EditableSequenceDocument seqToEdit;
                                if(!(seq instanceof EditableSequenceDocument)) {
                                    // A non-editable sequence is edited as a copy, which then
                                    // replaces the original entry in the list.
                                    seqToEdit = (EditableSequenceDocument)SequenceUtilities.createSequenceCopyEditable(seq);
                                }
                                else {
                                    seqToEdit = (EditableSequenceDocument)seq;
                                }
                                // Null is passed for the notes target, so document notes in a
                                // result are not applied to sequences inside a list.
                                applyResultToSequence(result, null, seqToEdit);
                                editableSequenceList.replaceNucleotideSequence(i, (NucleotideSequenceDocument)seqToEdit);
                            }
                        }
                    }
                }
                else if(DocumentType.isSequence(apd)) {
                    // A standalone sequence that is itself a reference is left untouched. The
                    // continue also skips the saving subtask.
                    if(referenceSequenceIndicesInThisDocument != null && !referenceSequenceIndicesInThisDocument.isEmpty()) {
                        continue;
                    }
                    SequenceDocument seq = (SequenceDocument)apd.getDocument();
                    documentToKeepInMemoryUntilSaveHasFinished.set(seq);
                    if(!(seq instanceof EditableSequenceDocument && seq instanceof NucleotideSequenceDocument)) {
                        throw new IllegalArgumentException("sequence must be EditableSequenceDocument and NucleotideSequenceDocument to trim it");
                    }
                    // A single sequence must yield exactly one generator result, read at index 0.
                    if (useTrimmer && trimResults.size() != 1) {
                        throw new RuntimeException("Trimmer returned " + trimResults.size() + " results for a single sequence");
                    }
                    EditableSequenceDocument seqToEdit = (EditableSequenceDocument)seq;
                    AnnotationGeneratorResult result = useTrimmer ? trimResults.get(0) : createResult(seq, removeFromExistingTrims);
                    if(hasResults(result)) {
                        // The owning document is passed here so any notes in the result are
                        // written to it.
                        applyResultToSequence(result, apd, seqToEdit);
                        changesMade = true;
                    }
                }
                else {
                    throw new IllegalArgumentException("Can't trim document of type " + apd.getDocumentClass());
                }
    
                // Phase 2 - saving
                trimAndSaveProgress.beginSubtask();
                if(trimAndSaveProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Unchanged documents are not saved, but the saving subtask is still begun so
                // progress advances.
                if(changesMade) {
                    apd.saveDocument();
                }
    
                documentToKeepInMemoryUntilSaveHasFinished.set(null);
            }
        }
    }

    /**
     * True when the result adds or removes annotations or adjusts residues. Document fields and
     * notes alone do not count as a change.
     */
    private static boolean hasResults(AnnotationGeneratorResult result) {
        return !result.getAnnotationsToAdd().isEmpty() || !result.getAnnotationsToRemove().isEmpty() || !result.getResidueAdjustments().isEmpty();
    }

    /**
     * Builds a result that removes every annotation of type "trimmed". Only when removeTrims is
     * set does it also delete the residues those annotations cover.
     */
    private static AnnotationGeneratorResult createResult(SequenceDocument seq, boolean removeTrims) {
        AnnotationGeneratorResult toReturn = new AnnotationGeneratorResult();

        List<SequenceAnnotationInterval> trims = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            if("trimmed".equals(annotation.getType())) {
                toReturn.addAnnotationToRemove(annotation);
                trims.addAll(annotation.getIntervals());
            }
        }

        // Sort from the end of the sequence backwards so earlier removals don't shift later ones
        Collections.sort(trims, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                // Sorts in descending order of start index, so a trim at 101..150 comes before one
                // at 1..20.
                return o2.getMinimumIndex() - o1.getMinimumIndex();
            }
        });

        if(removeTrims) {
            for(SequenceAnnotationInterval trim : trims) {
                if(trim.getLength() > 0) {
                    // Converts each interval to a start-inclusive, end-exclusive deletion by
                    // subtracting one from the minimum. For example, interval 1..20 becomes (0,
                    // 20, ""), which removes the first 20 residues. Zero-length intervals are
                    // skipped.
                    toReturn.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(trim.getMinimumIndex() - 1, trim.getMaximumIndex(), ""));
                }
            }
        }

        return toReturn;
    }

    private static void applyResultToSequence(AnnotationGeneratorResult result, AnnotatedPluginDocument documentToApplyNotesTo, EditableSequenceDocument editableSequence) {
        // Drops the annotations marked for removal before any extraction, so they are not carried
        // into the trimmed sequence.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(editableSequence.getSequenceAnnotations());
        annotations.removeAll(result.getAnnotationsToRemove());
        editableSequence.setSequenceAndAnnotations(editableSequence.getCharSequence(), annotations);

        List<AnnotationGeneratorResult.ResidueAdjustment> adjustments = result.getResidueAdjustments();
        SequenceDocument toGetAnnotationsFrom = editableSequence;
        if(!adjustments.isEmpty()) {
            // Each adjustment is applied by extracting the regions before and after the replaced residues

            for(AnnotationGeneratorResult.ResidueAdjustment adjustment : adjustments) {
                // Negative for deletions. For example, replacing 0..20 with "" gives 0 - (20 - 0)
                // = -20.
                int numberOfResiduesAdded = adjustment.getNewResidues().length() - (adjustment.getLastResidueToReplaceExclusive() - adjustment.getFirstResidueToReplaceInclusive());
                if(numberOfResiduesAdded > 0) {
                    // Only pure deletions or shrinking replacements are handled.
                    throw new IllegalStateException("Adding residues isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
                }
                Interval toKeepBefore = new Interval(0, adjustment.getFirstResidueToReplaceInclusive());
                // Starts the kept tail at first minus the negative count, which for a pure
                // deletion is the exclusive end. For example, 0 - (-20) = 20, so residues 20
                // onward are kept after residues 0..0.
                Interval toKeepAfter = new Interval(adjustment.getFirstResidueToReplaceInclusive() - numberOfResiduesAdded, toGetAnnotationsFrom.getSequenceLength());

                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(new Interval[] {toKeepBefore, toKeepAfter});
                // Each extraction joins the two kept regions and feeds the next adjustment, so
                // later coordinates must refer to the already shortened sequence. Descending order
                // keeps them valid.
                toGetAnnotationsFrom = SequenceExtractionUtilities.extract(toGetAnnotationsFrom, extractionOptions);
            }
        }
        // Annotations are read from the extracted sequence so their positions follow the removed
        // residues, and then the result's new annotations are appended.
        List<SequenceAnnotation> annotationsToSet = new ArrayList<SequenceAnnotation>(toGetAnnotationsFrom.getSequenceAnnotations());
        annotationsToSet.addAll(result.getAnnotationsToAdd());

        // For a sequence that carries graph data, the extracted sequence is used as the graph
        // source so the graph is cut along with the residues.
        if(editableSequence instanceof NucleotideGraph) {
            ((EditableNucleotideGraphSequenceDocument)editableSequence).setSequenceAndAnnotationsAndGraph(toGetAnnotationsFrom.getCharSequence(), annotationsToSet, (NucleotideGraph)toGetAnnotationsFrom);
        }
        else {
            editableSequence.setSequenceAndAnnotations(toGetAnnotationsFrom.getCharSequence(), annotationsToSet);
        }


        // Checked only after the sequence has been rewritten, so a result with fields leaves the
        // residue edits in place before throwing.
        if(!result.getDocumentFieldsToSet().isEmpty()) {
            throw new IllegalStateException("Adding fields isn't supported yet (shouldn't happen for trims but we might want to support it if this code gets used for something else in future)");
        }

        List<DocumentNote> documentNotesToSet = result.getDocumentNotesToSet();
        // Notes are written only when a target document was supplied, which happens on the
        // standalone sequence path.
        if(!documentNotesToSet.isEmpty() && documentToApplyNotesTo != null) {
            AnnotatedPluginDocument.DocumentNotes notes = documentToApplyNotesTo.getDocumentNotes(true);
            for(DocumentNote note : documentNotesToSet) {
                notes.setNote(note);
            }
            // All notes are saved together once every note has been set.
            notes.saveNotes();
        }
    }
}
