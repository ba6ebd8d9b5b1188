/*
 * Document viewer for one document's history that also supports printing and saving it. The
 * on-screen view is a DocumentHistoryViewerComponent. The printable builds separate inline entry
 * panels, lays them out in an off-screen frame, and uses their laid-out height to count pages. Its
 * options carry a checkbox for showing stored options and a flag that tells print whether to draw
 * one whole image or paginated pages.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PrinterException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DocumentHistoryViewer extends DocumentViewer {
    private final DocumentHistoryViewerComponent component;


    /**
     * Exactly one document is expected, and only the first is used.
     */
    public DocumentHistoryViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        assert annotatedPluginDocuments.length == 1;
        this.component = new DocumentHistoryViewerComponent(annotatedPluginDocuments[0]);
    }

    public JComponent getComponent() {
        return component;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            // Two lazily built panels, one with stored options embedded and one without, cached so
            // repeated size and page queries reuse the same layout.
            private JPanel optionsPanel;
            private JPanel noOptionsPanel;
            // Never shown; it exists so that pack and setSize lay out the panels before they are
            // measured or printed.
            private JFrame frame = new JFrame("");

            // The argument is passed as showOptions, with inline always true, so each entry shows
            // plain document names and, when true, the embedded options panels.
            private JPanel createPanel(boolean savingToFile) {
                DocumentHistory history = component.getDocumentHistory();
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                panel.setBackground(Color.white);
                for(DocumentHistoryEntry entry : history.getHistoryEntries()) {
                    DocumentHistoryEntryPanel encryptionAndCompressionEntryPanel = new DocumentHistoryEntryPanel(entry.getFields(), savingToFile, true);
                    encryptionAndCompressionEntryPanel.setBorder(new EmptyBorder(0, 0, 20, 0));
                    panel.add(encryptionAndCompressionEntryPanel);
                }
                JPanel temp = new JPanel(new BorderLayout());

                temp.add(panel, BorderLayout.NORTH);

                JPanel temp2 = new JPanel();
                temp2.setBackground(Color.green);

                temp.add(temp2, BorderLayout.CENTER);

                // Installing the panel as the frame's content pane and packing gives it a real
                // size before it is measured.
                frame.setContentPane(temp);
                frame.pack();
                return panel;
            }

            private JPanel getPanel(Options options) {
                // The checkbox value, not the saving flag, chooses which cached panel is used.
                if(((DisplayHistoryOptionsOptions)options).isDisplayHistoryOptions()) {
                    if(optionsPanel == null) {
                        optionsPanel = createPanel(true);
                    }
                    return optionsPanel;
                }

                if(noOptionsPanel == null) {
                    noOptionsPanel = createPanel(false);
                }
                return noOptionsPanel;
            }

            public Options getOptions(boolean isPrint) {
                // The flag is kept as savingToFile and read back by print to choose between one
                // whole image and paged output.
                return new DisplayHistoryOptionsOptions(isPrint);

            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                JPanel panel = getPanel(options);
                // A very tall frame lets the panel take its full natural height. Pages =
                // ceil(panel height / page height); e.g. 2500 over 1000 gives 3.
                frame.setSize(pageSize.width, 100000);
                frame.validate();
                return (int)Math.ceil((float)panel.getSize().height/(float)pageSize.height);

            }

            public int getDefaultWidth(Options options) {
                return component.getWidth();
            }

            public int getDefaultHeight(int pageWidth, Options options) {
                int actualWidth = (getDefaultWidth(options));
                JPanel panel = getPanel(options);
                frame.setSize(actualWidth, 100000);
                frame.validate();
                // Natural height of the panel at the viewer's current width, plus 100 pixels of
                // margin.
                return (int)panel.getSize().height+100;
            }

            public int print(Graphics2D graphics, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                Utils.assertIsDispatchThread();
                JPanel panel = getPanel(options);
                if(((DisplayHistoryOptionsOptions)options).isSavingToFile()) {
                    panel.setSize(pageSize);
                    panel.validate();
                    panel.printAll(graphics);
                    // When saving to file, the whole panel is drawn once at the page size, so only
                    // page 0 exists.
                    return pageIndex == 0 ? PAGE_EXISTS : NO_SUCH_PAGE;
                }
                else {
                    int pagesRequired = getPagesRequired(pageSize, options);
                    if(pageIndex >= pagesRequired) {
                        return NO_SUCH_PAGE;
                    }

                    graphics.setClip(0, 0, pageSize.width, pageSize.height);
                    // Shifts the panel up by whole pages; e.g. page 2 of 1000-pixel pages draws
                    // panel rows 2000 to 2999 inside the clip.
                    graphics.translate(0, -pageSize.height * pageIndex);
                    panel.printAll(graphics);
                    return PAGE_EXISTS;
                }
            }
        };
    }

    private static class DisplayHistoryOptionsOptions extends Options {
        /**
         * Defaults to true, so stored options are included unless the user unticks the box.
         */
        private Options.BooleanOption displayHistoryOptionsOption = addBooleanOption("displayHistoryOptionsOption", "Display History Options Inline", true);
        private final boolean savingToFile;

        public DisplayHistoryOptionsOptions(boolean savingToFile) {
            this.savingToFile = savingToFile;
        }

        boolean isDisplayHistoryOptions() {
            return displayHistoryOptionsOption.getValue();
        }

        public boolean isSavingToFile() {
            return savingToFile;
        }
    }
}
