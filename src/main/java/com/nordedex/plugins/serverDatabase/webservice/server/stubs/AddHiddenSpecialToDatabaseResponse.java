/*
 * JAXB-bound response whose only content is a long, marshalled as the element return.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addHiddenSpecialToDatabaseResponse", propOrder = {
    "_return"
})
public class AddHiddenSpecialToDatabaseResponse {

    // As a primitive, the value is never null and reads as 0 if the element was absent from the
    // message.
    @XmlElement(name = "return")
    protected long _return;

    public long getReturn() {
        return _return;
    }

    public void setReturn(long value) {
        this._return = value;
    }

}
