/*
 * Callbacks for documents added to, removed from, or changed in a repository.
 */
package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;

public interface RepositoryDocumentListener {
	
	public void documentAdded(AnnotatedDocument d);
	
	public void documentRemoved(AnnotatedDocument d);
	
	public void documentsChanged();
}
