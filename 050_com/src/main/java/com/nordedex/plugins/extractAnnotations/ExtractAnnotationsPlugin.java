/*
 * Plugin entry point that describes itself to the host with a name, description and supported API
 * range, and exposes one document operation and one sequence annotation generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Extract Annotations";
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "8.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.818";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new operation instance on each call, and the array always holds exactly one entry.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExtractAnnotationsOperation()
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Likewise builds a single new generator on each call.
        return new SequenceAnnotationGenerator[]{ new CompareAnnotationsAnnotationGenerator()};
    }
}
