/*
 * Bundles a document's info, its summary XML element and an element provider into one object with
 * final fields. The constructor rejects null for each of the three, so every getter returns a
 * non-null reference given at construction.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.google.common.base.Preconditions;

import org.jdom.Element;

public final class AnnotatedPluginDocumentParts {
    private final DocumentInfo documentInfo;
    private final Element summaryElement;
    private final ElementProvider elementProvider;

    public AnnotatedPluginDocumentParts(DocumentInfo documentInfo, Element summaryElement, ElementProvider elementProvider) {
        // Each check throws NullPointerException before any field is assigned, so construction
        // fails as a whole.
        Preconditions.checkNotNull(documentInfo);
        Preconditions.checkNotNull(summaryElement);
        Preconditions.checkNotNull(elementProvider);

        this.documentInfo = documentInfo;
        this.summaryElement = summaryElement;
        this.elementProvider = elementProvider;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public Element getSummaryElement() {
        // Returns the same Element that was passed in, so changes made to it are seen by every
        // caller.
        return summaryElement;
    }

    /**
     * @return An {@link ElementProvider} that can be used to read elements from the Document.
     */
    public ElementProvider getElementProvider() {
        return elementProvider;
    }
}
