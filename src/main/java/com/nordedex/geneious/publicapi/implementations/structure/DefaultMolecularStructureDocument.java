package com.nordedex.geneious.publicapi.implementations.structure;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AbstractPluginDocument co-implementation of MolecularStructureDocument that holds implementation code that would otherwise be
 * repeated in each subclass of the interface.
 */
public class DefaultMolecularStructureDocument extends AbstractPluginDocument
        implements MolecularStructureDocument
{
    /**
     * Keys under which setDefaultValues stores the raw structure text and the name; getStructure
     * and getName read them back.
     */
    static final String DATA_FIELD = "data";
    static final String DEFAULT_NAME_FIELD = "defaultName";
    static final String DEFAULT_DATE_FIELD = "defaultDate";

    public void setDefaultValues(String defaultName, Date defaultDate, String data)
    {
        setFieldValue(DEFAULT_DATE_FIELD, defaultDate);
        setFieldValue(DATA_FIELD, data);
        setFieldValue(DEFAULT_NAME_FIELD, defaultName);
    }

    @Override
    public List<DocumentField> getDisplayableFields()
    {
        return new ArrayList<DocumentField>();
    }


    /**
     * @return the date given to setDefaultValues, else the date the document was made
     */
    @Override
    public Date getCreationDate()
    {
        Date date = (Date) getFieldValue(DEFAULT_DATE_FIELD);
        return date != null ? date : super.getCreationDate();
    }

    /**
     * @return a short summary of the structure: its name
     */
    public String getSummary()
    {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return (String) getFieldValue(DEFAULT_NAME_FIELD);
    }


    /**
     * @return no description; structure files carry none beyond their name
     */
    public String getDescription()
    {
        return null;
    }

    protected final int maxLength = 30000;
    /**
     * {@inheritDoc}
     */
    @Override
    public String toHTML()
    {
        String text = getStructure();
        if (text.length() > maxLength) {
            // The cut runs to the end of the line that crosses maxLength and keeps its newline.
            // For example, a newline at 30012 gives offset 30013; with no later newline, indexOf
            // gives -1, the max gives 30000, and the offset becomes 30001.
            int offset = Math.max(text.indexOf("\n", maxLength), maxLength) + 1;
            if (offset < 0) {
                offset = maxLength;
            }

            text = text.substring(0, offset) + " ...";
        }
        return "<pre>" + escapeHtml(text) + "</pre>";
    }

    /**
     * Escapes the five HTML-special characters so the structure text shows literally inside the
     * pre block.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the structure file's text
     */
    public String getStructure()
    {
        return (String) getFieldValue(DATA_FIELD);
    }

}
