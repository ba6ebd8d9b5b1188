/*
 * Retrieves popset contents and regroups the downloaded GenBank sequences into PopSetDocuments.
 * Summaries are indexed by name when the retriever is constructed. The retrieval task collects
 * each sequence passed to its inner callback. When a GBSet element closes, it wraps the collected
 * sequences in one popset and copies metadata from the matching summary. It then clears the list
 * and hands the popset to the outer callback.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import unnamed.RetrievalTask;
import unnamed.SequenceRetrievalTask;

public class PopSetRetriever extends DocumentRetriever {
    /**
     * Keyed by summary name, which for PopSetSummaryDocument is its Gi value; a later summary with
     * the same name replaces an earlier one.
     */
    private final Map<String, PopSetSummaryDocument> summariesByName;
    private final RetrieveCallback callback;

    PopSetRetriever(AnnotatedPluginDocument[] summaries, RetrieveCallback callback, String clientName, String clientVersion) {
        super(callback, clientName, false, clientVersion, -1);
        this.callback = callback;
        summariesByName = indexSummaries(summaries);
    }

    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] summaries) {
        Map<String, PopSetSummaryDocument> map = new HashMap<String, PopSetSummaryDocument>();
        for(AnnotatedPluginDocument summary : summaries) {
            // The cast assumes each summary holds a PopSetSummaryDocument; summaries whose
            // document is null are left out of the map.
            PopSetSummaryDocument popsetDoc = (PopSetSummaryDocument)summary.getDocumentOrNull();
            if(popsetDoc != null) {
                map.put(popsetDoc.getName(), popsetDoc);
            }
        }
        return map;
    }

    @Override
    protected RetrievalTask createRetrievalTask(RetrieveCallback callback, RetrieveQuery query) {
        // One list per task, shared by the inner callback that fills it and endElement that drains
        // it.
        final List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        return new SequenceRetrievalTask("GB", new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                // The sequence task is expected to add annotated documents only; a plain add
                // fails.
                throw new UnsupportedOperationException("Should only add AnnotatedPluginDocuments");
            }

            @Override
            protected void _add(AnnotatedPluginDocument addThis, Map<String, Object> properties) {
                sequences.add((NucleotideSequenceDocument)addThis.getDocumentOrCrash());
            }
        }){
            @Override
            public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                super.endElement(namespaceURI, localName, qName);
                // Each GBSet end yields one popset, and a GBSet with no collected sequences yields
                // nothing. super.endElement runs first so the base task finishes its own handling
                // before the list is read.
                if("GBSet".equals(localName) && !sequences.isEmpty()) {
                    PopSetDocument popset = new PopSetDocument(sequences);
                    attachSummaryMetadata(popset, sequences);
                    // Safe to clear because the PopSetDocument constructor copied the list; the
                    // next GBSet starts from empty.
                    sequences.clear();
                    PopSetRetriever.this.callback.add(popset, null);
                }
            }
        };
    }

    private void attachSummaryMetadata(PopSetDocument popset, List<NucleotideSequenceDocument> sequences) {
        // Looks up the summary by the first sequence's popset id. Example: with summaries {A} and
        // no key match, A is still used. With {A, B} and no match, the popset keeps the name taken
        // from its popset id, and its creation date becomes now.
        PopSetSummaryDocument popSet = summariesByName.get(((GenBankSequenceDocument)sequences.get(0)).getPopSetId());

        if(popSet == null && summariesByName.size() == 1) {
            popSet = summariesByName.values().iterator().next();
        }

        Date creationDate = null;
        if(popSet != null) {
            popset.setName(popSet.getName());
            popset.setDescription(popSet.getDescription());
            creationDate = popSet.getCreationDate();
        }

        // set a default creation date of the current date
        if(creationDate == null) {
            creationDate = new Date();
        }

        popset.setCreationDate(creationDate);
    }

    @Override
    protected void downloadDocuments(String url, ProgressListener status, RetrievalTask accumulator) throws IOException, JDOMException, DatabaseServiceException {
        super.downloadDocuments(url, status, accumulator);
    }

    /**
     * Popsets are handed over in endElement, so nothing is done when retrieval ends.
     */
    @Override
    @SuppressWarnings("EmptyMethod")
    protected void finishRetrieval() {
    }

}
