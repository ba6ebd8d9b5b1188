/*
 * Draws selectable track nodes as a checkbox showing the node's selection state and label, and
 * draws every other node as the default tree label with an annotation icon. A single checkbox
 * instance is reused for every selectable row, and it is also the box that the editor hands out
 * and reads.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class CheckboxTreeRenderer extends DefaultTreeCellRenderer {
    //Remember that you should never update the actual tree within
    // any tree rendering or tree model event notification methods.
    private JCheckBox checkbox;

    public CheckboxTreeRenderer() {
        checkbox = new JCheckBox();
    }

    public Component getTreeCellRendererComponent(JTree tree, Object object,
                                                  boolean selected, boolean expanded, boolean leaf, int row, boolean
                                                          hasFocus) {
        if(object instanceof  SelectableTreeNode) {
            SelectableTreeNode treeNode = (SelectableTreeNode)object;
            checkbox.setSelected(treeNode.isSelected());
            checkbox.setText(treeNode.getUserObject()+"");
            // Transparent so the row background shows through; the white background only takes
            // effect if opacity is turned back on.
            checkbox.setOpaque(false);
            checkbox.setBackground(Color.WHITE);
            // Follows the tree's enabled state, so disabling the option greys out every box.
            checkbox.setEnabled(tree.isEnabled());
            return checkbox;
        }
        // Non-selectable nodes, such as group nodes, fall through to the default label.
        Component c = super.getTreeCellRendererComponent(tree, object,  selected, expanded, leaf, row, hasFocus);
        if(c instanceof JLabel) {
            ((JLabel)c).setIcon(IconUtilities.getIcons("annotation16.png").getIcon16());
            ((JLabel)c).setDisabledIcon(IconUtilities.getIcons("annotation16.png").getIcon16());
        }
        // The disabled icon is set to the same image, so these nodes keep their icon while the
        // tree is disabled.
        return c;
    }

    public JCheckBox getCheckbox() {
        return checkbox;
    }

}
