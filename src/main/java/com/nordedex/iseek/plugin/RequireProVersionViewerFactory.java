/*
 * Supplies a placeholder viewer that, in place of a real view, shows an icon chosen from the
 * documents' classes, the title passed through License.proOnlyName, and the details text.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.types.DocumentClassUtilities;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RequireProVersionViewerFactory extends DocumentViewerFactory {

    private String viewerName;
    private String title;
    private String details;

    public RequireProVersionViewerFactory(String name, String title, String details) {
        this.title = title;
        this.details = details;
        this.viewerName = name;
    }

    @Override
    public String getName() {
        return viewerName;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // With an empty signature array, no document selection is matched through this list.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        String subtitle = null;
        Icon icon = DocumentTypeManager.getIconForDocuments(DocumentClassUtilities.getDocumentClasses(Arrays.asList(docList)));
        // Has no subtitle and no actions; the width is fixed at 450, and the height is 130 on
        // macOS and 150 on other systems.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, License.proOnlyName(title), subtitle, details, null, null, 450,
                SystemUtilities.isMac() ? 130 : 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
