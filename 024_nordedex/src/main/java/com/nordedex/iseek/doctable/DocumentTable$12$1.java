/*
 * Menu action that asks the enclosing document table to copy the contents of the cell at a stored
 * point in a given table, using the point captured when the popup menu was built.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GTable;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DocumentTable$12$1 extends AbstractAction {
  final GTable popupTable;
  final Point point;
  final DocumentTable$47 this$1;

  DocumentTable$12$1(DocumentTable$47 outer, String name, GTable table, Point point) {
    super(name);
    this.this$1 = outer;
    this.popupTable = table;
    this.point = point;
  }

  public void actionPerformed(ActionEvent e) {
    this.this$1.this$0.copyCellContents(this.popupTable, this.point);
  }
}
