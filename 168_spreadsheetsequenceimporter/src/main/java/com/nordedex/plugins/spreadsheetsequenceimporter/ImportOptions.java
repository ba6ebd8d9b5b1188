/*
 * Builds the options for importing sequences from rows of cell strings. The user maps columns to
 * name, sequence, description, primer extension, standard document fields and meta-data note
 * fields, and picks an import type. The constructor takes the rows and builds one shared list of
 * column choices: None first, then one ColumnOptionValue per column. It then registers the combo
 * boxes and wires listeners that keep the guessed import type, the visible panels and the preview
 * in step. Per row, the column getters, applyFields and getNotes read a cell through a
 * FieldOption, whose FieldReader converts the string into the field's value type. Validation
 * rejects a missing sequence column or an empty body, and it offers to skip rows whose sequences
 * hold invalid residues.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.DateFormatOptions;
import com.nordedex.plugins.spreadsheetsequenceimporter.options.EvaluableOptions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ImportOptions extends Options {

    /**
     * Shared sentinel that means no column. It is the first item of every column choice list and
     * the disabled value of every column combo box, and columnIndex turns it into -1.
     */
    public static final OptionValue NONE_OPTION = new OptionValue("ignoreOption", "<html><font color=\"gray\">None</font></html>");

    /**
     * Names of the four import types. The matching OptionValue instances are the fields built from
     * them further down.
     */
    public final static String NUCLEOTIDE_IMPORT_OPTION_VALUE = "nucleotideSequenceImportOptionValue";
    public final static String AMINO_ACID_IMPORT_OPTION = "aminoAcidImportOption";
    public final static String PRIMER_IMPORT_OPTION = "primerImportOption";
    public final static String PROBE_IMPORT_OPTION = "probeImportOption";

    /**
     * Standard fields listed under Additional Fields. The constructor gives each its own column
     * combo box through createFieldOption, and any field whose value type is Date gets a
     * DateFieldReader with format options.
     */
    public final static List<DocumentField> ADDITIONAL_DOCUMENT_FIELDS = Arrays.asList(DocumentField.ORGANISM_FIELD, DocumentField.COMMON_NAME_FIELD, DocumentField.TAXONOMY_FIELD, DocumentField.TOPOLOGY_FIELD, DocumentField.GENETIC_CODE_FIELD, DocumentField.MOLECULE_TYPE_FIELD, DocumentField.ACCESSION_FIELD, DocumentField.CREATED_FIELD);

    public static final OptionValue NAME_OPTION = new OptionValue("nameOption", "Name");
    public static final OptionValue SEQUENCE_OPTION = new OptionValue("sequenceOption", "Sequence");
    public static final OptionValue DESCRIPTION_OPTION = new OptionValue("descriptionOption", "Description");
    public static final OptionValue PRIMER_EXTENSION_OPTION = new OptionValue("primerExtensionOption", "Primer Extension");

    /**
     * Limits used by guessImportType. At most MAX_GUESS_LENGTH characters of the sequence column
     * are sampled. Rows are read only while the absolute row index is below MAX_GUESS_ROWS, so a
     * heading row counts toward that limit. Nucleotide rows averaging at most GUESS_PERCENT_LIMIT
     * characters are taken as primers.
     */
    private static final int MAX_GUESS_LENGTH = 1000;
    private static final int GUESS_PERCENT_LIMIT = 50;
    private static final int MAX_GUESS_ROWS = 4;

    public final OptionValue nucleotideOption = new OptionValue(NUCLEOTIDE_IMPORT_OPTION_VALUE, "Nucleotide Sequence");
    public final OptionValue aminoAcidOption = new OptionValue(AMINO_ACID_IMPORT_OPTION, "Amino Acid Sequence");
    public final OptionValue primerOption = new OptionValue(PRIMER_IMPORT_OPTION, "Primer");
    public final OptionValue probeOption = new OptionValue(PROBE_IMPORT_OPTION, "Probe");
    /**
     * Fixed order of the Import Type combo box. setImportType rejects any value that is not in
     * this list.
     */
    public final List<OptionValue> importTypeOptionValues = Arrays.asList(nucleotideOption, aminoAcidOption, primerOption, probeOption);

    private ComboBoxOption<OptionValue> importTypeOption;
    private BooleanOption topRowIsHeadings;
    private PreviewOptions previewOptions;
    private RadioOption<OptionValue> whatToDoWithSequences;
    /**
     * Values for the Import as radio. separateOption is also the value forced while the radio is
     * disabled for primer and probe imports (see updateVisibility).
     */
    private OptionValue separateOption = new OptionValue("separateOptionValue", "Separate sequences", "Slower, but allows meta-data imports. Suitable for small numbers of sequences");
    private OptionValue asListOption = new OptionValue("asListOptionValue", "Sequence list", "Faster, meta-data disabled. Suitable for large numbers of sequences");
    /**
     * Looked up by id and may be null. When it is null, or its options can't be fetched, the
     * constructor disables the primer and probe types.
     */
    private final SequenceAnnotationGenerator characteristicsAnnotationGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator-hidden");
    /**
     * The spreadsheet as rows, each a list of cell strings; row 0 may be headings. It is always
     * indexed as get(row).get(column).
     */
    private final List<List<String>> columnValues;

    /**
     * Maps each import type to its own options panel. Nucleotide and amino acid share one
     * SequenceImportOptions, and primer and probe share primerImportOptions. Primer and probe get
     * no entry when characteristics could not be set up.
     */
    private Map<OptionValue, Options> optionsByType;
    private PrimerImportOptions primerImportOptions;
    private Options characteristicsOptions;
    private List<OptionValue> columnChoices; // The first item will be None, followed by a column option for each column

    /**
     * One entry per ADDITIONAL_DOCUMENT_FIELDS item, in the same order; applyFields walks this
     * list.
     */
    private List<FieldOption<?>> fieldOptions = new ArrayList<FieldOption<?>>();
    /**
     * Repeating group of meta-data rows, each a note type with its column mappings. It is disabled
     * while importing as a list, and getNotes then returns nothing.
     */
    private final MultipleOptions extraNoteOptions;
    /**
     * Gray caption shown above the preview table.
     */
    private String previewLabel;

    /**
     * Builds every option from the rows. The first row sets the column count and the column
     * labels, so columns must hold at least one row. The three listener calls at the end bring the
     * guessed type, the visible panels and the preview into line once, whether or not setting the
     * initial values fired them.
     */
    public ImportOptions(List<List<String>> columns, String previewLabel){
        this.previewLabel = previewLabel;
        importTypeOption = addComboBoxOption("importTypeOption", "Import Type:", importTypeOptionValues, nucleotideOption);
        SimpleListener importTypeChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateVisibility();
            }
        };
        importTypeOption.addChangeListener(importTypeChangeListener);

        optionsByType = new HashMap<OptionValue, Options>();
        SequenceImportOptions sequenceOptions = new SequenceImportOptions();
        optionsByType.put(nucleotideOption, sequenceOptions);
        optionsByType.put(aminoAcidOption, sequenceOptions);

        //We need to make sure that we can actually get the characteristics annotation generator options
        boolean characteristicsAvailable = false;
        // The generator's options are fetched once, against a throwaway document holding GGGG.
        // Only if this succeeds are the primer and probe types enabled.
        if(characteristicsAnnotationGenerator != null) {
            try {
                AnnotatedPluginDocument testDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("test", "GGGG"));
                characteristicsOptions = characteristicsAnnotationGenerator.getOptions(new AnnotatedPluginDocument[]{testDocument}, new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, 3));
                characteristicsAvailable = true;
            } catch (DocumentOperationException e) {
                // On failure the user sees one error dialog, and construction carries on with
                // characteristicsAvailable still false.
                String[] buttons = {"Ok"};
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(buttons, "Error Creating Determine Characteristics Options", null, Dialogs.DialogIcon.ERROR);
                Dialogs.showDialog(dialogOptions, "There was an error creating the Determine Primer Characteristics options. " +
                        "This function will be disabled. Please report this to support@plugin-vendor.example as it is a bug. The exception message was:" + "\n\n" + e.getMessage());
            }
        }
        // The child panels are registered only in this branch. Without the generator, neither the
        // sequence panel nor the primer panel is added, and the primer and probe values stay
        // listed but disabled.
        if(characteristicsAvailable){
            primerImportOptions = new PrimerImportOptions(characteristicsOptions);
            optionsByType.put(primerOption, primerImportOptions);
            optionsByType.put(probeOption, primerImportOptions);
            addChildOptions("sequenceImportOptions", null, "", sequenceOptions);
            addChildOptions("primerImportOptions", null, "", primerImportOptions);
        }else{
            primerOption.setEnabled(false);
            probeOption.setEnabled(false);
        }
        topRowIsHeadings = addBooleanOption("topRowIsHeadingsOption", "Top row values are column headings", true);
        // Pushes the checkbox state into the preview table. It dereferences previewOptions, which
        // is only assigned a few lines below, so it must not run before then. The explicit call at
        // the end of the constructor comes after that point.
        SimpleListener topRowIsHeadersChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                previewOptions.previewTable.a(topRowIsHeadings.getValue());
            }
        };
        topRowIsHeadings.addChangeListener(topRowIsHeadersChangeListener);
        this.columnValues = columns;
        previewOptions = new PreviewOptions();
        addChildOptions("previewOptions", "", "", previewOptions);
        whatToDoWithSequences = addRadioOption("whatToDoWithSequencesOption", "Import as:", new OptionValue[]{separateOption, asListOption}, separateOption, Alignment.HORIZONTAL_ALIGN);

        // The column count comes from the first row. Each label is that row's cell trimmed to 10
        // characters, followed by the 1-based column number; for example, the third column's label
        // ends in " (column 3)". The stored value is the 0-based index, here 2.
        int numberOfColumns = columns.get(0).size();
        List<OptionValue> columnChoicesWithNone = new ArrayList<OptionValue>();
        for (int i = 0; i < numberOfColumns; i++) {
            String value = columns.get(0).get(i);
            String label = StringUtilities.trimToLength(value, 10, true) + " (column " + (i + 1) + ")";
            columnChoicesWithNone.add(new ColumnOptionValue(ordinal(i + 1) + "columnOption", label, i));
        }
        // None is prepended through a combined list view, so index 0 is NONE_OPTION and index k is
        // column k - 1. The defaults below rely on this layout.
        columnChoices = new ListFromCombinationOfLists<OptionValue>(Collections.singletonList(NONE_OPTION), columnChoicesWithNone);


        for (OptionValue value : Arrays.asList(NAME_OPTION, SEQUENCE_OPTION, DESCRIPTION_OPTION)) {
            String preOptionName = value.getName();
            String preOptionLabel = value.getLabel();
            // Name, Sequence and Description default to the first three columns where they exist.
            // With two columns, Name gets choice 1 (column 1), Sequence gets choice 2 (column 2)
            // and Description falls back to None.
            OptionValue defaultValue = value == NAME_OPTION ? (columnChoices.size() > 1 ? columnChoices.get(1) : NONE_OPTION) :
                    value == SEQUENCE_OPTION ? (columnChoices.size() > 2 ? columnChoices.get(2) : NONE_OPTION) :
                            value == DESCRIPTION_OPTION ? (columnChoices.size() > 3 ? columnChoices.get(3) : NONE_OPTION) :NONE_OPTION;
            ComboBoxOption<OptionValue> nameColumnOption = addComboBoxOption(preOptionName, preOptionLabel + ":", columnChoices, defaultValue);
            nameColumnOption.setDisabledValue(NONE_OPTION);
            // Only the sequence mapping re-runs the type guess, because the guess samples that
            // column alone.
            if (value == SEQUENCE_OPTION) {
                nameColumnOption.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        guessImportType();
                    }
                });
            }
        }

        // Primer extension has no default column. updateVisibility shows and enables it only for
        // primer and probe imports.
        ComboBoxOption<OptionValue> primerExtensionOption = addComboBoxOption(PRIMER_EXTENSION_OPTION.getName(), PRIMER_EXTENSION_OPTION.getLabel() + ":", columnChoices, NONE_OPTION);
        primerExtensionOption.setDisabledValue(NONE_OPTION);

        Options documentFieldsSubOptions = addChildOptions("documentFieldSubOptions", "Additional Fields", "");
        for (DocumentField field : ADDITIONAL_DOCUMENT_FIELDS) {
            fieldOptions.add(createFieldOption(field, documentFieldsSubOptions, columnChoices));
        }
        Options extraNoteOptions = addChildOptions("noteFieldSubOptions", "Meta-Data", "");
        // columnChoicesWithNone holds only the ColumnOptionValue items, without None. That is why
        // the raw cast to List<ColumnOptionValue> holds. Each meta-data row builds its own
        // None-prefixed list from it.
        this.extraNoteOptions = extraNoteOptions.addMultipleOptions("extraNotesOptions", new AdditionalNoteFieldAndColumnOptions((List) columnChoicesWithNone), false);

        whatToDoWithSequences.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Meta-data is read only for separate documents. Switching to Sequence list
                // disables the whole note group, so getNotes returns an empty list.
                ImportOptions.this.extraNoteOptions.setEnabled(!isAsList());
            }
        });
        // The order matters: guess the type first, then apply visibility for whichever type is now
        // set, then sync the preview now that previewOptions exists.
        guessImportType();
        importTypeChangeListener.objectChanged();
        topRowIsHeadersChangeListener.objectChanged();

    }

    /**
     * Creates one field's column combo box and reader inside parentOptions and returns them as a
     * FieldOption. Date fields get a DateFieldReader; its format options sit beside the combo on
     * one row, with a button that opens them. Other fields get a ValueFieldReader with no options
     * and a plain labelled combo. Both the constructor and NoteInformationOptions call this, each
     * passing its own column list.
     */
    private static FieldOption<?> createFieldOption(DocumentField field, Options parentOptions, List<OptionValue> columnChoices) {
        String labelString = field.getName();
        // Topology and genetic code labels get a gray HTML hint. The genetic code hint quotes the
        // field's first enumeration value.
        if(field.equals(DocumentField.TOPOLOGY_FIELD)) {
            labelString = "<html>" + labelString + " <font color=\"gray\" size=-1>(\"linear\" or \"circular\")</font>:</html>";
        } else if(field.equals(DocumentField.GENETIC_CODE_FIELD)) {
            labelString = "<html>" + labelString + " <font color=\"gray\" size=-1>(\"" + field.getEnumerationValues()[0] + "\", ...)</font></html>";
        }
        FieldReader<? ,?> fieldReader;
        if(field.getValueType() == Date.class) {
            fieldReader = new DateFieldReader();
        } else {
            fieldReader = new ValueFieldReader<Object>(field);
        }

        EvaluableOptions fieldOptions = fieldReader.getOptions();
        final ComboBoxOption<OptionValue> comboBoxOption;
        if(fieldOptions == null) {
            comboBoxOption = parentOptions.addComboBoxOption(field.getCode() + "ComboBoxOption",
                    labelString,
                    columnChoices, NONE_OPTION);
        } else {
            // The field label goes on the horizontal group, so the combo itself gets an empty
            // label.
            parentOptions.beginAlignHorizontally(labelString, false);
            comboBoxOption = parentOptions.addComboBoxOption(field.getCode() + "ComboBoxOption",
                    "",
                    columnChoices, NONE_OPTION);
            String optionName = "childOptions" + field.getCode();
            parentOptions.addChildOptions(optionName, "", "", fieldOptions);

            String buttonOptionLabel = fieldOptions.a();
            ButtonOption optionsButton = parentOptions.addButtonOption("buttonOptionFor" + optionName, "", buttonOptionLabel + "...");
            optionsButton.addDependentChildOptions(fieldOptions, buttonOptionLabel);
            parentOptions.endAlignHorizontally();
        }
        comboBoxOption.setDisabledValue(NONE_OPTION);
        String description = field.getDescription();
        // The genetic code description lists its first four enumeration values. arraycopy throws
        // if the field has fewer than four.
        if(field.equals(DocumentField.GENETIC_CODE_FIELD)) {
            final int enumCount = 4;
            String[] enumValues = new String[enumCount];
            System.arraycopy(field.getEnumerationValues(), 0, enumValues, 0, enumCount);
            description =   "<html>" + description + ". Some values that this can take:<br><br>" +
                            StringUtilities.join("<br>", Arrays.asList(enumValues)) + "<br> ... <br></html>";
        }
        comboBoxOption.setDescription(description);

        // Built raw because the reader's output type is only known as a wildcard here.
        return new FieldOption(comboBoxOption, field, fieldReader);
    }

    /**
     * Samples the sequence column to set the import type. It does nothing when Sequence is None or
     * when no sampled row is recognised, and ties go to nucleotide. Sampling starts after the
     * heading row, stops at absolute row index MAX_GUESS_ROWS, and stops once MAX_GUESS_LENGTH
     * characters have been read.
     */
    private void guessImportType() {
        int sequenceColumn = getSequenceColumn();
        if(sequenceColumn == -1) {
            return; // "None" option selected
        }
        int lengthThusFar = 0;
        int i = isTopRowIsHeadings() ? 1 : 0;
        int nucleotideCount = 0;
        int aminoCount = 0;
        while (i < columnValues.size()) {
            if (i >= MAX_GUESS_ROWS) {
                break;
            }
            if (lengthThusFar >= MAX_GUESS_LENGTH) {
                break;
            }
            String value = columnValues.get(i).get(sequenceColumn);
            // A value that would pass the budget is checked only up to the remaining characters,
            // and then the loop ends. For example, with 900 characters already read, a
            // 300-character value is checked on its first 100 only, and that value is not added to
            // lengthThusFar.
            boolean truncated = value.length() + lengthThusFar > MAX_GUESS_LENGTH;
            CharSequence valueToCheckType = truncated ? value.subSequence(0, MAX_GUESS_LENGTH - lengthThusFar) : value;
            SequenceType sequenceType = Utils.guessSequenceType(valueToCheckType);
            if (sequenceType == SequenceType.NUCLEOTIDE) {
                nucleotideCount++;
            } else if (sequenceType == SequenceType.AMINO_ACID) {
                aminoCount++;
            }
            if (truncated) {
                break;
            }
            lengthThusFar += value.length();
            i++;
        }
        int actualAmountChecked = i - (isTopRowIsHeadings() ? 1 : 0);
        if (nucleotideCount == 0 && aminoCount == 0) {
            // No row was recognised as nucleotides or amino acids

        } else if (nucleotideCount >= aminoCount) {
            // Short nucleotide input is taken as primers. With no headings, three 20-base rows
            // give lengthThusFar 60 and i 3; 60 / 3 = 20 is at most 50, so primer is chosen. Three
            // 200-base rows average 200, so nucleotide is chosen.
            if(actualAmountChecked > 0 && (double) lengthThusFar / i <= GUESS_PERCENT_LIMIT) {
                importTypeOption.setValue(primerOption);
            } else {
                importTypeOption.setValue(nucleotideOption);
            }
        } else {
            importTypeOption.setValue(aminoAcidOption);
        }
    }

    /**
     * Primer and probe count as nucleotide alphabets. Any value other than the four types throws.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        if(importTypeOption.getValue() == nucleotideOption || importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(importTypeOption.getValue() == aminoAcidOption) {
            return SequenceDocument.Alphabet.PROTEIN;
        } else {
            throw new RuntimeException("Unknown sequence import type!" + importTypeOption.getValue());
        }
    }

    /**
     * Only the values in importTypeOptionValues are accepted, so callers pass one of this object's
     * fields, such as primerOption.
     */
    public void setImportType(OptionValue option) {
        if(!importTypeOptionValues.contains(option)) {
            throw new IllegalArgumentException("option " + option + " wasn't in list " + importTypeOptionValues + "; it must be one of those.");
        }
        importTypeOption.setValue(option);
    }

    public OptionValue getImportType(){
        return importTypeOption.getValue();
    }

    /**
     * @return True if this import will import as a list rather than as separate sequences with meta-data
     */
    public boolean isAsList(){
        return asListOption.equals(whatToDoWithSequences.getValue());
    }

    public void setTopRowIsHeadings(boolean topRowIsHeadings) {
        this.topRowIsHeadings.setValue(topRowIsHeadings);
    }

    public boolean isTopRowIsHeadings() {
        return topRowIsHeadings.getValue();
    }

    /**
     * Returns a copy, so changes made by the caller never reach the list the combo boxes share.
     */
    public List<OptionValue> getColumnChoices() {
        return new ArrayList<OptionValue>(columnChoices);
    }

    /**
     * Requires primerImportOptions, which exists only when the constructor obtained the
     * characteristics generator's options.
     */
    public boolean isDetermineCharacteristics(){
        return primerImportOptions.determineCharacteristics.getValue();
    }

    /**
     * Has the same precondition as isDetermineCharacteristics.
     */
    public void setDetermineCharacteristics(boolean determine){
        primerImportOptions.determineCharacteristics.setValue(determine);
    }

    /**
     * Returns the value of this field (in a format usable by Geneious).
     * If the value could not be read successfully (ie, because of an incorrect format), a DocumentOperationException
     * detailing the appropriate error is thrown.
     *
     * The type T is the type of Java Object used by Geneious to store values of the corresponding DocumentField;
     * eg Integer, Date, String.
     * @param <T> The type expected by Geneious
     * @throws DocumentOperationException
     */
    static <T> T getFieldValue(FieldOption<T> field, List<String> row) throws DocumentOperationException {
        // Reads the cell at the mapped 0-based column and converts it with the field's reader, so
        // row needs at least that many cells. Callers check for None first, because None here
        // throws IllegalStateException.
        ComboBoxOption<OptionValue> comboBoxOption = field.comboBox;
        if(!NONE_OPTION.equals(comboBoxOption.getValue())) {
            FieldReader<?, ? extends T> fieldReader = field.reader;
            String fieldValueString = row.get(((ColumnOptionValue) comboBoxOption.getValue()).getValue());
            return fieldReader.read(fieldValueString);
        } else {
            throw new IllegalStateException("Shouldn't be requesting a field value from a combo box whose value is set to None!");
        }
    }

    /**
     * Sets every mapped additional field on one document from one row. An annotated document takes
     * each field directly. A DefaultSequenceDocument first needs the field registered with
     * addDisplayableField and is then set by code. A reader failure propagates, leaving the fields
     * earlier in fieldOptions already set.
     */
    public void applyFields(Object document, List<String> row) throws DocumentOperationException {
        boolean annotatedDocument;
        // Only these two document kinds are accepted. Anything else fails before any field is
        // touched.
        if(document instanceof AnnotatedPluginDocument) {
            annotatedDocument = true;
        } else if(document instanceof DefaultSequenceDocument) {
            annotatedDocument = false;
        } else {
            throw new IllegalArgumentException("document was neither a DSD nor an APD, was a " + document.getClass());
        }
        for(FieldOption<?> field : fieldOptions) {
            OptionValue value = field.comboBox.getValue();
            if(!NONE_OPTION.equals(value)) {
                if(annotatedDocument) {
                    ((AnnotatedPluginDocument)document).setFieldValue(field.documentField, getFieldValue(field, row));
                } else {
                    ((DefaultSequenceDocument)document).addDisplayableField(field.documentField);
                    ((DefaultSequenceDocument)document).setFieldValue(field.documentField.getCode(), getFieldValue(field, row));
                }
            }
        }
    }

    /**
     * A note field failure that carries the offending value as text and its column number.
     * getNotes passes the column 1-based.
     */
    abstract static class NoteException extends Exception {
        protected String value;
        protected int column;

        private NoteException(String reason, String value, int column) {
            super(reason);
            this.value = value;
            this.column = column;
        }

        private NoteException(String reason, String value, int column, Throwable cause) {
            super(reason, cause);
            this.value = value;
            this.column = column;
        }

        public String getValue() {
            return value;
        }

        public int getColumn() {
            return column;
        }
    }

    /**
     * Raised when the note refuses a value, which setFieldValue signals by returning false.
     */
    static class ConstraintException extends NoteException {
        ConstraintException(String value, int column) {
            super("Constraint failed", value, column);
        }
    }

    /**
     * Wraps the exception thrown by setFieldValue and reuses its message as the reason.
     */
    static class WrongTypeException extends NoteException {
        WrongTypeException(String value, int column, Throwable cause) {
            super(cause.getMessage(), value, column, cause);
        }
    }

    /**
     * Builds one note for each meta-data row whose type is not None, filling every field mapped to
     * a column from this row. Disabled note options give an empty list. The first failing field
     * aborts the whole call, with a NoteException or with the reader's DocumentOperationException.
     */
    public List<DocumentNote> getNotes(List<String> row) throws DocumentOperationException, NoteException {
        List<DocumentNote> notes = new ArrayList<DocumentNote>();
        if(!extraNoteOptions.isEnabled()) {
            return Collections.emptyList();
        }
        List<Options> noteOptionsList = extraNoteOptions.getValues();
        for (Options options : noteOptionsList) {
            AdditionalNoteFieldAndColumnOptions noteOptions = (AdditionalNoteFieldAndColumnOptions)options;
            DocumentNoteType type = noteOptions.getDocumentNoteType();
            if(type != null) {
                DocumentNote note = type.createDocumentNote();
                // The mappings come from the NoteInformationOptions of the type currently
                // selected, so each note type keeps its own column choices.
                List<FieldOption<?>> fieldOptions = noteOptions.getNoteInformationOptions().getFieldOptions();
                for(FieldOption<?> field : fieldOptions) {
                    ComboBoxOption<OptionValue> comboBox = field.comboBox;
                    OptionValue selectedValueForField = comboBox.getValue();
                    if(!NONE_OPTION.equals(selectedValueForField)) {
                        Object fieldValue = getFieldValue(field, row);

                        int column = ((ColumnOptionValue)comboBox.getValue()).getValue();
                        try {
                            // A false return is reported as a ConstraintException, and an
                            // IllegalArgumentException becomes a WrongTypeException. Both report
                            // the column 1-based, so index 0 is reported as 1.
                            if(!note.setFieldValue(field.documentField.getCode(), fieldValue)) {
                                throw new ConstraintException(fieldValue + "", column + 1);
                            }
                        } catch(IllegalArgumentException e) {
                            throw new WrongTypeException(fieldValue + "", column + 1, e);
                        }
                    }
                }
                notes.add(note);
            }
        }
        return notes;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Checks run in this order. First a sequence column must be chosen. Then there must be a
        // row beyond the heading row: a single row with headings on fails, and the message points
        // at the checkbox. Only after both pass do the inherited checks run.
        boolean hasSequenceColumn = getSequenceColumn() != -1;
        if (!hasSequenceColumn) {
            return "You must choose which column contains the sequences you wish to import";
        }
        boolean hasRows = columnValues.size() > (isTopRowIsHeadings() ? 1 : 0);
        if (!hasRows) {
            return "<html>No rows to import!" + (isTopRowIsHeadings() ? " <br/><br/><b>(This may be because '" + topRowIsHeadings.getLabel() + "' is on</b>)" : "") + "</html>";
        }
        return super.verifyOptionsAreValid();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // If any row's sequence holds invalid residues, they are listed in a dialog over this
        // panel with the buttons Ignore sequences and Cancel. Choosing Cancel returns false.
        // Choosing Ignore falls through to the inherited check.
        List<i.a> invalidSequences = findInvalidSequences();
        if (!invalidSequences.isEmpty()) {
            String cancelButton = "Cancel";
            String[] buttons = {"Ignore sequences", cancelButton};

            String message = "<html><b>Some of the sequences contained invalid characters.</b><br/><br/>Either edit these in your csv file or choose ignore sequences.<br/><br/></html>";
            Options invalidSequencesOptions = i.a(message, invalidSequences);

            Dialogs.DialogOptions stateDialogOptions = new Dialogs.DialogOptions(buttons, "Invalid sequences", getPanel());
            if (cancelButton.equals(Dialogs.showDialog(stateDialogOptions, invalidSequencesOptions.getPanel()))) {
                return false;
            }
        }
        return super.areValuesGoodEnoughToContinue();
    }

    /**
     * Checks each data row's sequence cell against the alphabet of the current import type, with
     * primer and probe counting as nucleotide. Rows are reported as indices into columnValues, so
     * with headings the first data row is 1. It needs a mapped sequence column, which
     * verifyOptionsAreValid demands first.
     */
    public List<i.a> findInvalidSequences() {
        final int column = getSequenceColumn();
        OptionValue importType = importTypeOption.getValue();
        SequenceDocument.Alphabet alphabet = (importType == nucleotideOption || importType == primerOption || importType == probeOption) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        int startRow = isTopRowIsHeadings()? 1 : 0;

        // Lists.transform gives a lazy view, so each cell goes through p.a only as the loop below
        // reaches it.
        List<String> sequences = Lists.transform(columnValues.subList(startRow, columnValues.size()), new Function<List<String>, String>() {
            public String apply(List<String> input) {
                return p.a(input.get(column));
            }
        });

        List<i.a> invalidSequences = new ArrayList<i.a>();
        int row = startRow;
        for (String s : sequences) {
            String problem = SequenceUtilities.containsInvalidResidues(s, alphabet, false, false);
            if (problem != null) {
                // Examples are cut to 10 characters plus an ellipsis. A 25-character sequence
                // shows its first 10 followed by "...", while one of 10 or fewer characters is
                // shown whole.
                String example = s.length() > 10 ? s.substring(0, Math.min(10, s.length())) + "..." : s;
                invalidSequences.add(new i.a(column, row, example, problem));
            }
            row++;
        }
        return invalidSequences;
    }

    public Options getCharacteristicsOptions() {
        return characteristicsOptions;
    }

    public SequenceAnnotationGenerator getCharacteristicsAnnotationGenerator() {
        return characteristicsAnnotationGenerator;
    }

    /**
     * These getters return the 0-based column index, or -1 when the mapping is None.
     */
    public int getSequenceColumn() {
        return columnIndex(SEQUENCE_OPTION.getName());
    }

    public int getNameColumn() {
        return columnIndex(NAME_OPTION.getName());
    }

    public int getPrimerExtensionColumn() {
        return columnIndex(PRIMER_EXTENSION_OPTION.getName());
    }

    public int getDescriptionColumn() {
        return columnIndex(DESCRIPTION_OPTION.getName());
    }

    /**
     * Finds the combo box by the name it was registered under. Any value other than None is a
     * ColumnOptionValue.
     */
    private int columnIndex(String columnName) {
        OptionValue selected = (OptionValue)super.getOption(columnName).getValue();
        return selected.equals(NONE_OPTION) ? -1 : ((ColumnOptionValue) selected).getValue();
    }

    List<FieldOption<?>> getFieldOptions() {
        return fieldOptions;
    }

    /**
     * Applies the import type to the layout. Primer extension is shown and enabled only for primer
     * and probe; for those types Import as is disabled and falls back to separateOption. All type
     * panels are hidden before the selected one is shown. Two types share each panel, so hiding
     * after showing would hide the shared one.
     */
    private void updateVisibility() {
        boolean isPrimerOrProbe = importTypeOption.getValue() == primerOption || importTypeOption.getValue() == probeOption;
        getOption(PRIMER_EXTENSION_OPTION.getName()).setVisible(isPrimerOrProbe);
        getOption(PRIMER_EXTENSION_OPTION.getName()).setEnabled(isPrimerOrProbe);
        whatToDoWithSequences.setDisabledValue(separateOption);
        whatToDoWithSequences.setEnabled(!isPrimerOrProbe);
        for (Map.Entry<OptionValue, Options> entry : optionsByType.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().setVisible(false);
            }
        }
        Options selectedOptions = optionsByType.get(importTypeOption.getValue());
        if (selectedOptions != null) {
            selectedOptions.setVisible(true);
        }
        // The characteristics options have their own type fixed to match: leftOptionValue for
        // primer, probeOptionValue for probe. That combo is then hidden so it cannot disagree with
        // the import type.
        if (isPrimerOrProbe) {
            primerImportOptions.typeOptions.setValue("typeComboBoxOption", importTypeOption.getValue() == primerOption ? "leftOptionValue" : "probeOptionValue");
            primerImportOptions.typeOptions.getOption("typeComboBoxOption").setVisible(false);
        }
    }

    /**
     * Empty panel shared by nucleotide and amino acid imports; it takes part only in visibility
     * switching.
     */
    private static class SequenceImportOptions extends Options {
    }
    /**
     * Lays out on one row a Determine Characteristics checkbox and, when characteristics options
     * are given, those options as a child plus a button that opens them. The button is enabled
     * only while the checkbox is ticked.
     */
    private static class PrimerImportOptions extends Options{
        BooleanOption determineCharacteristics;
        ButtonOption characteristicsButton;
        Options typeOptions;

        public PrimerImportOptions(Options typeOptions){
            beginAlignHorizontally(null, false);
            determineCharacteristics = addBooleanOption("shouldDetermineCharacteristicsBooleanOption", "Determine Characteristics", false);
            this.typeOptions = typeOptions;
            SimpleListener determineOptionsListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    characteristicsButton.setEnabled(determineCharacteristics.getValue());
                }
            };
            determineCharacteristics.addChangeListener(determineOptionsListener);
            if(this.typeOptions != null){
                addChildOptions("determineCharacteristisOptions", "Characteristics", "", this.typeOptions);
                characteristicsButton = addButtonOption("showDetermineCharacteristicsButtonOption", "", "Options...");
                characteristicsButton.addDependentChildOptions(typeOptions, "Determine Characteristics");
            }
            endAlignHorizontally();
            // Runs once so the button's enabled state matches the initially unticked checkbox.
            determineOptionsListener.objectChanged();
        }
    }
    /**
     * Shows at most the first four rows under a gray caption. As an inner class it reads
     * columnValues and previewLabel, which the outer constructor assigns before creating it.
     */
    private class PreviewOptions extends Options {
        private JPanel panel;
        private g previewTable;

        public PreviewOptions() {
            previewTable = new g(columnValues.subList(0, Math.min(columnValues.size(), 4)));
        }

        @Override
        protected JPanel createPanel() {
            // The table fills the center, and the gray previewLabel sits above it, inset 10 pixels
            // from the left.
            panel = new GPanel(new BorderLayout());
            panel.setPreferredSize(previewTable.a().getPreferredSize());
            JComponent table = previewTable.a();
            panel.add(table, BorderLayout.CENTER);
            JLabel label = new JLabel(previewLabel);
            label.setForeground(Color.GRAY);
            label.setBorder(new EmptyBorder(0, 10, 0, 0));
            panel.add(label, BorderLayout.NORTH);
            return panel;
        }
    }

    /**
     * An OptionValue with a typed payload that survives an XML round trip. toXML appends the
     * element from toElement to the inherited content, and the Element constructor reads the
     * payload back with fromElement. Subclasses must keep the two methods inverse so a restored
     * value matches the saved one.
     */
    static abstract class ObjectOptionValue<E> extends OptionValue {
        E value;

        ObjectOptionValue(Element element) throws XMLSerializationException {
            super(element);
            this.value = fromElement(element);
        }

        public ObjectOptionValue(String name, String label, E value) {
            this(name, label, "", value);
        }

        public ObjectOptionValue(String name, String label, String description, E value) {
            this(name, label, description, value, true);
        }

        public ObjectOptionValue(String name, String label, String description, E value, boolean enable) {
            super(name, label, description, enable);
            this.value = value;
        }

        public E getValue() {
            return value;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(toElement(value));
            return element;
        }

        protected abstract E fromElement(Element element) throws XMLSerializationException;

        protected abstract Element toElement(E object);
    }

    /**
     * The payload is the 0-based column index, stored as text in a columnIndex child. fromElement
     * throws NumberFormatException if that text is missing or is not an integer.
     */
    static class ColumnOptionValue extends ObjectOptionValue<Integer> {
        public static final String ELEMENT_NAME = "columnIndex";

        protected ColumnOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public ColumnOptionValue(String name, String label, Integer value) {
            super(name, label, value);
        }

        @Override
        protected Integer fromElement(Element element) throws XMLSerializationException {
            return Integer.valueOf(element.getChildText(ELEMENT_NAME));
        }

        @Override
        protected Element toElement(Integer object) {
            return new Element(ELEMENT_NAME).setText(object.toString());
        }
    }

    /**
     * The payload is a string in a String child. The note type combo uses it with the type code as
     * both name and payload.
     */
    static class StringOptionValue extends ObjectOptionValue<String> {
        public static final String ELEMENT_NAME = "String";

        protected StringOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public StringOptionValue(String name, String label, String value) {
            super(name, label, value);
        }

        @Override
        protected String fromElement(Element element) throws XMLSerializationException {
            return element.getChildText(ELEMENT_NAME);
        }

        @Override
        protected Element toElement(String object) {
            return new Element(ELEMENT_NAME).setText(object);
        }
    }

    /**
     * The payload is a DocumentField, written with its own toXML under the renamed documentField
     * element and restored into a fresh DocumentField.
     */
    static class DocumentFieldOptionValue extends ObjectOptionValue<DocumentField> {
        public static final String ELEMENT_NAME = "documentField";

        protected DocumentFieldOptionValue(Element element) throws XMLSerializationException {
            super(element);
        }

        public DocumentFieldOptionValue(String name, String label, String description, DocumentField value) {
            super(name, label, description, value);
        }

        @Override
        protected DocumentField fromElement(Element element) throws XMLSerializationException {
            DocumentField field = new DocumentField();
            Element fieldElement = element.getChild(ELEMENT_NAME);
            field.fromXML(fieldElement);
            return field;
        }

        @Override
        protected Element toElement(DocumentField object) {
            Element element = object.toXML();
            element.setName(ELEMENT_NAME);
            return element;
        }
    }

    /**
     * One meta-data row: a note type combo (None plus every registered note type) and a Fields
     * button that opens that type's NoteInformationOptions. Those options map each note field to a
     * column. Each instance builds its mappings per type once and restores stored preferences. It
     * keeps its column list so the row can be rebuilt from XML.
     */
    static class AdditionalNoteFieldAndColumnOptions extends Options {
        private static final String NOTE_TYPE_OPTION = "noteTypeComboBoxOption";
        private static final String BUTTON_OPTION = "buttonOption";
        private static final String POPUP_OPTIONS = "popupOptions";
        private static final String COLUMNS_ELEMENT = "columnsElement";
        private ComboBoxOption<OptionValue> noteTypeOption;
        /**
         * Keyed by the StringOptionValue shown in the type combo. LinkedHashMap keeps the note
         * types in the order getAllNoteTypes returned them.
         */
        Map<OptionValue, NoteInformationOptions> noteInformationByType= new LinkedHashMap<OptionValue, NoteInformationOptions>();
        private ButtonOption fieldsButton;
        private List<ColumnOptionValue> columnOptions = new ArrayList<ColumnOptionValue>();

        /**
         * Restores a saved row. The inherited constructor rebuilds the child options, and the
         * combo and button are found again by name. The column values come from the columnsElement
         * that toXML wrote, then initialise rebuilds the type list and the mappings.
         */
        public AdditionalNoteFieldAndColumnOptions(Element element) throws XMLSerializationException {
            super(element);

            noteTypeOption = (ComboBoxOption<OptionValue>)getOption(NOTE_TYPE_OPTION);
            fieldsButton = (ButtonOption)getOption(BUTTON_OPTION);
            Element columnElement = element.getChild(COLUMNS_ELEMENT);
            //noinspection unchecked
            List<Element> columnOptions = columnElement.getChildren();
            for (Element child : columnOptions) {
                ColumnOptionValue option = (ColumnOptionValue) XMLSerializer.classFromXML(child);
                this.columnOptions.add(option);
            }
            initialise();
        }

        /**
         * Starts with a None-only type list as a placeholder; populateNoteTypes fills in the real
         * types during initialise.
         */
        public AdditionalNoteFieldAndColumnOptions(List<ColumnOptionValue> columnOptions) {
            this.columnOptions.addAll(columnOptions);
            beginAlignHorizontally(null, false);
            noteTypeOption = addComboBoxOption(NOTE_TYPE_OPTION, "Meta-Data:", Collections.singletonList(NONE_OPTION), NONE_OPTION);
            fieldsButton = addButtonOption(BUTTON_OPTION, "", "Fields...");
            endAlignHorizontally();
            initialise();
        }

        /**
         * The type list must be filled before the type listener's first run, which enables Fields
         * only when a type is chosen.
         */
        private void initialise() {
            addButtonListener();
            populateNoteTypes();
            addNoteTypeListener();
        }

        private void addButtonListener() {
            fieldsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Nothing happens when the type is None, since None has no entry in the map.
                    NoteInformationOptions options = noteInformationByType.get(noteTypeOption.getValue());
                    if(options != null) {
                        String dialogTitle = "Meta-Data";
                        Dialogs.showOptionsDialog(options, dialogTitle, true);
                    }
                }
            });
        }

        private void populateNoteTypes() {
            List<OptionValue> noteTypeList = new ArrayList<OptionValue>();
            for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
                // Both the name and the payload are the type code, which getDocumentNoteType later
                // matches against.
                StringOptionValue noteValue = new StringOptionValue(type.getCode(), type.getName(), type.getCode());
                noteTypeList.add(noteValue);
                NoteInformationOptions options = new NoteInformationOptions(type.getFields(), columnOptions);
                options.restorePreferences();
                noteInformationByType.put(noteValue, options);
            }
            // None stays the first choice, followed by the note types in the order they were read.
            noteTypeOption.setPossibleValues(new ListFromCombinationOfLists<OptionValue>(Collections.singletonList(NONE_OPTION), noteTypeList));
        }

        private void addNoteTypeListener() {
            SimpleListener addListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    fieldsButton.setEnabled(!noteTypeOption.getValue().equals(NONE_OPTION));
                }
            };
            noteTypeOption.addChangeListener(addListener);
            // Runs once so the button starts disabled while None is selected.
            addListener.objectChanged();
        }

        public NoteInformationOptions getNoteInformationOptions() {
            OptionValue optionValue = noteTypeOption.getValue();
            return noteInformationByType.get(optionValue);
        }

        @Override
        public Element toXML() {
            // Appends the column choices after the inherited content, so the Element constructor
            // can rebuild the same None-prefixed lists.
            Element element = super.toXML();
            Element columnElement = new Element(COLUMNS_ELEMENT);
            for(ColumnOptionValue columnOptionValue : columnOptions) {
                columnElement.addContent(XMLSerializer.classToXML("column", columnOptionValue));
            }
            element.addContent(columnElement);
            return element;
        }

        /**
         * Field-to-column mappings for one note type. Each note field gets a combo over None plus
         * the row's columns, built by createFieldOption from a copy of the field.
         */
        static class NoteInformationOptions extends Options {
            private List<FieldOption<?>> fieldOptions = new ArrayList<FieldOption<?>>();

            private NoteInformationOptions(List<DocumentNoteField> fields, List<ColumnOptionValue> columnOptions) {
                List<OptionValue> optionValues = new ArrayList<OptionValue>();
                optionValues.add(ImportOptions.NONE_OPTION);
                optionValues.addAll(columnOptions);
                for(DocumentNoteField field : fields) {
                    FieldOption<?> fieldOption = createFieldOption(field.getDocumentFieldCopy(), this, optionValues);
                    fieldOptions.add(fieldOption);
                }
            }
            /**
             * These are Guava Lists.transform views, computed on each access and following
             * fieldOptions.
             */
            public List<String> getFieldCodes() {
                return Lists.transform(fieldOptions, new Function<FieldOption<?>, String>() {
                    public String apply(FieldOption<?> input) {
                        return input.documentField.getCode();
                    }
                });
            }

            public List<ComboBoxOption<OptionValue>> getComboBoxes() {
                return Lists.transform(fieldOptions, new Function<FieldOption<?>, ComboBoxOption<OptionValue>>() {
                    public ComboBoxOption<OptionValue> apply(FieldOption<?> input) {
                        return input.comboBox;
                    }
                });
            }

            public List<FieldOption<?>> getFieldOptions() {
                return fieldOptions;
            }
        }

        /**
         * Resolves the selected value back to a note type by code. None gives null, which getNotes
         * skips, and a code that is no longer registered throws IllegalStateException.
         */
        public DocumentNoteType getDocumentNoteType() {
            OptionValue value = noteTypeOption.getValue();
            if(value.equals(NONE_OPTION)) {
                return null;
            }
            for(DocumentNoteType type : DocumentNoteUtilities.getAllNoteTypes()) {
                if(type.getCode().equals(value.getName())) {
                    return type;
                }
            }
            throw new IllegalStateException("The meta-data (name: " + value.getLabel() + ", code: " + value.getName() + ") was deserialized but no note of that type was found!");
        }
    }

    /**
     * Converts one cell string into a field value. When options are not null, createFieldOption
     * shows them next to the field's combo.
     */
    static abstract class FieldReader<OptionsType extends EvaluableOptions<?>, OutputType> {
        protected OptionsType options;

        /**
         *
         * @param options The options to display for this reader. Can be null if no options are required
         */
        public FieldReader(OptionsType options) {
            this.options = options;
        }

        public OptionsType getOptions() {
            return options;
        }

        public abstract OutputType read(String value) throws DocumentOperationException;
    }

    /**
     * A reader with no options. Enumerated fields are matched against their allowed values and
     * other fields are converted to their value type, both through h.a. A ParseException becomes a
     * DocumentOperationException, so callers see a single failure type.
     */
    static class ValueFieldReader<OutputType> extends FieldReader<EvaluableOptions<?>, OutputType> {
        private final DocumentField field;

        public ValueFieldReader(DocumentField field) {
            super(null);
            this.field = field;
        }

        @SuppressWarnings("unchecked")
        @Override
        public OutputType read(String value) throws DocumentOperationException {
            try {
                if(field.isEnumeratedField()) {
                    return (OutputType)h.a(value, field.getEnumerationValues());
                } else {
                    return (OutputType)h.a(value, field.getValueType());
                }
            } catch(ParseException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Parses dates with the pattern currently chosen in its DateFormatOptions.
     */
    static class DateFieldReader extends FieldReader<DateFormatOptions, Date> {
        public DateFieldReader() {
            super(new DateFormatOptions());
        }

        @Override
        public Date read(String value) throws DocumentOperationException {
            String format = options.b();
            // A new SimpleDateFormat is made on every call, so no formatter state is shared
            // between rows. DateFormat.parse(String) reads from the start of the text and ignores
            // anything after a match.
            try {
                return new SimpleDateFormat(format).parse(value);
            } catch (ParseException e) {
                // The error names the value, the pattern and the options menu, so the user can
                // pick another format.
                throw new DocumentOperationException("The value \"" + value + "\" was not a date in the format \"" + format + "\". Please choose an appropriate type from the " + options.a() + " menu.", e);
            }
        }
    }

    /**
     * Ties together one field's column combo box, the DocumentField it fills and the reader that
     * converts the cell; getFieldValue uses all three.
     */
    static class FieldOption<OutputType> {
        public final ComboBoxOption<OptionValue> comboBox;
        public final DocumentField documentField;
        public final FieldReader<? extends EvaluableOptions<?>, ? extends OutputType> reader;

        private FieldOption(ComboBoxOption<OptionValue> comboBox, DocumentField documentField, FieldReader<? extends EvaluableOptions<?>, ? extends OutputType> reader) {
            this.comboBox = comboBox;
            this.documentField = documentField;
            this.reader = reader;
        }
    }

    /**
     * Returns the number i + 1 with a suffix and a trailing space. Two-digit numbers starting with
     * 1 take th; otherwise a last digit of 1, 2 or 3 takes st, nd or rd, and every other number
     * takes th. For example, ordinal(10) works on 11 and returns "11th ", and ordinal(20) works on
     * 21 and returns "21st ".
     */
    private static String ordinal(int i) {
        String number = (i + 1) + "";
        String suffix;
        if (number.length() == 2 && number.startsWith("1")) {
            suffix = number + "th";
        } else if (number.endsWith("1")) {
            suffix = number + "st";
        } else if (number.endsWith("2")) {
            suffix = number + "nd";
        } else if (number.endsWith("3")) {
            suffix = number + "rd";
        } else {
            suffix = number + "th";
        }
        return suffix + " ";
    }
}
