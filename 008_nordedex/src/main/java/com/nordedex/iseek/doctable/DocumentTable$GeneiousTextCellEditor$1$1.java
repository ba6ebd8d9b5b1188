/*
 * Runnable that focuses val$textField, registers a DocumentTable$GeneiousTextCellEditor$1$1$1
 * focus listener and selects all of the field's text, so typing replaces the old value.
 */
package com.nordedex.iseek.doctable;

public class DocumentTable$GeneiousTextCellEditor$1$1
    implements Runnable
{

    public final DocumentTable$GeneiousTextCellEditor$1 this$2;

    public DocumentTable$GeneiousTextCellEditor$1$1(DocumentTable$GeneiousTextCellEditor$1 delegate)
    {
        super();
        this$2 = delegate;
    }

    public void run()
    {
        this$2.val$textField.requestFocusInWindow();
        this$2.val$textField.addFocusListener(new DocumentTable$GeneiousTextCellEditor$1$1$1(this));
        // Example: for the text "abc", the selection runs from index 0 to 3, the whole string.
        this$2.val$textField.setSelectionStart(0);
        this$2.val$textField.setSelectionEnd(this$2.val$textField.getText().length());
        this$2.val$textField.repaint();
    }
}
