/*
 * Gives the app its printing and image-export paths for whatever panel is on screen.
 * toExtendedPrintable turns a component into an ExtendedPrintable by checking, in order, the app's
 * wrapper types, scroll panes, Printable components, text components and tables.
 * printOrSaveContainer shows the options dialog and then either sends the result to a PrinterJob
 * or renders it to an image file. Either way the work runs on a low-priority worker thread. A
 * high-priority polling thread moves a ProgressFrame forward and watches for a cancel, and the two
 * threads share an AtomicBoolean that marks the job as finished.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.imageio.ImageSaver;
import com.nordedex.core.imageio.SaveImageRaster;
import com.nordedex.core.imageio.SaveImageVector;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousServiceWithPanelWrapper;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.TextUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jebl.util.ProgressListener;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.PrintUtilities;

/**
 * PrintUtilities specific to the iSeek app.
 * 
 */
public class PrintSupport {
    /**
     * Paints a header band and a footer band, each one line high, onto a page of the given size.
     * pageNumber is zero-based, so pageNumber 0 with totalPages 3 prints "Page 1 of 3.". The date
     * is formatted in short form for the app's default locale.
     */
    static void drawHeaderFooter(Graphics g, Dimension size, String docName, int pageNumber, int totalPages) {
        Graphics2D g2d = (Graphics2D) g;
        String pageString = "Page " + String.valueOf(pageNumber+1) + " of " + totalPages + ".";
        String dateString = DateFormat.getDateInstance(DateFormat.SHORT, SystemUtilities.getDefaultLocale()).format(new Date());

        Font f = new Font("Times New Roman", Font.PLAIN, 12);
        g.setFont(f);

        // The bounds of the date text are measured first because they decide how much room is left
        // for the document name on the same line.
        TextLayout tl = new TextLayout(dateString, f, g2d.getFontRenderContext());
        Rectangle2D dateStringRectangle = tl.getBounds();

        tl = new TextLayout(pageString, f, g2d.getFontRenderContext());
        Rectangle2D pageStringRectangle = tl.getBounds();

        int h = getLineHeight(g2d.getFontRenderContext());

        // Blanks the top and bottom bands in white so the header and footer text is not drawn over
        // page content.
        g.setColor(Color.white);
        g.fillRect(0, 0, size.width, h);
        g.fillRect(0, size.height-h, size.width, h);


        g.setColor(Color.black);

        // The name sits at the left and is cut to the page width minus the date's width minus a
        // 25-pixel gap, so it cannot run into the date. Text baselines sit 3 pixels above the
        // bottom of each band.
        if(docName != null) {
             g.drawString(TextUtils.truncateToWidth(docName, f, size.width - ((int)(dateStringRectangle.getX() + dateStringRectangle.getWidth())) - 25,0, g2d), 0, h - 3);
        }
        // The date is right-aligned with a 1-pixel margin, and the page string is centred in the
        // bottom band.
        g.drawString(dateString,  size.width - ((int)(dateStringRectangle.getX() + dateStringRectangle.getWidth())) - 1, h - 3);
        g.drawString(pageString,  (size.width - ((int)(pageStringRectangle.getX() + pageStringRectangle.getWidth()))) / 2 , size.height-3);
    }

    /**
     * Gives the band height as the bounding height of a sample string in 12-point Times New Roman
     * plus 2 pixels of padding. It uses the same font as drawHeaderFooter, so the bands fit the
     * text that is drawn in them.
     */
    static int getLineHeight(FontRenderContext frc){
    	String text = "test String";
    	Font f = new Font("Times New Roman", Font.PLAIN, 12);
    	Rectangle2D rectangle = new TextLayout(text, f, frc).getBounds();
        return (int)(rectangle.getMaxY() - rectangle.getMinY()) + 2;
    }

