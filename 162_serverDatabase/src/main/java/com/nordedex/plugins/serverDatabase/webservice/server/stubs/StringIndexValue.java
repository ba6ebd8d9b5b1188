/*
 * Maps entries of RemoteAnnotatedPluginDocument's stringIndexValues list to XML type
 * stringIndexValue, adding no fields beyond IndexValue.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringIndexValue")
public class StringIndexValue extends IndexValue {
}
