package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Utils;

import java.io.InputStream;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Document handle that adds URN, creation date, deletion marking, referenced documents and XML
 * serialisation to AnnotatedPluginDocument. It also supports text filtering and implements the raw
 * Comparable, so compareTo takes an Object.
 */
public abstract class AnnotatedDocument extends AnnotatedPluginDocument implements TextFilterable, Comparable {

    private String repositoryID;

    /** The ID under which a local repository stores this document, or null when it is stored in none. */
    public String getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(String repositoryID) {
        this.repositoryID = repositoryID;
    }

    public abstract String getURNAsText();

    public abstract void setToUniqueURN();

    public abstract void setURN(URN value);

    public abstract Date getCreated();

	public abstract String getSummary();

    public abstract Element toElement(boolean doFullDocument);

	/**
	 * @return The name of the document
	 */
	@Override
	public abstract String getName();

    public abstract List<Field> getNoteFields();

    public abstract Icons getIcons();

    public abstract boolean isMarkedForDeletion();

    public abstract void setMarkedForDeletion(boolean markForDeletion);

    public abstract void setReferencedDocuments(Set<UrnWithRevisionNumber> referencedDocuments);

    public abstract boolean hasEverBeenInLocalRepository();

    public abstract void keepDocumentsInMemory(List<AnnotatedPluginDocument> documents);
    public abstract Object getExtendedFieldValue(String code);

    /**
     * Tells the document's listeners that a series of changes (such as deletion marks) is complete.
     */
    public abstract void fireAllDocumentChangesComplete(boolean isMajorChange);

    /**
     * If the document were loaded again from its store now, would its stored version differ from this one?
     */
    public abstract boolean hasVersionChanged();

    /**
     * @return the repository ID under which the plugin document's XML is stored apart from this document, or null.
     */
    public abstract String getOriginalDocumentRepositoryID();

    public abstract void setOriginalDocumentRepositoryID(String originalDocumentRepositoryID);

    /**
     * Narrows Object.clone to this type, so callers need no cast.
     */
    @Override
    public abstract AnnotatedDocument clone();

    /**
     * Shows a value under the given field without saving it with the document.
     */
    public abstract void setTemporaryField(Field field, Object value);

    public abstract void addDocumentListener(DocumentListener listener);

    /**
     * Copies the field values of {@code document} into this document.
     */
    public abstract void copyFieldValuesFrom(AnnotatedDocument document, boolean fireEvent);

    public static final class Utilities
    {
        public static String documentStyle = null;

        /**
         * The stylesheet is read once and cached; the method is synchronized so concurrent first calls
         * read it once. A missing resource caches an empty string and is never retried.
         */
        public synchronized static String getHTMLStylesheet()
        {
            if(documentStyle == null)
            {
                InputStream in = AnnotatedDocument.class.getClassLoader().getResourceAsStream("resources/documentStyle.css");
                documentStyle = in == null ? null : Utils.readTextStream(in);
                if(documentStyle == null)
                    documentStyle = "";
            }
            return documentStyle;
        }


        public static String getHTMLHead()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("<head>");
            builder.append("<style type=\"text/css\">");
            builder.append(getHTMLStylesheet());
            builder.append("</style>");
            builder.append("</head>");
            return builder.toString();
        }
    }
}
