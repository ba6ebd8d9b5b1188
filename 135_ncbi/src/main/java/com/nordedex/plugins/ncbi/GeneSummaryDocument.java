/*
 * Specializes NCBISummaryDocument for gene summaries, taking name, organism and description from
 * summary items through the inherited getItemText and using the summary id as accession and URN
 * key. It also walks the nested GenomicInfo items for the chromosome's versioned accession. That
 * value is stored as a field under versionedAccessionKey both at construction and whenever the
 * document is reinitialized from an element. The displayable field list is built once per
 * instance.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GeneSummaryDocument extends NCBISummaryDocument {

    public String getDatabaseName() {
        return "NCBI_gene";
    }

    public GeneSummaryDocument() {
    }

    public GeneSummaryDocument(Element el, int length) {
        // After the parent has read the summary element, the chromosome accession is extracted
        // from it.
        super(el, length);
        readChromosomeAccession(el);
    }

    /**
     * Walks the Items "GenomicInfo", then "GenomicInfoType", then "ChrAccVer". Because getItem
     * accepts a null parent, a missing level at any depth leaves the field unset instead of
     * failing.
     */
    private void readChromosomeAccession(Element el) {
        Element genomicInfo = getItem(el, "GenomicInfo");
        Element type = getItem(genomicInfo, "GenomicInfoType");
        Element chrAcc = getItem(type, "ChrAccVer");
        if (chrAcc != null) {
            setFieldValue(versionedAccessionKey, chrAcc.getText());
        }
    }

    @Override
    protected void initFromElement(Element el) {
        // The chromosome accession is read again after the parent initializes, so reinitialized
        // documents keep the field.
        super.initFromElement(el);
        readChromosomeAccession(el);
    }

    /**
     * Returns the first Item child whose Name attribute matches exactly. A null parent gives null,
     * which lets lookups be chained.
     */
    private static Element getItem(Element referenceElement, String itemName) {
        if (referenceElement == null) {
            return null;
        }
        List<Element> items = referenceElement.getChildren("Item");
        for (Element item : items) {
            String name = item.getAttributeValue("Name");
            if (itemName.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Used as the key both for storing the value with setFieldValue and for reading it in
     * getVersionedAccession.
     */
    private static String versionedAccessionKey = "versionedGenomeAccession";

    /**
     * Built on the first call and then reused for the life of the instance.
     */
    private List<DocumentField> displayableFields = null;

    public List<DocumentField> getDisplayableFields() {
        if (displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.ORGANISM_FIELD);
            displayableFields.add(DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource"));
            displayableFields.add(DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID"));
            displayableFields.add(DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases"));
            displayableFields.add(DocumentField.ACCESSION_FIELD);
        }
        return displayableFields;
    }

    @Override
    public String getAccession() {
        // Routes through getFieldValue, so the accession is the summary id.
        return (String) getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    String getVersionedAccession() {
        return (String) getFieldValue(versionedAccessionKey);
    }

    @Override
    public Object getFieldValue(String code) {

        if (code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getSummaryId();
        }

        if (code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getItemText("Orgname");
        }

        return super.getFieldValue(code);
    }

    public String getName() {
        String theName = getItemText("Name");
        // Produces "Name - id", or the id alone when there is no Name item.
        return (theName == null ? "" : getItemText("Name") + " - ") + getSummaryId();
    }

    public URN getURN() {
        return new URN("gene-summary", "ncbi", getSummaryId());
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        // Falls back from Description to Summary to Orgname, and returns null when none is
        // present.
        if (getItemText("Description") != null) {
            return getItemText("Description");
        }
        if (getItemText("Summary") != null) {
            return getItemText("Summary");
        }
        return getItemText("Orgname");
    }
}
