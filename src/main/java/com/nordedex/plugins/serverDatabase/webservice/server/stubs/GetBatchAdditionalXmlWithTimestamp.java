/*
 * JAXB-bound request with the same field layout as GetBatchAdditionalXml: arg0 and arg3 are
 * strings, arg1 is a list of strings and arg2 is an int, marshalled in that propOrder.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBatchAdditionalXmlWithTimestamp", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3"
})
public class GetBatchAdditionalXmlWithTimestamp {

    protected String arg0;
    protected List<String> arg1;
    // An unset int is still marshalled, with the value 0.
    protected int arg2;
    protected String arg3;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    // An empty ArrayList is built on the first call and the same instance is returned afterwards,
    // so additions made through it are what gets marshalled.
    public List<String> getArg1() {
        if (arg1 == null) {
            arg1 = new ArrayList<String>();
        }
        return this.arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public void setArg2(int value) {
        this.arg2 = value;
    }

    public String getArg3() {
        return arg3;
    }

    public void setArg3(String value) {
        this.arg3 = value;
    }

}
