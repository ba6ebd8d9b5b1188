/*
 * Binds the XML type initialize; it has no fields, so it marshals with no child elements.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "initialize")
public class Initialize {


}
