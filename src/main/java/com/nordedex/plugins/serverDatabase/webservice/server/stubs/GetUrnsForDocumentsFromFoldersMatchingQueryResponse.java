/*
 * JAXB-bound reply holding a list of strings, each marshalled as one return element, as the only
 * content of the type.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUrnsForDocumentsFromFoldersMatchingQueryResponse", propOrder = {"_return"})
public class GetUrnsForDocumentsFromFoldersMatchingQueryResponse {

    // The element is return on the wire; the underscore avoids the Java keyword.
    @XmlElement(name = "return")
    protected List<String> _return;

    public List<String> getReturn() {
        // Lazy creation means an empty or absent return section reads as an empty list, never
        // null.
        if (_return == null) {
            _return = new ArrayList<String>();
        }
        // No setter exists; the reply is filled by adding to this returned list.
        return this._return;
    }

}
