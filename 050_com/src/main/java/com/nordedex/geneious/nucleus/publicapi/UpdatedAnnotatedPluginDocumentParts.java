/*
 * Immutable result of a document update. The document info and summary element are required and
 * checked for null at construction. The element provider is optional and is handed out wrapped in
 * an Optional.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.annotation.Nullable;

import org.jdom.Element;

public final class UpdatedAnnotatedPluginDocumentParts {
    private final DocumentInfo documentInfo;
    private final Element summaryElement;

    /**
     * May be null.
     */
    private final ElementProvider elementProvider;

    public UpdatedAnnotatedPluginDocumentParts(DocumentInfo documentInfo, Element summaryElement, @Nullable ElementProvider elementProvider) {
        // Fails fast with a NullPointerException, so the two getters below never return null.
        Preconditions.checkNotNull(documentInfo);
        Preconditions.checkNotNull(summaryElement);
        this.documentInfo = documentInfo;
        this.summaryElement = summaryElement;
        this.elementProvider = elementProvider;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public Element getSummaryElement() {
        return summaryElement;
    }

    /**
     * Wraps the nullable field so callers must handle a missing provider explicitly.
     */
    public Optional<ElementProvider> getElementProvider() {
        return Optional.ofNullable(elementProvider);
    }
}
