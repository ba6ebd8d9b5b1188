/*
 * JAXB-bound response holding a single RemoteFolderInformation, marshalled under the element name
 * return.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createChildFolderInDatabaseResponse", propOrder = {
    "_return"
})
public class CreateChildFolderInDatabaseResponse {

    // The field carries a leading underscore because return is a Java keyword; the annotation
    // restores the wire name return.
    @XmlElement(name = "return")
    protected RemoteFolderInformation _return;

    public RemoteFolderInformation getReturn() {
        return _return;
    }

    public void setReturn(RemoteFolderInformation value) {
        this._return = value;
    }

}
