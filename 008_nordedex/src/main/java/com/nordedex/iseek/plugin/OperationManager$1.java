/*
 * Menu action that runs one DocumentOperation on the selected documents. actionPerformed takes the
 * selection from OperationManager.currentDocuments, and takes an importer when the selected
 * service is a DocumentImporter. It lets an OrderDependentOperation reorder the selection, then
 * starts a low-priority thread that reaches runOperation through OperationManager$1$1 and
 * runOperationFor. runOperation drives the operation with a progress listener that opens a
 * ProgressFrame on first use. It tracks main-window focus through the shared
 * OperationManager.foregroundOperation flag and hands the products to ResultsManager for saving.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ObjectOrderingDialog;
import com.nordedex.components.ProgressFrame;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentNameWrapper;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation.OrderDependentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GetAnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.MultipleDocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SingleAnnotatedDocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SingleDocumentOperation;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.utilities.GuiUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

public class OperationManager$1 extends GeneiousAction {
    /**
     * The operation run each time the action fires; its type picks which fromSelection variant
     * runOperation calls.
     */
    public final DocumentOperation operation;
    /**
     * Options whose name titles the progress frame and the log lines; addOperation passes the same
     * object as the superclass options.
     */
    public final GeneiousActionOptions options;

    public OperationManager$1(GeneiousActionOptions actionOptions, DocumentOperation operation, GeneiousActionOptions options) {
        super(actionOptions);
        this.operation = operation;
        this.options = options;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        DocumentImporter importer;
        // The importer stays null unless the service selected in the main frame is a
        // DocumentImporter; with null, ResultsManager saves into the temporary database.
        GeneiousService selectedService = ISeekFrame.getInstance().getSelectedGeneiousService();
        importer = null;
        if (selectedService instanceof DocumentImporter) {
            importer = (DocumentImporter) selectedService;
        }

        List selectedDocuments;
        // The selection is the one last given to OperationManager.updateEnabledState.
        selectedDocuments = DocumentList.Utilities.asList(OperationManager.currentDocuments);

        // see if the operation wants an order
        if (operation instanceof OrderDependentOperation) {
            OrderDependentOperation op = (OrderDependentOperation) operation;
            List alteredSelectedDocuments = AnnotatedDocumentNameWrapper.convertFrom(selectedDocuments);
            // The user reorders name-wrapped documents in a dialog; a false result ends the action
            // before any thread is started.
            boolean ok = ObjectOrderingDialog.chooseOrdering(op.getOrderingMessage(), alteredSelectedDocuments);
            if (!ok) return;
            selectedDocuments = AnnotatedDocumentNameWrapper.convertTo(alteredSelectedDocuments);
        }
        final DocumentImporter finalImporter = importer;
        final List finalSelectedDocuments = selectedDocuments;
        Runnable runnable = new OperationManager$1$1(this, finalImporter, finalSelectedDocuments);

        // dispatch to background thread
        Thread thread = new Thread(runnable);
        // Priority 3 is below the default of 5, so the operation runs at lower priority than
        // normal threads such as the event thread.
        thread.setPriority(3);
        thread.start();
    }

    private void runOperation(DocumentImporter importer, List selectedDocuments) {
        // One-element arrays let the anonymous listener write the cancel flag and the lazily made
        // frame, which the rest of this method then reads.
        final boolean[] canceled = {false};
        final ProgressFrame[] frame = new ProgressFrame[1];
        frame[0] = null;
        ProgressListener progressListener = new ProgressListener() {

            private long lastProgressTime = 0;

            // The frame is created on the first progress or message call, so an operation that
            // never reports opens no frame and the later close calls skip it.
            public final void ensureProgressFrame() {
                if (frame[0] == null) {
                    frame[0] = new ProgressFrame(options.getName(), "Performing " + options.getName(), 1000);
                }
            }

            public final boolean setProgress(double p) {
                ensureProgressFrame();
                // min freq is 100 ms

                long now = System.currentTimeMillis();

                // Updates within 100 ms of the last shown one are dropped and return the last
                // known cancel state; a call at t, one at t+50 and one at t+120 show only t and
                // t+120.
                if (now < lastProgressTime + 100) {
                    return canceled[0];
                }
                lastProgressTime = now;
                Logs.logFineSilently("progress =" + p);
                canceled[0] = false;
                // The frame's answer becomes the cancel flag, which the operation reads and which
                // later decides whether results are saved.
                canceled[0] = frame[0].setProgress(p);
                return canceled[0];
            }

            public final boolean setMessage(String message) {
                ensureProgressFrame();
                canceled[0] = frame[0].setMessage(message);
                return canceled[0];
            }
        };
        Logs.logFineSilently("doing operation " + options.getName());
        PluginDocument doc = null;
        List products = null;
        AnnotatedPluginDocument annotatedDoc = null;

        // Every element must be an AnnotatedPluginDocument, or copying into the typed array throws
        // ArrayStoreException.
        AnnotatedPluginDocument[] selected = (AnnotatedPluginDocument[]) selectedDocuments.toArray(new AnnotatedPluginDocument[]{});
        try {
            // Assumes the user is watching; the listener clears this when the main frame gains
            // focus from another JFrame, and the flag is then passed as showResults when saving.
            OperationManager.foregroundOperation = true;
            WindowFocusListener foregroundWindowFocus = new WindowFocusListener() {
                public void windowGainedFocus(WindowEvent e) {
                    Window opposite = e.getOppositeWindow();
                    if (opposite instanceof JFrame) {
                        OperationManager.foregroundOperation = false;
                    }
                }

                public void windowLostFocus(WindowEvent e) {
                }
            };
            GuiUtils.getMainFrame().addWindowFocusListener(foregroundWindowFocus);
            // A single PluginDocument becomes a one-element product list, a
            // SingleAnnotatedDocumentOperation yields one annotated document, and any other
            // operation is cast to MultipleDocumentOperation.
            if (operation instanceof SingleDocumentOperation) {

                doc = ((SingleDocumentOperation) operation).fromSelection(selected, progressListener);
                if (doc != null) {
                    products = new ArrayList(1);
                    products.add(doc);
                }
            } else if (operation instanceof SingleAnnotatedDocumentOperation) {
                annotatedDoc = ((SingleAnnotatedDocumentOperation)operation).fromSelection(selected,
                        new GetAnnotatedDocument() {
                            public com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument get(PluginDocument pluginDocument) {
                                return new AnnotatedDocumentImplementation(pluginDocument);
                            }
                        },
                        progressListener);

            } else {
                products = ((MultipleDocumentOperation) operation).fromSelection(selected, progressListener);
            }
            // The listener is removed and the frame closed before the cancel check, so a cancelled
            // run still tidies up.
            GuiUtils.getMainFrame().removeWindowFocusListener(foregroundWindowFocus);
            if (frame[0] != null) frame[0].close();
            if (canceled[0]) {
                return;
            }
            Logs.logFineSilently("creating document");

            // products is null for a SingleAnnotatedDocumentOperation or when fromSelection
            // returned null; then only a non-null annotated document is saved.
            if (products == null) {
                if (annotatedDoc != null) ResultsManager.saveDocument(annotatedDoc, importer, OperationManager.foregroundOperation);
            } else {
                ResultsManager.saveDocumentList(products, importer, OperationManager.foregroundOperation);
            }
        } catch (DocumentOperationException e) {
            // A failure reported by the operation is shown as a warning with its message, and any
            // open progress frame is closed.
            GuiUtils.showMessage(null, e.getMessage(), "Operation failed", JOptionPane.WARNING_MESSAGE);
            if (frame[0] != null) frame[0].close();
        }
    }


    /**
     * Static entry that OperationManager$1$1 uses to reach the private runOperation of the given
     * action.
     */
    public static void runOperationFor(OperationManager$1 o, DocumentImporter importer, List selectedDocuments) {
        o.runOperation(importer,selectedDocuments);

    }
}
