/*
 * Holds a name and a jagged int array of trace values, and writes them to XML and reads them back.
 * toXML writes a "values" element with one "value" child per row, each holding its numbers
 * separated by spaces, plus a "name" element. fromXML reverses this. The no-argument constructor
 * leaves both fields null for fromXML to fill.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class MicrosatsDocument implements PluginDocument {
    private int[][] values;
    private String name;

    public MicrosatsDocument() {
    }

    public MicrosatsDocument(String name, int[][] values) {
        this.values = values;
        this.name = name;
    }

    /**
     * Returns the stored array itself, not a copy, so the viewer works on the same data.
     */
    public int[][] getValues() {
        return values;
    }

    public void setValues(int[][] values) {
        this.values = values;
    }

    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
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
        return null;
    }

    public String getDescription() {
        return "An ABI raw trace";
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element e = new Element("MicrosatsDocument");
        Element chromatograms = new Element("values");
        // One "value" element is written per row, in row order, which fromXML relies on to rebuild
        // the rows.
        for(int i = 0; i < values.length; i++) {
            Element chromatogram = new Element("value");
            chromatogram.setText(intToString(values[i]));
            chromatograms.addContent(chromatogram);
        }
        e.addContent(chromatograms);
        e.addContent(new Element("name").setText(name));
        return e;
    }

    /**
     * Joins the numbers with single spaces and no trailing space; for example {3, -1, 7} gives "3
     * -1 7" and an empty array gives "".
     */
    public String intToString(int[] arr) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < arr.length; i++) {
            if(i > 0) {
                sb.append(" ");
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    public void fromXML(Element element) throws XMLSerializationException {
        try {
            name = element.getChildText("name");
            List<Element> chromatogramElements = element.getChild("values").getChildren("value");
            // The number of rows comes from the number of "value" children, and each row's length
            // from its own count of tokens, so rows may differ in length.
            values = new int[chromatogramElements.size()][];
            for(int i = 0; i < chromatogramElements.size(); i++) {
                String[] vals = chromatogramElements.get(i).getText().split(" ");
                int[] chromatogram = new int[vals.length];
                for(int j = 0; j < chromatogram.length; j++) {
                    chromatogram[j] = Integer.parseInt(vals[j]);
                }
                values[i] = chromatogram;
            }
        }
        catch(Exception e) {
            // Any failure, such as a missing "values" element or a token that is not a number, is
            // printed here and not thrown to the caller.
            e.printStackTrace();
        }
    }
}
