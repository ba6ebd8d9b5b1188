package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;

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
}
