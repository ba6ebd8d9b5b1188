/*
 * Declares storage for runtime configuration: per-plugin environment variables to set or append,
 * registered plugin names, the backing directory and flushing.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface Persistency {
    Map<String, List<VariableAndValues>> getValuesToSetForEnvironmentVariables();
    Map<String, List<VariableAndValues>> getValuesToAppendToEnvironmentVariables();
    void ensurePluginRegistered(String pluginName);
    List<String> getAllPlugins();
    File getDirectory();
    void flush();
}
