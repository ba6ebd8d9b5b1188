package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DocumentTable$45 implements ListSelectionListener {
  final DocumentTable this$0;

  DocumentTable$45(DocumentTable table) {
    this.this$0 = table;
  }

  /**
   * Coalesces bursts: adjusting events are skipped.
   */
  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) {
      return;
    }

    // While a pass is pending, further events return here and are not forwarded to listeners.
    if (this.this$0.pendingSelectionChanged) {
      return;
    }
    this.this$0.pendingSelectionChanged = true;
    Utils.invokeLater(new DocumentTable$46(this));
    for (ListSelectionListener selectionListener : this.this$0.listSelectionListeners)
      selectionListener.valueChanged(e);
  }
}
