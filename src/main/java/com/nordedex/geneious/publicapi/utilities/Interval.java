package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

/**
 * A range of 0-based indices from {@link #getFrom()} (inclusive) to {@link #getToExclusive()} (exclusive). When
 * from is greater than toExclusive the interval runs right to left: Interval(4, -1) covers indices 4 down to 0,
 * the same indices as Interval(0, 5).
 */
public final class Interval implements XMLSerializable {

    private int from;
    private int toExclusive;

    /**
     * @param from the first index (inclusive)
     * @param toExclusive the index after the last one, in the direction of the interval
     */
    public Interval(int from, int toExclusive) {
        this.from = from;
        this.toExclusive = toExclusive;
    }

    /**
     * Creates an interval from the element written by {@link #toXML()}.
     */
    public Interval(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    /**
     * @return the first index of this interval, in its direction
     */
    public int getFrom() {
        return from;
    }

    /**
     * @return the index after the last index of this interval, in its direction
     */
    public int getToExclusive() {
        return toExclusive;
    }

    /**
     * @return true if this interval runs right to left
     */
    private boolean isReversed() {
        return from > toExclusive;
    }

    /**
     * @return the smallest index in this interval
     */
    public int getMin() {
        return isReversed() ? toExclusive + 1 : from;
    }

    /**
     * @return one more than the largest index in this interval
     */
    public int getMaxExclusive() {
        return isReversed() ? from + 1 : toExclusive;
    }

    /**
     * @return the largest index in this interval
     */
    public int getMaxInclusive() {
        return getMaxExclusive() - 1;
    }

    /**
     * @return the number of indices in this interval
     */
    public int getLength() {
        return getMaxExclusive() - getMin();
    }

    /**
     * @param index an index
     * @return true if the index is in this interval
     */
    public boolean contains(int index) {
        return index >= getMin() && index < getMaxExclusive();
    }

    /**
     * @param other another interval
     * @return the indices in both intervals, running left to right, or null if they don't overlap
     */
    public Interval getIntersectionWith(Interval other) {
        int min = Math.max(getMin(), other.getMin());
        int maxExclusive = Math.min(getMaxExclusive(), other.getMaxExclusive());
        return min < maxExclusive ? new Interval(min, maxExclusive) : null;
    }

    /**
     * @param offset the distance to move by
     * @return this interval moved by offset, keeping its direction
     */
    public Interval offsetBy(int offset) {
        return new Interval(from + offset, toExclusive + offset);
    }

    public Element toXML() {
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(new Element("from").setText(Integer.toString(from)));
        element.addContent(new Element("toExclusive").setText(Integer.toString(toExclusive)));
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        try {
            from = Integer.parseInt(element.getChildText("from"));
            toExclusive = Integer.parseInt(element.getChildText("toExclusive"));
        } catch(NumberFormatException e) {
            throw new XMLSerializationException("Invalid interval: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Interval)) {
            return false;
        }
        Interval other = (Interval) o;
        return from == other.from && toExclusive == other.toExclusive;
    }

    @Override
    public int hashCode() {
        return 31 * from + toExclusive;
    }

    @Override
    public String toString() {
        return "[" + from + "," + toExclusive + ")";
    }
}
