/*
 * Stand-in for jebl.gui.trees.treeviewer.TreeViewer, outside code that no registry serves: hands on
 * to Debian's FigTree (figtree.jar). FigTree's DefaultTreeViewer draws the tree, and its
 * TreeViewerPanel fills the control palette with FigTree's controls.
 */
package jebl.gui.trees.treeviewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import figtree.treeviewer.DefaultTreeViewer;
import figtree.treeviewer.TreeViewerPanel;
import figtree.treeviewer.decorators.Decorator;
import figtree.treeviewer.painters.LabelPainter;
import jam.controlpalettes.ControlPalette;
import jebl.evolution.trees.Tree;

/**
 * A tree drawn beside the controls that change how it is drawn.
 */
public class TreeViewer extends JPanel {

    final DefaultTreeViewer viewer = new DefaultTreeViewer();
    private final TreePane treePane = new TreePane((figtree.treeviewer.TreePane) viewer.getContentPane());

    /**
     * @param controlPalette gets the viewer's controls
     * @param controlsSide   SwingConstants.LEFT or RIGHT: the side the controls sit on
     */
    public TreeViewer(ControlPalette controlPalette, int controlsSide) {
        super(new BorderLayout());
        JPanel panel = new TreeViewerPanel(null, viewer, controlPalette);
        if (controlsSide == SwingConstants.RIGHT) {
            // FigTree puts the controls on the left
            Component controls = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.WEST);
            panel.remove(controls);
            panel.add(controls, BorderLayout.EAST);
        }
        add(panel, BorderLayout.CENTER);
    }

    /**
     * @param labelSize the font size of the tip labels
     */
    public void setTree(Tree tree, int labelSize) {
        viewer.setTree(tree);
        setLabelSize(labelSize);
    }

    void setLabelSize(int labelSize) {
        LabelPainter<?> tipLabels = treePane.pane.getTipLabelPainter();
        if (tipLabels != null) {
            Font font = tipLabels.getFont();
            tipLabels.setFont(font == null ? new Font("sansserif", Font.PLAIN, labelSize) : font.deriveFont((float) labelSize));
        }
    }

    public void setBranchDecorator(Decorator decorator) {
        viewer.setBranchDecorator(decorator, false);
    }

    public TreePane getTreePane() {
        return treePane;
    }
}
