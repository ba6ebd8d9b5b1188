/*
 * Listener that reacts to any change notification by scheduling the table's checkMenuActions via
 * DocumentTable$44 and ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.util.SimpleListener;

class DocumentTable$40 implements SimpleListener {
  final DocumentTable this$0;

  DocumentTable$40(DocumentTable table) {
    this.this$0 = table;
  }

  public void objectChanged() {
    ThreadUtilities.invokeNowOrLater(new DocumentTable$44(this));
  }
}
