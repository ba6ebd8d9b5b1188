package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Utilities for extracting the URNs referred to by a document.
 *
 */
public class ReferencedDocumentUtilities {


    /**
     * Get the URNs of any documents referred to by the XML document {@code xmlDocument}
     * @param ownUrn The URN of the XML document itself
     */
    public static List<String> getReferencedDocuments(String ownUrn, Element xmlDocument) {
        List<String> result = new ArrayList<String>();
        collectReferencedDocuments(ownUrn, xmlDocument, result);
        return result;
    }

    private static void collectReferencedDocuments(String ownUrn, Element element, List<String> found) {
        // A null element adds nothing, so a null document gives an empty list.
        if(element == null) return;

        String className = element.getAttributeValue("class");
        if(className == null) {
            className = element.getAttributeValue("type");
        }
        // A cheap name check runs before loading the class. Only a class that resolves exactly to
        // URN counts, and unknown class names are ignored.
        if(className != null && (className.indexOf("URN") >= 0 || className.indexOf("urn") >= 0)) {
            try {
                Class<?> clazz = PluginUtilities.getClass(className);
                if(clazz == URN.class) {
                    String urn = element.getText();
                    // The document's own URN is skipped. Duplicates are kept in the order found.
                    if(!urn.equals(ownUrn)) {
                        found.add(urn);
                    }
                }
            }
            catch (ClassNotFoundException ignore) {}
        }


        // Recurses depth-first, so URNs come out in document order.
        for(Object child : element.getChildren()) {
            if(child instanceof Element) {
                collectReferencedDocuments(ownUrn, (Element)child, found);
            }
        }
    }
}
