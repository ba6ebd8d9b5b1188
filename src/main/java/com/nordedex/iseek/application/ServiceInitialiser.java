package com.nordedex.iseek.application;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.plugins.local.LocalDatabaseService;

import java.util.List;

public class ServiceInitialiser
{

    private static ISeekServices seekServices;
    private static ServiceHandle serviceWrapper;
    /** all service related initialisation and 'first' connection */

    public static ISeekServices initialiseServices()
    {
        // Documents are looked up and generated documents saved through DocumentUtilitiesImplementation,
        // installed by ApplicationInitializer.
        // Order matters: the wrapper is connected and made current before plugins load, and
        // notifications are enabled only after plugins are initialised.
        seekServices = new ISeekServices();
        serviceWrapper = new TheOnlyServiceWrapperImplementation(seekServices);
        serviceWrapper.connect();
        ServicesManager.setCurrentService(serviceWrapper);
        PluginManager.initialise();

        ServiceWrapper.Util.setNotificationsEnabled(true);
        return seekServices;
    }

    public static ServiceWrapper getLocalDatabaseServiceWrapper()
    {
        // Needs initialiseServices to have run, or serviceWrapper is null. Returns the first child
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

    public static ServiceHandle getISeekServicesWrapper()    {        return serviceWrapper;    }

    public static ISeekServices getISeekServices()     {         return seekServices;    }
}
