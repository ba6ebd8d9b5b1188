/*
 * Stand-in for jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator, outside code that no
 * registry serves: hands on to the AttributableDecorator of Debian's FigTree (figtree.jar).
 */
package jebl.gui.trees.treeviewer.decorators;

import figtree.treeviewer.decorators.AttributableDecorator;

/**
 * Colours each branch with the RGB colour ("#rrggbb") held in its node's "!color" attribute, the
 * attribute FigTree keeps branch colours in. A branch without one keeps the default colour.
 */
public class RgbBranchDecorator extends AttributableDecorator {

    public RgbBranchDecorator() {
        setPaintAttributeName("!color");
    }
}
