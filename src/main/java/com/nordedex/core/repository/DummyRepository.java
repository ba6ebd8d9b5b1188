/*
 * Placeholder repository with no children or documents, zero counts, no parent and null lookups.
 * Every mutating operation does nothing. Asking it for any child returns one shared inner
 * instance.
 */
package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import org.jdom.Element;

public class DummyRepository extends DefaultRepository {

	/**
	 * Only the outer instance sets this; the inner one made in the constructor keeps it null.
	 */
	private DummyRepository delegate;

	public DummyRepository(DummyRepository repos) {
		super();
		// The inner instance receives a non-null argument, so it builds no delegate of its own and
		// the chain stops after one level.
		if (repos == null) delegate = new DummyRepository(this);
	}

	public final String[] getChildNames() throws RepositoryException {
		return new String[0];
	}
	
	public final String getTypeName() {
		return "dummy";
	}

	public final String getName() {
		return "dummy";
	}

	public final Repository getParentRepository() {
		return null;
	}

	public final AnnotatedDocument getDocument(URN id) throws RepositoryException {
		return null;
	}

	public final LiveDocumentList getDocumentList() {
		return null;
	}

	public final LiveDocumentList searchDocuments(Query query) {
		return null;
	}
	
	@Override
	public final DefaultRepository createChild(String name, boolean create) throws RepositoryException {
		return delegate;
	}

	public final AnnotatedDocument storeDocument(AnnotatedDocument document, boolean overwrite) throws RepositoryException {
		return null;
	}
	
	public final boolean removeDocument(AnnotatedDocument d) throws RepositoryException {
		return false;
	}

	public final void clearDocuments() throws RepositoryException {
	}

	@Override
	public final void deleteRepositoryData(String name) throws RepositoryException {
	}
	
	@Override
	public final void moveRepository(DefaultRepository child, String newName) throws RepositoryException {
	}

	@Override
	public final int fetchDocumentCount() throws RepositoryException {
		return 0;
	}
	
    @Override
    public final int fetchDocumentSize() throws RepositoryException {
    	return 0;
    }
    
	public final Element findElement(String urn) {
		return null;
	}
	
	public final String getDisplayName(Element el) throws RepositoryException {
		return null;
	}
}
