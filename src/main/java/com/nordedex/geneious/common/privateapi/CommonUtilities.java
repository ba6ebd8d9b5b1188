/*
 * Gives static access to services used across the whole program; most methods forward to a single
 * Utilities implementation installed once through setUtilities. It also holds a clean-install flag
 * that may be set only once, a few mutable mode flags, a helper that strips URN summary suffixes,
 * document-class checks done by class name at runtime, and a helper that forces garbage
 * collection. setUtilities must run before any method that forwards to it, and setCleanInstall
 * must run before isCleanInstall outside tests.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

public class CommonUtilities {

    /**
     * Each of these two IDs is matched against service.getUniqueID() by the root-service checks
     * below.
     */
    public static final String SEARCH_RESULTS_SERVICE_UNIQUE_ID = "SearchResults";
    public static final String LOCAL_DATABASE_SERVICE_UNIQUE_ID = "LocalDocuments";
    /**
     * Records whether setCleanInstall has run, so "not yet set" can be told apart from a
     * clean-install value of false.
     */
    private static AtomicBoolean cleanInstallSet = new AtomicBoolean(false);
    private static boolean cleanInstall = false;
    public static boolean testingDelayedShowingFolderViews = false;
    public static final String DELETED_ITEMS_NAME = "Deleted Items";

    private CommonUtilities() {
    }

    public static boolean isSearchResultsRootService(WritableDatabaseService service) {
        return SEARCH_RESULTS_SERVICE_UNIQUE_ID.equals(service.getUniqueID());
    }

    public static boolean isLocalDatabaseRootService(WritableDatabaseService service) {
        return LOCAL_DATABASE_SERVICE_UNIQUE_ID.equals(service.getUniqueID());
    }

    public static WritableDatabaseService getCurrentLocalDatabaseService() {
        return getUtilities().getCurrentLocalDatabaseService();
    }

    public static WritableDatabaseService getPrimaryLocalDatabaseService() {
        return getUtilities().getPrimaryLocalDatabaseService();
    }

    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        return getUtilities().getLocalDatabaseServices();
    }

    public static boolean isCleanInstall() {
        // Under a test run this returns true without setCleanInstall ever having been called.
        if(TestGeneious.isRunningTest()) {
            return true;
        }
        if (!cleanInstallSet.get()) {
            throw new IllegalStateException("Can't call isCleanInstall this early");
        }
        return cleanInstall;
    }

    public static void setCleanInstall(boolean cleanInstall) {
        // getAndSet checks and marks in one atomic step, so when two calls race only the first
        // gets through; every later call throws.
        if(cleanInstallSet.getAndSet(true)) {
            throw new IllegalStateException("setCleanInstall can only be called once");
        }
        CommonUtilities.cleanInstall = cleanInstall;
    }

    public static String getLicenseKeyHash() {
        return getUtilities().getLicenseKeyHash();
    }

    public static JComponent selectViewer(String viewerUrn) {
        return getUtilities().selectViewer(viewerUrn);
    }

    public static boolean hasLicenseKey() {
        return getUtilities().hasLicenseKey();
    }

    public static void setServiceStatusProvider(String serviceName, StatusProvider statusProvider) {
        getUtilities().setServiceStatusProvider(serviceName, statusProvider);
    }

    public static void setSelectedService(String urn) {
        getUtilities().setSelectedService(urn);
    }

    public static List<String> getUninstallablePluginsWithVersionNumbers() {
        return getUtilities().getUninstallablePluginsWithVersionNumbers();
    }

    public static boolean isServiceInitialized(String serviceUrn, int maximumSeconds) {
        return getUtilities().isServiceInitialized(serviceUrn, maximumSeconds);
    }

    /**
     * Null until setUtilities runs, and every forwarding method calls through it, so calling any
     * of them earlier throws NullPointerException.
     */
    private static Utilities utilities = null;

    private static Utilities getUtilities() {
        return utilities;
    }

    public static boolean isRunningFromScript() {
        // On a server this is true whatever the runningFromScript flag holds.
        return Geneious.isServer() || runningFromScript;
    }

    private static boolean runningFromScript = false;

    public static void setRunningFromScript(boolean runningFromScript) {
        CommonUtilities.runningFromScript = runningFromScript;
    }

    private static final Object utilitiesLock = new Object();
    
    public interface Utilities {
        String getLicenseKeyHash();

        boolean hasLicenseKey();

        /**
         * @return The "primary" local database service
         */
        WritableDatabaseService getPrimaryLocalDatabaseService();

        /**
         * @return The currently selected local database service in the explorer
         */
        WritableDatabaseService getCurrentLocalDatabaseService();

        /**
         * @return A list of the local database services.
         */
        List<WritableDatabaseService> getLocalDatabaseServices();

        JComponent selectViewer(String type);

        void setServiceStatusProvider(String serviceName, StatusProvider statusProvider);

        void setSelectedService(String serviceUrn);

        List<String> getUninstallablePluginsWithVersionNumbers();

        boolean isSampleImportingDone();

        boolean isServiceInitialized(String serviceUrn, int maximumSeconds);

        File getUserPluginsFolder();

        File getAllUsersPluginsFolder();
    }

    public static void setUtilities(Utilities utilities) {
        // The lock makes the null check and the assignment one step, so concurrent callers cannot
        // both install an implementation.
        synchronized (utilitiesLock) {
            if (CommonUtilities.utilities != null) {
                throw new IllegalStateException("utilities can be set only once.");
            }
            CommonUtilities.utilities = utilities;
        }
    }


    public static final String SUMMARY_URN_SUFFIX = ".summary";

    public static String removeSummarySuffixes(String urnString) {
        // The loop strips repeated suffixes; for example, "a.summary.summary" becomes "a". A
        // string without the suffix, including an empty one, is returned unchanged.
        while (urnString.endsWith(SUMMARY_URN_SUFFIX)) {
            urnString = urnString.substring(0, urnString.length() - SUMMARY_URN_SUFFIX.length());
        }
        return urnString;
    }

    public static boolean isSampleImportingDone() {
        // Reads the field directly, so the same precondition applies: setUtilities must already
        // have run.
        return utilities.isSampleImportingDone();
    }

    /**
     * For Moorea Only!
     *
     * @return true if the Biocode plugin is available
     */
    public static boolean isMooreaProject() {
        // Outside a distribution the check is whether the plugin class loads. Inside one, the file
        // names in the all-users plugins folder and then the user plugins folder are scanned for
        // the package string.
        if(!Program.isRunningFromADistribution()) {
            try {
                Class.forName("com.nordedex.plugins.biocode.BiocodePlugin");
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        String[] names = getUtilities().getAllUsersPluginsFolder().list();
        // File.list returns null when the folder cannot be listed, and that case counts as no
        // match.
        if(names != null) {
            for (String name : names) {
                if (name.contains("com.nordedex.plugins.biocode")) {
                    return true;
                }
            }
        }
        names = getUtilities().getUserPluginsFolder().list();
        if(names != null) {
            for (String name : names) {
                if (name.contains("com.nordedex.plugins.biocode")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(SequenceDocument sequenceDocument) {
        // The instanceof test also accepts subclasses of DefaultSequenceDocument.
        return sequenceDocument instanceof DefaultSequenceDocument || isAbstractGenbankDocument(sequenceDocument);
    }

    private static boolean isAbstractGenbankDocument(SequenceDocument sequenceDocument) {
        Class genbankClass;
        try {
            // The class is found by name at runtime, so this code does not need that plugin to
            // compile; if it cannot be loaded, the answer is false.
            genbankClass = PluginUtilities.getClass("com.nordedex.plugins.ncbi.AbstractGenbankDocument");
        } catch (ClassNotFoundException e) {
            return false;
        }
        // isAssignableFrom also accepts documents whose class is a subclass of the named class.
        return genbankClass.isAssignableFrom(sequenceDocument.getClass());

    }

    private static boolean displayDataAboutNextSearch = false;

    public static void setDisplayDataAboutNextSearch(boolean displayDataAboutNextSearch) {
        CommonUtilities.displayDataAboutNextSearch = displayDataAboutNextSearch;
    }

    public static boolean isDisplayDataAboutNextSearch() {
        return displayDataAboutNextSearch;
    }
    public static void gc() {
        // The array length is maxMemory/4 ints, which is maxMemory bytes in total, more than the
        // heap can give. For example, a 2,000,000,000-byte heap asks for 500,000,000 ints, or
        // 2,000,000,000 bytes.
        long biggestPossibleAllocation = Runtime.getRuntime().maxMemory() / 4;
        // A heap above about 8 GiB would need an int count over Integer.MAX_VALUE, so the
        // allocation is skipped and only logged.
        if(biggestPossibleAllocation <= Integer.MAX_VALUE) {
            int massiveArraySize = (int) biggestPossibleAllocation;
            // do the garbage collection
            try {
                Logs.temp("To force everything to be garbage collected, attempting to allocate an array of %,d integers (%,d bytes)", massiveArraySize, massiveArraySize * 4L);
                int[] blackhole = new int[massiveArraySize];
                // With assertions on, a successful allocation fails here.
                assert false : String.format("Should not have successfully allocated %,d bytes", massiveArraySize * 4L);
            } catch (OutOfMemoryError e) {
                // The check is that the error came from running out of heap and not from the JVM's
                // array-size limit, which would not have exercised the collector.
                assert !e.getMessage().toLowerCase().contains("exceeds vm limit") : e.getMessage();
            }
        } else {
            Logs.temp("Your max memory (%,d) is too high to force a decent garbage collection. Max=%,d", Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE * 4L);
        }
        // Called in both branches as a final request to collect.
        System.gc();
    }
}
