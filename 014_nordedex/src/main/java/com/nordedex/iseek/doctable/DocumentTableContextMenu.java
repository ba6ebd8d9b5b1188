/*
 * Builds and shows the right-click menu for a document table at a given point. run first gives up
 * if the click lies outside the table when the table itself is the invoker, or if the invoker is
 * not showing. A click from another component clears the table selection. It then adds the table's
 * popup actions, then submenus, then items for the clicked cell, then fixed clipboard, delete,
 * restore, select and read-status items, with separators between groups, and shows the menu at the
 * point.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.StandardActions;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class DocumentTableContextMenu implements Runnable {
	/**
	 * The point is used both to place the popup relative to the invoker and to find the clicked
	 * row and column in the table.
	 */
	final int x, y;
	final JComponent invoker;
	final DocumentTable table;
	DocumentTableContextMenu(DocumentTable table, int x, int y, JComponent invoker) {
		this.table = table;
		this.x = x;
		this.y = y;
		this.invoker = invoker;
	}

	@Override
	public void run() {
		// The containment check applies only when the table is the invoker.
		if (!table.contains(x, y) && invoker == table) {
            return;
        } else if (!invoker.isShowing()) {
            return;
        } else {
            if (invoker != table) {
                // Clearing the selection makes hasSelection false, so every selection-dependent
                // item below is disabled.
                table.clearSelection();
            }
			Point thisClickPoint = new Point(x, y);
			final int clickRow = table.rowAtPoint(thisClickPoint);
			final int clickColumn = table.columnAtPoint(thisClickPoint);

            JPopupMenu popup = new GPopupMenu();
            boolean hasSelection = table.getSelectedRowCount() > 0;
            {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                List<GeneiousAction> submenus = new ArrayList<GeneiousAction>();
                for (GeneiousAction action : table.menuHelper.getTablePopupActions()) {
                    // Semi-disabled actions are left out, and the alias action appears only when
                    // the selected document is an alias.
                    if (action instanceof NordedexAction && ((NordedexAction) action).isSemiDisabled()) {
                        continue;
                    }
                    if (action.getName().equals(StandardActions.ALIAS_DOCUMENT_ACTION.getName()) && table.getSelectedDocumentIfItIsAnAlias() == null) {
                        continue;
                    }
                    if (action instanceof GeneiousAction.SubMenu) {
                        submenus.add(action);
                    } else {
                        actions.add(action);
                    }
                }
                table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(actions), popup);
                // A separator follows the plain actions only if at least one of them is enabled,
                // and none is added when there are no actions.
                boolean allDisabled = true;
                for (GeneiousAction action : actions) {
                    if (action.isEnabled()) {
                        allDisabled = false;
                        break;
                    }
                }
                if (!allDisabled) {
                    popup.addSeparator();
                }
                table.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(submenus), popup);
                // Closes the action group with a separator only if the menu already holds
                // something.
                if (popup.getComponentCount() > 0) {
                    popup.addSeparator();
                }
            }

            boolean hasInteractions = false;
            // Copying the cell is offered only for a real cell with a non-null value whose column
            // class is not NonCopyableCellValue. The value's toString is read again when the item
            // is clicked.
            if (clickRow >= 0 && clickColumn >= 0 && table.getColumnClass(clickColumn) != NonCopyableCellValue.class && table.getValueAt(clickRow, clickColumn) != null) {
                JMenuItem copy = new JMenuItem(new AbstractAction("Copy " + table.getColumnName(clickColumn)) {
                    public void actionPerformed(ActionEvent evt) {
                        try {
                            StringSelection ss = new StringSelection(table.getValueAt(clickRow, clickColumn).toString());
                            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
                            clip.setContents(ss, ss);
                        } catch (IllegalStateException e) {
                            // Clipboard.setContents throws IllegalStateException when the system
                            // clipboard is unavailable, which is reported in a dialog instead of
                            // failing silently.
                            JOptionPane.showMessageDialog(table, "<html>Geneious was unable to access the clipboard.<br>Make sure no other application has reserved it.</html>", "Copy Failed", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                });
                copy.setEnabled(hasSelection);
                popup.add(copy);
                hasInteractions = true;
            }
            if (clickRow >= 0 && clickColumn >= 0 && table.isCellEditable(clickRow, clickColumn) && table.isCellEditable(clickRow, clickColumn)) {
                JMenuItem creatortyMenuItem = new JMenuItem(new AbstractAction("Edit " + table.getColumnName(clickColumn)) {
					@Override
					public void actionPerformed(ActionEvent e) {
						table.editCellAt(clickRow, clickColumn);
					}
				});
                // The accelerator shows the table's edit key beside the item.
                creatortyMenuItem.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));
                creatortyMenuItem.setEnabled(hasSelection);
                popup.add(creatortyMenuItem);
				hasInteractions = true;
			}
            // The colour item appears only when the table is editable.
            if (clickRow >= 0 && clickColumn >= 0 && table.editable) {
                JMenuItem colorMenuItem = new JMenuItem(new AbstractAction("Set Document Color...") {
					@Override
					public void actionPerformed(ActionEvent e) {
						table.setDocumentColor();
					}

				});
                colorMenuItem.setIcon(IconUtilities.getIcons("colorPalette_16.png").getIcon16());
                colorMenuItem.setEnabled(hasSelection);
                popup.add(colorMenuItem);
                hasInteractions = true;
            }
            // Adds a separator only if at least one cell item was added.
            if (hasInteractions) {
                popup.addSeparator();
            }

			/*** Everything else ***/
            JMenuItem cut;
            popup.add(cut = new JMenuItem(table.cutAction));
            cut.setEnabled(hasSelection && table.cutAction.isEnabled());
            JMenuItem copy;
            popup.add(copy = new JMenuItem(table.copyAction));
            copy.setEnabled(hasSelection);
            // The label reads "Copy Document" for exactly one selected row and "Copy Documents"
            // for any other count.
            copy.setText("Copy Document" + (table.getSelectedRows().length == 1 ? "" : "s"));
            popup.add(new JMenuItem(table.pasteAction));
            popup.add(new JMenuItem(table.pasteAliasAction));
            popup.add(new JMenuItem(table.pasteWithoutAnnotationsAction));
            popup.add(new JMenuItem(table.pasteReverseComplementAction));
            JMenuItem delete;
            popup.add(delete = new JMenuItem(table.deleteAction));
            delete.setEnabled(hasSelection && table.deleteAction.isEnabled());
            // Restore is offered only inside the deleted items folder.
            if (table.isDeletedItemsFolder) {
                JMenuItem restore;
                popup.add(restore = new JMenuItem(table.restoreFromDeletedItems));
                restore.setEnabled(hasSelection && table.restoreFromDeletedItems.isEnabled());
            }
			JMenuItem selectAll = new JMenuItem("Select All");
			selectAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					table.getSelectionModel().setSelectionInterval(0, table.getRowCount() - 1);
                }
			});
			popup.add(selectAll);
            JMenuItem unreadTable;
            popup.add(unreadTable = new JMenuItem(table.unreadAction));
            unreadTable.setEnabled(hasSelection);
            // Visibility comes from isReadStatusInSelection, so each of the two read-status items
            // can be hidden while still enabled.
            unreadTable.setVisible(table.isReadStatusInSelection(true));
            JMenuItem readTable;
            popup.add(readTable = new JMenuItem(table.readAction));
            readTable.setEnabled(hasSelection);
            readTable.setVisible(table.isReadStatusInSelection(false));

			// On Mac the menu is shifted 2 pixels right and 5 up from the click point.
			if(SystemUtilities.isMac())
				popup.show(invoker, x+2, y-5);
			else
				popup.show(invoker, x, y);

		}
	}
}
