/*
 * Registers a support plugin that contributes two document operations to the host. The host passes
 * the per-user plugin directory to initialize, which stores it for the send operation, so
 * initialize must run before getDocumentOperations.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

/**
 * Plugin to include Feedback functionality in Geneious for sending messages to support
 */
public class SendFeedbackPlugin extends NordedexGeneiousPlugin {

    /**
     * Holds the per-user plugin directory. It stays null until initialize sets it.
     */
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds new operation instances on every call. If this runs before initialize, the send
        // operation receives a null directory.
        return new DocumentOperation[]{new SendFeedbackOperation(userDirectory), new SpecialFeedbackOperation()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        this.userDirectory = pluginUserDirectory;
    }
}
