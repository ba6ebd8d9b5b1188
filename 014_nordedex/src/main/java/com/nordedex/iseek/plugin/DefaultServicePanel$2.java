/*
 * Creates a named child folder in a writable database service and then, on the Swing event thread,
 * selects the new folder in navigation. If creation fails, the stack trace is printed and the user
 * sees a message with the reason.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.privateapi.ServiceNavigation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import javax.swing.SwingUtilities;

class DefaultServicePanel$2 implements Runnable {
    final WritableDatabaseService service;
    final String folderName;
    final DefaultServicePanel this$0;

    DefaultServicePanel$2(DefaultServicePanel panel, WritableDatabaseService service, String name) {
    super();
    this$0 = panel;
    this.service = service;
    this.folderName = name;
  }

  public void run() {
    try {
      final WritableDatabaseService childFolder = service.createChildFolder(folderName);
      // Selection is queued with invokeLater because it touches the UI, and it is queued only
      // after creation has succeeded.
      SwingUtilities.invokeLater(new Runnable() {
          final WritableDatabaseService service;
          final DefaultServicePanel$2 owner;

        {
          this.owner = DefaultServicePanel$2.this;
            this.service = childFolder;
        }

        public void run() {
          ServiceNavigation.selectService(service.getUniqueID());
        }
      });
    } catch (DatabaseServiceException e) {
          e.printStackTrace();
          Dialogs.showMessageDialog("Can't create folder: "+e.getMessage());
    }
  }
}
