/*
 * Stores a document as separate blobs and rebuilds it on load. On write, `_writeDocument` first
 * serializes the plugin document XML to a temp file. Each file-data path in that XML is replaced
 * by a numbered blob name. The XML file and every referenced data file (optionally gzipped) are
 * uploaded as blobs, and the summary XML is written as its own blob and as the update's APD XML.
 * On load, the subclass supplies the unassembled summary. Its element provider fetches the plugin
 * document, the two are combined, and the result is duplicated before return.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.DataManagementApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class GeneiousXmlSerializableStorage extends DocumentStorage {
    @Override
    abstract UnassembledDocument<NucleusBlobFileElementProvider> getUnassembledDocumentBlocking(
            DataManagementApi dataApi, DocumentInfo documentInfo, DownloadConfiguration config,
            ProgressListener progressReporter
    ) throws DocumentOperationException;

    @Override
    AnnotatedPluginDocument loadAnnotatedPluginDocument(
            DataManagementApi dataApi, DocumentInfo documentInfo, DownloadConfiguration downloadOptions
    ) throws DocumentOperationException {
        // Fetches the summary with an empty listener; download progress is reported later, through
        // the download options' listener, when the element is fetched. A null result means there
        // is nothing to load, so null is returned.
        final UnassembledDocument<NucleusBlobFileElementProvider> summaryData = getUnassembledDocumentBlocking(
                dataApi,
                documentInfo,
                downloadOptions,
                ProgressListener.EMPTY
        );
        if (summaryData == null) {
            return null;
        }
        NucleusBlobFileElementProvider pluginDocumentElementProvider = summaryData.buildElementProvider(dataApi);

        final AnnotatedPluginDocument nonMemoryDocument;

        final Element pluginDocumentElement;

        try {
            // Download and parse failures, including a missing blob, are rethrown as
            // `DocumentOperationException`.
            pluginDocumentElement = pluginDocumentElementProvider.getElementRaw(downloadOptions.getProgressListener());
        } catch (IOException | JDOMException | NoSuchBlobException e) {
            throw new DocumentOperationException(e);
        }

        try {
            // The lambda returns the already-loaded element whatever its argument, so building the
            // document triggers no further download. The document gets a fresh local URN.
            nonMemoryDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    summaryData.summaryElement,
                    t -> pluginDocumentElement,
                    URN.generateUniqueLocalURN()
            );
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Could not construct document", e);
        }

        // The document is duplicated, and the duplicate, not the provider-backed original, is
        // returned.
        final AnnotatedPluginDocument inMemoryDocument = DocumentUtilities
                .duplicateDocumentThrowingDocumentOperationExceptionOnFailure(nonMemoryDocument, false);

        return inMemoryDocument;
    }

    @Override
    Element _writeDocumentSummary(
            DocumentUpdate update, AnnotatedPluginDocument document, UUID documentId, ProgressListener ignoredBecauseItIsFast
    ) throws IOException {

        // The summary leaves out the plugin document, which `_writeDocument` stores under its own
        // blob names.
        final Element summaryElement = document.toXMLExcludingInternalPluginDocument();
        // Overwrites the summary's URN with the upload URN; the returned original URN is not used
        // here.
        PrivateApiUtilities.assignNewDocumentUrnAndGetOriginalUrn(
                summaryElement,
                NucleusGeneiousDataModelConnector.URN_FOR_UPLOADING
        );

        // Raw format adds no indentation, and the same string is used for both the blob file and
        // `setApdXmlToUpdate`.
        String summaryXml = new XMLOutputter(Format.getRawFormat()).outputString(summaryElement);

        final File apdFile = FileUtilities.createTempFile("AnnotatedPluginDocument", ".xml", true);
        FileUtilities.writeTextToFile(apdFile, summaryXml);

        update.addBlob("ANNOTATED_DOCUMENT_ELEMENT", apdFile);

        update.setApdXmlToUpdate(summaryXml);
        // Records format version 1 alongside the blobs.
        update.addAdditionalMetadata(Map.of("geneiousFormatVersion", Integer.toString(1)));

        return summaryElement;
    }

    @Override
    UnassembledDocument.Builder _writeDocument(
            DocumentUpdate update, AnnotatedPluginDocument document, UUID documentId, boolean compress, ProgressListener parentProgress
    ) throws IOException, DocumentOperationException {
        // Two equal subtasks: blob preparation first, then the summary and element provider.
        final CompositeProgressListener progress = new CompositeProgressListener(parentProgress, 2);

        addNucleusDataModelBlobs(update, document, compress, progress);

        progress.beginNextSubtask();
        // The summary is reported through a cancelable wrapper of the parent rather than through
        // the composite, so it adds no progress of its own.
        final Element summaryElement = _writeDocumentSummary(
                update,
                document,
                documentId,
                ProgressListener.forCancelable(parentProgress)
        );

        // The provider is built from the in-memory document, so the returned builder can supply
        // the element without downloading it back.
        final BlobFileBackedElementProvider elementProvider = BlobFileBackedElementProvider.makeElementProviderFromAnnotatedPluginDocument(
                document,
                progress
        );

        // The builder defers the `DocumentInfo` until its caller supplies one.
        return documentInfo -> new UnassembledDocument<>(documentInfo, summaryElement,
                t -> elementProvider
        );
    }

    private void addNucleusDataModelBlobs(
            DocumentUpdate update, AnnotatedPluginDocument document, boolean compressBlobs, ProgressListener parentProgress
    ) throws IOException, DocumentOperationException {
        // 10% of this step goes to serialization and 90% to registering and optionally compressing
        // the blobs.
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, new double[] {
                0.1,
                0.9
        });

        // Serialize the plugin document to a file and write both the plugin document and the file data files
        // to individual blobs
        PluginDocumentFileAndFileDataPaths pluginDocInfo = getPluginDocumentInfo(
                document,
                compressBlobs,
                progress
        );

        progress.beginNextSubtask();
        // The plugin document blob is added uncompressed even when `compressBlobs` is true.
        update.addBlob("PLUGIN_DOCUMENT_ELEMENT", pluginDocInfo.pluginDocumentFile);

        List<File> fileDataFiles = pluginDocInfo.fileDataPaths;
        // `progress` is reassigned to a per-file listener; each loop pass begins its own subtask.
        progress = CompositeProgressListener.forFiles(progress, fileDataFiles);
        for (int fileDataIndex = 0; fileDataIndex < fileDataFiles.size(); fileDataIndex++) {
            progress.beginSubtask();
            File fileDataFile = fileDataFiles.get(fileDataIndex);

            // Position i in `fileDataFiles` matches index i used by the replacement function, so
            // the blob names here equal those written into the XML. For example, with compression
            // the second file is uploaded as `FILEDATA_ELEMENT_1_GZIPPED` from `<path>.gz` next to
            // the original.
            if (compressBlobs) {
                File zipFile = new File(fileDataFile.getAbsolutePath() + ".gz");
                compressGzipFile(fileDataFile, zipFile, progress);
                fileDataFile = zipFile;
            }
            update.addBlob(getFileDataBlobName(fileDataIndex, compressBlobs), fileDataFile);
        }
        progress.setComplete();
    }

    private static PluginDocumentFileAndFileDataPaths getPluginDocumentInfo(
            AnnotatedPluginDocument document, boolean compressBlobs, ProgressListener progress
    ) throws DocumentOperationException, IOException {
        final Element pluginDocumentElement;
        try {
            pluginDocumentElement = XMLSerializer.pluginDocumentToXml(document.getDocument(), progress);
        } catch (XMLSerializationException e) {
            // A serialization failure surfaces as an unchecked `RuntimeException`, not as
            // `DocumentOperationException`.
            throw new RuntimeException(e);
        }

        return writePluginDocumentToDiskAndReturnTransformedFileDataPaths(pluginDocumentElement, compressBlobs);
    }

    private static PluginDocumentFileAndFileDataPaths writePluginDocumentToDiskAndReturnTransformedFileDataPaths(
            Element element, boolean compressBlobs
    ) throws IOException {
        List<File> replacedFileDataFiles = new ArrayList<>();

        // A mutable counter is needed because the lambda cannot change a local int. Each call
        // appends to the list and takes the next index together, keeping list order and blob
        // numbering aligned.
        AtomicInteger fileDataIndex = new AtomicInteger(0);
        // Each call records the old attribute value as a file path and returns the blob name that
        // replaces it in the written XML.
        final XmlOutputterThatReplacesAndRecordsFileData.ReplacementFunction fileDataReplacementFunc = oldFileDataValue -> {
            replacedFileDataFiles.add(new File(oldFileDataValue));
            return getFileDataBlobName(fileDataIndex.getAndIncrement(), compressBlobs);
        };

        File pluginDocumentFile = FileUtilities.createTempFile("PluginDocument", ".xml", true);
        // Try-with-resources flushes and closes the stream before the file is handed back for
        // upload.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(pluginDocumentFile))) {
            new XmlOutputterThatReplacesAndRecordsFileData(
                    Format.getRawFormat(),
                    fileDataReplacementFunc
            ).output(element, output);
        }

        return new PluginDocumentFileAndFileDataPaths(
                pluginDocumentFile,
                replacedFileDataFiles
        );
    }

    /**
     * Reading through `ProgressInputStream` ties progress to bytes read from the source. Both
     * streams are closed on exit, which finishes the gzip trailer.
     */
    private static void compressGzipFile(File file, File gzipFile, ProgressListener progress) throws IOException {
        try (
                ProgressInputStream fis = new ProgressInputStream(progress, file);
                GZIPOutputStream gzOs = new GZIPOutputStream(new FileOutputStream(gzipFile))
        ) {
            fis.transferTo(gzOs);
        }
    }

    private static final String FILEDATA_ELEMENT_BLOB_NAME_PATTERN = "FILEDATA_ELEMENT_%d";

    /**
     * Index 2 gives `FILEDATA_ELEMENT_2`, or `FILEDATA_ELEMENT_2_GZIPPED` when `zip` is true.
     */
    private static String getFileDataBlobName(int fileDataIndex, boolean zip) {
        return String.format(FILEDATA_ELEMENT_BLOB_NAME_PATTERN, fileDataIndex) + (zip ? "_GZIPPED" : "");
    }
}
