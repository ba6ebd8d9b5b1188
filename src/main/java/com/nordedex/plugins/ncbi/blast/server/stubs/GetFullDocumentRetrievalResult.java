package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFullDocumentRetrievalResult", propOrder = {
    "arg0"
})
public class GetFullDocumentRetrievalResult {

    // The element is named arg0 on the wire, so renaming the field breaks the mapping. A missing
    // element reads as 0.
    protected int arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     */
    public int getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

}
