/*
 * Menu action with a name and icon that starts in-place editing of one fixed cell in a given
 * table, using the row and column captured when the popup menu was built.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.components.GTable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class DocumentTable$12$2 extends AbstractAction {
  final GTable popupTable;
  final int row;
  final int column;
  final DocumentTable$47 this$1;

  DocumentTable$12$2(DocumentTable$47 outer, String name, Icon icon, GTable table, int row, int column) {
    super(name, icon);
    this.this$1 = outer;
    this.popupTable = table;
    this.row = row;
    this.column = column;
  }

  public void actionPerformed(ActionEvent e) {
    // Row and column come from rowAtPoint and columnAtPoint, so they are view indices of
    // popupTable.
    this.popupTable.editCellAt(this.row, this.column);
  }
}
