/*
 * Builds and shows the document table's right-click popup menu at a point in an invoker component.
 * Table popup actions from the menu helper are split into plain actions and submenus, with
 * semi-disabled NordedexActions skipped, and each group is added in popup-menu order. Then come
 * the per-cell Copy, Edit and Set Document Color items, the table's cut, copy, paste and delete
 * actions, Restore when viewing deleted items, Select All, and the read and unread items. Many
 * items are enabled only while rows are selected.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.StandardActions;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class DocumentTable$34 implements Runnable {
    final int x;
    final int y;
    final JComponent invoker;
    final DocumentTable table;

    DocumentTable$34(DocumentTable iseekdocumenttable, int popupX, int popupY, JComponent jcomponent) {
        table = iseekdocumenttable;
        x = popupX;
        y = popupY;
        invoker = jcomponent;
    }

    @Override
    public void run() {
        // The menu is skipped when the table itself is the invoker and the point lies outside it;
        // for any other invoker, the point is not checked against the table.
        if (!table.contains(x, y) && invoker == table) {
            return;
        }
        // The invoker may have been hidden before this task ran, and JPopupMenu.show needs a
        // showing component.
        if (!invoker.isShowing()) {
            return;
        }
        // A popup from another component clears the table selection first, so hasSelection below
        // is false and the selection-dependent items come out disabled.
        if (invoker != table) {
            table.clearSelection();
        }
        Point point = new Point(x, y);
        // rowAtPoint and columnAtPoint return -1 off any cell, which the row >= 0 && column >= 0
        // checks below rely on.
        int row = table.rowAtPoint(point);
        int column = table.columnAtPoint(point);
        boolean hasSelection = table.getSelectedRowCount() > 0;
        final JPopupMenu jpopupmenu = new GPopupMenu();
        List normalPopupMenuItems = new ArrayList();
        List subMenuPopupMenuItems = new ArrayList();
        List actions = table.menuHelper.getTablePopupActions();
        for (Object action1 : actions) {
            GeneiousAction geneiousaction = (GeneiousAction) action1;
            // Only semi-disabled NordedexActions are dropped here; plain GeneiousActions always
            // pass this test.
            if (!(geneiousaction instanceof NordedexAction) || !((NordedexAction) geneiousaction).isSemiDisabled()) {

                if (!geneiousaction.getName().equals(StandardActions.a_11.getName()) || table.getSelectedDocumentIfItIsAnAlias() != null) { // Omitted unless the selected document is an alias
                    if (geneiousaction instanceof GeneiousAction.SubMenu) {
                        subMenuPopupMenuItems.add(geneiousaction);
                    } else {
                        normalPopupMenuItems.add(geneiousaction);
                    }
                }
            }
        }
        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(normalPopupMenuItems), jpopupmenu);
        // The separator after the plain actions is added only if one of them is enabled. With an
        // empty list, or with three actions that are all disabled, the submenus follow without a
        // separator.
        boolean noActions = true;
        for (Object normalPopupMenuItem : normalPopupMenuItems) {
            if (((GeneiousAction) normalPopupMenuItem).isEnabled()) {
                noActions = false;
                break;
            }
        }
        if (!noActions) {
            jpopupmenu.addSeparator();
        }
        table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(subMenuPopupMenuItems), jpopupmenu);
        // Adds a separator only if something is already in the menu, so the menu never starts with
        // a separator.
        if (jpopupmenu.getComponentCount() > 0) {
            jpopupmenu.addSeparator();
        }
        boolean addedCellItems = false;
        // Copy is offered only for a real cell with a non-null value in a column whose class is
        // not a.
        if (row >= 0 && column >= 0 && table.getColumnClass(column) != a.class && table.getValueAt(row, column) != null) {
            JMenuItem jmenuitem = new GMenuItem(new DocumentTable$13$1(this, "Copy " + table.getColumnName(column), point));
            jmenuitem.setEnabled(hasSelection);
            jpopupmenu.add(jmenuitem);
            addedCellItems = true;
        }
        // Edit is offered only for an editable cell, and the item shows the table's edit key as
        // its accelerator.
        if (row >= 0 && column >= 0 && table.isCellEditable(row, column) && table.isCellEditable(row, column)) {
            JMenuItem jmenuitem = new GMenuItem(new DocumentTable$13$2(this, "Edit " + table.getColumnName(column), row, column));
            jmenuitem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
            jmenuitem.setEnabled(hasSelection);
            jpopupmenu.add(jmenuitem);
            addedCellItems = true;
        }
        // Set Document Color appears on any cell of an editable table, whatever the column.
        if (row >= 0 && column >= 0 && table.editable) {
            JMenuItem jmenuitem = new GMenuItem(new DocumentTable$13$3(this, "Set Document Color..."));
            jmenuitem.setIcon(IconUtilities.getIcons("colorPalette_16.png").getIcon16());
            jmenuitem.setEnabled(hasSelection);
            jpopupmenu.add(jmenuitem);
            addedCellItems = true;
        }
        if (addedCellItems) {
            jpopupmenu.addSeparator();
        }
        JMenuItem jmenuitem = new GMenuItem(table.cutAction);
        jpopupmenu.add(jmenuitem);
        jmenuitem.setEnabled(hasSelection && table.cutAction.isEnabled());
        jmenuitem = new GMenuItem(table.copyAction);
        jpopupmenu.add(jmenuitem);
        jmenuitem.setEnabled(hasSelection);
        // The label follows the row count: one selected row gives Copy Document, while zero or
        // several give Copy Documents.
        jmenuitem.setText("Copy Document" + ((table.getSelectedRows()).length == 1 ? "" : "s"));
        // Paste items are not tied to hasSelection; they keep the enabled state of their own
        // actions.
        jpopupmenu.add(new GMenuItem(table.pasteAction));
        jpopupmenu.add(new GMenuItem(table.pasteAliasAction));
        jpopupmenu.add(new GMenuItem(table.pasteWithoutAnnotationsAction));
        jpopupmenu.add(new GMenuItem(table.pasteReverseComplementAction));
        jmenuitem = new GMenuItem(table.deleteAction);
        jpopupmenu.add(jmenuitem);
        jmenuitem.setEnabled(hasSelection && table.deleteAction.isEnabled());
        if (table.isDeletedItemsFolder) {
            jmenuitem = new GMenuItem(table.restoreFromDeletedItems);
            jpopupmenu.add(jmenuitem);
            jmenuitem.setEnabled(hasSelection && table.restoreFromDeletedItems.isEnabled());
        }
        jmenuitem = new GMenuItem("Select All");
        jmenuitem.addActionListener(new j(this));
        jpopupmenu.add(jmenuitem);
        // The unread item is visible only when isReadStatusInSelection(true) holds, and the read
        // item only when isReadStatusInSelection(false) holds, so either, both or neither may
        // show.
        jmenuitem = new GMenuItem(table.unreadAction);
        jpopupmenu.add(jmenuitem);
        jmenuitem.setEnabled(hasSelection);
        jmenuitem.setVisible(table.isReadStatusInSelection(true));
        jmenuitem = new GMenuItem(table.readAction);
        jpopupmenu.add(jmenuitem);
        jmenuitem.setEnabled(hasSelection);
        jmenuitem.setVisible(table.isReadStatusInSelection(false));
        // On Mac the menu opens 2 pixels right of and 5 pixels above the click point.
        if (SystemUtilities.isMac()) {
            jpopupmenu.show(invoker, x + 2, y - 5);
        } else {
            jpopupmenu.show(invoker, x, y);
        }
    }
}
