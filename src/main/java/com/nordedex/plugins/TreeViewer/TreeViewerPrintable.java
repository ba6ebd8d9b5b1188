/*
 * Prints the viewer's tree pane on exactly one page. print temporarily resizes the pane to the
 * printable area, draws the tree with the user's node-marker and label choices, then restores the
 * pane's bounds. The option keys created in getOptions are the ones print reads back from the
 * submission parameters.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import jebl.gui.trees.treeviewer.TreePane;
import jebl.gui.trees.treeviewer.TreeViewer;

public class TreeViewerPrintable extends ExtendedPrintable {
    

    private TreeViewer treeViewer;
    
    public TreeViewerPrintable(TreeViewer treeViewer) {
        super();
        this.treeViewer = treeViewer;
    }
    

    public Options getOptions(boolean isQuickPrinting) {
        // Options are keyed by this class. By default node markers are off and all labels are
        // printed.
        Options options = new Options(TreeViewerPrintable.class);
        options.addBooleanOption("printNodes", "Print Node Markers", false);
        options.addBooleanOption("printAllLabels", "Print all labels", true);
        return options;
    }

    public int print(Graphics2D g, Dimension imageableDimension, int pageIndex, Options submissionParameters) throws PrinterException {
        // Any page index above 0 reports NO_SUCH_PAGE, which matches getPagesRequired returning 1.
        if (pageIndex > 0) {
            // Only printing on one page
            return Printable.NO_SUCH_PAGE;
        }

        // Clipping keeps anything drawn past the imageable area off the page.
        g.clipRect(0, 0, imageableDimension.width, imageableDimension.height);

        TreePane treePane = treeViewer.getTreePane();
        Rectangle oldify = treePane.getBounds();

        // lay the tree out at the page size, then restore the old bounds
        treePane.setBounds(oldify.x, oldify.y, imageableDimension.width, imageableDimension.height);

        boolean scaleToFitPage = false;
        // The label option is negated because this argument is true when not every label should be
        // printed; scaleToFitPage stays false.
        treePane.drawTree(g,
                ((Boolean)submissionParameters.getValue("printNodes")).booleanValue(),
                scaleToFitPage, !((Boolean)submissionParameters.getValue("printAllLabels")).booleanValue(), true,
                imageableDimension.width, imageableDimension.height);

        // Restoring the saved bounds keeps the on-screen layout unchanged after printing.
        treePane.setBounds(oldify);
        return Printable.PAGE_EXISTS;
    }

    public int getPagesRequired(Dimension imageableDimension, Options submissionParameters) {
        return 1;
    }
}
