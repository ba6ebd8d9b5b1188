/*
 * Merges a selection of sequence and sequence-list documents into one new sequence list document.
 * The selection signatures admit two or more sequences, two or more lists, or at least one of
 * each. getOptions builds GroupSequencesOptions, which counts the selected sequences to propose a
 * name. performOperation copies every sequence into a list that can hold both nucleotide and
 * protein sequences, then names it from the same options object. That options object must be the
 * one getOptions built, since performOperation casts it to GroupSequencesOptions.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GroupSequencesDocumentOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Group Sequences into a List...", "Groups a set of sequences together into a single sequence list document")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.42).setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "Select two or more sequence documents or sequence list documents to group them into a single sequence list document";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each atom needs at least one document of its class, so combining them in
        // listAndSequenceSig accepts a mixed selection of one or more lists plus one or more
        // sequences.
        DocumentSelectionSignature.DocumentSelectionSignatureAtom listAtom
                = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceListDocument.class, 1, Integer.MAX_VALUE);
        // The single-class signatures need at least two documents, so one list or one sequence
        // alone does not match them.
        DocumentSelectionSignature listSignature = new DocumentSelectionSignature(SequenceListDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom sequenceAtom
                = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature sequenceSignature = new DocumentSelectionSignature(SequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature listAndSequenceSig = new DocumentSelectionSignature(
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{listAtom, sequenceAtom});
        return new DocumentSelectionSignature[] { sequenceSignature, listSignature, listAndSequenceSig };
    }

    /**
     * Works out a proposed list name from the selection and holds the name field that
     * performOperation reads after the user has seen it.
     */
    private static class GroupSequencesOptions extends Options {
        private StringOption nameOption;

        private GroupSequencesOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            int sequenceCount = 0;
            int listCount = 0;
            String listName = null;

            // Any document that is not a sequence is counted as a list, which matches the three
            // selection signatures.
            for(AnnotatedPluginDocument doc : documents) {
                if(DocumentType.isSequence(doc)) {
                    sequenceCount++;
                }
                else {
                    listCount++;
                    int nucCount = 0;
                    // Counts come from the document's summary fields, so the list itself is not
                    // loaded here; a missing field counts as zero.
                    Integer docNucCount = (Integer)doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                    if(docNucCount != null) {
                        nucCount += docNucCount;
                    }
                    int aaCount = 0;
                    Integer docAaCount = (Integer)doc.getFieldValue(DocumentField.PROTEIN_SEQUENCE_COUNT);
                    if(docAaCount != null) {
                        aaCount += docAaCount;
                    }

                    // A list with a custom name keeps that name, minus any appended default count
                    String defLName = getDefaultName(nucCount + aaCount);
                    // Example: a 12-sequence list named "Primers (12 Sequences)" gives listName
                    // "Primers". A list named exactly "12 Sequences" sets nothing. Because idx
                    // must be above 0, a name that starts with the suffix is kept whole. With
                    // several custom-named lists the last one seen is stored, but it is only used
                    // when there is a single list.
                    if(!defLName.equals(doc.getName())) {
                        listName = doc.getName();
                        int idx = listName.indexOf(" (" + defLName + ")");
                        if(idx > 0) {
                            listName = listName.substring(0, idx);
                        }
                    }

                    sequenceCount += nucCount;
                    sequenceCount += aaCount;
                }
            }

            String defName = getDefaultName(sequenceCount);
            // Example: one list named "Primers" holding 12 sequences plus 3 loose sequences gives
            // "Primers (15 Sequences)". With two or more lists, or no custom name, the plain count
            // is used.
            if(listCount == 1 && listName != null) {
                defName = listName + " (" + defName + ")";
            }

            addLabel("<html><font color=gray><i>Warning: Notes and modified column values will not be stored in the list</i></font></html>", false, true);
            addLabel(" ");
            nameOption = addStringOption("name", "Sequence List Name:", defName);
            nameOption.setValue(defName);
        }

        private static String getDefaultName(int seqCount) {
            // The %,d format groups digits by the default locale, so 1234 becomes "1,234
            // Sequences".
            return String.format("%,d Sequences", seqCount);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GroupSequencesOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        GroupSequencesOptions gsOptions = (GroupSequencesOptions)options;
        // One subtask per input document. Cancellation is checked at the start of each one, so
        // partial work is discarded by the thrown exception.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, docs.length);
        // Starts empty for both sequence types so that nucleotide and protein inputs can be mixed
        // in one result.
        DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(new ArrayList<NucleotideSequenceDocument>(), new ArrayList<AminoAcidSequenceDocument>());
        
        for(AnnotatedPluginDocument doc : docs) {
            progress.beginSubtask();
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(DocumentType.isSequenceList(doc)) {
                SequenceListDocument list = (SequenceListDocument)doc.getDocument();
                List<NucleotideSequenceDocument> nucLst = list.getNucleotideSequences();
                List<AnnotatedPluginDocument> nucAnnot = null;
                List<AminoAcidSequenceDocument> aaLst = list.getAminoAcidSequences();
                List<AnnotatedPluginDocument> aaAnnot = null;
                // Only DefaultSequenceListDocument exposes the annotated document behind each
                // sequence; other list types fall through to the raw sequences.
                if(list instanceof DefaultSequenceListDocument) {
                    nucAnnot = ((DefaultSequenceListDocument)list).getAnnotatedPluginDocumentsForNucleotideSequences();
                    aaAnnot = ((DefaultSequenceListDocument)list).getAnnotatedPluginDocumentsForAminoAcidSequences();
                }

                for(int i = 0; i < nucLst.size(); i++) {
                    AnnotatedPluginDocument aDoc;
                    // Prefers the annotated document at the same index, which relies on that list
                    // lining up index for index with nucLst. A null entry falls back to the raw
                    // sequence.
                    if(nucAnnot != null && (aDoc = nucAnnot.get(i)) != null) {
                        sequenceListDocument.addNucleotideSequence(aDoc);
                    }
                    else {
                        sequenceListDocument.addNucleotideSequence(nucLst.get(i));
                    }
                }

                for(int i = 0; i < aaLst.size(); i++) {
                    AnnotatedPluginDocument aDoc;
                    if(aaAnnot != null && (aDoc = aaAnnot.get(i)) != null) {
                        sequenceListDocument.addAminoAcidSequence(aDoc);
                    }
                    else {
                        sequenceListDocument.addAminoAcidSequence(aaLst.get(i));
                    }
                }
            }
            else if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                sequenceListDocument.addNucleotideSequence(doc);
            }
            else {
                sequenceListDocument.addAminoAcidSequence(doc);
            }
        }

        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
        // Uses the name field's current value, which the user may have edited from the proposed
        // default.
        document.setName(gsOptions.nameOption.getValue());
        return Collections.singletonList(document);
    }
}
