package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Action to remove enzymes from an {@link EnzymeTableViewer}
 */
class RemoveEnzymesAction extends GeneiousAction {
    /**
     * Shown as the action's tooltip-style description alongside the name and icon.
     */
    private static final String DESCRIPTION = "Deletes the selected enzymes from this document";

    private final EnzymeTableViewer viewer;

    /**
     * Creates an action to remove enzymes from the supplied viewer
     *
     * @param documents The documents this action will delete enzymes from
     * @param viewer    The {@link EnzymeTableViewer} this action should remove rows from
     */
    RemoveEnzymesAction(AnnotatedPluginDocument[] documents, final EnzymeTableViewer viewer) {
        super("Remove Selected Enzymes", DESCRIPTION, IconUtilities.getIcons("remove24.png"));
        final boolean singleDocument = documents.length == 1;
        this.viewer = viewer;
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionListener() {
            @Override
            public void selectionChanged(int selection, int rowCount) {
                // Enabled only for a single document with at least one row selected and at least
                // one row left unselected, so the table can never be emptied.
                setEnabled(singleDocument && selection > 0 && selection < rowCount);
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        // Indices are read before the rows change, since setRows replaces what they refer to.
        int[] rows = viewer.getSelectedRowIndices();

        // removeAll works on a fresh list, not the list returned by getRows.
        List rowList = new ArrayList(viewer.getRows());
        rowList.removeAll(viewer.getSelectedRows());
        viewer.setRows(rowList);

        viewer.getUndoAction().setEnabled(true);
        // Sorting makes rows[0] the lowest selected index whatever order the viewer returned.
        Arrays.sort(rows);
        viewer.selectRow(rows[0]);
    }
}
