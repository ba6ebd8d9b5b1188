/*
 * Editor delegate that moves values between a DocumentTable$GeneiousTextCellEditor and its text
 * field. setValue writes the converted value as text and schedules focus and selection, and
 * getCellEditorValue reads the raw text back.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class DocumentTable$GeneiousTextCellEditor$1 extends DefaultCellEditor.EditorDelegate {

    public final DocumentTable val$this$0;
    public final JTextField val$textField;
    public final DocumentTable$GeneiousTextCellEditor this$1;

    public DocumentTable$GeneiousTextCellEditor$1(DocumentTable$GeneiousTextCellEditor geneioustextcelleditor, DocumentTable documenttable, JTextField jtextfield) {
        // EditorDelegate is an inner class of DefaultCellEditor, so its constructor needs the
        // enclosing editor instance, which this qualified super call supplies.
        geneioustextcelleditor.super();
        this$1 = geneioustextcelleditor;
        val$this$0 = documenttable;
        val$textField = jtextfield;
    }

    public final void setValue(Object obj)
    {
        // convertValue must return a String or null here, or the cast throws ClassCastException.
        val$textField.setText((String)this$1.convertValue(obj));
        // focuses the text field and selects its whole text later on the event thread
        DocumentTable$GeneiousTextCellEditor$1$1 runnable = new DocumentTable$GeneiousTextCellEditor$1$1(this);

        Logs.logFineSilently("setVal cell editor");
        Utils.invokeLater(runnable);

    }

    public final Object getCellEditorValue()
    {
        return val$textField.getText();
    }

}
