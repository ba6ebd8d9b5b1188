/*
 * Connects the private API facade to the application's internals. setImplementation installs one
 * instance into PrivateApiUtilities, and from then on each method hands its work to local
 * services, the main frame, the licensing classes, the local database importer or Java
 * preferences. Shutdown goes through ThreadUtilities.invokeNowOrWait and returns the frame's
 * answer. The SaaS certificate methods check their arguments and turn licensing exceptions into
 * API exceptions. The cloud login flag is saved as a string in a preference child node and read
 * back with Boolean.valueOf, so a value that was never stored reads as false.
 */
package com.nordedex.geneious.privateApi;

import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.properties.GeneiousProperties;
import com.nordedex.geneious.privateApi.preferences.JavaPreferencesStorer;
import com.nordedex.geneious.privateApi.preferences.SingleValueStorer;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.ImportOutcome;
import com.nordedex.iseek.application.ImportUndoManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.registration.LicenseKeyRegistrationValue;
import com.nordedex.iseek.license.registration.LicenseKeyRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;

import jebl.util.ProgressListener;

public class PrivateApiUtilitiesImplementation implements PrivateApiUtilities.Implementation {

    /**
     * Private, so the only instance is the one setImplementation creates.
     */
    private PrivateApiUtilitiesImplementation() {

    }

    /**
     * Read and written only inside the synchronized setImplementation, which is what keeps a
     * second install from happening.
     */
    private static boolean implementationSet = false;

    /**
     * The first call installs an instance and later calls do nothing. Because the method is
     * synchronized, two threads calling it at once cannot both install.
     */
    public static synchronized void setImplementation() {
        if (!implementationSet) {
            PrivateApiUtilities.setImplementation(new PrivateApiUtilitiesImplementation());
            implementationSet = true;
        }
    }

    public List<WritableDatabaseService> getLocalDatabaseServices() {
        return ISeekServices.getLocalDatabaseServices();
    }

    public void removeDisplayableFields(Class<? extends PluginDocument> pluginClass, List<String> fieldCodes) {
        DisplayableFieldsManager.removeDisplayableFields(pluginClass, fieldCodes);
    }

