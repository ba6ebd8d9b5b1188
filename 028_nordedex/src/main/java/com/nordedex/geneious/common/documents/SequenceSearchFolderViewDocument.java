/*
 * Presents a set of search hits as one query-centred alignment that is rebuilt from the documents
 * listed in a folder view. The query sequence is cached as an editable copy and, while its
 * reference URN is kept, refreshed from the referenced document whenever that document's revision
 * number rises. A change listener on the folder view calls buildAlignment. That method sorts the
 * hit alignments by e-value and feeds them, with any saved per-hit annotations, to a
 * QueryCentricAlignmentBuilder. Annotation edits are stored ungapped, so they survive rebuilds and
 * XML round trips: on the cached query, in a map keyed by hit URN, or in a separate consensus
 * list.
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceSearchFolderViewDocument extends SequenceAlignmentDocument implements FolderViewDocument {

    private FolderView info;
    private URN queryReferenceUrn;
    private SequenceDocument query;
    private String name;
    /**
     * Revision of the referenced query document that the cached query was last copied from; -1
     * means no copy yet, so any non-negative revision triggers a fresh copy.
     */
    private int revisionNumberThatCachedQueryWasCopiedFrom = -1;
    private AnnotatedPluginDocument queryReferencedDocument;
    /**
     * Ungapped annotations the user set on hit rows, keyed by the hit document's URN, handed back
     * to the builder on each rebuild.
     */
    private Map<URN, List<SequenceAnnotation>> annotationsOnNonQueryDocuments = new HashMap<URN, List<SequenceAnnotation>>();
    private List<SequenceAnnotation> annotationsOnConsensus = Collections.emptyList();

    private static final String NAME_TAG = "name";
    private static final String QUERY = "query";
    private static final String ORIGINAL_QUERY = "originalQuery";
    private DefaultAlignmentDocument alignment;
    private static final String EVALUE_CODE = "evalue";

    /**
     * The query is taken only when the given document resolves to a sequence; otherwise query
     * stays null and no listener is added, so folder view changes never rebuild. Even in the
     * normal case alignment stays null until the first folder view change.
     */
    public SequenceSearchFolderViewDocument(String name, AnnotatedPluginDocument sequence, List<DocumentField> displayedFields, DocumentField sortField) {
        this.name = name;
        this.info = new FolderView(displayedFields, sortField);
        if(sequence != null) {
            PluginDocument seq = sequence.getDocumentOrNull();
            if(DocumentType.isSequence(seq)) {
                query = (SequenceDocument)seq;
                queryReferenceUrn = sequence.getURN();
                addFolderViewChangeListener();
            }
        }
    }

    /**
     * Leaves every field at its default; fromXML is what fills in info, the query and the
     * alignment.
     */
    public SequenceSearchFolderViewDocument() {
    }

    public FolderView getFolderView() {
        return info;
    }

    private void addFolderViewChangeListener() {
        this.info.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                buildAlignment();
            }
        });
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getName() {
        if(name == null) {
            return "";
        }
        return name;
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

    public synchronized int getNumberOfSequences() {
        if(alignment == null) {
            return 0;
        }
        return alignment.getNumberOfSequences();
    }

    /**
     * Row 0 is the query, so reading it first refreshes the cached query from its referenced
     * document if that document has a newer revision.
     */
    public synchronized SequenceDocument getSequence(int index) {
        if(alignment == null) {
            return null;
        }
        if(index == 0) {
            fetchQueryFromReferencedDocumentIfNecessary();
        }
        return alignment.getSequence(index);
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.addContent(new Element(NAME_TAG).setText(name));
        rootElement.addContent(XMLSerializer.classToXML("info", info));
        if(query != null) {
            rootElement.addContent(XMLSerializer.classToXML(ORIGINAL_QUERY, query));
        }
        if(queryReferenceUrn != null) {
            rootElement.addContent(queryReferenceUrn.toXML(QUERY));
        }
        // Stored as text so fromXML can tell whether the cached query is already current with the
        // referenced document.
        rootElement.addContent(new Element("revisionNumberThatCachedQueryWasCopiedFrom").setText("" + revisionNumberThatCachedQueryWasCopiedFrom));

        Element annotationOnNonQueryDocumentsElement = new Element("annotationsOnNonQueryDocuments");
        for(Map.Entry<URN, List<SequenceAnnotation>> entry : annotationsOnNonQueryDocuments.entrySet()) {
            List<SequenceAnnotation> annotations = entry.getValue();
            // Hits with a null annotation list are left out of the saved XML entirely.
            if(annotations == null) {
                continue;
            }
            Element annotationElement = DefaultSequenceDocument.sequenceAnnotationsToXML("entry", annotations);
            annotationElement.setAttribute("urn", entry.getKey().toString());
            annotationOnNonQueryDocumentsElement.addContent(annotationElement);
        }
        rootElement.addContent(DefaultSequenceDocument.sequenceAnnotationsToXML("annotationsOnConsensus", annotationsOnConsensus));
        rootElement.addContent(annotationOnNonQueryDocumentsElement);
        return rootElement;
    }

    public void fromXML(Element rootElement) throws XMLSerializationException {
        info = XMLSerializer.classFromXML(rootElement.getChild("info"), FolderView.class);
        name = rootElement.getChildText(NAME_TAG);
        // Reset first so that a missing or unparsable element leaves -1, which forces the query to
        // be recopied from the referenced document.
        revisionNumberThatCachedQueryWasCopiedFrom = -1;
        try {
            Element element = rootElement.getChild("revisionNumberThatCachedQueryWasCopiedFrom");
            if(element != null) {
                    revisionNumberThatCachedQueryWasCopiedFrom = Integer.parseInt(element.getText());
            }
        }
        catch(NumberFormatException ex) {
            ex.printStackTrace();
        }
        
        Element element = rootElement.getChild(ORIGINAL_QUERY);
        if(element != null) {
            query = XMLSerializer.classFromXML(element, SequenceDocument.class);
        }
        try {
            element = rootElement.getChild(QUERY);
            if(element != null) {
                URN urn = URN.fromXML(element);
                queryReferencedDocument = DocumentUtilities.getDocumentByURN(urn);
                // A URN that no longer resolves to a document is dropped, leaving only the cached
                // originalQuery copy.
                queryReferenceUrn  = queryReferencedDocument != null ? urn : null;
                // Runs while alignment is still null, so only the cached query is refreshed here;
                // buildAlignment below then builds row 0 from it.
                fetchQueryFromReferencedDocumentIfNecessary();
            }
        }
        catch(MalformedURNException ex) {
            throw new XMLSerializationException(ex.getMessage(), ex);
        }

        Element annotationOnNonQueryDocumentsElement = rootElement.getChild("annotationsOnNonQueryDocuments");
        if(annotationOnNonQueryDocumentsElement != null) {
            for(Element child : (List<Element>)annotationOnNonQueryDocumentsElement.getChildren()) {
                String urnString = child.getAttributeValue("urn");
                List<SequenceAnnotation> annotations = DefaultSequenceDocument.annotationsFromXML(child);
                try {
                    // An entry whose urn attribute is malformed is logged and skipped, while the
                    // remaining entries still load.
                    annotationsOnNonQueryDocuments.put(new URN(urnString), annotations);
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                }
            }
        }

        Element annotationsOnConsensusElement = rootElement.getChild("annotationsOnConsensus");
        if(annotationsOnConsensusElement != null) {
            annotationsOnConsensus = DefaultSequenceDocument.annotationsFromXML(annotationsOnConsensusElement);
        }
        // Unlike the constructor, this always registers the listener and builds the alignment
        // immediately from the restored folder view.
        addFolderViewChangeListener();
        buildAlignment();
    }

    private void fetchQueryFromReferencedDocumentIfNecessary() {
        if(queryReferencedDocument != null) {
            int revisionNumber = queryReferencedDocument.getRevisionNumber();
            // Recopies only when the referenced revision is newer than the cached one. For
            // example, cached 3 and referenced 4 recopies, while referenced 3 does nothing.
            if(revisionNumber > revisionNumberThatCachedQueryWasCopiedFrom) {
                PluginDocument seq = queryReferencedDocument.getDocumentOrNull();
                if(DocumentType.isSequence(seq)) {
                    // When the referenced residues no longer match the cached query, ignoring
                    // case, the link is cut and the cached query is kept, so the alignment is
                    // never rebuilt around a different sequence.
                    if(query != null && !((SequenceDocument)seq).getCharSequence().equalsIgnoreCase(query.getCharSequence())) {
                        queryReferenceUrn = null;
                    }
                    else {
                        query = SequenceUtilities.createSequenceCopyEditable((SequenceDocument)seq);
                        revisionNumberThatCachedQueryWasCopiedFrom = revisionNumber;
                        if(alignment != null) {
                            List<SequenceAnnotation> annotations = query.getSequenceAnnotations();
                            // The new annotations use ungapped coordinates, so they are shifted to
                            // the gapped row 0 before being placed on the alignment.
                            List<SequenceAnnotation> adjusted = SequenceExtractionUtilities.adjustAnnotationsForGaps(
                                    alignment.getSequence(0).getCharSequence(), annotations);
                            alignment.setAnnotations(0, adjusted, false);
                        }
                    }
                    
                }
                else {
                    // A referenced document that is not a sequence, or cannot be loaded, loses
                    // both its URN and document reference.
                    queryReferenceUrn = null;
                    queryReferencedDocument = null;
                }
            }
        }
    }

    private synchronized void buildAlignment() {
        // The check uses sequence counts only; with no URNs and no alignment, nothing is built.
        if(alignmentNeedsRebuilding(getFolderView().getDocumentUrns().size())) {
            QueryCentricAlignmentBuilder builder = new QueryCentricAlignmentBuilder(query);
            try {
                addDocumentsForUrns(builder);
                alignment = builder.buildAlignment();
            } catch (DocumentOperationException e) {
                // A failed build leaves no alignment, so getNumberOfSequences reports 0 and
                // getSequence returns null.
                alignment = null;
            }
        }
    }

    /**
     * Orders hits by ascending EValue and breaks ties by name. Documents without an EValue sort
     * after all that have one, and two such documents compare by name alone.
     */
    private Comparator<AnnotatedPluginDocument> searchHitComparator = new Comparator<AnnotatedPluginDocument>() {
        public int compare(AnnotatedPluginDocument a1, AnnotatedPluginDocument a2) {
            Object field1 = a1.getFieldValue(EVALUE_CODE);
            Object field2 = a2.getFieldValue(EVALUE_CODE);
            if(!(field1 instanceof EValue) && !(field2 instanceof EValue)) {
                return a1.getName().compareTo(a2.getName());
            }
            if(!(field1 instanceof EValue)) {
                return 1;
            }
            if(!(field2 instanceof EValue)) {
                return -1;
            }
            int comparisonResult = ((EValue)field1).compareTo((EValue)field2);
            return comparisonResult == 0 ? a1.getName().compareTo(a2.getName()) : comparisonResult;
        }
    };

    /**
     * Hit documents in the order they were passed to the builder; row i of the alignment is
     * matched to sortedHits[i - 1].
     */
    List<AnnotatedPluginDocument> sortedHits;

    private void addDocumentsForUrns(QueryCentricAlignmentBuilder builder) throws DocumentOperationException {
        sortedHits = new ArrayList<AnnotatedPluginDocument>();
        for(URN urn : getFolderView().getDocumentUrns()) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            // Only URNs that resolve to alignment documents become hits; missing or other
            // documents are silently left out.
            if(doc != null && DocumentType.isAlignment(doc.getDocument())) {
                sortedHits.add(doc);
            }
        }
        Collections.sort(sortedHits, searchHitComparator);
        for(AnnotatedPluginDocument doc : sortedHits) {
            PluginDocument pluginDocument = doc.getDocument();
            if(DocumentType.isAlignment(pluginDocument)) {
                builder.addSearchHit((SequenceAlignmentDocument)pluginDocument, annotationsOnNonQueryDocuments.get(doc.getURN()));
            }
        }
    }

    // the built alignment holds the query plus one sequence per hit
    private boolean alignmentNeedsRebuilding(int size) {
        // For example, with 3 folder URNs an alignment of 4 sequences is kept, while 5 sequences,
        // or no alignment at all, triggers a rebuild.
        return alignment == null && size > 0 || alignment != null && alignment.getNumberOfSequences() != size + 1;
    }

    public synchronized AnnotatedPluginDocument getReferencedDocument(int index) {
        // Row 0 resolves through the stored URN, and yields null once the query has been detached
        // from its document.
        if(index == 0) {
            if(queryReferenceUrn != null) {
                return DocumentUtilities.getDocumentByURN(queryReferenceUrn);
            }
            return null;
        }
        return sortedHits.get(index - 1);
    }

    public int getContigReferenceSequenceIndex() {
        // Row 0, the query, is the reference whenever any sequence exists; an empty or missing
        // alignment gives -1.
        return getNumberOfSequences() > 0 ? 0 : -1;    
    }

    @Override
    public boolean isQueryCentricAlignment() {
        return true;
    }

    public boolean canSetAnnotations() {
        return true;
    }

    /**
     * Index -1 means the consensus. Any other index updates the gapped row first and then derives
     * ungapped annotations from that row's residues for permanent storage.
     */
    public void setAnnotations(int sequenceIndex, List<SequenceAnnotation> annotations, boolean isUserEdit) {
        if(sequenceIndex == -1) {
            setAnnotationsOnConsensus(annotations);
            return;
        }
        alignment.setAnnotations(sequenceIndex, annotations, isUserEdit);
        List<SequenceAnnotation> adjustedForGaps = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(getSequence(sequenceIndex).getCharSequence(), annotations);
        if(sequenceIndex == 0) {
            // Annotations set by the program, rather than by the user, detach the query from its
            // document so a later refresh cannot overwrite them.
            if(!isUserEdit) {
                queryReferenceUrn = null;
            }
            if(!(query instanceof SequenceDocumentWithEditableAnnotations)) {
                // Annotations can only be stored on a copy whose annotations are editable, so a
                // plain query is replaced by such a copy.
                query = SequenceUtilities.createSequenceCopyEditable(query);
            }
            ((SequenceDocumentWithEditableAnnotations)query).setAnnotations(adjustedForGaps);
            // User edits on a still-linked query are also written back to the referenced document.
            if(isUserEdit && queryReferenceUrn != null) {
                updateQueryReferencedDocument(adjustedForGaps);
            }
        }
        else {
            AnnotatedPluginDocument target = sortedHits.get(sequenceIndex - 1);
            // Stored under the hit's URN so addDocumentsForUrns passes them to the builder again
            // on the next rebuild.
            annotationsOnNonQueryDocuments.put(target.getURN(), adjustedForGaps);
        }
    }

    /**
     * Writes the annotations into the referenced document and saves it. Recording the saved
     * revision stops the next refresh from recopying what was just written. If the document is
     * gone or not editable, the link is cut instead.
     */
    private boolean updateQueryReferencedDocument(List<SequenceAnnotation> annotations) {
        AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(queryReferenceUrn);
        if(referencedDocument != null) {
            PluginDocument pluginDocument = referencedDocument.getDocumentOrNull();
            if(DocumentType.isSequence(pluginDocument) && (pluginDocument instanceof SequenceDocumentWithEditableAnnotations)) {
                ((SequenceDocumentWithEditableAnnotations)pluginDocument).setAnnotations(annotations);
                referencedDocument.saveDocument();
                revisionNumberThatCachedQueryWasCopiedFrom = referencedDocument.getRevisionNumber();
                return true;
            }
        }
        queryReferenceUrn = null;
        return false;
    }

    /**
     * The list is kept as given and saved by toXML; it is not put on any alignment row.
     */
    public void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        annotationsOnConsensus = annotations;
    }

    @Override
    public List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return annotationsOnConsensus;
    }

    @Override
    public boolean canSetAnnotationsOnConsensus() {
        return true;
    }
}
