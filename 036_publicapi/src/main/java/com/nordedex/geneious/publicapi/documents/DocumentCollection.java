package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.MalformedURNException;
import com.nordedex.geneious.publicapi.core.URN;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An document which is actually a collection of other documents, such as folder or contig.
 * Those documents are remembered in memory, by the plugin.
 * If this class is not overrided, the folder  will be empty with this document type.
 * Call rememberDocument when a document is added to the collection.
 */

public abstract class DocumentCollection extends DefaultDocument {

    /**
     * The documents in the order they were remembered. Duplicates are kept.
     */
    List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    protected void rememberDocument(AnnotatedPluginDocument document) {
        documents.add(document);
    }

    public List<AnnotatedPluginDocument> getRememberedDocuments() {
        return documents;
    }

    @Override
    public Element toElement() {
        // The URN list is added as one extra child after whatever the superclass writes.
        Element root = super.toElement();
        Element element = new Element("documentCollection");
        for (AnnotatedPluginDocument document : documents) {
            // Every remembered document must have a URN, or this throws.
            URN urn = document.getURN();
            element.addContent(urn.toElement("URN"));
        }
        root.addContent(element);
        return root;
    }

    @Override
    public void fromElement(Element root) {
        super.fromElement(root);
        Element element = root.getChild("documentCollection");
        // A missing element is read as an empty collection rather than an error.
        if (element == null) {
            // dont treat this as a failure. possible backward compatability
            return;
        }
        for (Object o : element.getChildren("URN")) {
            if (o instanceof Element) {
                Element urnElement = (Element) o;
                try {
                    URN urn = URN.fromElement(urnElement);
                    // URNs that do not resolve to a document are silently dropped.
                    AnnotatedPluginDocument document = (urn != null ? DocumentUtilities.getUtilities().getDocumentByURN(urn) : null);
                    if (document != null) {
                        rememberDocument(document);
                    }
                } catch (MalformedURNException e) {
                    // A malformed URN is reported and skipped, and loading carries on with the
                    // rest.
                    e.printStackTrace();
                }
            }
        }
    }
}
