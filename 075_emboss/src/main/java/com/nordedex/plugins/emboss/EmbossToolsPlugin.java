/*
 * Declares what the plugin contributes to the host application: three document operations, five
 * sequence annotation generators, two sequence graph factories and the dotplot viewer factories.
 * Each getter builds new instances on every call instead of caching them. The only state is the
 * static temp directory, which initialize sets; it stays null until the host calls initialize, so
 * any code that reads it must run after that.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.plugins.emboss.antigenicsigcleave.AntigenicAnnotationGenerator;
import com.nordedex.plugins.emboss.antigenicsigcleave.SigcleaveAnnotationGenerator;
import com.nordedex.plugins.emboss.chargesequencegraph.ChargeSequenceGraphFactory;
import com.nordedex.plugins.emboss.dotplot.DotplotViewerFactory;
import com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator;
import com.nordedex.plugins.emboss.garnier.GarnierAnnotationGenerator;
import com.nordedex.plugins.emboss.msbar.MsbarDocumentOperation;
import com.nordedex.plugins.emboss.tcode.TCodeSequenceGraphFactory;
import com.nordedex.plugins.emboss.tfscan.TfscanAnnotationGenerator;

import java.io.File;

/**
 * Provides various tools from the EMBOSS package
 *
 */
public class EmbossToolsPlugin extends GeneiousPlugin {
    /**
     * Public and static so it can be read without a plugin instance; it holds the Temp folder
     * under the application directory once initialize has run.
     */
    public static File tempDirectory;

    @Override
    public String getName() {
        return "EMBOSS Tools";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Operations are listed in the order given here; a new operation must be added to this
        // array to be offered.
        return new DocumentOperation[]{
                new BackTranAmbigOperation(),
                new ShuffleSequenceOperation(),
                new MsbarDocumentOperation()
        };
    }

    @Override
    public String getDescription() {
        return "Provides various tools from the EMBOSS package";
    }

    @Override
    public void initialize(File applicationDirectory, File applicationDataDirectory) {
        // The folder sits under the application directory rather than the data directory; mkdirs
        // also creates missing parents, and its result is not checked, so a failure only shows up
        // when something later writes there.
        tempDirectory = new File(applicationDirectory, "Temp");
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
    }

    @Override
    public String getHelp() {
        // Help reuses the description text, so changing one changes both.
        return getDescription();
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new GarnierAnnotationGenerator(),
                new AntigenicAnnotationGenerator(),
                new SigcleaveAnnotationGenerator(),
                new TfscanAnnotationGenerator(),
                new FuzzAnnotationGenerator()
        };
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{new ChargeSequenceGraphFactory(), new TCodeSequenceGraphFactory()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The viewer factories come as a ready-made array from the dotplot package rather than
        // being listed here.
        return DotplotViewerFactory.getViewerFactories();
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
