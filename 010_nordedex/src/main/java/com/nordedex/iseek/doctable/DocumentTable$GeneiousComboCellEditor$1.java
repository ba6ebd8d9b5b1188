/*
 * Links a JComboBox to a table cell editor: a cell value is mapped through the editor's
 * getEditorValue into the combo's selection, and the selected item is read back as the edited
 * value.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

class DocumentTable$GeneiousComboCellEditor$1 extends DefaultCellEditor.EditorDelegate {
    final DocumentTable.GeneiousComboCellEditor editor;
    final DocumentTable table;
    final JComboBox comboBox;

    DocumentTable$GeneiousComboCellEditor$1(DocumentTable.GeneiousComboCellEditor comboCellEditor, DocumentTable iseekdocumenttable, JComboBox jcombobox) {
        comboCellEditor.super();
        this.editor = comboCellEditor;
        table = iseekdocumenttable;
        comboBox = jcombobox;
    }

    @Override
    public void setValue(Object value) {
        comboBox.setSelectedItem(editor.getEditorValue(value));
        Utils.b((new T(this)));
    }

    @Override
    public Object getCellEditorValue() {
        return comboBox.getSelectedItem();
    }

    @Override
    public boolean shouldSelectCell(EventObject eventobject) {
        if (eventobject instanceof MouseEvent) {
            // So a drag never selects the cell, while presses, clicks and any non-mouse event do.
            return ((MouseEvent) eventobject).getID() != 506; // 506 == event id for mouse dragged event
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        // An editable combo keeps typed text in its editor until an action event arrives. Firing
        // one makes that text the selected item before editing stops, so getCellEditorValue
        // returns what was typed.
        if (comboBox.isEditable()) {
            // Commit edited value.
            comboBox.actionPerformed(new ActionEvent(table, 0, ""));
        }
        return super.stopCellEditing();
    }    
}
