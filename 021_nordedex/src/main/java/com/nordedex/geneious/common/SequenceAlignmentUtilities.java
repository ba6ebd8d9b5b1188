package com.nordedex.geneious.common;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for operating on Sequence and Alignment documents
 *
 */
public class SequenceAlignmentUtilities {

    private SequenceAlignmentUtilities() {
    }


    /**
     * Checks the input documents for duplicate sequences, then for sequences with identical names.
     * If sequences with the same name exist and all documents can be renamed, the duplicated names are changed
     * to be unique (after asking the user unless {@code renameDocumentsOnTrue} is set).
     *
     * If the alphabet is NUCLEOTIDE the nucleotide sequences of sequence lists are used, otherwise the amino acid sequences.
     * @param documents The list of input documents, names of the sequences in the input documents are allowed to change from this operation
     * @param renameDocumentsOnTrue Whether duplicate names should be renamed without asking the user
     * @param alphabet the alphabet used to pick the sequences of sequence list documents, may be null
     * @return if any documents have been changed
     */
    public static boolean checkForDuplicateNamesAndDocuments(List<? extends PluginDocument> documents, boolean renameDocumentsOnTrue, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        // This runs before any renaming, so input that holds the same sequence twice fails with no
        // name changed.
        checkForDuplicateSequences(documents, alphabet);
        return SequenceAlignmentUtilities.renameDuplicatesIfAllowed(documents, renameDocumentsOnTrue, alphabet);
    }

    /**
     * If there exist multiple sequences with the same name in the documents, the duplicated names are changed
     * to be unique (after asking the user unless {@code renameDocumentsOnTrue} is set) and the documents are saved.
     *
     * @param documents The list of input documents, names of the sequences in the input documents are allowed to change from this operation
     * @param renameDocumentsOnTrue Whether duplicate names should be renamed without asking the user
     * @return if any documents have been changed
     * @throws DocumentOperationException if duplicate names exist and cannot be renamed
     */
    public static boolean checkForDuplicateNamesPromptToRename(List<AnnotatedPluginDocument> documents, boolean renameDocumentsOnTrue) throws DocumentOperationException {
        // These are the plain documents behind the annotated ones. Renaming changes them, and each
        // annotated document is saved afterwards.
        List<PluginDocument> pluginDocs = getDocuments(documents);
        boolean changedSomething = renameDuplicatesIfAllowed(pluginDocs, renameDocumentsOnTrue, null);
        // Saving happens only when a rename happened, and then every input document is saved,
        // including ones whose names did not change.
        if(changedSomething) {
            for(AnnotatedPluginDocument annotatedPluginDoc : documents) {
                annotatedPluginDoc.saveDocument();
            }
        }
        return changedSomething;
    }

    /**
     * Collects every sequence in the documents and finds names that occur more than once. It then
     * renames every occurrence of such a name to "name N". Returns false, with nothing changed,
     * when no name repeats. Throws when a document cannot be renamed or the user declines. Any
     * document that is neither a sequence nor a sequence list is treated as an alignment.
     */
    private static boolean renameDuplicatesIfAllowed(List<? extends PluginDocument> documents, boolean renameDocumentsOnTrue, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        List<SequenceDocument> sequencesInDocuments = new ArrayList<SequenceDocument>(); //can contain duplicates
        // Stays true only if every document allows renaming: sequences must be Renamable, lists
        // editable and alignments editable. One document failing this makes the whole call throw,
        // before any name is changed.
        boolean isReversible = true;
        for(PluginDocument pluginDocument : documents) {
            if(pluginDocument instanceof SequenceDocument) {
                SequenceDocument sequence = (SequenceDocument)pluginDocument;
                sequencesInDocuments.add(sequence);
                isReversible = isReversible && (sequence instanceof Renamable);
            }else if(pluginDocument instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument) pluginDocument;
                isReversible = isReversible && (list instanceof EditableSequenceListDocument);
                List<? extends SequenceDocument> sequencesInList = SequenceAlignmentUtilities.getSequencesForAlphabet(alphabet, list);
                sequencesInDocuments.addAll(sequencesInList);
            }else {
                assert(pluginDocument instanceof SequenceAlignmentDocument);
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                isReversible = isReversible && (alignment.isEditable());
                for(SequenceDocument sequence : alignment.getSequences()) {
                    sequencesInDocuments.add(sequence);
                }
            }
        }

