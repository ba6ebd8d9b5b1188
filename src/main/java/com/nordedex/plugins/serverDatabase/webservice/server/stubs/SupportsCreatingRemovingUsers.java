/*
 * Maps an XML type with no child elements to a class without fields, so instances carry no data
 * either way.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "supportsCreatingRemovingUsers")
public class SupportsCreatingRemovingUsers {

}
