/*
 * Focus listener that stops editing on the document table when the text field loses focus for
 * good.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class DocumentTable$39 extends FocusAdapter {
  final DocumentTable$38 this$2;

  DocumentTable$39(DocumentTable$38 outer) {
    this.this$2 = outer;
  }

  public void focusLost(FocusEvent e) {
    // A temporary focus loss, or one with no opposite component, keeps the edit open.
    if ((e.getOppositeComponent() == null) || (e.isTemporary())) {
      return;
    }
    ((DocumentTable.GeneiousTextCellEditor)this.this$2.this$0.this$1).this$0.editingStopped(null);
  }
}
