/*
 * Declares a support plugin that offers two document operations. The host's initialize call stores
 * the plugin user directory. Each getDocumentOperations call then builds fresh operations and
 * hands that directory to SendFeedbackOperation. So initialize must run first, or that operation
 * gets null.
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
        return "2026.0.2" ;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // The minimum is a dotted string but the maximum is a bare major number, so both bounds
        // fall under major version 4.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new SendFeedbackOperation(userDirectory),
                new SpecialFeedbackOperation()
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Only the reference is kept; the directory is not checked or created here.
        this.userDirectory = pluginUserDirectory;
    }
}
