package com.nordedex.geneious.publicapi.documents;

/**
 * A marker interface (ie, a Document that implements this interface has the property
 * of Taxonomy).
 */
public interface TaxonomyDocument extends com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument {
}
