/*
 * Groups the sequences of the selected documents by sequence name, records which names occur more
 * than once, and can rename the owning documents so that each name is unique. The constructor
 * fills the map through addDocument. hasDuplicates, getDuplicateNames, hasListDuplicates and
 * getDocumentsNamed then report on what was found. renameDuplicates rewrites the colliding names
 * and saves the changed documents, clearing the duplicate set as it goes.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DocumentNameDeduplicator {
    /**
     * Keys are sequence names; each list holds the owning annotated documents in the order met,
     * one entry per sequence, so a list document with several same-named sequences appears several
     * times.
     */
    private final Map<String, List<AnnotatedPluginDocument>> documentsByName = new HashMap<String, List<AnnotatedPluginDocument>>();
    private final Set<String> duplicateNames = new HashSet<String>();
    /**
     * Set only when a sequence taken out of a list document collides with a name seen earlier;
     * collisions between plain sequence documents leave it false.
     */
    private boolean listDuplicates = false;

    DocumentNameDeduplicator(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument document = annotatedDocument.getDocument();
            if (document instanceof SequenceDocument) {
                addDocument((SequenceDocument)document, annotatedDocument);
            } else {
                // Any document that is not a single sequence is cast to a sequence list, and only
                // the sequences selectSequences returns for the given alphabet are registered.
                for (SequenceDocument sequence : TreeBuildingUtilities.selectSequences((SequenceListDocument)document, alphabet)) {
                    if(addDocument(sequence, annotatedDocument)) {
                        listDuplicates = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true when the name was already present; the first holder of a name is never marked,
     * e.g. names A, A, B give duplicateNames {A} with a list of two documents for A.
     */
    private boolean addDocument(SequenceDocument document, AnnotatedPluginDocument annotatedDocument) {
        String name = document.getName();
        if (documentsByName.containsKey(name)) {
            documentsByName.get(name).add(annotatedDocument);
            duplicateNames.add(name);
            return true;
        } else {
            List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
            list.add(annotatedDocument);
            documentsByName.put(name, list);
            return false;
        }
    }

    boolean hasDuplicates() {
        return !duplicateNames.isEmpty();
    }

    /**
     * Returns the live set, so callers see the names that renameDuplicates removes.
     */
    Collection<String> getDuplicateNames() {
        return duplicateNames;
    }

    boolean hasListDuplicates() {
        return listDuplicates;
    }

    List<AnnotatedPluginDocument> getDocumentsNamed(String name) {
        return documentsByName.get(name);
    }

    void renameDuplicates() {
        List<AnnotatedPluginDocument> docsToSave = new ArrayList<AnnotatedPluginDocument>();
        // Iterates over a copy because the loop body removes each name from duplicateNames.
        for (String duplicateName : new ArrayList<String>(duplicateNames)) {
            // The counter is shared by all documents in one name group and skips any candidate
            // already in the map, e.g. two documents named X become "X 1" and "X 2", but if "X 1"
            // is already a key they become "X 2" and "X 3".
            int docNumber = 1;
            for (AnnotatedPluginDocument unsavedDocument : getDocumentsNamed(duplicateName)) {
                String newName;
                do {
                    newName = unsavedDocument.getName() + " " + docNumber++;
                } while (documentsByName.containsKey(newName));

                unsavedDocument.setName(newName);
                // Registering each new name at once makes later candidates in this and the
                // following groups avoid it.
                documentsByName.put(newName, Collections.singletonList(unsavedDocument));
                docsToSave.add(unsavedDocument);
            }
            documentsByName.remove(duplicateName);
            duplicateNames.remove(duplicateName);
        }
        // Saving happens only after every group has been renamed.
        for (AnnotatedPluginDocument unsavedDocument : docsToSave) {
            unsavedDocument.save();
        }
    }
}
