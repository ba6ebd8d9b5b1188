/*
 * Stores a document as one exported Geneious-format file blob and reads it back by downloading
 * that blob and importing it. Writing exports the document to a temporary file, clearing any
 * sequence references of an alignment first. It then adds the file as the SEQUENCE_BINARY_DATA
 * blob with URN and format-version metadata, and returns a summary element carrying the upload
 * URN. Reading works only in blocking mode: fetchGeneiousFile downloads the blob, optionally
 * falling back to PyroResult and then FILE, and the file is imported as an
 * AnnotatedPluginDocument. The unassembled path also builds a file-backed element provider from
 * that imported document.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.nucleus.rest.client.DataManagementApi;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores Geneious documents by uploading Geneious documents in a single file blob.
 * The blob name is always SEQUENCE_BINARY_DATA
 */
class SingleFileBlobStorage extends DocumentStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleFileBlobStorage.class);
    /**
     * Part names that make canReadBlocking true; having any one of them is enough.
     */
    private static final List<String> SUPPORTED_BLOBS = List.of("SEQUENCE_BINARY_DATA", "FILE", "PyroResult");

    @Override
    UnassembledDocument<BlobFileBackedElementProvider> getUnassembledDocumentWithoutBlocking(DocumentInfo documentInfo) {
        // canReadNonBlocking is always false here, so this method always returns null and callers
        // must use the blocking variant.
        assert !canReadNonBlocking(documentInfo);
        return null;
    }

    @Override
    UnassembledDocument<BlobFileBackedElementProvider> getUnassembledDocumentBlocking(DataManagementApi dataApi, DocumentInfo documentInfo, DownloadConfiguration config, ProgressListener parentProgress) throws DocumentOperationException {
        if (!canReadBlocking(documentInfo)) return null;

        // The numbers are relative weights for the download, import and element-provider steps
        // that follow.
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, 100, 1500, 500, 1);

        AnnotatedPluginDocument apd;
        BlobFileBackedElementProvider elementProvider;
        try {
            // Cancellation is checked before each of the three steps, so a cancel stops the work
            // at the next step boundary instead of running the remaining steps.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            File geneiousFile = fetchGeneiousFile(dataApi, documentInfo, config, progress);
            progress.beginNextSubtask();

            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            apd = AnnotatedPluginDocumentCreation.importApdFile(geneiousFile, false, progress);
            progress.beginNextSubtask();

            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // The provider is made once, here, from the imported document, so the lambda below
            // ignores its DataManagementApi argument and returns this same instance.
            elementProvider = BlobFileBackedElementProvider.makeElementProviderFromAnnotatedPluginDocument(apd, progress);
            progress.beginNextSubtask();

        } catch (IOException | DocumentImportException e) {
            throw new DocumentOperationException(e);
        }

        // The summary is taken from the imported document rather than downloaded separately, since
        // this storage keeps no separate summary blob.
        Element summaryElement = apd.toXMLExcludingInternalPluginDocument();
        return new UnassembledDocument<>(documentInfo, summaryElement, dataApi2 -> elementProvider);
    }

    @Override
    AnnotatedPluginDocument loadAnnotatedPluginDocument(DataManagementApi dataApi, DocumentInfo documentDetails, DownloadConfiguration config) throws DocumentOperationException {
        if (!canReadBlocking(documentDetails)) return null;

        // The download gets 80% of the parent progress and the import 20%; beginSubtask is called
        // before each step to move between them.
        CompositeProgressListener progress = new CompositeProgressListener(config.getProgressListener(), .8, .2);
        try {
            progress.beginSubtask();
            File geneiousFileLocation = fetchGeneiousFile(dataApi, documentDetails, config, progress);
            progress.beginSubtask();
            AnnotatedPluginDocument importedDocument = AnnotatedPluginDocumentCreation.importApdFile(geneiousFileLocation, false, progress);
            return importedDocument;
        } catch (IOException | com.nordedex.geneious.publicapi.plugin.DocumentImportException e) {
            throw new DocumentOperationException(e);
        }
    }

    private static File fetchGeneiousFile(DataManagementApi dataApi, DocumentInfo documentDetails, DownloadConfiguration config, ProgressListener progress) throws IOException, DocumentOperationException {
        // The revision and retry options are read once so every fallback download targets the same
        // revision with the same retry rules.
        long revision = documentDetails.getRevision();
        RetryOptions retryOptions = config.getRetryOptions();
        File geneiousFileLocation;
        try {
            geneiousFileLocation = BlobDownloader.downloadBlobAndReturnPath(dataApi, documentDetails, "SEQUENCE_BINARY_DATA", revision, retryOptions, progress);
        } catch (NoSuchBlobException e) {
            // With fallback disabled, a missing SEQUENCE_BINARY_DATA blob fails at once, even when
            // canReadBlocking passed because of a PyroResult or FILE part.
            if (!config.isTryOtherBlobsIfNoGeneiousData()) {
                throw new DocumentOperationException(e);
            }
            // Progress becomes indeterminate before the fallback downloads, which receive progress
            // wrapped by ProgressListener.forCancelable.
            progress.setIndeterminateProgress();
            System.out.println("Document has no SEQUENCE_BINARY_DATA. Attempting to retrieve PyroResult blob instead.");
            try {
                geneiousFileLocation = BlobDownloader.downloadBlobAndReturnPath(dataApi, documentDetails, "PyroResult", revision, retryOptions, ProgressListener.forCancelable(progress));
            } catch (NoSuchBlobException e2) {
                System.out.println("Document has no PyroResult. Attempting to retrieve FILE blob.");
                try {
                    // Last fallback: if FILE is also missing, the final NoSuchBlobException is
                    // wrapped and thrown.
                    geneiousFileLocation = BlobDownloader.downloadBlobAndReturnPath(dataApi, documentDetails, "FILE", revision, retryOptions, ProgressListener.forCancelable(progress));
                } catch (NoSuchBlobException ex) {
                    throw new DocumentOperationException(ex);
                }
            }
        }
        return geneiousFileLocation;
    }

    @Override
    boolean canWrite(AnnotatedPluginDocument document) {
        // Any document is accepted for writing.
        return true;
    }

    @Override
    boolean canReadNonBlocking(DocumentInfo documentInfo) {
        return false;
    }

    @Override
    boolean canReadBlocking(DocumentInfo documentInfo) {
        // Example: parts named FILE and NOTES give true because FILE is in SUPPORTED_BLOBS; parts
        // named only NOTES give false.
        return documentInfo.getDocumentParts().stream().anyMatch(part -> SUPPORTED_BLOBS.contains(part.getName()));
    }

    private Element populateUpdateWithGeneiousData(DocumentUpdate update, AnnotatedPluginDocument document, File exportedGeneiousFile, ProgressListener progressListener) throws IOException {
        // The blob name is fixed, so fetchGeneiousFile finds it first on download.
        update.addBlob("SEQUENCE_BINARY_DATA", exportedGeneiousFile);
        // Map.of builds an immutable two-entry map; the format version is always the string "1".
        update.addAdditionalMetadata(Map.of(
                "geneiousUrn",
                document.getURN().toString(),

                "geneiousFormatVersion",
                Integer.toString(1)
        ));

        // The summary is given the URN used for uploading in place of the document's own URN.
        Element summaryElement = document.toXMLExcludingInternalPluginDocument();
        // The original URN returned by this call is discarded; only the rewritten summary is used.
        PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(summaryElement, NucleusGeneiousDataModelConnector.URN_FOR_UPLOADING);
        return summaryElement;
    }

    @Override
    Element _writeDocumentSummary(DocumentUpdate update, AnnotatedPluginDocument document, UUID documentId, ProgressListener progressListener) throws IOException {
        // The export happens here, before the summary is built, so the update carries both the
        // blob and the metadata for the same exported file.
        File exportedGeneiousFile = getExportedGeneiousFile(document, progressListener);
        return populateUpdateWithGeneiousData(update, document, exportedGeneiousFile, progressListener);
    }

    @Override
    UnassembledDocument.Builder _writeDocument(DocumentUpdate update, AnnotatedPluginDocument document, UUID documentId, boolean compress, ProgressListener progressListener) throws IOException {
        File exportedGeneiousFile = getExportedGeneiousFile(document, progressListener);

        Element summaryElement = populateUpdateWithGeneiousData(update, document, exportedGeneiousFile, progressListener);
        // The temporary exported file is kept and handed to the element provider, so the builder's
        // documents read data from that local file rather than downloading it again.
        return documentInfo -> new UnassembledDocument<>(documentInfo, summaryElement, dataApi -> new GeneiousFileElementProvider(exportedGeneiousFile));
    }

    private static File getExportedGeneiousFile(AnnotatedPluginDocument document, ProgressListener progress) throws IOException {
        DocumentFileExporter geneiousExporter = PluginUtilities.getDocumentFileExporter("geneious");

        // Each call exports to a new temporary file with a .geneious suffix.
        File temp = FileUtilities.createTempFile("data", ".geneious", true);
        AnnotatedPluginDocument[] toExport = new AnnotatedPluginDocument[]{document};
        // This runs before the export so the exported file contains no alignment references; it
        // changes and saves the caller's own document.
        discardAlignmentReferences(document);
        geneiousExporter.export(temp, toExport, progress, geneiousExporter.getOptions(toExport));
        return temp;
    }

    private static void discardAlignmentReferences(AnnotatedPluginDocument document) {
        // Documents that are not sequence alignments are left untouched.
        if (!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
            return;
        }

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocumentOrNull();
        boolean hasRefs = alignment.getReferencedDocuments().stream().anyMatch(Objects::nonNull);
        // Saving happens only when at least one reference is non-null, which avoids a save when
        // nothing changed; every sequence's reference is then cleared and the time taken is
        // logged.
        if (hasRefs) {
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                alignment.setReferencedDocument(i, null);
            }
            long start = SystemUtilities.milliTime();
            document.saveDocument();
            LOGGER.info("Took " + (SystemUtilities.milliTime() - start) + "ms to remove refs");
        }
    }

}
