/*
 * Offers one viewer for a selection of two protein sequences or two nucleotide sequences.
 * fromSelection converts both selected sequences into JEBL BasicSequence objects through
 * convertSequence and passes them to a Dotplot together with an amino-acid flag. It then wraps the
 * Dotplot in DotplotOptions and returns that component. Each getViewers call creates a new
 * anonymous DocumentViewer, and buildSequence holds the only conversion logic.
 */
package com.nordedex.plugins.dotplot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;

import javax.swing.JComponent;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

public class DotplotPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Dotplot View";
    }

    @Override
    public String getDescription() {
        return "Provides a graphical view of a pair of sequences";
    }

    @Override
    public DocumentViewer[] getViewers() {
        DocumentViewer viewer = new DocumentViewer() {
            @Override
            public String getName() {
                return "Dotplot View";
            }

            @Override
            public String getDescription() {
                return "Select two sequences to show a dot plot view of them.";
            }

            @Override
            public String getHelp() {
                return null;
            }

            @Override
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.HIGH;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // There is one signature per sequence class, and both use the same 2, 2 count
                // arguments. fromSelection reads only the first two selected documents and casts
                // both of them to Sequence.
                DocumentSelectionSignature signature = new DocumentSelectionSignature(AminoAcidSequence.class, 2, 2);
                DocumentSelectionSignature signatureNt = new DocumentSelectionSignature(NucleotideSequence.class,2,2);
                return new DocumentSelectionSignature[]{signature,signatureNt};
            }

            @Override
            public JComponent fromSelection(AnnotatedPluginDocument[] selectedAnnotatedPluginDocuments) {
                Sequence s1 = (Sequence)selectedAnnotatedPluginDocuments[0].getDocument();
                Sequence s2 = (Sequence)selectedAnnotatedPluginDocuments[1].getDocument();
                jebl.evolution.sequences.Sequence seq1 =convertSequence(s1);
                jebl.evolution.sequences.Sequence seq2 =convertSequence(s2);
                // Only s1 decides the amino-acid flag, while buildSequence types s2 from its own
                // class.
                Dotplot dotplot = new Dotplot(seq1,seq2,1.0,1.0,s1 instanceof AminoAcidSequence);
                DotplotOptions options = new DotplotOptions(dotplot);
                return options.createComponent();

            }
        };

        return new DocumentViewer[]{viewer};
    }


    private static jebl.evolution.sequences.Sequence buildSequence(Sequence geneiousSequence) {
        // Any sequence that is not a NucleotideSequence is typed AMINO_ACID, and Taxon.getTaxon
        // turns the document name into the taxon.
        SequenceType st = geneiousSequence instanceof NucleotideSequence ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID ;
        Taxon t = Taxon.getTaxon(geneiousSequence.getName());
        String letters = geneiousSequence.getSequenceString();
        return new BasicSequence(st,t,letters);
    }

    /**
     * fromSelection calls this public entry point, which adds nothing to buildSequence.
     */
    public static jebl.evolution.sequences.Sequence convertSequence(Sequence geneiousSequence){
        return buildSequence(geneiousSequence);
    }
}
