/*
 * Offers one LinnaeusBlastOperation as this plugin's only document operation, along with fixed
 * name, description, version and API-version values.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and a new operation, so separate callers never share one
        // operation instance.
        return new DocumentOperation[] {
                new LinnaeusBlastOperation()
                };
    }

    public String getName() {
        return "Linnaeus Search...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
