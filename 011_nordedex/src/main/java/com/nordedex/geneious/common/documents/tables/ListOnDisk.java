/*
 * Provides a read-only list that is filled first and read afterwards. It keeps values in memory
 * until their estimated XML size passes a threshold, then writes every value to a temporary file,
 * one XML string each. Values are added with addValue, then setFinishedAdding closes the writer;
 * only after that may get, iteration or toXML be used. Reads from the file are sequential and keep
 * a position and the last value, so moving forward or asking for the same index again does not
 * reread from the start. The list also tracks the newest oldest-serializable, format-changed and
 * format-extended versions across its values, which toXML records and fromXML restores or
 * recomputes lazily.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ListOnDisk<T> extends AbstractList<T> implements XMLSerializable, XMLSerializable.OldVersionCompatible {

    /**
     * Holds the values while they are in memory; set to null once they move to the file, which is
     * what isStoredOnDisk tests.
     */
    private List<T> items = new ArrayList<T>();
    private File file;
    private GeneiousObjectOutputStream outputStream;
    private GeneiousObjectInputStream inputStream;
    /**
     * Running estimate of in-memory size: each value's XML string length plus 20.
     */
    private int memorySize = 0;
    private int count = 0;
    private boolean finishedAdding = false;
    /**
     * Index of the next value the input stream will return. Starting at Integer.MAX_VALUE makes
     * the first get of any index open the file from the start.
     */
    private int streamPosition = Integer.MAX_VALUE;
    /**
     * Value at index streamPosition - 1, returned again without reading when the same index is
     * requested twice in a row.
     */
    private T lastRead = null;
    private final FastSaxBuilder saxBuilder = new FastSaxBuilder();
    /**
     * Starting floors; updateVersions only ever raises them to the maximum that any added value
     * needs.
     */
    private Geneious.MajorVersion oldestVersion = Geneious.MajorVersion.Version11_1;
    private Geneious.MajorVersion formatLastChanged = Geneious.MajorVersion.Version11_1;
    private  Geneious.MajorVersion formatLastExtended = Geneious.MajorVersion.Version2023_0;
    /**
     * Set by fromXML when the element lacks version attributes, so that getVersionSupport
     * recomputes them by reading every value.
     */
    private boolean versionsPending = false;

    public ListOnDisk() {
    }

    /**
     * Copies through addValue, so a large source list moves to disk the same way, then finishes
     * adding so the copy can be read at once.
     */
    public ListOnDisk(List<T> itemsToCopy) throws IOException {
        for (Object itemToCopy : itemsToCopy) {
            //noinspection unchecked
            addValue((T) itemToCopy);
        }
        setFinishedAdding();
    }

    private Element parseElement(String xmlString) {
        try {
            return saxBuilder.build(new StringReader(xmlString)).getRootElement();
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Plain add is refused; values enter only through addValue, which can throw IOException.
     */
    public boolean add(T t) {
        throw new UnsupportedOperationException("use addValue() instead");
    }

    /**
     * Iterates this list, which goes through get and may read the whole file once, so it must only
     * run after adding has finished.
     */
    private void computeVersionsIfPending() {
        if (versionsPending) {
            for (T t : this) {
                updateVersions(t);
            }
            versionsPending = false;
        }
    }

    public void addValue(T t) throws IOException {
        if (finishedAdding) {
            throw new IllegalStateException("Already finished writing");
        }
        // Every value is serialized at the current major version even while kept in memory,
        // because its string length feeds the size estimate.
        String xmlString = toXmlString(Geneious.getMajorVersion(), t);
        updateVersions(t);
        if (items != null) {
            items.add(t);
            memorySize += xmlString.length() + 20;
            // once the values get too large, move them all out to a temporary file
            if (memorySize > 100000) {
                // With values whose XML is 980 characters, each adds 1000, so 100 values reach
                // exactly 100000 and the 101st value triggers the move; all held items, that one
                // included, are written, and later values go straight to the stream.
                file = FileUtilities.createTempFile("ListOnDisk", "", true);
                outputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 10);
                for (T item : items) {
                    outputStream.writeUTF(toXmlString(Geneious.getMajorVersion(), item));
                }
                items = null;
            }
        } else {
            outputStream.writeUTF(xmlString);
        }
        count++;
    }

    private void updateVersions(T t) {
        oldestVersion = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{
                oldestVersion,
                XMLSerializer.getVersionSupport(VersionSupportType.OldestVersionSerializableTo, new Object[]{t})
        });
        formatLastChanged = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{
                formatLastChanged,
                XMLSerializer.getVersionSupport(VersionSupportType.FormatLastChanged, new Object[]{t})
        });
        formatLastExtended = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{
                formatLastExtended,
                XMLSerializer.getVersionSupport(VersionSupportType.FormatLastExtended, new Object[]{t})
        });
    }

    private String toXmlString(Geneious.MajorVersion version, T t) {
        return StringUtilities.formatElement(XMLSerializer.fieldValueToElement(version, "x", t));
    }

    private T readValue(String xmlString) {
        //noinspection unchecked
        return (T)XMLSerializer.getFieldValue(parseElement(xmlString));
    }

    /**
     * Has effect only on the first call. It closes the output stream, which must happen before the
     * file is read back. The per-value byte count in the log line guards against a zero count.
     */
    public void setFinishedAdding() throws IOException {
        if (!finishedAdding) {
            finishedAdding = true;
            if (outputStream != null) {
                //write to file
                outputStream.close();
                long fileSize = file.length();
                if (fileSize > 1000000) {
                    Logs.info("Create file size=%,d for %s. #sequences=%,d. Bytes per sequence=%,d",
                            fileSize, file.getName(), count, count > 0 ? fileSize / count : 0);
                }
            }
        }
    }

    boolean isStoredOnDisk() {
        return items == null;
    }

    /**
     * Values in memory are returned directly. From disk, an index just before streamPosition
     * returns lastRead, a lower index reopens the file at position 0, and a higher one skips
     * strings forward. Example: after reading index 4, streamPosition is 5, so get(4) comes from
     * the cache, get(7) skips two strings and get(2) reopens the file. Reading the last value
     * closes the stream, so any earlier index reopens it.
     */
    public T get(int i) {
        if (!(i >= 0 && i < size())) {
            throw new IndexOutOfBoundsException("index="+i+" but expected in range 0->"+size());
        }
        if (!finishedAdding) {
            throw new IllegalStateException("setFinishedAdding not called yet");
        }
        if (items != null) {
            return items.get(i);
        } else {
            try {
                if (i == streamPosition - 1) {
                    return lastRead;
                }
                if (i < streamPosition) {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    inputStream = null;
                    inputStream = GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(file)));
                    streamPosition = 0;
                }
                while (i > streamPosition) {
                    inputStream.readUTF();
                    streamPosition++;
                }
                String xmlString = inputStream.readUTF();
                streamPosition++;
                if (streamPosition == size()) {
                    inputStream.close();
                    inputStream = null;
                }
                lastRead = readValue(xmlString);
                return lastRead;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public int size() {
        return count;
    }

    /**
     * Any type other than the first two, FormatLastExtended included, returns formatLastExtended.
     */
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        computeVersionsIfPending();
        if (versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
            return oldestVersion;
        } else if (versionSupportType == VersionSupportType.FormatLastChanged) {
            return formatLastChanged;
        } else {
            return formatLastExtended;
        }
    }

    /**
     * Requires setFinishedAdding. Values in memory are written as one serialized list child named
     * x. Values on disk are attached as file data; when the requested version is older than
     * formatLastChanged, they are first rewritten into a new temporary file so that each value
     * uses that version's format.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        if (!finishedAdding) {
            throw new IllegalStateException();
        }

        Element element = new Element("XMLSerialisableRootElement");
        element.setAttribute("size", "" + count);
        element.setAttribute("oldestVersionSerializableTo", oldestVersion.toString());
        element.setAttribute("formatLastChanged", formatLastChanged.toString());
        element.setAttribute("formatLastExtended", formatLastExtended.toString());
        if (items != null) {
            element.addContent(XMLSerializer.fieldValueToElement(version, "x", items));
        }  else {
            if (version.compareTo(formatLastChanged) < 0) {
                // the file on disk is in a newer format, so rewrite the values for the requested version
                try {
                    File temp = FileUtilities.createTempFile("ListOnDisk", "", true);
                    GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)), 10);
                    for (T item : this) {
                        out.writeUTF(toXmlString(version, item));
                    }
                    out.close();
                    DocumentUtilities.pluginDocumentFileDataToXml(element, temp, false);
                } catch (IOException e) {
                    throw new RuntimeException(new XMLSerializationException(e));
                }
            } else {
                DocumentUtilities.pluginDocumentFileDataToXml(element, file, false);
            }
        }
        return element;
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    /**
     * Restores state from an element written by toXML: a child named x means the values were in
     * memory, otherwise the attached file data becomes the backing file. The size attribute sets
     * count directly, and the list is marked finished so get works at once, with the stream reset
     * to reopen on the first read.
     */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        if (element.getAttributeValue("oldestVersionSerializableTo") != null) {
            oldestVersion = Geneious.MajorVersion.forVersion(element.getAttributeValue("oldestVersionSerializableTo"));
            formatLastChanged = Geneious.MajorVersion.forVersion(element.getAttributeValue("formatLastChanged"));
            formatLastExtended = Geneious.MajorVersion.forVersion(element.getAttributeValue("formatLastExtended"));
        } else {
            versionsPending = true;
        }
        Element xElement = element.getChild("x");
        count = Integer.parseInt(element.getAttributeValue("size"));
        if (xElement != null) {
            //noinspection unchecked
            items = (List<T>)XMLSerializer.getFieldValue(xElement);
        } else {
            file = DocumentUtilities.pluginDocumentFileDataFromXml(element, false, false);
            items = null;
        }
        finishedAdding = true;
        streamPosition = Integer.MAX_VALUE;
        inputStream = null;
    }
}