    /**
     * Creates a progress frame to monitor the print job, and prints the document.  Printing is done using a separate thread
     */
    private static void printWithProgress(final AbstractFrame parent, final PrinterJob printerJob, final PrintRequestAttributeSet attributes) {
        final ProgressFrame pf = new ProgressFrame("Printing", "Printing", parent);
        // This flag is shared by the print thread and the polling thread. Whichever thread sets it
        // first decides whether an error dialog appears, and the polling loop stops once it is
        // set.
        final AtomicBoolean completed = new AtomicBoolean(false);

        final Runnable executePrintJob = new Runnable() {
            public void run() {
                try {
                    printerJob.print(attributes);
                } catch(PrinterException e) {
                    // When the polling thread has already set the flag after a user cancel, the
                    // exception that follows from printerJob.cancel() is not reported.
                    if(!completed.get()) {//if it is not complete then the print job was aborted with an exception
                        completed.set(true);
                        pf.setComplete();
                        if(!isPrintCancelled(e)) {
                            Dialogs.showMessageDialog("Printing error: "+e.getMessage(), "Error Printing", parent, Dialogs.DialogIcon.ERROR);
                        }
                    }
                }catch (ArrayIndexOutOfBoundsException e){
                    // An index error raised while printing goes to handleMediaTrayError, which
                    // either shows advice or rethrows it.
                    handleMediaTrayError(e);
                } finally {
                    // This always runs, so the polling loop ends and the progress frame closes
                    // whether printing returns normally or fails.
                    completed.set(true);
                    pf.setComplete();
                }
            }
        };

        Thread cancellationThread = new Thread("Poll to see if print job cancelled") {
            public void run() {
                int ghost=0;
                // Progress is ghost/(ghost+25) and rises with each 200 ms tick. It is 0 at the
                // start, 0.5 after 25 ticks (about 5 s) and 0.75 after 75 ticks. It never reaches
                // 1, because the real page count is unknown here.
                int realnumber=25;
                while(!completed.get())
                {
					double val = (double)ghost/((double)(ghost+realnumber));
					ghost++;
					// setProgress reports whether the user pressed cancel. On a cancel the flag is
					// set before the job is cancelled, so the print thread does not show an error
					// for the cancellation.
					boolean cancel = pf.setProgress(val);
					if(cancel){
						completed.set(true);
						printerJob.cancel();
						pf.setComplete();
					}
					ThreadUtilities.sleep(200);
                }
            }
        };
        // The polling thread runs at maximum priority and the print thread just above minimum, so
        // the progress display and cancel checks stay responsive during heavy rendering.
        cancellationThread.setPriority(Thread.MAX_PRIORITY);
        cancellationThread.start();

        Thread printThread = new Thread(executePrintJob, "execute print job");
        printThread.setPriority(Thread.MIN_PRIORITY+1);
        printThread.start();
    }

    /**
     * Treats a PrinterException whose message equals "Canceled", ignoring case, as a user
     * cancellation rather than a failure. A null message counts as a real error.
     */
    private static boolean isPrintCancelled(PrinterException exception) {
        return exception.getMessage() != null && exception.getMessage().equalsIgnoreCase("Canceled");
    }

    /**
     * Scans the stack trace for a frame whose method name contains "getMediaTrays". If one is
     * found, it shows a dialog of workarounds for that known media-tray failure. Any other index
     * error is rethrown wrapped in a RuntimeException.
     */
    private static void handleMediaTrayError(ArrayIndexOutOfBoundsException e) {
        StackTraceElement[] s = e.getStackTrace();
        for(StackTraceElement el : s){
            if(el.getMethodName().contains("getMediaTrays")){
                Dialogs.showMessageDialog("<html>A java bug has occured (Bug ID:  6549555).  This often occurs with HP printers.  Possible workarounds include:<ul>" +
                        "<li>Try printing your document again</li>" +
                        "<li>Try using the <a href=\"http://h20000.www2.hp.com/bizsupport/TechSupport/ProductList.jsp?locale=en_US&taskId=135&prodTypeId=18972&prodSeriesId=503548\">HP universal Postscript driver</a></li>" +
                        "<li>Try printing to PDF or similar, then printing the PDF document from <a href=\"http://get.adobe.com/reader/\">Adobe Acrobat</a></li></ul>");
                    return;
            }
        }
        throw new RuntimeException(e);
    }

