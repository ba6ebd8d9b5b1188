/*
 * Builds and shows the right-click popup menu at a point on the invoker. It first settles which
 * table the point belongs to. It then adds the menu helper's actions and submenus, cell items for
 * copy, edit and colour (DocumentTable$12$1 to $12$3), the clipboard and delete actions, Select
 * All, and the read and unread items. Many items depend on whether the document table has a
 * selection. The menu is rebuilt on every run, so enabled and visible states match the selection
 * at that moment.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.gui.ReadStatus;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

class DocumentTable$47 implements Runnable {
  final JComponent invoker;
  final int x;
  final int y;
  final DocumentTable this$0;

  DocumentTable$47(DocumentTable table, JComponent invoker, int x, int y) {
    this.this$0 = table;
    this.invoker = invoker;
    this.x = x;
    this.y = y;
  }

  public void run() {
    // Fetched first because the invoker may be this sticky-column table rather than the document
    // table.
    GTable leftTable = this.this$0.getLeftTableForStickyColumns();
    // A popup needs an invoker on screen, so nothing is shown for a hidden one.
    if (!this.invoker.isShowing())
      return;
    GTable table;
    if (this.invoker == this.this$0) {
      // When the invoker is one of the two tables, a point outside its bounds aborts the menu.
      if (!this.this$0.contains(this.x, this.y)) {
        return;
      }
      table = this.this$0;
    } else if (this.invoker == leftTable) {
      if (!leftTable.contains(this.x, this.y)) {
        return;
      }
      table = leftTable;
    } else {
      // Any other invoker falls back to the document table with its selection cleared.
      // hasSelection is then false, and the selection-dependent items are disabled.
      table = this.this$0;
      this.this$0.clearSelection();
    }
    Point pt = new Point(this.x, this.y);

    // These return -1 off the cells, and every cell item below checks for that.
    int row = table.rowAtPoint(pt);
    int column = table.columnAtPoint(pt);

    // The selection is read from the document table even when the point lies on the left table.
    boolean hasSelection = this.this$0.getSelectedRowCount() > 0;

    JPopupMenu menu = new GPopupMenu();

    List menuActions = new ArrayList();
    List menuSubmenus = new ArrayList();
    // Actions are split into plain actions and submenus, so each group is ordered and added on its
    // own.
    for (GeneiousAction action : this.this$0.menuHelper.getTablePopupActions()) {
      // Semi-disabled NordedexActions are left out entirely, not shown greyed.
      if (((action instanceof NordedexAction)) && (((NordedexAction)action).isSemiDisabled()))
      {
        continue;
      }

      // The alias action is matched by name and offered only when getSelectedDocumentIfItIsAnAlias
      // returns a document.
      if ((action.getName().equals(StandardActions.aliasAction.getName())) && (this.this$0.getSelectedDocumentIfItIsAnAlias() == null))
      {
        continue;
      }
      if ((action instanceof GeneiousAction.SubMenu))
        menuSubmenus.add(action);
      else {
        menuActions.add(action);
      }
    }
    this.this$0.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(menuActions), menu);

    // A separator follows the plain actions only if at least one of them is enabled.
    boolean noneEnabled = true;
    for (GeneiousAction action : (List<GeneiousAction>) menuActions) {
      if (action.isEnabled()) {
        noneEnabled = false;
        break;
      }
    }
    if (!noneEnabled) {
      menu.addSeparator();
    }

    this.this$0.addPopupActions(GeneiousAction.getActionsInPopupMenuOrder(menuSubmenus), menu);

    // A separator before the cell items is added only when something is already in the menu.
    if (menu.getComponentCount() > 0) {
      menu.addSeparator();
    }
    boolean hasCellOptions = false;

    // Copy needs a real cell with a non-null value whose column class is not NonCopyableCellValue.
    if ((row >= 0) && (column >= 0) && (table.getColumnClass(column) != NonCopyableCellValue.class) && (table.getValueAt(row, column) != null))
    {
      JMenuItem copyOption = new GMenuItem(new DocumentTable$12$1(this, "Copy " + table.getColumnName(column), table, pt));
      copyOption.setEnabled(hasSelection);
      menu.add(copyOption);
      hasCellOptions = true;
    }
    // Editing must be allowed both by the clicked table and by the document table's own check.
    if ((row >= 0) && (column >= 0) && (table.isCellEditable(row, column)) && (this.this$0.isCellEditable(row, column)))
    {
      JMenuItem editOption = new GMenuItem(new DocumentTable$12$2(this, "Edit " + table.getColumnName(column), StandardIcons.edit.getIcons().getIcon16(), table, row, column));
      editOption.setAccelerator(KeyStroke.getKeyStroke(DocumentTable.EDIT_TABLE_VALUE_KEYCODE, 0));

      editOption.setEnabled(hasSelection);
      menu.add(editOption);
      hasCellOptions = true;
    }
    // The colour option needs an editable table and is left out under a dark theme.
    if ((row >= 0) && (column >= 0) && (this.this$0.editable.getAsBoolean()) && (!GuiUtilities.isDarkThemedUI()))
    {
      JMenuItem changeColorOption = new GMenuItem(new DocumentTable$12$3(this, "Set Document Color..."));
      changeColorOption.setEnabled(hasSelection);
      menu.add(changeColorOption);
      hasCellOptions = true;
    }
    // One separator closes the cell group, however many cell items were added.
    if (hasCellOptions) {
      menu.addSeparator();
    }

    JMenuItem menuItem = new GMenuItem(this.this$0.cutAction);
    menu.add(menuItem);
    menuItem.setEnabled((hasSelection) && (this.this$0.cutAction.isEnabled()));

    menuItem = new GMenuItem(this.this$0.copyAction);
    menu.add(menuItem);
    menuItem.setEnabled(hasSelection);
    // The label follows the selected row count: one row gives "Copy Document", while zero or two
    // rows give "Copy Documents".
    menuItem.setText("Copy Document" + (this.this$0.getSelectedRows().length == 1 ? "" : "s"));
    menuItem.setIcon(StandardIcons.copy.getIcons().getIcon16());
    // The link item appears for a non-local importer. For a local one it appears only if
    // CopyLinkToDocuments.ShowForLocalDocuments is true (default false). With no importer it never
    // appears.
    if ((this.this$0.importer != null) && ((!this.this$0.importer.isLocal()) || (UserEditablePreferences.getBooleanSettingIfNotPresent("CopyLinkToDocuments.ShowForLocalDocuments", false))))
    {
      menuItem = new GMenuItem(this.this$0.copyLinkToDocumentAction);
      menu.add(menuItem);
      menuItem.setEnabled(hasSelection);
      menuItem.setText("Copy Link to Document" + (this.this$0.getSelectedRows().length == 1 ? "" : "s"));
    }

    // The paste items keep the enabled state of their actions, with no selection check.
    menu.add(new GMenuItem(this.this$0.pasteAction));

    menu.add(new GMenuItem(this.this$0.pasteAliasAction));

    menu.add(new GMenuItem(this.this$0.pasteWithoutAnnotationsAction));

    menu.add(new GMenuItem(this.this$0.pasteReverseComplementAction));

    menuItem = new GMenuItem(this.this$0.deleteAction);
    menu.add(menuItem);
    menuItem.setEnabled((hasSelection) && (this.this$0.deleteAction.isEnabled()));

    // Restore is offered only when this table is the deleted-items folder.
    if (this.this$0.isDeletedItemsFolder) {
      menuItem = new GMenuItem(this.this$0.restoreFromDeletedItems);
      menu.add(menuItem);
      menuItem.setEnabled((hasSelection) && (this.this$0.restoreFromDeletedItems.isEnabled()));
    }

    // Select All is added on every path that reaches here, with no selection check, through
    // DocumentTable$48.
    menuItem = new GMenuItem("Select All");
    menuItem.addActionListener(new DocumentTable$48(this));
    menu.add(menuItem);

    List selectedAnnotatedDocumentsWithoutFollowingAliases = this.this$0.getSelectedDocumentsWithoutFollowingAliases();
    ReadStatus.Status readStatuses = new ReadStatus.Status();
    // If no list is returned, the freshly constructed Status is kept.
    if (selectedAnnotatedDocumentsWithoutFollowingAliases != null) {
      readStatuses = ReadStatus.forDocuments((Collection) selectedAnnotatedDocumentsWithoutFollowingAliases);
    }
    menuItem = new GMenuItem(this.this$0.unreadAction);
    menu.add(menuItem);
    menuItem.setEnabled(hasSelection);
    // The unread item's visibility follows hasReadDocuments and the read item's follows
    // hasUnreadDocuments, so both can show at once.
    menuItem.setVisible(readStatuses.hasReadDocuments());

    menuItem = new GMenuItem(this.this$0.readAction);
    menu.add(menuItem);
    menuItem.setEnabled(hasSelection);
    menuItem.setVisible(readStatuses.hasUnreadDocuments());

    // The menu is shown at the original coordinates on the invoker, not on the resolved table.
    menu.show(this.invoker, this.x, this.y);
  }
}
