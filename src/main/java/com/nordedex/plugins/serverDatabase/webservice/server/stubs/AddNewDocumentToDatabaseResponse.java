/*
 * JAXB-bound response holding one long value, exchanged as the XML element return.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addNewDocumentToDatabaseResponse", propOrder = {
    "_return"
})
public class AddNewDocumentToDatabaseResponse {

    // This is a primitive long, so an unset or missing element leaves it at 0 rather than null.
    // The underscore only sidesteps the keyword.
    @XmlElement(name = "return")
    protected long _return;

    public long getReturn() {
        return _return;
    }

    public void setReturn(long value) {
        this._return = value;
    }

}
