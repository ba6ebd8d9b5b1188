/*
 * Stand-in for jebl.gui.trees.treeviewer.MultipleTreeViewer, outside code that no registry serves:
 * hands on to Debian's FigTree (figtree.jar), whose viewer holds several trees and whose controls
 * step between them.
 */
package jebl.gui.trees.treeviewer;

import java.util.List;

import jam.controlpalettes.ControlPalette;
import jebl.evolution.trees.Tree;

/**
 * A TreeViewer over a set of trees, showing one at a time.
 */
public class MultipleTreeViewer extends TreeViewer {

    public MultipleTreeViewer(ControlPalette controlPalette, int controlsSide) {
        super(controlPalette, controlsSide);
    }

    /**
     * @param labelSize the font size of the tip labels
     */
    public void setTrees(List<? extends Tree> trees, int labelSize) {
        viewer.setTrees(trees);
        setLabelSize(labelSize);
    }
}
