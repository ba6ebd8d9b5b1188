/*
 * Caches annotation definitions in memory, keyed by their code, and backs them with config entries
 * under "annotationDefinitions" in the default local repository. The definitions are loaded lazily
 * on first use by any public method. A second map remembers each code's config key so that updates
 * rewrite the same entry. Deletion is soft: definitions are flagged deleted and saved, not
 * removed.
 */
package com.nordedex.core.annotations;

import com.nordedex.core.documents.DocumentDefinition;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 *  This is essentially a mini 'local database' for storing annotation definitions.
 */
public class AnnotationStorage {
    private static HashMap definitions = new HashMap();
    /**
     * Maps each definition code to the config key its XML is stored under.
     */
    private static HashMap definitionFileNames = new HashMap();
    private static boolean initialised = false;
    private static Repository repository;

    private AnnotationStorage() {
        //this class cannot be instantiated
        throw new RuntimeException("Should not create an instance of AnnotationStorage.");
    }

    private static void loadDefinitions() {
        if (!initialised) {
            // The flag is set before loading, so a failed load is not retried until `reset` is
            // called.
            initialised = true;
            repository = LocalRepository.getDefaultRepository();
            String[] fileNames = new String[0];
            try {
                fileNames = repository.getOptionValues("annotationDefinitions");
            } catch (RepositoryException e) {
                ErrorUtilities.displayExceptionMessage("Failed to load annotation definitions", e);
            }

            for (String fileName : fileNames) {
                try {
                    Element config = repository.getConfigElement("annotationDefinitions", fileName);
                    DocumentDefinition definition = DocumentSerializer.convertToDocumentDefinitionFromXML(config);
                    // With assertions off, a duplicate code falls through and the later file
                    // replaces the earlier one in both maps.
                    if (definitions.containsKey(definition.getCode())) {
                        assert false : "Duplicate note types exists in your database. Remove these " +
                                "duplicates or delete all note types from file system (" + definition.getCode() + ").";
                    }
                    definitions.put(definition.getCode(), definition);
                    definitionFileNames.put(definition.getCode(), fileName);
                } catch (RepositoryException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to load annotation definition", e);
                }
            }
        }
    }

    public static void reset() {
        definitions.clear();
        definitionFileNames.clear();
        initialised = false;
        loadDefinitions();
    }

    public synchronized static void addDefinitionFromXML(Element e) {
        addDefinition(DocumentSerializer.convertToDocumentDefinitionFromXML(e));
    }

    public synchronized static void addDefinition(DocumentDefinition definition) {
        loadDefinitions();
        // A definition whose code is already known is silently ignored; `updateDefinition` is the
        // way to change it.
        if (definitions.keySet().contains(definition.getCode())) {
            return;
        }
        Element config = definition.convertToXML();
        try {
            // The definition is only cached once the repository has accepted it and returned its
            // key.
            String key = repository.resolveConfigValue("annotationDefinitions", config);
            definitions.put(definition.getCode(), definition);
            definitionFileNames.put(definition.getCode(), key);
        } catch (RepositoryException e) {
            Logs.logWarning("failed to save new annotation definition");
        }
    }

    public synchronized static DocumentDefinition getDefinition(String code) {
        loadDefinitions();
        return (DocumentDefinition)definitions.get(code);
    }

    public synchronized static void updateDefinition(String code, DocumentDefinition definition) {
        loadDefinitions();
        try {
            Element config = definition.convertToXML();
            repository.storeConfigElement("annotationDefinitions", (String)definitionFileNames.get(code), config);
            DocumentDefinition alreadyInMemory = (DocumentDefinition)definitions.get(code);
            // Copying into the cached instance keeps references that callers already hold up to
            // date, instead of swapping in a new object.
            if (alreadyInMemory != null && alreadyInMemory != definition) {
                alreadyInMemory.copyFrom(definition);
            } else {
                definitions.put(code, definition);
            }

        } catch (RepositoryException e) {
            Logs.logWarning("failed to update annotation definition");
        }
    }

    public synchronized static void deleteDefinition(String code) {
        loadDefinitions();
        // The definition stays in the map, so `getDefinition` still returns it and
        // `makeUniqueCode` still treats its code as taken.
        DocumentDefinition toDelete = (DocumentDefinition)definitions.get(code);
        toDelete.setDeleted(true);
        updateDefinition(code, toDelete);
    }

    /**
     * Returns a new list of non-deleted definitions, in the hash map's order.
     */
    public synchronized static List getDefinitions() {
        loadDefinitions();
        List toReturn = new ArrayList();
        Iterator iterator = definitions.keySet().iterator();
        while (iterator.hasNext()) {
            String code = (String) iterator.next();
            DocumentDefinition definition = (DocumentDefinition)definitions.get(code);
            if (!definition.isDeleted()) {
                toReturn.add(definitions.get(code));
            }
        }
        return toReturn;
    }

    /**
     * Appends 1, 2, … until the code is free. For example, if "Note" and "Note1" are taken,
     * "Note2" is returned. It checks the current cache without loading it first.
     */
    public synchronized static String makeUniqueCode(String code) {
        int i=1;
        String codeAttempt = code;
        while (definitions.keySet().contains(codeAttempt)) {
            codeAttempt = code + i;
            i++;
        }
        return codeAttempt;
    }
}
