/*
 * Focus listener that stops editing on the document table whenever the combo box loses focus, with
 * no check for temporary losses.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DocumentTable$37 extends FocusAdapter {
  final DocumentTable$36 this$2;

  DocumentTable$37(DocumentTable$36 outer) {
    this.this$2 = outer;
  }

  public void focusLost(FocusEvent e) {
    ((DocumentTable.GeneiousComboCellEditor)this.this$2.this$0.this$1).this$0.editingStopped(null);
  }
}
