/*
 * Lets the user tick check boxes in a JTree. It reuses a CheckboxTreeRenderer to build the editing
 * component and accepts edits only from mouse events that land on a SelectableTreeNode row. It
 * ends the edit as soon as the check box changes and reports the check box state as the value.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

class CheckboxTreeEditor extends AbstractCellEditor implements TreeCellEditor {
    /**
     * Builds the editing component, and getCellEditorValue reads the result from its check box.
     */
    private CheckboxTreeRenderer renderer;
    private JTree tree;

    public CheckboxTreeEditor(JTree tree) {
        this.tree = tree;
        renderer = new CheckboxTreeRenderer();
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        // Passes selected and hasFocus as true, so the edited row is drawn as a focused, selected
        // row.
        Component component = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
        // Only a check box component gets a listener; any toggle ends the edit at once, so the new
        // state is committed on the click itself.
        if (component instanceof JCheckBox) {
            ((JCheckBox)component).addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent itemEvent) {
                    if (stopCellEditing()) {
                        fireEditingStopped();
                    }
                }
            });
        }
        return component;
    }

    public boolean isCellEditable(EventObject event) {
        // Keyboard and programmatic edit triggers are refused; only a mouse event over a
        // SelectableTreeNode starts editing, so other nodes cannot be edited.
        if (tree != null && event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)event;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
            if (path != null) {
                Object node = path.getLastPathComponent();
                if (node != null && node instanceof SelectableTreeNode) {
                    return true;
                }
            }
        }
        return false;
    }

    public Object getCellEditorValue() {
        // Returns a Boolean read from the renderer's check box, not from the edited node.
        return renderer.getCheckbox().isSelected();
    }
}
