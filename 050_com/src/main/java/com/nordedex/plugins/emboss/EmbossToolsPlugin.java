package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.plugins.emboss.chargesequencegraph.ChargeSequenceGraphFactory;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;
import com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator;

import java.io.File;

/**
 * Plugin providing various tools from the EMBOSS package.
 */
public class EmbossToolsPlugin extends GeneiousPlugin {
    /**
     * Returns the name of the plugin.
     */
    public String getName() {
        return "EMBOSS Tools";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new BackTranslateOperation()
        };
    }

    /**
     * Returns a short description of what the plugin does.
     */
    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    /**
     * Stays null until initialize runs. Each call re-points it at the "Temp" folder under the data
     * directory given to that call.
     */
    public static File tempDirectory;
    
    public void initialize(File dataDirectory, File pluginDirectory) {
        tempDirectory = new File(dataDirectory, "Temp");
        // An existing Temp directory is reused as is. mkdirs also creates any missing parent
        // folders.
        if(!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    /**
     * Returns the authors of the plugin.
     */
    public String getAuthors() {
        return "Nordedex";
    }

    /**
     * Returns the current version of the plugin.
     */
    public String getVersion() {
        return "8.1.8";
    }

    /**
     * Returns the help text for the plugin, which is its description.
     */
    public String getHelp() {
        return getDescription();
    }

    /**
     * Returns the oldest API version that this plugin is compatible with.
     */
    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * The minimum is a version string with a minor part, while the maximum is given as the major
     * number 4 alone.
     */
    public int getMaximumApiVersion() {
        return 4;  
    }

    /**
     * Each call builds fresh generator, graph factory and operation instances.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new FuzzAnnotationGenerator() };
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] { new ChargeSequenceGraphFactory() };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return DotplotViewerFactory.a();
    }
}
