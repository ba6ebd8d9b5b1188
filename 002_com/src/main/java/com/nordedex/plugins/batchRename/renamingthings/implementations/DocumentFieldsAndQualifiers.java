/*
 * Gathers the document-level fields and qualifier names of a fixed list of documents and turns
 * them into name-template options and per-document value entries. The constructor merges
 * renameable and other fields into one list without duplicate codes and records the qualifier
 * names. The option and entry methods then walk those lists in the same order and encode keys with
 * the document scope marker, so each option key matches an entry key. Entry lookups accept only
 * documents from the constructor's list, and field entries for the most recently requested
 * document are cached.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.FieldUtils;

public class DocumentFieldsAndQualifiers {

    private List<AnnotatedPluginDocument> documents;
    private List<DocumentField> fields;
    private List<String> qualifierNames;

    /**
     * Holds the field entries of only the last document asked for; a request for any other
     * document replaces them.
     */
    private Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>> cachedEntries = null;

    private static final String DOCUMENT_SCOPE = "APD";

    public DocumentFieldsAndQualifiers(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The list is copied, so later changes to the caller's list do not change which documents
        // are accepted.
        this.documents = new ArrayList<AnnotatedPluginDocument>(documents);

        List<DocumentField> renameableFields = FieldUtils.getRenameableFields(documents);
        List<DocumentField> otherFields = FieldUtils.getOtherFields(documents);

        this.fields = new ArrayList<DocumentField>();

        // Renameable fields are walked first, so when both lists hold the same code, the
        // renameable field is kept. Later duplicates are dropped by comparing codes in a linear
        // scan.
        for (DocumentField field : new ListFromCombinationOfLists<DocumentField>(new List[]{renameableFields, otherFields})) {
            boolean duplicateFound = false;
            for (DocumentField existingField : fields) {
                if (field.getCode().equals(existingField.getCode())) {
                    duplicateFound = true;
                    break;
                }
            }
            if (!duplicateFound) {
                fields.add(field);
            }
        }
        qualifierNames = FieldUtils.getQualifierNames(documents);
    }

    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        for (DocumentField field : fields) {
            // Uses the same encoding as getFieldEntries, so an option's key matches its value
            // entry.
            String key = FieldUtils.encodeName(field.getCode(), false, DOCUMENT_SCOPE);
            options.add(new OptionWithAssociatedValue<String>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), key));
        }

        return options;
    }

    public List<OptionWithAssociatedValue<String>> getQualifierOptions() {
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        for (String name : qualifierNames) {
            String key = FieldUtils.encodeName(name, true, DOCUMENT_SCOPE);
            options.add(new OptionWithAssociatedValue<String>("qualifierOption" + name, name, "", key));
        }
        return options;
    }

    public List<Map.Entry<String, String>> getFieldEntries(AnnotatedPluginDocument document) {
        // An unknown document fails with IllegalArgumentException before any field is read.
        if (!documents.contains(document)) {
            throw new IllegalArgumentException("Document " + document + " wasn't in list!");
        }

        List<Map.Entry<String, String>> entries;
        // The cache hit test compares references, not equals. A hit returns the same list instance
        // as before, with values as they were first read.
        if (cachedEntries == null || cachedEntries.getKey() != document) {
            entries = new ArrayList<Map.Entry<String, String>>();
            for (DocumentField field : fields) {
                // Null field values become empty strings, so field entries never carry null
                // values.
                Object value = document.getFieldValue(field.getCode());
                entries.add(new AbstractMap.SimpleEntry<String, String>(
                        FieldUtils.encodeName(field.getCode(), false, DOCUMENT_SCOPE), value == null ? "" : value.toString()
                ));
            }
            cachedEntries = new Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>>(document, entries);
        } else {
            entries = cachedEntries.getValue();
        }
        return entries;
    }

    public List<Map.Entry<String, String>> getQualifierEntries(AnnotatedPluginDocument document) throws DocumentOperationException {
        if (!documents.contains(document)) {
            throw new IllegalArgumentException("Document " + document + " wasn't in list!");
        }
        // Unlike field entries, these are rebuilt on each call, and values are passed through from
        // FieldUtils unchanged.
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
        for (String name : qualifierNames) {
            String value = FieldUtils.getQualifierValue(document, name);
            entries.add(new AbstractMap.SimpleEntry<String, String>(
                    FieldUtils.encodeName(name, true, DOCUMENT_SCOPE), value

            ));
        }
        return entries;
    }


}
