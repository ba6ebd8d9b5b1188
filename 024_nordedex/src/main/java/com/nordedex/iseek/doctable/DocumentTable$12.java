package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

/**
 * First hop of a deferred chain on the captured frame.
 */
class DocumentTable$12 implements Runnable {
  final ISeekDocumentFrame val$frame;

  DocumentTable$12(ISeekDocumentFrame frame) {
    this.val$frame = frame;
  }

  public void run() {
    // Each invokeLater hop lets events queued earlier run first.
    SwingUtilities.invokeLater(new DocumentTable$16(this));
  }
}
