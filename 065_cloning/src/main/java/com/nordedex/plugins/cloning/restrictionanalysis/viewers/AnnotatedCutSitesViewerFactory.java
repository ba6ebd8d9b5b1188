/*
 * Supplies a table viewer of the restriction enzymes annotated on a single nucleotide sequence.
 * createViewer builds display options in cut-list mode. getEnzymes then reads the
 * enzyme-to-cut-site map from the sequence, stores that map in the same options object and returns
 * the map's keys as the table rows. The options already hold the cut sites when the
 * EnzymeTableViewer constructor receives them, because Java evaluates the getEnzymes argument
 * before the constructor runs.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalysisUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.CutsDisplayOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;

import java.util.Collection;
import java.util.Map;

public class AnnotatedCutSitesViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Restriction sites";
    }

    public String getDescription() {
        return "Cut positions of restriction enzymes annotated to the sequence(s)";
    }

    /**
     * The text uses HTML line breaks, and the "Fragments" viewer it names is the title returned by
     * SenseFragmentsViewerFactory.getName.
     */
    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("This viewer displays a table of the restriction cut sites that have been annotated ");
        helpText.append("on this sequence.<br><br>");
        helpText.append("The enzymes can be sorted by their properties by clicking on the table headers. Some ");
        helpText.append("or all of the enzymes can be saved to a separate enzyme set document by selecting them in ");
        helpText.append("the table and clicking \"Extract ");
        helpText.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        helpText.append("properties to a CSV (comma-separated values) file.<br><br>");
        helpText.append("A table of resulting restriction fragments is available in the \"Fragments\" viewer.");
        return helpText.toString();
    }

    /**
     * Minimum and maximum are both 1, so the viewer is offered only for exactly one nucleotide
     * sequence, which is why createViewer reads only index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] selectedSequence) {
        // This options object is shared with getEnzymes below, which fills in its cut sites before
        // the viewer is built.
        CutsDisplayOptions options = new CutsDisplayOptions(CutsDisplayOptions.CutsDisplayMode.cutList);
        NucleotideSequenceDocument doc = (NucleotideSequenceDocument) selectedSequence[0].getDocumentOrNull();
        return new EnzymeTableViewer(selectedSequence, options, getEnzymes(doc, options)) {
        };
    }

    /**
     * Besides returning the enzymes, this mutates options by storing the full cut-site map in it.
     * The result is the map's key set, so an enzyme with several cut sites still gives a single
     * row.
     */
    protected Collection<RestrictionEnzyme> getEnzymes(NucleotideSequenceDocument seq, CutsDisplayOptions options) {
        Map enzymeCutSiteMap = RestrictionAnalysisUtilities.getEnzymeCutSites(seq);
        options.setEnzymeCutSites(enzymeCutSiteMap);
        return enzymeCutSiteMap.keySet();
    }
}
