package com.nordedex.plugins.feedback;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.io.File;

public class SendFeedbackPlugin extends NordedexGeneiousPlugin {

    private File userDirectory;

    /**
     * @return A very brief, human readable name for this plugin.
     */
    public String getName() {
        return "Support";
    }

    /**
     * @return A human readable, single-sentence description of what this plugin does.
     */
    public String getDescription() {
        return "Allows the user to contact support directly";
    }

    /**
     * @return A URL target for the link in the Help button for the plugin,
     *         or <code>null</code> to disable the Help button.
     */
    public String getHelp() {
        return null;
    }

    /**
     * @return The version of this plugin.
     */
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation holding the directory as it is at that moment; a later
        // initialize does not update operations already returned.
        return new DocumentOperation[]{new SendFeedbackOperation(userDirectory)};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Stays null until the host calls this, so an operation built by getDocumentOperations
        // before initialization receives a null directory.
        userDirectory = pluginUserDirectory;
    }

}
