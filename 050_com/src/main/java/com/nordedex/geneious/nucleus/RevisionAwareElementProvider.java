package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.documents.ElementProvider;

/**
 * An ElementProvider that also keeps track of the revision of its elements.
 *
 * @see com.nordedex.geneious.publicapi.documents.ElementProvider
 */
public interface RevisionAwareElementProvider extends ElementProvider {
    /**
     * Revision of the elements this provider supplies.
     */
    long getRevision();

    void setRevision(long revision);
}
