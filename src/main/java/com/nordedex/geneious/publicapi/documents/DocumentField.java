/*
 * Describes one column of document metadata: display name, description, code, value type,
 * visibility, editability, temporariness, column group and optional fixed value options. It also
 * defines the standard columns the program shows. The constructor admits only the listed value
 * classes or XMLSerializable types. Static creators fill in common defaults, and computedField
 * marks program-computed columns as never editable and assigns their group. Fields compare and
 * hash by code, getStandardDisplayableField finds standard ones by code, and toXML with fromXML
 * round-trips every property, storing enumeration options as a fixed list of strings.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.implementations.Percentage;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Date;

import org.jdom.Element;

/**
 * A document field is used to display annotations on documents, for example for a DocumentTableModel
 * for a PluginDocument that implements PluginDocument.getDisplayableFields, or to generate parts
 * of a PluginDocument's filename.
 */
public class DocumentField implements XMLSerializable
{
    /**
     * Supplies the values of an enumerated field; getEnumerationValues asks it afresh on each
     * call.
     */
    public static interface EnumerationOptions
    {
        public String[] getOptions();
    }
    public String name;
    public String description;
    /**
     * Identifies the field: equals, hashCode and getStandardDisplayableField compare by it, and
     * fromXML refuses XML without it.
     */
    public String code;
    /**
     * Checked against the allowed classes only in the constructor; fromXML assigns it from the
     * stored class name.
     */
    public Class type;
    /**
     * Holds one display column's metadata. The type must be one of the allowed classes or a
     * subtype of XMLSerializable.
     */
    public boolean defaultVisible; //should this column be visible by default
    public boolean isEditable;
    public EnumerationOptions enumerationOptions; //Only used for the Enum type, null otherwise.
    /**
     * False from the six-argument constructor; setTemporary can change it later.
     */
    private boolean temporary;
    /**
     * Set only by computedField and fromXML, independently of isEditable. A field can be
     * non-editable without being never editable, as DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD is.
     */
    private boolean neverEditable;
    /**
     * Null except for fields made by computedField or restored with a group.
     */
    private String columnGroup;
    /**
     * Just use the constructors/static creators rather than this so we can change what the allowed classes are
     */
    private final Class[] allowedClasses = {String.class, java.net.URL.class, Integer.class, Long.class, Double.class,
        java.util.Date.class, Boolean.class, EnumerationOptions.class};

    /**
     * Constructor used by the static creators
     *
     * @param name         - column name
     * @param description  - longer description
     * @param code         - short code eg. "clo" for Clone name that will get passed to methods
     * @param type         - what kind of object we hold.  This determines how sorting etc is done.
     * @param defaultVisible - whether the user should see this by default, or just have it available if they want to see it
     * @param isEditable   - true if the user can change this field
     */
    public DocumentField(String name, String description, String code, Class type,
                         boolean defaultVisible, boolean isEditable, boolean isTemporary)
    {
        //is it an allowed class?
        boolean allowed = false;
        // The allowed classes must match the type exactly. Subclasses pass only through the
        // XMLSerializable check below.
        for(Class aClass : allowedClasses)
            if(aClass.equals(type))
            {
                allowed = true;
                break;
            }
        // With no exact match, any XMLSerializable type passes. A null type makes isAssignableFrom
        // throw NullPointerException.
        if(!allowed)
            allowed = XMLSerializable.class.isAssignableFrom(type);
        // Rejects the type before any field is assigned.
        if(!allowed)
            throw new IllegalArgumentException("DocumentField class " + type.getName() + " is not an allowed class");
        this.name = name;
        this.description = description;
        this.code = code;
        this.type = type;
        this.defaultVisible = defaultVisible;
        this.isEditable = isEditable;
        // Always starts unset; only createEnumeratedField and setEnumerationValues attach options.
        this.enumerationOptions = null;
        this.temporary = isTemporary;
    }

    public DocumentField(String name, String description, String code, Class type,
                         boolean defaultVisible, boolean isEditable)
    {
        // The six-argument form always makes a non-temporary field.
        this(name, description, code, type, defaultVisible, isEditable, false);
    }

    //static creators for the Java types specified in allowedClasses
    public static DocumentField createStringField(String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        return new DocumentField(name, desc, code, String.class, defaultVisible, isEditable);
    }

    public static DocumentField createStringField(String name, String desc, String code, boolean defaultVisible, boolean isEditable, boolean isTemporary)
    {
        return new DocumentField(name, desc, code, String.class, defaultVisible, isEditable, isTemporary);
    }

