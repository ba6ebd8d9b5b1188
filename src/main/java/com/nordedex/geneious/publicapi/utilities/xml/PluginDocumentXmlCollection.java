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

/**
 * Provides a way to serialize collections of XML elements to file for plugin documents, or deserialize collections
 * of XML from the file. The collections of serialized XML can be streamed directly to/from file without holding the
 * entire collection in memory.
 * <p/>
 * When serialized to file, the root element gets an xml attribute "xmlFileData" containing the path of a temporary
 * zip file which holds the child elements. For every "xmlFileData" reference found within the child elements, a
 * "childFileData" element is added to the root element. For example:
 * <pre>
 *     &lt;documentCollection xmlFileData="C:/temp/xmlCollectionFileData8151402.zip"&gt;
 *         &lt;childFileData xmlFileData="1234-567" storedName="1234-567"/&gt;
 *     &lt;/documentCollection&gt;
 * </pre>
 */
public class PluginDocumentXmlCollection {
    /**
     * Converts a collection of xml elements into an xml collection.
     * <p/>
     * If serializeToFileInsteadOfMemory is true then the xmls in the childElements iterable are written to disk as they
     * are produced. If serializeToFileInsteadOfMemory is false then the returned element will contain all the child
     * xmls. In either case the returned element can be passed to
     * {@link #fromXml(org.jdom.Element, ElementHandler, jebl.util.ProgressListener)} to read the child elements. See the
     * class documentation for an example of the structure and attributes of the serialized root element.
     * <p/>
     * When serializing to file, a file is created in the temp dir containing the child elements and is referenced
     * from the returned element.
     * <p/>
     * This is not threadsafe with respect to modification of the returned element.
     *
     * @param rootElement the root element of the xml collection
     * @param childElements produces the elements that go in the collection
     * @param childElementsSize the number of elements produced by childElements
     * @param progressListener used to track progress and cancel
     * @param serializeToFileInsteadOfMemory serializes to file instead of to the element returned.
     * @return rootElement, containing the contents of childElements as children, or a reference to a temp file.
     * @throws XMLSerializationException if the operation is canceled or there is an IO error while writing the file
     */
    public static Element toXml(Element rootElement, Iterable<Element> childElements, int childElementsSize, ProgressListener progressListener, boolean serializeToFileInsteadOfMemory) throws XMLSerializationException {
        // childElementsSize is the number of subtasks the listener is told to expect, one per
        // element produced.
        CompositeProgressListener childElementProgress = new CompositeProgressListener(progressListener, childElementsSize);
        if (serializeToFileInsteadOfMemory) {
            try {
                File tempFile = FileUtilities.createTempFile("xmlCollectionFileData", ".zip", true);
                // Set before writing, so the root records where its children are stored. The
                // root's name is also given to the file writer.
                rootElement.setAttribute("xmlFileData", tempFile.getPath());
                XmlFileWriter fileWriter = new XmlFileWriter(tempFile, true, rootElement.getName(), "");
                for (Element childElement : childElements) {
                    childElementProgress.beginSubtask();
                    // Checked before each element is written. A cancel is raised as IOException,
                    // so it is wrapped into XMLSerializationException the same way write errors
                    // are.
                    if (childElementProgress.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    fileWriter.output(childElement);
                    // Every xmlFileData value in this child or its descendants is recorded on the
                    // root. fromXml uses these records to map the references back. Both attributes
                    // get the same value here.
                    collectFileDataReferences(rootElement, childElement);
                }
                fileWriter.close();
            } catch (IOException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            for (Element childElement : childElements) {
                childElementProgress.beginSubtask();
                if (childElementProgress.isCanceled()) {
                    throw new XMLSerializationException("Canceled");
                }
                // addContent moves the element under the root. JDOM rejects an element that
                // already has a parent.
                rootElement.addContent(childElement);
            }
        }
        return rootElement;
    }

    /**
     * Receives each element read from a collection by fromXml.
     */
    public abstract static class ElementHandler {
        public abstract void handleElement(Element element) throws XMLSerializationException;
    }

    /**
     * Reads contents of collection in rootElement and gives each contained element to the childElementHandler. If
     * the collection was serialized to file, "xmlFileData" references within each child element are mapped back using
     * the root element's "childFileData" entries before the element is given to the handler. This method is not
     * threadsafe.
     *
     * @param rootElement An xml collection element created using {@link #toXml(org.jdom.Element, Iterable, int,
     * jebl.util.ProgressListener, boolean) this class}
     * @param childElementHandler will be called on each element read from the serialized collection
     * @param progressListener progress of the operation
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException if there was trouble reading the
     * file within rootElement, if a file data reference could not be mapped, or if the handler threw one
     */
    public static void fromXml(Element rootElement, ElementHandler childElementHandler, ProgressListener progressListener) throws XMLSerializationException {
        // An xmlFileData attribute on the root selects file mode. Without it, the children are
        // read directly from the root.
        String fileData = rootElement.getAttributeValue("xmlFileData");
        if (fileData != null) {
            final Map<String, String> fileDataById = new HashMap<String, String>();

            // Entries missing either attribute are skipped. A repeated storedName keeps the last
            // value.
            List<Element> idChildren = (List<Element>) rootElement.getChildren("childFileData");
            for (Element child : idChildren) {
                String reference = child.getAttributeValue("storedName");
                String xmlFileData = child.getAttributeValue("xmlFileData");
                if (reference != null && xmlFileData != null) {
                    fileDataById.put(reference, xmlFileData);
                }
            }
            // Mapping applies only if the root has any childFileData entries. If entries exist but
            // none is complete, the map is empty and any reference fails to restore.
            final boolean hasChildFileData = !idChildren.isEmpty();


            ZipFile zipFile = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                File zippedContent = new File(fileData);
                if (!zippedContent.exists()) {
                    throw new XMLSerializationException("File data " + fileData + " does not exist");
                }

                zipFile = new ZipFile(zippedContent);

                Enumeration entries = zipFile.entries();
                // Only the first zip entry is read. An empty zip makes nextElement throw
                // NoSuchElementException, which is not wrapped.
                ZipEntry entry = (ZipEntry) entries.nextElement();

                // The entry's size, not the zip file's length, is the progress total.
                long bytesInZip = entry.getSize();

                inputStream = zipFile.getInputStream(entry);
                // The progress stream sits below the buffer, so progress counts bytes pulled in
                // buffer-sized chunks, not bytes consumed by the parser.
                BufferedInputStream bufferedStream = new BufferedInputStream(new ProgressInputStream(progressListener, inputStream, bytesInZip));

                reader = new BufferedReader(new InputStreamReader(bufferedStream, "UTF-8"));

                // The handler below expects every element matching this path to arrive detached
                // from any parent.
                List<String> pathsToFilter = Collections.singletonList("*/*");

                // The SAX callback cannot throw the checked exception. The first failure is stored
                // and rethrown after parsing. Later failures are dropped, and parsing continues to
                // the end of the file.
                final AtomicReference<XMLSerializationException> exceptionReference = new AtomicReference<XMLSerializationException>();
                final FilteredSaxHandler saxHandler = new FilteredSaxHandler(pathsToFilter, new FilteredSaxHandler.ElementHandler() {
                    public void handleElement(Element element) {
                        assert element.getParentElement() == null;
                        try {
                            if (hasChildFileData) {
                                restoreFileDataReferences(element, fileDataById);
                            }
                            childElementHandler.handleElement(element);
                        } catch (XMLSerializationException ex) {
                            if (exceptionReference.get() == null) {
                                exceptionReference.set(ex);
                            }
                        }
                    }
                }, zippedContent.length());
                FastSaxBuilder builder = new FastSaxBuilder() {
                    @Override
                    protected SAXHandler createContentHandler() {
                        return saxHandler;
                    }
                };
                builder.build(reader, bytesInZip);

                // Thrown only after the whole file is parsed, so the handler may already have
                // received elements that came after the failing one.
                if (exceptionReference.get() != null) {
                    throw exceptionReference.get();
                }
            } catch (IOException e) {
                throw new XMLSerializationException(e);
            } catch (JDOMException e) {
                throw new XMLSerializationException(e);
            } finally {
                // Each close is attempted separately, so one failure does not skip the others.
                // Failures are printed, not thrown, so they never replace an exception already
                // propagating.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (zipFile != null) {
                        zipFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // No xmlFileData mapping is done in this branch; elements are passed through as
            // stored.
            for (Element e : (List<Element>) rootElement.getChildren()) {
                childElementHandler.handleElement(e);
            }
        }
    }

    /**
     * Walks the element and all its descendants. The same reference found twice adds two
     * childFileData entries, which fromXml collapses into one map key.
     */
    private static void collectFileDataReferences(Element rootElementOfCollection, Element childElement) {
        String xmlFileData = childElement.getAttributeValue("xmlFileData");
        if (xmlFileData != null) {
            Element newChildFileData = new Element("childFileData");
            newChildFileData.setAttribute("xmlFileData", xmlFileData);
            newChildFileData.setAttribute("storedName", xmlFileData);
            rootElementOfCollection.addContent(newChildFileData);
        }
        for (Element child : (List<Element>) childElement.getChildren()) {
            collectFileDataReferences(rootElementOfCollection, child);
        }
    }

    /**
     * The element is rewritten before its children. A descendant with an unmapped value throws
     * after its ancestors have already been changed.
     */
    private static void restoreFileDataReferences(Element element, Map<String, String> fileDataById) throws XMLSerializationException {
        String xmlFileData = element.getAttributeValue("xmlFileData");
        if (xmlFileData != null) {
            String fileReference = fileDataById.get(xmlFileData);
            if (fileReference != null) {
                element.setAttribute("xmlFileData", fileReference);
            } else {
                throw new XMLSerializationException("File data lookup missing " + xmlFileData);
            }
        }
        for (Element child : (List<Element>) element.getChildren()) {
            restoreFileDataReferences(child, fileDataById);
        }
    }
}
