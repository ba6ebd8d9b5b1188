/*
 * Registers the cloning validation plugin, giving its name, description, help text and supported
 * API range, and supplying two document operations: the main cloning validation operation and its
 * align-menu variant.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class CloningValidationPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Cloning Validation Plugin";
    }

    @Override
    public String getDescription() {
        return "Plugin to run cloning Validation";
    }

    @Override
    public String getHelp() {
        return "No Help available.";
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
        // The maximum is a bare major API number, while the minimum is a full version string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }

}
