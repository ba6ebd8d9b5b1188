/*
 * Lazily fetches a document's plugin document and its file-data blobs from the data management API
 * at a pinned revision, then serves the element from local files. The first `getElementRaw` call
 * downloads `PLUGIN_DOCUMENT_ELEMENT`, finds each element carrying an `xmlFileData` attribute,
 * downloads the blob it names, and points the attribute at the local copy. It then saves the
 * rewritten XML and caches a file-backed provider that later calls reuse. A lock with a second
 * null check lets only one caller download, while waiting callers can cancel. `setRevision`
 * changes the revision used by a fetch that has not yet started.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NucleusBlobFileElementProvider implements RevisionAwareElementProvider {

    private final DataManagementApi dataManagementApi;

    private final DocumentInfo documentInfo;

    /**
     * Not final, since `setRevision` can change it; a fetch reads it once at its start.
     */
    private long revisionToLockTo;

    /**
     * Null until the first fetch succeeds; nothing in this class resets it afterwards.
     */
    private ElementProvider loadedElementProvider;

    private final Lock loadElementLock = new ReentrantLock();

    public NucleusBlobFileElementProvider(DataManagementApi dataManagementApi, DocumentInfo documentInfo, long revision) {
        Preconditions.checkNotNull(documentInfo);
        Preconditions.checkNotNull(dataManagementApi);

        this.dataManagementApi = dataManagementApi;
        this.documentInfo = documentInfo;
        this.revisionToLockTo = revision;
    }

    @Override
    public Element getElement(ProgressListener parentProgress) throws IOException {
        // An already-cancelled listener stops before any network work.
        if(parentProgress.isCanceled()) {
            throw new IOException("Cancelled");
        }

        try {
            return getElementRaw(parentProgress);
        } catch (ApiException e) {
            // A closed client is reported as a terminated connection. Every other failure is
            // wrapped too, so `getElement` callers see only `IOException`.
            if(Throwables.getRootCause(e) instanceof IllegalStateException && e.getMessage().contains("Client instance has been closed")) {
                throw new IOException("Connection to Cloud was terminated.", e);
            }
            throw new IOException(e);
        } catch (JDOMException | DocumentUnavailableException | DocumentConcurrentModificationException | NoSuchBlobException e) {
            throw new IOException(e);
        }
    }

    public Element getElementRaw(ProgressListener parentProgress)
            throws ApiException, DocumentUnavailableException, IOException, JDOMException, NoSuchBlobException, DocumentConcurrentModificationException {

        // Once loaded, calls skip the lock entirely.
        if(loadedElementProvider == null) {
            try {
                acquireLoadElementLock(parentProgress);
            } catch (InterruptedException e) {
                throw new IOException("Cancelled by thread interruption");
            }
            try {
                if (loadedElementProvider == null) { // Check again in case the ElementProvider was loaded while we were getting the lock
                    loadedElementProvider = fetchAndBuildElementProvider(parentProgress);
                }
            } finally {
                // Unlocking in `finally` means a failed fetch releases the lock and leaves the
                // provider null, so the next call retries.
                this.loadElementLock.unlock();
            }
        }

        // The element now comes from local files, so no progress is reported for it.
        return loadedElementProvider.getElement(ProgressListener.EMPTY);
    }

    private void acquireLoadElementLock(ProgressListener progress) throws InterruptedException, IOException {
        // If another thread is loading the element provider, wait for it to finish but allow the user to cancel
        if(!loadElementLock.tryLock()) {
            progress.setIndeterminateProgress();
            progress.setMessage("Please wait");
            // Polls once a second so a cancelled listener is noticed while another thread holds
            // the lock. On normal return the lock is held and the caller must unlock it. A cancel
            // throws before the lock is acquired.
            while (!loadElementLock.tryLock(1, TimeUnit.SECONDS)) {
                if (progress.isCanceled()) {
                    throw new IOException("Cancelled");
                }
            }
            progress.setMessage("Loading");
        }
    }

    private BlobFileBackedElementProvider fetchAndBuildElementProvider(ProgressListener parentProgress) throws ApiException, IOException, DocumentUnavailableException, JDOMException, NoSuchBlobException, DocumentConcurrentModificationException {
        // Captured once so the plugin document and every file-data blob come from the same
        // revision, even if `setRevision` runs mid-download.
        long revisionToLockToForThisSession = revisionToLockTo;
        // 1% for the plugin document, 99% for the file-data blobs.
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, new double[] {0.01, 0.99});
        File pluginDocumentFile = FileUtilities.createTempFile("pluginDocumentFile", ".xml", true);
        final UUID documentID = documentInfo.getDocumentID();

        List<DocumentPart> documentParts = documentInfo.getDocumentParts();
        // `toMap` without a merge function throws `IllegalStateException` if two parts share a
        // name.
        Map<String, DocumentPart> documentPartsKeyedByName = documentParts.stream().collect(Collectors.toMap(DocumentPart::getName,
                Function.identity()));
        // The plugin document blob is mandatory; without it nothing else can be located.
        if(!documentPartsKeyedByName.containsKey("PLUGIN_DOCUMENT_ELEMENT")) {
            throw new NoSuchBlobException(documentID, "PLUGIN_DOCUMENT_ELEMENT");
        }

        BlobDownloader.downloadDocumentPart(dataManagementApi, documentID, documentPartsKeyedByName.get("PLUGIN_DOCUMENT_ELEMENT"), revisionToLockToForThisSession, pluginDocumentFile, progress);
        progress.beginNextSubtask();
        Element pluginDocumentElement = new FastSaxBuilder().build(pluginDocumentFile).getRootElement();


        List<Element> elementsWithFileData = getElementsWithFileData(pluginDocumentElement);
        List<String> documentPartNamesToDownload = new ArrayList<>();
        for (Element elementWithFileData : elementsWithFileData) {
            String blobName = elementWithFileData.getAttributeValue("xmlFileData");
            documentPartNamesToDownload.add(blobName);
        }

        // All referenced names are checked before any file-data download starts, so a missing blob
        // fails early; only the first missing name is reported.
        Optional<String> firstMissingDocumentPartName = documentPartNamesToDownload.stream().filter(name -> !documentPartsKeyedByName.containsKey(name)).findFirst();
        if(firstMissingDocumentPartName.isPresent()) {
            throw new NoSuchBlobException(documentID, firstMissingDocumentPartName.get());
        }

        List<ProgressListener> progressForTheseBlobs = Progress.getProgressListenersForDocumentParts(progress,
                documentParts, documentPartNamesToDownload);
        // The loop below relies on one listener per name, in the same order; this is checked only
        // when assertions are enabled.
        assert progressForTheseBlobs.size() == documentPartNamesToDownload.size();

        List<File> preloadedFiles = new ArrayList<>();
        for (int i = 0; i < elementsWithFileData.size(); i++) {
            Element elementWithFileData = elementsWithFileData.get(i);
            ProgressListener progressForThisPart = progressForTheseBlobs.get(i);
            String partName = documentPartNamesToDownload.get(i);
            DocumentPart documentPart = documentPartsKeyedByName.get(partName);
            // For example, part `FILEDATA_ELEMENT_0` gets a temp file named like
            // `FILEDATA_ELEMENT_0_<random>.dat`.
            File fileDataFile = FileUtilities.createTempFile(partName + "_", ".dat", true);
            preloadedFiles.add(fileDataFile);
            BlobDownloader.downloadDocumentPart(dataManagementApi,
                    documentID, documentPart, revisionToLockToForThisSession, fileDataFile,
                    progressForThisPart
            );
            // Replaces the blob name with the downloaded file's local path.
            elementWithFileData.setAttribute("xmlFileData", fileDataFile.getPath());
        }


        // Overwrites the downloaded plugin document with the rewritten XML, so the returned
        // provider reads local paths instead of blob names.
        try (BufferedWriter writer = Files.newBufferedWriter(pluginDocumentFile.toPath())) {
            new XMLOutputter(Format.getRawFormat()).output(pluginDocumentElement, writer);
        }

        parentProgress.setProgress(1);

        return new BlobFileBackedElementProvider(pluginDocumentFile, preloadedFiles);
    }


    private static List<Element> getElementsWithFileData(Element element) {
        List<Element> results = new ArrayList<>();
        getElementsWithFileData(element, results);
        return results;
    }

    /**
     * Depth-first, with a parent before its children in document order. This order fixes the index
     * pairing of elements, names and progress listeners in the fetch.
     */
    private static void getElementsWithFileData(Element element, List<Element> elementsWithFileData) {
        String fileData = element.getAttributeValue("xmlFileData");
        if(fileData != null) {
            elementsWithFileData.add(element);
        }

        // Only `Element` children are visited; text and other content nodes are skipped.
        final List content = element.getContent();
        for (int i = 0; i < content.size(); i++) {
            Object o = content.get(i);
            if(o instanceof Element) {
                Element child = (Element) o;
                getElementsWithFileData(child, elementsWithFileData);
            }
        }
    }

    @Override
    public long getRevision() {
        return revisionToLockTo;
    }

    /**
     * Does not clear an already-loaded provider, so it affects only a fetch that has not yet
     * begun.
     */
    @Override
    public void setRevision(long newRevision) {
        this.revisionToLockTo = newRevision;
    }
}
