/*
 * Runnable that focuses val$comboBox, registers a DocumentTable$GeneiousComboCellEditor$1$1$1
 * focus listener and opens the combo box popup.
 */
package com.nordedex.iseek.doctable;

public class DocumentTable$GeneiousComboCellEditor$1$1
    implements Runnable
{

    public final DocumentTable$GeneiousComboCellEditor$1 this$2;

    public DocumentTable$GeneiousComboCellEditor$1$1(DocumentTable$GeneiousComboCellEditor$1 delegate)
    {
        super();
        this$2 = delegate;
    }

    public void run()
    {
        this$2.val$comboBox.requestFocusInWindow();
        this$2.val$comboBox.addFocusListener(new DocumentTable$GeneiousComboCellEditor$1$1$1(this));
        // Opening a popup needs the combo box's screen location, which exists only while the combo
        // box is showing.
        if(this$2.val$comboBox.isShowing())
        {
            this$2.val$comboBox.showPopup();
        }
    }
}
