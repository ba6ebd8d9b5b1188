/*
 * Empty JAXB binding for editUserResponse; it has no fields and marshals to an empty element.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "editUserResponse")
public class EditUserResponse {

}
