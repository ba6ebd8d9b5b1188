/*
 * Base for a Pfam file in the local database, adding verification and progress reporting on top of
 * FileDatabaseFile. A file counts as set up at a location only if it is verified there or
 * verification is not required. Verification is a test retrieval, and its failure stack trace is
 * kept. Verified flags live in user preferences keyed by path and file name. Every file takes its
 * directory from the PfamDatabase singleton, and openStream wraps the file in a
 * ProgressInputStream that forwards throttled progress and time estimates to a retrieve callback.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.pfamservices.PfamFileSetup;
import com.nordedex.plugins.pfam.pfamservices.PfamServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class PfamDatabaseFile extends FileDatabaseFile {
    private final String identifier;
    private final boolean seedFlag;

    public PfamDatabaseFile(String identifier, String fileName, boolean seedFlag) {
        super(fileName);
        this.identifier = identifier;
        this.seedFlag = seedFlag;
        // Runs after the field initializers, so preferences is already set when
        // checkVerifiedPreference calls setVerified.
        checkVerifiedPreference();
    }

    @Override
    public boolean isSetUpAtLocation(String path) {
        // Both conditions must hold: the file is present as judged by the base class, and either
        // PfamServices requires no verification or a verified flag is stored for this path.
        return super.isSetUpAtLocation(path) &&
                (!PfamServices.isVerificationRequired() || isVerified(path));
    }

    @Override
    public String toString() {
        return identifier;
    }

    /**
     * @return the identifier of this file, also returned by toString.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     *  Returns true for the Seed files, false otherwise.
     *
     * @return true for the Seed files, false otherwise.
     */
    public final boolean isSeed() {
        return seedFlag;
    }

    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] searchUrns) throws IOException, DatabaseServiceException;

    public boolean verifyRetrieval(ProgressListener progress) {
        // Cleared first so that a trace from an earlier failed check does not survive a successful
        // one.
        lastExceptionStacktrace = "";
        BasicSearchQuery query = new BasicSearchQuery() {
            public String getSearchText() {
                return "rgergergregrygws";
            }

            @SuppressWarnings("unused")
            public Object getExtendedOptionValue(String name) {
                return null;
            }

            @SuppressWarnings("unused")
            public boolean isBrowse() {
                return false;
            }

            public Element toXML() {
                return null;
            }

            public void fromXML(Element element) throws XMLSerializationException {
            }
        };
        // Plain PluginDocument results are dropped. An AnnotatedPluginDocument result throws,
        // which becomes a failed verification if retrieve lets the exception propagate.
        RetrieveCallback callback = new RetrieveCallback(progress) {
            @SuppressWarnings("unused")
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResults) {
                throw new UnsupportedOperationException();
            }

            @SuppressWarnings("unused")
            protected void _add(PluginDocument document, Map<String, Object> searchResults) {
            }
        };
        // Success means only that retrieve completed without an exception for a query with no
        // URNs. Any Exception is printed, formatted into lastExceptionStacktrace and reported as
        // false.
        try {
            retrieve(query, callback, new URN[0]);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            lastExceptionStacktrace = StringUtilities.formatStackTrace(ex);
            return false;
        }
    }

    private void checkVerifiedPreference() {
        Preferences prefs = Preferences.userNodeForPackage(PfamServices.class);
        // A true flag stored in the PfamServices node under the bare file name is copied into this
        // file's own node via setVerified. A false or missing flag leaves the existing value
        // unchanged.
        boolean verified = prefs.getBoolean("FILE_VERIFIED_" + getFilename(), false);
        if(verified) {
            setVerified(true);
        }
        // The entry keyed by the full path is removed from the PfamServices node on a separate
        // thread, so the constructor returns without waiting for the removal.
        new Thread("remove file verified preference from old node") {
            @Override
            public void run() {
                prefs.remove("FILE_VERIFIED_" + getPathIncludingName());
            }
        }.start();
    }


    // Verification state is stored per file path in this class's preference node.
    protected Preferences preferences = Preferences.userNodeForPackage(this.getClass());
    public boolean isVerifiedAtDefaultPath() {
        return isVerified(getPathExcludingName());
    }

    public boolean isVerified(String path) {
        // The key is "FILE_VERIFIED_" + path + separator + file name, so each directory has its
        // own flag. isVerifiedAtDefaultPath passes the database's current location.
        return preferences.getBoolean("FILE_VERIFIED_" + path + File.separator + getFilename(), false);
    }

    public void setVerified(boolean b) {
        preferences.putBoolean("FILE_VERIFIED_" + getPathIncludingName(), b);
    }


    private FileDatabaseProperties properties = new FileDatabaseProperties() {
        @Override
        protected String getPropertyFileName() {
            return "pfam_" + PfamPlugin.PROPERTY_FILE_SUFFIX;
        }

        @Override
        protected String getDatabaseFileName() {
            return PfamDatabaseFile.this.getFilename();
        }

        @Override
        protected long getDefaultUpdateInterval() {
            // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
            return 24 * 60 * 60 * 1000;
        }

        @Override
        protected Class<? extends FileDatabaseFile> getFileClass() {
            return PfamDatabaseFile.class;
        }

        public double getRemoteSize() {
            return getSize();
        }

        public double getLocalSize() {
            return getSize();
        }
    };

    @Override
    public FileDatabaseProperties getProperties() {
        return properties;
    }

    @Override
    public String getPathExcludingName() {
        // Every Pfam file lives in the directory the PfamDatabase singleton currently holds, so
        // changing that path moves all the files together.
        return PfamDatabase.getInstance().getPath();
    }

    @Override
    public FileSetup getSetup() {
        return new PfamFileSetup(this);
    }

    @Override
    public List<String> getGeneratedFilenames() {
        return Collections.emptyList();
    }

    protected InputStream openStream(final RetrieveCallback callback, final AtomicReference<Long> startTime) throws FileNotFoundException {
        final AtomicReference<Long> startTimeRef = startTime;
        ProgressListener progress = new ProgressListener() {

            private double lastProgress = 0;

            @Override
            protected void _setProgress(double fractionComplete) {
                // Updates are throttled to steps of at least 0.001, which allows about a thousand
                // reports per pass. lastProgress advances only when a report is sent, so calls
                // made before the start time is set do not raise the threshold.
                if(fractionComplete >= (lastProgress + 0.001)) {//only report changes of at least 0.001
                    if(startTimeRef.get() != null) {
                        // Remaining time scales the elapsed time by the unread fraction: at 0.25
                        // after 10,000 ms it is 0.75 / 0.25 × 10,000 = 30,000 ms.
                        long timeRemaining = (long)((1 - fractionComplete) / fractionComplete * (System.currentTimeMillis() - startTimeRef.get()));
                        //Report progress and the estimated time remaining to the callback
                        callback.setProgress(fractionComplete);
                        callback.setStatus(null,-1,false,timeRemaining,-1,-1);
                        lastProgress = fractionComplete;
                    }
                }
            }

            @Override
            protected void _setIndeterminateProgress() {
                callback.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                callback.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                return callback.isCanceled();
            }
        };
        File originalFile = new File(getPathExcludingName() + File.separator + getFilename());
        // The file is read from the database directory plus the file name, the same location that
        // isVerifiedAtDefaultPath checks.
        return new ProgressInputStream(progress, originalFile);
    }
}
