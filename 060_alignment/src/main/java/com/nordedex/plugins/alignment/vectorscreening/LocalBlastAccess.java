/*
 * Gives the vector-screening code one access point to the Custom BLAST service, found by its
 * service id. The shared instance can be replaced with setInstance, and every caller going through
 * getInstance then sees the replacement; defaultLocalBlastAccess still refers to the first one.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastFileDatabase;

class LocalBlastAccess {
    private static final String LOCAL_BLAST_SERVICE_UNIQUE_ID = "Custom BLAST";

    static final LocalBlastAccess defaultLocalBlastAccess = new LocalBlastAccess();
    private static LocalBlastAccess instance = defaultLocalBlastAccess;

    static void setInstance(LocalBlastAccess newInstance) {
        instance = newInstance;
    }
    static LocalBlastAccess getInstance() {
        return instance;
    }

    HasDatabases getLocalBlastTopLevelService() {
        return (HasDatabases) PluginUtilities.getGeneiousService(LOCAL_BLAST_SERVICE_UNIQUE_ID);
    }

    /**
     * Falls back to the service id when the service is not registered, so error messages can still
     * name it.
     */
    String getLocalBlastName() {
        GeneiousService service = PluginUtilities.getGeneiousService(LOCAL_BLAST_SERVICE_UNIQUE_ID);
        return service == null ? LOCAL_BLAST_SERVICE_UNIQUE_ID : service.getName();
    }

    /**
     * Throws with setup instructions when LocalBlastFileDatabase reports that Custom BLAST is not
     * fully set up; VectorDatabase.runLocalBlastn calls this before any database work.
     */
    void throwExceptionIfLocalBlastNotSetUp() throws DocumentOperationException {
        if(!LocalBlastFileDatabase.getInstance().allSetUp()) {
            throw new DocumentOperationException("You must set up " + getLocalBlastName() + " before you can run Vector Screening.\n" +
                    "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, select Custom BLAST in the " +
                    "Service combo box, and follow the instructions given.");
        }
    }
}
