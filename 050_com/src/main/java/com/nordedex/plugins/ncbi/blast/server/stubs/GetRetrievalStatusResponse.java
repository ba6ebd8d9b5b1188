package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRetrievalStatusResponse", propOrder = {
    "_return"
})
public class GetRetrievalStatusResponse {

    // The field is renamed off the Java keyword and mapped back to "return". It is null when the
    // response had no such element.
    @XmlElement(name = "return")
    protected CurrentProgress _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link CurrentProgress }
     *     
     */
    public CurrentProgress getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link CurrentProgress }
     *     
     */
    public void setReturn(CurrentProgress value) {
        this._return = value;
    }

}
