/*
 * JAXB-bound reply whose only content is a list of RemoteStreamHandlerWithId items, each written
 * as a return element.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBatchAdditionalXmlResponse", propOrder = {"_return"})
public class GetBatchAdditionalXmlResponse {

    // The annotation gives the wire name return, which Java forbids as a field name.
    @XmlElement(name = "return")
    protected List<RemoteStreamHandlerWithId> _return;

    public List<RemoteStreamHandlerWithId> getReturn() {
        // Created lazily, so the getter never returns null even for an empty reply.
        if (_return == null) {
            _return = new ArrayList<RemoteStreamHandlerWithId>();
        }
        // No setter exists; populate the reply by adding to the list this returns.
        return this._return;
    }

}
