package com.nordedex.geneious.publicapi.utilities.xml;

import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds a JDOM tree but hands each element whose path matches a pattern to the handler, then
 * removes it from its parent. Patterns are "/"-separated local names, "*" matches any name, and
 * the pattern length must equal the element's depth.
 */
public class FilteredSaxHandler extends FastSaxHandler {
    private int depth = 0;
    private String[] currentPath;
    private String[][] pathsToMatch;
    private int maxDepth = 0;
    private final ElementHandler elementHandler;

    public FilteredSaxHandler(List<String> elementNamesToMatch, ElementHandler elementHandler, long maximumExpectedSize) {
        super(maximumExpectedSize);
        pathsToMatch = new String[elementNamesToMatch.size()][];
        this.elementHandler = elementHandler;
        int i = 0;
        for(String s : elementNamesToMatch) {
            // For example, "a/b" becomes ["a","b"], matching b elements directly under a root
            // named a.
            pathsToMatch[i] = s.split("/");
            maxDepth = Math.max(maxDepth, pathsToMatch[i].length);
            i++;
        }
        currentPath = new String[maxDepth]; // our current position in the XML tree - using local names not QNames - disregarding namespace for now
    }


    /**
     * Handle the start of an element.
     * <p/>
     *
     * @param namespaceURI      <code>String</code> namespace to use
     * @param localName         <code>String</code> local name for element
     * @param qName             <code>String</code> prefixed name, if namespace is
     *                          present this is prefix.
     * @param atts              <code>Attributes</code> for element
     * @throws SAXException when things go wrong
     */
    public void startElement(final String namespaceURI, final String localName,
                             final String qName, final Attributes atts)
            throws SAXException {
        // Names deeper than the longest pattern are not recorded, since no pattern can match
        // there.
        if(depth < maxDepth) {
            currentPath[depth] = localName;
        }
        depth++;
        super.startElement(namespaceURI, localName, qName, atts);
    }

    /**
     * Handle the end of an element.
     * <p/>
     *
     * @param namespaceURI      <code>String</code> namespace to use
     * @param localName         <code>String</code> local name for element
     * @param qName             <code>String</code> prefixed name, if namespace is
     *                          present this is prefix.
     * @throws SAXException when things go wrong
     */
    public void endElement(final String namespaceURI, final String localName,
                           final String qName)
            throws SAXException {
        Element element = null;
        boolean match = false;
        if(depth <= maxDepth) {
            outer:
            for(String[] matchPath : pathsToMatch) {
                // Only patterns exactly as long as the current depth are compared. The first full
                // match ends the search.
                if(depth == matchPath.length) {
                    match = true;
                    for(int i=0; i < depth; i++) {
                        if(!matchPath[i].equals(currentPath[i]) && !matchPath[i].equals("*")) {
                            match = false;
                            continue outer;
                        }
                    }
                    break;
                }
            }
        }
        if(match) {
            // Taken before super.endElement, which moves the current element to its parent.
            element = getCurrentElement();
        }
        super.endElement(namespaceURI,localName,qName);
        // Decremented only after matching, which needed the depth including this element.
        depth--;
        if(match) {
            if(element.getParentElement() != null) {
                // detach the matched element from its parent so the tree doesn't keep growing
                element.getParentElement().getContent().clear();
                assert element.getParentElement() == null;
            }
            // we have finished an element we wanted to record - dump any memorized text in this handler
            clearTextBufferCache();
            elementHandler.handleElement(element);
        }
    }

    public interface ElementHandler {
        void handleElement(Element element);
    }
}
