/*
 * Offers a viewer for a single selected nucleotide sequence document by building a
 * SenseFragmentsViewer from the selection and refreshing it before returning it, and supplies the
 * name, description, help text and selection rule the viewer list needs.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Collections;

public class SenseFragmentsViewerFactory extends DocumentViewerFactory {
    public DocumentViewer createViewer(AnnotatedPluginDocument[] pluginDocuments) {
        // The second argument is an empty list, so the viewer starts from the selected documents
        // alone.
        SenseFragmentsViewer viewer = new SenseFragmentsViewer(pluginDocuments, Collections.<AnnotatedPluginDocument>emptyList());
        // Refreshing here means the viewer has content when it is first shown.
        viewer.refresh();
        return viewer;
    }

    public String getName() {
        return "Fragments";
    }

    public String getDescription() {
        return "Length of sense strand fragments after digestion";
    }

    public String getHelp() {
        // The help is built as HTML-style text, with each "<br><br>" separating paragraphs.
        StringBuilder builder = new StringBuilder();
        builder.append("This viewer displays a table of the sense fragments that would result from digestion with the ");
        builder.append("annotated restriction enzymes.<br><br>");
        builder.append("The fragments can be sorted by their properties by clicking on the table headers. ");
        builder.append("Use the \"Export table...\" button to save all of the fragments and their ");
        builder.append("properties to a CSV (comma-separated values) file.<br><br>");
        builder.append("For a table of the annotated restriction enzymes, see the \"Enzymes\" viewer.");
        return builder.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The signature requires a minimum and maximum of one nucleotide sequence document, so the
        // viewer appears only for exactly one such document.
        return new DocumentSelectionSignature[]{ new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1) };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
