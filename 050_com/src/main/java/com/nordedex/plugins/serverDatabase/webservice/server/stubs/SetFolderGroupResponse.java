/*
 * JAXB binding for an XML type whose sole content is a sequence of return elements, each mapped to
 * a RemoteIdTimestamp; field access lets JAXB fill the list directly.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setFolderGroupResponse", propOrder = {
    "_return"
})
public class SetFolderGroupResponse {

    @XmlElement(name = "return")
    protected List<RemoteIdTimestamp> _return;

    public List<RemoteIdTimestamp> getReturn() {
        // The list is created on first access, so callers never see null and add items through the
        // returned live list, since no setter exists.
        if (_return == null) {
            _return = new ArrayList<RemoteIdTimestamp>();
        }
        return this._return;
    }

}
