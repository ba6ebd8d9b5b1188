/*
 * Collects every sequence in the input documents, whether a standalone sequence, a member of a
 * sequence list or a row of an alignment, into groups keyed by name, then renames all but one
 * member of each shared name. The constructor does all the grouping. It records which names repeat
 * and whether a group holds more than one entry that cannot be renamed, and the query methods read
 * that state. renameDuplicates then walks the groups in first-seen order, rewrites names in place
 * through the alignment, the document or the sequence, and saves each touched document once.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups the sequences of the input documents by name and renames sequences whose names are duplicated.
 */
class DuplicateNameResolver {
    /**
     * Chooses which sequences a list document yields and the form in which an alignment row's
     * referenced sequence is fetched for comparison.
     */
    private final SequenceDocument.Alphabet alphabet;

    /**
     * One occurrence of a sequence: the sequence, the document holding it, its row or list
     * position (-1 for a standalone sequence) and, for alignment rows only, the sequence the row
     * refers to (otherwise null).
     */
    private static class DocumentEntry {
        private final SequenceDocument sequence;
        private final AnnotatedPluginDocument pluginDocument;
        private final int index;
        private final SequenceAlignmentDocument.ReferencedSequence referencedSequence;

        DocumentEntry(SequenceDocument sequence, AnnotatedPluginDocument pluginDocument, int index, SequenceAlignmentDocument.ReferencedSequence referencedSequence) {
            this.sequence = sequence;
            this.pluginDocument = pluginDocument;
            this.index = index;
            this.referencedSequence = referencedSequence;
        }
    }
    /**
     * Insertion-ordered so renaming handles names in the order they were first met; every list
     * stored here has at least one entry when built.
     */
    private final Map<String, List<DocumentEntry>> entriesByName = new LinkedHashMap<String, List<DocumentEntry>>();
    /**
     * Names whose group has grown past one entry; each is removed once renameDuplicates has
     * handled it.
     */
    private final Set<String> duplicateNames = new HashSet<String>();

    private boolean foundConflict = false;

    /**
     * Assumes every document is a sequence, a sequence list or an alignment. Only entries coming
     * from lists and alignments feed foundConflict; for a standalone sequence the clash result of
     * addDocument is not kept.
     */
    DuplicateNameResolver(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        for(AnnotatedPluginDocument pluginDocument : documents) {
            PluginDocument document = pluginDocument.getDocument();
            if(DocumentType.isSequence(document)) {
                addDocument((SequenceDocument)document, pluginDocument, -1);
            } else {
                List<? extends SequenceDocument> sequences;
                if(DocumentType.isSequenceList(document)) {
                    sequences = getSequenceList((SequenceListDocument) document, alphabet);
                } else {
                    assert(DocumentType.isAlignment(document));
                    sequences = ((SequenceAlignmentDocument)document).getSequences();
                }
                for(int i = 0; i < sequences.size(); ++i) {
                    foundConflict |= addDocument(sequences.get(i), pluginDocument, i);
                }
            }
        }
    }

    /**
     * Any alphabet other than NUCLEOTIDE takes the amino-acid sequences.
     */
    private static List<? extends SequenceDocument> getSequenceList(SequenceListDocument sequenceList, SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
    }

    /**
     * An entry that conflicts with one already under its name is dropped and false returned, so
     * the same underlying sequence is not grouped twice. Otherwise the entry is appended and the
     * name is marked duplicate once a second entry arrives. True is returned only when the group
     * then holds two or more entries that are neither Renamable nor in a name-settable alignment.
     */
    private boolean addDocument(SequenceDocument document, AnnotatedPluginDocument pluginDocument, int index) throws DocumentOperationException {
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = getReferencedSequence(pluginDocument, index);
        DocumentEntry documentEntry = new DocumentEntry(document, pluginDocument, index, referencedSequence);
        String name = document.getName();
        if(entriesByName.containsKey(name)) {
            List<DocumentEntry> list = entriesByName.get(name);
            for (DocumentEntry entry : list) {
                if(conflicts(documentEntry, entry)) {
                    return false;
                }
            }

            list.add(documentEntry);
            duplicateNames.add(name);
            return hasFixedClash(list);
        }
        List<DocumentEntry> list = new ArrayList<DocumentEntry>();
        list.add(documentEntry);
        entriesByName.put(name, list);
        return false;
    }

    // true if both entries refer to the same underlying sequence
    private boolean conflicts(DocumentEntry newEntry, DocumentEntry oldEntry) throws DocumentOperationException {
        // Holds when the new entry's reference equals the old one's, or when either side's
        // reference, resolved in the alphabet, equals the other side's sequence; two entries with
        // no references never conflict.
        return newEntry.referencedSequence != null && (newEntry.referencedSequence.equals(oldEntry.referencedSequence) || sameSequence(newEntry, oldEntry)) || oldEntry.referencedSequence != null && sameSequence(oldEntry, newEntry);
    }

