/*
 * Reads documents whose summary XML is stored as an ANNOTATED_DOCUMENT_ELEMENT blob and whose data
 * is supplied later by a blob-backed element provider. Reading is blocking only. The summary part
 * is downloaded at the document's revision and parsed into the summary element. The element
 * provider is constructed lazily for that same revision. canWrite is always false, so this storage
 * never writes.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiResponse;
import com.nordedex.nucleus.rest.model.DocumentPart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Reads document summaries stored as a blob. Document data is stored in Geneious format.
 * This storage is read-only.
 */
@Deprecated(forRemoval = true)
public class SummaryAsBlobStorage extends GeneiousXmlSerializableStorage {
    /**
     * When true, a SEQUENCE_BINARY_DATA part is required in addition to the summary part before
     * the document counts as readable.
     */
    private final boolean strictlyRequireExpectedBlobs;

    public SummaryAsBlobStorage(boolean strictlyRequireExpectedBlobs) {
        this.strictlyRequireExpectedBlobs = strictlyRequireExpectedBlobs;
    }

    @Override
    boolean canWrite(AnnotatedPluginDocument document) {
        return false;
    }

    @Override
    UnassembledDocument<NucleusBlobFileElementProvider> getUnassembledDocumentWithoutBlocking(DocumentInfo documentInfo) {
        // canReadNonBlocking is always false, so this always returns null.
        assert !canReadNonBlocking(documentInfo);
        return null;
    }

    @Override
    UnassembledDocument<NucleusBlobFileElementProvider> getUnassembledDocumentBlocking(DataManagementApi dataApi, DocumentInfo documentInfo, DownloadConfiguration config, ProgressListener progress) throws DocumentOperationException {
        if (!canReadBlocking(documentInfo)) return null;
        UUID id = documentInfo.getDocumentID();

        long revision = documentInfo.getRevision();
        // Access failures for this document ID are handled through handleDocumentAccessException.
        ApiResponse<InputStream> response = NucleusGeneiousDataModelConnector.handleDocumentAccessException(id, () ->
                dataApi.getCommittedDocumentPartDataWithHttpInfo(id, "ANNOTATED_DOCUMENT_ELEMENT", revision)
        );

        // The response stream is wrapped so reading it reports progress to the given listener.
        InputStream blob = Progress.wrapInputStream(response, progress);
        Element summaryElement;
        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (BufferedInputStream inputStream = new BufferedInputStream(blob)) {
            summaryElement = new FastSaxBuilder().build(inputStream).getRootElement();
        } catch (IOException e) {
            // Read failures and XML parse failures give separate messages, both naming the
            // document ID.
            throw new DocumentOperationException("Unable to download document summary for:" + id);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Unable to read document summary for:" + id);
        }

        // The revision is captured so the data provider later reads the same revision the summary
        // came from.
        return new UnassembledDocument<>(documentInfo, summaryElement,
                dataApi2 -> new NucleusBlobFileElementProvider(dataApi2, documentInfo, revision)
        );
    }

    @Override
    boolean canReadNonBlocking(DocumentInfo documentInfo) {
        return false;
    }

    @Override
    boolean canReadBlocking(DocumentInfo documentDetails) {
        // Example: parts {ANNOTATED_DOCUMENT_ELEMENT} give true when not strict and false when
        // strict, which also needs SEQUENCE_BINARY_DATA.
        Set<String> blobNames = documentDetails.getDocumentParts().stream().map(DocumentPart::getName).collect(Collectors.toSet());
        ArrayList<String> requiredBlobs = new ArrayList<>();
        requiredBlobs.add("ANNOTATED_DOCUMENT_ELEMENT");
        if (strictlyRequireExpectedBlobs) {
            requiredBlobs.add("SEQUENCE_BINARY_DATA");
        }
        return blobNames.containsAll(requiredBlobs);
    }
}
