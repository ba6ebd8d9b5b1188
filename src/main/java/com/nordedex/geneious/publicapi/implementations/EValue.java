package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Locale;

import org.jdom.Element;

/**
 * The expect value of a search hit, shown in scientific notation with a given number of significant
 * digits ("1.2e-5"). E-values are ordered by their value, smallest (best) first.
 */
public final class EValue implements Comparable<EValue>, XMLSerializable {

    private static final String VALUE = "value";
    private static final String SIGNIFICANT_DIGITS = "significantDigits";

    private double value;
    private int significantDigits;

    /**
     * An E-value shown with two significant digits.
     */
    public EValue(double value) {
        this(value, 2);
    }

    /**
     * @param value             the expect value
     * @param significantDigits the number of significant digits shown, at least 1
     */
    public EValue(double value, int significantDigits) {
        this.value = value;
        this.significantDigits = Math.max(1, significantDigits);
    }

    /**
     * Reads an E-value written by {@link #toXML()}.
     */
    public EValue(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public double doubleValue() {
        return value;
    }

    public int compareTo(EValue other) {
        return Double.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EValue && Double.compare(value, ((EValue) o).value) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * @return "0" for 0, otherwise the value in scientific notation without a leading zero or plus sign
     *         in the exponent, e.g. "1.2e-5" or "3.0e2"
     */
    @Override
    public String toString() {
        if (value == 0) {
            return "0";
        }
        String text = String.format(Locale.US, "%." + (significantDigits - 1) + "e", value);
        int e = text.indexOf('e');
        String mantissa = text.substring(0, e);
        int exponent = Integer.parseInt(text.substring(e + 1));
        return mantissa + "e" + exponent;
    }

    public Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        element.setAttribute(SIGNIFICANT_DIGITS, Integer.toString(significantDigits));
        element.addContent(new Element(VALUE).setText(Double.toString(value)));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        try {
            value = Double.parseDouble(element.getChildText(VALUE));
            String digits = element.getAttributeValue(SIGNIFICANT_DIGITS);
            significantDigits = digits == null ? 2 : Math.max(1, Integer.parseInt(digits));
        } catch (NumberFormatException | NullPointerException e) {
            throw new XMLSerializationException("Invalid E-value: " + e.getMessage(), e);
        }
    }
}
