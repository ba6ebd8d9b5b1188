/*
 * Abstract DefaultCellEditor base that wraps either a JComboBox or a JTextField and keeps the
 * owning DocumentTable in this$0, so subclasses and their delegates can reach it.
 */
package com.nordedex.iseek.doctable;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public abstract class DocumentTable$GeneiousDefaultCellEditor extends DefaultCellEditor {
    public final DocumentTable this$0;

    public DocumentTable$GeneiousDefaultCellEditor(DocumentTable documenttable, JComboBox jcombobox) {
        super(jcombobox);
        this$0 = documenttable;
    }

    public DocumentTable$GeneiousDefaultCellEditor(DocumentTable documenttable, JTextField jtextfield) {
        super(jtextfield);
        this$0 = documenttable;
    }
}
