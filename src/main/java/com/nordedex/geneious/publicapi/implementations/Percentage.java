package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Locale;

import org.jdom.Element;

/**
 * A percentage field value, such as a pairwise identity, shown with a fixed number of digits after the
 * decimal point ("12.50%"). Percentages are ordered and compared by their value.
 */
public final class Percentage extends Number implements Comparable<Percentage>, XMLSerializable {

    private static final String VALUE = "value";
    private static final String DECIMAL_PLACES = "decimalPlaces";

    private double value;
    private int decimalPlaces;

    /**
     * A percentage shown as a whole number ("7%").
     *
     * @param value the percentage, e.g. 7 for 7%
     */
    public Percentage(double value) {
        this(value, 0);
    }

    /**
     * @param value         the percentage, e.g. 12.5 for 12.5%
     * @param decimalPlaces the number of digits shown after the decimal point
     */
    public Percentage(double value, int decimalPlaces) {
        this.value = value;
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Reads a percentage written by {@link #toXML()}.
     */
    public Percentage(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public double doubleValue() {
        return value;
    }

    public float floatValue() {
        return (float) value;
    }

    public long longValue() {
        return (long) value;
    }

    public int intValue() {
        return (int) value;
    }

    public int compareTo(Percentage other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Percentage && Double.compare(value, ((Percentage) o).value) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * @return the value with its decimal places and a percent sign, e.g. "12.50%"
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%." + decimalPlaces + "f%%", value);
    }

    public Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        element.setAttribute(DECIMAL_PLACES, Integer.toString(decimalPlaces));
        element.addContent(new Element(VALUE).setText(Double.toString(value)));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        try {
            value = Double.parseDouble(element.getChildText(VALUE));
            String places = element.getAttributeValue(DECIMAL_PLACES);
            decimalPlaces = places == null ? 0 : Integer.parseInt(places);
        } catch (NumberFormatException | NullPointerException e) {
            throw new XMLSerializationException("Invalid percentage: " + e.getMessage(), e);
        }
    }
}
