/*
 * Menu action with a name only that calls the enclosing table's changeColorOfDocuments and ignores
 * the event itself.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DocumentTable$12$3 extends AbstractAction {
  final DocumentTable$47 this$1;

  DocumentTable$12$3(DocumentTable$47 outer, String name) {
    super(name);
    this.this$1 = outer;
  }

  public void actionPerformed(ActionEvent e) {
    this.this$1.this$0.changeColorOfDocuments();
  }
}
