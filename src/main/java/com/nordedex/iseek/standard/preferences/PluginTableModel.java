/*
 * Exposes an array of PluginSummary objects as a six-column table in which only column 0, the
 * enabled flag, can be edited. Edits are written straight into the array passed in, so any other
 * holder of that array sees the toggles. Column types come from the values in the first row, which
 * makes column 0 report Boolean.
 */
package com.nordedex.iseek.standard.preferences;

import javax.swing.table.AbstractTableModel;

public class PluginTableModel extends AbstractTableModel {
    public String[] columnNames = {" ", "Plugin Name", "Description", "Author(s)", "Version", "Filename" };
    private PluginSummary[] plugins;

    public PluginTableModel(PluginSummary[] plugins) {
        this.plugins = plugins;
    }

    @Override
    public final String getColumnName(int column) { return columnNames[column].toString(); }

    public final int getRowCount() {
        return plugins.length;
    }

    public final int getColumnCount() {
        return 6;
    }

    public final Object getValueAt(int row, int column) {
        PluginSummary plugin = plugins[row];
        // Column 0 is boxed as a Boolean so that getColumnClass reports Boolean for it.
        if(column == 0) return new Boolean(plugin.enabled);
        else if(column == 1) return plugin.name;
        else if(column == 2) return plugin.description;
        else if(column == 3) return plugin.authors;
        else if(column == 4) return plugin.version;
        else if(column == 5) return plugin.pluginClassName;
        else return "invalid column";
    }

    @Override
    public final void setValueAt(Object value, int row, int column) {
        // Edits to any other column, and non-Boolean values, are ignored without notice.
        if(column != 0) return;
        if(!(value instanceof Boolean)) return;
        Boolean newEnabled = (Boolean)value;
        plugins[row].enabled = newEnabled.booleanValue();
        // Registered model listeners are told that only this one cell changed.
        fireTableCellUpdated(row, column);
    }

    @Override
    public final Class getColumnClass(int column) {
        // The class is read from the row 0 value, so this requires at least one row.
        return getValueAt(0, column).getClass();
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        // Only column 0, the checkbox, accepts edits.
        if(column > 0) return false;
        else return true;
    }
}
