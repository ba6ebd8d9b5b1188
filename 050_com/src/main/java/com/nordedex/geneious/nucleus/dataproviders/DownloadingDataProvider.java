package com.nordedex.geneious.nucleus.dataproviders;

import com.nordedex.geneious.nucleus.BlobDownloader;
import com.nordedex.geneious.nucleus.DocumentConcurrentModificationException;
import com.nordedex.geneious.nucleus.DocumentPartMissingException;
import com.nordedex.geneious.nucleus.DocumentUnavailableException;
import com.nordedex.geneious.nucleus.Progress;
import com.nordedex.geneious.nucleus.XmlUtilities;
import com.nordedex.geneious.nucleus.publicapi.DataProvider;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataInMemory;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataOnDisk;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * DataProvider Constructed from a DocumentInfo that supports getting copies of its contents saved to disk or being loaded into memory.
 */
public class DownloadingDataProvider implements DataProvider {
    private final DataManagementApi dataManagementApi;
    private final DocumentInfo documentInfo;

    public DownloadingDataProvider(DataManagementApi dataManagementApi, DocumentInfo documentInfo) {
        Preconditions.checkNotNull(documentInfo);
        Preconditions.checkNotNull(dataManagementApi);
        this.dataManagementApi = dataManagementApi;
        this.documentInfo = documentInfo;
    }

    @Override
    public ElementProvider asElementProvider() {
        // Each call downloads all parts again into temp files. Checked failures are wrapped in
        // IOException.
        return progressListener -> {
            try {
                return fetchElementProviderData(progressListener, null).getPluginDocumentElement();
            } catch (DocumentPartMissingException | DocumentConcurrentModificationException | JDOMException | DocumentUnavailableException e) {
                throw new IOException(e);
            }
        };
    }

    @Override
    public PluginDocumentDataOnDisk copyPluginDocumentData(ProgressListener progressListener, File destinationDirectory) throws IOException, DocumentPartMissingException, JDOMException {
        // Downloading takes 9 of 10 units of progress and writing takes the last unit.
        List<ProgressListener> progressParts = ProgressListener.createSplitProgress(progressListener, new double[]{9, 1});
        try {
            // Parts are downloaded straight into destinationDirectory before writeToDirectory runs
            // on that directory.
            return fetchElementProviderData(progressParts.get(0), destinationDirectory).writeToDirectory(progressParts.get(1), destinationDirectory);
        } catch (DocumentUnavailableException | DocumentConcurrentModificationException e) {
            throw new IOException(e);
        }
    }

    /**
     * @param destDir If not null, downloaded document parts are written to this destination directory,
     *                otherwise they are written to temporary files
     */
    private PluginDocumentDataInMemory fetchElementProviderData(ProgressListener parentProgress, @Nullable File destDir) throws ApiException, IOException, DocumentUnavailableException, JDOMException, DocumentPartMissingException, DocumentConcurrentModificationException {
        if (destDir != null) {
            //May as well say we want to create this if it doesn't already exist instead of doing isDir checks each time
            destDir.mkdirs();
        }

        // 1% for the plugin document XML, 99% for the parts.
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, new double[]{0.01, 0.99});

        //temporary file holding the plugin document xml as downloaded from the server
        File pluginDocumentFileWithServerData = FileUtilities.createTempFile("plugin-document-from-server", "", false);
        UUID documentID = documentInfo.getDocumentID();
        List<DocumentPart> documentParts = documentInfo.getDocumentParts();
        /*
         * Turns the document parts into a map so rest of method can be decoupled from whether we are reading from
         * a list of DocumentParts or a Map to look them up in.
         */
        Map<String, DocumentPart> documentPartsKeyedByName = documentParts.stream().collect(Collectors.toMap(DocumentPart::getName, Function.identity()));

        //check the PLUGIN_DOCUMENT_ELEMENT part exists
        if(!documentPartsKeyedByName.containsKey("PLUGIN_DOCUMENT_ELEMENT")) {
            throw new DocumentPartMissingException(documentID, "PLUGIN_DOCUMENT_ELEMENT");
        }

