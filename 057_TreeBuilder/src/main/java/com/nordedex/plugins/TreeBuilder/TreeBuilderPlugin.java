/*
 * Plugin entry point that declares its name, description, version and supported API range, and
 * registers the tree operations. There is one operation that summarises a set of trees and four
 * alignment tree builders, covering nucleotide and protein, each alphabet-specific or not. A
 * legacy operation maps the old "Build_Tree_From_Alignment" id to the two non-specific builders,
 * so older references still resolve.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.utilities.AlignmentUtilities;

public class TreeBuilderPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Tree builder";
    }

    public String getDescription() {
        return "Provides phylogenetic tree inference from sequences or an alignment";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentOperation[] getDocumentOperations() {
        TreeBuildOperation nucleotideOption0 = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        TreeBuildOperation proteinOption0 = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, false);
        TreeBuildOperation nucleotideOption = new TreeBuildOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        TreeBuildOperation proteinOption = new TreeBuildOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // The order gives the consensus operation first, then the alphabet-specific builders, the
        // non-specific ones, and the legacy entry, which reuses the same non-specific instances.
        return new DocumentOperation[]{
            new TreeBuildFromTreesOperation(),
            nucleotideOption,
            proteinOption,
            nucleotideOption0,
            proteinOption0,
            AlignmentUtilities.getLegacyOperation("Geneious Tree Builder", "Build_Tree_From_Alignment", Maps.map(
                    Maps.p(SequenceDocument.Alphabet.NUCLEOTIDE, nucleotideOption0),
                    Maps.p(SequenceDocument.Alphabet.PROTEIN, proteinOption0)
            ))
        };
    }

}
