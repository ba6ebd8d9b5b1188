package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * Interface for all documents in Geneious.
 */
public interface PluginDocument extends XMLSerializable {

    /**
     * The date on which the document was last modified.
     */
    DocumentField MODIFIED_DATE_FIELD = DocumentField.MODIFIED_DATE_FIELD;

    /**
     * Returns the fields that should be displayed for this document when displaying in a table.
     * The returned fields here should be identical to the fields returned by {@link #getFieldValue}, meaning that if a field is
     * in this list, then {@link #getFieldValue} should give the value for that field.  If a field is not here,
     * then {@link #getFieldValue} should return null.
     * 
     * @return a List of DocumentField objects, each of which must be backed by a field in the document.
     */
    List<DocumentField> getDisplayableFields();

    /**
     * Returns the value of the requested field as defined by its code key, or null if the 
     * field does not exist in this document.
     * 
     * @param propertyName the XMLSerializable object code corresponding to the requested field value.
     * Examples include "topology", "librarySize", etc.
     * @return the field value for the give document, or null
     */
    Object getFieldValue(String propertyName);

    /**
     * A human-consumable name for the document (e.g., "Bisulfite_TreatedExampleDNA").  This
     * must not be a filename as in "Bisulfite_TreatedExampleDNA.sb", but might be derived from
     * a filename by removing extensions.  One of the major reasons for this is so that carriage
     * returns and other untypables can be put into a name.
     * @return the name for the document
     */
    String getName();

    /**
     * URN locatable resource identifier for the document.
     * @return a URN for the document
     */
    URN getURN();

    /**
     * The creation date of the document
     * @return the creation date
     */
    Date getCreationDate();

    /**
     * A short description of the document, shown beside its name.
     * @return a description of the document
     */
    String getDescription();

    /**
     * HTML representation for the document, to be rendered in document info view
     * of the Workbench.
     * @return HTML representation of this document
     */
    String toHTML();

    /**
     * A document whose referenced documents need not be loaded when it is loaded.
     */
    interface ReferencedDocumentsNotLoaded {
    }

    /**
     * A document all of whose referenced documents, however deeply nested, are loaded when it is loaded.
     */
    interface ReferencedDocumentsAlwaysLoaded {
    }

    /**
     * A document that can estimate the memory it takes once loaded.
     */
    interface SizeRequiredToLoadIntoMemoryProvider {

        /**
         * @return the approximate number of bytes the loaded document takes in memory
         */
        long getSizeRequiredToLoadIntoMemory();
    }
}
