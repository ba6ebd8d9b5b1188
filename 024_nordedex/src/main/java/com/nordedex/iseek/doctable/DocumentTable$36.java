/*
 * Runs after a combo cell editor starts. It focuses the combo box, adds DocumentTable$37 to end
 * editing on focus loss, and opens the popup list.
 */
package com.nordedex.iseek.doctable;

class DocumentTable$36 implements Runnable {
  final DocumentTable$GeneiousComboCellEditor$1 this$0;

  DocumentTable$36(DocumentTable$GeneiousComboCellEditor$1 outer) {
    this.this$0 = outer;
  }

  public void run() {
    this.this$0.val$comboBox.requestFocusInWindow();

    this.this$0.val$comboBox.addFocusListener(new DocumentTable$37(this));
    // showPopup needs an on-screen component, hence the isShowing check.
    if (this.this$0.val$comboBox.isShowing())
      this.this$0.val$comboBox.showPopup();
  }
}