    /**
     * This wraps the PrintUtilities class provided in the org.virion.jam package
     */
    public static Printable toPrintable(JComponent component) {
        // Falls back to the jam PrintUtilities renderer for components that have no printing
        // support of their own.
        return new PrintUtilities(component, true);
    }

    /**
     * Sets the drawing colour to black before delegating, so each page starts from a known colour.
     * It assumes the Graphics passed in is a Graphics2D.
     */
    private static Printable wrapPrintable(final Printable printableToWrap){
        return new Printable(){
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                final Graphics g2 = (Graphics2D) graphics;
                g2.setColor(Color.black);
                return printableToWrap.print(g2, pageFormat, pageIndex);
            }
        };
    }

    /**
     * Picks a printing strategy for the component. The app's wrapper types come first, then
     * scroll-pane contents, then a component that is itself Printable, then editor panes, text
     * areas and tables, and finally the generic renderer. Only the last cases are wrapped in a
     * one-page ExtendedPrintable.
     */
    public static ExtendedPrintable toExtendedPrintable(JComponent component) {
        String documentName = null;
        Printable printable = null;
        if(component instanceof GeneiousServiceWithPanelWrapper) {
            GeneiousServiceWithPanelWrapper wrapper = (GeneiousServiceWithPanelWrapper)component;
            final ExtendedPrintable wrappedPrintable = wrapper.getExtendedPrintable();
            // The service name is kept both as a fallback document name and as the name on the
            // plain Printable built further down.
            final String serviceName = documentName = wrapper.getService().getName();
            // The wrapper's own ExtendedPrintable is used when present. If it has no document
            // name, it is wrapped so the service name is reported instead.
            if(wrappedPrintable != null) {
                if(wrappedPrintable.getDocumentName() == null) {
                    return new ExtendedPrintable.Wrapper(wrappedPrintable) {
                        public String getDocumentName() {
                            return serviceName;
                        }
                    };
                } else {
                    return wrappedPrintable;
                }
            }
        } else if(component instanceof DocumentViewerWrapper) {
            DocumentViewerWrapper wrapper = (DocumentViewerWrapper)component;
            final String name = documentName = wrapper.getDocumentName();
            final ExtendedPrintable wrappedPrintable = wrapper.getExtendedPrintable();
            // A document viewer without an ExtendedPrintable may still offer a plain Printable.
            // Failing that, it supplies a component to print, which the generic path below
            // handles.
            if(wrappedPrintable != null) {
                if(wrappedPrintable.getDocumentName() == null) {
                    return new ExtendedPrintable.Wrapper(wrappedPrintable) {
                        public String getDocumentName() {
                            return name;
                        }
                    };
                } else {
                    return wrappedPrintable;
                }
            } else {
                printable = wrapper.getPrintable();
                if(printable == null) component = wrapper.getPrintableComponent();
            }
        }
        if(printable == null) {
            // For a scroll pane, the viewport's view is printed instead, so the whole content
            // prints and not just the visible area.
            if(component instanceof JScrollPane) {
                JComponent view = (JComponent)((JScrollPane)component).getViewport().getView();
                component = view;
            }

            if(component instanceof Printable) {
                printable = (Printable)component;
            } else if(component instanceof JEditorPane) {
                PrintDocumentRenderer pdr = new PrintDocumentRenderer();
                pdr.setHeaderVisible(false);
                pdr.setTextComponent((JTextComponent)component);
                return pdr;
            } else if (component instanceof JTextArea) {
                JTextArea textArea = (JTextArea)component;
                PrintDocumentRenderer pdr = new PrintDocumentRenderer();
                pdr.setHeaderVisible(false);
                // A text area is printed through a new editor pane that shares its Document, so
                // the same renderer can lay out the text.
                JEditorPane editorPane = new GEditorPane();
                editorPane.setDocument(textArea.getDocument());
                pdr.setTextComponent((JTextComponent)editorPane);
                return pdr;
            }else if (component instanceof JTable){
                return new JTablePrintable((JTable)component);
            } else {
                printable = toPrintable(component);
            }
        }
        final Printable delegate = printable;
        final String name = documentName;

        // Fallback for plain Printables: it always reports one page and no preferred size, leaving
        // the sizing to the options dialog.
        return new ExtendedPrintable() {
            public String getDocumentName() {
                return name;
            }

            public int getPagesRequired(Dimension windowSize, Options printOptions) {
                return 1;
            }

            public int print(Graphics2D g, Dimension pageSize, int pageIndex, Options printOptions) throws PrinterException {
                // Builds a PageFormat whose printable area starts at the origin and covers the
                // whole page size, so the delegate draws into the full page with no extra margins.
                final PageFormat pageFormat = new PageFormat();
                final Paper paper = pageFormat.getPaper();
                paper.setImageableArea(0,0,pageSize.getWidth(), pageSize.getHeight());
                pageFormat.setPaper(paper);
                return delegate.print(g, pageFormat, pageIndex);
            }

            public int getRequiredWidth(Options printOptions) {
                return 0;
            }

            public int getRequiredHeight(int width, Options printOptions) {
                return 0;
            }
        };
    }

    /**
     * Prints or saves the frame's exportable component rather than the whole frame.
     */
    public static void printOrSaveFrame(AbstractFrame frame, boolean saveToFile) {
        printOrSaveContainer(frame.getExportableComponent(), saveToFile);
    }

    /**
     * @param component Container to print
     * @param saveToFile  If true save the file to disk as an image. Otherwise print.
     */
    public static void printOrSaveContainer(Container component, boolean saveToFile) {
        PrinterJob printerJob;
        // A PrinterJob is created only for printing. When saving to file it stays null and is
        // never used.
        if(!saveToFile) {
            printerJob = PrinterJob.getPrinterJob();
        } else {
            printerJob = null;
        }

        // The seven export formats offered in the options dialog. Later the list is cut down to
        // the format the user chose, so the save-file dialog offers only that one.
        List<ImageSaver> imageListForPrinting = new ArrayList<ImageSaver>();
        SaveImageRaster pngFormat = new SaveImageRaster(".png", "PNG Image", "png");
        SaveImageRaster jpgFormat = new SaveImageRaster(".jpg", "JPG Image", "jpg");
        final SaveImageVector pdfFormat = new SaveImageVector(SaveImageVector.Format.PDF);
        imageListForPrinting.add(pngFormat);
        imageListForPrinting.add(jpgFormat);
        imageListForPrinting.add(pdfFormat);
        imageListForPrinting.add(new SaveImageVector(SaveImageVector.Format.SVG));
        imageListForPrinting.add(new SaveImageVector(SaveImageVector.Format.EPS));
        imageListForPrinting.add(new SaveImageVector(SaveImageVector.Format.EMF));
        imageListForPrinting.add(new SaveImageVector(SaveImageVector.Format.SWF));

        // A null component, such as when no document is open, ends here with an information
        // dialog.
        if (component == null) {
            Dialogs.showMessageDialog("No panel was provided to print." +
                    "\n\nMake sure a document is being viewed before attempting to print.", "Cannot Print", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            return;
        }

        ExtendedPrintable printable = PrintSupport.toExtendedPrintable((JComponent)component);

        PrintOptionsDialog printOptionsDialog;
        Component r = SwingUtilities.getRoot(component);
        if(r instanceof JFrame) {
            // The dialog is parented to the component's root frame when there is one, and to the
            // main frame otherwise. The pre-selected format is PDF when License.isProVersion() is
            // true and PNG otherwise.
            printOptionsDialog = new PrintOptionsDialog((JFrame) r, printable, saveToFile, imageListForPrinting, License.isProVersion() ? pdfFormat : pngFormat);
        } else {
            printOptionsDialog = new PrintOptionsDialog(GuiUtilities.getMainFrame(), printable, saveToFile, imageListForPrinting, License.isProVersion() ? pdfFormat : pngFormat);
        }
        // A false result means the options dialog was dismissed, and nothing is printed or saved.
        if(printOptionsDialog.showDialog()) {

            // The Printable from the dialog is used for printing and saving alike, so it reflects
            // the layout options the user chose.
            final Printable finalPrintable = PrintSupport.wrapPrintable(printOptionsDialog.getPrintable());

            if(!saveToFile) {
                boolean landscape = printOptionsDialog.isLandscape();

                PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                if( landscape ) {
                    attributes.add (OrientationRequested.LANDSCAPE);
                }
                else {
                    attributes.add (OrientationRequested.PORTRAIT);
                }
                String documentName = printable.getDocumentName();
                // The job name is a fixed prefix followed by " - " and the document name when one
                // exists.
                attributes.add(new JobName("Geneious Document" + (documentName != null ? " - " + documentName : ""), Locale.ENGLISH));
                int totalPages = printOptionsDialog.getPageCount();
                // A page range is added only for multi-page output. For example, 4 pages gives the
                // range 1–4, while a single page adds no range.
                if(totalPages > 1) attributes.add(new PageRanges(1, totalPages));
                printerJob.setPrintable(finalPrintable);

                DebugLog.log("before dialog");
                try {
                    boolean shouldDoPrint;

                    // On Mac the print dialog is opened without the attribute set. The set is
                    // still passed to print below, so orientation, job name and page range still
                    // apply.
                    if(SystemUtilities.isMac()){
                        shouldDoPrint = printerJob.printDialog();
                    }
                    else{
                        shouldDoPrint = printerJob.printDialog(attributes);
                    }

                    if (shouldDoPrint) {
                        DebugLog.log("before print");
                        // Printing continues on background threads, so "after print" is logged
                        // before the job has finished.
                        printWithProgress(GuiUtilities.getMainFrame(), printerJob, attributes);
                        DebugLog.log("after print");
                    }
                    else {
                        return;
                    }
                }
                catch(NullPointerException e) {
                    StringBuffer message = new StringBuffer("There was a problem printing your document.");
                    if(SystemUtilities.isLinux()) {
                        message.append(" This is probably due to this bug:");
                        message.append("<p><a href=\"http://bugs.sun.com/view_bug.do?bug_id=6633656\">");
                        message.append("http://bugs.sun.com/view_bug.do?bug_id=6633656</a></p>");
                        message.append("<br>Workarounds:<ol>");
                        message.append("<li>Roll back CUPS on your computer to a pre 1.3 version</li>");
                        message.append("<li>Use a different print manager such as LPD</li>");
                        message.append("<li><a href=\"https://bugs.launchpad.net/ubuntu/+source/sun-java6/+bug/156191/comments/18\">");
                        message.append("Manually set the resolution for your printer</a></li></ol>");
                        message.append("Don't forget to vote this bug up on bugs.sun.com.");
                    }
                    Dialogs.showMessageDialog(message.toString(), "Print Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
                }catch (ArrayIndexOutOfBoundsException e){
                    handleMediaTrayError(e);
                }
                catch(Exception e) {
                    // A PrinterException wrapped in a PrivilegedActionException is shown as a
                    // message suggesting a disconnected network printer. Any other exception is
                    // rethrown unchecked.
                    if(e instanceof PrivilegedActionException &&
                            e.getCause() instanceof PrinterException) {
                        Dialogs.showMessageDialog("There was an error printing your document:\n\n" + e.getCause().getMessage() +
                                "\n\nThis could be possibly caused by printing to a network printer that has been disconnected.");
                        return;
                    }
                    throw new RuntimeException(e);
                }
            } else {
                Dimension imageSize = printOptionsDialog.getImageSize();

                ImageSaver saveImage = printOptionsDialog.getSelectedImageSaver();

                // Gathers every saver except the selected one and removes them all, leaving only
                // the chosen format in imageListForPrinting.
                List<ImageSaver> okToKeep = new ArrayList<ImageSaver>();
                for(ImageSaver i : imageListForPrinting) {
                    if(!i.equals(saveImage)) {
                        //we remove the ones not used so they don't get shown in the dialog
                        okToKeep.add(i);
                    }
                }
                imageListForPrinting.removeAll(okToKeep);

                if(saveImage instanceof SaveImageVector) {
                    SaveImageVector.Format exportFormat = ((SaveImageVector)saveImage).getFormat();
                    if(exportFormat == SaveImageVector.Format.PDF || exportFormat == SaveImageVector.Format.SVG) {
                        // On Linux, PDF and SVG export of a component with that exact name is
                        // refused with a warning, since that export fails there. getName() must
                        // not be null at this point.
                        if (SystemUtilities.isLinux() && component.getName().equals("Mauve genome alignment viewer")) {
                            Dialogs.showMessageDialog("<b>Can't export Mauve alignment as PDF or SVG</b>\n\n" +
                                    "Exporting PDF or SVG images of Mauve Alignments on Linux fails due to a problem in the Mauve Exporter. Choose a different " +
                                    "file format or use a Mac or Windows computer.", "Can't Export as PDF or SVG", null, Dialogs.DialogIcon.WARNING);
                            return;
                        }
                    }                    
                }

                // The file chooser gets the single remaining format. A null result or a negative
                // filter index means the user cancelled, and the method returns.
                FileUtils.SaveFileResult saveResult = FileUtils.chooseSaveFile(imageListForPrinting, saveImage.getDefaultExtension(), "Save", "Select Save Location", null, "");
                if(saveResult == null) return;
                int imageTypeIndex = saveResult.getSelectedFilterIndex();
                if(imageTypeIndex < 0) return;
                // This indexes the trimmed list, so index 0 is the selected saver.
                ImageSaver imageVersion = imageListForPrinting.get(imageTypeIndex);

                File destinationFile = saveResult.getSelectedFiles()[0];
                // A zero width or height from the options dialog is treated as an invalid state
                // and thrown as an exception. This check happens only after a file has been
                // chosen.
                if(imageSize.getHeight() == 0 || imageSize.getWidth() == 0) {
                    throw new IllegalStateException("Invalid dimensions for printing: "+imageSize+",  "+component);
                }
                saveImageInBackground(imageVersion, printOptionsDialog.getOptions(), destinationFile, finalPrintable, GuiUtilities.getMainFrame(), imageSize);
            }
        }
    }

    /**
     * Lock shared by the save thread and the polling thread. Taking it makes checking the done
     * flag and calling setProgress one step, so the polling thread never updates a frame that the
     * save thread has just completed.
     */
    private static final Object fileLock = new Object();

    /**
     * Renders the printable into a temporary file on a worker thread, then moves it over the
     * destination. Meanwhile a polling thread shows progress and accepts a cancel through the same
     * done flag.
     */
    private static void saveImageInBackground(final ImageSaver saveImageMethod, final Options options, final File destinationFile,
            final Printable printable, final AbstractFrame parent, final Dimension imageSize) {
        final ProgressFrame progressFrame = new ProgressFrame("Saving", " Saving", parent);
        final AtomicBoolean done = new AtomicBoolean(false);
        final Runnable saveImageRunnable = new Runnable() {
            public void run() {
                File tmpFile = null;
                try {
                    // Rendering goes to a temp file first, so a cancelled or failed export never
                    // leaves a partial file at the destination.
                    tmpFile = File.createTempFile("temporaryImage", null);
                    GuiUtils.beginImageExport();
                    saveImageMethod.saveImage(tmpFile, printable, imageSize, options);
                    // The done flag is true only if the user cancelled during rendering, in which
                    // case the temp file is thrown away and the destination is left alone.
                    if (!done.get()) {
                        if (destinationFile.exists()) {
                            destinationFile.delete();
                        }
                        // A rename can fail, for example across file systems, so the code falls
                        // back to copying with overwrite and then deleting the temp file.
                        if (!tmpFile.renameTo(destinationFile)) {
                            FileUtilities.copyFile(tmpFile, destinationFile, FileUtilities.TargetExistsAction.Overwrite,
                                    ProgressListener.EMPTY);
                            tmpFile.delete();
                        }

                    } else {
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                    }

                    // Marking the job done inside the lock stops the polling thread before its
                    // next setProgress call.
                    synchronized(fileLock) {
                        done.set(true);
                        progressFrame.setComplete();
                    }
                    // Every path through the try ends with endImageExport, which pairs with the
                    // beginImageExport call above.
                    GuiUtils.endImageExport();
                } catch(PrinterException e) {
                    if(tmpFile != null && tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    // Whether the job was already done is read before it is marked done. A cancel
                    // followed by a failure is then not reported as an error.
                    boolean wasNotAlreadyComplete = !done.get();

                    synchronized(fileLock) {
                        progressFrame.setComplete();
                        done.set(true);
                    }
                    GuiUtils.endImageExport();
                    // Cancellation exceptions are also left unreported, even when they arrive
                    // before the flag is set.
                    if(wasNotAlreadyComplete && !isPrintCancelled(e)){
                        ErrorUtilities.reportError("Saving image to file failed\n\n", e);
                    }
                } catch(IOException e) {
                    if(tmpFile != null && tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    boolean wasNotAlreadyComplete = !done.get();

                    synchronized(fileLock) {
                        progressFrame.setComplete();
                        done.set(true);
                    }
                    GuiUtils.endImageExport();
                    if(wasNotAlreadyComplete) {
                        String errorString = "Printing to file failed. ";

                        // An IOException caused by an OutOfMemoryError gets a memory message.
                        // Every other I/O failure is put down to a full or write-protected
                        // destination.
                        if(e.getCause() instanceof OutOfMemoryError){
                            errorString += "Not enough memory.";
                        }else{
                            errorString += "Check the destination is not full or write protected.";
                        }
                        Dialogs.showMessageDialog(errorString, "Error saving image", parent, Dialogs.DialogIcon.ERROR);
                    }

                }
            }
        };
        Thread pollThread = new Thread("Poll to see if print to image cancelled") {
            public void run() {
                int ghost=0;
                int realnumber=25;
                // Same progress curve as the print poller, ghost/(ghost+25) at 200 ms per tick.
                // This loop ends only through the break once done is set, whether by completion,
                // failure or cancel.
                do
                {
					//The progress approaches but never reaches 1.0, since saving continues for a while after rendering.
					double val = (double)ghost/((double)(ghost+realnumber));
					ghost++;
					synchronized(fileLock) {
						if(done.get()) break;  //Saving has completed, so the progress frame is no longer updated
						boolean didCancel = progressFrame.setProgress(val);
						if(didCancel)
						{
							done.set(true);
							progressFrame.setComplete();
						}
					}
                    ThreadUtilities.sleep(200);
                }while(true);
            }
        };
        // Same priority split as printing, so cancel checks and progress updates keep running
        // while rendering takes the CPU.
        pollThread.setPriority(Thread.MAX_PRIORITY);
        pollThread.start();

        Thread saveImageThread = new Thread(saveImageRunnable, "execute printing to image");
        saveImageThread.setPriority(Thread.MIN_PRIORITY+1);
        saveImageThread.start();
    }
}
