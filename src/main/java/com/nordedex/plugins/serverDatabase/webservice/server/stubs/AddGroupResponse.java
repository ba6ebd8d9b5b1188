/*
 * Empty JAXB binding for addGroupResponse; having no fields, it marshals to an element with no
 * content.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addGroupResponse")
public class AddGroupResponse {

}
