/*
 * Abstract base for a tree of repositories that caches document counts and sizes and reports
 * changes. Subclasses supply storage through createChild, fetchDocumentCount, fetchDocumentSize,
 * deleteRepositoryData, moveRepository and storeDocument. Children are found by slash-separated
 * paths, cached by name, and created only on request. Each repository keeps a local figure for its
 * own documents and a total that also covers its sub-repositories. Adjustments move up the parent
 * chain, so ancestors' totals follow. initialize must run first, because it sets the parent link
 * and the starting counts.
 */
package com.nordedex.core.repository;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public abstract class DefaultRepository implements Repository {
    
	// The common listeners for this repository
    public List               listeners          = new Vector();
    public WeakReferenceList  documentListeners  = new WeakReferenceList();
	
	/**
	 * Set only in initialize, so it stays null until then and for a root; count propagation stops
	 * at null, and rename needs it set.
	 */
	private DefaultRepository parent;
    /**
     * Maps a single path segment to its cached child, filled lazily by resolveRepository.
     * ConcurrentHashMap rejects null values, so only non-null children can be cached.
     */
    private Map               repositories       = new ConcurrentHashMap();
	
    // Cached values. totalXXX includes sub-repositories. localXXX does not.
    private int localCount = 0;
    /**
     * Example: 3 documents held here plus children whose totals are 2 and 4 give localCount 3 and
     * totalCount 9.
     */
    private int localSize  = 0;
    private int totalCount = 0;
    private int totalSize  = 0;
    
    private boolean initialized = false;
    
    /**
     * Guards the four counters. It is separate from the instance monitor taken by the synchronized
     * methods, so count updates do not wait on child resolution.
     */
    public final Object lock = new Object();
    
    public abstract DefaultRepository createChild(String name, boolean create) throws RepositoryException;
    
    public abstract int fetchDocumentCount() throws RepositoryException;
    
    public abstract int fetchDocumentSize() throws RepositoryException;
    
    public String[] getAdditionalNames() throws RepositoryException {
    	return new String[0];
    }
    
	@SuppressWarnings("unused")
	public Element getConfigElement(String urn, String el) throws RepositoryException {
		return null;
	}

    public String[] getOptionValues(String el) throws RepositoryException  {
    	return new String[0];
    }

	/**
	 * Runs once per instance. A failed fetch leaves that figure at 0 without any report. Each
	 * child's cached totals are added as they stand, so a child that has not been initialized adds
	 * 0. A failure while listing or resolving children stops the summing at that point.
	 */
	public final synchronized void initialize() {
		if (initialized) return;
		initialized = true;
		
		// Initialize counts
        parent = (DefaultRepository)getParentRepository();
    	
		try {
			localCount = fetchDocumentCount();
			totalCount = localCount;
		} catch (RepositoryException ex) {
		}

		try {
			localSize = fetchDocumentSize();
			totalSize = localSize;
		} catch (RepositoryException ex) {
		}
		
		try {
			for(String name : getChildNames()) {
				DefaultRepository repos = getExistingRepository(name);
				totalCount += repos.getDocumentCount(true);
				totalSize += repos.getDocumentSize(true);
			}
		}
		catch(RepositoryException e) {
		}
	}
    
    /**
     * The parent performs the rename, so this needs initialize to have run on a repository that
     * has a parent.
     */
    public final boolean rename(String name) throws RepositoryException {
    	return parent.applyRename(this, name);
    }
    
    public String resolveConfigValue(String option, Element el) throws RepositoryException {
    	return null;
    }

    public void setConfigValue(String option, String value) throws RepositoryException {
   	}
    
	public void storeConfigElement(String urn, String el, Element value) throws RepositoryException {
	}

    public final Collection getChildRepositories() {
        return repositories.values();
    }  
	
    public final synchronized DefaultRepository getOrCreateRepository(String name) throws RepositoryException {
        return resolveRepository(name, true);
    }
    
    public final synchronized DefaultRepository getExistingRepository(String name) throws RepositoryException {
        return resolveRepository(name, false);
    }
    
	public final Repository getChildRepository(String name) throws RepositoryException {
        return getOrCreateRepository(name);
	}
    
	public final Repository findChildRepository(String name) throws RepositoryException {
		return getExistingRepository(name);
	}
    
    /**
     * Resolves one segment at a time. For "a/b/c", the head "a" is resolved here and "b/c" is
     * passed to that child, which splits it again. A leading slash gives index 0, which is not
     * above 0, so "/a" is treated as one segment. An empty name yields null.
     */
    public final synchronized DefaultRepository resolveRepository(String name, boolean create) throws RepositoryException {
        
		if (name.length() == 0) {		
			return null;
		}

		int slashAt;
		if ((slashAt = name.indexOf('/')) > 0) {
			String head = name.substring(0, slashAt);
			String tail = name.substring(slashAt + 1);
			
			DefaultRepository part;
			if ((part = resolveRepository(head, create)) == null) return null;
				
			if (create) {
				return part.getOrCreateRepository(tail);
			}
			else {
				return part.getExistingRepository(tail);
			}
		}
	
		DefaultRepository repos;
		// A cached child is returned without asking the subclass again.
		if ((repos = (DefaultRepository)repositories.get(name)) != null) return repos;
		
		boolean created = false;
		// Existing storage is opened first with create=false. Only if that returns null and
		// creation is allowed is a new child made.
		if ((repos = createChild(name, false)) == null) {
			if (!create) return null;
			
			created = true;
			repos = createChild(name, true);
		}
		repositories.put(name, repos);
		
		// Notify change
		if (created) notifyChange(this, true);

        return repos;
    }	  
	
	/**
	 * Only the last path segment is kept, so "x/y" removes the child "y" of this repository, not
	 * of "x". The child must already be cached in repositories.
	 */
	public final synchronized void removeRepository(String name) throws RepositoryException
	{
		// strip the path prefix
		int slashAt;
		if((slashAt = name.lastIndexOf('/')) >= 0) name = name.substring(slashAt + 1);
		
		deleteRepositoryData(name);

		// Update caches
		DefaultRepository repos = (DefaultRepository)repositories.get(name);
		// These are passed with child=true, so this repository's local figures stay the same while
		// its total and each ancestor's total drop. Example: a child total of 5 takes a totalCount
		// of 12 down to 7.
		applyDocumentSize(-repos.getDocumentSize(true), true);
		applyDocumentCount(-repos.getDocumentCount(true), true);

		// Remove table entry
		repositories.remove(name);

		// Notify change
        notifyChange(this, false);
	}
    
    public abstract void deleteRepositoryData(String name) throws RepositoryException;
    
	public abstract void moveRepository(DefaultRepository child, String to) throws RepositoryException;	

	/**
	 * Returns false and changes nothing if the new name is taken. The child is not re-added under
	 * newName here; a later lookup of newName finds it again through createChild.
	 */
	private boolean applyRename(DefaultRepository child, String newName) throws RepositoryException {
		
		// Reject a name that is already taken
		Set names = repositories.keySet();
		if (names.contains(newName)) return false;
		repositories.remove(child.getName());
		moveRepository(child, newName);
		
		// Notify change
        notifyChange(this, true);
		return true;
    }	  

	public final void addListener(RepositoryListener l) {
		listeners.add(l);
	}

	public final void addDocumentListener(RepositoryDocumentListener l) {
		documentListeners.add(l);
	}

	/**
	 * Stores each document with overwrite off. The afterAddDocuments hook runs once at the end,
	 * and is skipped if any store throws, which also leaves the remaining documents unstored.
	 */
	public final void addDocuments(DocumentList dl) throws RepositoryException {
		
		// Add documents
        int count = dl.size();

        for (int i=0; i<count; i++) {
            storeDocument(dl.getDocument(i), false);
        }
        afterAddDocuments();
    }	

    public final synchronized AnnotatedDocument saveDocument(AnnotatedDocument d) throws RepositoryException {
        return storeDocument(d, true);
    }
    
    public void afterAddDocuments() throws RepositoryException {
    }
    
    /**
     * Each listener runs on a new thread, so the caller does not wait and the order of delivery is
     * not fixed. The same notice then goes to every ancestor through getParentRepository.
     */
    public final void notifyChange(Repository repository, final boolean childrenChanged) {
        for (Object listener : listeners) {
            final RepositoryListener l = (RepositoryListener)listener;
            Runnable r = new Runnable() {
               public void run() {
                   l.onRepositoryChanged(childrenChanged);
               }
            };
            new Thread(r).start();
        }
        
        Repository parent;
        if ((parent = getParentRepository()) != null) {
            ((DefaultRepository)parent).notifyChange(repository, childrenChanged);
        }
    }
	/**
	 * Subclasses call this after changing stored documents. Example: +2 on a child raises its
	 * local and total counts by 2, and its parent's total by 2.
	 */
	public final void adjustDocumentCount(int count) {
		applyDocumentCount(count, false);
	}

	private void applyDocumentCount(int count, boolean child) {
		synchronized(lock) {
			if (!child) localCount += count;
			totalCount += count;
		}
		// Called after the lock is released, so no thread holds two repositories' locks at once.
		if (parent != null) parent.applyDocumentCount(count, true);
	}

	public final void adjustDocumentSize(int size) {
		applyDocumentSize(size, false);
	}

	private void applyDocumentSize(int size, boolean child) {
		synchronized(lock) {
			if (!child) localSize += size;
			totalSize += size;
		}
		if (parent != null) parent.applyDocumentSize(size, true);
	}
	
	/**
	 * Re-reads the true count and applies only the difference. Example: a localCount of 10 and a
	 * fetch of 13 give an adjustment of +3, which also reaches the ancestors. On failure the stack
	 * trace is printed and the counts are left as they were.
	 */
	public final void refreshDocumentCount() {
		int count;
		try {
			count = fetchDocumentCount();
			adjustDocumentCount(count - localCount);
		} catch (RepositoryException ex) {
			ex.printStackTrace();
		}
	}

	public final void refreshDocumentSize() {
		int size;
		try {
			size = fetchDocumentSize();
			adjustDocumentSize(size - localSize);
		} catch (RepositoryException ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Passing true includes sub-repositories; passing false gives only this repository's own
	 * documents.
	 */
	public final int getDocumentCount(boolean total) {
		synchronized(lock) {
			return (total ? totalCount : localCount);
		}
	}

	public final int getDocumentSize(boolean total) {
		synchronized(lock) {
			return (total ? totalSize : localSize);
		}
	}

    // The default implementation doesn't support typed query fields. Should be extended as needed
    public QueryField[] getQueryFields() {
        // A single free-text field, shown as "Any field" and keyed "ALL", that supports only
        // CONTAINS.
        return new QueryField[] {new QueryField(DocumentField.createStringField("Any field", "Any field", "ALL"), new Condition[] {Condition.CONTAINS})};
    }

    public void addSimpleListener(SimpleListener listener) {
    }

    public boolean isEnabled() {
        return true;
    }

    public void refresh() {
    }

    public Repository getRemoteRepository() throws RepositoryException {
        return null;
    }

    public boolean hasDocument(URN urn) throws RepositoryException {
        return false;
    }
}
