/*
 * Contract for moving a document list into a target repository while reporting progress.
 */
package com.nordedex.core.repository;

import com.nordedex.core.documents.DocumentList;

import jebl.util.ProgressListener;

public interface TransferableDocumentList {

	public void transferDocuments(DocumentList docs, Repository target, ProgressListener progressListener);
}
