/*
 * Specializes NCBISummaryDocument for genome summaries, reading caption, title, dates and length
 * from the summary's Item children. The GI is taken from the "Extra" item by cutting out the text
 * between "gi|" and the next bar. It serves as the accession, and its absence raises an exception.
 * A sequence length field is offered only when the Length item parses as an integer.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.DateUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GenomeSummaryDocument extends NCBISummaryDocument {

    public GenomeSummaryDocument(Element xml, int truncated) {
        super(xml, truncated);
    }

    @Override
    public String getAccession() {
        // Throws a RuntimeException when no GI can be extracted from the Extra item.
        String gi = getGi();
        if (gi == null) {
            throw new RuntimeException("A Genome summary must have a id field!");
        }
        return gi;
    }

    public String getDatabaseName() {
        return "NCBI_genome";
    }

    public GenomeSummaryDocument() {
    }

    public String getExtraGi() {
        return parseGi(getItemText("Extra"));
    }


    private List<DocumentField> displayableFields = null;

    /**
     * The Sequence Length field is added only when getLength finds a valid integer. Because the
     * list is cached on the first call, that decision is made once per instance.
     */
    public List<DocumentField> getDisplayableFields() {
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            if (getLength() != -1) {

                displayableFields.add(DocumentField.createIntegerField("Sequence Length", "Sequence Length", "sequence_length"));
            }

        }
        return displayableFields;
    }

    public String getName() {
        return getItemText("Caption");
    }

    public String getDescription() {
        return getItemText("Title");
    }

    public Date getCreationDate() {
        return DateUtilities.parseDate(getItemText("CreateDate"));
    }

    public URN getURN() {
        return new URN("genome-summary", "ncbi", getSummaryId());
    }

    public String getGi() {
        // Scans the inherited summaryElement for the first Item named "Extra" and parses its text.
        // Returns null when there is no such item or no GI in it.
        List<Element> items = summaryElement.getChildren("Item");
        if (items == null) {
            return null;
        }
        for (Object item : items) {
            if (item instanceof Element) {
                Element e = (Element) item;
                String attributeValue = e.getAttributeValue("Name");
                if ("Extra".equals(attributeValue)) {
                    return parseGi(e.getText());
                }
            }
        }
        return null;
    }

    /**
     * For "gi|123|ref|X|" the start is 3 and the end is 6, giving "123". A missing "gi|" makes
     * indexOf return -1, which becomes 2 after adding 3, hence the check against 2.
     */
    private static String parseGi(String extraText) {
        int gistart = extraText.indexOf("gi|") + 3;
        int giend = extraText.indexOf("|", gistart);
        if (gistart == 2 || giend == -1) {
            return null;
        }
        return extraText.substring(gistart, giend);
    }

    @Override
    public Object getFieldValue(String code) {
        // The modified date comes from the UpdateDate item, and "sequence_length" matches the code
        // of the field added in getDisplayableFields.
        if (code.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return DateUtilities.parseDate(getItemText("UpdateDate"));
        }
        if (code.equals("sequence_length")) {
            return getLength();
        }
        return super.getFieldValue(code);
    }

    /**
     * Returns -1 when the Length item is absent or not a valid integer; -1 is the value
     * getDisplayableFields tests.
     */
    private int getLength() {
        String lengthString = getItemText("Length");
        if (lengthString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
