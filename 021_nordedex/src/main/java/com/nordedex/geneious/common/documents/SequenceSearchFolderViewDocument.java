/*
 * Shows the pairwise search hits listed in a folder view as one alignment against a query
 * sequence, built by QueryCentricAlignmentBuilder. The query and its reference URN come from the
 * constructor or from fromXML, and both paths register a change listener on the FolderView that
 * calls buildAlignment. buildAlignment resolves each hit URN, sorts the hits by e-value and then
 * by name, feeds them to the builder and caches the result in alignment. The sequence accessors
 * delegate to that cached alignment. The sorted hit list is kept so that reference number n maps
 * to the nth hit, with 0 used for the query.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Folder view document that shows the search hits of a folder as a query-centric alignment against the query.
 * <p/>
 * The alignment is rebuilt whenever the folder view changes.
 */
public class SequenceSearchFolderViewDocument extends SequenceAlignmentDocument implements FolderViewDocument {

    /**
     * Holds the hit URNs and field settings. fromXML replaces it outright, so the change listener
     * must be added after that replacement.
     */
    private FolderView info;

    /**
     * Set by the constructor, or on restore only when the looked-up document's residues equal the
     * saved query. getReferencedDocument(0) resolves through it.
     */
    private URN queryReferenceUrn;
    private SequenceDocument query;
    private String name;
    private static final String NAME_TAG = "name";
    private static final String QUERY = "query";
    private static final String ORIGINAL_QUERY = "originalQuery";
    

    /**
     * The query is taken only when resultsDoc holds a SequenceDocument. Otherwise query stays null
     * and no listener is registered. No alignment is built here; the first one appears on the
     * first folder view change.
     */
    public SequenceSearchFolderViewDocument(String name, final AnnotatedPluginDocument resultsDoc, List<DocumentField> singleValueFields, DocumentField linkDocumentField) {
        this.name = name;
        info = new FolderView(singleValueFields, linkDocumentField);
        if(resultsDoc != null) {
            PluginDocument pluginDocument = resultsDoc.getDocumentOrNull();
            if(pluginDocument instanceof SequenceDocument) {
                query = (SequenceDocument)pluginDocument;
                queryReferenceUrn = resultsDoc.getURN();
                addFolderViewChangeListener();
            }
        }
        

    }

    /**
     * Leaves every field unset for fromXML to fill.
     */
    public SequenceSearchFolderViewDocument() {
    }


    public FolderView getFolderView() {
        return info;
    }

