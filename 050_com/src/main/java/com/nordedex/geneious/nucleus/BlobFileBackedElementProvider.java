/*
 * Turns an AnnotatedPluginDocument into an ElementProvider backed by local files. The plugin
 * document XML is written to a temp file, and each file path that the outputter hands to its
 * callback is replaced by the path of a hard link or copy that this provider keeps. getElement
 * later checks that each recorded file still exists, re-parses the XML, and swaps each xmlFileData
 * attribute for the identical String held in a sorted list of the recorded paths. A static
 * initializer decides once, for the whole class, whether hard links are used.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.privateApi.FileSystemStatus;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;

/**
 * Static means to convert AnnotatedPluginDocument to a File based ElementProvider
 */
public class BlobFileBackedElementProvider implements ElementProvider {
    /** Files at or below this size are always copied rather than hard linked */
    static final int MIN_FILESIZE_TO_HARDLINK = 100_000;
    /**
     * Temp directory used only to probe the file system for hard-link support.
     */
    private static File blobStorageRootDir;
    private static boolean hardLinksEnabled;

    static {
        try {
            blobStorageRootDir = FileUtilities.createTempDir(true);
        } catch (IOException e) {
            hardLinksEnabled = false;
            assert false: "Unable to create temp dir, falling back to slow behaviour, but you probably want to investigate why this happened";
        }
        FileSystemStatus fileSystemStatus = new FileSystemStatus(blobStorageRootDir);
        // Hard linking is enabled or disabled for every provider according to the file system that
        // holds blobStorageRootDir.
        hardLinksEnabled = fileSystemStatus.isHardLinksEnabled();
    }

    private final File pluginDocumentFile;

    /**
     * Holds the link-or-copy files recorded while the XML was written; they must still exist
     * whenever the element is read.
     */
    private final List<File> additionalFiles = new ArrayList<>();

    /**
     * Both arguments must be non-null; the list's entries are copied, so later changes to the
     * caller's list have no effect here.
     */
    public BlobFileBackedElementProvider(File pluginDocumentFile, List<File> additionalFiles) {
        Preconditions.checkNotNull(pluginDocumentFile);
        Preconditions.checkNotNull(additionalFiles);
        this.pluginDocumentFile = pluginDocumentFile;
        this.additionalFiles.addAll(additionalFiles);
    }


    public static BlobFileBackedElementProvider makeElementProviderFromAnnotatedPluginDocument(AnnotatedPluginDocument apd, ProgressListener parentProgress) throws IOException {
        // The same cancelable listener is used for fetching the XML and for copying each data
        // file, so cancelling stops either step.
        ProgressListener cancelable = ProgressListener.forCancelable(parentProgress);
        Element pluginDocumentElement = apd.getPluginDocumentXml(cancelable);

        // The temp file is named from the URN element with an ".xml" suffix.
        File pluginDocumentFile = FileUtilities.createTempFile(apd.getURN().element, ".xml", true);
        List<File> additionalFiles = new ArrayList<>();
        try (FileOutputStream outputStream = FileUtilities.newFileOutputStreamWithRetry(pluginDocumentFile)) {
            // The callback adds to additionalFiles as it runs, so the list gains one entry for
            // each path it replaces, in output order.
            XmlOutputterThatReplacesAndRecordsFileData outputter =
                    new XmlOutputterThatReplacesAndRecordsFileData(
                            Format.getRawFormat(),
                            inputFilePath -> {
                                File sourceFile = new File(inputFilePath);
                                // Replace the referenced data file with a link or copy owned by this provider
                                final File linkOrCopy = getALongLivedReferenceToTheDataFile(sourceFile, cancelable);
                                additionalFiles.add(linkOrCopy);
                                return linkOrCopy.getPath();
                            });
            // The element is written in raw format, and the callback rewrites file paths during
            // output.
            outputter.output(pluginDocumentElement, outputStream);
        }
        return new BlobFileBackedElementProvider(pluginDocumentFile, additionalFiles);
    }

    @Override
    public Element getElement(ProgressListener parentProgress) throws IOException {
        // Cancellation is checked only once, before reading starts.
        if(parentProgress.isCanceled()) {
            throw new IOException("Cancelled");
        }
        try {
            Element result = readElement(parentProgress);
            return result;
        } catch (JDOMException | ApiException e) {
            throw new IOException(e);
        }
    }

