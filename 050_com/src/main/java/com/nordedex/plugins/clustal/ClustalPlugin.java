/*
 * Declares a plugin that reports its name, description, version and supported API range, and
 * exposes ClustalW alignment operations. getDocumentOperations builds four ClustalOperation
 * objects, one for each pairing of alphabet and boolean flag. It returns them together with one
 * further entry whose map reuses the two instances built with the flag false.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.plugins.alignment.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.Map;

public class ClustalPlugin extends NordedexGeneiousPlugin {



    @Override
    public String getName() {
        return "ClustalW";
    }

    @Override
    public String getDescription() {
        return "Builds alignments using ClustalW";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is returned as an int, whereas the minimum below is a string.
        return 4;
    } 

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation objects. The two flag-false instances are also placed in
        // the map entry, so both places refer to the same objects.
        ClustalOperation clustalNucOperation = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, false);
        ClustalOperation clustalPeptideOperation = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, false);
        // Same two alphabets with the flag true. These are not placed in the map entry.
        ClustalOperation em2ClustalNucOperation = new ClustalOperation(SequenceDocument.Alphabet.NUCLEOTIDE, true);
        ClustalOperation em2ClustalPeptideOperation = new ClustalOperation(SequenceDocument.Alphabet.PROTEIN, true);
        // Five entries: the four operations first, then the combined entry.
        return new DocumentOperation[] {
                clustalNucOperation,
                clustalPeptideOperation,
                em2ClustalNucOperation,
                em2ClustalPeptideOperation,
                // alignment entry that maps each alphabet to its ClustalW operation
                b.a("Alignment - ClustalW", StandardIcons.alignment.getIcons(), ClustalOperation.class.getCanonicalName(),
                        j.a(
                                new Map[] {
                                        j.a(SequenceDocument.Alphabet.NUCLEOTIDE, clustalNucOperation),
                                        j.a(SequenceDocument.Alphabet.PROTEIN, clustalPeptideOperation)
                                }
                        )
                )
        };

    }


}
