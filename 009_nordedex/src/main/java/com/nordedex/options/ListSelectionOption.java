package com.nordedex.options;

import com.nordedex.components.TextCellRenderer;
import com.nordedex.geneious.publicapi.documents.FieldWithName;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows the user to choose one or more items from a list.
 */
public class ListSelectionOption<Field extends FieldWithName> extends Options.Option<List<Field>, JList> {

    /**
     * Commas in names are escaped so the names survive a comma-joined string. For example, "a,b"
     * is written as "a%2Cb".
     */
    private static final String COMMA_ESCAPE = "%2C";
    private List<Field> fields;
    private final DefaultListModel<Field> listModel;
    /**
     * This flag blocks re-entry into the selection listener while it is pushing the list selection
     * into the option value.
     */
    private boolean updatingSelection = false;
    /**
     * Create a ListSelectionOption for selection from a list of fields.
     * @param name Name of the option
     * @param label Label of the option
     * @param fields All the fields that could be selected.  Fields in this list must have unique names.
     */
    public ListSelectionOption(String name, String label, List<Field> fields) {
        // The full field list is the default value, so every field starts selected.
        super(name, label, fields);
        this.fields = fields;
        // The model must exist before setFields runs, because setFields clears and refills it.
        listModel = new DefaultListModel<Field>();
        setFields(fields);
    }

    /**
     * Parses the selection string into a
     * {@link java.util.List} of fields.  Fields in the string
     * should be separated by ','.  If a field name
     * contains a ',' it should be replaced with the HTML escape "%2C".
     *
     * @param selectionString the string to parse.
     * @return A list of the fields that match the given names.
     */
    @SuppressWarnings({"unchecked"})
    public List<Field> parseSelection(String selectionString) {
        return parseFields(selectionString, fields);
    }

    protected void selectFields(JList list, List<Field> valueList) {
        int[] indexMap = new int[valueList.size()];
        for (int i = 0; i < valueList.size(); i++) {
            // indexOf uses equals. A value that is not in fields gives -1.
            indexMap[i] = fields.indexOf(valueList.get(i));
        }
        list.setSelectedIndices(indexMap);
    }

    /**
     * Sets the fields with indices contained in the given indicesToSelect array as 'selected'
     */
    public void setSelectedIndices2(final int[] indicesToSelect) {
        // Runs the selection change on the Swing event thread, and waits for it if called from
        // another thread.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                JList list = (JList) getComponent();
                list.setSelectedIndices(indicesToSelect);
            }
        });
    }

    protected JList createList() {
        final JList jList = new JList(listModel);
        jList.setCellRenderer(new TextCellRenderer());
        jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        jList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(updatingSelection) {
                    return;
                }
                updatingSelection = true;
                try {
                    List<Field> selected = new ArrayList<Field>();
                    for(int index : jList.getSelectedIndices()) {
                        // Indices are mapped through fields. This relies on listModel holding the
                        // same fields in the same order, which setFields maintains.
                        selected.add(fields.get(index));
                    }
                    ListSelectionOption.this.setValue(selected);
                } finally {
                    updatingSelection = false;
                }

            }
        });

        return jList;
    }

    /**
     * Parses the serialized string into a list of fields with the same names.
     *
     * @param serialized the string containing the field names.
     * @param allFields  the list to search for fields with names included in
     *                   <code>serialized</code>.
     * @return a list of the fields contained in <code>serialized</code>.
     */
    @SuppressWarnings({"unchecked"})
    private List<Field> parseFields(String serialized, List<Field> allFields) {
        List<Field> selected = new ArrayList<Field>();
        // Names are unescaped only after splitting, so escaped commas stay inside names. Names
        // that match no field are dropped without error, and the result follows the string's
        // order.
        for (String name : serialized.split(",")) {
            name = unescapeComma(name);
            FieldWithName field = findField(name, allFields);
            if (field != null) {
                selected.add((Field) field);
            }
        }
        return selected;
    }

    /**
     * Converts the supplied list of fields to
     * a String.  See {@link #parseSelection(String)} for
     * a description of this string's contents.
     *
     * @param fields The fields to be converted.
     * @return The String representation of the fields.
     */
    public String formatSelection(List<Field> fields) {
        // For example, fields named "x" and "a,b" produce "x,a%2Cb".
        return fields.stream().map(f -> escapeComma(f.getName())).collect(Collectors.joining(","));
    }

    /**
     * Searches for a field in the supplied list with the supplied name.
     *
     * @param name   the name of the field to find.
     * @param fields the list to search in.
     * @return the field with the given name or <code>null</code> if the supplied list contains
     *         no fields with the given name.
     */
    private Field findField(String name, List<Field> fields) {
        for (FieldWithName field : fields) {
            // The first field with a matching name wins, which is why names are expected to be
            // unique.
            if (field.getName().equals(name)) {
                return (Field) field;
            }
        }
        return null;
    }

    private static String escapeComma(String text) {
        return text.replace(",", COMMA_ESCAPE);
    }

    private static String unescapeComma(String text) {
        return text.replace(COMMA_ESCAPE, ",");
    }

    public void setFields(List<Field> fields) {
        listModel.clear();
        for(FieldWithName field : fields) {
            listModel.addElement((Field) field);
        }
        this.fields = fields;
        // Replacing the fields also selects all of them.
        setValue(this.fields);
    }

    protected JComponent createComponent() {
        return createList();
    }

    protected void setValueOnComponent(JComponent component, Object value) {
        selectFields((JList)component, (List<Field>)value);
    }


    @SuppressWarnings("unchecked")
    public String getValueAsString(Object value) {
        return formatSelection((List<Field>)value);
    }

    @SuppressWarnings("unchecked")
    public Object getValueFromString(String value) {
        return parseSelection(value);
    }

}
