package com.nordedex.geneious.publicapi.documents.types;

/**
 * A document that is a journal article (see {@link com.nordedex.geneious.publicapi.documents.JournalArticle}).
 */
public interface JournalArticleDocument extends PublicationDocument {
}