        //first we get the plugin-document-xml because that our first stop for getting the document parts related to a doc.
        BlobDownloader.downloadDocumentPart(dataManagementApi, documentID, documentPartsKeyedByName.get("PLUGIN_DOCUMENT_ELEMENT"), pluginDocumentFileWithServerData, progress);

        progress.beginNextSubtask();

        //we turn the xml-blob we just downloaded into an Element so we can look for the references to the document parts
        Element pluginDocumentElement = new FastSaxBuilder().build(pluginDocumentFileWithServerData).getRootElement();
        // Only needed for parsing; the element now holds everything used below.
        pluginDocumentFileWithServerData.delete();

        //we get the elements that contain references to document parts, to which the data of those parts should be attached.
        List<Element> elementsWithFileData = XmlUtilities.getElementsWithFileData(pluginDocumentElement);

        //Here we extract the names of document parts to be loaded so eventually the data can be attached in the correct places
        List<String> documentPartNamesToDownload = new ArrayList<>();
        // Kept in the same order as elementsWithFileData, so index i names the same part here, in
        // elementsWithFileData and in progressForTheseBlobs.
        for (Element elementWithFileData : elementsWithFileData) {
            String blobName = elementWithFileData.getAttributeValue("xmlFileData");
            documentPartNamesToDownload.add(blobName);
        }

        // All references are checked before anything is downloaded, so a missing part fails before
        // any part download.
        Optional<String> firstMissingDocumentPartName = documentPartNamesToDownload.stream().filter(name -> !documentPartsKeyedByName.containsKey(name)).findFirst();
        if(firstMissingDocumentPartName.isPresent()) {
            throw new DocumentPartMissingException(documentID, firstMissingDocumentPartName.get());
        }

        List<ProgressListener> progressForTheseBlobs = Progress.getProgressListenersForDocumentParts(progress, documentParts, documentPartNamesToDownload);

        assert progressForTheseBlobs.size() == documentPartNamesToDownload.size();

        Map<File, File> replacements = new HashMap<>();
        Set<String> preloadedFilenames = new HashSet<>();
        for (int i = 0; i < elementsWithFileData.size(); i++) {
            Element elementWithFileData = elementsWithFileData.get(i);
            ProgressListener progressForThisPart = progressForTheseBlobs.get(i);
            String partName = documentPartNamesToDownload.get(i);
            DocumentPart documentPart = documentPartsKeyedByName.get(partName);
            String originalFilename = documentPart.getOriginalFilename();
            String filename = originalFilename;
            int j = 1;
            // Parts with the same original filename get distinct local names, e.g. reads.fa,
            // reads.fa-1, reads.fa-2.
            while (!preloadedFilenames.add(filename)) {
                filename = originalFilename + "-" + j;
                j++;
            }
            // With destDir null, each part gets its own temp file. Otherwise, names that resolve
            // outside destDir throw IOException.
            File fileDataFile = DataMover.getChildOrTempFile(destDir, filename);
            BlobDownloader.downloadDocumentPart(dataManagementApi, documentID, documentPart, fileDataFile, progressForThisPart);
            // Points the element's xmlFileData at the local file instead of the part name.
            DocumentUtilities.pluginDocumentFileDataToXml(elementWithFileData, fileDataFile, false);
            // Each file maps to itself because it is already in place. The output step only
            // converts it to a path relative to plugin-document.xml.
            replacements.put(fileDataFile, fileDataFile);
        }
        // With destDir null this is also a temp file, and the relative paths lead from its folder
        // to the part temp files.
        File pluginDocumentFile = DataMover.getChildOrTempFile(destDir, DataMover.PLUGIN_DOCUMENT_XML);
        DataMover.outputPluginDocumentXmlWithRelativePaths(pluginDocumentElement, pluginDocumentFile.toPath(), replacements);

        // Completes the caller's listener, not just the composite.
        parentProgress.setProgress(1);

        return new PluginDocumentDataInMemory(pluginDocumentElement, replacements.values());
    }
}
