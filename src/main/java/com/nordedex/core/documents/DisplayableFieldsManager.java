/*
 * Keeps, for each document class, the list of fields that can be displayed for documents of that
 * class, plus a lookup of every known field by its code. A single instance is built when the class
 * is initialised. Its constructor reads saved field lists from a hidden folder of the primary
 * local database, then registers the standard document fields by code. The public static methods
 * are synchronized and delegate to that instance. The first request for a class merges in the
 * fields the class declares and its default fields. Whenever adding fields changes a class's list,
 * the whole list is written back to the hidden folder by a task that runs later.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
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

public class DisplayableFieldsManager {
    /**
     * Created during class initialisation, so the database load in the constructor happens the
     * first time any static member of this class is used.
     */
    private static DisplayableFieldsManager instance = new DisplayableFieldsManager();

    /**
     * Merges the given fields into the class's list and saves the list if anything changed. It
     * returns a read-only view backed by the stored list, so the view also shows later additions
     * to it.
     */
    public static synchronized List<Field> addDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        instance.internalAddDisplayableFields(documentClass, fields);
        return getDisplayableFields(documentClass);
    }    

    /**
     * Fields that apply to all documents are stored under the private placeholder class below, so
     * they are saved, loaded and looked up like any other class's list.
     */
    public static synchronized void addGeneralDisplayableField(Field field) {
        addDisplayableFields(DummyGeneralPluginDocument.class, Collections.singletonList(field));
    }

    /**
     * Exists only to give general fields a class name to be stored under. Its no-arg constructor
     * lets the standard-field lookup create an instance of it like any other document class.
     */
    private static final class DummyGeneralPluginDocument extends AbstractPluginDocument {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String toHTML() {
            return null;
        }
    }


    /**
     * The first call for a class creates its list if needed and merges in its standard fields. The
     * returned view cannot be changed but reflects the stored list.
     */
    public static synchronized List<Field> getDisplayableFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.internalGetDisplayableFields(documentClass));
    }

    /**
     * Gives the fields the class itself declares followed by its default fields, computed once per
     * class and then cached.
     */
    public static synchronized List<Field> getStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.internalGetStandardDisplayableFields(documentClass));
    }

    /**
     * Returns null when no field with this code has been registered from a loaded list, an added
     * list or the standard field set.
     */
    public static synchronized Field getDisplayableField(String fieldCode) {
        return instance.internalGetField(fieldCode);
    }    

    /**
     * Loading runs first, then the standard fields are put into the code lookup, so at start-up a
     * standard definition replaces any loaded field with the same code.
     */
    private DisplayableFieldsManager() {
        loadFields();

        for(DocumentField documentField : DocumentField.ALL_STANDARD_FIELDS) {
            allFieldsByFieldCode.put(documentField.getCode(), new Field(documentField));
        }
    }

    private void internalAddDisplayableFields(Class<? extends PluginDocument> documentClass, List<Field> newFields) {
        // Works on a filtered copy, so the caller's list is left alone and any field named like
        // the modified-date field is dropped.
        newFields = discardBadDocumentFields(newFields);
        final String className = documentClass.getName();
        // Fetching the list first ensures the class's standard fields are merged in before the new
        // ones are compared against it.
        List<Field> fields = internalGetDisplayableFields(documentClass);
        // Saves only when at least one field was actually added. The code lookup is refreshed
        // either way, so each code then points at the caller's field object.
        if(addFields(newFields, fields)) {
            Logs.temp("saving displayable fields for "+className);
            saveFields(className);
        }
        addToAllFields(newFields);
    }

    /**
     * Adds, in place, each new field that the existing list does not already contain by equals,
     * and returns true if any was added. Example: existing [A with code x] and new [A2 with code
     * x], where A2 is not equal to A, removes A and appends A2 at the end of the list.
     */
    private boolean addFields(List<Field> newFields, List<Field> existingFields) {
        boolean changesMade = false;
        for(Field newField : newFields) {
            if(!existingFields.contains(newField)) {
                // It is possible there is an equivalent field in the database that has a different name
                // If so we favour the version from the newest than we remove the old.
                for(Field currentField : existingFields) {
                    // When a non-equal field has the same code, the first such entry is removed so
                    // the list does not hold two entries for that code. Breaking right after the
                    // removal stops the loop from continuing over a list it has just changed.
                    if(currentField.getCode().equals(newField.getCode())) {
                        existingFields.remove(currentField);
                        break;
                    }
                }
                existingFields.add(newField);
                changesMade = true;
            }
        }
        return changesMade;
    }

    /**
     * Returns the stored, mutable list for the class; callers outside this class only ever get
     * read-only views of it.
     */
    private List<Field> internalGetDisplayableFields(Class<? extends PluginDocument> documentClass) {
        final String className = documentClass.getName();
        List<Field> fields = allFieldsByClassName.get(className);
        // No list was loaded or created for this class yet, so an empty one is stored for it.
        if(fields == null) {
            fields = new ArrayList<Field>();
            allFieldsByClassName.put(className, fields);
            addToAllFields(fields);
        }
        // Standard fields are merged once per class per run, including into lists loaded from the
        // database, so fields a class now declares are added on top of its saved list. The result
        // of this merge is not saved.
        if(!initialisedClassNames.contains(className)) {
            initialisedClassNames.add(className);
            addFields(internalGetStandardDisplayableFields(documentClass), fields);
        }
        return fields;
    }

    private List<Field> internalGetStandardDisplayableFields(Class<? extends PluginDocument> documentClass) {
        final String className = documentClass.getName();
        List<Field> fields = allStandardFieldsByClassName.get(className);
        if(fields == null) {
            // Cached as an unmodifiable list so the shared copy cannot be altered through any list
            // handed out from it.
            fields = Collections.unmodifiableList(getStandardDisplayableFieldsForClass(documentClass));
            allStandardFieldsByClassName.put(className, fields);
        }
        return fields;
    }

    private static boolean discardBadDocumentField(Field field) {
        // Compares display names, ignoring case, with the modified-date field. Matching fields are
        // dropped from loaded lists, added lists and the fields a class declares, but not from
        // default fields.
        return field.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName());
    }

    private static List<Field> discardBadDocumentFields(List<Field> fields) {
        List<Field> fixedFields = new ArrayList<Field>();
        for (Field field : fields) {
            if(!discardBadDocumentField(field)) {
                fixedFields.add(field);
            }
        }
        return fixedFields;
    }

    private static List<Field> getStandardDisplayableFieldsForClass(Class<? extends PluginDocument> documentClass) {
        List<Field> standardFields = new ArrayList<Field>();
        try {
            // Requires a public no-arg constructor. Any exception here, including from the
            // constructor or from getDisplayableFields, is swallowed, and the class's own fields
            // are then simply left out.
            PluginDocument doc = documentClass.newInstance();
            List<DocumentField> docStdFields = doc.getDisplayableFields();
            if(docStdFields != null) {
                for (DocumentField documentField : docStdFields) {
                    Field f = new Field(documentField);
                    if(!discardBadDocumentField(f)) {
                        standardFields.add(f);
                    }
                }
            }
        } catch (Exception e) {
            // Will occur if there is no no-arg constructor
        }
        // Default fields for the class are appended after the class's own fields and are not
        // filtered by name.
        for (DocumentField documentField : DefaultDocumentFields.getStandardFields(documentClass)) {
            standardFields.add(new Field(documentField));
        }
        return standardFields;
    }

	private static WritableDatabaseService getDatabase() throws DatabaseServiceException {
        WritableDatabaseService database = CommonUtilities.getPrimaryLocalDatabaseService();
        if(database != null) {
            // Field lists live in a hidden folder keyed by REPOSITORY_KEY. A null result means
            // there is no primary local database, and callers then skip loading or saving.
            return database.getHiddenFolder(REPOSITORY_KEY, false);
        }
        return null;
    }

    private void saveFields(final String className) {
        // The element is built now, on the calling thread while the class lock is held, so the
        // later write stores the list as it was at this moment. It is stored under the class name,
        // which is the name loadFields reads it back by.
        final Element el = DocumentSerializer.fieldDefinitionsToElement(REPOSITORY_KEY, allFieldsByClassName.get(className));
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                try {
                    WritableDatabaseService database = getDatabase();
                    if(database != null) {
                        database.addHiddenElement(className, el, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    // A failed write is only reported; the in-memory list keeps the new fields for
                    // the rest of the run.
                    e.printStackTrace();
                    ErrorUtilities.displayExceptionMessage("Failed to save document field definitions", e);
                }
            }
        });
    }

    private void loadFields() {
        try {
			WritableDatabaseService database = getDatabase();
			if(database != null) {
				// Each hidden element is named by a document class name and holds that class's
				// field list.
				for(String className : database.getHiddenElementNames()) {
					Element element = database.getHiddenElement(className, ProgressListener.EMPTY);
					List<Field> fields = DocumentSerializer.fieldDefinitionsFromElement(element);
					fields = discardBadDocumentFields(fields);
					allFieldsByClassName.put(className, fields);
					addToAllFields(fields);
				}
			}
		} catch (DatabaseServiceException e) {
			// On failure, whatever lists were read before the error stay loaded and construction
			// continues.
			e.printStackTrace();
			ErrorUtilities.displayExceptionMessage("Failed to load document field definitions", e);
		}
    }

    private void addToAllFields(List<Field> fields) {
        for (Field field : fields) {
            allFieldsByFieldCode.put(field.getCode(), field);
        }
    }

    private Field internalGetField(String fieldCode) {
        return allFieldsByFieldCode.get(fieldCode);
    }

    /**
     * Maps a class name to its live field list. Lists loaded from the database may belong to
     * classes that are never requested in this run.
     */
    private Map<String, List<Field>> allFieldsByClassName = new HashMap<String, List<Field>>();
    private Map<String, List<Field>> allStandardFieldsByClassName = new HashMap<String, List<Field>>();

    /**
     * Maps each field code to the field object most recently registered for it, across all
     * classes.
     */
    private Map<String, Field> allFieldsByFieldCode = new HashMap<String, Field>();
    /**
     * Names of the classes whose standard fields have already been merged into their list.
     */
    private Set<String> initialisedClassNames = new HashSet<String>();

    private static final String REPOSITORY_KEY = "displayableFields";


    /**
     * Calling this forces class initialisation, which creates the instance and loads the saved
     * fields.
     */
    public static void initialize() {
        // Just need to ensure instance is loaded.
    }
}
