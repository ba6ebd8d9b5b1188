/*
 * Panel wrapping a DatabaseRowList in a scroll pane, so rows from possibleValues can be picked
 * singly or, when multiSelect is set, in several ranges. Selection listeners and mouse listeners
 * are forwarded to the list. setSelection maps rows to indices by their position in
 * possibleValues, and getSelection returns the selected values that are j instances.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A panel to allow selection of elements of the supplied type from a list.
 */

class ListOptionComponent<T extends j> extends GPanel {

    private List<T> possibleValues;

    private DatabaseRowList rowList;

    private static final int MIN_WIDTH = 250;

    public ListOptionComponent(List<T> possibleValues, boolean multiSelect) {
        this.possibleValues = possibleValues;
        rowList = new DatabaseRowList(possibleValues);
        add(new JScrollPane(rowList));
        rowList.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

        Dimension preferredSize = rowList.getPreferredSize();
        // Widens a narrow list to MIN_WIDTH and keeps its height, so for example 180x300 becomes
        // 250x300.
        if(preferredSize.width < MIN_WIDTH) {
            rowList.setPreferredSize(new Dimension(MIN_WIDTH, preferredSize.height));
        }
    }

    void addListSelectionListener(ListSelectionListener listener) {
        rowList.getSelectionModel().addListSelectionListener(listener);
    }

    /**
     * Mouse listeners go to the list rather than to this panel, so they see clicks on rows.
     */
    @Override
    public void addMouseListener(MouseListener listener) {
        rowList.addMouseListener(listener);
    }

    public void setSelection(List<T> databaseRows) {
        List<Integer> selectedIndices = new ArrayList<Integer>();
        for (j databaseRow : databaseRows) {
            // indexOf matches by equals, so a row not in possibleValues yields -1 and a duplicate
            // resolves to its first position.
            selectedIndices.add(possibleValues.indexOf(databaseRow));
        }
        int[] selectedIndicesArray = new int[selectedIndices.size()];
        for (int i = 0; i < selectedIndices.size(); i++) {
            selectedIndicesArray[i] = selectedIndices.get(i);
        }
        rowList.setSelectedIndices(selectedIndicesArray);
    }

    public List<T> getSelection() {
        List selection = new ArrayList<T>();
        for (Object o : rowList.getSelectedValues()) {
            if(o instanceof j) {
                selection.add((T)o);
            }
        }
        return selection;
    }
}
