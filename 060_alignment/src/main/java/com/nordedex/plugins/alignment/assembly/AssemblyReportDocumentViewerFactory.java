/*
 * Provides a viewer that shows one assembly report document as HTML in a read-only, transparent
 * scrolling text pane. When a link in the report is clicked, its URL is split on commas into URNs,
 * and those documents are selected on a separate thread. Each pane's listener keeps a flag so that
 * clicks arriving while an earlier click is still being handled are dropped.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class AssemblyReportDocumentViewerFactory extends DocumentViewerFactory {

    @Override
    public String getName() {
        return "Assembly Report";
    }

    @Override
    public String getDescription() {
        return "Contains a report of the results of an assembly operation";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 1, so the viewer is offered only for a single selected
        // report, which lets createViewer read index 0 alone.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        AssemblyReportDocument.class,
                        1,
                        1
                )
        };
    }

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        return new DocumentViewer() {
            public JComponent getComponent() {
                PluginDocument doc = annotatedDocuments[0].getDocumentOrNull();
                if(doc == null) {
                    return null;
                }
                // The cast relies on the selection signature limiting input to
                // AssemblyReportDocument.
                AssemblyReportDocument report = (AssemblyReportDocument)doc;
                return createComponentToDisplayReport(report, false);
            }
        };
    }

    /**
     * When isForDisplayInDialog is true, the pane itself is also transparent. The scroll pane and
     * its viewport are always transparent and borderless.
     */
    static JComponent createComponentToDisplayReport(AssemblyReportDocument report, boolean isForDisplayInDialog) {
        JTextPane textPane = new GTextPane();
        if (isForDisplayInDialog) textPane.setOpaque(false);
        // The content type is set before setText so the report string is parsed as HTML rather
        // than shown as plain text.
        textPane.setContentType("text/html");
        textPane.setEditable(false);

        textPane.addHyperlinkListener(new DocumentOpeningHyperlinkListener());
        textPane.setText(report.generateHtmlReport());
        JScrollPane scroll = new JScrollPane(textPane);

        scroll.getViewport().setOpaque(false);
        scroll.setOpaque(false);
        scroll.setBorder(null);

        return scroll;
    }

    private static class DocumentOpeningHyperlinkListener extends DefaultHyperlinkListener {
        /**
         * Shared by every worker thread this listener starts, so at most one click is processed at
         * a time per pane.
         */
        final AtomicBoolean hyperlinkClickBeingProcessed = new AtomicBoolean(false);

        @Override
        public void hyperlinkUpdate(final HyperlinkEvent e) {
            // Hover enter/exit events and frame events get the default handling, and only
            // activations of ordinary links reach the URN logic.
            if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e instanceof HTMLFrameHyperlinkEvent) {
                super.hyperlinkUpdate(e);
                return;
            }

            new Thread("Assembly report hyperlink listener") {
                @Override
                public void run() {
                    // getAndSet claims the flag atomically, so a click made while another is
                    // running is discarded, not queued.
                    if(hyperlinkClickBeingProcessed.getAndSet(true)) {
                        return;
                    }

                    String urlString = e.getURL().toString();
                    List<URN> urns = new ArrayList<URN>();
                    // A URL of the form "x,y" yields two candidates. Parts that fail to parse are
                    // skipped silently, so an all-malformed link gives an empty list.
                    String[] urnStrings = urlString.split(",");
                    for(String urnString : urnStrings) {
                        try {
                            urns.add(new URN(urnString));
                        } catch (MalformedURNException ex) {
                        }
                    }
                    if (!DocumentUtilities.selectDocuments(urns)) {
                        Dialogs.showMessageDialog(
                                "Document could not be found",
                                "Document not found",
                                null, Dialogs.DialogIcon.INFORMATION);
                    }

                    // Cleared only after the selection attempt and any dialog have returned.
                    hyperlinkClickBeingProcessed.set(false);
                }
            }.start();
        }
    }
}
