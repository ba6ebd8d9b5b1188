package com.nordedex.geneious.publicapi.runtime.config;

import com.nordedex.geneious.common.Program;

import java.io.File;
import java.io.IOException;

/**
 * The folder of the user's runtime configuration (runtimeConfig.xml and the environment files
 * beside it). It does not depend on the data location, so a launcher can read it before start.
 */
class DefaultLocationForPersistency {
    private DefaultLocationForPersistency() {
    }

    /**
     * @return the folder ".<compact program name>Config" in the home folder, created when absent
     */
    static File a() throws IOException {
        File directory = new File(System.getProperty("user.home"), "." + Program.compactName() + "Config");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create the configuration folder " + directory);
        }
        return directory;
    }
}
