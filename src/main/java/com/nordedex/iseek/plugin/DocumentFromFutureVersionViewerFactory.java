/*
 * Supplies a placeholder viewer for a single document stored by a newer program version.
 * createViewer reads the version recorded in the document and reduces it to a major.minor form. It
 * picks one of three messages by that form and shows it in a fixed-width preview panel with the
 * document's name and icon.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionNumberUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " + Program.name() + " than you are currently using.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    /**
     * Matches exactly one document of the DocumentFromFutureVersion class, so createViewer reads
     * only the first array entry.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // The cast assumes the selected document is an AnnotatedDocumentImplementation.
        AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation)docList[0];
        String name = document.getName();
        Icon icon = StandardIcons.document.getIcons().getIcon32();

        String message;
        int height = 200;

        // The version that stored the document, as written in its XML.
        String futureVersion = document.getAnnotatedDocumentSourceElement().getAttributeValue("geneiousVersion");
        // Drops the last component only when there are two or more dots: "5.6.2" becomes "5.6",
        // while "5.6" or "5" stays as it is.
        String targetVersion = futureVersion;
        int lastDot = targetVersion.lastIndexOf('.');
        if (targetVersion.indexOf('.') != lastDot) {
            targetVersion = targetVersion.substring(0, lastDot);
        }

        // A stored version whose reduced form is 3.5, such as "3.5.1", gets the corruption message
        // without any version comparison.
        if (targetVersion.equals("3.5")) {
            message =
                    "This document was created or modified by a later version of Geneious and then exported by Geneious " +
                    futureVersion +
                    ". Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        } else {
            // A negative result means the recorded version is older than the running one, which
            // contradicts the document's type; the taller 250 pixel panel fits the longer text. A
            // result of zero still gets the upgrade message.
            int compare = VersionNumberUtilities.compare(targetVersion, Program.version());
            if (compare < 0) {
                height = 250;
                message =
                    "This document inconsistently states that it was stored by a previous (" + futureVersion + ") and future version of Geneious. " +
                    "This should never happen. So that we know about the error and can fix it, please use the Support button in the Geneious toolbar to contact us" +
                    " and send us the document. It would also be helpful if you could tell us which version(s) of Geneious you have used in what order to modify the document.";
            } else {
                message =
                    "This document was created or modified in a newer version of Geneious (" + futureVersion + ") than you are currently using. " +
                    "You need to upgrade to version " + targetVersion + " or later in order to view or modify the document.";
            }
        }

        // The panel is 450 pixels wide, with the height chosen above.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, null, message, null, null, 450, height);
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
