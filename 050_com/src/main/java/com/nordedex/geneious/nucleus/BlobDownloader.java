/*
 * Downloads one named part of a stored document into a local temp file and returns that file,
 * reusing it if it is already on disk. downloadBlobAndReturnPath finds the part in the
 * DocumentInfo, builds a per-document directory under the temp root and derives a file name that
 * must stay inside that directory. It then runs downloadDocumentPart through RetryExecutor.
 * downloadDocumentPart streams the response to disk, gunzipping parts whose names end in _GZIPPED,
 * and compares the bytes received with the part's declared content length.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiResponse;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.google.common.io.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Class related blob helper methods
 */
public class BlobDownloader {

    /**
     * 1 MiB, used for both the buffered input and the buffered output stream.
     */
    private static final int BLOB_BUFFER_SIZE = 1024 * 1024;

    public static File downloadBlobAndReturnPath(DataManagementApi dataApi, DocumentInfo documentInfo, String partName, @Nullable Long revision, RetryOptions retryOptions, ProgressListener progress) throws IOException, NoSuchBlobException, DocumentOperationException {
        UUID id = documentInfo.getDocumentID();

        // Only the first part whose name equals partName is used; if none matches,
        // NoSuchBlobException is thrown.
        Optional<DocumentPart> documentPartInfo = documentInfo.getDocumentParts().stream()
                .filter(x -> x.getName().equals(partName))
                .findFirst();
        if(documentPartInfo.isEmpty()) {
            throw new NoSuchBlobException(id, partName);
        }

        // The parent of a new temp dir is used as the root, so the per-document directories sit
        // beside it.
        File tempDir = FileUtilities.createTempDir(true).getParentFile();
        final Long blobRevision = documentInfo.getRevision();
        // The directory name is the document ID, plus "." and the DocumentInfo revision when there
        // is one, e.g. "<id>.7" for revision 7. The download request itself uses the revision
        // argument instead.
        File dir = new File(tempDir, id + (blobRevision != null ? "."+blobRevision : ""));
        if(!dir.exists()) {
            boolean result = dir.mkdirs();
            if(!result) {
                throw new IOException("Could not create dir - mkdirs returned false for "+dir);
            }
        }

        String originalFilename = documentPartInfo.get().getOriginalFilename();
        // SEQUENCE_BINARY_DATA files are given a .geneious name: a null name becomes
        // "data.geneious" and "seq" becomes "seq.geneious".
        if ("SEQUENCE_BINARY_DATA".equals(partName)) {
            if (originalFilename == null) {
                originalFilename = "data.geneious";
            } else if (!originalFilename.endsWith(".geneious")) {
                originalFilename += ".geneious";
            }
        }

        File tempFile = new File(dir, originalFilename);
        // This check compares canonical paths, so a name such as "../x" that leaves dir is
        // rejected, and so is a name that resolves to dir itself.
        if (!isInsideDirectory(dir, tempFile)) {
            throw new IOException("Document part file name resolves outside " + dir + ": " + originalFilename);
        }

        // If the file already exists it is returned without a download, so later calls for the
        // same directory and name reuse it.
        if(!tempFile.exists()) {
            RetryExecutor.withRetries(retryOptions, progress, innerProgress ->
                    downloadDocumentPart(dataApi, id, documentPartInfo.get(), revision, tempFile, innerProgress));
        }
        return tempFile;
    }

    /**
     * Returns null typed as Void so the download can be passed as the value-returning action given
     * to RetryExecutor.
     */
    static Void downloadDocumentPart(DataManagementApi dataApi, UUID id, DocumentPart documentPart,
                                     @Nullable Long revision, File location, ProgressListener progress)
            throws IOException, DocumentUnavailableException, DocumentConcurrentModificationException {
        String documentPartName = documentPart.getName();
        long documentPartSize = documentPart.getContentLength();
        ApiResponse<InputStream> response = NucleusGeneiousDataModelConnector.handleDocumentAccessException(id,
                () -> dataApi.getCommittedDocumentPartDataWithHttpInfo(id, documentPartName, revision));
        InputStream responseInputStream = Progress.wrapInputStream(response, progress);
        // The counter sits below the GZIP stream, so it counts the bytes received over the
        // network, which is what the part's content length is compared against.
        CountingInputStream countingInputStream = new CountingInputStream(responseInputStream);
        InputStream wrappedInputStream;
        if (isCompressed(documentPartName)) {
            wrappedInputStream = new GZIPInputStream(countingInputStream);
        } else {
            wrappedInputStream = countingInputStream;
        }
        try (BufferedInputStream inputStream = new BufferedInputStream(wrappedInputStream, BLOB_BUFFER_SIZE);
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(location), BLOB_BUFFER_SIZE)) {
            inputStream.transferTo(outputStream);
            long countedBytes = countingInputStream.getCount();
            // A size mismatch is thrown inside the try block, so both streams are closed before
            // the exception leaves the method.
            if (countedBytes != documentPartSize) {
                throw new DocumentPartSizeMismatchException(id, documentPartName, documentPartSize, countedBytes);
            }
        }
        return null;
    }

    private static boolean isCompressed(String blobName) {
        return blobName.endsWith("_GZIPPED");
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        // startsWith compares path components, so for base "/t/abc" a target of "/t/abcd/f" does
        // not count as inside.
        return target.startsWith(base) && !target.equals(base);
    }
}
