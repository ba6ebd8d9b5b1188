package com.nordedex.iseek.gui;

import com.nordedex.utilities.ThreadCheckingRepaintManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * Prints the editor contents as pages, never splitting a line that fits on one page. Pages must be
 * requested in ascending order. The state resets after the last page.
 */
public class PrintDocumentRenderer implements Printable {

    public JEditorPane editorPane;
    public double pageHeight = 0.0;
    public double yOffset = 0.0;
    public int lastPage = -1;
    public boolean shrinkToFit = true;

    public PrintDocumentRenderer() {

        PageFormat pageFormat = new PageFormat();

        PrinterJob job = PrinterJob.getPrinterJob();
            
    }

    public final int print(Graphics g, PageFormat pf, int pageNumber) {
        int rc;
        ThreadCheckingRepaintManager.beginSuppress();
        rc = printPage(g, pf, pageNumber);
        ThreadCheckingRepaintManager.endSuppress();
        return rc;
    }


    public final int printPage(Graphics g, PageFormat pf, int pageNumber) {

        Graphics2D g2 = (Graphics2D)g;

        // Fixes the width to the page and leaves the height unlimited, so text wraps to the page.
        editorPane.setSize((int)pf.getImageableWidth(), Integer.MAX_VALUE);
        editorPane.validate();

        View root = editorPane.getUI().getRootView(editorPane);

        double scaleFactor = 1;
        if(shrinkToFit && editorPane.getMinimumSize().getWidth() > pf.getImageableWidth()) {
            //Scale down so that the minimum width fits the page
            scaleFactor = pf.getImageableWidth() / editorPane.getMinimumSize().getWidth();
            g2.scale(scaleFactor, scaleFactor);
        }

        // The clip is divided by the scale so it covers the page in scaled units. A page 450 wide
        // becomes 900 units.
        g2.setClip((int)(pf.getImageableX()/scaleFactor), (int)(pf.getImageableY()/scaleFactor),
                   (int)(pf.getImageableWidth()/scaleFactor), (int)(pf.getImageableHeight()/scaleFactor));

        // A page number seen again reuses the same offset. Only a new page moves down by the
        // height the previous page actually used.
        if(pageNumber > lastPage) {
            lastPage = pageNumber;
            yOffset += pageHeight;
            // This starts as the clip height. paintView may lower it to the top of a line that did
            // not fit, so the next page starts at that line.
            pageHeight = g2.getClipBounds().getHeight();
        }

        g2.translate(g2.getClipBounds().getX(), g2.getClipBounds().getY());
        // Calculate the slice of the view that will be drawn for this page
        Rectangle allocation =
            new Rectangle(0, (int)-yOffset, (int)editorPane.getMinimumSize().getWidth(),
                          (int)editorPane.getPreferredSize().getHeight());
        boolean isPageDrawn = paintView(g2, allocation, root);

        if(isPageDrawn) {
            return PAGE_EXISTS;
        } else {
            // Resets the state so the renderer can print again from page 0.
            pageHeight = 0.0;
            yOffset = 0.0;
            lastPage = -1;
            return NO_SUCH_PAGE;
        }
    }

    public final boolean paintView(Graphics2D g2, Shape allocation, View view) {

        boolean isPageDrawn = false;
        Rectangle clipRect = g2.getClipBounds();

        // If the view has child view, paint them
        if (view.getViewCount() > 0) {
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape childAllocation = view.getChildAllocation(i, allocation);
                if (childAllocation != null) {
                    View childView = view.getView(i);
                    if (paintView(g2, childAllocation, childView)) {
                        isPageDrawn = true;
                    }
                }
            }
        } else {// We're dealing with a leaf node, paint it
            // A leaf counts as reaching this page once its bottom is at or below the top of the
            // page, even if it is not painted here.
            if (allocation.getBounds().getMaxY() >= clipRect.getY()) {
                isPageDrawn = true;
                if(allocation.getBounds().getHeight() > clipRect.getHeight() && allocation.intersects(clipRect)) {
                    //Draw the whole view if it's larger than a page, we'll crop whatever is beyond the margins
                    //This means that there will be cropping of some paragraphs
                    view.paint(g2, allocation);
                } else {
                    //Or only draw if this page contains the whole view
                    //This means that there may be wasted, blank space at the bottom of the page
                    if(allocation.getBounds().getY() >= clipRect.getY()) {
                        if(allocation.getBounds().getMaxY() <= clipRect.getMaxY()) {
                            view.paint(g2, allocation);
                        } else if(allocation.getBounds().getY() < pageHeight) {
                            pageHeight = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }

        return isPageDrawn;
    }

    public final void applyContentType(String contentType) {
        editorPane.setContentType(contentType);
    }

    public final void setEditorPane(JEditorPane editorPane) {
        // Prints from a new pane that shares the given pane's content type and document. Sizing
        // for print never touches the given pane.
        this.editorPane = new JEditorPane();
        this.setContent(editorPane.getContentType(), editorPane.getDocument());
    }

    public final void setContent(String contentType, Document doc) {
        // The content type must be set before the document, because changing the type installs a
        // new document.
        applyContentType(contentType);
        editorPane.setDocument(doc);
    }
}
