/*
 * Builds and serves the column layout of the document table as a Glazed Lists TableFormat.
 * Construction adds an optional similarity column, then the icon, summary and common columns, then
 * the fields of every document in the list. Later documents can add more columns through
 * addDocumentFields. A field becomes a column only if its "<name>.hidden" user preference is not
 * set, so visibleFields holds exactly the shown columns and every index-based method reads it.
 * Annotation fields also record their definitions under their visible column index, which drives
 * decoding and editability.
 */
package com.nordedex.iseek.doctable;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotationDocument;
import com.nordedex.core.documents.DocumentDefinition;
import com.nordedex.core.documents.Field;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Percentage;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DocumentTableFormat
        implements TableFormat {
    /**
     * Maps a visible column index (Integer) to the annotation definition of that column's field.
     * Only annotation fields that came with a document have entries.
     */
    private Map annotationDefinitions;
    private Map annotationDefinitionFields;
    public final List getFieldNames() {
        return Field.getFieldNames(visibleFields);
    }
    /**
     * Records the name of every field passed to addField, including hidden ones, so it can hold
     * more entries than there are columns.
     */
    public ArrayList columnNames = new ArrayList();
    private ArrayList visibleFields;  // this always corresponds to the visible items in the table.

    // codes of the fields already added
    public Set addedFieldCodes = new HashSet();

    /**
     * Visibility preferences are stored per user under this package's node and are shared by all
     * instances.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(DocumentTableFormat.class);

    /**
     * Adds the common columns and the fields of every document in the list.
     *
     * @param eventlist
     * @param similarityColumn whether to add the similarity column
     */

    public DocumentTableFormat(EventList eventlist, boolean similarityColumn) {
        annotationDefinitions = new HashMap();
        annotationDefinitionFields = new HashMap();
        visibleFields = new ArrayList();
        addCommonFields(eventlist,similarityColumn);
    }

    public final int getColumnCount() {
        return visibleFields.size();
    }

    public final String getColumnName(int col) {
        return ((Field)visibleFields.get(col)).getName();
    }

     /**
      * Stores "<name>.hidden" as the opposite of flag, so hiding "Summary" stores Summary.hidden =
      * true. The preference is read only when addField runs, so existing instances keep their
      * columns.
      */
     public static void setColumnVisible(String name, boolean flag) {
        Logs.logFineSilently("set column visible =" + name + "=" + flag);
        preferences.putBoolean(name + ".hidden", !flag);
    }
   /**
    * Searches visible fields only and returns null when no visible field has the code.
    */
   public final String getNameForCode(String code){
        Iterator it = visibleFields.iterator();
        while (it.hasNext()){
            Field f = (Field) it.next();
            if (f.getCode().equals(code)){
                return f.getName();
            }
        }
       return null;
   }
    private void addField(Field field, AnnotatedDocument doc, boolean annotationField) {
        String fieldCode = field.getCode();
        String fieldName = field.getName();
        // A missing preference counts as visible.
        boolean visible = !preferences.getBoolean(fieldName + ".hidden", false);
        columnNames.add(fieldName);
        Logs.logFineSilently(fieldCode + " get visible (" + fieldName + ") =" + visible);
        if (!visible){
            return;
        }
        visibleFields.add(field);
        if (annotationField && doc != null) {
            // The field was just appended, so indexOf gives its new column index: 5 when five
            // columns were visible before. Hidden annotation fields get no entry.
            annotationDefinitions.put(visibleFields.indexOf(field), doc.getAnnotationDefinition(fieldCode));
            annotationDefinitionFields.put(visibleFields.indexOf(field), doc.getAnnotationDefinitionField(fieldCode));
        }
    }
    /**
     * Adds the displayable fields of the document that were not added earlier.
     * When testing, only reports whether there are such fields.
     */
    public final boolean addDocumentFields(AnnotatedDocument annotateddoc, boolean testing) {
        List allFields = annotateddoc.getExtendedDisplayableFields();
        List annotationFields = annotateddoc.getAnnotationFields();
        boolean foundNewColumn = false;
        Iterator iterator1 = allFields.iterator();
        // Stops at the first field whose code is not yet in addedFieldCodes. The full set of new
        // codes is computed only when such a field exists.
        do {
            if(!iterator1.hasNext())
                break;
            Field field = (Field)iterator1.next();
            if(!addedFieldCodes.contains(field.getCode())) {
                foundNewColumn = true;
                break;
            }
        } while(true);
        if(!foundNewColumn) {
            return false;
        }
        if(testing) {
            return true;
        }
        Set allFieldCodes = Field.getFieldCodes(allFields);
        // Leaves only the codes new to this format, then marks them as added, visible or hidden
        // alike, so later documents never offer them again.
        allFieldCodes.removeAll(addedFieldCodes);
        addedFieldCodes.addAll(allFieldCodes);

        // Columns are appended in the iteration order of the code set, not in the document's field
        // order.
        List fieldsFound = new ArrayList(allFieldCodes);
        for (Object aFieldsFound : fieldsFound) {
            String code = (String) aFieldsFound;
            Logs.logFineSilently("adding field " + code);
            Field field = Field.getField(allFields, code);
            // A field counts as an annotation field when the document's annotation field list
            // contains it by equals.
            addField(field, annotateddoc, annotationFields.contains(field));
        }
       return true;

    }


    /**
     * Preferred width in pixels that configureHeader gives the icon column.
     */
    private static int iconColumnWidth = 36;

    private void addCommonFields(EventList eventlist, boolean addSimilarityField) {
        int size = eventlist.size();
        // Column order is fixed: similarity (when requested), icon, summary, the common
        // displayable fields, then new fields from each document in list order.
        if (addSimilarityField) {
            Field failed = new Field("Similarity", "", "similarity_score", Percentage.class);
            addField(failed, null, false);
        }
        Field iconField = new Field("Icon", "", "IconColumn", DocumentIcon.class);
        addField(iconField, null, false);
        Field summary = new Field("Summary", "", "summarykey", AnnotatedDocument.class,true,true);
        addField(summary, null, false);
        List commonFields = AnnotatedDocumentImplementation.getCommonDisplayableFields();
        Iterator it = commonFields.iterator();
        while (it.hasNext()){
            Field f = (Field) it.next();
            addField(f, null,false);
        }
        for (int i = 0; i < size; i++) {
            AnnotatedDocument annotateddoc = (AnnotatedDocument)eventlist.get(i);
            addDocumentFields(annotateddoc,false);
        }
        Logs.logFineSilently("created " + visibleFields.size()+ " common fields");
    }

    public final String getColumnDescription(int i) {
        Field field = (Field) visibleFields.get(i);
        String d = field.getDescription();
        String name = field.getName();
        // A description that is null, empty or equal to the field name yields "", so "Name"
        // described as "Name" gets no description.
        if (d == null || d.length() <= 0 || d.equals(name)) {
            d = "";
        }
        return d;
    }

    public final Class getColumnType(int i) {
        return ((Field)visibleFields.get(i)).getType();
    }

    public final Object getColumnValue(Object basedoc, int i) {
        if (basedoc == null){
            return null;
        }
        AnnotatedDocument doc = (AnnotatedDocument) basedoc;
        Field f = (Field) visibleFields.get(i);
        String code = f.getCode();
        // base document fields
        if (code.equals("summarykey")) {
            return doc.getSummary();
        }
        else if (code.equals("IconColumn")) {
            // A new DocumentIcon is made on each call and holds the document's current icon.
            return new DocumentIcon(doc.getIcon(),doc);
        }
        //! its a type of field which is stored in extended fields
        Object obj = doc.getExtendedFieldValue(code);
        // Text in String columns that have an annotation definition is decoded through
        // AnnotationDocument. Other values pass through unchanged, and null stays null.
        if (obj != null) {
            if (hasAnnotationDefinition(i) && getColumnType(i) == java.lang.String.class) {
                obj = AnnotationDocument.decodeAnnotationStringText(obj.toString());
            }

        }
        return obj;
    }
    
    public final boolean hasAnnotationDefinition(int col) {
        return annotationDefinitions.keySet().contains(Integer.valueOf(col));
    }

    public final boolean isColumnEditable(int col) {
        if (col == -1) {
            // Column -1 fails the assertion when assertions are enabled; otherwise it is reported
            // as not editable.
            assert false : "is column -1 editable? cannot edit column -1!";
            return false;
        }
        // An annotation column is editable regardless of its field's own editable flag, while
        // other columns follow the field.
        if (!hasAnnotationDefinition(col)) {
            //this is not editable
            if (!((Field)visibleFields.get(col)).isEditable()){
                return false;
            }
        }
        return true;
    }

    public final DocumentDefinition getAnnotationDefinition(int i) {
        return (DocumentDefinition)annotationDefinitions.get(Integer.valueOf(i));
    }

    public final Field getField(int i) {
        return  (Field)visibleFields.get(i);
    }

    public final void configureHeader(JTableHeader header) {
        // Assumes the header's column model is in the same order as visibleFields and has at least
        // as many columns.
        for (int i = 0; i < visibleFields.size(); i++) {
            TableColumn column = header.getColumnModel().getColumn(i);
            Field field = (Field)visibleFields.get(i);
            String code = field.getCode();
            if (code.equals("IconColumn")) {
                /* blank header text for the icon column only */
                column.setHeaderRenderer(new TableCellRenderer() {
                    // Delegates to the header's default renderer and blanks its text to a single
                    // space, so the default look is kept.
                    public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
                        Component c = header.getDefaultRenderer().getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
                        if (c instanceof JLabel)
                            ((JLabel) c).setText(" ");
                        return c;
                    }
                });
                column.setPreferredWidth(iconColumnWidth);
                column.setResizable(false);
            }
            else if (code.equals("summarykey")) {
                column.setPreferredWidth(400);
            }
        }
    }

}
