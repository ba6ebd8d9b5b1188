/*
 * Registers the expression analysis plugin with the host by returning fixed name, help and version
 * text, a supported API range, two sequence annotation generators that calculate and compare
 * expression levels, and two plot viewer factories for PCA and volcano plots.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by getDescription and getHelp, so changing it changes both.
     */
    private static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and " +
            "to compare expression levels between two samples.";

    @Override
    public String getName() {
        return "Expression Analysis";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted version string, while the maximum below is only the major number
        // 4.
        return "4.202407";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds fresh generator instances on every call rather than reusing them.
        return new SequenceAnnotationGenerator[] {
            new CalculateExpressionLevelsAnnotationGenerator(),
            new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Also builds new factory instances on each call.
        return new DocumentViewerFactory[] {
            new PcaPlotViewerFactory(),
            new VolcanoPlotViewerFactory()
        };
    }
}
