package com.nordedex.core.documents;

import unnamed.DocumentImportResult;

/**
 * Defines a component of the application that can import documents from other forms of selection.
 */
public interface DocumentImporter {
    
    /**
     * Specifies the behaviour for dealing with documents which have the same name as
     * a document that already exists in the database. 
     */
    enum DuplicateNamePolicy {
        /**
         * Do nothing. You might end up with two documents with the same name and you will not be informed. 
         */
        noAction,
        /**
         * Give the documents that you add a unique name. For example, by appending a number.
         */
        giveUniqueName,
        /**
         * Prompt the user asking whether they want the existing document to be replaced, or a new one created.
         */
        promptAndReplace
    }

    /**
     * The policy decides how name clashes with documents already in the database are handled.
     */
    public abstract DocumentImportResult importDocuments(DocumentListSelection selection, DuplicateNamePolicy policy);

    public abstract String getUniqueIdentifier();
    
    
}
