package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document kept only as a stored archive. Document caches keep its annotated document but never
 * follow its references or load its plugin document.
 */
public interface ArchiveDocument extends PluginDocument {
}
