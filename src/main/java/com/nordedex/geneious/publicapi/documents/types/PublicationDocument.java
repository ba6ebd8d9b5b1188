package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document that is a publication (see {@link com.nordedex.geneious.publicapi.documents.Publication}).
 */
public interface PublicationDocument extends PluginDocument {
}