    private boolean sameSequence(DocumentEntry newEntry, DocumentEntry oldEntry) throws DocumentOperationException {
        return newEntry.referencedSequence.getSequenceDocument(alphabet).equals(oldEntry.sequence);
    }

    private static SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(AnnotatedPluginDocument pluginDocument, int index) throws DocumentOperationException {
        return DocumentType.isAlignment(pluginDocument) ? ((SequenceAlignmentDocument) pluginDocument.getDocument()).getReferencedSequence(index) : null;
    }

    /**
     * True once at least two entries in the group cannot be renamed, since only one of them could
     * keep the shared name.
     */
    private static boolean hasFixedClash(List<DocumentEntry> list) throws DocumentOperationException {
        return countFixed(list) > 1;
    }

    private static int countFixed(List<DocumentEntry> list) throws DocumentOperationException {
        int count = 0;
        for (DocumentEntry documentEntry : list) {
            if(!canRename(documentEntry)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * An entry can be renamed if its alignment allows setting row names or its sequence is
     * Renamable.
     */
    private static boolean canRename(DocumentEntry documentEntry) throws DocumentOperationException {
        return canSetNamesInAlignment(documentEntry) || (documentEntry.sequence instanceof Renamable);
    }

    private static boolean canSetNamesInAlignment(DocumentEntry documentEntry) throws DocumentOperationException {
        return DocumentType.isAlignment(documentEntry.pluginDocument) && ((SequenceAlignmentDocument)documentEntry.pluginDocument.getDocument()).canSetSequenceNames();
    }

    boolean hasDuplicateNames() {
        return !duplicateNames.isEmpty();
    }

    Collection<String> getDuplicateNames() {
        return duplicateNames;
    }

    boolean hasConflicts() {
        return foundConflict;
    }

    void renameDuplicates() throws DocumentOperationException {
        Set<AnnotatedPluginDocument> documentsToSave = new HashSet<AnnotatedPluginDocument>();
        // Iterates a copy of the keys because newly generated names are put into the map inside
        // the loop.
        for(String name : new ArrayList<String>(entriesByName.keySet())) {
            // The counter runs across the whole group, so successive renames of "seq" try "seq 2",
            // "seq 3" and so on, skipping any name already in the map.
            int nameSuffix = 2;
            List<DocumentEntry> list = entriesByName.get(name);
            int numFixed = countFixed(list);
            DocumentEntry entryToKeepOriginalName = null;
            for(int i = 0; i < list.size(); ++i) {
                DocumentEntry documentEntry = list.get(i);
                // With exactly one fixed entry, every renamable entry is renamed and the fixed one
                // keeps the name. With none, the first entry keeps it and the rest are renamed:
                // for example, a group A, B, C, all renamable, gives A "seq", B "seq 2", C "seq
                // 3". With two or more fixed entries, the first entry keeps the name along with
                // every fixed one.
                boolean shouldRename = canRename(documentEntry) && (numFixed == 1 || i != 0);
                if(shouldRename) {
                    String newName;
                    do {
                        newName = documentEntry.sequence.getName() + " " + (nameSuffix++);
                    } while(entriesByName.containsKey(newName));
                    // Rows of a name-settable alignment are renamed by index and a standalone
                    // sequence through its document. Anything else must be a Renamable sequence,
                    // as canRename established.
                    if(canSetNamesInAlignment(documentEntry)) {
                        ((SequenceAlignmentDocument) documentEntry.pluginDocument.getDocument()).setSequenceName(documentEntry.index, newName, true);
                    } else if(DocumentType.isSequence(documentEntry.pluginDocument)) {
                        documentEntry.pluginDocument.setName(newName);
                    } else {
                        ((Renamable) documentEntry.sequence).setName(newName);
                    }
                    // Registers the new name so later candidates in this or other groups skip it.
                    entriesByName.put(newName, Collections.singletonList(documentEntry));
                    documentsToSave.add(documentEntry.pluginDocument);
                } else {
                    entryToKeepOriginalName = documentEntry;
                }
                // The loop reads the local list fetched before it, so replacing the map value here
                // does not disturb iteration; the name ends up mapped to the entry most recently
                // kept under it.
                entriesByName.put(name, Collections.singletonList(entryToKeepOriginalName));
            }
            duplicateNames.remove(name);
        }

        // Each touched document is saved once, after all renames, because a set collects them even
        // when several of its rows changed.
        for (AnnotatedPluginDocument pluginDocument : documentsToSave) {
            pluginDocument.save();
        }
    }

}
