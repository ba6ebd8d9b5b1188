/*
 * Carries one document over a JAXB-bound web service: its URN, referenced URNs, an unread flag,
 * binary payloads as DataHandlers, and typed lists of index values. Single-valued fields have a
 * getter and a setter. Each list field has only a getter, which creates an empty list on first
 * call and then returns that same list, so callers fill it in place and never see a null list.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder sequence fixes the order of child elements in the XML. It must name every bound
 * field, so it has to change whenever a field is added or removed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteAnnotatedPluginDocument", propOrder = {
        "urnString",
        "refUrnStrings",
        "unread",
        "annotatedDocumentHandler",
        "pluginDocumentHandler",
        "fileHandlers",
        "fileDataInDatabase",
        "docFieldHandlers",
        "booleanIndexValues",
        "dateIndexValues",
        "doubleIndexValues",
        "floatIndexValues",
        "integerIndexValues",
        "longIndexValues",
        "stringIndexValues"
})
public class RemoteAnnotatedPluginDocument {

    // Stays null until set. Unlike the lists, this field gets no lazy default, so readers must
    // handle null.
    protected String urnString;
    @XmlElement(nillable = true)
    protected List<String> refUrnStrings;
    // Because this is a primitive, it reads false until it is set or unmarshalled.
    protected boolean unread;
    // Binding a DataHandler with this MIME type makes JAXB treat the content as raw binary, which
    // can travel as an attachment instead of inline text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler annotatedDocumentHandler;
    @XmlMimeType("application/octet-stream")
    protected DataHandler pluginDocumentHandler;
    @XmlElement(nillable = true)
    protected List<FileDataHandler> fileHandlers;
    @XmlElement(nillable = true)
    protected List<FileDataInDatabase> fileDataInDatabase;
    // Each DataHandler in this list is also bound as binary content. With nillable, a null entry
    // is written as a nil element, so list positions are kept.
    @XmlElement(nillable = true)
    @XmlMimeType("application/octet-stream")
    protected List<DataHandler> docFieldHandlers;
    // Index values are split into one typed list per kind of value, and each list uses the same
    // lazy-list pattern.
    @XmlElement(nillable = true)
    protected List<BooleanIndexValues> booleanIndexValues;
    @XmlElement(nillable = true)
    protected List<DateIndexValues> dateIndexValues;
    @XmlElement(nillable = true)
    protected List<DoubleIndexValues> doubleIndexValues;
    @XmlElement(nillable = true)
    protected List<FloatIndexValues> floatIndexValues;
    @XmlElement(nillable = true)
    protected List<IntegerIndexValues> integerIndexValues;
    @XmlElement(nillable = true)
    protected List<LongIndexValues> longIndexValues;
    @XmlElement(nillable = true)
    protected List<StringIndexValues> stringIndexValues;

    public String getUrnString() {
        return urnString;
    }

    public void setUrnString(String value) {
        this.urnString = value;
    }

    // Creates the list on first call and returns the field itself, so additions made through the
    // result change this object. There is no setter to replace the list.
    public List<String> getRefUrnStrings() {
        if (refUrnStrings == null) {
            refUrnStrings = new ArrayList<String>();
        }
        return this.refUrnStrings;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean value) {
        this.unread = value;
    }

    public DataHandler getAnnotatedDocumentHandler() {
        return annotatedDocumentHandler;
    }

    public void setAnnotatedDocumentHandler(DataHandler value) {
        this.annotatedDocumentHandler = value;
    }

    public DataHandler getPluginDocumentHandler() {
        return pluginDocumentHandler;
    }

    public void setPluginDocumentHandler(DataHandler value) {
        this.pluginDocumentHandler = value;
    }

    // A field left null, for example after unmarshalling XML that has no such elements, becomes an
    // empty list here.
    public List<FileDataHandler> getFileHandlers() {
        if (fileHandlers == null) {
            fileHandlers = new ArrayList<FileDataHandler>();
        }
        return this.fileHandlers;
    }

    public List<FileDataInDatabase> getFileDataInDatabase() {
        if (fileDataInDatabase == null) {
            fileDataInDatabase = new ArrayList<FileDataInDatabase>();
        }
        return this.fileDataInDatabase;
    }

    public List<DataHandler> getDocFieldHandlers() {
        if (docFieldHandlers == null) {
            docFieldHandlers = new ArrayList<DataHandler>();
        }
        return this.docFieldHandlers;
    }

    public List<BooleanIndexValues> getBooleanIndexValues() {
        if (booleanIndexValues == null) {
            booleanIndexValues = new ArrayList<BooleanIndexValues>();
        }
        return this.booleanIndexValues;
    }

    public List<DateIndexValues> getDateIndexValues() {
        if (dateIndexValues == null) {
            dateIndexValues = new ArrayList<DateIndexValues>();
        }
        return this.dateIndexValues;
    }

    public List<DoubleIndexValues> getDoubleIndexValues() {
        if (doubleIndexValues == null) {
            doubleIndexValues = new ArrayList<DoubleIndexValues>();
        }
        return this.doubleIndexValues;
    }

    public List<FloatIndexValues> getFloatIndexValues() {
        if (floatIndexValues == null) {
            floatIndexValues = new ArrayList<FloatIndexValues>();
        }
        return this.floatIndexValues;
    }

    public List<IntegerIndexValues> getIntegerIndexValues() {
        if (integerIndexValues == null) {
            integerIndexValues = new ArrayList<IntegerIndexValues>();
        }
        return this.integerIndexValues;
    }

    public List<LongIndexValues> getLongIndexValues() {
        if (longIndexValues == null) {
            longIndexValues = new ArrayList<LongIndexValues>();
        }
        return this.longIndexValues;
    }

    // This is the last of the typed lists. As with the others, calling it on a fresh object
    // allocates an empty list, so even a plain read sets the field.
    public List<StringIndexValues> getStringIndexValues() {
        if (stringIndexValues == null) {
            stringIndexValues = new ArrayList<StringIndexValues>();
        }
        return this.stringIndexValues;
    }
}
