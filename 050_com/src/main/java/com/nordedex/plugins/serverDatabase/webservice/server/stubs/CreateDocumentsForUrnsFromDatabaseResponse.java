/*
 * JAXB-bound reply that carries a list of RemoteDocumentElement items, each marshalled as one
 * repeated return element, in schema order.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createDocumentsForUrnsFromDatabaseResponse", propOrder = {"_return"})
public class CreateDocumentsForUrnsFromDatabaseResponse {

    // The field is called _return because return is a Java keyword; this annotation restores the
    // wire name.
    @XmlElement(name = "return")
    protected List<RemoteDocumentElement> _return;

    public List<RemoteDocumentElement> getReturn() {
        // Lazy creation means the getter never yields null, even when no return element was
        // unmarshalled.
        if (_return == null) {
            _return = new ArrayList<RemoteDocumentElement>();
        }
        // The live list is returned, so callers fill the reply by adding to it; there is no
        // setter.
        return this._return;
    }

}
