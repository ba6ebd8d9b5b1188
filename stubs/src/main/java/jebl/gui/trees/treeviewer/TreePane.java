/*
 * Stand-in for jebl.gui.trees.treeviewer.TreePane, outside code that no registry serves: the pane
 * a TreeViewer draws its tree in, handed on to the TreePane of Debian's FigTree (figtree.jar).
 */
package jebl.gui.trees.treeviewer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import figtree.treeviewer.painters.NodeShapePainter;

public class TreePane {

    final figtree.treeviewer.TreePane pane;

    TreePane(figtree.treeviewer.TreePane pane) {
        this.pane = pane;
    }

    public Rectangle getBounds() {
        return pane.getBounds();
    }

    public void setBounds(int x, int y, int width, int height) {
        pane.setBounds(x, y, width, height);
    }

    public void setBounds(Rectangle bounds) {
        pane.setBounds(bounds);
    }

    /**
     * Draws the tree into g within width x height, e.g. for printing. FigTree lays the labels out
     * itself, so every label it fits is drawn whatever thinLabels and the last flag say.
     *
     * @param drawNodes  draw a marker on each node
     * @param scaleToFit scale the tree as laid out in the pane down to the area, rather than laying
     *                   it out anew at the area's size
     */
    public void drawTree(Graphics2D g, boolean drawNodes, boolean scaleToFit, boolean thinLabels, boolean antialias,
                         int width, int height) {
        NodeShapePainter nodeShapes = pane.getNodeShapePainter();
        if (nodeShapes == null && drawNodes) {
            nodeShapes = new NodeShapePainter();
            nodeShapes.setVisible(false);
            pane.setNodeShapePainter(nodeShapes);
        }
        boolean shapesWereVisible = nodeShapes != null && nodeShapes.isVisible();
        if (nodeShapes != null) {
            nodeShapes.setVisible(drawNodes);
        }
        try {
            if (scaleToFit) {
                Dimension size = pane.getSize();
                double scale = Math.min(width / Math.max(1.0, size.width), height / Math.max(1.0, size.height));
                Graphics2D scaled = (Graphics2D) g.create();
                scaled.scale(scale, scale);
                pane.drawTree(scaled, size.width, size.height);
                scaled.dispose();
            } else {
                pane.drawTree(g, width, height);
            }
        } finally {
            if (nodeShapes != null) {
                nodeShapes.setVisible(shapesWereVisible);
            }
        }
    }
}
