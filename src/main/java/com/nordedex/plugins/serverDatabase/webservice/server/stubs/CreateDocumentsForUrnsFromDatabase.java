/*
 * JAXB-bound type holding a list of strings as its single property, each marshalled as a repeated
 * arg0 element.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createDocumentsForUrnsFromDatabase", propOrder = {"arg0"})
public class CreateDocumentsForUrnsFromDatabase {

    // Without an XmlElement annotation, the element name defaults to the field name, arg0.
    protected List<String> arg0;

    public List<String> getArg0() {
        // The list is created on first access, so no arg0 elements read back as an empty list, not
        // null.
        if (arg0 == null) {
            arg0 = new ArrayList<String>();
        }
        // Callers supply values by adding to this live list; there is no setter.
        return this.arg0;
    }

}
