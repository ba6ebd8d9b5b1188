package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document describing a taxonomy (see {@link com.nordedex.geneious.publicapi.documents.TaxonomyDocument}).
 */
public interface TaxonomyDocument extends PluginDocument {
}
