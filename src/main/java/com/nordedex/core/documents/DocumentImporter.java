/*
 * Importer contract: starts an import into a document list selection using a default policy for
 * duplicate names, and reports an identifier.
 */
package com.nordedex.core.documents;

import unnamed.DocumentImportOperation;

public interface DocumentImporter {
    DocumentImportOperation importDocuments(final DocumentListSelection documentListSelection, final DuplicateNamePolicy defaultNamePolicy);
    String getUniqueIdentifier();

    public static enum DuplicateNamePolicy {
        noAction, giveUniqueName, promptAndReplace
    }
}
