/*
 * Writes XML like XMLOutputter but passes each xmlFileData attribute value through a replacement
 * function and prints the returned path instead. The attribute in the element tree is never
 * changed; a substitute is used only for output.
 */
package com.nordedex.geneious.nucleus;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This XMLOutputter replaces the xmlFileData attribute with its own provided path.
 */
class XmlOutputterThatReplacesAndRecordsFileData extends XMLOutputter {
    private final ReplacementFunction fileDataReplacementFunc;

    XmlOutputterThatReplacesAndRecordsFileData(Format format, ReplacementFunction fileDataReplacementFunc) {
        super(format);
        this.fileDataReplacementFunc = fileDataReplacementFunc;
    }

    @Override
    protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {
        // Only Attribute entries are copied into the new list, so any other object in the list is
        // not printed.
        List<Attribute> newAttributes = new ArrayList<>();
        for (Object obj : attributes) {
            if (obj instanceof Attribute) {
                Attribute attribute = (Attribute) obj;
                if (attribute.getName().equals("xmlFileData")) {
                    String newValue = fileDataReplacementFunc.getReplacementPath(attribute.getValue());
                    // A null result keeps the original attribute; the substitute is created
                    // without a namespace.
                    if (newValue != null) {
                        attribute = new Attribute("xmlFileData", newValue);
                    }
                }
                newAttributes.add(attribute);
            }
        }
        super.printAttributes(out, newAttributes, parent, namespaces);
    }

    @FunctionalInterface
    public interface ReplacementFunction {
        /**
         * An IOException thrown here propagates out of printAttributes and stops the output.
         */
        String getReplacementPath(String filePath) throws IOException;
    }

}
