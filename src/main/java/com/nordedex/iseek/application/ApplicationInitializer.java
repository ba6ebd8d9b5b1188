/*
 * Sets up the process-wide state needed before any Geneious code runs. initialize sets system
 * properties and the default locale, then has each public-API facade install its implementation
 * through static setImplementation calls. The last step registers CommonUtilitiesImplementation,
 * which answers shared utility calls by delegating to ISeekServices, LicenseFacade,
 * ServiceRegistry, PluginFolders and PluginManager. Because the factory calls fill static slots,
 * later code sees whatever was registered here.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.io.IoSetup;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.privateapi.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.plugin.PluginFolders;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

public class ApplicationInitializer {

    /**
     * Switches to file based preferences and then initializes all shared Geneious code
     * via {@link #initialiseSharedTestingAndGeneiousCode()}.
     */
    public static void initialize() {

        // Use file based java.util.prefs.Preferences
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");

        // java.util.prefs picks its PreferencesFactory on first use, so the property above has to
        // be set before this call or anything else reads preferences.
        initialiseSharedTestingAndGeneiousCode();

    }

    /**
     * Adapter that routes CommonUtilities.Utilities calls to application services; the primary and
     * the current local database lookups both return the same
     * ISeekServices.getLocalDatabaseService() result.
     */
    public static class CommonUtilitiesImplementation implements CommonUtilities.Utilities {

        public WritableDatabaseService getPrimaryLocalDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        public WritableDatabaseService getCurrentLocalDatabaseService() {
            return ISeekServices.getLocalDatabaseService();
        }

        public List<WritableDatabaseService> getLocalDatabaseServices() {
            return ISeekServices.getLocalDatabaseServices();
        }

        public String getLicenseKeyHash() {
            return LicenseFacade.getLicenseKey();
        }

        public boolean hasLicenseKey() {
            return LicenseFacade.hasLicenseKey();
        }

        public JComponent selectViewer(final String nameOfViewer) {
            return ISeekServices.selectViewer(nameOfViewer);
        }

        public void addLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addLocalDatabaseSevicesListener(listener);
        }

        public void removeLocalDatabaseSevicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeLocalDatabaseSevicesListener(listener);
        }

        public void setServiceStatusProvider(final String serviceUniqueId, final StatusProvider statusProvider) {
            // getDatabaseServicePanel asserts it is on the event dispatch thread, so the lookup is
            // wrapped to run there whichever thread calls this.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    boolean create = false;
                    // Passing false means no panel is created just to receive a status provider;
                    // an unknown service ID yields null and the provider is dropped.
                    DatabaseServicePanel databaseServicePanel = getDatabaseServicePanel(serviceUniqueId, create);
                    if(databaseServicePanel != null) {
                        databaseServicePanel.setStatusProvider(statusProvider);
                    }
                }
            });
        }

        /**
         * Returns null for an unregistered ID, but throws IllegalArgumentException when the ID
         * belongs to a service that is not a WritableDatabaseService; createIfNull is passed
         * straight to the handle.
         */
        private static DatabaseServicePanel getDatabaseServicePanel(String serviceUniqueId, boolean createIfNull) {
            Utils.assertIsDispatchThread();
            ServiceHandle serviceHandle = ServiceRegistry.getService(serviceUniqueId);
            if (serviceHandle == null) {
                return null;
            }
            if (!(serviceHandle.getInternalService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceUniqueId + " is not a DatabaseService");
            }
            return (DatabaseServicePanel)serviceHandle.getServicePanel(createIfNull, DocumentUtilitiesImplementation.getMenuHelper(), ServiceRegistry.getInstance());
        }

        public boolean isServiceInitialized(String serviceUniqueId, int timeout) {
            // timeout is in milliseconds, added to the current clock; e.g. 3000 keeps re-querying
            // the registry for about three seconds, with no pause between tries.
            long t = System.currentTimeMillis()+timeout;
            ServiceHandle serviceHandle;
            // The do-while makes at least one check, so a timeout of zero or less still returns
            // true for a service that is already initialised.
            do {
            serviceHandle = ServiceRegistry.getService(serviceUniqueId);
            if(serviceHandle != null && serviceHandle.isInitialised()) {
                return true;
            }
            } while (System.currentTimeMillis() < t);
            return false;
        }

        public File getUserPluginsFolder() {
            return PluginFolders.getUserPluginsFolder();
        }

        public File getAllUsersPluginsFolder() {
            return PluginFolders.getAllUsersPluginsFolder();
        }

        public void setSelectedService(String serviceUniqueId) {
            // An unknown ID makes getService return null, and that null handle is passed on to
            // setSelectedService as it is.
            ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.getService(serviceUniqueId), null, false);
        }

        public List<String> getUninstallablePluginsWithVersionNumbers() {
            List<String> versions = new ArrayList<String>();
            for (InstalledPlugin uninstallablePlugin : PluginManager.getPluginsForInstallation()) {
                // Each entry is the plugin name, a space and the plugin's version, e.g. a plugin
                // named Foo at version 1.2 gives "Foo 1.2".
                versions.add(uninstallablePlugin.getName() + " " + uninstallablePlugin.getPlugin().getVersion());
            }
            return versions;
        }

        public boolean isSampleImportingDone() {
            return ImportSampleDocuments.isSampleImportingDone();
        }
    }

    /**
     * Initializes all code needed to use Geneious code
     */
    public static void initialiseSharedTestingAndGeneiousCode() {

        if(!Program.isRunningFromADistribution()) {
            boolean productionMode = true;
            // The assignment inside assert only runs when assertions are enabled; it sets
            // productionMode to false and the assertion holds. With assertions off, productionMode
            // stays true and the exception below is thrown.
            assert !(productionMode = false);
            if(productionMode) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }

        //xml preferences
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // Standard JVM property: URL looks up a handler for each protocol as a Handler class under
        // the named package prefix.
        System.setProperty("java.protocol.handler.pkgs", "com.nordedex.protocol.handler");

        // Called while the JVM default locale is still the one it started with, because the next
        // line replaces it.
        SystemUtilities.getDefaultLocale();
        // Force UK formatting
        Locale.setDefault(Locale.UK);

        IoSetup.initialize();

        ImportedFileOriginalTextImplementation.setImplementation();

        //document
        DocumentUtilitiesImplementation.setImplementation();

        // An already registered note type storage is kept, so calling this method again does not
        // replace it.
        if(NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }


        //plugin
        PluginUtilitiesImplementation.setImplementation();

        //utilities
        FileUtilitiesImplementation.setImplementation();

        ImportUtilitiesImplementation.setImplementation();

        QueryFactoryImplementation.setImplementation();

        WritableDatabaseServiceActions.setImplemtation();

        // Registered last, after every other facade implementation has been installed.
        CommonUtilities.setUtilities(new CommonUtilitiesImplementation());
    }
}
