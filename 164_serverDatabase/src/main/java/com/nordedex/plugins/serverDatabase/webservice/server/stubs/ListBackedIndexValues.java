/*
 * Maps a JAXB type whose only payload is one list of untyped objects. Its getter creates that list
 * on first call and returns the same list each time, so callers fill it in place.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listBackedIndexValues", propOrder = {
    "values"
})
@XmlSeeAlso({
    // Listing these subclasses lets JAXB bind them whenever this base type is in its context.
    LongIndexValues.class,
    IntegerIndexValues.class,
    FloatIndexValues.class,
    DoubleIndexValues.class,
    BooleanIndexValues.class,
    DateIndexValues.class
})
public class ListBackedIndexValues
    extends IndexValues
{

    @XmlElement(nillable = true)
    protected List<Object> values;

    // There is no setter, so the list returned here is the only way to change the values.
    public List<Object> getValues() {
        if (values == null) {
            values = new ArrayList<Object>();
        }
        return this.values;
    }

}
