package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * List of all the per document displayable document fields
 */
public class DisplayableFieldsManager {

    /**
     * Created when the class loads, and the constructor reads the database then; initialize()
     * exists to trigger this early. The maps below are plain HashMaps, so every access goes
     * through the synchronized static methods.
     */
    private static DisplayableFieldsManager instance = new DisplayableFieldsManager();

    /**
     * Stores the additional document fields for the specified document.
     * These may also be stored to the database.
     *
     * @param documentClass the class for the document the fields are for
     * @param fields The fields to add
     * @return a list of all the fields with duplicates removed
     */
    public static synchronized List<Field> addDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        // Returns the whole stored list for the class, not just the fields passed in. A field with
        // the same code as an existing one replaces it.
        instance.internalAddDisplayableFields(documentClass, fields);
        return getDisplayableFields(documentClass);
    }

    /**
     * Looks up the additional document fields for the specified document.
     *
     * @param documentClass the class for the document the fields are for
     * @return the list of fields for this document class
     */
    public static synchronized List<Field> getDisplayableFields(Class<? extends PluginDocument> documentClass) {
        // This is a read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(instance.internalGetDisplayableFields(documentClass));
    }

    /**
     * Looks up the standard document fields for the specified document.
     *
     * @param documentClass the class for the document the fields are for
     * @return the list of standard fields for this document class
     */
    public static synchronized List<Field> getStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.internalGetStandardDisplayableFields(documentClass));
    }

    /**
     * Looks up the additional document field based on the code.
     *
     * @param code the code the field is for
     * @return the field if it has been recorded or null if it cannot be found
     */
    public static synchronized Field getDisplayableField(String code) {
        return instance.internalGetField(code);
    }

    //maps from class name to list of related document fields
    private Map<String, List<Field>> allFieldsByClassName = new HashMap<String, List<Field>>();
    private Map<String, List<Field>> allStandardFieldsByClassName = new HashMap<String, List<Field>>();
    /**
     * One index across all classes; a later field with the same code overwrites an earlier one.
     */
    private Map<String, Field> allFieldsByFieldCode = new HashMap<String, Field>();
    /**
     * Standard fields are merged into a class's list once per run, after the persisted fields have
     * been loaded.
     */
    private Set<String> initialisedClassNames = new HashSet<String>();
    private static final String REPOSITORY_KEY = "displayableFields";
    private DisplayableFieldsManager() {
        loadFields();
    }

    private void internalAddDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        // Modified-date fields are dropped before merging, so they are never saved.
        fields = discardBadDocumentFields(fields);
        String className = documentClass.getName();
        // The database is written only when the merge changed the list; the code index is updated
        // either way.
        if(addFields(fields, internalGetDisplayableFields(documentClass))) {
            // new fields were added, so update the database
            Logs.temp("saving displayable fields for " + className);
            saveFields(className);
        }
        addToAllFields(fields);
    }

    /**
     * Returns true if anything changed. A replaced field is removed and then appended, so it moves
     * to the end of the list.
     */
    private boolean addFields(List<Field> fieldsToAdd, List<Field> toAddTo) {
        boolean changed = false;
        for (Field newField : fieldsToAdd) {
            if(!toAddTo.contains(newField)) {
                // replace any existing field with the same code
                for (Field existing : toAddTo) {
                    if (existing.getCode().equals(newField.getCode())) {
                        // Removing and then breaking at once stops the loop from iterating over
                        // the list it has just changed.
                        toAddTo.remove(existing);
                        break;
                    }
                }
                toAddTo.add(newField);
                changed = true;
            }
        }
        return changed;
    }

    private List<Field> internalGetDisplayableFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> fields = allFieldsByClassName.get(className);
        if(fields == null) {
            fields = new ArrayList<Field>();
            allFieldsByClassName.put(className, fields);
            //the database has no recorded fields for this document type
            addToAllFields(fields);
        }
        if(!initialisedClassNames.contains(className)) {
            initialisedClassNames.add(className);
            //add any standard fields which are not in the persisted fields to the set of
            // fields for this document class
            addFields(internalGetStandardDisplayableFields(documentClass), fields);

        }
        return fields;
    }

    private List<Field> internalGetStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        String key = documentClass.getName();
        List<Field> fields = allStandardFieldsByClassName.get(key);
        if(fields == null) {
            fields = Collections.unmodifiableList(getStandardDisplayableFieldsForClass(documentClass));
            allStandardFieldsByClassName.put(key, fields);
        }
        return fields;
    }

    /**
     * Returns true if the specified document field should not be included in the Table in the GUI
     *
     * @param field The field in question
     * @return <code>true</code> if we shouldn't use this bad field.
     */
    private static boolean discardBadDocumentField(Field field) {
        // Matching is by name, ignoring case, not by code.
        return field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName());
    }

    private static List<Field> discardBadDocumentFields(List<Field> fields) {
        List<Field> goodFields = new ArrayList<Field>();
        for(Field f : fields) {
            if(!discardBadDocumentField(f)) {
                goodFields.add(f);
            }
        }
        return goodFields;
    }
    private static List<Field> getStandardDisplayableFieldsForClass(Class<? extends PluginDocument> documentClass) {
        List<Field> fields = new ArrayList<Field>();
        try {
            // This needs a no-arg constructor. Any exception means the class contributes no fields
            // of its own, but the standard fields below are still added.
            List<DocumentField> listedFields = documentClass.newInstance().getDisplayableFields();
            if (listedFields != null) {
                for (DocumentField field : listedFields) {
                    Field toAdd = new Field(field);
                    if(discardBadDocumentField(toAdd)) {
                        continue;
                    }
                    fields.add(toAdd);
                }
            }
        } catch (Exception e) {
            // a class that can't be instantiated contributes no fields of its own
        }
        for(DocumentField documentField : DefaultDocumentFields.getStandardFields(documentClass)) {
            fields.add(new Field(documentField));
        }
        return fields;
    }

    private static WritableDatabaseService getDatabase() throws DatabaseServiceException {
        WritableDatabaseService database = PrivateApiUtilities.getPrimaryLocalDatabaseService();
        if(database != null) {
            return database.getHiddenFolder(REPOSITORY_KEY, false);
        }
        else {
            return null;
        }
    }

    private void saveFields(final String className) {
        // The element is built now, while the lock is held, so the deferred write stores the list
        // as it was at this call. The element name is the class name, which loadFields reads back
        // as the map key.
        final Element element = DocumentSerializer.fieldDefinitionsToElement("displayableFields", allFieldsByClassName.get(className));
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                try {
                    WritableDatabaseService database = getDatabase();
                    if(database != null) {
                        database.addHiddenElement(className, element, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                    ErrorUtilities.displayExceptionMessage("Failed to save document field definitions", e);
                }
            }
        });
    }

    /**
     * Called from the constructor. If there is no database or loading fails, the maps stay empty,
     * apart from whatever was loaded before the failure.
     */
    private void loadFields() {
        try {
            WritableDatabaseService database = getDatabase();
            if(database == null) {
                return;
            }
            for(String name : database.getHiddenElementNames()) {
                List<Field> fields = discardBadDocumentFields(DocumentSerializer.fieldDefinitionsFromElement(database.getHiddenElement(name, ProgressListener.EMPTY)));
                allFieldsByClassName.put(name, fields);
                addToAllFields(fields);
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to load document field definitions", e);
        }
    }

    private void addToAllFields(List<Field> fields) {
        for(Field field : fields) {
            allFieldsByFieldCode.put(field.getCode(), field);
        }
    }

    private Field internalGetField(String fieldCode) {
        return allFieldsByFieldCode.get(fieldCode);
    }

    /**
     * A no-op static method called to force this class to be initialized.
     */
    public static void initialize() {
    }
}
