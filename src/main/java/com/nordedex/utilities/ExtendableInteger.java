/*
 * Wraps a mutable Integer as a Number that can be compared and stored as one XML element named
 * "value" holding its decimal text. The no-argument constructor leaves value null, so fromXML must
 * fill it before any accessor or comparison is used.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import org.jdom.Element;

public class ExtendableInteger extends Number implements Comparable, XMLSerializable
{
	public ExtendableInteger(int val)
	{
		value = val;
	}

	public ExtendableInteger()
	{
	}

	public String toString()
	{
		return value.toString();
	}

	public final int intValue()
	{
		return value.intValue();
	}
	public final long longValue()
	{
		return value.longValue();
	}
	public final float floatValue()
	{
		return value.floatValue();
	}
	public final double doubleValue()
	{
		return (double)value.intValue();
	}

	public final int compareValues( ExtendableInteger other )
	{
		return value.compareTo( other.value );
	}

	public Element toXML()
	{
		Element result = new Element ("value");
		result.setText( value.toString() );
		return result;
	}

	public void fromXML(Element element)
	{
		String strVal = element.getText();
		// Text that is not a decimal integer makes the Integer constructor throw
		// NumberFormatException.
		value = new Integer(strVal);
	}

	public int compareTo(Object o)
	{
		return compareValues((ExtendableInteger)o);
	}
	
	public Integer value;
}
