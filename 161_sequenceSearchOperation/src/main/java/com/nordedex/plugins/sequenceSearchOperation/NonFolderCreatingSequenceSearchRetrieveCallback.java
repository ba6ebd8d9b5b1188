package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * This class handles putting documents returned by search results into the local database. It differs from
 * {@link SequenceSearchRetrieveCallback} in that it does not create folders for query-centric views. This is used
 * when only a single hit is requested or when hits and no hits are binned separately.
 */
public class NonFolderCreatingSequenceSearchRetrieveCallback extends SequenceSearchRetrieveCallback {

    /**
     * toXML renames the root element to this, so the saved form of this callback differs from the
     * superclass's.
     */
    static final String SINGLE_HITS_ELEMENT_NAME = "SequenceSearchRetrieveCallbackForSingleHits";

    public NonFolderCreatingSequenceSearchRetrieveCallback(WritableDatabaseService folder, List<String> queryNames, SequenceSelectionWithDocuments queries, DatabaseService blastedAgainst, b resumptionIdentifier) throws DocumentOperationException {
        super(folder, queryNames, queries, blastedAgainst, resumptionIdentifier);
    }

    public NonFolderCreatingSequenceSearchRetrieveCallback(Element root) throws XMLSerializationException, DocumentOperationException {
        super(root);
    }

    public NonFolderCreatingSequenceSearchRetrieveCallback(Element root, b resumptionIdentifier, c lookup) throws XMLSerializationException, DocumentOperationException {
        super(root, resumptionIdentifier, lookup);
    }

    // In this case documents are created under the root of the folder.
    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> progressOptions) {
        // When either flag is set the document is dropped: nothing is saved and no URN is
        // recorded.
        if(a_7.get() || b.get()) {
            return;
        }
        a(document);
        try {
            // The copy goes straight into the result folder's root rather than a per-query
            // subfolder. The URN recorded is the copy's, not the incoming document's.
            AnnotatedPluginDocument copy = a_2.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, progressOptions);
            b_4.add(copy.getURN());
        } catch (DatabaseServiceException e) {
            // Database failures are rethrown unchecked. The search thread in
            // SequenceSearchOperation catches CallbackException and passes it to
            // handleSearchFailure.
            throw new CallbackException("Failed to save search result document", e);
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> propertyFields, DocumentField primaryField) {
        // Property fields are ignored. Each call counts as one query's folder view, so this shares
        // the once-per-query limit with setFolderViewDocument.
        setFolderViewDocument(null);  // Handled the same way as a folder view document
    }

    @Override
    public void setFolderViewDocument(AnnotatedPluginDocument document) {
        if(b.get() || isCanceled()) {
            return;
        }
        // Only one call per query is allowed: once the count from a_4() reaches the number of
        // query names, any further call throws.
        if(a_4() >= a_11.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + a_11.size());
        }

        h();
    }

    @Override
    protected boolean a_3() {
        // Results sit at the root, so an empty result is tested by the root's own document count.
        return a_2.getDocumentCount(true) == 0;  // Files are created at the root
    }

    @Override
    protected boolean b_2() {
        return false;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.setName(SINGLE_HITS_ELEMENT_NAME);
        return root;
    }
}
