/*
 * JAXB-bound request with four positional elements (a string, a list of strings, an int and
 * another string) written in the order arg0 to arg3. Fields are bound directly, so the accessors
 * serve Java callers only.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getBatchAdditionalXml", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3"
})
public class GetBatchAdditionalXml {

    protected String arg0;
    protected List<String> arg1;
    // As a primitive, this is still marshalled when never set, carrying the value 0.
    protected int arg2;
    protected String arg3;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    // There is no setter. The list is created lazily, and callers fill the live list this method
    // returns.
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
