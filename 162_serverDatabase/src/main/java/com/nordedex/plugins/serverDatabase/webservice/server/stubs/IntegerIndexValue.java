/*
 * JAXB binding for the integerIndexValue schema type; it adds no fields and inherits everything
 * from IndexValue.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerIndexValue")
public class IntegerIndexValue extends IndexValue {

}
