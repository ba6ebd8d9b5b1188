/*
 * Lists the vector databases the screening can search and makes sure the chosen one is installed
 * in Custom BLAST before blastn runs. runLocalBlastn first checks that Custom BLAST is set up.
 * ensureIsSetUp then returns the existing blastn service for the database, or adds the database
 * from a bundled resource and waits up to 20 seconds for it. Finally runBlast sends every query
 * through one batch search, whose VectorHitCallback turns hits into annotations. Three names come
 * from each constant: the enum name as file and display name, that name with spaces as the service
 * suffix, and caseCorrectName as the resource name.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastFileDatabase;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public enum VectorDatabase {
    UniVec("Recommended when the result will be inspected manually", "UniVec (High sensitivity)", "UniVec"),
    UniVec_core("Recommended for automated pipelines", "UniVec_Core (Few false positives)", "UniVec_Core");

    private final String tooltip;
    private final String use;
    private final String caseCorrectName;

    VectorDatabase(String tooltip, String use, String caseCorrectName) {
        this.tooltip = tooltip;
        this.use = use;
        this.caseCorrectName = caseCorrectName;
    }


    public String getTooltip() {
        return tooltip;
    }

    public String getUse() {
        return use;
    }

    /**
     *
     * @return The name of the database used by this enum. This is the name used for databases added to Custom BLAST
     */
    String fileName() {
        return name();
    }

    /**
     * Returns the database name used by Custom BLAST to refer to this database
     * @return the database name used by Custom BLAST to refer to this database
     */
    String databaseNameForCustomBlast() {
        return name().replace("_", " ");
    }

    /**
     * The name to display in the UI for this database
     *
     * @return The name to display in the UI for this database
     */
    String displayName() {
        return name();
    }

    @Override
    public String toString() {
        return displayName();
    }

    /**
     * Blocks the calling thread while waiting, so it must not run on the event dispatch thread;
     * returns the per-database blastn service or throws DatabaseServiceException.
     */
    DatabaseService ensureIsSetUp() throws DatabaseServiceException {
        if(isSetUp()) {
            return getLocalBlastnService();
        }
        GeneiousService topLevelService = (GeneiousService) LocalBlastAccess.getInstance().getLocalBlastTopLevelService();
        if(topLevelService == null) {
            throw new DatabaseServiceException(LocalBlastAccess.getInstance().getLocalBlastName() + " service not found", false);
        }

        // The resource is looked up by caseCorrectName relative to VectorAnnotationGenerator's
        // package; %20 is turned back into a space because URL file parts encode spaces, e.g. a
        // folder "my data" appears as "my%20data".
        String path = VectorAnnotationGenerator.class.getResource(caseCorrectName).getFile().replace("%20", " ");

        // Set only by the listener below when progress reaches exactly 1.0; an AtomicBoolean keeps
        // the flag visible to this polling thread if progress is reported from another thread.
        final AtomicBoolean isComplete = new AtomicBoolean();
        ProgressListener listener = new ProgressListener() {
            @Override
            protected void _setIndeterminateProgress() {}

            @Override
            protected void _setMessage(String string) {}

            // Never asks the add to cancel.
            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            protected void _setProgress(double v) {
                if(v == 1.0) {
                    isComplete.set(true);
                }
            }
        };

        ((HasDatabases)topLevelService).addDatabase(fileName(), path, SequenceType.NUCLEOTIDE, listener);
        // Checked after addDatabase has been started but before the blocking wait below.
        Utils.assertIsNotDispatchThread();

        long startTime = System.currentTimeMillis();
        // Polls every 250 ms for at most 20 seconds.
        while(!isComplete.get() && (System.currentTimeMillis() - startTime) < 20000) {
            ThreadUtilities.sleep(250);
        }
        // A timeout throws even if the add finishes later; a later call to ensureIsSetUp checks
        // isSetUp again before adding.
        if(!isComplete.get()) {
            throw new DatabaseServiceException(fileName() + " has taken more than 20 seconds to set up", false);
        }
        DatabaseService localBlastnService = getLocalBlastnService();
        if(localBlastnService == null) {
            throw new DatabaseServiceException(LocalBlastAccess.getInstance().getLocalBlastName() + " blastn service not found", false);
        }
        // Completion alone is not enough: the .nt file must now exist as well.
        if(!isSetUp()) {
            throw new DatabaseServiceException("Failed to set up database " + displayName(), false);
        }

        return localBlastnService;
    }

    /**
     * Set up means Custom BLAST is configured and the file data/<fileName>.nt exists under the
     * top-level service path, e.g. data/UniVec_core.nt.
     */
    boolean isSetUp() {
        if(!LocalBlastFileDatabase.getInstance().allSetUp()) {
            return false;
        }
        File rootFile = new File(LocalBlastAccess.getInstance().getLocalBlastTopLevelService().getPath(), "data");
        File databaseFile = new File(rootFile, fileName() + ".nt");
        return databaseFile.exists();
    }

    /**
     * Custom BLAST is checked first, so an unconfigured setup produces the setup instructions
     * before ensureIsSetUp tries to add a database.
     */
    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queries, List<SequenceDocument> sequences, VectorScreeningOptions options, ProgressListener progressListener) throws DocumentOperationException, DatabaseServiceException {
        LocalBlastAccess.getInstance().throwExceptionIfLocalBlastNotSetUp();
        DatabaseService localBlastnService = ensureIsSetUp();
        return runBlast(localBlastnService, queries, sequences, options, progressListener);
    }
    private static List<List<SequenceAnnotation>> runBlast(DatabaseService localBlastnService, List<AnnotatedPluginDocument> queries, List<SequenceDocument> sequences, VectorScreeningOptions options, ProgressListener progressListener) throws DatabaseServiceException {
        // Hits for all queries come back through this single callback, which splits them per
        // query.
        VectorHitCallback callback = new VectorHitCallback(progressListener, sequences, options);
        String program = "blastn";

        localBlastnService.batchSequenceSearch(queries, program, getBlastOptions(localBlastnService, program), callback);
        return callback.getAnnotations();
    }
    private static Options getBlastOptions(DatabaseService localBlastnService, String program) {
        Options blastOptions = localBlastnService.getSequenceSearchOptions(program);
        // OTHER_ADVANCED must accept VectorTrim; if it does not, a RuntimeException stops the
        // search.
        if(!blastOptions.setValue("OTHER_ADVANCED", "VectorTrim")) {
            throw new RuntimeException("Couldn't set OTHER_ADVANCED to VectorTrim");
        }
        assert blastOptions.setValue("maxHits", Integer.MAX_VALUE);
        return blastOptions;
    }

    /**
     * The service id is localblast_ plus the name with spaces, e.g. UniVec_core gives
     * "localblast_UniVec core"; null when that service is not registered yet.
     */
    private DatabaseService getLocalBlastnService() {
        return (DatabaseService) PluginUtilities.getGeneiousService("localblast_" + databaseNameForCustomBlast());
    }
}
