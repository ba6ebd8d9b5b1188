/*
 * Serializes a collection of child XML elements either by attaching them to a root element in
 * memory or by streaming them into a temporary zip file whose path is stored on the root, and
 * reads them back one at a time. In file mode toXml writes each child through XmlFileWriter and
 * adds a childFileData record for every xmlFileData path found in the child's subtree. fromXml
 * checks the root's xmlFileData attribute to choose its mode. In file mode it rebuilds the path
 * map from those records and streams the zip through a filtered SAX parser, so each child is
 * handed to the caller as soon as it is parsed.
 */
package com.nordedex.geneious.publicapi.utilities.xml;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXHandler;

public class PluginDocumentXmlCollection {

    public static Element toXml(Element rootElement, Iterable<Element> childElements, int childElementsSize, ProgressListener progressListener, boolean serializeToFileInsteadOfMemory) throws XMLSerializationException {
        // Each child element is one subtask, so childElementsSize should match how many elements
        // the iterable yields for progress to reach the end.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, childElementsSize);
        if(serializeToFileInsteadOfMemory) {
            try {
                File fileData = FileUtilities.createTempFile("xmlCollectionFileData", ".zip", true);
                // fromXml treats the presence of this attribute as the signal that the children
                // live in the file rather than under the root.
                rootElement.setAttribute("xmlFileData", fileData.getPath());
                // With a ".zip" name the writer stores a single entry named after the file without
                // ".zip", and the opening tag uses the root's name with no attributes.
                XmlFileWriter writer = new XmlFileWriter(fileData, true, rootElement.getName(), "");
                for(Element e: childElements) {
                    progress.beginSubtask();
                    // Cancellation is checked before each child is written; the IOException is
                    // wrapped into an XMLSerializationException by the catch below.
                    if(progress.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    writer.output(e);
                    addFileDataChildren(rootElement, e);
                }
                writer.close();
            } catch(IOException e) {
                throw new XMLSerializationException(e);
            }
        }  else {
            for(Element e: childElements) {
                progress.beginSubtask();
                if(progress.isCanceled()) {
                    throw new XMLSerializationException("Canceled");
                }
                rootElement.addContent(e);
            }
        }
        return rootElement;
    }

    /**
     * Callback that receives each child element in turn; unlike the SAX-level callback, it may
     * throw XMLSerializationException.
     */
    public static abstract class ElementHandler {
        public abstract void handleElement(Element element) throws XMLSerializationException;
    }

    public static void fromXml(Element rootElement, final ElementHandler childElementHandler, ProgressListener progressListener) throws XMLSerializationException {
        String fileDataPath = rootElement.getAttributeValue("xmlFileData");
        if(fileDataPath != null) {
            final Map<String, String> fileDataByStoredName = new HashMap<String, String>();
            // recreate the mapping from stored file paths to the paths recorded in the xml
            List childFileDatas = rootElement.getChildren("childFileData");
            for(Object childFileDataElement : childFileDatas) {
                Element childFileData = (Element)childFileDataElement;

                String storedRoot = childFileData.getAttributeValue("storedName");
                String relativeRoot = childFileData.getAttributeValue("xmlFileData");
                // Records missing either attribute are skipped rather than rejected.
                if(storedRoot != null && relativeRoot != null) {
                    fileDataByStoredName.put(storedRoot, relativeRoot);
                }
            }
            // When there are no records, xmlFileData attributes inside the children are passed
            // through without any lookup.
            final boolean hasFileData = !childFileDatas.isEmpty();
            ZipFile zipFile = null;
            BufferedReader input = null;
            InputStream zipInput = null;
            try {
                File file = new File(fileDataPath);
                if(!file.exists()) {
                    throw new XMLSerializationException("File data "+fileDataPath+" does not exist");
                }
                zipFile = new ZipFile(file);
                Enumeration en = zipFile.entries();
                // Only the first entry is read, which matches the single entry XmlFileWriter
                // creates.
                ZipEntry zipEntry = (ZipEntry)en.nextElement();
                long uncompressedSize = zipEntry.getSize();
                zipInput = zipFile.getInputStream(zipEntry);
                // Progress is measured against the entry's uncompressed size, because the reader
                // consumes decompressed bytes.
                BufferedInputStream bufferedInput = new BufferedInputStream(new ProgressInputStream(progressListener, zipInput, uncompressedSize));
                input = new BufferedReader(new InputStreamReader(bufferedInput, "UTF-8"));
                List<String> matches = Collections.singletonList("*/*");
                // The SAX callback cannot throw a checked exception, so the first failure is kept
                // here and later failures are dropped.
                final AtomicReference<XMLSerializationException> failure = new AtomicReference<XMLSerializationException>();
                final FilteredSaxHandler handler = new FilteredSaxHandler(matches, new FilteredSaxHandler.ElementHandler() {

                    public void handleElement(Element element) {
                        // FilteredSaxHandler detaches each matched element from its parent before
                        // calling this method, so every child arrives without a parent.
                        assert element.getParentElement() == null;
                        try {
                            if(hasFileData) {
                                restoreFileDataNames(element, fileDataByStoredName);
                            }
                            childElementHandler.handleElement(element);
                        } catch (XMLSerializationException e) {
                            if(failure.get() == null) {
                                failure.set(e);
                            }
                        }
                    }
                }, file.length());
                // Overriding createContentHandler makes the parse use the filtered handler instead
                // of a fresh FastSaxHandler.
                FastSaxBuilder saxBuilder = new FastSaxBuilder() {
                    protected SAXHandler createContentHandler() {
                        return handler;
                    }
                };
                // The returned document is discarded; the children reach the caller only through
                // the callback.
                saxBuilder.build(input, uncompressedSize);
                // Parsing runs to the end even after a callback failure, and the stored exception
                // is raised only afterwards.
                if(failure.get() != null) {
                    throw failure.get();
                }
            } catch (IOException e) {
                throw  new XMLSerializationException(e);
            }  catch (JDOMException e) {
                throw new XMLSerializationException(e);
            }
            finally {
                // Each close has its own try block, so a failure closing one resource still lets
                // the others be closed.
                try {
                    if(input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if(zipInput != null) {
                        zipInput.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if(zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without file data the children are already attached to the root, and exceptions from
            // the handler propagate directly.
            for(Element e : (List<Element>)rootElement.getChildren()) {
                childElementHandler.handleElement(e);
            }
        }
    }

    // records each xmlFileData path found in the row as a <childFileData xmlFileData="..." storedName="..."/> element
    // so that the mapping can be recreated after reopening the xml

    private static void addFileDataChildren(Element root, Element row) {
        // Both attributes get the same path, so on reading the lookup returns it unchanged;
        // repeated paths add one record each.
        String fileData = row.getAttributeValue("xmlFileData");
        if(fileData != null) {
            Element childFileData = new Element("childFileData");
            childFileData.setAttribute("xmlFileData", fileData);
            childFileData.setAttribute("storedName", fileData);
            root.addContent(childFileData);
        }
        // Recursion covers the whole subtree, so nested xmlFileData attributes are recorded as
        // well as the row's own.
        for(Object e : row.getChildren()) {
            addFileDataChildren(root, (Element)e);
        }
    }

    private static void restoreFileDataNames(Element element, Map<String, String> fileDataByStoredName) throws XMLSerializationException {
        String localPath = element.getAttributeValue("xmlFileData");
        if(localPath != null) {
            String relativeElement = fileDataByStoredName.get(localPath);
            // Any xmlFileData path in a child with no matching childFileData record stops
            // deserialization.
            if(relativeElement == null) {
                throw new XMLSerializationException("File data lookup missing "+localPath);
            }
            element.setAttribute("xmlFileData", relativeElement);
        }
        for(Object e : element.getChildren()) {
            restoreFileDataNames((Element)e, fileDataByStoredName);
        }
    }
}
