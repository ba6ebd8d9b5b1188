/*
 * Describes a plugin to its host through fixed name, help, version and API-bound values, and
 * supplies one file importer that is created anew on each request.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class CloneManagerImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Clone Manager Importer";
    }

    public String getDescription() {
        return "Import files produced by Clone Manager (currently on .cm5 files)";
    }

    public String getHelp() {
        return "Help not currently available";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public String getMinimumApiVersion() {
        return "4.202407";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh array holding a new importer. The trailing comma after the only
        // entry is legal Java and adds no element, so the length is one.
        return new DocumentFileImporter[]{
                new Cm5FileImporter(),

        };
    }

}
