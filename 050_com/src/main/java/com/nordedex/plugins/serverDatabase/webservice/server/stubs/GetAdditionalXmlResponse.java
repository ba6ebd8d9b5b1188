/*
 * JAXB-bound response carrying one RemoteStreamHandler, written under the element name return.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAdditionalXmlResponse", propOrder = {
    "_return"
})
public class GetAdditionalXmlResponse {

    // The field is named _return because return is reserved in Java; the annotation maps it back
    // to the element return.
    @XmlElement(name = "return")
    protected RemoteStreamHandler _return;

    public RemoteStreamHandler getReturn() {
        return _return;
    }

    public void setReturn(RemoteStreamHandler value) {
        this._return = value;
    }

}
