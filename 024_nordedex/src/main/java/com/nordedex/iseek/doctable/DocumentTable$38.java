/*
 * Runs after a text cell editor starts. It focuses the field, adds DocumentTable$39 to end editing
 * on focus loss, and selects the text.
 */
package com.nordedex.iseek.doctable;

class DocumentTable$38 implements Runnable {
  final DocumentTable$GeneiousTextCellEditor$1 this$0;

  DocumentTable$38(DocumentTable$GeneiousTextCellEditor$1 outer) {
    this.this$0 = outer;
  }

  public void run() {
    this.this$0.val$textField.requestFocusInWindow();

    this.this$0.val$textField.addFocusListener(new DocumentTable$39(this));
    this.this$0.val$textField.setSelectionStart(0);
    String text = this.this$0.val$textField.getText();
    int length = text.length();

    // In the name column the trailing " (reversed)" marker stays unselected. For example, "seq1
    // (reversed)" has length 15, and subtracting 11 selects only "seq1" (0 to 4).
    if ((this.this$0.val$isTheNameColumn) && (text.endsWith(" (reversed)")))
    {
      length -= " (reversed)".length();
    }
    this.this$0.val$textField.setSelectionEnd(length);
    this.this$0.val$textField.repaint();
  }
}
