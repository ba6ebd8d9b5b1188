/*
 * Binds removeDatabaseResponse, which has no fields; ObjectFactory wraps it as an empty
 * removeDatabaseResponse JAXBElement.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "removeDatabaseResponse")
public class RemoveDatabaseResponse {


}
