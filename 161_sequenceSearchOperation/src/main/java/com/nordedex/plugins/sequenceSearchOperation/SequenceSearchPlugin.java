/*
 * Registers the sequence search operations and a shutdown-hook service with the host, all sharing
 * one resumption object of type b. initialize builds that object with a lookup that resolves
 * services by name. It then starts a thread that waits until every service has initialized before
 * calling a_4 on the object. getDocumentOperations adds a second, DeCypher-branded
 * SequenceSearchOperation only when isDeCypherAvailable finds that plugin.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.x;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequenceSearchPlugin extends NordedexGeneiousPlugin {

    static final GeneiousActionOptions addRemoveDatabasesAction = new GeneiousActionOptions("Add/Remove Databases").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.23).addSubmenuDivider(0.6);

    /**
     * Assigned in initialize, and then the same instance is passed to each operation and to the
     * shutdown-hook service.
     */
    private b resumptionIdentifier;

    public String getName() {
        return "Sequence Searching";
    }

    public String getDescription() {
        return "Provides the sequence search interface";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The general search sits at toolbar 0.13 and Tools menu 0.21, just before the DeCypher entry
     * at 0.14 and 0.22.
     */
    private final GeneiousActionOptions sequenceSearchAction = new GeneiousActionOptions("Sequence Search...",
            "Search for sequences in a databases by similarity (eg. BLAST)",
            IconUtilities.getIcons("sequenceSearch16.png", "sequenceSearch24.png")
    ).setInMainToolbar(true, 0.13).setToolbarName("Sequence Search").setInPopupMenu(true, 0.23).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.21);
    
    private final GeneiousActionOptions decypherSearchAction = new GeneiousActionOptions("DeCypher® Search...",
            "Search for sequences in a databases using DeCypher® technology",
            IconUtilities.getIcons("decypherLogo16.png", "decypherLogo24.png")
    ).setInMainToolbar(true, 0.14).setToolbarName("DeCypher®").setInPopupMenu(true, 0.22).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.22).setProOnly(true);

    /**
     * Four operations are always present. The DeCypher operation is added last and is the only one
     * that passes a service name to its search options, since the general search passes null.
     */
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>(Arrays.asList(
                new SequenceSearchOperation(resumptionIdentifier, sequenceSearchAction, "sequenceSearch", null),
                new AddDatabaseOperation(),
                new RemoveDatabaseOperation(),
                new ServicesSetupOperation()
        ));
        if(isDeCypherAvailable()) {
            operations.add(new SequenceSearchOperation(resumptionIdentifier, decypherSearchAction, "decypherSearch", "TheOneAndOnlySuperUniqueTimeLogicSuperService"));
        }

        return operations.toArray(new DocumentOperation[operations.size()]);
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new SequenceSearchShutdownHookService(resumptionIdentifier)
        };
    }

    public void initialize(File pluginDirectory, File pluginDataStorageDirectory) {
        try {
            resumptionIdentifier = new b(new c() {
                public GeneiousService a(String serviceName) {
                    return PluginUtilities.getGeneiousService(serviceName);
                }
            });
        } catch (XMLSerializationException e) {
            r.a("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
        }

        // load the saved searches once all services have been initialized
        new Thread("initialize SequenceSearchResumptionIdentifier") {
            public void run() {
                try {
                    // Waiting here avoids resolving saved searches through the lookup before the
                    // services they name exist.
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    resumptionIdentifier.a_4();
                } catch (DatabaseServiceException e) {
                    // A load failure is reported only when resumptionIdentifier.a_3() returns
                    // false.
                    if(!resumptionIdentifier.a_3()) {
                        r.a("Failed to load resumable sequence searches, searches will not be saved or resumed.", e);
                    }
                }
            }
        }.start();
    }
        
    /**
     * Null means not yet checked; after the first check the result, true or false, is cached for
     * the life of the class.
     */
    private static Boolean deCypherAvailable = null;
    
    /**
     * Synchronized so only one thread runs the check. It first looks for the plugin path under
     * ae.a() and through x.a, then tries loading the class. A ClassNotFoundException leaves the
     * earlier false in place, and Class.forName never returns null, so a loaded class means true.
     */
    public static synchronized boolean isDeCypherAvailable() {
        if(deCypherAvailable == null) {
            String path = "plugins/" + "com.nordedex.plugins.timelogic" + ".DeCypherPlugin";
            deCypherAvailable = new File(ae.a(), path).exists() || x.a(path).exists();
            if(!deCypherAvailable) {
                try {
                    String className = "com.nordedex.plugins.timelogic" + ".DeCypherPlugin";
                    deCypherAvailable = (Class.forName(className) != null);
                } catch (ClassNotFoundException e) {
                    //do nothing
                }
            }
        }
        return deCypherAvailable;
    }
}
