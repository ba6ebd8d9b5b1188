/*
 * Holds the parts of a document after an update: its info and summary element, both required, an
 * optional data provider, and the IDs of referenced documents the update deleted.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jdom.Element;

/**
 * A class for holding the different parts of an updated {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}.
 * The data provider is not always present.
 */
public final class UpdatedAnnotatedPluginDocumentParts {
    private final DocumentInfo documentInfo;
    private final Element summaryElement;
    /**
     * Null when the update gave no data provider, as with a metadata-only update.
     */
    private final DataProvider dataProvider;
    private final List<UUID> referencedDocumentsDeleted;

    public UpdatedAnnotatedPluginDocumentParts(DocumentInfo documentInfo, Element summaryElement, @Nullable DataProvider dataProvider, List<UUID> referencedDocumentsDeleted) {
        // The deleted-ID list is not checked and may be null.
        this.referencedDocumentsDeleted = referencedDocumentsDeleted;
        // checkNotNull throws NullPointerException if the info or the summary element is missing.
        Preconditions.checkNotNull(documentInfo);
        Preconditions.checkNotNull(summaryElement);

        this.documentInfo = documentInfo;
        this.summaryElement = summaryElement;
        this.dataProvider = dataProvider;
    }

    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    public Element getSummaryElement() {
        return summaryElement;
    }

    public Optional<DataProvider> getDataProvider() {
        // Wraps the nullable field, so callers get an empty Optional instead of null.
        return Optional.ofNullable(dataProvider);
    }

    public List<UUID> getReferencedDocumentsDeleted() {
        return referencedDocumentsDeleted;
    }
}
