/*
 * Registers a plugin that supplies a single MicrosatsImporter, but supplies none while a plugin
 * whose class is named com.nordedex.plugins.microsatellite.MicrosatellitePlugin is active.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

public class MicrosatsPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Microsats";
    }

    @Override
    public String getDescription() {
        return "Enables the importing and viewing of Microsat data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // While that plugin is active, an empty array is returned, so this plugin adds no
        // importer; otherwise each call builds a fresh MicrosatsImporter.
        if (isMicrosatellitePluginActive()) {
            return new DocumentFileImporter[0];
        }
        return new DocumentFileImporter[]{new MicrosatsImporter()};
    }

    /**
     * Compares each active plugin's exact class name as a string, so a subclass or a class with
     * another name does not match; with no matching plugin it returns false.
     */
    public static boolean isMicrosatellitePluginActive() {
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dependency is named by display name, unlike the class-name check above.
     */
    public List<String> getDependencies() {
        return Collections.singletonList("Microsatellite Plugin");
    }
}
