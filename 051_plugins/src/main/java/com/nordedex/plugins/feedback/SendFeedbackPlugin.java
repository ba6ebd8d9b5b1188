/*
 * Describes a support plugin and hands out two document operations, one of which is built with the
 * plugin's user directory. That directory is saved by initialize and only read when
 * getDocumentOperations runs, so operations requested before initialize receive null.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {

    private File userDirectory;

    @Override
    public String getName() {
        return "Support";
    }

    @Override
    public String getDescription() {
        return "Allows the user to contact support directly";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new pair of operations, capturing the directory held at that moment.
        return new DocumentOperation[] {new SendFeedbackOperation(userDirectory), new SpecialFeedbackOperation()};

    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        this.userDirectory = pluginUserDirectory;
    }
}
