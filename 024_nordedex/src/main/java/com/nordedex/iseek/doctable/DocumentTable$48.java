package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selects all rows; enabled even with nothing selected.
 */
class DocumentTable$48 implements ActionListener {
  final DocumentTable$47 this$1;

  DocumentTable$48(DocumentTable$47 outer) {
    this.this$1 = outer;
  }

  public void actionPerformed(ActionEvent e) {
    this.this$1.this$0.selectAll();
  }
}
