/*
 * Gathers the pending changes for one document update: new file parts keyed by part name, extra
 * string metadata, strong relationship pairs, an optional XML string and field values, where a
 * null value marks a field for deletion. Callers fill it through the add and delete methods and
 * read it back through getters, several of which return read-only views.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.nucleus.rest.model.DocumentPart;
import com.nordedex.nucleus.rest.model.RelationshipPair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class DocumentUpdate {
    private final List<RelationshipPair> relationships = new ArrayList<>();
    private final Map<String, String> additionalMetadata = new HashMap<>();
    /**
     * Keeps parts in insertion order; adding the same part name again replaces the earlier file
     * but keeps its original position.
     */
    private final Map<String, File> newPartNamesAndValues = new LinkedHashMap<>();
    private final List<DocumentPart> documentPartsToKeep;
    /**
     * A later addField for a key overrides an earlier deletion of it, and the reverse.
     */
    private final Map<String, Object> allFields = new HashMap<>();
    private String apdXmlToUpdate = null;

    DocumentUpdate(List<DocumentPart> documentPartsToKeep) {
        // The read-only view still reflects later changes made to the caller's list.
        this.documentPartsToKeep = Collections.unmodifiableList(documentPartsToKeep);
    }

    void addBlob(String partName, File file) {
        newPartNamesAndValues.put(partName, file);
    }

    Map<String, File> getNewPartNamesAndValues() {
        return Collections.unmodifiableMap(newPartNamesAndValues);
    }

    String getApdXmlToUpdate() {
        return apdXmlToUpdate;
    }

    void setApdXmlToUpdate(String apdXmlToUpdate) {
        this.apdXmlToUpdate = apdXmlToUpdate;
    }

    void addAdditionalMetadata(Map<String, String> metadata) {
        additionalMetadata.putAll(metadata);
    }

    Map<String, String> getAdditionalMetadata() {
        return Collections.unmodifiableMap(additionalMetadata);
    }

    void addStrongRelationship(RelationshipPair relationship) {
        this.relationships.add(relationship);
    }

    public List<RelationshipPair> getStrongRelationships() {
        return relationships;
    }

    public List<DocumentPart> getDocumentPartsToKeep() {
        return documentPartsToKeep;
    }

    public void addField(String fieldKey, Object fieldValue) {
        allFields.put(fieldKey, fieldValue);
    }

    public void deleteFields(HashSet<String> fieldsToDelete) {
        for (String fieldToDelete : fieldsToDelete) {
            // Stores null instead of removing the key so it is still reported by getAllFieldKeys
            // and getNullFieldKeys.
            allFields.put(fieldToDelete, null);
        }
    }

    public Set<String> getAllFieldKeys() {
        return allFields.keySet();
    }

    public Map<String, Object> getNotNullFields() {
        // The null filter must come before toMap, which throws on null values.
        return allFields.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public List<String> getNullFieldKeys() {
        return allFields.entrySet().stream()
                .filter(entry -> entry.getValue() == null)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
