package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAddDatabaseProgressResponse", propOrder = {
    "_return"
})
public class GetAddDatabaseProgressResponse {

    // The XML element is named "return", a Java keyword, so the field takes a leading underscore
    // and this annotation maps it back to "return".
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
        // Null when the response held no return element.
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
