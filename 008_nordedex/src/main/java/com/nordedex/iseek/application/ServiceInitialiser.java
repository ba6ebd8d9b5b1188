package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.plugins.local.LocalDatabaseService;

import java.util.List;

public class ServiceInitialiser
{

    private static ISeekServices seekServices;
    private static ServiceWrapper serviceWrapper;
    /** all service related initialisation and 'first' connection */

    public static ISeekServices initServices()
    {
        // Returns null for a missing document, a logged RepositoryException or an
        // UnsupportedOperationException, and never throws them.
        DocumentUtilities.setUtilities(new DocumentUtilities.Utilities() {
            public final AnnotatedPluginDocument getDocumentByURN(URN urn) {
                try {
                    AnnotatedDocument document = LocalRepository.getLocalRepository().getDocument(urn);
                    if(document!=null){
                        return document;
                    }else{
                        Logs.logWarning("getDocumentByURN("+urn+") ="+ null);
                        return null;
                    }
                } catch (RepositoryException e) {
                    Logs.logWarning("getDocumentByURN("+urn+") ="+ e);
                } catch (UnsupportedOperationException e) {
                    return null;
                }
                return null;
            }
            public final void documentsGenerated(List<AnnotatedPluginDocument> documents, boolean isAlignment)
            {
                // Documents are saved through the selected service only if it is a
                // DocumentImporter; otherwise null is passed.
                GeneiousService selectedService = ISeekFrame.getInstance().getSelectedGeneiousService();
                DocumentImporter service = null;
                if(selectedService instanceof DocumentImporter){
                    service = (DocumentImporter)selectedService;
                }
                ResultsManager.saveDocumentList(documents, service, isAlignment);
            }
        });
        // Order matters: the wrapper is connected and made current before plugins load, and
        // notifications are enabled only after plugins are initialised.
        seekServices = new ISeekServices();
        serviceWrapper = new TheOnlyServiceWrapperImplementation(seekServices);
        serviceWrapper.connect();
        ServicesManager.setCurrentService(serviceWrapper);
        PluginManager.loadPlugins();
        PluginManager.initializePlugins();

        ServiceWrapper.Util.setNotificationsEnabled(true);
        return seekServices;
    }

    public static ServiceWrapper getLocalDatabaseServiceWrapper()
    {
        // Needs initServices to have run, or serviceWrapper is null. Returns the first child
        // wrapping a LocalDatabaseService, or null if none does.
        List<ServiceWrapper> localDatabaseServiceWrapper = serviceWrapper.getChildren((ServiceListener) null);
        // This loop variable hides the static serviceWrapper field.
        for(ServiceWrapper serviceWrapper : localDatabaseServiceWrapper){
            GeneiousService service = serviceWrapper.getService();
            if(service instanceof LocalDatabaseService){
                return serviceWrapper;
            }
        }
        return null;
    }

    public static ServiceWrapper getServiceWrapper()    {        return serviceWrapper;    }

    public static ISeekServices getSeekServices()     {         return seekServices;    }
}
