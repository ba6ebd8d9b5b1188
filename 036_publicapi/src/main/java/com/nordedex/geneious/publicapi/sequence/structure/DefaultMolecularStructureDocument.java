package com.nordedex.geneious.publicapi.sequence.structure;

import com.nordedex.geneious.publicapi.documents.DefaultDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DefaultDocument co-implementation of MolecularStructure that holds implementation code that would otherwise be
 * repeated in each subclass of the interface.
 */
public class DefaultMolecularStructureDocument extends DefaultDocument
        implements MolecularStructure
{
    /**
     * Keys under which setDefaultValues stores the raw structure text and the name; getStructure
     * and getName read them back.
     */
    static final String DATA_FIELD = "data";
    static final String DEFAULT_NAME_FIELD = "defaultName";

    public void setDefaultValues(String defaultName, Date defaultDate, String data)
    {
        setCreated(defaultDate);
        setFieldValue(DATA_FIELD, data);
        setFieldValue(DEFAULT_NAME_FIELD, defaultName);
    }

    @Override
    public List<DocumentField> getDisplayableFields()
    {
        return new ArrayList<DocumentField>();
    }


    /**
     * {@inheritDoc}
     */
    @Override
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
     * {@inheritDoc}
     */
    @Override
    public String getStructure()
    {
        return (String) getFieldValue(DATA_FIELD);
    }

}
