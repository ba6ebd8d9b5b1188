package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBlastResultResponse", propOrder = {
    "_return"
})
public class GetBlastResultResponse {

    // "return" is a Java keyword, so the field is renamed and mapped back here. A response without
    // a return element leaves this null.
    @XmlElement(name = "return")
    protected ExportedDocumentsData _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link ExportedDocumentsData }
     *     
     */
    public ExportedDocumentsData getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExportedDocumentsData }
     *     
     */
    public void setReturn(ExportedDocumentsData value) {
        this._return = value;
    }

}
