package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * A named node in a tree of document stores that holds its own documents and child repositories.
 */
public interface Repository {

	public String[] getChildNames() throws RepositoryException;

	/**
	 * In DefaultRepository this returns only an existing child, or null. getChildRepository
	 * creates the child when it is missing.
	 */
	public Repository findChildRepository(String name) throws RepositoryException;
	public Repository getChildRepository(String name) throws RepositoryException;

	public String getTypeName();
	public String getName();
	
	public Repository getParentRepository();

	/**
	 * Adds a documentList to the repository.
	 * 
	 * @param documentList the documents to add to the repository
	 * 
	 * @throws RepositoryException if there is a problem adding the documents
	 */
	public void addDocuments(DocumentList documentList) throws RepositoryException;

    public void clearDocuments() throws RepositoryException;

	/**
	 * In DefaultRepository this is storeDocument with overwrite set to true, while addDocuments
	 * stores with overwrite set to false.
	 */
	public AnnotatedDocument saveDocument(AnnotatedDocument document) throws RepositoryException;	
	
	public AnnotatedDocument storeDocument(AnnotatedDocument document, boolean overwrite) throws RepositoryException;	
	
	public boolean removeDocument(AnnotatedDocument document) throws RepositoryException;	
	
    /**
     *
     * @param urn the urn of the document to retrieve
     * @return null if the document is not found. If you need to determine whether a document is in a repository without retrieving
     * the whole object, call <code>hasDocument(URN)</code>
     * @throws RepositoryException if the document can not be retrieved for some other reason.
     * @see #hasDocument(URN)  
     */
	public AnnotatedDocument getDocument(URN urn) throws RepositoryException;

	public LiveDocumentList getDocumentList();
	
	public LiveDocumentList searchDocuments(Query query);

	public void afterAddDocuments() throws RepositoryException;

    /**
     * In DefaultRepository, name may be a path and only its last segment is used.
     */
    public void removeRepository(String name) throws RepositoryException;

    /**
     * In DefaultRepository this returns false when a sibling already has the name.
     */
    public boolean rename(String name) throws RepositoryException;

	public void addListener(RepositoryListener l);
	
	public String getDisplayName(Element el) throws RepositoryException;
	
    public void setConfigValue(String option, String value) throws RepositoryException;
    
	public Element getConfigElement(String urn, String subKey) throws RepositoryException;

    public String[] getOptionValues(String el) throws RepositoryException; 	

    public String resolveConfigValue(String option, Element el) throws RepositoryException;
    
    public void storeConfigElement(String urn, String option, Element value) throws RepositoryException;

    // fields offered for searching this repository
    public QueryField[] getQueryFields();

    public void addSimpleListener(SimpleListener listener);

    public Element findElement(String urn);
    
	/**
	 * If total is true, the result includes sub-repositories. If false, it covers only this
	 * repository's own documents.
	 */
	public int getDocumentCount(boolean total);
	public int getDocumentSize(boolean total);    
    public String[] getAdditionalNames() throws RepositoryException;
    public boolean isEnabled();
    public void refresh();
    public Repository getRemoteRepository() throws RepositoryException;
    public boolean hasDocument(URN urn) throws RepositoryException;   // Looks for the URN in the Repo. Returns false if URN doesn't exist in Repo
}
