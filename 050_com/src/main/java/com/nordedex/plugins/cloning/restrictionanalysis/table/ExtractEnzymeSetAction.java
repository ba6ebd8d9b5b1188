/*
 * Provides a toolbar action that builds an enzyme set from the enzymes currently selected in an
 * enzyme table viewer and saves it as a new document. The constructor registers a selection
 * listener so the action is enabled only while at least one row is selected. It also works out the
 * new set's name once, from the documents being viewed.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeSetUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class ExtractEnzymeSetAction extends GeneiousAction {

    private static final String DESCRIPTION = "Extracts the selected enzymes into a new enzyme set document which can then be used " +
            "in a future restriction experiment.";
    private final EnzymeTableViewer viewer;
    private final String documentName;

    public ExtractEnzymeSetAction(AnnotatedPluginDocument[] doc, EnzymeTableViewer viewer) {
        super("Extract Selected Enzymes", DESCRIPTION,
                IconUtilities.getIcons(new String[]{"extractEnzymeSet16.png", "extractEnzymeSet24.png", "extractEnzymeSet32.png", "extractEnzymeSet48.png", "extractEnzymeSet64.png"}));
        this.viewer = viewer;
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionListener() {
            @Override
            public void selectionChanged(int numSelected, int numRows) {
                setEnabled(numSelected > 0);
            }
        });
        // The name is computed once here, so every set extracted through this action gets the same
        // name.
        this.documentName = getDocumentName(doc);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final EnzymeSet set = new EnzymeSet(documentName, viewer.getSelectedEnzymes());
        EnzymeSetUtilities.saveAsDocument(set, true);
    }

    private static String getDocumentName(AnnotatedPluginDocument[] doc) {
        String name;

        // Only the first document's type picks the prefix, and the array must hold at least one
        // element. For example, enzyme set documents A and B give "Subset of " followed by both
        // names joined by humanJoin, while any other kind of first document gives "Enzymes from "
        // instead.
        if (doc[0].getDocumentOrNull() instanceof EnzymeSetDocument) {
            name = "Subset of ";
        } else {
            name = "Enzymes from ";
        }
        List<String> documentNames = new ArrayList<String>();
        for(AnnotatedPluginDocument theDoc : doc){
            documentNames.add(theDoc.getName());
        }
        return name + StringUtilities.humanJoin(documentNames);
    }
}
