/*
 * Summary of one NCBI popset read from a search result item. The item's Gi serves as its id, name
 * and retrieval id, Title as its description and CreateDate as its creation date.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryDocument;
import com.nordedex.utilities.DateUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Summary of an NCBI popset.
 */
public class PopSetSummaryDocument extends NCBISummaryDocument {
    public PopSetSummaryDocument(){
    }

    PopSetSummaryDocument(Element item) {
        // Passes 0 as the base-class order value.
        super(item, 0);
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public String getName() {
        return getId();
    }

    public URN getURN() {
        // The popset-summary namespace keeps these URNs apart from the sequenceList URNs of full
        // PopSetDocuments.
        return new URN("popset-summary", "ncbi", getId());
    }

    @Override
    public String getId() {
        return getItemValue("Gi");
    }

    @Override
    public String getRetrievalId() {
        return getId();
    }

    @Override
    public Date getCreationDate() {
        return DateUtilities.parseDate(getItemValue("CreateDate"));
    }

    public String getDescription() {
        return getItemValue("Title");
    }

    public String getDocumentTypeName() {
        return "NCBI_popset";
    }
}
