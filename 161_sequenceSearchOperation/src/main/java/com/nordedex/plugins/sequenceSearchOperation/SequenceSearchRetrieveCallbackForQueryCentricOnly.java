/*
 * Search callback that merges hit alignments into one accumulating alignment instead of keeping
 * each hit as its own document, while any other hit document is copied straight into a_2. The
 * pending alignment is flushed through the parent's _add when setFolderViewDocument is called, and
 * when a(true) is called while one is pending; a resumed run therefore keeps its partial
 * alignment. toXML renames the parent's element, which is how SequenceSearchManager.resumeSearches
 * knows to rebuild this class on restart.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SequenceSearchRetrieveCallbackForQueryCentricOnly extends NonFolderCreatingSequenceSearchRetrieveCallback {
    static final String ELEMENT_NAME = "SequenceSearchRetrieveCallbackForQueryCentricOnly";

    /**
     * Null until the first accepted hit and again after each setFolderViewDocument.
     */
    protected com.nordedex.geneious.common.documents.d queryCentricAlignment = null;

    public SequenceSearchRetrieveCallbackForQueryCentricOnly(WritableDatabaseService hiddenFolder, List<String> ids, SequenceSelectionWithDocuments selection, DatabaseService searchService, SequenceSearchManager searchManager) throws DocumentOperationException {
        super(hiddenFolder, ids, selection, searchService, searchManager);
    }

    public SequenceSearchRetrieveCallbackForQueryCentricOnly(Element xml) throws XMLSerializationException, DocumentOperationException {
        super(xml);
    }

    public SequenceSearchRetrieveCallbackForQueryCentricOnly(Element xml, SequenceSearchManager manager, c op) throws XMLSerializationException, DocumentOperationException {
        super(xml, manager, op);
    }

    @Override
    protected synchronized  void _add(PluginDocument doc, Map<String, Object> meta) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(doc), meta);
    }

    @Override
    protected synchronized  void _add(AnnotatedPluginDocument doc, Map<String, Object> meta) {

        // Hits arriving once a_7.get() or b.get() returns true are dropped without touching the
        // alignment or a_2.
        if(a_7.get() || b.get()) return;
        if(queryCentricAlignment == null) {
            // Seeded from the selection's sequence at index a_4() - 1, e.g. an a_4() of 1 picks
            // the first sequence.
            queryCentricAlignment = new com.nordedex.geneious.common.documents.d((SequenceDocument) a_12.getSequences().get(a_4() - 1));
        }
        if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
            // Every hit alignment gets a Search Hit annotation on the interval 0 to 0 carrying, as
            // text qualifiers, each displayable field that has a value, so the hit's field values
            // stay with it inside the merged alignment.
            SequenceAnnotation hitAnnotation = new SequenceAnnotation("Search Hit", "Search Hit",
                    new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(0, 0) });
            for(DocumentField field : doc.getDisplayableFields()) {
                if(doc.getFieldValue(field) != null) {
                    hitAnnotation.addQualifier(new SequenceAnnotationQualifier(field.getName(), doc.getFieldValue(field) + ""));
                }
            }
            annotations.add(hitAnnotation);
            queryCentricAlignment.a((SequenceAlignmentDocument) doc.getDocumentOrNull(), null, annotations);
        } else {
            try {
                a_2.addDocumentCopy(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                // A failed copy is only printed; the document is lost and later hits are still
                // handled.
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument documentOrFolderLike) {
        // Flushes before the parent call so the alignment built so far is stored and not
        // discarded.
        if(queryCentricAlignment != null) {
            flushAlignment();
        }
        super.setFolderViewDocument(null); //never send a query-centric-only folder view document
        // Cleared so the next hit starts a new alignment seeded from the query again.
        queryCentricAlignment = null;
    }

    @Override
    public void a(boolean resumed) {
        // A non-resumed call, or one with no pending alignment, passes straight to the parent.
        if(resumed && queryCentricAlignment != null) {
            flushAlignment();
        }
        super.a(resumed);
    }

    private void flushAlignment() {
        if(queryCentricAlignment != null) {
            DefaultAlignmentDocument alignment = queryCentricAlignment.a();
            if(alignment != null){
                AnnotatedPluginDocument alignmentDocument = DocumentUtilities.createAnnotatedPluginDocument(alignment);
                // One sequence, the first, is left out of the hit count and lends its name to the
                // document, e.g. 5 sequences give 'of 4 hits'.
                alignmentDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Query-centric alignment of " + (alignment.getNumberOfSequences() - 1) + " hits");
                alignmentDocument.setName(alignment.getSequence(0).getName());
                // Calling the parent's _add skips this class's override, which would otherwise
                // treat the merged alignment as one more hit and fold it back into
                // queryCentricAlignment.
                super._add(alignmentDocument, new HashMap<String, Object>());
            }
        }
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        // Only the tag changes; the parent's content is kept, and resumeSearches matches on this
        // name.
        e.setName(ELEMENT_NAME);
        return e;
    }
}
