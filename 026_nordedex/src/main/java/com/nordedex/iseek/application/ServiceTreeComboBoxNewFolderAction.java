/*
 * Action labelled "New Folder" for a service tree combo box shown in a dialog. It asks for a
 * folder name, creates a child folder under the selected service, and then refreshes the combo and
 * selects the new folder on the event thread. A DatabaseServiceException is printed and shown to
 * the user in a message dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.ThreadUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class ServiceTreeComboBoxNewFolderAction extends AbstractAction {
    final ServiceTreeComboBox combo;
    final JDialog dialog;

    public ServiceTreeComboBoxNewFolderAction(ServiceTreeComboBox combo, JDialog dialog) {
        super("New Folder");
        this.combo = combo;
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // The cast assumes the selected service is writable; any other kind of service raises a
        // ClassCastException here.
        WritableDatabaseService selectedService = (WritableDatabaseService) combo.getSelectedService();
        final String folderName = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(selectedService, dialog);
        // A null name ends the action and no folder is created.
        if (folderName == null) return;
        try {
            final WritableDatabaseService newService = selectedService.createChildFolder(folderName);
            // Refreshing first means the new folder is already in the tree when setSelectedService
            // selects it.
            ThreadUtils.runOnEventThread(new Runnable() {
                public void run() {
                    combo.refresh();
                    combo.setSelectedService(newService);
                }
            });
        } catch (DatabaseServiceException ex) {
            ex.printStackTrace();
            Dialogs.showMessageDialog("can't create folder: " + ex.getMessage());
        }
    }
}
