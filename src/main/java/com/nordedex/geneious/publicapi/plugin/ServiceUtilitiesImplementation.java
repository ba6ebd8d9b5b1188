/*
 * Installs the ServiceUtilities implementation in one of two forms. One form answers from an
 * ISeekFrame's selected service and opens a folder chooser through ResultsManager. The other form
 * returns null for both queries.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;

import java.awt.Component;

public class ServiceUtilitiesImplementation {
    public static void setImplementation(final ISeekFrame iSeekFrame) {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation(){

            public GeneiousService getSelectedService() {
                return iSeekFrame.getSelectedGeneiousService();
            }

            // Goes through ServiceUtilities.getSelectedService, so it uses whichever
            // implementation is installed at call time. The selected service's ID is passed as the
            // current service only when it is a WritableDatabaseService; otherwise null is passed.
            public WritableDatabaseService getUserSelectedFolder(Component parent) {
                String idOfCurrentService = null;
                GeneiousService selectedService = ServiceUtilities.getSelectedService();
                if(selectedService != null && selectedService instanceof WritableDatabaseService) {
                    idOfCurrentService = selectedService.getUniqueID();
                }
                return ResultsManager.selectFolder(null, null, idOfCurrentService, parent, null, null);
            }
        });
    }

    /**
     * Both methods ignore their inputs and always return null.
     */
    public static void setImplementationThatReturnsNull() {
        ServiceUtilities.setImplementation(new ServiceUtilities.Implementation(){

            public GeneiousService getSelectedService() {
                return null;
            }

            public WritableDatabaseService getUserSelectedFolder(Component parent) {
                return null;
            }
        });
    }
}
