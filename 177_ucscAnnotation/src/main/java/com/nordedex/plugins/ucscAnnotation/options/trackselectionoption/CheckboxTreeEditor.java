/*
 * Lets rows holding selectable nodes be toggled in place, by reusing the checkbox renderer as the
 * editor. Any change to the checkbox ends the edit. The editor's value is the checkbox's selected
 * state, which the tree option reads back from its nodes once editing stops.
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
    private JTree tree;
    private CheckboxTreeRenderer renderer;


    public CheckboxTreeEditor(JTree tree) {
        this.tree = tree;
        renderer = new CheckboxTreeRenderer();
    }

    public Component getTreeCellEditorComponent(JTree tree, Object
            value, boolean isSelected, boolean expanded, boolean leaf,
                                                int row) {
        // Renders the row as selected and focused. For selectable nodes the renderer returns its
        // one shared checkbox, so getCellEditorValue reads the same box that the user clicked.
        Component editor = renderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
        if(editor instanceof JCheckBox) {
            ((JCheckBox)editor).addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Ending the edit as soon as the box flips lets a single click commit the new
                    // value.
                    if (stopCellEditing()) {
                        fireEditingStopped();
                    }
                }
            });
        }
        return editor;
    }

    public Object getCellEditorValue() {
        return renderer.getCheckbox().isSelected();
    }

    //Override to ensure that the node is editable
    public boolean isCellEditable(EventObject event) {
        // Only a mouse event over a selectable node starts editing. Keyboard events, clicks on
        // empty space, and clicks on other nodes all return false.
        if(tree != null && event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)event;
            TreePath path = tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
            if(path != null) {
                Object node = path.getLastPathComponent();
                if((node != null) && (node instanceof SelectableTreeNode)) {
                    return true;
                }
            }
        }
        return false;
    }
}
