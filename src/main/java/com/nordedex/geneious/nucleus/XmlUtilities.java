package com.nordedex.geneious.nucleus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jdom.Element;

public class XmlUtilities {
    /**
     * Finds all elements in the XMLtree that has a "xmlFileData" value and returns them as files instead.
     * @param element the element to search
     */
    public static List<File> getFileDataFiles(Element element) {
        List<File> results = new ArrayList<>();
        mapElementsWithFileData(element, results, el -> new File(el.getAttributeValue("xmlFileData")));

        return results;
    }

    /**
     * Finds all elements in the XMLtree that has a "xmlFileData" value and returns them as names instead.
     * @param element the element to search
     */
    public static List<String> getFileDataNames(Element element) {
        List<String> results = new ArrayList<>();
        mapElementsWithFileData(element, results, el -> el.getAttributeValue("xmlFileData"));

        return results;
    }

    /**
     * Finds all elements in the XMLtree that has a "xmlFileData" value and returns them.
     * @param element the element to search
     */
    @SuppressWarnings({"unchecked", "Unchecked"})
    public static List<Element> getElementsWithFileData(Element element) {
        List<Element> results = new ArrayList<>();
        mapElementsWithFileData(element, results, Function.identity());
        return results;
    }

    /**
     * Pre-order, depth-first walk: a parent is added before its descendants, and children keep
     * document order. Callers pair these results by index with other lists built from the same
     * tree. Only Element children are visited; text and other content are skipped.
     */
    private static <T> void mapElementsWithFileData(Element element, List<T> results, Function<Element, T> mapper) {
        String fileData = element.getAttributeValue("xmlFileData");
        if (fileData != null) {
            results.add(mapper.apply(element));
        }
        for (int i=0, n=element.getContent().size(); i<n; i++) {
            Object node = element.getContent().get(i);
            if (node instanceof Element) {
                Element child = (Element)node;
                mapElementsWithFileData(child, results, mapper);
            }
        }
    }

}
