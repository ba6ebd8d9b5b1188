/*
 * Reads a document whose summary XML is held inline in the document info rather than in a blob, so
 * no download is needed to get the summary. Blocking and non-blocking reads take the same path.
 * Document data comes later from a blob-backed element provider at the document's revision.
 * Writing is allowed only when every strongly referenced document can be mapped to a document ID.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.DataManagementApi;

import java.io.IOException;
import java.io.StringReader;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class stores a document as a summary in the document's XML data. Strongly referenced documents
 * must be stored as separate documents so that they can be loaded in another separate call.
 */
public class SummaryAsDocumentXmlStorage extends GeneiousXmlSerializableStorage {

    @Override
    UnassembledDocument<NucleusBlobFileElementProvider> getUnassembledDocumentWithoutBlocking(DocumentInfo documentInfo) throws DocumentOperationException {
        // No inline XML means this storage cannot read the document, so null is returned.
        if (!canReadNonBlocking(documentInfo)) return null;

        assert documentInfo.getXmlData() != null;

        Element summaryElement;
        try {
            summaryElement = new FastSaxBuilder().build(new StringReader(documentInfo.getXmlData())).getRootElement();
        } catch (IOException | JDOMException e) {
            // The parser's exception is replaced by a message naming the document ID.
            throw new DocumentOperationException("Failed to parse xml for: " + documentInfo.getDocumentID());
        }

        // The element provider is built only when requested, using the API passed in at that time.
        return new UnassembledDocument<>(documentInfo, summaryElement,
                dataApi2 -> new NucleusBlobFileElementProvider(dataApi2, documentInfo, documentInfo.getRevision())
        );
    }

    @Override
    UnassembledDocument<NucleusBlobFileElementProvider> getUnassembledDocumentBlocking(DataManagementApi dataApi, DocumentInfo documentDetails, DownloadConfiguration config, ProgressListener progress) throws DocumentOperationException {
        // The summary is already inline, so the given API, configuration and progress go unused.
        return getUnassembledDocumentWithoutBlocking(documentDetails);
    }


    @Override
    boolean canReadNonBlocking(DocumentInfo documentInfo) {
        return documentInfo.getXmlData() != null;
    }

    @Override
    boolean canReadBlocking(DocumentInfo documentInfo) {
        return canReadNonBlocking(documentInfo);
    }

    @Override
    boolean canWrite(AnnotatedPluginDocument document) {

        // Every strongly referenced URN must yield a document ID; with no strongly referenced
        // documents, allMatch returns true.
        return document.getStronglyReferencedDocuments().stream().allMatch(urn ->
                NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn).isPresent()
        );

    }
}
