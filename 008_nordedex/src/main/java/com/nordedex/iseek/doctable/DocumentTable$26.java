/*
 * Text cell editor for integer columns: non-empty text is returned as an Integer, so "42" becomes
 * 42, while "" passes through as an empty String.
 */
package com.nordedex.iseek.doctable;

import javax.swing.JTextField;

public class DocumentTable$26 extends DocumentTable$GeneiousTextCellEditor {
    public final DocumentTable this$0$;

    public DocumentTable$26(DocumentTable documenttable, JTextField jtextfield){
        super(documenttable, jtextfield);
        this$0$ = documenttable;
    }

    public final Object getCellEditorValue() {
        Object val = super.getCellEditorValue();
        // Text that is not a valid int makes parseInt throw NumberFormatException.
        if (!val.equals("")) {
            val = Integer.parseInt("" + val);
        }
        return val;
    }
}
