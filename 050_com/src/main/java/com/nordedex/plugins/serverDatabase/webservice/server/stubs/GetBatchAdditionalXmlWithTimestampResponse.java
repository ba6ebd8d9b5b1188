/*
 * JAXB-bound response wrapping a single RemoteAdditionalXml, exchanged as the element return.
 * getReturn yields null until JAXB or setReturn fills it.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBatchAdditionalXmlWithTimestampResponse", propOrder = {
    "_return"
})
public class GetBatchAdditionalXmlWithTimestampResponse {

    // The underscore prefix avoids the Java keyword, while the XML element name stays return.
    @XmlElement(name = "return")
    protected RemoteAdditionalXml _return;

    public RemoteAdditionalXml getReturn() {
        return _return;
    }

    public void setReturn(RemoteAdditionalXml value) {
        this._return = value;
    }

}
