/*
 * Registers a plugin that describes itself to the host with fixed name, help and version strings
 * and supplies sequence annotation generators. The mutation finder generator is always supplied,
 * and a second one is added only when f.d() returns true, so callers get one or two generators.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class MutationFinderPlugin extends NordedexGeneiousPlugin{
    public MutationFinderPlugin() {
    }

    public String getName() {
        return "Mutation/SNP Finder";
    }

    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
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


    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        // the random generator is only offered when the core library check passes
        if(f.d()) {
            generators.add(new RandomAnnotationGenerator());
        }
        // Insertion order is kept, so the mutation finder generator always sits at index 0.
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }
}
