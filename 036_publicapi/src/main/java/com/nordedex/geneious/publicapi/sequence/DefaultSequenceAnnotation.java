/*
 * Holds a typed, described annotation made of intervals and name-value qualifiers. It is built
 * through addInterval and addQualifier, or read from XML. toXML writes the description and type,
 * then intervals and qualifiers as child lists. fromXML reads the same shape back and returns null
 * when the description or type is missing.
 */
package com.nordedex.geneious.publicapi.sequence;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/** A region of a sequence which is annotated.
 */
public class DefaultSequenceAnnotation implements SequenceAnnotation {

    public DefaultSequenceAnnotation(String description, String type) {
        this.description = description;
        this.type = type;
    }

    /**
     * Intervals are appended in call order. Nothing checks that from is at most to.
     */
    public void addInterval(int from, int to)
    {
        intervals.add(new DefaultSequenceAnnotationInterval(from, to));

    }

    public void addQualifier(String name, String value)
    {
        qualifiers.add(new DefaultSequenceAnnotationQualifier(name, value));
    }

    public List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }


    public List<SequenceAnnotationQualifier> getQualifiers() {
        return qualifiers;
    }

    public String getShortDescription() {
        return description;
    }

    public void setShortDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    private List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
    private List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
    private String description;
    private String type;

    /**
     * Stores the given list itself, not a copy, so the caller and this annotation share one list.
     */
    public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        this.qualifiers = qualifiers;
    }

    private static void addTextElement(Element parent, String childName, String value) {
        Element child = new Element(childName);
        child.setText(value);
        parent.addContent(child);
    }

    /**
     * Returns the default when the child is absent or not an integer. For example, "12a" gives the
     * default.
     */
    private static int getChildInteger(Element parent, String childName, int defalt) {
        String text = parent.getChildText(childName);
        if (text == null) return defalt;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defalt;
        }
    }

    public Element toXML()
    {
        Element result = new Element("annotation");
        Element intervals = new Element("intervals");
        Element qualifiers = new Element("qualifiers");
        addTextElement(result, "description", description);
        addTextElement(result, "type", type);
        result.addContent(intervals);
        result.addContent(qualifiers);
        // Each interval becomes an interval child with from and to as decimal text.
        for (SequenceAnnotationInterval interval : this.intervals) {
            Element element = new Element("interval");
            addTextElement(element, "from", "" + interval.getFrom());
            addTextElement(element, "to", "" + interval.getTo());
            intervals.addContent(element);
        }
        for (SequenceAnnotationQualifier qualifier : this.qualifiers) {
            Element element = new Element("qualifier");
            // String concatenation turns a null name or value into the text "null".
            addTextElement(element, "name", "" + qualifier.getName());
            addTextElement(element, "value", "" + qualifier.getValue());
            qualifiers.addContent(element);
        }
        return result;
    }

    /**
     * Returns null for a missing element or a missing description or type, so callers must check.
     */
    public static DefaultSequenceAnnotation fromXML(Element element) {
        if (element == null) return null;
        String description = element.getChildText("description");
        String type = element.getChildText("type");
        if (description == null || type == null) return null;
        DefaultSequenceAnnotation result = new DefaultSequenceAnnotation(description, type);
        Element intervals = element.getChild("intervals");
        if (intervals != null) {
            for (Object object : intervals.getChildren()) {
                if (!(object instanceof Element)) continue;
                Element interval = (Element) object;
                // Unreadable bounds become 0. That lies outside the 1-based range
                // AlignmentSequence accepts, so it drops such intervals.
                int from = getChildInteger(interval, "from", 0);
                int to = getChildInteger(interval, "to", 0);
                result.intervals.add(new DefaultSequenceAnnotationInterval(from, to));
            }
        }
        Element qualifiers = element.getChild("qualifiers");
        if (qualifiers != null) {
            for (Object object : qualifiers.getChildren()) {
                if (!(object instanceof Element)) continue;
                Element qualifier = (Element) object;
                String name = qualifier.getChildText("name");
                String value = qualifier.getChildText("value");
                // Qualifiers missing a name or a value are dropped instead of stored with nulls.
                if (name != null && value != null) {
                    result.qualifiers.add(new DefaultSequenceAnnotationQualifier(name, value));
                }
            }
        }
        return result;
    }
}
