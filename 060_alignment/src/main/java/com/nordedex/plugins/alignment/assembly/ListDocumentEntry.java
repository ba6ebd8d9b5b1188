/*
 * Represents several sequences from one sequence list as a single entry holding that list's URN
 * and the indices of the chosen sequences. createListEntry builds it from document-backed entries,
 * and createEntriesFromList expands it back into one document-backed entry per index. toXML and
 * the Element constructor store and restore the indices as a comma-separated child.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An entry in the AssemblyList that represents many sequences from the same SequenceListDocument.
 */
public class ListDocumentEntry extends LightweightDocumentEntry{
    /**
     * Positions within the source list, kept in the order the entries were given; duplicates are
     * kept.
     */
    private List<Integer> indicesInList = new ArrayList<Integer>();

    private static final String INDICES_KEY = "indices";
    static final String LIST_KEY = "list";

    private ListDocumentEntry() {
    }

    /**
     * Takes the URN and contig flag from the first entry and requires every later entry to share
     * that URN, throwing IllegalArgumentException otherwise. The name is not set, and an empty
     * input gives an entry with a null URN and no indices.
     */
    static ListDocumentEntry createListEntry(List<DocumentBackedDocumentEntry> list) {
        ListDocumentEntry entry = new ListDocumentEntry();
        for (DocumentBackedDocumentEntry documentEntry : list) {
            if(entry.getUrn() == null) {
                entry.urn = documentEntry.getUrn();
                entry.isContig = documentEntry.isContig();
            }else if(!entry.getUrn().equals(documentEntry.getUrn())) {
                throw new IllegalArgumentException("ListDocumentEntry can only be created from document entries that have the same source document");
            }
            entry.indicesInList.add(documentEntry.getIndexInDocument());
        }
        return entry;
    }



    int getSizeOfList() {
        return indicesInList.size();
    }

    static List<DocumentEntry> createEntriesFromList(ListDocumentEntry listEntry) throws DocumentOperationException {
        List<DocumentEntry> docs = new ArrayList<DocumentEntry>();
        URN urn = listEntry.getUrn();
        // If the URN resolves to no document, the result is an empty list rather than an error.
        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
        if(doc != null) {
            for(Integer index : listEntry.indicesInList) {
                docs.add(new DocumentBackedDocumentEntry(doc, index));
            }
        }
        return docs;
    }

    @Override
    Element toXML() {
        Element xml = super.toXML();
        // The superclass element is renamed to LIST_KEY and the indices are added as one child;
        // for example, indices 3, 7 and 12 are written as "3,7,12".
        xml.setName(LIST_KEY);
        xml.addContent(new Element(INDICES_KEY).setText(StringUtilities.join(",", indicesInList)));
        return xml;
    }

    ListDocumentEntry(Element element) throws XMLSerializationException {
        super(element);
            // Reverses toXML. A missing indices child leaves the list empty, and a non-numeric
            // part makes Integer.parseInt throw NumberFormatException.
            String indices = element.getChildText(INDICES_KEY);
            if(indices != null ) {
                String[] indicesArray = indices.split(",");
                for (String indexString : indicesArray) {
                    indicesInList.add(Integer.parseInt(indexString));
                }
            }
    }
}
