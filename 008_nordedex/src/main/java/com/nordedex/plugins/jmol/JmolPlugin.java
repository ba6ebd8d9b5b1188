/*
 * Registers GeneiousJMolViewer as this plugin's only document viewer, so a selected 3-D structure
 * document opens in the Jmol view with its option controls.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

/**
 * A JMol viewer plugin.
 */
public class JmolPlugin extends NordedexGeneiousPlugin {
    public JmolPlugin() {
    }

    public String getName() {
        return "JMol";
    }

    public DocumentViewer[] getViewers() {
        return new DocumentViewer[]{
               new GeneiousJMolViewer()
        };
    }

    public String getDescription() {
        return "A plugin for viewing 3D proteins structures. Select a 3D structure document to view.";
    }
}
