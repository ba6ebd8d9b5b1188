/*
 * JAXB binding for the integerIndexValues schema type; it adds no members and takes all its
 * content from ListBackedIndexValues.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerIndexValues")
public class IntegerIndexValues
    extends ListBackedIndexValues {


}
