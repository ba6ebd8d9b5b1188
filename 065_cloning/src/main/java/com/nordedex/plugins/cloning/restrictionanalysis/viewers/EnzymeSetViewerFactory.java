/*
 * Shows the enzymes of one or more enzyme set documents in a single table. buildEnzymeSet loads
 * each selected document, keeps only those that are enzyme set documents and merges their sets
 * with EnzymeSet.union. createViewer passes that merged set to an EnzymeTableViewer together with
 * options in cuts-per-match mode.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.cloning.restrictionanalysis.options.CutsDisplayOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.table.EnzymeTableViewer;

import java.util.LinkedList;
import java.util.List;

/**
 * Viewer factory for enzyme set documents
 */
public class EnzymeSetViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Enzymes";
    }

    public String getDescription() {
        return "Enzyme set viewer";
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("This viewer displays a table of the restriction enzymes in this set.<br><br>");
        helpText.append("The enzymes can be sorted by their properties by clicking on the table headers. A ");
        helpText.append("subset of the enzymes can be saved by selecting them in the table and clicking \"Extract ");
        helpText.append("Selected Enzymes\". Use the \"Export table\" button to save all of the enzymes and their ");
        helpText.append("properties to a CSV (comma-separated values) file.");
        return helpText.toString();
    }

    /**
     * Any number of enzyme set documents from one upward can be selected, and all of them are
     * merged into one table.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * instanceof is false both for a document that fails to load (null) and for another document
     * type, so such entries are skipped rather than throwing. For example, with three selected
     * documents where one does not load, the result is the union of the other two sets.
     */
    EnzymeSet buildEnzymeSet(AnnotatedPluginDocument[] documents) {
        List<EnzymeSet> enzymes = new LinkedList<EnzymeSet>();
        for(AnnotatedPluginDocument enzymeDoc : documents) {
            PluginDocument pluginDocument = enzymeDoc.getDocumentOrNull();
            if(pluginDocument instanceof EnzymeSetDocument) {
                enzymes.add(((EnzymeSetDocument)pluginDocument).enzymes());
            }
        }
        return EnzymeSet.union(enzymes);
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] selectedDocuments) {
        // Uses cutsPerMatch mode, unlike the cutList mode used by AnnotatedCutSitesViewerFactory,
        // and gives no cut-site map to the options.
        return new EnzymeTableViewer(selectedDocuments, new CutsDisplayOptions(CutsDisplayOptions.CutsDisplayMode.cutsPerMatch), buildEnzymeSet(selectedDocuments));
    }
}
