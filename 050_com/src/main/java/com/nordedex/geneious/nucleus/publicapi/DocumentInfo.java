package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemRelationship;
import com.google.common.base.Preconditions;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Contains information about a Document.
 */
public interface DocumentInfo {
    /**
     * @return The parts that together make up the underlying document.  In order to access the
     *  actual data stored in the document, the data for these parts will need to be retrieved.
     */
    List<DocumentPart> getDocumentParts();

    /**
     * @return the Document's UUID
     */
    UUID getDocumentID();

    /**
     * @return the optional structured data that can be stored inside a document
     */
    @Nullable String getXmlData();

    /**
     * @return The name of the document
     */
    String getName();

    /**
     * @return The metadata stored in this document for the configured metadata schema
     */
    Map<String, String> getMetadata();

    /**
     * @return The fields stored in this document
     */
    Map<String, Object> getFields();

    /**
     * @return the revision identifier for this document version
     */
    long getRevision();

    /**
     * Gets the id of the parent folder of this document.  Returns null if the document is not in a folder.
     */
    @Nullable UUID getParentID();

    /**
     * @return the date this document was modified
     */
    Date getModifiedAt();

    /**
     * @return the date this document was created
     */
    Date getCreatedAt();

    /**
     * @return whether this is a system created document or not.
     */
    boolean isSystemDocument();

    /**
     * @return A list of the relationships in which this Document is involved.
     */
    List<ItemRelationship> getRelationships();

    /**
     * Wraps an item from a listing. Folder items are rejected with IllegalArgumentException, and
     * isSystemDocument always reports false for these wrappers.
     */
    public static DocumentInfo fromNonFolderItem(Item item) {
        return new DocumentItemWrapper(item);
    }

    /**
     * Wraps full document details. Unlike the item wrapper, the system document flag here comes
     * from the server response.
     */
    public static DocumentInfo fromDocumentDetails(DocumentDetails documentDetails) {
        return new DocumentDetailsWrapper(documentDetails);
    }

    /**
     * Timestamps are converted to Date once, at construction. A null OffsetDateTime becomes a null
     * Date, so getModifiedAt and getCreatedAt can return null.
     */
    final static class DocumentItemWrapper implements DocumentInfo {
        private final Item item;
        private final Date modifiedDate;
        private final Date createdDate;

        private DocumentItemWrapper(Item item) {
            Preconditions.checkNotNull(item);
            Preconditions.checkArgument(item.getType() != Item.TypeEnum.FOLDER, "Item must be a document");

            this.item = item;

            // A model returning a new Date-compatible value later does not affect these copies;
            // they reflect the item as it was when wrapped.
            OffsetDateTime modDate = item.getModifiedAt();
            OffsetDateTime createDate = item.getCreatedAt();
            modifiedDate = modDate != null ? Date.from(modDate.toInstant()) : null;
            createdDate = createDate != null ? Date.from(createDate.toInstant()) : null;
        }

        @Override
        public List<DocumentPart> getDocumentParts() {
            return item.getDocumentParts();
        }

        @Override
        public UUID getDocumentID() {
            return item.getId();
        }

        @Override
        public String getXmlData() {
            return item.getXmlData();
        }

        @Override
        public String getName() {
            return item.getName();
        }

        @Override
        public Map<String, String> getMetadata() {
            return item.getMetadata();
        }

        @Override
        public Map<String, Object> getFields() {
            return item.getFields();
        }

        @Override
        public long getRevision() {
            // The assertion only runs when assertions are enabled. Otherwise a null revision fails
            // with NullPointerException when unboxed to long.
            assert item.getRevision() != null;
            return item.getRevision();
        }

        @Override
        public UUID getParentID() {
            return item.getParentID();
        }

        @Override
        public Date getModifiedAt() {
            return modifiedDate;
        }

        @Override
        public Date getCreatedAt() {
            return createdDate;
        }

        @Override
        public boolean isSystemDocument() {
            // Item listings are treated as never being system documents.
            return false;
        }

        @Override
        public List<ItemRelationship> getRelationships() {
            return item.getRelationships();
        }
    }

    /**
     * Same null-to-null timestamp conversion as the item wrapper; both dates are fixed at
     * construction.
     */
    final static class DocumentDetailsWrapper implements DocumentInfo {
        private final DocumentDetails documentDetails;
        private final Date modifiedDate;
        private final Date createdDate;

        private DocumentDetailsWrapper(DocumentDetails documentDetails) {
            Preconditions.checkNotNull(documentDetails);

            this.documentDetails = documentDetails;

            OffsetDateTime modDate = documentDetails.getModifiedAt();
            OffsetDateTime createDate = documentDetails.getCreatedAt();
            modifiedDate = modDate != null ? Date.from(modDate.toInstant()) : null;
            createdDate = createDate != null ? Date.from(createDate.toInstant()) : null;
        }

        @Override
        public List<DocumentPart> getDocumentParts() {
            return documentDetails.getDocumentParts();
        }

        @Override
        public UUID getDocumentID() {
            return documentDetails.getDocumentID();
        }

        @Override
        public String getXmlData() {
            return documentDetails.getXmlData();
        }

        @Override
        public String getName() {
            return documentDetails.getName();
        }

        @Override
        public Map<String, String> getMetadata() {
            return documentDetails.getMetadata();
        }

        @Override
        public Map<String, Object> getFields() {
            return documentDetails.getFields();
        }

        @Override
        public long getRevision() {
            // The assertion only runs when assertions are enabled. Otherwise a null revision fails
            // with NullPointerException when unboxed to long.
            assert documentDetails.getRevision() != null;
            return documentDetails.getRevision();
        }

        @Override
        public UUID getParentID() {
            return documentDetails.getParentID();
        }

        @Override
        public Date getModifiedAt() {
            return modifiedDate;
        }

        @Override
        public Date getCreatedAt() {
            return createdDate;
        }

        @Override
        public boolean isSystemDocument() {
            return documentDetails.getIsSystemDocument();
        }

        @Override
        public List<ItemRelationship> getRelationships() {
            return documentDetails.getRelationships();
        }
    }
}