    /**
     * Each call adds one more listener, so it runs once per FolderView instance: in the
     * constructor, or in fromXML after info has been replaced.
     */
    private void addFolderViewChangeListener() {
        info.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                buildAlignment();
            }
        });
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }


    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Synchronized with buildAlignment, so the count is read either before or after a rebuild
     * replaces alignment. It is zero while nothing has been built.
     */
    public synchronized int getNumberOfSequences() {
        if(alignment == null) {
            return 0;
        } else {
            return alignment.getNumberOfSequences();
        }
    }

    public synchronized SequenceDocument getSequence(int i) {
        if(alignment == null) {
            return null;
        } else {
            return alignment.getSequence(i);
        }
    }

    public String toHTML() {
        return null;
    }

    /**
     * Writes the name, the serialized FolderView, the full query under originalQuery when present,
     * and the query URN under query. fromXML reads back these same element names.
     */
    public Element toXML() {
        Element myRoot = new Element("XMLSerialisableRootElement");
        myRoot.addContent(new Element(NAME_TAG).setText(name));
        myRoot.addContent(XMLSerializer.classToXML("info", info));
        if(query != null) {
            myRoot.addContent(XMLSerializer.classToXML(ORIGINAL_QUERY, query));
        }
        if(queryReferenceUrn != null) {
            myRoot.addContent(queryReferenceUrn.toXML(QUERY));
        }
        return myRoot;
    }

    List<AnnotatedPluginDocument> refDocs = new ArrayList<AnnotatedPluginDocument>();

    /**
     * Restore order matters. The FolderView and saved query are read first, then the URN lookup
     * may swap in the live query document. The listener and the first buildAlignment come last,
     * once info and query are set.
     */
    public void fromXML(Element rootElement) throws XMLSerializationException {
        info = (FolderView)XMLSerializer.classFromXML(rootElement.getChild("info"), FolderView.class);
        name = rootElement.getChildText(NAME_TAG);
        Element queryElement = rootElement.getChild(ORIGINAL_QUERY);
        if(queryElement != null) {
            query = (SequenceDocument)XMLSerializer.classFromXML(queryElement, SequenceDocument.class);
        }
        try {
            Element queryUrnElement = rootElement.getChild(QUERY);
            if(queryUrnElement != null) {
                URN readURN = URN.fromXML(queryUrnElement);
                AnnotatedPluginDocument readDoc = DocumentUtilities.getDocumentByURN(readURN);
                if(readDoc != null) {
                    PluginDocument pluginDoc = readDoc.getDocumentOrNull();
                    if(pluginDoc instanceof SequenceDocument) {
                    	// With no saved query, the looked-up document is used but
                    	// queryReferenceUrn stays unset. With both present, the live document and
                    	// its URN are taken only when the residues match ignoring case.
                    	if(query == null) {
                            query = (SequenceDocument)pluginDoc;
                    	} else if(((SequenceDocument)pluginDoc).getCharSequence().equalsIgnoreCase(query.getCharSequence())) {
	                        queryReferenceUrn = readURN;
    	            		query = (SequenceDocument)pluginDoc;                    		
                    	} 
                    }
                }
            }
        } catch(MalformedURNException e) {
            throw new XMLSerializationException(e.getMessage(), e);
        }
        // Adds one entry per URN, which is null where the lookup finds nothing.
        for(URN u : (List<URN>) (List) info.getDocumentUrns()) {
            refDocs.add(DocumentUtilities.getDocumentByURN(u));
        }
        addFolderViewChangeListener();
        buildAlignment();
    }

    private SequenceAlignmentDocument alignment;

    /**
     * Rebuilds only when the hit count no longer fits the cached alignment. A
     * DocumentOperationException while loading hits clears the alignment. The builder also returns
     * null when no hit fits the query, which leaves alignment null.
     */
    private synchronized void buildAlignment() {
        if(alignmentNeedsRebuilding(getFolderView().getDocumentUrns().size())) {
            QueryCentricAlignmentBuilder builder = new QueryCentricAlignmentBuilder(query);
            try {
                addDocumentsForUrns(builder);
                alignment = builder.buildAlignment();
            } catch (DocumentOperationException e) {
                //todo: not sure what to do here!
                alignment = null;
            }
        }
    }

    /**
     * Sorts hits by evalue first (hits without an evalue go last), then by name.
     */
    private Comparator<AnnotatedPluginDocument> searchHitComparator = new Comparator<AnnotatedPluginDocument>() {
        // Hits with an EValue sort before hits without one, and a name comparison breaks ties. For
        // example, a hit with an e-value against one without returns -1, so the first hit comes
        // first.
        public int compare(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
            Object eValueObj1 = doc1.getFieldValue(EVALUE_CODE);
            Object eValueObj2 = doc2.getFieldValue(EVALUE_CODE);
            if(!(eValueObj1 instanceof EValue) && !(eValueObj2 instanceof EValue)) {
                return doc1.getName().compareTo(doc2.getName());
            } else if(!(eValueObj1 instanceof EValue)) {
                return 1; //doc2 is better.. all else being equal
            } else if(!(eValueObj2 instanceof EValue)) {
                return -1; //doc1 is better.. all else being equal
            } else {
                EValue eValue1 = (EValue)eValueObj1;
                EValue eValue2 = (EValue)eValueObj2;
                int result = eValue1.compareTo(eValue2);
                if(result == 0) {
                    result = doc1.getName().compareTo(doc2.getName());
                }
                return result;
            }
        }
    };
    private static final String EVALUE_CODE = "evalue";
    List<AnnotatedPluginDocument> sortedHits;

    private void addDocumentsForUrns(QueryCentricAlignmentBuilder builder) throws DocumentOperationException {
        //collect the alignment hits and sort them
        sortedHits = new ArrayList<AnnotatedPluginDocument>();
        // Only URNs that resolve to a SequenceAlignmentDocument are kept, so sortedHits can be
        // shorter than the URN list.
        for(URN urn : (List<URN>) (List) getFolderView().getDocumentUrns()) {
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
            if(apd != null && apd.getDocument() instanceof SequenceAlignmentDocument) {
                sortedHits.add(apd);
            }
        }
        Collections.sort(sortedHits, searchHitComparator);
        for(AnnotatedPluginDocument document : sortedHits) {
            PluginDocument pDoc = document.getDocument();
            if(pDoc instanceof SequenceAlignmentDocument) {
                builder.addSearchHit((SequenceAlignmentDocument)pDoc);
            }
        }
    }

    /**
     * Expects one row per URN plus the query row. For example, 3 URNs need 4 sequences, and any
     * other count triggers a rebuild.
     */
    private boolean alignmentNeedsRebuilding(int numDocs) {
        return (alignment == null && numDocs > 0) || (alignment != null && alignment.getNumberOfSequences() != numDocs + 1);
    }

    /**
     * Index 0 is the query, resolved through its URN, or null without one. Index n returns the nth
     * hit in sorted order, so sortedHits must already have been filled by a rebuild.
     */
    public synchronized AnnotatedPluginDocument getReferencedDocument(int referenceNumber) {
        if(referenceNumber == 0) {
            if(queryReferenceUrn != null) {
                return DocumentUtilities.getDocumentByURN(queryReferenceUrn);
            }
            return null;
        }

        return sortedHits.get(referenceNumber - 1);
    }

    /**
     * Row 0 of the built alignment is the query.
     */
    @Override
    public int getContigReferenceSequenceIndex() {
        return 0;
    }

    @Override
    public boolean isQueryCentricAlignment() {
        return true;
    }
}
