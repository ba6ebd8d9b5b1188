/*
 * JAXB binding for an XML type with no child elements, so an instance marshals to an empty element
 * carrying no data.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setFolderViewDocumentResponse")
public class SetFolderViewDocumentResponse {

}
