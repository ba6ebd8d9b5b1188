/*
 * JAXB-bound reply carrying a plain list of strings, each written as a repeated return element in
 * list order.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAdditionalXmlKeysResponse", propOrder = {"_return"})
public class GetAdditionalXmlKeysResponse {

    // Because return is a Java keyword, the field is named _return and mapped back here.
    @XmlElement(name = "return")
    protected List<String> _return;

    public List<String> getReturn() {
        // A missing return element leaves the field null; the getter returns an empty list
        // instead.
        if (_return == null) {
            _return = new ArrayList<String>();
        }
        // The live list is handed out, so strings added to it are marshalled.
        return this._return;
    }

}