    public boolean shutdownGeneious() {
        return ThreadUtilities.invokeNowOrWait(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The main frame is cast to ISeekFrame. Callers should check canShutdownGeneious
                // first, because a null frame would make this call throw.
                return ((ISeekFrame) GuiUtilities.getMainFrame()).tryShutdown(true, true, null, null);
            }
        });
    }

    public boolean canShutdownGeneious() {
        return GuiUtilities.getMainFrame() != null;
    }

    public void displayTalkbackDialog(Throwable throwable) {
        ErrorUtilities.showTalkbackDialog(throwable);
    }

    /**
     * Returns null in three cases: outside client mode, when the selected panel is not a
     * DatabaseServicePanel, or when that panel's table has no document collection.
     */
    public Lock getCurrentlyViewedDocumentsReadBlockingLock() {
        if(!Geneious.isClient()) {
            return null;
        }
        ServicePanel servicePanel = ServicePanelManager.getInstance().getSelectedServicePanel();
        if(servicePanel instanceof DatabaseServicePanel) {
            DocumentCollection documents = ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getDocuments();
            return documents != null ? documents.getReadBlockingLock() : null;
        }
        return null;
    }

    /**
     * Arguments are checked in order: certificate null, certificate empty, licensee null, licensee
     * empty. For example, a null certificate with an empty licensee fails on the certificate.
     * Missing arguments raise IllegalArgumentException, while a malformed certificate raises
     * LicenseException before any registration is attempted.
     */
    public void registerSaasCertificate(String licenseeName, String certificate) throws PrivateApiUtilities.LicenseException {
        if(certificate == null) {
            throw new IllegalArgumentException("Certificate cannot be null");
        }
        if(certificate.length() == 0) {
            throw new IllegalArgumentException("Certificate cannot be empty");
        }
        if(licenseeName == null) {
            throw new IllegalArgumentException("licenseeName cannot be null");
        }
        if(licenseeName.length() == 0) {
            throw new IllegalArgumentException("licenseeName cannot be empty");
        }
        if(!LicenseKeyRegistrationValue.isValid(certificate)) {
            throw new PrivateApiUtilities.LicenseException("Certificate is invalid");
        }
        try {
            LicenseKeyRegistrar.register(certificate, licenseeName, true);
        } catch (InvalidLicenseException e) {
            // An already-registered certificate is recognised only by the message prefix and
            // mapped to the AlreadyRegistered subtype. Any other failure keeps its message.
            if(e.getMessage().startsWith(LicenseMessages.ALREADY_REGISTERED_PREFIX)) {
                throw new PrivateApiUtilities.LicenseException.AlreadyRegistered();
            }
            throw new PrivateApiUtilities.LicenseException(e.getMessage());
        }
    }

    @Override
    public void deleteSaasCertificate() throws BackingStoreException {
        // Does nothing unless a per-user SaaS certificate is in use. The preferred method is set
        // back to Geneious before reload so that the reload picks up the change.
        if(GeneiousLicenseImplementation.isUsingPerUserSaasCertificate()) {
            GeneiousLicenseImplementation.clearPerUserCertificate();
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
            GeneiousLicenseImplementation.reload(false, false);
        }

    }

    @Override
    public SaasCertificateDetails getSaasCertificateDetails() {
        // Null means no per-user SaaS certificate is active.
        if(GeneiousLicenseImplementation.isUsingPerUserSaasCertificate()) {
            return new SaasCertificateDetails(GeneiousLicenseImplementation.getIssueDate(), GeneiousLicenseImplementation.getStartDate(), GeneiousLicenseImplementation.getExpiryDate());
        }
        return null;
    }

    /**
     * HAS_LOGGED_IN_KEY is the value key, and CLOUD_PLUGIN_KEY names the preferences child node it
     * lives under.
     */
    private final static String HAS_LOGGED_IN_KEY = "HasLoggedInBefore";
    private static final String CLOUD_PLUGIN_KEY = "GeneiousCloudPlugin";
    @Override
    public boolean setUserLoggedInAtLeastOnceToCloud(boolean userHasLoggedIn) {
        // Concatenation stores "true" or "false". The return value reports whether the stored flag
        // changed.
        return setPreference(HAS_LOGGED_IN_KEY, CLOUD_PLUGIN_KEY, "" + userHasLoggedIn);
    }

    public boolean hasUserLoggedInAtLeastOnceToCloud() {
        // Boolean.valueOf(null) is false, so a flag that was never set reads as not logged in.
        return Boolean.valueOf(getPreference(HAS_LOGGED_IN_KEY, CLOUD_PLUGIN_KEY));
    }

    public String getPropertyAsString(String key) {
        return GeneiousProperties.getInstance().getProperty(key);
    }

    @Override
    public List<AnnotatedPluginDocument> importDocumentsFromGeneiousFileWithoutUrnChanges(File file, ProgressListener progressListener) throws DocumentImportException {
        ImportUndoManager undoManager = new ImportUndoManager();
        // Both callbacks return null and keep nothing. The imported documents are collected
        // through documentsCreated instead.
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                return null;
            }
        };

        List<List<AnnotatedPluginDocument>> documentsCreated = new ArrayList<List<AnnotatedPluginDocument>>();
        // Exactly one file is imported, and its resulting documents are added to documentsCreated.
        ImportOutcome importOutcome = LocalDatabaseExporterImporter.importDocuments(Collections.singletonList(file), null, callback, documentsCreated, undoManager, progressListener, true);

        if(importOutcome.isSuccessful()) {
            // Index 0 holds the documents created for the single file passed in.
            return documentsCreated.get(0);
        }
        else if(importOutcome.getErrorMessage() != null) {
            throw new DocumentImportException(importOutcome.getErrorMessage(), importOutcome.getErrorCause());
        }
        else {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Each call opens a fresh storer on the child node named valueName and reads the value under
     * key. The result is null if nothing was stored.
     */
    private String getPreference(String key, String valueName) {
        return new SingleValueStorer(key, new JavaPreferencesStorer().getChild(valueName)).get();
    }

    // Stores the value and reports whether it differs from the previously stored one
    private boolean setPreference(String key, String valueName, String value) {
        SingleValueStorer singleValueStorer = new SingleValueStorer(key, new JavaPreferencesStorer().getChild(valueName));
        String old = singleValueStorer.get();
        singleValueStorer.put(value);
        // Tracing the results: old null and value "true" gives true; old "true" and value "true"
        // gives false; old "true" and value "false" gives true.
        if(old == null) {
            return value != null;
        }
        return !old.equals(value);
    }
}
