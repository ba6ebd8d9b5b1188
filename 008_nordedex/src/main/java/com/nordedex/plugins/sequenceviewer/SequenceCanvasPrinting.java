/*
 * Renders the canvas onto printed pages as java.awt.print.Printable expects, returning
 * NO_SUCH_PAGE past the last page. With wrapping, the canvas width is scaled to the page width and
 * each page holds as many whole wrapped line blocks as fit; without wrapping, the currently
 * scrolled viewport is printed on a single page.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class SequenceCanvasPrinting {

    public static int printPage(SequenceCanvas canvas, SequenceCanvasProperties properties, Graphics graphics, PageFormat format, int pageNumber) {
        Graphics2D g = (Graphics2D) graphics;
        double imageableX = format.getImageableX();
        double imageableY = format.getImageableY();
        double printableW = format.getImageableWidth();
        double printableH = format.getImageableHeight();
        double actualW = canvas.getWidth();
        // Height of one wrapped block once scaled to the page width.
        double actualH = printableW / actualW * properties.getTotalWidth();
        int rowsPerPage = (int) (printableH / actualH);
        if (rowsPerPage < 1) {
            rowsPerPage = 1;
        }
        double pageSizeH = actualH * rowsPerPage;
        // Ceiling division: 7 rows at 3 per page give 3 pages.
        int numPages = (properties.getRowCount() + rowsPerPage - 1) / rowsPerPage;
        if (!canvas.preferences.wrapping) {
            numPages = 1;
        }
        if (pageNumber >= numPages) {
            return Printable.NO_SUCH_PAGE;
        }
        // Character range of this page: with 60 per line and 3 rows per page, page 1 covers 180 to
        // 359.
        int startIndex = pageNumber * properties.charactersPerLine * rowsPerPage;
        int endIndex = startIndex + properties.charactersPerLine * rowsPerPage - 1;

        Logs.logFineSilently("printed page " + pageNumber + " of " + numPages);
        Logs.logFineSilently("lines per page =" + rowsPerPage);

        if (canvas.preferences.wrapping) {
            double scaleFactor = (printableW / actualW);
            // Shifting up by the earlier pages' height brings this page's rows to the top of the
            // imageable area.
            g.translate(imageableX, imageableY - pageNumber * pageSizeH);
            g.scale(scaleFactor, scaleFactor);

        } else {
            double vw = canvas.scroll.getViewport().getWidth();
            int dx = canvas.scroll.getHorizontalScrollBar().getValue();

            double scaleFactor = (printableW / vw);
            if (actualH > printableH) {
                // Shrinks further when one block is taller than the page.
                scaleFactor = Math.min(scaleFactor, (printableH / actualH));
            }

            // Offsets by the horizontal scroll value, so the printout starts at the visible part
            // of the canvas.
            g.translate(imageableX - dx * scaleFactor, imageableY - pageNumber * pageSizeH);
            g.scale(scaleFactor, scaleFactor);

            startIndex = -1;
            endIndex = -1;
        }
        // Drawing runs with double buffering off; afterwards the flag is set to true whatever it
        // was before.
        canvas.setDoubleBuffered(false);
        canvas.drawCanvas(g, startIndex, endIndex);
        canvas.setDoubleBuffered(true);

        return Printable.PAGE_EXISTS;
    }
}
