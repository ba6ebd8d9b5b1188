/*
 * Builds the placeholder tab on top of NoDocumentViewerFactory, whose empty signature list means
 * it never matches a selection itself. createViewer turns whatever documents it is given into a
 * preview with one shared icon, a count heading and this factory's description.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.types.DocumentClassUtilities;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * The tab shown when no viewer can display the selected documents.
 */
public class NoViewersViewerFactory extends NoDocumentViewerFactory {

    @Override
    public String getName() {
        return "No Viewers";
    }

    @Override
    public String getDescription() {
        return "No viewers are available for the selected documents";
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // The icon is chosen from the document classes of the whole selection.
        Icon icon = DocumentTypeManager.getIconForDocuments(DocumentClassUtilities.getDocumentClasses(Arrays.asList(docList)));
        // The singular form is used only for exactly one document: 1 gives "1 document selected",
        // 3 gives "3 documents selected" and an empty array gives "0 documents selected".
        String heading = docList.length == 1 ? "1 document selected" : docList.length + " documents selected";
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, heading, "", getDescription() + ".", null, null, 450, 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
