/*
 * Provides an action that deletes the selected enzymes from the viewer's list and enables the
 * viewer's save action so the change can be stored. It then selects the row where the removed
 * block began.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.table;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RemoveEnzymesAction extends GeneiousAction {

    private static final String DESCRIPTION = "Deletes the selected enzymes from this document";
    private final EnzymeTableViewer viewer;

    RemoveEnzymesAction(AnnotatedPluginDocument[] docs, EnzymeTableViewer viewer) {
        super("Remove Selected Enzymes",
                DESCRIPTION, IconUtilities.getIcons(
                new String[]{"remove16.png", "remove24.png", "remove32.png", "remove48.png",
                        "remove64.png"}));
        final boolean oneSelected = docs.length == 1;
        this.viewer = viewer;
        viewer.addSelectionListener(new EnzymeTableViewer.SelectionListener() {
            @Override
            public void selectionChanged(int numSelected, int numRows) {
                // The action is enabled only for a single document, with a selection that is
                // neither empty nor every row. For example, 3 of 5 rows selected enables it, while
                // 5 of 5 disables it.
                final boolean enable = oneSelected && numSelected > 0 && numSelected < numRows;
                setEnabled(enable);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The row indices are read before setEnzymes replaces the list.
        int[] selectedRows = viewer.getSelectedRows();
        List newEnzymes = new ArrayList<>(viewer.getEnzymes());
        // removeAll drops every entry equal to a selected enzyme, so duplicates go too.
        newEnzymes.removeAll(viewer.getSelectedEnzymes());
        viewer.setEnzymes(newEnzymes);
        viewer.getSaveAction().setEnabled(true);
        // After sorting, index 0 is the lowest removed row, so removing rows 4 and 2 selects row
        // 2.
        Arrays.sort(selectedRows);
        viewer.selectRow(selectedRows[0]);
    }
}
