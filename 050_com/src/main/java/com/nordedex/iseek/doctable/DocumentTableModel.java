/*
 * Backs a Swing JTable of documents: each row is one document from the list it holds, and each
 * column is a Field whose value is read from that document. The constructor builds the column set
 * once. It starts with an optional leading field and the common fields, then adds every field that
 * has a value on each document, and decides visibility from user preferences keyed by field code,
 * or by a legacy key based on the field name. Values, types, comparators, note metadata and
 * editability are all looked up by index into the visible-column list. Edits flow from setValueAt
 * through setColumnValue, which writes either note fields or plain document fields, saves the
 * document and fires the column-value listeners. Column visibility can be saved under a name,
 * loaded into a table's own preference node, and tracked through a shared change counter that
 * hasChanged compares against.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.GlazedLists;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentPropertiesProvider;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.NoteFieldRegistry;
import com.nordedex.geneious.common.Environment;
import com.nordedex.geneious.common.ExceptionReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.PartiallyWritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.Log;
import unnamed.StringComparison;

public class DocumentTableModel extends AbstractTableModel {

    /**
     * Row source; row index i maps directly to documents.get(i). setDocuments replaces it without
     * rebuilding the columns.
     */
    private List<AnnotatedPluginDocument> documents;
    /**
     * Keyed by index in visibleColumnFields and filled only for note-field columns found on a
     * document; its key set is what isAnnotationColumn tests.
     */
    private Map<Integer, NoteType> annotationDefinitions = new HashMap<Integer, NoteType>();
    /**
     * Uses the same keys as annotationDefinitions and holds the note field resolved from each
     * column's code.
     */
    private Map<Integer, Field> annotationFields = new HashMap<Integer, Field>();
    /**
     * Code of the synthetic icon column; it is also the prefix of its preference key and its key
     * in the default-width map.
     */
    public static final String KEY_ICON = "IconColumn";
    

    private DocumentPropertiesProvider propertiesProvider;
    private boolean editable;
    private boolean isDeletedItemsFolder;

    /**
     * Columns actually shown, in display order; every column index in this model indexes this
     * list.
     */
    private ArrayList<Field> visibleColumnFields = new ArrayList<Field>();
    /**
     * Every column known to the model, shown or hidden by preference, in the same relative order
     * as the visible list.
     */
    private ArrayList<Field> allColumnFields = new ArrayList<Field>();

    /**
     * Codes of allColumnFields, used both to reject duplicate codes and to skip fields already
     * added when scanning documents.
     */
    private Set<String> allColumnFieldCodes = new HashSet<String>();

    /**
     * Unlocked models all share the package preference node, so a visibility setting written by
     * one is read by all; a locked model reads and writes a child node named by its uniqueId.
     */
    private Preferences getPrefs() {
        Preferences prefs = Preferences.userNodeForPackage(DocumentTableModel.class);
        if (columnLocked) {
            prefs = prefs.node(uniqueId);
        }
        return prefs;
    }

    /**
     * Static, so every instance shares it; only unlocked models increment it.
     */
    private static int stateChangeCount = 0; //counts column visibility changes across all models
    /**
     * Snapshot taken when the instance is created; hasChanged compares it with the shared counter.
     */
    private int lastStateChange = stateChangeCount;

    private boolean columnLocked;
    private final String uniqueId;

    private PartiallyWritableDatabaseService partiallyWritableService;

    private static final String HIDDEN_BY_CODE = ".hiddenByCode";

    /**
     * The row must lie in 0..getRowCount()-1; out-of-range rows throw from the list.
     */
    public AnnotatedPluginDocument getDocument(int row) {
        return documents.get(row);
    }

    public int getRowCount() {
        return documents.size();
    }

    public Object getValueAt(int row, int column) {
        return getColumnValue(getDocument(row), column);
    }

    /**
     * Columns are set up only here; later calls to setDocuments or preference changes don't alter
     * this model's column lists.
     */
    public DocumentTableModel(List<AnnotatedPluginDocument> documents,
            Collection<DocumentField> commonFields, DocumentField hiddenColumns, DocumentPropertiesProvider propertiesProvider, boolean columnLocked, String uniqueId,
            PartiallyWritableDatabaseService partiallyWritableService, boolean isEditable, boolean isDeletedItemsFolder) {
        this.documents = documents;
        this.columnLocked = columnLocked;
        this.uniqueId = uniqueId;
        this.partiallyWritableService = partiallyWritableService;
        this.propertiesProvider = propertiesProvider;
        this.editable = isEditable;
        this.isDeletedItemsFolder = isDeletedItemsFolder;
        // Must run after the assignments above: getPrefs depends on columnLocked and uniqueId, and
        // getFieldsOnDocument on isDeletedItemsFolder.
        createCommonFields(documents, commonFields, hiddenColumns);
    }

    /**
     * Replaces the row list only; the columns keep what was derived from the constructor's
     * documents, and no table-model event is fired here.
     */
    public void setDocuments(List<AnnotatedPluginDocument> docs) {
        this.documents = docs;
    }

    //note here "all columns" has its usual meaning, but "visible columns" does not - that is the columns currently being displayed by the table
    //columns that are "not all columns" are ones that are hidden by the user
    public ArrayList<Field> getAllColumns() {
        return allColumnFields;
    }

    public List<Field> getVisibleColumns() {
        return visibleColumnFields;
    }

    public int getColumnCount() {
        return visibleColumnFields.size();
    }

    public String getColumnName(int column) {
        return visibleColumnFields.get(column).getName();
    }

    /**
     * Linear search by display name; returns the first match, or -1 when no visible column has
     * that name.
     */
    public int getColumnIndex(String columnName) {
        List<Field> columnFields = getVisibleColumns();
        for(int i = 0; i < columnFields.size(); i++) {
            if(columnFields.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the preference only; this model's column lists stay as they are, so the new
     * visibility appears in models built afterwards.
     */
    public void setColumnVisible(String columnCode, String columnName, boolean value) {
        Log.debug("set column visible ="+columnCode+"="+value);
        // Locked models don't bump the shared counter, so their changes never make other models
        // report hasChanged.
        if (!columnLocked)
            stateChangeCount++;
        Preferences prefs = getPrefs();
        prefs.putBoolean(columnCode+".hiddenByCode", !value);
        // Removing the legacy name-keyed flag matters because addField prefers it when present;
        // otherwise it would keep overriding the code-keyed value just written.
        prefs.remove(columnName+".hidden");
    }

    /**
     * Returns null when the code belongs to no visible column, including columns hidden by
     * preference.
     */
    public String getColumnName(String columnCode) {
        for(Field field : visibleColumnFields) {
            if(field.getCode().equals(columnCode)) {
                return field.getName();
            }
        }

        return null;
    }

    /**
     * Registers one column: decides its visibility from preferences, drops duplicate codes, and
     * records note metadata for visible note columns.
     */
    private void addField(Field field, AnnotatedPluginDocument doc, boolean isAnnotation) {
        String code = field.getCode();
        String name = field.getName();
        boolean visible = true;
        // Example: a field visible by default with no stored keys reads getBoolean(..., false), so
        // hidden is false and visible is true.
        if (getPrefs().get(name + ".hidden", null) != null) { //legacy preference keyed by field name
            visible = !getPrefs().getBoolean(name + ".hidden", !field.isVisibleByDefault());
        } 
        else { //otherwise read by unique field code
            visible = !getPrefs().getBoolean(code + ".hiddenByCode", !field.isVisibleByDefault());
        }

        // Set.add returns false for a code already present; in production the duplicate is
        // silently skipped, elsewhere it fails fast.
        if(!allColumnFieldCodes.add(field.getCode())) {
            if(!Environment.isProduction()) {
                throw new IllegalStateException("Document " + doc.getName() + " has duplicate displayable field for "+field+". All fields:"+doc.getExtendedDisplayableFields());
            }
        } else {
            allColumnFields.add(field);
            Log.debug(code+" get visible ("+name+") ="+visible);
            if (visible) {
                visibleColumnFields.add(field);
                if (isAnnotation && doc != null) {
                    // The field was just appended, so indexOf yields visibleColumnFields.size()-1,
                    // and the note maps are keyed by that visible index. doc is null for common
                    // fields, so those never become annotation columns.
                    annotationDefinitions.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteType(code));
                    annotationFields.put(visibleColumnFields.indexOf(field), AnnotatedDocumentImplementation.getNoteField(code));
                }
            }
        }
    }

    /**
     * Adds the columns contributed by one document that aren't already registered.
     */
    private void addFields(AnnotatedPluginDocument doc) {
        if (doc == null) {
            assert(false) : "Cannot update fields for null document";
            return;
        }
        // Passing the registered codes makes getFieldsOnDocument skip fields already added, so
        // each code is added once across all documents.
        List<Field> otherFields = getFieldsOnDocument(doc, allColumnFieldCodes);
        if (otherFields.isEmpty()) {
            return;
        }
        // The cast requires every document to be an AnnotatedDocumentImplementation. This local
        // list shadows the annotationFields map; only membership in the list marks a field as a
        // note column.
        List<Field> annotationFields = ((AnnotatedDocumentImplementation)doc).getNoteFields();
        for (Field field : otherFields) {
            addField(field, doc, annotationFields.contains(field));
        }
    }

    /**
     * A single shared instance; isEditableColumn compares against it by identity.
     */
    private static final Field ICON_FIELD = new Field("Icon", "", KEY_ICON, DocumentIconValue.class);
    /**
     * Returns the candidate columns for doc, leading with the icon column unless its code is
     * already marked.
     */
    private List<Field> getFieldsOnDocument(AnnotatedPluginDocument doc, Set<String> markedFields) {
        List<DocumentField> otherFields = doc.getExtendedDisplayableFields();
        List<Field> allFields = new ArrayList<Field>();
        if(!markedFields.contains(ICON_FIELD.getCode())) {
            allFields.add(ICON_FIELD);
        }
        for (DocumentField field : otherFields) {
            if (markedFields.contains(field.getCode())) {
                continue;
            }
            //don't show deleted items document location unless we are currently in the deleted items folder
            if(!isDeletedItemsFolder && field.getCode().equals(DocumentField.DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD.getCode())) {
                continue;
            }

            Object val = doc.getFieldValue(field);
            // Example: a custom field whose value is null or "" is dropped, while a standard field
            // such as the name is kept even when empty.
            if (!showFieldEvenIfEmpty(field) && (val == null || val.equals(""))) {
                continue;
            }

            // Wrapped in a new Field; duplicate detection in addField works by code, not by
            // object.
            allFields.add(new Field(field));
        }
        return allFields;
    }

    /**
     * Codes of all standard fields except notes; these columns appear even when a document's value
     * is empty.
     */
    private static Set<String> fieldsToShowEvenIfEmpty = new HashSet<String>();
    static {
        for (DocumentField f : DocumentField.ALL_STANDARD_FIELDS) {
            String code = f.getCode();
            if (code.equals(DocumentField.NOTES.getCode())) {
                continue;
            }
            fieldsToShowEvenIfEmpty.add(code);
        }
    }

    private static boolean showFieldEvenIfEmpty(DocumentField field) {
       return fieldsToShowEvenIfEmpty.contains(field.getCode());
    }

    /**
     * Column order is built here: the hiddenFields field first, then the common fields, then
     * per-document fields in document order.
     */
    private void createCommonFields(List<AnnotatedPluginDocument> docs,
            Collection<DocumentField> commonFields, DocumentField hiddenFields) {
        if (hiddenFields != null) {
            addField(new Field(hiddenFields), null, false);
        }
        for (DocumentField field : commonFields) {
            // Skips the field already added above, which would otherwise be a duplicate code.
            if (field.equals(hiddenFields)) {
                continue;
            }
            addField(new Field(field), null, false);
            
        }

        for (AnnotatedPluginDocument doc : docs) {
            addFields(doc);
        }
        Log.debug("created "+visibleColumnFields.size()+" common fields");
    }

    /**
     * Tooltip text, or null when the description is missing, empty or equal to the column name.
     */
    public String getColumnHint(int column) {
        Field field = visibleColumnFields.get(column);
        String hint = field.getDescription();
        String name = field.getName();
        if ((hint == null) || (hint.length() == 0) || (hint.equals(name))) {
            return null;
        }
        return hint;
    }

    public Class getColumnClass(int columnIndex) {
        return visibleColumnFields.get(columnIndex).getType();
    }

    /**
     * Value resolution order: the icon column first, then a non-null property from the provider,
     * then the document's display value for the code.
     */
    public Object getColumnValue(AnnotatedPluginDocument doc, int columnIndex) {
        if (doc == null) {
            return null;
        }

        String code = visibleColumnFields.get(columnIndex).getCode();
        if (code.equals(KEY_ICON)) {
            // A new DocumentIconValue is built on each call from the document's icons.
            return new DocumentIconValue(doc.getIcons(), doc);
        } else if (propertiesProvider != null) {
            Object property = propertiesProvider.getProperty(doc, code);
            if (property != null) {
                return property;
            }            
        }

        // Requires doc to be an AnnotatedDocumentImplementation.
        Object result = ((AnnotatedDocumentImplementation)doc).getDisplayFieldValue(code);
        // Only String-typed note columns go through Note.toDisplayValue; other note value types
        // are returned as stored.
        if (result != null && isAnnotationColumn(columnIndex) && getColumnClass(columnIndex) == String.class) {
            result = Note.toDisplayValue(result.toString());
        }
        return result;
    }

    /**
     * True only for visible note columns that were registered together with a document in
     * addField.
     */
    public boolean isAnnotationColumn(int columnIndex) {
        return annotationDefinitions.keySet().contains(columnIndex);
    }

    /**
     * Ignores the row and the table-level editable flag, so only the column's field decides. -1,
     * as returned by getColumnIndex for an unknown name, counts as non-editable.
     */
    public boolean isEditableColumn(int columnIndex) {
        if(columnIndex == -1) {
            return false;
        }
        Field field = visibleColumnFields.get(columnIndex);
        if(field == ICON_FIELD) {
            return false;
        }
        DocumentField docField = field.asDocumentField();
        return  !docField.isNeverEditable();
    }

    public NoteType getAnnotaionDefinitionAt(int columnIndex) {
        return annotationDefinitions.get(columnIndex);
    }

    public Field getAnnotationDefinitionFieldAt(int columnIndex) {
        return annotationFields.get(columnIndex);
    }

    public Field getColumnFieldAt(int columnIndex) {
        return visibleColumnFields.get(columnIndex);
    }

    /**
     * Assumes the header's column model holds the columns in the same order as visibleColumnFields
     * and has at least as many; otherwise getColumn throws.
     */
    public void setDefaultColumnState(final JTableHeader header) {
        for (int i = 0; i < visibleColumnFields.size(); i++) {
             TableColumn column = header.getColumnModel().getColumn(i);
             String code = visibleColumnFields.get(i).getCode();
             // The icon and unread columns keep a fixed width.
             column.setResizable( !code.equals(KEY_ICON) && !code.equals(DocumentField.UNREAD_FIELD.getCode()));
             if (code.equals(KEY_ICON)) { //override header renderer for the icon so it is not so wide
                 column.setHeaderRenderer(new TableCellRenderer() { //use a renderer that only shows the default tooltip and not the text
                     public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                         // Delegates to the header's default renderer and blanks only the text, so
                         // the default look and tooltip stay.
                         Component c = header.getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                         if (c instanceof JLabel) {
                             ((JLabel)c).setText(" ");
                         }
                         return c;
                     }
                 });
             }
             
             // Example: the name column gets 150, while a field code with no entry falls back to
             // 85.
             Integer width = DEFAULT_COLUMN_WIDTHS.get(code);
             if (width == null) {
                 width = DEFAULT_COLUMN_WIDTH;
             }
             column.setWidth(width);
             column.setPreferredWidth(width);
        }
    }

    /**
     * The document argument isn't consulted; editability is decided per column.
     */
    public boolean isEditable(AnnotatedPluginDocument doc, int column) {
        return isEditableColumn(column);
    }

    /**
     * Notified after each successful setColumnValue.
     */
    private SimpleListenerManager columnValueChangedListeners = new SimpleListenerManager();

    public void addColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.add(listener);
    }

    public void removeColumnValueChangedListener(SimpleListener listener) {
        columnValueChangedListeners.remove(listener);
    }

    /**
     * Applies an edit to one cell and returns the changed document, or null when nothing changed,
     * the user cancelled, or the edit failed.
     */
    public AnnotatedPluginDocument setColumnValue(AnnotatedPluginDocument bin, Object value, int columnIndex) {
        AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation)bin;
        Object existingValue = getColumnValue(doc, columnIndex);
        // An old value counts as empty only when it is null, while a new value is blank when it is
        // null or "". Example: old null and new "" returns null with no write; old "x" and new "x"
        // also returns null.
        boolean wasEmpty = (existingValue == null);
        boolean isBlank = (value == null) || (value.equals(""));
        if (wasEmpty && isBlank) {
            return null;
        } else if (!wasEmpty && !isBlank ) {
            if (value.equals(existingValue)) {
                return null;
            }
        }

        Field field = getColumnFieldAt(columnIndex);

        // Whether the column's code is registered as a note field for this document class decides
        // if the read-only warning can apply.
        boolean annotationFieldOnDoc = false;
        List<Field> notefields = NoteFieldRegistry.getFieldsFor(doc.getDocumentClass());

        for(Field f : notefields) {
            if(f.getCode().equals(field.getCode())) {
                annotationFieldOnDoc = true;
                break;
            }
        }

        // Warns only when overwriting an existing value of a non-editable note field; filling an
        // empty one proceeds without asking.
        if(!field.isValueEditable() && annotationFieldOnDoc && !wasEmpty) {
            String message = "This value is read-only because it has been provided by a database or operation.\n\nAre you sure you want to change it?";
            String changeItOption = "Change It";
            Object choiceOfOption = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{changeItOption, "Cancel"}, "Change Read-Only Value?", null, Dialogs.DialogIcon.WARNING),
                    message, "changeReadOnlyField", "Don't show this again");
            // Only an explicit choice other than "Change It" cancels; a null choice lets the edit
            // go on.
            if(choiceOfOption != null && !changeItOption.equals(choiceOfOption)) {
                return null;
            }
        }

        boolean success = true;
        // Blank values skip the constraint check, so clearing a field is never rejected here.
        if (!isBlank) {
            success = field.conformsToConstraints(value);
        }

        if (success) {
            if (isAnnotationColumn(columnIndex)) {
                NoteType noteType = getAnnotaionDefinitionAt(columnIndex);
                // The note type was resolved from the column code in addField and may have come
                // back null.
                if(noteType == null) {
                    Dialogs.showMessageDialog("This value cannot be modified because the note type that defines it cannot be found.", "Cannot Edit Note", null, Dialogs.DialogIcon.INFORMATION);
                    return null;
                }
                // The old value was empty: the field is updated if the document already carries
                // it; otherwise a new note holding just this value is created.
                if (wasEmpty) { // add field to existing annotation
                    boolean foundField = false;
                    for (Field f : doc.getNoteFields()) {
                        if (f.getCode().equals(field.getCode())) {
                            success = updateAnnotationField(doc, f.getCode(), value);
                            foundField = true;
                            break;
                        }
                    }
                    if (!foundField) { // add a new annotation
                        String code = noteType.getCode();
                        assert field.getCode().startsWith(code+".");
                        // A note field code is the note type code, a dot, then the field's own
                        // code. Example: type code "t" and column code "t.f" give "f".
                        String truncCode = field.getCode().substring(code.length()+1);
                        Note note = new Note(noteType);
                        note.setFieldValue(truncCode, value);
                        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
                        notes.setNote(note);
                        notes.saveNotes();
                    }
                } else if (isBlank) {
                    // Clearing sets the matching field to null, which can remove the whole note in
                    // updateAnnotationField.
                    for (Field f : doc.getNoteFields()) {
                        if (f.getCode().equals(field.getCode())) {
                            success = updateAnnotationField(doc, f.getCode(), null);
                            break;
                        }
                    }
                } else {    // update an existing field
                    success = updateAnnotationField(doc, field.getCode(), value);
                }
            } else {
                // With a partially writable service the remote edit happens first; if it fails,
                // the local document is left untouched and null is returned.
                if(partiallyWritableService != null) {
                    try {
                        partiallyWritableService.editDocumentField(doc, new DocumentFieldAndValue(field.asDocumentField(), isBlank ? null : value));

                    } catch (DatabaseServiceException e) {
                        Dialogs.showMessageDialog(e.getMessage(), "Could not edit "+field.getName(), null, Dialogs.DialogIcon.INFORMATION);
                        return null;
                    }
                }

                // Blank values are stored as null.
                doc.setFieldValue(field.asDocumentField(), isBlank? null : value);
                //the modified date field is saved with save(false), all others with save()
                if(!field.getCode().equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
                    doc.save();                    
                }
                else {
                    doc.save(false);
                }

                // A plain field write counts as success once the document is saved.
                success = true;
            }
            if (success) {
                columnValueChangedListeners.fire();
                return doc;
            }
        }
        // Reached when the constraints fail or when an annotation write reports false; both cases
        // show this constraint message and return null.
        Dialogs.showMessageDialog("The following constraints don't hold for '"+field.getName()+"':\n\n"+ Constraint.constraintsToString(field.getConstraints()), "Invalid Input", null, Dialogs.DialogIcon.INFORMATION);
        return null;
    }



    /**
     * Sets one note field from its full code, drops the note when all its fields end up null, then
     * saves the notes and the document. Returns false without saving when the note rejects the
     * value.
     */
    public boolean updateAnnotationField(AnnotatedPluginDocument doc, String fieldCode, Object value) {
        Field field = AnnotatedDocumentImplementation.getNoteField(fieldCode);
        NoteType noteType = AnnotatedDocumentImplementation.getNoteType(fieldCode);

        AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
        DocumentNote note = notes.getNote(noteType.getCode());
        if (!note.setFieldValue(field.getCode(), value)) {
            return false;
        }
        // Example: if clearing "t.f" leaves every field of type t null, the note is removed
        // instead of being kept empty.
        boolean isEmpty = true;
        for (DocumentNoteField f : noteType.getFields()) {
            if (note.getFieldValue(f.getCode()) != null) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            notes.removeNote(noteType.getCode());
        } else {
            notes.setNote(note);
        }
        notes.saveNotes();
        doc.save();
        return true;
    }

    /**
     * Used for EValue columns. A null compares greater than any value, so ascending sorts put
     * nulls last, and two nulls are equal; non-null values must be mutually Comparable.
     */
    private Comparator nullHighestComparator = new Comparator() { //puts null values at the highest position
        public int compareNullHighest(Comparable o1, Comparable o2) {
            if (o1 == null || o2 == null) {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return 1;
                }
                return -1;
            }
            return o1.compareTo(o2);
        }

        public int compare(Object o1, Object o2) {
            return compareNullHighest((Comparable) o1, (Comparable) o2);
        }
    };

    /**
     * Widths by field code, applied in setDefaultColumnState; codes not listed get
     * DEFAULT_COLUMN_WIDTH.
     */
    public static final Map<String, Integer> DEFAULT_COLUMN_WIDTHS = new HashMap<String, Integer>();
    public static final int DEFAULT_COLUMN_WIDTH = 85;
    static {
        DEFAULT_COLUMN_WIDTHS.put(KEY_ICON, 36);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.NAME_FIELD.getCode(), 150);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.DESCRIPTION_FIELD.getCode(), 250);
        DEFAULT_COLUMN_WIDTHS.put(DocumentField.UNREAD_FIELD.getCode(), 24);
    }

    /**
     * Fallback for column types that aren't Comparable: compares toString text, treating null as
     * "".
     */
    private static Comparator<Object> toStringComparator = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            String s1 = o1 != null? o1.toString() : "";
            String s2 = o2 != null? o2.toString() : "";
            return StringComparison.compare(s1, s2);
        }
    };

    /**
     * A Collator at SECONDARY strength treats letters that differ only in case as equal while
     * still ordering accented letters apart.
     */
    static Comparator<String> stringColumnComparator;
    static {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        stringColumnComparator = StringComparison.comparatorFor(collator);
    }


    /**
     * String and EValue are tested before the general Comparable check, so those types get their
     * own comparators even when they are Comparable.
     */
    public Comparator getColumnComparator(int columnIndex) {
        Class type = getColumnClass(columnIndex);
        if (type == String.class) {
            return stringColumnComparator;
        } else if (type == EValue.class) {
            return nullHighestComparator;
        } else if (Comparable.class.isAssignableFrom(type)) {
            return GlazedLists.comparableComparator();
        } else {
            return toStringComparator;
        }
    }

    /**
     * Stores every known column's hidden flag as the text "true" or "false" under saved/<name> in
     * the package node; a column counts as hidden when it isn't in the visible list.
     */
    public void saveColumnState(String savedStateName) {
        Preferences rootPrefs = Preferences.userNodeForPackage(DocumentTableModel.class); //grab the preferences node for this
        Preferences prefs = rootPrefs.node("saved").node(savedStateName);
        for (Field field : allColumnFields) {
            prefs.put(field.getCode()+".hiddenByCode", ""+!visibleColumnFields.contains(field));
        }
    }

    /**
     * Writes into the child node named by uniqueId, which getPrefs reads only when the model is
     * column-locked; this model's own column lists aren't rebuilt.
     */
    public void loadColumnState(String savedStateName) {
        Preferences rootPrefs = Preferences.userNodeForPackage(DocumentTableModel.class); //grab the preferences node for this
        Preferences savedPrefs = rootPrefs.node("saved").node(savedStateName);
        Preferences curPrefs = rootPrefs.node(uniqueId);
        //hide all columns, then apply the saved state
        for (Field field : allColumnFields) {
            // Hiding every column first means a column missing from the saved state ends up hidden
            // rather than keeping its current setting.
            curPrefs.put(field.getCode() + ".hiddenByCode", Boolean.TRUE.toString());
        }
        boolean anyOn = false;
        try {
            for (String key : savedPrefs.keys()) {
                if (!key.contains(".hiddenByCode")) {
                    continue;
                }
                String value = savedPrefs.get(key, null);
                curPrefs.put(key, value);
                // Records whether the saved state shows at least one column.
                if (value != null && value.toLowerCase().equals(Boolean.FALSE.toString())) {
                    anyOn = true;
                }
            }
        } catch (BackingStoreException ex) {
            ExceptionReporter.report(ex);
        }
        // Example: a saved state whose flags are all "true", or that has no keys at all, would
        // show nothing, so the name and icon columns are forced visible.
        if (!anyOn) { //no column is shown by the saved state, so fill in with defaults
            Log.warning("Column state with no columns loaded (probably from pre-6.1.6)");
            curPrefs.put(DocumentField.NAME_FIELD.getCode()+".hiddenByCode", "false");
            curPrefs.put(KEY_ICON+".hiddenByCode", "false");
        }
    }

    /**
     * Acts only when locked and onToOff are both true, and does nothing otherwise. The table's own
     * node is cleared and then filled with a copy of the shared code-keyed flags, so it starts
     * from the current shared visibility.
     */
    public static void setColumnLocked(String uniqueIdent, boolean locked, boolean onToOff) {
        if (locked && onToOff) {
            Preferences rootPrefs = Preferences.userNodeForPackage(DocumentTableModel.class); //grab the preferences node for this
            Preferences prefs = rootPrefs.node(uniqueIdent);
            try {
                prefs.clear();
                // keys() lists only the root node's own keys, not those stored in child nodes such
                // as saved states.
                for (String key : rootPrefs.keys()) {
                    if (!key.contains(".hiddenByCode")) {
                        continue;
                    }
                    prefs.put(key, rootPrefs.get(key, null));
                }
            } catch (BackingStoreException ex) {
                // A storage failure is reported and the method returns without copying further
                // keys.
                ExceptionReporter.report(ex);
                return;
            }
        }
    }


    /**
     * True when any unlocked model, this one included, has changed column visibility since this
     * model was created.
     */
    public boolean hasChanged() {
        if(columnLocked) { //never changes
            return false;
        }
        return lastStateChange != stateChangeCount;
    }

    //Table editing
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Checks run in this order: an invalid column, then neither a writable service nor table
        // editing being allowed, then the icon column, then the service's per-document permission,
        // and finally the field's own editability.
        if(columnIndex < 0) {
            return false;
        }
        // A partially writable service makes cells editable even when the table-level editable
        // flag is false.
        if(partiallyWritableService == null && !editable) {
            return false;
        }
        Field field = getColumnFieldAt(columnIndex);
        if(field.getCode().equals(KEY_ICON)) {
            return false;
        }

        if(partiallyWritableService != null) {
            AnnotatedPluginDocument document = getDocument(rowIndex);
            if(document == null) {
                return false;
            }
            if(!partiallyWritableService.canEditDocumentField(document, field.asDocumentField())) {
                return false;
            }
        }
        return isEditableColumn(columnIndex);
    }

    /**
     * The returned document is discarded; listeners registered with addColumnValueChangedListener
     * are how callers learn of a successful edit.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        setColumnValue(getDocument(rowIndex), aValue, columnIndex);
    }

}
