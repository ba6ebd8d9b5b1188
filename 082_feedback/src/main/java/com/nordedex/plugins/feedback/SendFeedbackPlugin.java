/*
 * Registers the feedback feature with the host. initialize stores the plugin file, and
 * getDocumentOperations passes it to a new SendFeedbackOperation, which saves an unsent report
 * there when no Desktop folder exists. initialize must therefore run before getDocumentOperations;
 * otherwise the operation receives the field's null default.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin  {
    private File pluginFile;

    @Override
    public String getName() {
        return "Submit feedback/Report a bug";
    }

    @Override
    public String getDescription() {
        return "Allows the user to submit feedback or report a bug to the Geneious developers";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public String getMinimumApiVersion() {
        // Together with the maximum below, this declares API version 4 as the supported range.
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new SendFeedbackOperation(pluginFile)};
    }

    @Override
    public void initialize(File pluginFile, File pluginDirectory) {
        this.pluginFile = pluginFile;
    }
}
