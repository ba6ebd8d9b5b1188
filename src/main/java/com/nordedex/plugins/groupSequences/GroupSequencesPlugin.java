/*
 * Registers the plugin's name, description and help text, and supplies three document operations:
 * grouping, splitting a sequence list and setting paired reads. It also declares the API range it
 * supports, with minimum "4.0" and maximum 4.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class GroupSequencesPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Group Sequences";
    }

    public String getDescription() {
        return "Groups sequences together into a single docuemnt";
    }

    public String getHelp() {
        return "Groups sequences together into a single docuemnt";
    }

    /**
     * Each call builds new operation instances.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation()};
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
