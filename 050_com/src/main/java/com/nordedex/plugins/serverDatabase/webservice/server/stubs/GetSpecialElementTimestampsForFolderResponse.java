/*
 * JAXB-bound reply whose only content is RemoteElementTimestamp entries, each marshalled as a
 * return element; it is shaped like the all-timestamps reply.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSpecialElementTimestampsForFolderResponse", propOrder = {"_return"})
public class GetSpecialElementTimestampsForFolderResponse {

    // The underscore avoids the return keyword; this annotation restores the element name.
    @XmlElement(name = "return")
    protected List<RemoteElementTimestamp> _return;

    public List<RemoteElementTimestamp> getReturn() {
        // If no return element was unmarshalled the field is still null, so an empty list is made
        // here.
        if (_return == null) {
            _return = new ArrayList<RemoteElementTimestamp>();
        }
        // The returned list is the object's own, so added entries are marshalled.
        return this._return;
    }

}
