package com.nordedex.geneious.publicapi.plugin;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * What a viewer prints or saves as an image: it can span several pages and offer print options.
 */
public abstract class ExtendedPrintable {
    public static final int PAGE_EXISTS = Printable.PAGE_EXISTS;
    public static final int NO_SUCH_PAGE = Printable.NO_SUCH_PAGE;

    /**
     * @param pageSize     the size of a page (or of the image) in points.
     * @param printOptions the options from {@link #getOptions(boolean)}, or null.
     * @return the number of pages needed.
     */
    public abstract int getPagesRequired(Dimension pageSize, Options printOptions);

    /**
     * Draws one page.
     *
     * @return {@link java.awt.print.Printable#PAGE_EXISTS} or {@link java.awt.print.Printable#NO_SUCH_PAGE}.
     */
    public abstract int print(Graphics2D graphics, Dimension pageSize, int pageIndex, Options printOptions) throws PrinterException;

    /**
     * @param isSavingImage true when saving an image rather than printing.
     * @return the options shown in the print dialog, or null if there are none.
     */
    public Options getOptions(boolean isSavingImage) {
        return null;
    }

    /**
     * @return the name printed in the header, or null to use the viewer's document name.
     */
    public String getDocumentName() {
        return null;
    }

    /**
     * @return the width needed to show everything, or 0 if it fits any width.
     */
    public int getRequiredWidth(Options printOptions) {
        return 0;
    }

    /**
     * @return the height needed at the given width, or 0 if it fits any height.
     */
    public int getRequiredHeight(int width, Options printOptions) {
        return 0;
    }

    /**
     * Passes every call to another ExtendedPrintable; subclasses change what they need.
     */
    public static class Wrapper extends ExtendedPrintable {
        private final ExtendedPrintable wrapped;

        public Wrapper(ExtendedPrintable wrapped) {
            this.wrapped = wrapped;
        }

        public int getPagesRequired(Dimension pageSize, Options printOptions) {
            return wrapped.getPagesRequired(pageSize, printOptions);
        }

        public int print(Graphics2D graphics, Dimension pageSize, int pageIndex, Options printOptions) throws PrinterException {
            return wrapped.print(graphics, pageSize, pageIndex, printOptions);
        }

        @Override
        public Options getOptions(boolean isSavingImage) {
            return wrapped.getOptions(isSavingImage);
        }

        @Override
        public String getDocumentName() {
            return wrapped.getDocumentName();
        }

        @Override
        public int getRequiredWidth(Options printOptions) {
            return wrapped.getRequiredWidth(printOptions);
        }

        @Override
        public int getRequiredHeight(int width, Options printOptions) {
            return wrapped.getRequiredHeight(width, printOptions);
        }
    }
}
