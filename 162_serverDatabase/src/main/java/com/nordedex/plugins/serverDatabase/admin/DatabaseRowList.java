/*
 * Shows a list of rows in a Swing JList drawn with the shared list renderer. setRows replaces the
 * whole model, and the model reads the given list directly without firing change events, so the
 * view is not notified of later edits to that list.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.components.GeneiousListRenderer;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

class DatabaseRowList extends JList {

    public DatabaseRowList(List rows) {
        super(new RowListModel(rows));
        setCellRenderer(new GeneiousListRenderer());
    }

    void setRows(List rows) {
        setModel(new RowListModel(rows));
    }

    private static class RowListModel extends AbstractListModel {
        private List rows;

        private RowListModel(List rows) {
            this.rows = rows;
        }

        public int getSize() {
            return rows.size();
        }

        public Object getElementAt(int index) {
            return rows.get(index);
        }
    }
}
