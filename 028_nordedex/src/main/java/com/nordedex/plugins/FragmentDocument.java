/*
 * Models a plugin document that holds a name, an optional description and a list of fragment
 * lengths, renders them as HTML and round-trips them through XML. Each Fragment subclass
 * serialises itself into its own element; the document wraps those elements in a "fragments"
 * element and uses XMLSerializer to convert in both directions. A fragment either carries a bare
 * length or derives its length from the cut positions of two enzymes, and its toString text
 * becomes one list item in the HTML view.
 */
package com.nordedex.plugins;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The fields are set either by the three-argument constructor or, after the no-argument
 * constructor, by fromXML.
 */
public class FragmentDocument extends AbstractPluginDocument{
    private String name;
    private String description;
    private List<Fragment> fragments;

    public FragmentDocument() {
    }

    public FragmentDocument(String name, String description, List<Fragment> fragments) {
        this.name = name;
        this.description = description;
        this.fragments = fragments;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a heading from the name, a bold description line only when one is set, then one list
     * item per fragment in list order. For two LengthOnlyFragments of 120 and 80 the list part is
     * "<ul><li>120</li><li>80</li></ul>". Unlike toXML, this method iterates the fragment list
     * without a null check.
     */
    public String toHTML() {
        List<String> fragStrings = new ArrayList<String>();
        for(Fragment fragment : fragments) {
            fragStrings.add(fragment.toString());
        }
        String result = "<h2>"+getName()+"</h2>";
        if(getDescription() != null) {
            result += ("<b>"+getDescription()+"</b><br>");
        }
        result += "Lengths:";
        result += ("<ul><li>"+StringUtilities.join("</li><li>", fragStrings)+"</li></ul>");

        return result;
    }

    /**
     * Returns a new list, so adding to or removing from it leaves the document's own list
     * unchanged; the Fragment objects themselves are shared.
     */
    public List<Fragment> getFragments() {
        return new ArrayList<Fragment>(fragments);
    }

    @Override
    public Element toXML() {
        // The base element comes from the superclass, and the description and fragments are
        // appended to it as children.
        Element element = super.toXML();
        Utils.addTextElement(element, "description", description);
        Element fragmentElements = new Element("fragments");
        // A null fragment list still produces an empty "fragments" element.
        if(fragments != null) {
            for(Fragment fragment : fragments) {
                fragmentElements.addContent(XMLSerializer.classToXML("fragment", fragment));
            }
        }
        element.addContent(fragmentElements);
        return element;
    }

    /**
     * The superclass reads its part first, then the description and fragments are restored from
     * the children that toXML writes.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        description = element.getChildText("description");
        Element fragsElement = element.getChild("fragments");
        // The list is replaced before the null check, so a missing "fragments" element leaves an
        // empty list rather than null or the old contents.
        fragments = new ArrayList<Fragment>();
        if(fragsElement == null) {
            return;
        }
        for(Element fragElement : (List<Element>)fragsElement.getChildren("fragment")) {
            fragments.add(XMLSerializer.classFromXML(fragElement, Fragment.class));
        }
    }

    /**
     * Each subclass supplies a length, and its toString text is what appears in the document's
     * HTML.
     */
    public static abstract class Fragment implements XMLSerializable{
        public abstract int getLength();
    }

    public static class LengthOnlyFragment extends Fragment {
        private final int length;

        public LengthOnlyFragment(int length) {
            this.length = length;
        }

        /**
         * Rebuilds the fragment from a "length" child; a missing or non-numeric value makes
         * parseInt throw NumberFormatException.
         */
        public LengthOnlyFragment(Element element) {
            this.length = Integer.parseInt(element.getChildText("length"));
        }

        public int getLength() {
            return length;
        }

        public String toString() {
            return "" + getLength();
        }

        public Element toXML() {
            Element element = new Element("lengthOnlyFragment");
            Utils.addTextElement(element, "length", ""+length);
            return element;
        }

        /**
         * This method throws, so any state read from XML comes through the Element constructor.
         */
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }
    }

    public static class FragmentWithEnzymes extends Fragment {
        private final String startEnzyme;
        private final int startCutPosition;
        private final String endEnzyme;
        private final int endCutPosition;

        public FragmentWithEnzymes(String startEnzyme, int startCutPosition, String endEnzyme, int endCutPosition) {
            this.startEnzyme = startEnzyme;
            this.startCutPosition = startCutPosition;
            this.endEnzyme = endEnzyme;
            this.endCutPosition = endCutPosition;
        }

        /**
         * Reads the four children that toXML writes; the enzyme names may be null if absent, but
         * the two positions must parse as integers.
         */
        public FragmentWithEnzymes(Element element) {
            this.startEnzyme = element.getChildText("startEnzyme");
            this.startCutPosition = Integer.parseInt(element.getChildText("startCutPosition"));
            this.endEnzyme =  element.getChildText("endEnzyme");
            this.endCutPosition = Integer.parseInt(element.getChildText("endCutPosition"));

        }

        /**
         * The length is the distance between the two cut positions, for example 350 - 100 = 250;
         * it is negative if the end position is lower than the start.
         */
        public int getLength() {
            return endCutPosition-startCutPosition;
        }

        /**
         * With the positions above this gives "250 bases between A (100) and B (350)", where A and
         * B are the two enzyme names.
         */
        public String toString() {
            return (getLength()+" bases between "+startEnzyme+" ("+startCutPosition+") and " +
                    ""+endEnzyme+" ("+endCutPosition+")");
        }

        public Element toXML() {
            Element element = new Element("fragmentWithEnzymes");
            Utils.addTextElement(element, "startEnzyme", startEnzyme);
            Utils.addTextElement(element, "startCutPosition", ""+startCutPosition);
            Utils.addTextElement(element, "endEnzyme", endEnzyme);
            Utils.addTextElement(element, "endCutPosition", ""+endCutPosition);
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException();
        }
    }
}
