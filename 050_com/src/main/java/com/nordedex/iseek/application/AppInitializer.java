/*
 * Prepares the application's static service layer before anything else runs. startUp sets the Java
 * preferences factory property and then calls setUpImplementations. setUpImplementations checks
 * the build, fixes the locale and XML parser, and installs each utility implementation in a fixed
 * sequence. PrivateApiServices is the object handed to PrivateApi, and nearly all of its methods
 * forward to static helpers such as ISeekServices, ServiceManager, the license class, the plugin
 * registry and the clipboard utilities.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.CoreDocumentsInitializer;
import com.nordedex.core.documents.DocumentClipboardContent;
import com.nordedex.core.services.ServiceEntry;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.CommonDocumentFields;
import com.nordedex.geneious.common.privateapi.PrivateApi;
import com.nordedex.geneious.privateApi.PrivateApiUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.ImportedFileOriginalTextImplementation;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintableFactoryImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.PluginUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.PrivateUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.FileUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.VersionChecker;
import com.nordedex.iseek.application.versioncheck.VersionInfo;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginDescriptor;
import com.nordedex.iseek.plugin.PluginLocations;
import com.nordedex.iseek.plugin.PluginRegistry;
import com.nordedex.utilities.ClipboardUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.UtilitiesSetup;
import com.nordedex.utilities.VersionUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

import unnamed.TextProviderRegistry;

public class AppInitializer {

    public static void startUp() {
        // The preferences property is read when Preferences is first used, so it is set before
        // setUpImplementations to make any lookup during setup go through FilePreferencesFactory.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");
        setUpImplementations();
    }

    /**
     * Installed through PrivateApi.setImplementation during setup. It holds no fields, so all of
     * its state lives in the static classes it calls.
     */
    public static class PrivateApiServices implements PrivateApi.Implementation {

        public WritableDatabaseService getWritableDatabaseService() {
            return ISeekServices.getWritableDatabaseService();
        }

        /**
         * The default service and the writable service are the same object here.
         */
        public WritableDatabaseService getDefaultDatabaseService() {
            return ISeekServices.getWritableDatabaseService();
        }

        public String getLicenseKeyHash() {
            return GeneiousLicenseImplementation.getLicenseKeyHash();
        }

        public boolean hasLicensee() {
            return GeneiousLicenseImplementation.hasLicensee();
        }

        public JComponent getServiceComponent(String name) {
            return ISeekServices.getServiceComponent(name);
        }

        public void addWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.addWritableDatabaseServicesListener(listener);
        }

        public void removeWritableDatabaseServicesListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            ISeekServices.removeWritableDatabaseServicesListener(listener);
        }

        @SuppressWarnings({"SimplifiableIfStatement"})
        public void showDatabaseServicePanel(final String serviceName, final StatusProvider statusProvider) {
            // Panel creation goes through invokeNowOrLater, so this method may return before the
            // panel exists. An unknown service yields a null panel, and the status provider is
            // then never set.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    DatabaseServicePanel panel = openDatabaseServicePanel(serviceName, false);
                    if(panel != null) {
                        panel.setStatusProvider(statusProvider);
                    }
                }
            });
        }

        @SuppressWarnings("unchecked")
        private static DatabaseServicePanel openDatabaseServicePanel(String serviceName, boolean popup) {
            ClipboardUtilities.getClipboardSequence();

            ServiceEntry service = ServiceManager.findService(serviceName);
            // An unknown name gives null, but a known service that is not a
            // WritableDatabaseService throws IllegalArgumentException.
            if(service == null) {
                return null;
            }

            if (!(service.getService() instanceof WritableDatabaseService)) {
                throw new IllegalArgumentException(serviceName + " is not a DatabaseService");
            }
            // The cast relies on createPanel returning a DatabaseServicePanel for a writable
            // database service; any other panel type would throw ClassCastException.
            return (DatabaseServicePanel)
                    service.createPanel(popup,
                            DocumentUtilitiesImplementation.getMenuHelper(),
                            ServiceManager.getServiceSelector());
        }

        /**
         * Polls in a loop with no pause until the service exists and reports ready, or until the
         * deadline passes. The check always runs at least once, so a timeout of 0 still returns
         * true for a service that is already ready. With 500 ms and a service that becomes ready
         * after 200 ms, it returns true at about 200 ms.
         */
        public boolean waitForService(String name, int timeoutMillis) {
            long finishTime = System.currentTimeMillis() + timeoutMillis;
            while (true) {
                ServiceEntry service = ServiceManager.findService(name);
                if(service != null && service.isReady()) {
                    return true;
                }
                if(System.currentTimeMillis() < finishTime) {
                    continue;
                }
                break;
            }

            return false;
        }

        public File getDataDirectory() {
            return PluginLocations.getDataDirectory();
        }

        public File getTempDirectory() {
            return PluginLocations.getTempDirectory();
        }

        public void selectService(String displayName) {
            ServiceManager.getServiceSelector().setSelectedService(ServiceManager.findService(displayName), null, false);
        }

        /**
         * Each entry is the plugin name, a space, and its version; a plugin named X at version 1.2
         * gives "X 1.2".
         */
        public List<String> getInstalledPluginDescriptions() {
            List<String> result = new ArrayList<String>();
            for (PluginDescriptor desc : PluginRegistry.getPlugins()) {
                result.add(desc.getName() + " " + desc.getPlugin().getVersion());
            }
            return result;
        }

        public boolean isRegistered() {
            return RegistrationStatus.isRegistered();
        }

        /**
         * Every document must carry a SIZE field holding a LongDisplayedAsBytes, or the cast or
         * unboxing fails. Sizes of 1000 and 250 bytes give a total of 1250, which is passed along
         * with the content. The list is copied, so later changes to the caller's list do not reach
         * the clipboard.
         */
        public void setClipboardDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument selectedSequence) {
            long totalSize = 0;
            for(AnnotatedPluginDocument document : documents) {
                totalSize += ((LongDisplayedAsBytes)document.getFieldValue(CommonDocumentFields.SIZE.getCode())).longValue();
            }
            DocumentClipboardContent group;
            if (selectedSequence != null) {
                group = new DocumentClipboardContent(new ArrayList<AnnotatedPluginDocument>(documents), "", null, selectedSequence);
            } else {
                group = new DocumentClipboardContent(new ArrayList<AnnotatedPluginDocument>(documents), "", null);
            }
            group.setCut(false);
            ClipboardUtilities.setClipboardContents(group, totalSize, "document content");
        }

        public List<AnnotatedPluginDocument> getClipboardDocuments() {
            // Returns null when the clipboard holds no content of the document type; otherwise it
            // returns a new list, so callers cannot alter the stored group.
            DocumentClipboardContent result = (DocumentClipboardContent) ClipboardUtilities.getClipboardContents(DocumentClipboardContent.CLIPBOARD_TYPE);
            if(result == null) {
                return null;
            }
            return new ArrayList<AnnotatedPluginDocument>(result.getDocuments());
        }

        public SequenceDocument getClipboardSequence() {
            return ClipboardUtilities.getClipboardSequence();
        }

        /**
         * Returns a key only when a checker exists, it has info for this build kind, and that
         * info's version compares equal to the running version. Every other case returns null. The
         * lookup argument is the string "true" or "false" taken from isReleaseBuild.
         */
        public String getVersionCheckKey() {
            VersionChecker versionChecker = VersionChecker.getInstance();
            if(versionChecker == null) {
                return null;
            }
            VersionInfo info = versionChecker.getVersionInfo(BuildInfo.isReleaseBuild() + "");
            if(info == null) {
                return null;
            }
            if(0 == VersionUtilities.compareVersions(info.getVersion(), BuildInfo.getVersionString())) {
                return info.getKey();
            }
            return null;
        }
    }

    /**
     * Sets up a number of different instances required for other methods to work.
     * Call this first.
     */
    @SuppressWarnings({"UnnecessaryUnboxing"})
    public static void setUpImplementations() {
        if(Geneious.getVersion().isEmpty()) {
            throw new RuntimeException("Version shouldn't be empty");
        }
        // Non-release builds refuse to start without -ea. The `assert false` statement throws
        // AssertionError only when assertions are enabled, and catching it is the only thing that
        // sets the flag.
        if (!BuildInfo.isReleaseBuild()) {
            boolean assertionsAreEnabled = false;
            try {
                assert false;
            } catch (Throwable t) {
                assertionsAreEnabled = true;
            }

            if (!assertionsAreEnabled) {
                throw new RuntimeException("Assertions should be enabled. Use -ea in commandline options");
            }
        }
        // With this property fixed, SAXParserFactory.newInstance uses the JDK's internal Xerces
        // factory instead of searching the classpath for another provider.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        // The result is discarded. The call is placed before Locale.setDefault, so it runs while
        // the platform locale is still in effect.
        SystemUtilities.getDefaultLocale();
        Locale.setDefault(Locale.UK); // Make sure we have a consistent default locale regardless of which OS you are using

        GTextPane.initializeWorkAroundJavaBug6406218();

        // The installations that follow run in a fixed order, ending with the PrivateApi bridge
        // and the core documents.
        com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation.setImplementation();

        ImportedFileOriginalTextImplementation.setImplementation();

        DocumentUtilitiesImplementation.setImplementation();
        UtilitiesSetup.initialise();

        PrivateApiUtilitiesImplementation.setImplementation();

        // Only NoteTypeStorage is guarded, so running setup again keeps the existing storage while
        // every other implementation is installed anew.
        if (NoteTypeStorage.getNoteTypeStorage() == null) {
            NoteTypeStorage.setImplementation();
        }

        ExtendedPrintableFactoryImplementation.initialise();

        PluginUtilitiesImplementation.setImplementation();
        FileUtilitiesImplementation.setImplementation();
        SequenceUtilitiesImplementation.setImplementation();
        ImportUtilitiesImplementation.setImplementation();
        QueryFactoryImplementation.setImplementation();
        ComponentUtilitiesImplementation.setImplementation();
        PrivateUtilitiesImplementation.setImplementation();
        WritableDatabaseServiceActions.setImplemtation();
        // A new PrivateApiServices is installed each time this method runs.
        PrivateApi.setImplementation(new PrivateApiServices());
        CoreDocumentsInitializer.initialise();

        // The provider reads the clipboard on every getText call instead of keeping a snapshot.
        TextProviderRegistry.setProvider(new TextProviderRegistry.TextProvider(){

            public String getText() {
                return ClipboardUtilities.getClipboardText();
            }
        });
    }
}