    private Element readElement(ProgressListener progress) throws IOException, JDOMException {
        for (File additionalFile : additionalFiles) {
            // A missing data file is reported as FileNotFoundException before any parsing, instead
            // of later when the element's data is used.
            if (!additionalFile.exists()) {
                throw new FileNotFoundException("Additional file was deleted: " + additionalFile);
            }
        }

        Element rootElement;
        try (InputStream inputStream = new ProgressInputStream(progress, pluginDocumentFile)) {
            rootElement = new FastSaxBuilder().build(inputStream).getRootElement();
        }

        List<String> sortedFilePaths = new ArrayList<>();
        for (File additionalFile : additionalFiles) {
            sortedFilePaths.add(additionalFile.getPath());
        }
        // binarySearch needs the list in ascending natural order, so the paths are sorted first.
        Collections.sort(sortedFilePaths);
        replaceFilePathsWithCanonicalObjects(rootElement, sortedFilePaths);

        return rootElement;
    }

    /**
     * Walks the tree recursively. For each xmlFileData attribute whose value is found in the list,
     * it sets the attribute to the list's String instance, so every element that names the same
     * file shares one String. For example, with the list ["/t/a.bin", "/t/b.bin"], the value
     * "/t/b.bin" finds index 1 and is replaced by that instance. Values that are not found are
     * left unchanged.
     */
    private void replaceFilePathsWithCanonicalObjects(Element element, List<String> sortedCanonicalPaths) {
        String nonCanonicalPath = element.getAttributeValue("xmlFileData");
        if (nonCanonicalPath != null) {
            // Swap the attribute value for the matching string instance from the sorted path list
            int matchIndex = Collections.binarySearch(sortedCanonicalPaths, nonCanonicalPath);
            if(matchIndex >= 0) {
                String canonicalPath = sortedCanonicalPaths.get(matchIndex);
                // binarySearch on Strings returns a non-negative index only for an equal entry, so
                // the else branch is only reached if that rule is broken.
                if (Objects.equals(canonicalPath, nonCanonicalPath)) {
                    element.setAttribute("xmlFileData", canonicalPath);
                } else {
                    assert false : "Binary search failed to match the correct index, using non-canonical path";
                }
            }
        }

        // Only Element children are visited; text and other content are skipped.
        for (Object s : element.getContent()) {
            if (s instanceof Element) {
                Element child = (Element) s;
                replaceFilePathsWithCanonicalObjects(child, sortedCanonicalPaths);
            }
        }
    }

    /*
    - Returns a hard link to the file when hard links are enabled, the file is large enough and linking succeeds.
    - Otherwise the file is copied.
    */
    private static File getALongLivedReferenceToTheDataFile(File fileToCopy, ProgressListener progressListener) throws IOException {
        boolean addedHardLink = false;
        // The destination is named after the source file. It is removed again before any fallback
        // copy so that a copy with TargetExistsAction.Fail can proceed.
        File destination = FileUtilities.createTempFile(fileToCopy.getName(), true);
        if (hardLinksEnabled) {
            // The size must be strictly greater than the threshold: a 100,000-byte file is copied,
            // while a 100,001-byte file is hard linked.
            if (fileToCopy.length() > MIN_FILESIZE_TO_HARDLINK) {
                long start = Logs.start();
                Logs.fine("Creating hard link from " + fileToCopy + " to " + destination + " size=" + fileToCopy.length());
                addedHardLink = FileUtilities.createHardLink(fileToCopy, destination);
                Logs.duration(start, 50L, "to link from " + fileToCopy + " to " + destination + " size=" + fileToCopy.length() );
                if (addedHardLink) {
                    // A link is only accepted if both files report the same length; otherwise it
                    // is treated as a failed link.
                    addedHardLink = destination.length() == fileToCopy.length();
                    if (!addedHardLink) {
                        String message = "createHardLink succeeded but sizes are " + destination.length() + " and " + fileToCopy.length();
                        Logs.warning(message);
                        assert false : message;
                        addedHardLink = false;
                    }
                }
                if (!addedHardLink) {
                    FileUtilities.deleteFileOrDirectory(destination, FileUtilities.RetryPolicy.Now);
                }
            }
        }
        if (!addedHardLink) {
            // Reached when links are disabled, the file is too small, or linking failed; the copy
            // reports to the given progress listener.
            FileUtilities.copyFile(fileToCopy, destination, FileUtilities.TargetExistsAction.Fail, progressListener);
        }
        return destination;
    }
}
