/*
 * Links a JTextField to a table cell editor, filling the field from the editor's getEditorValue
 * and returning the field's current text as the edited value.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

class DocumentTable$GeneiousTextCellEditor$1 extends DefaultCellEditor.EditorDelegate {
    final DocumentTable.GeneiousTextCellEditor editor;
    final DocumentTable table;
    final JTextField textField;
    final boolean isTheNameColumn;

    DocumentTable$GeneiousTextCellEditor$1(DocumentTable.GeneiousTextCellEditor textCellEditor, DocumentTable iseekdocumenttable, JTextField jtextfield, boolean bool) {
        textCellEditor.super();
        this.editor = textCellEditor;
        table = iseekdocumenttable;
        textField = jtextfield;
        isTheNameColumn = bool;
    }

    @Override
    public void setValue(Object value) {
        // The cast requires getEditorValue to return a String or null here; any other type throws
        // ClassCastException.
        textField.setText((String) editor.getEditorValue(value));
        V v = new V(this);
        com.nordedex.geneious.common.b.b.b("setVal cell editor");
        Utils.b(v);
    }

    @Override
    public Object getCellEditorValue() {
        return textField.getText();
    }
}
