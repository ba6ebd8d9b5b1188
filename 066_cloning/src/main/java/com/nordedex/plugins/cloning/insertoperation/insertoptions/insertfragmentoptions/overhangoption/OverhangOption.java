/*
 * Wraps the overhang choices as a single option whose value is a nucleotide document, shown
 * through an OverhangOptionPanel that sets the value after each accepted Modify dialog.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Overhang option referencing an OverhangOptionPanel.
 */
public class OverhangOption extends Options.Option<NucleotideSequenceDocument, OverhangOptionPanel> {

    private final OverhangOptionPanel panel;
    private final NucleotideSequenceDocument document;

    public OverhangOption(NucleotideSequenceDocument doc) {
        super("overhangs", "", doc);
        this.document = doc;
        // The panel receives this option before the constructor returns, and it calls setValue on
        // it only later, from notifyChanged.
        this.panel = new OverhangOptionPanel(doc, this);
    }

    @Override
    public NucleotideSequenceDocument getValueFromString(String s) {
        // The string is ignored, so parsing always yields the untreated document given at
        // construction.
        return document;
    }

    @Override
    protected void setValueOnComponent(OverhangOptionPanel dualOverhangOptionPanel, NucleotideSequenceDocument s) {
    }

    @Override
    protected OverhangOptionPanel createComponent() {
        return panel;
    }

}
