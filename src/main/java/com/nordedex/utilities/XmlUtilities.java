/*
 * Measures how large a JDOM element tree would be once it is serialized. Each measure runs the
 * XMLOutputter into a counting sink that keeps nothing, then reads the sink's tally. A null
 * element returns 0.
 */
package com.nordedex.utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class XmlUtilities {
    public static long getXmlStringSize(Element xml, XMLOutputter xmlOutputter, jebl.util.ProgressListener progressListener) {
        return getXmlStringSize(xml, xmlOutputter, progressListener, true);
    }

    /**
     * When addFileSize is true, the result also includes the lengths of the files named by
     * xmlFileData attributes anywhere in the tree.
     */
    public static long getXmlStringSize(Element xml, XMLOutputter xmlOutputter, jebl.util.ProgressListener progressListener, boolean addFileSize) {
        if(xml == null) {
            return 0;
        }
        // With 20000000, the reported progress reaches 0.5 at twenty million bytes.
        OutputStreamCounter out = new OutputStreamCounter(progressListener, 20000000);
        try {
            xmlOutputter.output(xml, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.getCount() + (addFileSize ? getFileDataSize(xml) : 0);
    }

    public static long getXmlCharacterCount(Element xml, XMLOutputter xmlOutputter, ProgressListener progressListener) {
        if(xml == null) {
            return 0;
        }
        // Counts characters rather than encoded bytes, so the result can be smaller than
        // getXmlStringSize for text outside single-byte encodings.
        CharacterCountingWriter write = new CharacterCountingWriter(progressListener, 20000000);
        try {
            xmlOutputter.output(xml, write);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return write.getCharacterCount();
    }

    public static long getFileDataSize(Element element) {
        long total = 0;
        String file = element.getAttributeValue("xmlFileData");
        if(file != null) {
            // File.length returns 0 for a path that does not exist.
            total += new File(file).length();
        }
        // Recurses only into Element children, so attributes on text or other content nodes are
        // never examined.
        List children = element.getContent();
        for(int i=0; i<children.size(); i++) {
            Object child = children.get(i);
            if(child instanceof Element) {
                Element childElement = (Element) child;
                total += getFileDataSize(childElement);
            }
        }
        return total;
    }

}