    public static DocumentField createStringField(String name, String desc, String code)
    {
        // The short form gives a field that is visible by default and read-only; the URL, integer,
        // double, custom and date short forms below use the same defaults.
        return new DocumentField(name, desc, code, String.class, true, false);
    }

    public static DocumentField createBooleanField(String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        return new DocumentField(name, desc, code, Boolean.class, defaultVisible, isEditable);
    }

    public static DocumentField createURLField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, java.net.URL.class, true, false);
    }

    public static DocumentField createIntegerField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, Integer.class, true, false);
    }

    public static DocumentField createDoubleField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, Double.class, true, false);
    }

    public static DocumentField createDoubleField(String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        return new DocumentField(name, desc, code, Double.class, defaultVisible, isEditable);
    }

    /**
     * The generic bound makes the XMLSerializable check always pass for these.
     */
    public static DocumentField createCustomField(String name, String desc, String code, Class<? extends XMLSerializable> type)
    {
        return new DocumentField(name, desc, code, type, true, false);
    }

    public static DocumentField createCustomField(String name, String desc, String code, Class<? extends XMLSerializable> type, boolean defaultVisible, boolean isEditable)
    {
        return new DocumentField(name, desc, code, type, defaultVisible, isEditable);
    }

    public static DocumentField createDateField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, java.util.Date.class, true, false);
    }
    
    public static DocumentField createEnumeratedField(EnumerationOptions o, String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        // The values are the option strings, as the program indexes and searches them; the options
        // object is then attached.
        DocumentField d = new DocumentField(name, desc, code, String.class, defaultVisible, isEditable);
        // Attached after construction because the constructor always clears the options.
        d.enumerationOptions = o; 
        return d;
    }
    /**
     * Not listed in ALL_STANDARD_FIELDS, so getStandardDisplayableField("all") returns null.
     */
    public static DocumentField ALL = createStringField("All", "All", "all");

    /**
     * The date on which a document was last modified.
     */
    public static final DocumentField MODIFIED_DATE_FIELD = createDateField("Modified", "The date on which the document was last modified", "modified_date");

    /**
     * A standard field whose value the program works out from the document, so the user never edits it.
     */
    private static DocumentField computedField(String name, String desc, String code, Class type, boolean defaultVisible, String columnGroup)
    {
        // Always constructed with isEditable false, then marked never editable and given its
        // group.
        DocumentField field = new DocumentField(name, desc, code, type, defaultVisible, false);
        field.neverEditable = true;
        field.columnGroup = columnGroup;
        return field;
    }

    /**
     * Group names for computed fields, returned by getColumnGroup.
     */
    private static final String GROUP_SEQUENCE = "Sequence";
    private static final String GROUP_SEQUENCE_LIST = "Sequence List";
    private static final String GROUP_ALIGNMENT = "Alignment";
    private static final String GROUP_CONTIG = "Contig";
    private static final String GROUP_QUALITY = "Quality";

    /**
     * Standard fields the user can edit; UNREAD_FIELD, NOTES and the organism details are hidden
     * by default.
     */
    public static final DocumentField NAME_FIELD = createStringField("Name", "The name of the document", "name", true, true);
    public static final DocumentField DESCRIPTION_FIELD = createStringField("Description", "A description of the document", "description", true, true);
    public static final DocumentField CREATED_FIELD = createDateField("Created", "The date on which the document was created", "created_date");
    public static final DocumentField UNREAD_FIELD = createBooleanField("Unread", "The document has never been read", "unread", false, true);
    public static final DocumentField NOTES = createStringField("Notes", "Notes the user has written about the document", "notes", false, true);
    public static final DocumentField ORGANISM_FIELD = createStringField("Organism", "The scientific name of the organism", "organism", true, true);
    public static final DocumentField COMMON_NAME_FIELD = createStringField("Common Name", "The common name of the organism", "common_name", false, true);
    public static final DocumentField TAXONOMY_FIELD = createStringField("Taxonomy", "The taxonomic lineage of the organism", "taxonomy", false, true);
    public static final DocumentField ACCESSION_FIELD = createStringField("Accession", "The accession number of the sequence", "accession", true, true);
    public static final DocumentField MOLECULE_TYPE_FIELD = createStringField("Molecule Type", "The type of molecule, e.g. DNA, mRNA", "molecule_type", false, true);
    public static final DocumentField GENETIC_CODE_FIELD = createStringField("Genetic Code", "The genetic code used to translate the sequence", "genetic_code", false, true);
    /**
     * Enumerated with two fixed string values, "linear" and "circular".
     */
    public static final DocumentField TOPOLOGY_FIELD = createEnumeratedField(new EnumerationOptions() {
        public String[] getOptions() {
            return new String[]{"linear", "circular"};
        }
    }, "Topology", "Whether the sequence is linear or circular", "topology", false, true);
    /**
     * Read-only and hidden, but not computed, so it has no column group.
     */
    public static final DocumentField DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD = createStringField("Original Location", "The folder from which this document was deleted", "originalLocation", false, false);

    /**
     * Computed per-sequence columns, grouped under "Sequence".
     */
    public static final DocumentField SEQUENCE_LENGTH = computedField("Sequence Length", "The number of residues in the sequence", "sequence_length", Integer.class, true, GROUP_SEQUENCE);
    public static final DocumentField FIRST_SEQUENCE_RESIDUES = computedField("Residues", "The first residues of the sequence", "sequence_residues", String.class, false, GROUP_SEQUENCE);
    /**
     * Trimming and quality columns under "Quality"; the three percentages hold Percentage values.
     */
    public static final DocumentField POST_TRIM_LENGTH = computedField("Post-Trim Length", "The number of residues left after trimming", "post_trim_length", Integer.class, false, GROUP_QUALITY);
    public static final DocumentField AMBIGUITIES = computedField("Ambiguities", "The number of ambiguous bases after trimming", "ambiguities", Integer.class, false, GROUP_QUALITY);
    public static final DocumentField LOW_QUALITY_PERCENT = computedField("% Low Quality", "The percentage of untrimmed bases with low quality", "low_quality_percent", Percentage.class, false, GROUP_QUALITY);
    public static final DocumentField MEDIMUM_QUALITY_PERCENT = computedField("% Medium Quality", "The percentage of untrimmed bases with medium quality", "medium_quality_percent", Percentage.class, false, GROUP_QUALITY);
    public static final DocumentField HIGH_QUALITY_PERCENT = computedField("% High Quality", "The percentage of untrimmed bases with high quality", "high_quality_percent", Percentage.class, false, GROUP_QUALITY);
    public static final DocumentField BIN = computedField("Bin", "The quality bin (Low, Medium or High) of the sequence or contig", "bin", String.class, false, GROUP_QUALITY);

    /**
     * Counts over a set of sequences; only SEQUENCE_COUNT is grouped under "Alignment" and visible
     * by default.
     */
    public static final DocumentField SEQUENCE_COUNT = computedField("# Sequences", "The number of sequences", "sequence_count", Integer.class, true, GROUP_ALIGNMENT);
    public static final DocumentField NUCLEOTIDE_SEQUENCE_COUNT = computedField("# Nucleotide Sequences", "The number of nucleotide sequences", "nucleotide_sequence_count", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField PROTEIN_SEQUENCE_COUNT = computedField("# Protein Sequences", "The number of protein sequences", "protein_sequence_count", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField MINIMUM_SEQUENCE_LENGTH = computedField("Min Sequence Length", "The length of the shortest sequence", "min_sequence_length", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField MAXIMUM_SEQUENCE_LENGTH = computedField("Max Sequence Length", "The length of the longest sequence", "max_sequence_length", Integer.class, false, GROUP_SEQUENCE_LIST);
    /**
     * Stored as a Long, wider than the Integer counts beside it, since it totals residues over all
     * sequences.
     */
    public static final DocumentField NUCLEOTIDES_COUNT = computedField("# Nucleotides", "The total number of nucleotides in all the sequences", "nucleotides_count", Long.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT = computedField("# Sequences with Quality", "The number of nucleotide sequences with quality scores", "nucleotide_sequences_with_quality_count", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT = computedField("# Paired Sequences", "The number of nucleotide sequences with a mate", "nucleotide_sequences_with_mates_count", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField TRIMMED_SEQUENCES_COUNT = computedField("# Trimmed Sequences", "The number of sequences with trimmed regions", "trimmed_sequences_count", Integer.class, false, GROUP_SEQUENCE_LIST);
    public static final DocumentField NUMBER_OF_MAPPED_LOCATIONS = computedField("# Mapped Locations", "The number of locations the sequence was mapped to", "number_of_mapped_locations", Integer.class, false, GROUP_SEQUENCE);

    /**
     * Alignment identity columns, both holding Percentage values.
     */
    public static final DocumentField ALIGNMENT_SIMILARITY = computedField("% Pairwise Identity", "The average identity over all pairs of sequences in the alignment", "alignment_similarity", Percentage.class, false, GROUP_ALIGNMENT);
    public static final DocumentField ALIGNMENT_PERCENTAGE_IDENTICAL = computedField("% Identical Sites", "The percentage of columns in the alignment where all sequences are identical", "alignment_identity", Percentage.class, false, GROUP_ALIGNMENT);

    /**
     * Contig columns grouped under "Contig"; mean coverage is a Double and reference coverage a
     * Percentage.
     */
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_INDEX = computedField("Reference Sequence Index", "The index of the reference sequence in the contig", "contig_reference_sequence_index", Integer.class, false, GROUP_CONTIG);
    public static final DocumentField CONTIG_REFERENCE_SEQUENCE_LENGTH = computedField("Ref Seq Length", "The length of the reference sequence of the contig", "reference_sequence_length", Integer.class, false, GROUP_CONTIG);
    public static final DocumentField CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED = computedField("% Ref Seq Coverage", "The percentage of the reference sequence covered by reads", "reference_sequence_coverage", Percentage.class, false, GROUP_CONTIG);
    public static final DocumentField CONTIG_MEAN_COVERAGE = computedField("Mean Coverage", "The mean number of reads covering each position", "mean_coverage", Double.class, false, GROUP_CONTIG);
    public static final DocumentField CONSENSUS_SEQUENCE_LENGTH = computedField("Consensus Length", "The number of positions covered by reads", "consensus_sequence_length", Integer.class, false, GROUP_CONTIG);
    public static final DocumentField DISAGREEMENTS = computedField("# Disagreements", "The number of positions where the reads disagree with the consensus", "disagreements", Integer.class, false, GROUP_CONTIG);
    public static final DocumentField INDEL_DISAGREEMENTS = computedField("# Indel Disagreements", "The number of disagreements that are gaps", "indel_disagreements", Integer.class, false, GROUP_CONTIG);

    /**
     * Every standard field, in the order they are listed in the document table.
     */
    public static final List<DocumentField> ALL_STANDARD_FIELDS = Collections.unmodifiableList(Arrays.asList(
            NAME_FIELD, DESCRIPTION_FIELD, CREATED_FIELD, MODIFIED_DATE_FIELD, UNREAD_FIELD, NOTES,
            ORGANISM_FIELD, COMMON_NAME_FIELD, TAXONOMY_FIELD, ACCESSION_FIELD, MOLECULE_TYPE_FIELD, GENETIC_CODE_FIELD, TOPOLOGY_FIELD,
            SEQUENCE_LENGTH, FIRST_SEQUENCE_RESIDUES, NUMBER_OF_MAPPED_LOCATIONS,
            SEQUENCE_COUNT, NUCLEOTIDE_SEQUENCE_COUNT, PROTEIN_SEQUENCE_COUNT, MINIMUM_SEQUENCE_LENGTH, MAXIMUM_SEQUENCE_LENGTH,
            NUCLEOTIDES_COUNT, NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT, NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT, TRIMMED_SEQUENCES_COUNT,
            ALIGNMENT_SIMILARITY, ALIGNMENT_PERCENTAGE_IDENTICAL,
            CONTIG_REFERENCE_SEQUENCE_INDEX, CONTIG_REFERENCE_SEQUENCE_LENGTH, CONTIG_PERCENTAGE_OF_REFERENCE_SEQUENCE_COVERED,
            CONTIG_MEAN_COVERAGE, CONSENSUS_SEQUENCE_LENGTH, DISAGREEMENTS, INDEL_DISAGREEMENTS,
            POST_TRIM_LENGTH, AMBIGUITIES, LOW_QUALITY_PERCENT, MEDIMUM_QUALITY_PERCENT, HIGH_QUALITY_PERCENT, BIN,
            DELETED_DOCUMENT_ORIGINAL_LOCATION_FIELD));

    /**
     * @return the standard field with the code, or null if no standard field has it
     */
    public static DocumentField getStandardDisplayableField(String code)
    {
        // Scans the list in order and returns the first field with the code. A null code matches
        // none and gives null.
        for (DocumentField field : ALL_STANDARD_FIELDS) {
            if (field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }

    /**
     * For restoring a field through {@link #fromXML(Element)}.
     */
    public DocumentField()
    {
    }

    /**
     * Returns the same value as getValueType.
     */
    public Class getType()
    {
        return type;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }
    
    public void setTemporary(boolean value)
    {
        this.temporary = value;
    }

    public boolean isTemporary()
    {
        return this.temporary;
    }

    public Class getValueType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * @return true for fields whose value the program works out from the document, which the user can't edit
     */
    public boolean isNeverEditable()
    {
        return neverEditable;
    }

    /**
     * @return the group of related columns this field belongs to (e.g. "Contig"), or null
     */
    public String getColumnGroup()
    {
        return columnGroup;
    }

    public boolean isDefaultVisible()
    {
        return defaultVisible;
    }

    public boolean isEnumeratedField()
    {
        // True exactly when options are attached, whether by createEnumeratedField,
        // setEnumerationValues or fromXML.
        return enumerationOptions != null;
    }

    /**
     * @return the values an enumerated field can take, or null if it isn't enumerated
     */
    public String[] getEnumerationValues()
    {
        // Calls the options object each time, so the result reflects whatever it currently
        // supplies.
        return enumerationOptions == null ? null : enumerationOptions.getOptions();
    }

    /**
     * Makes this an enumerated field whose values are the given ones.
     */
    public void setEnumerationValues(String[] values)
    {
        // Copies the array in, and getOptions hands out a fresh copy. Later changes to the
        // caller's array or to a returned array therefore never reach the field. A null array
        // throws NullPointerException before anything changes.
        final String[] options = values.clone();
        enumerationOptions = new EnumerationOptions() {
            public String[] getOptions() {
                return options.clone();
            }
        };
    }

    /**
     * Fields are identified by their code.
     */
    @Override
    public boolean equals(Object o)
    {
        // A field whose code is null equals no field.
        return o instanceof DocumentField && code != null && code.equals(((DocumentField) o).code);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: equal fields share a code and so the same hash, and a null code
        // hashes to 0.
        return code == null ? 0 : code.hashCode();
    }

    /**
     * Enumeration options are written as their values and read back as fixed options.
     */
    public Element toXML()
    {
        // ROOT_ELEMENT_NAME is not declared in this class, so it comes from XMLSerializable.
        Element element = new Element(ROOT_ELEMENT_NAME);
        element.addContent(new Element("name").setText(name));
        // Omitted when null; fromXML reads a missing child back as null.
        if (description != null) {
            element.addContent(new Element("description").setText(description));
        }
        element.addContent(new Element("code").setText(code));
        // Stored by full class name, e.g. "java.lang.Integer", so fromXML can load the class
        // again.
        element.addContent(new Element("type").setText(type.getName()));
        element.addContent(new Element("defaultVisible").setText(Boolean.toString(defaultVisible)));
        element.addContent(new Element("isEditable").setText(Boolean.toString(isEditable)));
        // Flags are written as "true" or "false".
        element.addContent(new Element("temporary").setText(Boolean.toString(temporary)));
        element.addContent(new Element("neverEditable").setText(Boolean.toString(neverEditable)));
        if (columnGroup != null) {
            element.addContent(new Element("columnGroup").setText(columnGroup));
        }
        // Only the option strings are saved, not the options object. TOPOLOGY_FIELD, for example,
        // writes two option children.
        String[] options = getEnumerationValues();
        if (options != null) {
            Element optionsElement = new Element("enumerationOptions");
            for (String option : options) {
                optionsElement.addContent(new Element("option").setText(option));
            }
            element.addContent(optionsElement);
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException
    {
        String typeName = element.getChildText("type");
        code = element.getChildText("code");
        // Code and type are the only required children; everything else may be missing.
        if (code == null || typeName == null) {
            throw new XMLSerializationException("DocumentField element has no code or type");
        }
        try {
            // Loads the class by name, wrapping a lookup failure with its cause.
            type = com.nordedex.geneious.publicapi.plugin.PluginUtilities.getClass(typeName);
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("DocumentField type not found: " + typeName, e);
        }
        name = element.getChildText("name");
        description = element.getChildText("description");
        // Boolean.parseBoolean gives false for a missing child (null) and for any text other than
        // "true" in any case, so absent flags read as false.
        defaultVisible = Boolean.parseBoolean(element.getChildText("defaultVisible"));
        isEditable = Boolean.parseBoolean(element.getChildText("isEditable"));
        temporary = Boolean.parseBoolean(element.getChildText("temporary"));
        neverEditable = Boolean.parseBoolean(element.getChildText("neverEditable"));
        columnGroup = element.getChildText("columnGroup");
        Element optionsElement = element.getChild("enumerationOptions");
        // Cleared first, so a reused instance does not keep options from a previous read.
        enumerationOptions = null;
        if (optionsElement != null) {
            java.util.List children = optionsElement.getChildren("option");
            final String[] options = new String[children.size()];
            for (int i = 0; i < options.length; i++) {
                options[i] = ((Element) children.get(i)).getText();
            }
            // The restored options are a fixed list in document order, and each call returns a
            // copy.
            enumerationOptions = new EnumerationOptions() {
                public String[] getOptions() {
                    return options.clone();
                }
            };
        }
    }
}
