/*
 * Supplies a viewer that shows a warning-icon preview with the given name and message and a Load
 * Documents button. Pressing the button finds the selected service panel and, if it is a
 * DatabaseServicePanel, lifts the document restriction on its viewers panel. The factory's
 * selection signature array is empty, and createViewer does not use the documents passed to it.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class LoadDocumentsViewerFactory extends DocumentViewerFactory {
    private final String name;
    private final String message;

    public LoadDocumentsViewerFactory(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // A new preview and action are built on each call, so viewers share no state.
        Icon icon = IconUtilities.getIcons("documentWarning.png").getOriginalIcon();
        AbstractAction action = new AbstractAction("Load Documents") {
            public void actionPerformed(ActionEvent e) {
                ServicePanel panel = ServiceRegistry.getInstance().getSelectedServicePanel();
                // Any other panel only trips the assertion, and only when assertions are enabled;
                // otherwise the click does nothing.
                if(panel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)panel).getDocumentTablePanel().getViewersPanel().removeDocumentRestriction(null);
                } else {
                    assert false : "DocumentRestrictionViewerFactory displayed outside of sources panel";
                }
            }
        };
        SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, "", message, action, null, 450, 200);
        return new LoadDocumentsViewer(preview);
    }

    /**
     * Holds the preview built by the factory and hands it out as its component.
     */
    public static final class LoadDocumentsViewer extends DocumentViewer {
        private SpecialDocumentPreview preview;

        public LoadDocumentsViewer(SpecialDocumentPreview preview) {
            this.preview = preview;
        }

        public JComponent getComponent() {
            return preview;
        }
    }
}
