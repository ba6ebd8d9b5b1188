/*
 * Registers the tree builder plugin with its name, description, version and supported API range,
 * and supplies its tree-building operations.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "5.1.7";
    }

    /**
     * Supported API versions span 4.0 up to major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * Returns six operations: building from supplied trees, nucleotide and protein builds from
     * alignments, nucleotide and protein builds from sequences, and a legacy operation that picks
     * one of the two sequence builds by alphabet. The two sequence builds are created once and
     * shared with the legacy map, so both places refer to the same objects.
     */
    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation nucleotideBuild = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinBuild = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideBuildFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinBuildFromAlignment = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        return new DocumentOperation[] {
                new TreeBuildFromTreesOperation(),
                nucleotideBuildFromAlignment,
                proteinBuildFromAlignment,
                nucleotideBuild,
                proteinBuild,
                AlignmentUtilities.getLegacyOperation(
                        "Geneious Tree Builder",
                        "Build_Tree_From_Alignment",
                        Maps.map(
                                Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, (DocumentOperation)nucleotideBuild),
                                Maps.p(SequenceDocument.Alphabet.PROTEIN, (DocumentOperation)proteinBuild)
                        )
                )
        };
    }
}
