/*
 * Holds one shared Persistency for runtime configuration, created at class load, and builds the
 * paths of two properties files inside its directory.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

public class RuntimeConfiguration {
    static final String CORE_NAME = "GeneiousCore";
    static final String ENVIRONMENT_TO_SET_FILE_NAME = "environmentToSet.properties";
    static final String ENVIRONMENT_TO_APPEND_FILE_NAME = "environmentToAppend.properties";
    @Nullable
    static Persistency persistency;

    static {
        // If setting up persistency throws IOException, the stack trace is printed and persistency
        // stays null instead of the class failing to load.
        try {
            persistency = new XmlPersistency(DefaultLocationForPersistency.a());
        } catch (IOException e) {
            persistency = null;
            e.printStackTrace(System.err);
        }
    }

    private RuntimeConfiguration() {
    }

    /**
     * Both files sit directly in the configuration directory, for example
     * <dir>/environmentToSet.properties.
     */
    static File getEnvironmentToSetFile() {
        return new File(persistency.getDirectory().getAbsolutePath(), ENVIRONMENT_TO_SET_FILE_NAME);
    }

    static File getEnvironmentToAppendFile() {
        return new File(persistency.getDirectory().getAbsolutePath(), ENVIRONMENT_TO_APPEND_FILE_NAME);
    }

    public static File getConfigurationDirectory() throws IOException {
        // Throws NullPointerException when the static setup left persistency null.
        Objects.requireNonNull(persistency);
        return persistency.getDirectory();
    }
}
