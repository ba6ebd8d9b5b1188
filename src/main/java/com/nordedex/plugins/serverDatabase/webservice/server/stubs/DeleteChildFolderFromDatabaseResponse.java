/*
 * JAXB-bound response wrapping one RemoteDocumentRemovalResult, written and read as the element
 * return.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteChildFolderFromDatabaseResponse", propOrder = {
    "_return"
})
public class DeleteChildFolderFromDatabaseResponse {

    // This field is object-typed, so unlike the primitive-valued responses it stays null when the
    // element is missing from the message.
    @XmlElement(name = "return")
    protected RemoteDocumentRemovalResult _return;

    public RemoteDocumentRemovalResult getReturn() {
        return _return;
    }

    public void setReturn(RemoteDocumentRemovalResult value) {
        this._return = value;
    }

}
