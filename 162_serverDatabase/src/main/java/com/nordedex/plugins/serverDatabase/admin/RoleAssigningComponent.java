/*
 * Swing panel for editing a map from users or groups to roles, with a toolbar of add, edit and
 * remove actions above a two-column table backed by RolesTableModel. The available list is shared
 * state: adding rows to the table takes them out of it, and removing rows puts them back. Rows in
 * the uneditable list are drawn gray and block the edit and remove actions. Listeners registered
 * through addListener hear every model change, and that is how the owner reads the new assignment.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Presents a table listing roles and allows them to be modified
 *
 */
class RoleAssigningComponent<T extends DatabaseRow> extends GPanel {

    /**
     * Pool of rows that can still be added. The add and remove actions change this list in place,
     * so the caller's list changes with it.
     */
    List<T> available;
    private RolesTableModel<T> model;
    private GTable table;
    /**
     * Rows whose role may not be changed or removed here. The renderer draws them gray.
     */
    List<T> uneditable;
    /**
     * Picks the wording of the add action and its notices: true reads as adding this user to
     * groups, false as adding users to a group.
     */
    private boolean forUser;

    public RoleAssigningComponent(Map<T, Role> selection, List<T> available, final List<T> uneditable, boolean forUser) {
        this.available = available;
        this.uneditable = uneditable;
        this.forUser = forUser;
        setLayout(new BorderLayout());
        // the class of any one row decides whether the table lists users or groups
        Class rowClass = ((DatabaseRow) Maps.set(new Collection[]{selection.keySet(), available, uneditable}).iterator().next()).getClass();
        //noinspection unchecked
        model = new RolesTableModel<T>(selection, rowClass);
        table = new GTable(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // getColumnClass returns String for both columns, so this wrapping renderer covers the
        // whole table and grays every cell of an uneditable row.
        table.setDefaultRenderer(String.class, new TableCellRendererThatSupportsDisabled(table.getDefaultRenderer(String.class), model, uneditable));
        // A double click runs the same edit path as the Edit Role action, including its permission
        // check.
        table.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount()  == 2) {
                    editSelection();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        add(getButtonsComponent(table), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        scrollPane.setPreferredSize(new Dimension(500, 300));
    }

    void addListener(TableModelListener listener) {
        model.addTableModelListener(listener);
    }

    /**
     * Returns the model's own map, not a copy, so later table edits show through it.
     */
    Map<T, Role> getCurrentRoleAssignment() {
        return model.getEntries();
    }

    /**
     * The runtime type of the first element picks the user or group dialog, so the list must not
     * be empty, or get(0) throws. The add action checks isEmpty before calling this. The casts
     * through raw List only bridge the generic types.
     */
    List<T> requestSelection(List<T> available) {
        T selectionType = available.get(0);
        if(selectionType instanceof User) {
            //noinspection unchecked
            return (List<T>)(List)GeneiousAdminAction.requestUserSelection((List<User>)(List)available, true);
        }
        else if(selectionType instanceof Group) {
            //noinspection unchecked
            return (List<T>)(List)GeneiousAdminAction.requestGroupSelection((List<Group>)(List)available, true);
        }
        // Reached for a DatabaseRow that is neither a User nor a Group.
        throw new IllegalStateException("Unsupported implementation of GeneiousDatabaseRow");
    }

    public JComponent getButtonsComponent(final JTable table) {
        GeneiousActionToolbar actionToolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(RoleAssigningComponent.class), true, true);
        actionToolbar.setLargeIconLabelHorizontal(true);
        GeneiousAction addAction = new GeneiousAction("Add "+(forUser ? "to Group" : "User(s)") + "...", null, IconUtilities.getIcons("database24_add.png")) {
            public void actionPerformed(ActionEvent e) {
                // When the pool is empty, the action only shows a notice and asks for nothing.
                if(available.isEmpty()) {
                    Dialogs.showMessageDialog(
                            forUser ? "This user is already a member of every group you can administrate."
                                    : "All available users that you can administrate are already members of this group.",
                            "No Available " + (forUser ? "Groups" : "Users"), null, Dialogs.DialogIcon.INFORMATION);
                }
                else {
                    List<T> selected = requestSelection(available);
                    // An empty selection or a null role ends the action and leaves both the table
                    // and the pool unchanged.
                    if(selected.isEmpty()) {
                        return;
                    }
                    Role role = GeneiousAdminAction.requestRole();
                    if (role == null) {
                        return;
                    }
                    // Every chosen row gets the one role picked. For example, choosing two users
                    // and then one role adds both users with that role.
                    Map<T, Role> toAdd = new HashMap<T, Role>();
                    for(T entry : selected) {
                        toAdd.put(entry, role);
                    }
                    model.add(toAdd);
                    // Added rows leave the pool so that they cannot be offered again.
                    available.removeAll(selected);
                }
            }
        };
        addAction.getOptions().setToolbarName(addAction.getName());

        GeneiousAction editAction = new GeneiousAction("Edit Role...", null, IconUtilities.getIcons("database24_edit.png")) {
            public void actionPerformed(ActionEvent e) {
                editSelection();
            }
        };
        editAction.getOptions().setToolbarName(editAction.getName());

        GeneiousAction removeAction = new GeneiousAction("Remove from Group", "", IconUtilities.getIcons("database24_remove.png")) {
            public void actionPerformed(ActionEvent e) {
                // Removal is all or nothing. If any selected row is uneditable, no row is removed
                // and the uneditable rows are listed in a message.
                List<T> toRemove = getSelection();
                List<T> uneditableRemoved = new ArrayList<T>();
                for(T t : toRemove) {
                    if(uneditable.contains(t)) {
                        uneditableRemoved.add(t);
                    }
                }
                if(uneditableRemoved.isEmpty()) {
                    model.remove(toRemove);
                    // Removed rows go back to the pool so that they can be added again.
                    available.addAll(toRemove);
                }
                else {
                    Dialogs.showMessageDialog("You do not permission to modify the following:\n" + StringUtilities.join("\n", uneditableRemoved),
                            "Invalid Selection", null, Dialogs.DialogIcon.INFORMATION);
                }                
            }
        };
        removeAction.getOptions().setToolbarName(removeAction.getName());


        actionToolbar.addAction(addAction);
        actionToolbar.addAction(editAction);
        actionToolbar.addAction(removeAction);

        // Edit and remove start disabled, then follow whether the table has any selection.
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
        final ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                editAction.setEnabled(!selectionModel.isSelectionEmpty());
                removeAction.setEnabled(!selectionModel.isSelectionEmpty());
            }
        });
        return actionToolbar;
    }

    /**
     * Uses the same all-or-nothing check as remove, and every selected row then gets the same
     * role. A null role from the dialog leaves the table unchanged.
     */
    private void editSelection() {
        List<T> toEdit = getSelection();
        List<T> uneditableSelected = new ArrayList<T>();
        for(T t : toEdit) {
            if(uneditable.contains(t)) {
                uneditableSelected.add(t);
            }
        }
        if(uneditableSelected.isEmpty()) {
            Role editedRole = GeneiousAdminAction.requestRole();
            if(editedRole!= null) {
                model.edit(toEdit, editedRole);
            }
        }
        else {
            Dialogs.showMessageDialog("You do not permission to modify the following:\n" + StringUtilities.join("\n", uneditableSelected),
                    "Invalid Selection", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Selected indices go straight to the model, so table row i is taken as the i-th entry of the
     * model's map.
     */
    private List<T> getSelection() {
        List<T> selection = new ArrayList<T>();
        for(int index : table.getSelectedRows()) {
            selection.add(model.getEntity(index));
        }
        return selection;
    }

    /**
     * Delegates to the table's original String renderer and then changes only the foreground
     * color.
     */
    private class TableCellRendererThatSupportsDisabled extends DefaultTableCellRenderer {
        private TableCellRenderer internal;
        private RolesTableModel<T> model;
        private List<T> uneditable;

        public TableCellRendererThatSupportsDisabled(TableCellRenderer internal, RolesTableModel<T> model, List<T> uneditable) {
            this.internal = internal;
            this.model = model;
            this.uneditable = uneditable;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component parent = internal.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The row is resolved by walking the model's map, so each painted cell takes time
            // linear in its row index.
            T entity = this.model.getEntity(row);
            if(uneditable.contains(entity)) {
                parent.setForeground(Color.GRAY);
            }

            return parent;
        }
    }
}
