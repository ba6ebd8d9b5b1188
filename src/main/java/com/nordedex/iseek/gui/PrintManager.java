/*
 * Prints a window's or component's content, or exports it as a stacked PNG image. The public entry
 * points resolve the component and its frame, then call print. That method picks a Printable: the
 * component itself, a PrintDocumentRenderer for editor panes, or PrintUtilities for anything else.
 * For printing, print shows the system dialog and passes the job to printWithProgress, which runs
 * it on one thread while a second thread drives a progress frame. For export, print renders
 * 600-unit-wide pages to images until the Printable runs out of pages, stacks them vertically and
 * writes a PNG.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.ProgressFrame;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.util.PrintUtilities;

public class PrintManager {

    /**
     * Returns at once; printing and progress run on two new threads that coordinate through a
     * shared flag.
     */
    private static void printWithProgress(final AbstractFrame frame, final PrinterJob job) {

        final ProgressFrame progressFrame = new ProgressFrame("Printing", "Printing", 0L, frame);

        // A one-element array lets both anonymous Runnables read and write the same flag. It is
        // set once printing ends or the user cancels.
        final boolean[] finished = new boolean[1];

        Runnable printRunner = new Runnable() {
            public void run() {
                try {
                    job.print();
                } catch (PrinterException e) {
                    // An error caused by a user cancel is not reported, because the progress
                    // thread sets the flag before calling job.cancel().
                    if (!finished[0]) {
                        GuiUtils.showMessage(frame, "Printing error: " + e, "Error Printing", JOptionPane.ERROR_MESSAGE);
                    }
                } finally {
                    // Done in finally, so the progress loop stops and the frame closes whether
                    // printing succeeded or failed.
                    finished[0] = true;
                    progressFrame.close();
                }
            }
        };

        Thread progressThread = new Thread(new Runnable() {
            public void run() {
                int loop = 0;
                while (!finished[0]) {
                    // Printing has no known length, so progress follows loop/(loop+25) and
                    // approaches 1 without reaching it. Loop 0 gives 0, loop 25 gives 0.5, and
                    // loop 75 gives 0.75.
                    double progress = loop / (double) (loop + 25);
                    loop++;
                    // A true result from setProgress is treated as a cancel request: the flag is
                    // set, the job is cancelled and the frame closed.
                    if (progressFrame.setProgress(progress)) {
                        finished[0] = true;
                        job.cancel();
                        progressFrame.close();
                    }
                    // The progress bar advances about every 200 ms until the flag is set.
                    Utils.sleepReturningInterrupted(200);
                }

            }
        });

        // The progress thread runs at top priority and printing near the bottom, so the progress
        // frame keeps updating during a long print.
        progressThread.setPriority(Thread.MAX_PRIORITY);
        progressThread.start();

        Thread printThread = new Thread(printRunner);
        printThread.setPriority(Thread.MIN_PRIORITY + 1);
        printThread.start();
    }


    /**
     * Wraps any component with PrintUtilities; print uses this for components that are neither
     * Printable nor a JEditorPane.
     */
    public static Printable createPrintable(JComponent component) {
        return new PrintUtilities(component, true);
    }


    /**
     * Prints, or exports when export is true, the component the frame declares exportable.
     */
    public static void printFrame(final AbstractFrame frame, boolean export) {
        print(frame, frame.getExportableComponent(), export);
    }

    /**
     * As printFrame, for the viewer inside a document viewer wrapper (or else the component
     * itself).
     */
    public static void printComponent(Container component, boolean export) {
        // A DocumentViewerWrapper is unwrapped to the viewer it holds. Any other container must be
        // a JComponent, or the cast fails.
        JComponent comp = component instanceof DocumentViewerWrapper ? ((DocumentViewerWrapper) component).getComponent() : (JComponent) component;
        // The owning frame is looked up as the nearest AbstractFrame ancestor. It is used as the
        // parent of dialogs and messages.
        print((AbstractFrame) SwingUtilities.getAncestorOfClass(AbstractFrame.class, component), comp, export);
    }

    private static void print(final AbstractFrame frame, final JComponent comp, boolean export) {

        Printable print = null;

        PrinterJob job = null;

        // A PrinterJob is created only for printing; exporting never touches the print system.
        if (!export) {
            job = PrinterJob.getPrinterJob();
        }

        boolean isPrintable = false;
        Logs.logFineSilently("do print =" + comp);
        if (comp != null) {
            // Components that implement Printable paginate themselves. The flag also picks square
            // 600x600 pages for export.
            if (comp instanceof Printable) {
                print = (Printable) comp;
                isPrintable = true;
            } else if (comp instanceof JEditorPane) {
                PrintDocumentRenderer doc = new PrintDocumentRenderer();
                print = doc;
                doc.setEditorPane(((JEditorPane) comp));

            } else {
                print = createPrintable(comp);
            }

            if (!export) {
                job.setPrintable(print);


                Logs.logFineSilently("before dialog");
                // printDialog returns false when the user cancels the dialog, and then nothing is
                // printed.
                if (job.printDialog()) {
                    Logs.logFineSilently("before print");
                    printWithProgress(frame, job);
                    Logs.logFineSilently("after print");
                }
            } else {
                ArrayList<FileUtils.SaveFileNameFilter> acceptedFiles = new ArrayList<FileUtils.SaveFileNameFilter>();
                acceptedFiles.add(new FileUtils.SaveFileNameFilter() {
                    public final String getDefaultExtension() {
                        return ".png";
                    }

                    public final String getDescription() {
                        return "PNG image";
                    }

                    public final boolean accept(File dir, String name) {
                        return name.endsWith(getDefaultExtension());
                    }
                });
                // Asks for a .png target; a null result means the user cancelled, and nothing is
                // rendered or written.
                FileUtils.UserSelectedFiles file = FileUtils.promptForSaveFile(acceptedFiles, true, ".png", null, "Save", null);
                if (file == null) {
                    return;
                }

                BufferedImage bi = null;
                try {
                    PageFormat pg = new PageFormat();
                    pg.setOrientation(PageFormat.PORTRAIT);
                    Paper paper = pg.getPaper();
                    double pageSize = 600;
                    // square pages for components that print themselves, thin wide pages otherwise
                    if (isPrintable) {
                        paper.setSize(pageSize, pageSize);
                    } else {
                        // Components not printable on their own are cut into 600x100 strips, so a
                        // tall component yields several strips that are joined later.
                        paper.setSize(pageSize, 100);
                    }
                    int imageWidth = (int) paper.getWidth();
                    int imageHeight = (int) paper.getHeight();

                    // The imageable area covers the whole sheet, so each page image maps one to
                    // one onto a paper unit with no margins.
                    paper.setImageableArea(0, 0, imageWidth, imageHeight);
                    pg.setPaper(paper);
                    // render page after page into its own image until no page is left
                    int pageNumber = 0;
                    boolean success = true;
                    List<BufferedImage> pages = new ArrayList<BufferedImage>();
                    // Pages are requested in order from 0 until the Printable returns
                    // NO_SUCH_PAGE. The image for that last request is dropped.
                    while (success) {
                        Logs.logFine("print a page");
                        BufferedImage pi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
                        pi.getGraphics().setColor(Color.white);
                        pi.getGraphics().fillRect(0, 0, imageWidth, imageHeight);
                        success = (print.print(pi.getGraphics(), pg, pageNumber) == Printable.PAGE_EXISTS);
                        Logs.logFine("printed a page");
                        if(success){
                            pages.add(pi);
                        }
                        pageNumber++;
                    }


                    // stack the pages vertically into one image
                    bi = new BufferedImage(imageWidth, imageHeight*pages.size(), BufferedImage.TYPE_4BYTE_ABGR);
                    for (int i = 0; i < pages.size(); i++) {
                        BufferedImage pi = pages.get(i);
                        bi.getGraphics().drawImage(pi, 0, i*imageHeight, Color.white, null);
                    }

                    Logs.logFine("joined pages");
                } catch (PrinterException e1) {
                    GeneiousUtils.reportException("Saving image to file failed\n\n",  e1);
                }
                try {
                    // Only the first selected file is written.
                    ImageIO.write(bi, "png", file.getFiles()[0]);
                    Logs.logFine("written to file");
                } catch (IOException e) {
                    GuiUtils.showMessage(frame, "Printing to file failed.\n Check the destination is not full or write protected.\n\n", "Error saving image", JOptionPane.WARNING_MESSAGE);
                }
            }
        } else {
            // Reached only when the frame or wrapper had no component to print.
            GuiUtils.showMessage(frame, "Printing error: No panel provided to print", "Error Printing", JOptionPane.WARNING_MESSAGE);
        }
    }


}
