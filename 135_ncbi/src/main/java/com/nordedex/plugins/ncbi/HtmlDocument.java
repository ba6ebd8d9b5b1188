/*
 * Holds a name, a date and HTML text as a plain document with no displayable fields, field values
 * or URN. toHTML returns the stored text as it is. Serialization writes the name, the date as
 * epoch milliseconds and the text inside a CDATA section. fromXML reads these back, keeping the
 * previous date when the stored one does not parse.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;

public class HtmlDocument implements PluginDocument {
    private String text;
    private String name;
    private Date date;

    public HtmlDocument(String name, Date date, String text) {
        this.name = name;
        this.date = date;
        this.text = text;

    }

    public HtmlDocument() {
    }

    public Element toXML() {
        Element el = new Element("HtmlDocument");
        el.addContent(new Element("name").setText(name));
        el.addContent(new Element("date").setText("" + date.getTime()));
        // CDATA keeps the HTML markup from being escaped as element text.
        el.addContent(new Element("text").setContent(new CDATA(text)));
        return el;
    }

    public void fromXML(Element el) {
        name = el.getChildText("name");
        String tempDate = el.getChildText("date");
        try {
            // Long.parseLong throws NumberFormatException for both a missing and a non-numeric
            // value, so either case leaves date unchanged: null on a fresh instance.
            date = new Date(Long.parseLong(tempDate));
        } catch (NumberFormatException e) {
        }
        text = el.getChild("text").getText();
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public Object getFieldValue(String code) {
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return date;
    }

    public String getDescription() {
        return "Html file";
    }

    public String toHTML() {
        return text;
    }
}
