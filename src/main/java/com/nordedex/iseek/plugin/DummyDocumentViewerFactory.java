/*
 * Supplies the tab for a selection made of one DummyDocument. It builds a viewer whose only
 * component is a fixed preview that names the document and tells the user to install or enable its
 * plugin.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.JComponent;

/**
 * The viewer for a document whose class cannot be found, because the plugin that made it is not
 * installed or not enabled.
 */
public class DummyDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when viewing a document whose plugin is not installed or not enabled.";
    }

    public ViewPrecedence getPrecedence() {
        // HIGHEST so this viewer wins over any other viewer for such documents.
        return ViewPrecedence.HIGHEST;
    }

    /**
     * The bounds 1, 1 limit the match to a selection of exactly one DummyDocument, so a larger
     * selection or any other document type is not shown by this factory.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(DummyDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        String message = "This document was created by a plugin that is not installed or not enabled in " + Program.name() +
                ". Install or enable the plugin (Tools, Plugins) in order to view or modify the document.";
        // Only docList[0] is read, which relies on the signature above admitting a single
        // document. The preview is built once here, and every getComponent call returns that same
        // component.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(StandardIcons.document.getIcons().getIcon32(),
                docList[0].getName(), null, message, null, null, 450, 200);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
