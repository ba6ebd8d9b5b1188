/*
 * Response bean for a full-document retrieval submission, binding one int under the element name
 * return; the underscore on the field only avoids the Java keyword.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitFullDocumentRetrievalJobResponse", propOrder = {
        "_return"
})
public class SubmitFullDocumentRetrievalJobResponse {
    @XmlElement(name = "return")
    protected int _return;

    public int getReturn() {
        return _return;
    }

    public void setReturn(int value) {
        this._return = value;
    }
}