        // A name is a duplicate once it is seen a second time. For names A, B, A this gives
        // uniqueNames {A, B} and duplicateNames {A}. uniqueNames also keeps generated names from
        // taking an existing one.
        Set<String> uniqueNames = new HashSet<String>();
        Set<String> duplicateNames = new HashSet<String>();
        for(SequenceDocument doc : sequencesInDocuments) {
            if(!uniqueNames.add(doc.getName())) {
                duplicateNames.add(doc.getName());
            }
        }
        if(duplicateNames.isEmpty()) {
            return false;
        }
        // Built once, because several paths below throw it. The message quotes only one of the
        // duplicate names, in whatever order the HashSet yields them. The document count picks
        // singular or plural wording.
        DocumentOperationException performanceCannotBeDone = new DocumentOperationException("Operation cannot be performed because selected document"+(documents.size() > 1 ? "s" : "")+" contain"+ (documents.size() > 1 ? "" : "s")+" sequences with identical names (\""+duplicateNames.toArray()[0]+"\")." + " Please rename the sequence(s) and try again.");
        if(isReversible) {
            // No question is asked in tests, in scripts, or when the caller asked to rename
            // outright. Renaming then goes ahead directly.
            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromScript() && !renameDocumentsOnTrue){
                if(!Dialogs.showYesNoDialog((documents.size() > 1 ? "These documents contain" : "This document contains") + " sequences with duplicate names. In order to perform this operation, there must be no duplicate names. " +
                    "Do you wish rename the original sequences to contain no duplicates?", "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION)) {
                    throw performanceCannotBeDone;
                }
            }

            //rename all of the original docs to be unique before we do the operation
            for(String duplicateName : duplicateNames) {
                // One generator per duplicated name, so the numbering restarts for each name.
                // Every occurrence is renumbered, including the first. Two sequences named "A"
                // become "A 1" and "A 2", or "A 2" and "A 3" if "A 1" already exists.
                UniqueNameGenerator uniqueNames1 = new UniqueNameGenerator(uniqueNames, duplicateName);
                for(int documentIndex = 0; documentIndex < documents.size(); documentIndex++) {
                    PluginDocument pluginDocument = documents.get(documentIndex);
                    if(pluginDocument instanceof SequenceAlignmentDocument) {

                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(documentIndex);
                        List<? extends SequenceDocument> sequencesInAlignment = alignment.getSequences();
                        for(int  sequenceIndex = 0; sequenceIndex < sequencesInAlignment.size(); sequenceIndex++) {
                            SequenceDocument document = sequencesInAlignment.get(sequenceIndex);
                            if(document.getName().equals(duplicateName)) {
                                // Alignment rows are renamed by position in the alignment, not
                                // through the sequence object.
                                alignment.setSequenceName(sequenceIndex, uniqueNames1.nextName(), true);
                            }
                        }
                    }else {
                        if(pluginDocument instanceof SequenceDocument) {
                            if(pluginDocument.getName().equals(duplicateName)) {
                                ((Renamable) pluginDocument).setName(uniqueNames1.nextName());
                            }
                        }else {
                            assert(pluginDocument instanceof SequenceListDocument);
                            // This uses the same alphabet choice as the collecting loop, so the
                            // same sequences of the list are examined.
                            for(SequenceDocument seqDoc: SequenceAlignmentUtilities.getSequencesForAlphabet(alphabet, (SequenceListDocument) pluginDocument)) {
                                if(seqDoc instanceof Renamable) {
                                    if(seqDoc.getName().equals(duplicateName)) {
                                        ((Renamable) seqDoc).setName(uniqueNames1.nextName());
                                    }
                                }else {
                                    throw performanceCannotBeDone;
                                }
                            }
                        }
                    }
                }
            }
        }else {
            throw performanceCannotBeDone; //not all of the docs can be renamed
        }
        return true;
    }

    /**
     * Yields "base 1", "base 2" and so on, skipping names already in usedNames. The set is the
     * caller's own, and names handed out are not added to it.
     */
    private static class UniqueNameGenerator {
        private final Set<String> usedNames;
        private final String baseName;
        private int counter = 1;

        UniqueNameGenerator(Set<String> uniqueNames, String baseName) {
            this.usedNames = uniqueNames;
            this.baseName = baseName;
        }

        String nextName() {
            String nextName;
            do {
                nextName = baseName + " " +(counter++);
            } while(usedNames.contains(nextName));
            return nextName;
        }
    }
    /**
     * Objects of this class represent an occurrence of a sequence in a document: either a sequence document itself
     * (index -1) or the sequence at an index of a sequence list document.
     */
    private static class DocumentSequenceKey {
        final PluginDocument document;
        final int index;

        private DocumentSequenceKey(PluginDocument document) {
            this.document = document;
            index = -1;
        }

        private DocumentSequenceKey(PluginDocument document, int index) {
            this.document = document;
            this.index = index;
        }

        /**
         * A key for an alignment row names the document and index it refers to. Rows in different
         * alignments that reference the same sequence therefore produce equal keys.
         */
        private DocumentSequenceKey(SequenceAlignmentDocument.ReferencedSequence referencedSequence) throws DocumentOperationException {
            this.document = referencedSequence.getReferencedDocument().getDocument();
            this.index = referencedSequence.getIndexInSequenceListDocument();

        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            //noinspection SimplifiableIfStatement
            if(o == null || getClass() != o.getClass()) {
                return false;
            }

            DocumentSequenceKey that = (DocumentSequenceKey) o;

            if(index != that.index) {
                return false;
            }
            // Documents are compared with equals, not identity. hashCode uses the same two fields,
            // which keeps keys usable in a HashMap.
            if(document != null ? !document.equals(that.document) : that.document != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = document != null ? document.hashCode() : 0;
            result = 31 * result + index;
            return result;
        }
    }

    /**
     * Add an occurrence of a sequence the map we're building up for the current operation
     * @param uniqueSequences The map we're building up for the current operation
     * @param key Identifies the sequence, see {@link DocumentSequenceKey}
     * @param docIndex The index of the document that contained the sequence
     */
    private static void addOccurrence(Map<DocumentSequenceKey, List<Integer>> uniqueSequences, DocumentSequenceKey key, int docIndex) {
        // Records the index of the input document for each occurrence. One alignment referencing a
        // sequence twice adds its index twice.
        List<Integer> occurrences = uniqueSequences.get(key);
        if(occurrences == null) {
            occurrences = new ArrayList<Integer>();
            uniqueSequences.put(key, occurrences);
        }
        occurrences.add(docIndex);
    }


    /**
     * Check for a list of documents for duplicate occurrences of the same sequence (that is the same actual sequence
     * in a document, not an identical one in another document) occurring across alignments or sequence list documents.
     * @param annDocs the list to validate
     * @throws DocumentOperationException if duplicates are found
     */
    public static void checkForDuplicateDocuments(List<AnnotatedPluginDocument> annDocs) throws DocumentOperationException {
        List<PluginDocument> docs = getDocuments(annDocs);
        checkForDuplicateSequences(docs, null);
    }

    private static List<PluginDocument> getDocuments(List<AnnotatedPluginDocument> annDocs) throws DocumentOperationException {
        List<PluginDocument> docs = new ArrayList<PluginDocument>();
        for(AnnotatedPluginDocument annDoc: annDocs) {
            docs.add(annDoc.getDocument());
        }
        return docs;
    }

    /**
     * Check for a list of documents for duplicate occurrences of the same sequence (that is the same actual sequence
     * in a document, not an identical one in another document) occurring across alignments or sequence list documents.
     * @param documents The list of input documents
     * @param alphabet The alphabet used to pick the sequences of sequence list documents; if null it is taken from the first alignment or sequence document
     * @throws DocumentOperationException if there are any duplicates
     */
    public static void checkForDuplicateSequences(List<? extends PluginDocument> documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        // A null alphabet is filled in from the first alignment or sequence met. Lists met before
        // that are read with null, which selects their amino acid sequences.
        Map<DocumentSequenceKey, List<Integer>> uniqueSequences = new HashMap<DocumentSequenceKey, List<Integer>>();
        for(int i = 0; i < documents.size(); i++) {
            PluginDocument doc = documents.get(i);
            if(doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
                if(alphabet == null) {
                    alphabet = SequenceUtilities.getAlphabet(alignment.getSequence(0));
                }
                for(SequenceAlignmentDocument.ReferencedSequence sequence : alignment.getReferencedSequences()) {
                    // Rows that reference nothing cannot clash with anything, so they are skipped.
                    if(sequence == null) continue;
                    addOccurrence(uniqueSequences, new DocumentSequenceKey(sequence), i);
                }
            }
            else if(doc instanceof SequenceListDocument){
                List<? extends SequenceDocument> sequencesForAlphabet = getSequencesForAlphabet(alphabet, (SequenceListDocument) doc);
                for(int j = 0; j < sequencesForAlphabet.size(); j++) {
                    // The index counts within the list returned for the alphabet.
                    // getSequenceForKey looks it up the same way.
                    addOccurrence(uniqueSequences, new DocumentSequenceKey(doc, j), i);
                }
            }else {
                assert(doc instanceof SequenceDocument);
                if(alphabet == null) {
                    alphabet = SequenceUtilities.getAlphabet((SequenceDocument)doc);
                }
                addOccurrence(uniqueSequences, new DocumentSequenceKey(doc), i);
            }
        }
        List<String> duplicateSequences = new ArrayList<String>();
        for(Map.Entry<DocumentSequenceKey, List<Integer>> entry : uniqueSequences.entrySet()) {
            List<Integer> occurrences = entry.getValue();
            DocumentSequenceKey sequenceDocument = entry.getKey();
            // Only sequences reached from more than one place are reported.
            if(occurrences.size() > 1) {
                int sequenceDocIndex = -1;
                SequenceDocument duplicateSeq = getSequenceForKey(sequenceDocument, alphabet);
                String desc = duplicateSeq.getName() + " appears ";
                // Remembers the last occurrence that is a sequence or list document and leaves it
                // out of the alignment names. Example: "X appears  in a sequence list and in the
                // alignment Al1 and in the alignment Al2."
                for(Integer docIndex : occurrences) {
                    if(documents.get(docIndex) instanceof SequenceDocument) {
                        sequenceDocIndex = docIndex;
                        desc += " as an individual sequence and ";
                    }else if(documents.get(docIndex) instanceof SequenceListDocument) {
                        sequenceDocIndex = docIndex;
                        desc += " in a sequence list and ";
                    }
                }
                desc += "in the alignment ";
                List<String> additionalDocs = new ArrayList<String>();
                for(Integer docIndex : occurrences) {
                    if(docIndex != sequenceDocIndex) {
                        additionalDocs.add(documents.get(docIndex).getName());
                    }
                }
                duplicateSequences.add(desc + StringUtilities.join(" and in the alignment ", additionalDocs) + ".");
            }
        }

        if(!duplicateSequences.isEmpty()) {
            // The message is HTML, with one list item per duplicated sequence.
            StringBuilder disallowedOperationMsg = new StringBuilder("<html>Cannot perform this operation on these documents. ");
            disallowedOperationMsg.append("All sequences must be unique.<ul>");
            for(String duplicateSequence : duplicateSequences) {
                disallowedOperationMsg.append("<li>").append(duplicateSequence).append("</li>");
            }
            disallowedOperationMsg.append("</ul>Before you can perform this operation you will need to remove the duplicate sequences.</html>");
            throw new DocumentOperationException(disallowedOperationMsg.toString());
        }
    }

    /**
     *
     * @param alphabet the alphabet deciding which sequences are returned
     * @param doc the sequence list
     * @return the nucleotide sequences if {@code alphabet} is NUCLEOTIDE, else the amino acid sequences
     */
    private static List<? extends SequenceDocument> getSequencesForAlphabet(SequenceDocument.Alphabet alphabet, SequenceListDocument doc) {
        // Null, or any alphabet other than NUCLEOTIDE, selects the amino acid sequences.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ?  doc.getNucleotideSequences() : doc.getAminoAcidSequences();
    }

    /**
     * Extracts the sequence document associated with a {@link SequenceAlignmentUtilities.DocumentSequenceKey}
     * @param key The key
     * @param alphabet The alphabet for the alignment
     * @return The sequence or null if the key has no index and its document is not a sequence document
     * @throws DocumentOperationException If there is an error retrieving referenced documents
     */
    private static SequenceDocument getSequenceForKey(DocumentSequenceKey key, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        PluginDocument doc = key.document;
        int index = key.index;
        // -1 marks a key for a whole document rather than an entry in a list.
        if(index == -1) {
            if(doc instanceof SequenceDocument) {
                return (SequenceDocument)doc;
            }
            return null;
        }
        // Any other index assumes the document is a sequence list, and the cast fails otherwise.
        return getSequencesForAlphabet(alphabet, (SequenceListDocument) doc).get(index);
    }

    /**
     * Alignments get their realigned name. Anything else is assumed to be a sequence list and gets
     * " alignment" appended.
     */
    public static String getAlignmentName(AnnotatedPluginDocument document) {
        String name = document.getName();
        if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return SequenceAlignmentDocument.getRealignedName(name);
        }
        assert(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass()));
        return name + " alignment";
    }
}
