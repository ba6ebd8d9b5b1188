/*
 * Wraps a GenBank or INSD sequence record, held as a JDOM element, as an editable, renamable and
 * searchable sequence document. Facts such as locus, organism, accession, dates and GI are read on
 * demand from child elements whose names begin with a prefix chosen from the root tag. User edits
 * to name, sequence, annotations and circularity go into a SequencePropertiesStorage, which takes
 * precedence over the element. Annotations are built by running each feature-table entry through
 * GenbankFeatureParser, plus an optional extra annotation. toXML writes the overrides back into a
 * clone of the element and fromXML reads them again; edits also tag the name as modified.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.GenbankFeatureParser;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.utilities.XmlUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, EditableSequenceDocument,
        SequenceDocument {
    /**
     * SimpleDateFormat keeps parse state between calls, so parseDate locks on this shared
     * instance. The pattern expects a day, a three-letter month and a four-digit year separated by
     * hyphens.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    private String cachedName = null;

    /**
     * This is "GB" for a GBSeq root and "INSD" otherwise. Every child lookup prepends it, for
     * example "GB" + "Seq_locus" gives "GBSeq_locus".
     */
    protected String prefix;

    /**
     * When set, this is appended after the parsed features and serialized under its own
     * "extraAnnotation" child. Its first interval is also folded into the URN.
     */
    protected SequenceAnnotation extraAnnotation;

    /**
     * Restored from the "summaryId" child in fromXML. toXML writes it back only when the element
     * has no such child.
     */
    private String summaryId;

    /**
     * A record whose sequence length equals this value is renamed with a "Truncated " prefix in
     * initFromElement.
     */
    private int truncatedLength = 0;

    public AbstractGenbankDocument() {
    }

    /**
     * truncatedLength is stored before initFromElement runs because the truncation check there
     * reads it. With a null xml the element stays null, so the document has to be filled later
     * through fromXML.
     */
    public AbstractGenbankDocument(Element xml, int length) {
        truncatedLength = length;
        if (xml != null) {
            initFromElement(xml);
            // The annotations are parsed after initFromElement because the parser needs the prefix
            // and the cloned element that it sets.
            updateAnnotations();
        }
    }

    /**
     * Holds a clone of the record passed in. toXML replaces it with the element it builds, so
     * later reads see the serialized overrides.
     */
    protected volatile Element element;

    /**
     * A molecule type containing "RNA" in any case triggers conversion with
     * SequenceUtilities.asRna. The converted text is stored in properties, so later
     * getCharSequence calls return it without reading the element again.
     */
    private String toRnaIfRna(String sequenceString) {
        if (getMoleculeType().toUpperCase().contains("RNA")) {
            CharSequence newSequence = SequenceUtilities.asRna(sequenceString);
            properties.setSequenceAndAnnotations(newSequence, getSequenceAnnotations());
            sequenceString = newSequence.toString();
        }
        return sequenceString;
    }

    /**
     * The stale override and extra-annotation children are removed from a clone, so the current
     * element is left untouched until the new one is complete. Fresh children are then appended.
     */
    public Element toXML() {
        Element el = (Element) element.clone();
        el.removeChild("GeneiousOverrideProperties");
        el.removeChild("extraAnnotation");
        if (hasCustomName()) {
            properties.setName(getName());
        }
        // No override child is written when the storage returns null.
        Element e = properties.toXML("GeneiousOverrideProperties");
        if (e != null) {
            el.addContent(e);
        }

        if (extraAnnotation != null) {
            el.addContent(XMLSerializer.classToXML("extraAnnotation", extraAnnotation));
        }

        // The check on the existing child keeps toXML from adding a second summaryId when it is
        // called repeatedly.
        if (summaryId != null && el.getChildText("summaryId") == null) {
            XmlUtilities.addTextChild(el, "summaryId", summaryId);
        }
        this.element = el;
        return el;
    }

    /**
     * Annotations are rebuilt from the feature table only when the restored properties held none.
     * If the extra annotation fails to deserialize, the error is printed and extraAnnotation keeps
     * its previous value.
     */
    public void fromXML(Element xml) throws XMLSerializationException {
        initFromElement(xml);
        properties.fromXML(xml.getChild("GeneiousOverrideProperties"));
        if (properties.getSequenceAnnotations() == null) {
            Element extra = xml.getChild("extraAnnotation");
            if (extra != null) {
                try {
                    extraAnnotation = (SequenceAnnotation) XMLSerializer.classFromXML(extra, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
            updateAnnotations();
        }
        summaryId = xml.getChildText("summaryId");
    }

    /**
     * For example, a root named "GBSeq" gives "GB", while "INSDSeq" or any other name gives
     * "INSD".
     */
    private static String getPrefix(Element xml) {
        return "GBSeq".equals(xml.getName()) ? "GB" : "INSD";
    }

    /**
     * The element is cloned so that later changes to the caller's element do not leak in.
     */
    private void initFromElement(Element xml) {
        prefix = getPrefix(xml);
        this.element = (Element) xml.clone();
        // getSequenceLength goes through getCharSequence, which needs the prefix and element set
        // above. For example, with truncatedLength 1000, a 1000-base record named "ABC" becomes
        // "Truncated ABC".
        if (getSequenceLength() == truncatedLength) {
            properties.setName("Truncated " + getName());
        }
    }

    /**
     * The parser may return null for a feature it cannot convert; such features are dropped.
     */
    private void addFeatureAnnotation(Element xml, GenbankFeatureParser factory, List<SequenceAnnotation> annotations) {
        SequenceAnnotation annotation = factory.parseFeature(xml);
        if (annotation != null) {
            annotations.add(annotation);
        }
    }

    /**
     * The GI serves as the URN version. With an extra annotation, GI "12345" and a first interval
     * of 10 to 200 give "12345-10-200". When the record has no GI, the version starts with an
     * empty string.
     */
    public URN getURN() {
        String version = getGi();
        if (extraAnnotation != null) {
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            version = version + "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", "genbank", version);
    }

    /**
     * Returns null when the date element is missing or does not match the date pattern.
     */
    public Date getCreationDate() {
        return parseDate(element.getChildText(prefix + "Seq_create-date"));
    }

    public Date getUpdateDate() {
        return parseDate(element.getChildText(prefix + "Seq_update-date"));
    }

    public void setName(String name) {
        properties.setName(name);
    }

    public boolean hasCustomName() {
        return !GeneralUtilities.safeEquals(getName(), computeName());
    }

    public String getName() {
        return computeName();
    }

    /**
     * Lookup order is the name stored in properties (set by rename, truncation or markModified),
     * then cachedName, then the field chosen by NameField. Any null or empty result falls back to
     * the locus. For example, organismAccession with no organism yields the locus.
     */
    private String computeName() {
        String s = properties.getName();
        if (s != null) {
            return s;
        }
        if (cachedName != null) {
            return cachedName;
        }
        switch (NameField.getNameField()) {
            case accession:
                s = getAccession();
                // An empty accession falls back to the GI.
                if (s == null || s.equals("")) {
                    s = getGi();
                }
                break;
            case locus:
                s = getLocus();
                break;
            case genbankID:
                s = getGi();
                break;
            case organism:
                s = getOrganism();
                break;
            case organismAccession:
                if (getOrganism() != null && getAccession() != null) {
                    s = getOrganism() + " - " + getAccession();
                }
                break;
        }
        if (s == null || s.equals("")) {
            s = getLocus();
        }

        return s;
    }

    private String getLocus() {
        return element.getChildText(prefix + "Seq_locus");
    }


    public String getDescription() {
        return element.getChildText(prefix + "Seq_definition");
    }

    /**
     * Once an edit, RNA conversion or placeholder has stored a sequence in properties, that
     * sequence wins. Otherwise it is rebuilt from the element on every call.
     */
    public final SequenceCharSequence getCharSequence() {
        if (properties.getCharSequence() != null) {
            return properties.getCharSequence();
        }
        return SequenceCharSequence.valueOf(getSequenceChars());
    }

    public int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * When the record has no sequence text, a run of "?" placeholders of the declared length is
     * used, so a length of "5" gives "?????". A missing or non-numeric length gives an empty
     * sequence.
     */
    protected CharSequence getSequenceChars() {
        String sequence = element.getChildText(prefix + "Seq_sequence");
        if (sequence != null) {
            return toRnaIfRna(sequence);
        }
        String lengthString = element.getChildText(prefix + "Seq_length");
        if (lengthString == null) {
            return "";
        }
        int length = 0;
        try {
            length = Integer.parseInt(lengthString);
        } catch (NumberFormatException e) {
            return "";
        }
        CharSequence seq = CharSequenceUtilities.repeatedCharSequence("?", length);
        // The placeholder is stored together with the current annotations, so later calls reuse it
        // instead of rebuilding it.
        properties.setSequenceAndAnnotations(seq, getSequenceAnnotations());
        return seq;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * Returns an empty list, not null, when the record has no other-seqids block. Each id's text
     * is whitespace-normalized.
     */
    public List<String> getOtherSeqIds() {
        Element seqIds = element.getChild(prefix + "Seq_other-seqids");
        List<String> strings = new ArrayList<String>();
        if (seqIds == null) {
            return strings;
        }
        List<Element> ids = seqIds.getChildren(prefix + "Seqid");
        for (Element element : ids) {
            strings.add(element.getTextNormalize());
        }
        return strings;
    }


    /**
     * Takes the first id that starts with "gi|" in any case and returns the text after the first
     * bar, so "gi|12345" gives "12345". Returns "" rather than null when no such id exists.
     */
    public String getGi() {
        List<String> otherSeqIds = getOtherSeqIds();
        for (String otherSeqId : otherSeqIds) {
            if (otherSeqId.toUpperCase().startsWith("GI|")) {
                return otherSeqId.substring(otherSeqId.indexOf("|") + 1);
            }
        }
        return "";
    }

    public String getSource() {
        return element.getChildText(prefix + "Seq_source");
    }

    /**
     * Returns the text inside the first parenthesis pair of the source, so "Homo sapiens (human)"
     * gives "human". Without a complete pair, it returns the whole source, or null when the source
     * equals the organism.
     */
    private String getCommonName() {
        String source = getSource();
        if (source == null) {
            return null;
        }
        // Adding 1 turns a missing "(" into 0, which the check below treats as no bracket.
        int bracketStart = source.indexOf("(") + 1;
        int bracketEnd = source.indexOf(")", bracketStart);

        if (bracketStart == 0 || bracketEnd == -1) {
            if (source.equals(getOrganism())) {
                return null;
            }
            return source;
        }
        return source.substring(bracketStart, bracketEnd);
    }

    public String getOrganism() {
        return element.getChildText(prefix + "Seq_organism");
    }

    protected String getTaxonomy() {
        return element.getChildText(prefix + "Seq_taxonomy");
    }

    public String getMoleculeType() {
        return GenBankSequenceDocument.moleculeTypeFromElement(element.getChild(prefix + "Seq_moltype"));
    }

    /**
     * An explicit circular setting in properties wins. Otherwise the topology element's "value"
     * attribute is used, falling back to its text, and null is returned when the element is
     * absent.
     */
    public String getTopology() {
        if (properties.hasSetCircular()) {
            return properties.isCircular() ? "circular" : "linear";
        }

        Element topologyEl = element.getChild(prefix + "Seq_topology");
        if (topologyEl == null) {
            return null;
        }
        String topology = topologyEl.getAttributeValue("value");
        if (topology == null) {
            topology = element.getChildText(prefix + "Seq_topology");
        }
        return topology;
    }

    public String getAccession() {
        return getAccessionOrModified(false);
    }

    /**
     * An accession stored in properties overrides the record. With the flag set and any name
     * stored in properties, " (modified)" is appended, so "AB000001" becomes "AB000001
     * (modified)".
     */
    public String getAccessionOrModified(boolean includeModifiedIfSet) {
        String fieldValue = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if (fieldValue != null) {
            return fieldValue;
        }
        String result = getPrimaryAccession();
        if (result == null) {
            return null;
        }
        if (includeModifiedIfSet && hasSetName()) result += " (modified)";
        return result;
    }

    /**
     * The primary accession is preferred, with the accession-version used as a fallback.
     */
    String getPrimaryAccession() {
        String acc;
        acc = element.getChildText(prefix + "Seq_primary-accession");
        if (acc == null) {
            acc = element.getChildText(prefix + "Seq_accession-version");
        }
        return acc;
    }

    public boolean hasSetName() {
        return properties.getName() != null;
    }

    /**
     * Missing or unparseable text yields null instead of an exception.
     */
    private static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(date);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    //annotation stuff
    public List<SequenceAnnotation> getSequenceAnnotations() {

        return properties.getSequenceAnnotations();
    }

    /**
     * All annotations in properties are replaced. For circular records the parser receives the
     * sequence length; otherwise it receives -1. The extra annotation is added last.
     */
    private void updateAnnotations() {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        GenbankFeatureParser factory = new GenbankFeatureParser(isCircular() ? getSequenceLength() : -1, prefix, getAccession());
        addFeatures(factory, annotations);
        if (extraAnnotation != null) {
            annotations.add(extraAnnotation);
        }
        properties.setAnnotations(annotations);
    }


    /**
     * Appends to the caller's list and adds nothing when the record has no feature table.
     */
    public void addFeatures(GenbankFeatureParser factory, List<SequenceAnnotation> annotations) {
        Element featureTable = element.getChild(prefix + "Seq_feature-table");
        if (featureTable != null) {
            for (Element annXml : (List<Element>) featureTable.getChildren(prefix + "Feature")) {
                addFeatureAnnotation(annXml, factory, annotations);
            }
        }
    }

    //end of annotation stuff

    public Object getFieldValue(String code) {
        // Maps field codes to the getters above; the code "gid" stands for the GI.
        if (code.equals("gid")) {
            return getGi();
        }
        if (code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        }
        if (code.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMoleculeType();
        }
        if (code.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }
        if (code.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        }
        if (code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            // The display value of the accession carries the modified marker.
            return getAccessionOrModified(true);
        }
        if (code.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getUpdateDate();
        }
        // The first CDS whose transl_table parses to a known GeneticCode supplies the description,
        // so a table of "2" gives the description of GeneticCode.valueOf(2). Non-numeric or
        // unknown tables are skipped, and the universal code is used when no CDS matches.
        if (code.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
            for (SequenceAnnotation annotation : getSequenceAnnotations()) {
                if (annotation.getType().equals("CDS")) {
                    String transl_table_string = annotation.getQualifierValue("transl_table");
                    if (transl_table_string != null && transl_table_string.length() > 0) {
                        try {
                            GeneticCode code1 = GeneticCode.valueOf(Integer.parseInt(transl_table_string));
                            if (code1 == null) {
                                continue;
                            }
                            return code1.getDescription();
                        } catch (NumberFormatException e) {
                            // leave the problem and move on
                        }
                    }

                }
            }
            return GeneticCode.UNIVERSAL.getDescription();
        }
        // Any field code not handled above yields null.
        return null;

    }

    SequencePropertiesStorage getProperties() {
        return properties;
    }

    /**
     * An explicit setting wins; otherwise only a topology of exactly "circular" counts as
     * circular.
     */
    public boolean isCircular() {
        if (properties.hasSetCircular()) {
            return properties.isCircular();
        }
        return "circular".equals(getTopology());
    }

    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getGenbankDisplayableFields();
    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        // The filter gives USE only to elements named with the prefix plus "Seq_keyword" and
        // EXCLUDE to all others, so the search text comes from keywords.
        AdditionalSearchContent.Result mainResult = AdditionalSearchContent.Utilities.textFromElement(element, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element element) {
                if (element.getName().equals(prefix + "Seq_keyword")) {
                    return AdditionalSearchContent.Utilities.Filter.USE;
                }
                return AdditionalSearchContent.Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[]{mainResult};
    }

    /**
     * The field initializer runs before the constructor body, so the storage already exists when
     * the constructor calls initFromElement.
     */
    private SequencePropertiesStorage properties = new SequencePropertiesStorage();

    /**
     * When the sequence is unchanged, only the annotations are replaced and the sequence is not
     * copied into properties. Both paths mark the document modified.
     */
    public void setSequenceAndAnnotations(CharSequence sequenceString, List<SequenceAnnotation> annotations) {
        if (sequenceString.equals(getCharSequence())) {
            properties.setAnnotations(annotations);
        } else {
            properties.setSequenceAndAnnotations(sequenceString, annotations);
        }

        markModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
        markModified();
    }

    /**
     * Acts only while no name is stored: it freezes the current computed name with " (modified)"
     * appended, so "ABC" becomes "ABC (modified)". Names that already start with "modified " or
     * end with the suffix are kept as they are. The local prefix shadows the field of the same
     * name.
     */
    private void markModified() {
        String prefix = "modified ";
        String suffix = " (modified)";
        if (properties.getName() == null) {
            final String name = getName();
            properties.setName(
                    (name.startsWith(prefix) || name.endsWith(suffix)) ?
                            name : name + suffix
            );
        }
    }

    public void setCircular(boolean circular) {
        properties.setCircular(circular);
        markModified();
    }
}
