/*
 * Keeps, per plugin document class name, the list of fields shown for that class, plus a lookup of
 * fields by code. One instance is built when the class initializes: it reads saved lists from a
 * hidden local-database folder and then indexes the standard fields by code. The first time a
 * class is requested in a session, defaults from a fresh instance and from FieldIntrospector are
 * merged into its list. Registering fields merges them in and, if the list changed, writes it back
 * in the background. Every public entry point except ensureLoaded is static synchronized, so they
 * run one at a time on the class.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.privateapi.LocalDatabaseAccess;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.utilities.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.Logging;

public class DisplayableFieldRegistry {
    /**
     * Document class used only as the key under which registerField groups fields that belong to
     * no particular document class; its methods only satisfy the abstract type.
     */
    private static final class DummyGeneralPluginDocument extends AbstractPluginDocument {
        public String getName() {
            return null;
        }

        public String getDescription() {
            return null;
        }

        public String toHTML() {
            return null;
        }

    }

    /**
     * Created eagerly, so the first use of the class runs the constructor and its database read.
     */
    private static DisplayableFieldRegistry instance = new DisplayableFieldRegistry();

    /**
     * Merges the given fields, except the modified date field, into the set of fields for the given class and returns
     * the resulting set.
     */
    public static synchronized List<Field> registerFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        instance.storeFields(documentClass, fields);
        return getFields(documentClass);
    }
    /**
     * Goes through registerFields, so the field is merged, saved if it changed the list and cached
     * by code like any class-specific field.
     */
    public static synchronized void registerField(Field field) {
        registerFields(DummyGeneralPluginDocument.class, Collections.singletonList(field));
    }

    /**
     * The result is a read-only view of the live per-class list, so later registrations show
     * through it.
     */
    public static synchronized List<Field> getFields(Class<? extends PluginDocument> documentClass) {
        return Collections.unmodifiableList(instance.getFieldsForClass(documentClass));
    }
    public static synchronized Field getField(String code) {
        return instance.getFieldByCode(code);
    }

    /**
     * Per class name, the mutable list that registrations and defaults are merged into and that
     * saveFields serializes; keying by name lets lists read from storage match classes seen later.
     */
    private Map<String, List<Field>> savedFieldsByClass = new HashMap<String, List<Field>>();
    /**
     * Read-only default lists, cached so each class is instantiated and introspected at most once.
     */
    private Map<String, List<Field>> defaultFieldsByClass = new HashMap<String, List<Field>>();
    private Map<String, Field> fieldsByCode = new HashMap<String, Field>();
    /**
     * Classes whose defaults were merged this session; lists loaded from storage are not in it, so
     * they still get defaults on first request.
     */
    private Set<String> loadedClassNames = new HashSet<String>();

    private DisplayableFieldRegistry() {
        loadSavedFields();

        // Saved fields were cached first, so a standard field replaces a saved one with the same
        // code in the code lookup.
        for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
            fieldsByCode.put(field.getCode(), new Field(field));
        }
    }

    private void storeFields(Class<? extends PluginDocument> documentClass, List<Field> fields) {
        fields = withoutModifiedDateField(fields);
        String className = documentClass.getName();

        // getFieldsForClass runs first, so the class's defaults are already merged before the new
        // fields are compared against its list.
        boolean changed = mergeFields(fields, getFieldsForClass(documentClass));

        if (changed) {
            Logging.info("saving displayable fields for " + className);
            saveFields(className);
        }

        // Only the incoming fields go into the code lookup; fields already in the class list keep
        // whatever entry they had.
        cacheFields(fields);
    }

    /**
     * Merge the current and new set of fields for a class adding any new fields that did not previously exist and
     * updating the existing fields with new info.
     *
     * @param newFields fields to merge in
     * @param allFields list of all fields
     * @return true if any new fields were added to allFields
     */
    private boolean mergeFields(List<Field> newFields, List<Field> allFields) {
        boolean addedFields = false;
        for (Field newField : newFields) {
            // An equal field already present is skipped; otherwise the first field with the same
            // code is replaced by appending the new one. For [A(code a), B(code b)] and a changed
            // B' (code b) the list becomes [A, B'] and true is returned, so updates count as
            // changes too.
            if (!allFields.contains(newField)) {
                // Some metadata may have changed. Remove any existing field for that and update
                for (Field existingField : allFields) {
                    if (existingField.getCode().equals(newField.getCode())) {
                        allFields.remove(existingField);
                        break;
                    }
                }
                allFields.add(newField);
                addedFields = true;
            }
        }
        return addedFields;
    }

    private List<Field> getFieldsForClass(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> fields = savedFieldsByClass.get(className);
        if (fields == null) {
            fields = new ArrayList<Field>();
            savedFieldsByClass.put(className, fields);
            cacheFields(fields);
        }
        if (!loadedClassNames.contains(className)) {
            loadedClassNames.add(className);
            // The result of this merge is not used, so merging defaults alone never triggers a
            // save.
            mergeFields(getDefaultFields(documentClass), fields);
        }
        return fields;
    }

    private List<Field> getDefaultFields(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        List<Field> fields = defaultFieldsByClass.get(className);
        if (fields == null) {
            fields = Collections.unmodifiableList(computeDefaultFields(documentClass));
            defaultFieldsByClass.put(className, fields);
        }
        return fields;
    }

    private static boolean isModifiedDateField(Field f) {
        // Matched by name, ignoring case, not by code.
        return f.getName().equalsIgnoreCase(PluginDocument.MODIFIED_DATE_FIELD.getName());
    }

    private static List<Field> withoutModifiedDateField(List<Field> fieldsWithModifiedDate) {
        List<Field> result = new ArrayList<Field>();
        for (Field field : fieldsWithModifiedDate) {
            if (!isModifiedDateField(field)) {
                result.add(field);
            }
        }
        return result;
    }

    private static List<Field> computeDefaultFields(Class<? extends PluginDocument> documentClass) {
        List<Field> defaults = new ArrayList<Field>();

        try {
            // Needs an accessible no-argument constructor; if construction or getDisplayableFields
            // throws, only the introspected fields below are returned.
            PluginDocument document = documentClass.newInstance();
            List<DocumentField> docFields = document.getDisplayableFields();
            if (docFields != null) {
                for (DocumentField docField : docFields) {
                    Field field = new Field(docField);
                    if (isModifiedDateField(field)) {
                        // the modified date field is not a default field
                        continue;
                    }
                    defaults.add(field);
                }
            }
        } catch (Exception e) {
            // Ignore it. Fall back on introspected fields
        }
        // Introspected fields are appended after the instance's fields and are not filtered for
        // the modified date.
        for (DocumentField field : FieldIntrospector.getFields(documentClass)) {
            defaults.add(new Field(field));
        }
        return defaults;
    }

    private static WritableDatabaseService getFieldsFolder() throws DatabaseServiceException {
        WritableDatabaseService uncheckedRoot = LocalDatabaseAccess.getRootService();
        if (uncheckedRoot != null) {
            // Null when there is no local root service; loading and saving then do nothing.
            return uncheckedRoot.getHiddenFolder("displayableFields", false);
        } else {
            return null;
        }
    }

    private void saveFields(final String className) {
        // Serialized now, inside the caller's synchronized call, so the background write stores
        // this snapshot even if the list changes before it runs.
        final Element element = FieldSerializer.toElement("displayableFields", savedFieldsByClass.get(className));
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    WritableDatabaseService fieldsFolder = getFieldsFolder();
                    if (fieldsFolder != null) {
                        // Stored as a hidden element named after the class, which loadSavedFields
                        // reads back as the map key.
                        fieldsFolder.addHiddenElement(className, element, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                    ErrorReporter.report("Failed to save document field definitions", e);
                }
            }
        });
    }

    private void loadSavedFields() {
        try {
            WritableDatabaseService fieldsFolder = getFieldsFolder();
            if (fieldsFolder == null) {
                return;
            }

            // A failure on any element stops the loop; lists loaded before it stay in the maps.
            List<String> childNames = fieldsFolder.getHiddenElementNames();
            for (String className : childNames) {
                Element savedFields = fieldsFolder.getHiddenElement(className, ProgressListener.EMPTY);
                List<Field> fields = withoutModifiedDateField(FieldSerializer.fromElement(savedFields));
                savedFieldsByClass.put(className, fields);
                cacheFields(fields);
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            ErrorReporter.report("Failed to load document field definitions", e);
        }
    }

    private void cacheFields(List<Field> fields) {
        for (Field field : fields) {
            fieldsByCode.put(field.getCode(), field);
        }
    }

    private Field getFieldByCode(String code) {
        return fieldsByCode.get(code);
    }

    /**
     * Empty body; calling it still forces class initialization, which builds the instance and
     * loads saved fields.
     */
    public static void ensureLoaded() {
    }
}
