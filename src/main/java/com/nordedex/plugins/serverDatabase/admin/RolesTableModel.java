/*
 * Read-only two-column table model over a LinkedHashMap from row to role, whose iteration order is
 * the row order. The constructor sorts keys by name. add, edit and remove change the map and fire
 * a full data-change event, so registered listeners see the new state.
 */
package com.nordedex.plugins.serverDatabase.admin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

class RolesTableModel<T extends DatabaseRow> extends AbstractTableModel {

    /**
     * Only compared with User.class to pick the first column header, and any other class is
     * labelled Group.
     */
    private Class classType;

    private LinkedHashMap<T, Role> entries = new LinkedHashMap<T, Role>();

    static final int DATABASE_ROW_COLUMN = 0;

    /**
     * Name order holds only at construction, because add appends new keys at the end. For example,
     * [Ann, Bob] plus Abe shows as [Ann, Bob, Abe].
     */
    RolesTableModel(Map<T, Role> rolesMap, Class classType) {
        ArrayList<T> keys = new ArrayList<T>(rolesMap.keySet());
        Collections.sort(keys, DatabaseRow.nameComparator());
        for(T key : keys) {
            entries.put(key, rolesMap.get(key));
        }
        this.classType = classType;
    }

    public Map<T, Role> getEntries() {
        return entries;
    }

    public int getRowCount() {
        return entries.size();
    }

    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex == DATABASE_ROW_COLUMN ? (classType == User.class ? "User" : "Group") : "Role";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
          return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        java.util.Map.Entry<T, Role> entry = getRow(rowIndex);
        return columnIndex == DATABASE_ROW_COLUMN ? entry.getKey() : entry.getValue();
    }

    public T getEntity(int row) {
        return getRow(row).getKey();
    }

    /**
     * Walks the iterator rowIndex steps, so each lookup is linear. An index at or past the size
     * throws NoSuchElementException.
     */
    private java.util.Map.Entry<T, Role> getRow(int rowIndex) {
        Iterator<java.util.Map.Entry<T, Role>> iterator = entries.entrySet().iterator();
        for (int i = 0; i < rowIndex; i++) {
            iterator.next();
        }
        return iterator.next();
    }

    public void add(Map<T, Role> map) {
        for(java.util.Map.Entry<T, Role> entry : map.entrySet()) {
            entries.put(entry.getKey(), entry.getValue());
        }
        fireTableDataChanged();
    }

    /**
     * Putting an existing key keeps its place in the LinkedHashMap, so edited rows do not move.
     */
    public void edit(List<T> editedEntities, Role editedRole) {
        for(T entity : editedEntities) {
            entries.put(entity, editedRole);
        }
        fireTableDataChanged();
    }

    public void remove(List<T> toRemove) {
        for(T entity : toRemove) {
            entries.remove(entity);
        }
        fireTableDataChanged();
    }
}
