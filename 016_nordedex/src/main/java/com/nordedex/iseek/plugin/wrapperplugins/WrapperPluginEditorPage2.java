/*
 * Builds the wizard page where a wrapper plugin's input document types and export format, its
 * command-line template and its output files are set, as three child option groups (input, command
 * line, output) of one root Options panel. Each group writes its current values straight into the
 * shared WrapperPluginData when built and again from change listeners, so the data always mirrors
 * the panel. Listeners on the root re-derive the input selection signatures, refilter the
 * compatible export formats and re-enable the format-options button after any change in any group.
 * The page counts as complete only once the first output has a file name.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * This page of the wrapper plugin editor wizard is for shaping the input and output format.
 */
public class WrapperPluginEditorPage2 extends ConfigurationPage {
    /**
     * Holds the input, command line and output groups; its panel is what getComponent returns, and
     * its change listeners drive both the input refresh and fireChange.
     */
    private Options rootOptions;
    /**
     * These three values are compared by identity in selectionSignatures, so the combo box must
     * offer these same instances.
     */
    private static final Options.OptionValue nucleotideOnlyValue = new Options.OptionValue("nucleotideOnly", "Nucleotide only");
    private static final Options.OptionValue aminoAcidOnlyValue = new Options.OptionValue("aminoAcidOnly", "Amino acid only only");
    private static final Options.OptionValue nucleotideOrAminoAcidValue = new Options.OptionValue("nucleotideOrAminoAcid", "Nucleotide or amino acid");
    private WrapperPluginData pluginData;
    /**
     * Set in buildInputOptions and read by refreshInputFormats, so that refresh can only run after
     * the combo box has been created.
     */
    private Options.ComboBoxOption<ExporterOptionValue> inputFormatBox;
    private Options.ButtonOption editOptionsButton;

    public WrapperPluginEditorPage2(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        // The root must exist before the build methods run, since each adds a child group and
        // listeners to it; input is built first so its fields are set before the first root change
        // event.
        rootOptions = new Options(getClass());
        buildInputOptions(pluginData);
        buildCommandLineOptions(pluginData);
        buildOutputOptions(pluginData);
    }

    /**
     * Default result-document suffix for the first output: the plugin name, plus " Tree" for tree
     * builders, e.g. "Foo" becomes "Foo Tree".
     */
    private String describeData(final WrapperPluginData data) {
        String xMod = data.getName();
        if (data.getType() == WrapperPluginData.PluginType.TreeBuilder) {
            xMod += " Tree";
        }
        return xMod;
    }

    /**
     * Fills a repeatable output group from the stored outputs, or from one default entry when none
     * are stored, and keeps data.getOutputs() in step with it.
     */
    private void buildOutputOptions(final WrapperPluginData data) {
        final Options outputOptions = new Options(getClass());
        // Copied so that adding the default entry does not change the data's own list.
        final java.util.List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>(data.getOutputs());
        if (outputs.isEmpty()) {
            outputs.add(new WrapperPluginData.OutputSpec(getDefaultOutputName(), describeData(data), ""));
        }

        // The OutputSpec with empty fields only serves as the template for each row of the
        // repeatable group.
        final Options.MultipleOptions outputOptionsOption = outputOptions.addMultipleOptions("output", new OutputOptionsForSingleFile(new WrapperPluginData.OutputSpec("", "", "")), false);
        int i = 0;
        for (WrapperPluginData.OutputSpec outputSpec : outputs) {
            // Each spec's fields are written under indexed keys, e.g. the second spec's file name
            // under "output.1.fileName".
            final String namePrefix = "output" + "." + i + ".";
            outputOptions.setValue(namePrefix + "fileName", outputSpec.fileName);
            outputOptions.setValue(namePrefix + "nameSuffix", outputSpec.nameSuffix);
            outputOptions.setValue(namePrefix + "format", outputSpec.format);
            i++;
        }

        outputOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateOutputs(outputOptionsOption, data);
            }
        });

        rootOptions.addChildOptions("output", "Output", "", outputOptions);
        // Synchronises the data once up front, so the default entry is stored even if the user
        // never edits the group.
        updateOutputs(outputOptionsOption, data);
        rootOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                fireChange();
            }
        });
    }

    /**
     * Replaces the data's outputs with one OutputSpec per current row, in row order, using the
     * string values of the file name, suffix and format fields.
     */
    private void updateOutputs(Options.MultipleOptions optionsOption, WrapperPluginData data) {
        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>();
        for (Options output : optionsOption.getValues()) {
            String fileName = output.getValueAsString("fileName");
            String nameSuffix = output.getValueAsString("nameSuffix");
            String format = output.getValueAsString("format");
            outputs.add(new WrapperPluginData.OutputSpec(fileName, nameSuffix, format));
        }
        data.setOutputs(outputs);
    }

    /**
     * One row of the output group: file name, result suffix and an import-format combo laid out on
     * one line.
     */
    private static class OutputOptionsForSingleFile extends Options {
        /**
         * Used when the options are restored from XML rather than built from an OutputSpec.
         */
        public OutputOptionsForSingleFile(Element element) throws XMLSerializationException {
            super(element);
        }

        private OutputOptionsForSingleFile(WrapperPluginData.OutputSpec output) {
            super();
            this.beginAlignHorizontally(null, false);
            Options.StringOption fileNameOption = this.addStringOption("fileName", "File Name:", output.fileName);
            fileNameOption.setNumberOfColumns(10);

            Options.StringOption nameSuffixOption = this.addStringOption("nameSuffix", "Result Document Suffix:", output.nameSuffix);
            nameSuffixOption.setNumberOfColumns(12);
            nameSuffixOption.setDescription("Geneious will set the name of the output document to be the input document name plus this suffix");

            List<ImporterOptionValue> importerOptionValues = getImporterOptions();

            // Entry 0 is always the "autoDetect" value from getImporterOptions, so it stays
            // selected when no importer's unique ID equals the stored format.
            ImporterOptionValue importerToSelect = importerOptionValues.get(0);
            String importer = output.format;
            for (ImporterOptionValue importerOptionValue : importerOptionValues) {
                // Skips the auto-detect entry, which has no importer; if several importers share
                // the ID, the last one wins.
                if (importerOptionValue.importer == null)
                    continue;
                if (importerOptionValue.importer.getUniqueId().equals(importer)) {
                    importerToSelect = importerOptionValue;
                }
            }
            Options.ComboBoxOption<ImporterOptionValue> formatOption = this.addComboBoxOption("format", "Format:", importerOptionValues, importerToSelect);
            formatOption.setPreferredWidth(120);
            this.endAlignHorizontally();
        }
    }

    /**
     * Combo value naming an import format by the importer's unique ID; the auto-detect entry has a
     * null importer.
     */
    private static class ImporterOptionValue extends Options.OptionValue {
        DocumentFileImporter importer;

        public ImporterOptionValue(Element element) throws XMLSerializationException {
            super(element);
            // After XML restore only the name survives, so the importer is looked up again by that
            // ID.
            importer = PluginUtilities.getDocumentFileImporter(getName());
        }

        private ImporterOptionValue(String name, String label) {
            super(name, label);
        }

        private ImporterOptionValue(DocumentFileImporter value) {
            this(value.getUniqueId(), value.getFileTypeDescription());
            importer = value;
        }
    }

    /**
     * Auto-detect comes first, followed by every registered importer in the order PluginUtilities
     * returns them.
     */
    private static List<ImporterOptionValue> getImporterOptions() {
        List<ImporterOptionValue> optionValues = new ArrayList<ImporterOptionValue>();
        optionValues.add(new ImporterOptionValue("autoDetect", "Auto-detect"));
        for (DocumentFileImporter importer : PluginUtilities.getDocumentFileImporters()) {
            optionValues.add(new ImporterOptionValue(importer));
        }
        return optionValues;
    }

    private String getDefaultOutputName() {
        return "output";
    }

    /**
     * Creates a single text field for the command-line template, pre-filled from the data or with
     * a default that uses the same "output" name as the default output file.
     */
    private void buildCommandLineOptions(final WrapperPluginData data) {
        final Options commandLineOptions = new Options(getClass());

        String commandLine = "-in [inputFileName] -out " + getDefaultOutputName() + " [otherOptions]";
        final CommandTemplate commandLineData = data.getCommandLine();
        if(commandLineData != null) {
            commandLine = commandLineData.getTemplate();
        }
        final Options.StringOption commandLineOption = commandLineOptions.addStringOption("commandLine", "", commandLine);
        commandLineOptions.addLabel("<html>Specifies the most basic command line options needed to run the program. There are 2 special<br>properties defined here which get substituted later for appropriate text:<br>* [inputFileName]: This gets replaced with the name of the input file to the program<br>* [otherOptions]: This gets replaced with all the other options provided to the program<br>(specified in the next step)<br><br>Some examples of things you might need to change here include:<br>* Most programs use something other than '-in' and '-out'. Some use nothing at all.<br>* Some programs can generate multiple output files. You can use whatever you want instead<br>of 'output' but it will need to match up with the file name(s) listed below.<br>* Some may require the other options to appear before the input and output file names.</html>");
        rootOptions.addChildOptions("commandLine", "Command Line", "", commandLineOptions);
        commandLineOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateCommandLine(commandLineOption, data);
            }
        });

        // Initial sync, so the data holds a CommandTemplate even if the field is never edited.
        updateCommandLine(commandLineOption, data);
    }

    /**
     * Wraps the current text in a new CommandTemplate on every change instead of editing the old
     * one.
     */
    private void updateCommandLine(final Options.StringOption commandLineOption, final WrapperPluginData data) {
        data.setCommandLine(new CommandTemplate(commandLineOption.getValue()));
    }

    /**
     * Builds the sequence-type and document-type combos plus the export-format combo and its
     * options button, and keeps the data's selection signatures, format and export options in step
     * with them.
     */
    private void buildInputOptions(final WrapperPluginData data) {
        Options inputOptions = new Options(getClass());

        List<DocumentSelectionSignature> signatures = data.getSelectionSignatures();

        final List<SequenceDocumentType> documentTypeOptions = new ArrayList<SequenceDocumentType>();
        WrapperPluginData.PluginType type = data.getType();
        SequenceDocumentType defaultOption;
        // The plugin type decides which document shapes are offered and the default; unknown types
        // fall back to the aligner list.
        switch (type) {
            case TreeBuilder:
                documentTypeOptions.add(multipleAlignment3Type);
                documentTypeOptions.add(multipleAlignment4Type);
                defaultOption = multipleAlignment3Type;
                break;
            case Aligner:
                documentTypeOptions.add(unalignedSequences2Type);
                documentTypeOptions.add(unalignedSequences2PlusType);
                documentTypeOptions.add(unalignedSequences3PlusType);
                documentTypeOptions.add(unalignedSequences4PlusType);
                defaultOption = unalignedSequences2PlusType;
                break;
            case GeneralOperation:
                documentTypeOptions.add(pairwiseAlignmentType);
                documentTypeOptions.add(multipleAlignment3Type);
                documentTypeOptions.add(multipleAlignment4Type);
                documentTypeOptions.add(singleSequenceType);
                documentTypeOptions.add(unalignedSequences1Type);
                documentTypeOptions.add(unalignedSequences2Type);
                documentTypeOptions.add(unalignedSequences2PlusType);
                documentTypeOptions.add(unalignedSequences3PlusType);
                documentTypeOptions.add(unalignedSequences4PlusType);
                defaultOption = unalignedSequences1Type;
                break;
            default:
                documentTypeOptions.add(unalignedSequences2Type);
                documentTypeOptions.add(unalignedSequences2PlusType);
                documentTypeOptions.add(unalignedSequences3PlusType);
                documentTypeOptions.add(unalignedSequences4PlusType);
                defaultOption = unalignedSequences2PlusType;
        }
        Options.OptionValue sequenceTypeValue = nucleotideOnlyValue;
        // Stored signatures override both defaults, so a plugin being re-edited shows its earlier
        // choice.
        if (!signatures.isEmpty()) {
            defaultOption = documentTypeFor(signatures);
            sequenceTypeValue = sequenceTypeFor(signatures);
        }
        final List<Options.OptionValue> sequenceTypeOptions = Arrays.asList(new Options.OptionValue[]{nucleotideOnlyValue, aminoAcidOnlyValue, nucleotideOrAminoAcidValue});

        final Options.ComboBoxOption<Options.OptionValue> sequenceType = inputOptions.addComboBoxOption("sequenceType", "Sequence Type:", sequenceTypeOptions, sequenceTypeValue);
        final Options.ComboBoxOption<SequenceDocumentType> documentType = inputOptions.addComboBoxOption("documentType", "Document Type:", documentTypeOptions, defaultOption);

        // Must run before getExporterOptions below, which filters exporters by the signatures it
        // stores.
        updateInputType(data, sequenceType, documentType);

        List<ExporterOptionValue> inputFormats = getExporterOptions(data.getSelectionSignatures());
        String defaultInputFormatId = data.getExporter() != null ? data.getExporter().getUniqueId() : null;
        // Without a stored exporter ID, the format with unique ID "fasta" is preferred, if it is
        // among the filtered formats.
        if(defaultInputFormatId == null || defaultInputFormatId.isEmpty()) {
            defaultInputFormatId = "fasta";
        }
        // Starts from the first compatible format; a later match on the preferred ID replaces it.
        ExporterOptionValue selectedInputOption = inputFormats.get(0);
        for (ExporterOptionValue inputFormat : inputFormats) {
            if(inputFormat.exporter.getUniqueId().equals(defaultInputFormatId)) {
                selectedInputOption = inputFormat;
            }
        }

        inputOptions.beginAlignHorizontally(null, false);
        inputFormatBox = inputOptions.addComboBoxOption("inputFormat", "Format:", inputFormats, selectedInputOption);
        editOptionsButton = inputOptions.addButtonOption("editOptions", "", "Input Format Options...");
        editOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Options options = data.createExportOptions();
                // Edits a fresh set of export options; the data only keeps them when the dialog
                // reports OK.
                boolean ok = Dialogs.showOptionsDialog(options, data.getExporter().getFileTypeDescription() + " Options", false);
                if(ok) {
                    data.setInputOptions(options);
                }
            }
        });
        inputOptions.endAlignHorizontally();
        refreshInputFormats();
        updateEditButton();

        rootOptions.addChildOptions("input", "Input", "", inputOptions);

        // Fires on any change under the root, including the command-line and output groups, and
        // reruns the same three steps as the initial setup.
        rootOptions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateInputType(data, sequenceType, documentType);
                refreshInputFormats();
                updateEditButton();
            }
        });
    }

    /**
     * Limits the format combo to exporters that accept the current signatures, then stores the
     * selected value's string form as the data's format.
     */
    private void refreshInputFormats() {
        inputFormatBox.setPossibleValues(getExporterOptions(pluginData.getSelectionSignatures()));
        pluginData.setFormat(inputFormatBox.getValue().toString());
    }

    /**
     * The button is usable only when the current exporter yields export options
     * (createExportOptions is non-null).
     */
    private void updateEditButton() {
        editOptionsButton.setEnabled(pluginData.createExportOptions() != null);
    }

    /**
     * Keeps each registered exporter whose selection signatures are more general than the given
     * ones, i.e. exporters able to take the documents the plugin accepts.
     */
    private List<ExporterOptionValue> getExporterOptions(List<DocumentSelectionSignature> signatures) {
        List<ExporterOptionValue> options = new ArrayList<ExporterOptionValue>();

        DocumentSelectionSignature[] signatureArray = signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        for (DocumentFileExporter documentFileExporter : PluginUtilities.getDocumentFileExporters()) {
            if(DocumentSelectionSignature.isMoreGeneral(documentFileExporter.getSelectionSignatures(), signatureArray)) {
                options.add(new ExporterOptionValue(documentFileExporter));
            }
        }
        return options;
    }

    /**
     * Combo value carrying its exporter: unique ID as name, file type description as label.
     */
    private static class ExporterOptionValue extends Options.OptionValue {
        private DocumentFileExporter exporter;
        private ExporterOptionValue(DocumentFileExporter exporter) {
            super(exporter.getUniqueId(), exporter.getFileTypeDescription());
            this.exporter = exporter;
        }
    }

    /**
     * Turns the two input combo values into selection signatures and stores them in the data.
     */
    private void updateInputType(final WrapperPluginData data, final Options.ComboBoxOption<Options.OptionValue> sequenceType, final Options.ComboBoxOption<SequenceDocumentType> documentType) {
        data.setSelectionSignatures(selectionSignatures(sequenceType.getValue(), documentType.getValue()));
    }

    /**
     * Arguments are the alignment flag, the minimum and the maximum number of sequences;
     * Integer.MAX_VALUE means no upper limit.
     */
    private static final SequenceDocumentType pairwiseAlignmentType = new SequenceDocumentType(true, 2, 2, "Pairwise Alignment");
    private static final SequenceDocumentType multipleAlignment3Type = new SequenceDocumentType(true, 3, Integer.MAX_VALUE, "Multiple Alignment (3+ sequences)");
    private static final SequenceDocumentType multipleAlignment4Type = new SequenceDocumentType(true, 4, Integer.MAX_VALUE, "Multiple Alignment (4+ sequences)");
    private static final SequenceDocumentType singleSequenceType = new SequenceDocumentType(false, 1,1,"Single Sequence");
    private static final SequenceDocumentType unalignedSequences1Type = new SequenceDocumentType(false, 1, Integer.MAX_VALUE, "Unaligned Sequences (1+)");
    private static final SequenceDocumentType unalignedSequences2Type = new SequenceDocumentType(false, 2, 2, "Unaligned Sequences (2)");
    private static final SequenceDocumentType unalignedSequences2PlusType = new SequenceDocumentType(false, 2, Integer.MAX_VALUE, "Unaligned Sequences (2+)");
    private static final SequenceDocumentType unalignedSequences3PlusType = new SequenceDocumentType(false, 3, Integer.MAX_VALUE, "Unaligned Sequences (3+)");
    private static final SequenceDocumentType unalignedSequences4PlusType = new SequenceDocumentType(false, 4, Integer.MAX_VALUE, "Unaligned Sequences (4+)");

    /**
     * Both signatures get the same count range and flag; the sequence type decides whether the
     * nucleotide one, the protein one or both are returned.
     */
    private static List<DocumentSelectionSignature> selectionSignatures(final Options.OptionValue sequenceType, final SequenceDocumentType documentType) {
        DocumentSelectionSignature nucleotide = DocumentSelectionSignature.forNucleotideSequences(documentType.minimumSequences, documentType.maximumSequences, documentType.nucleotide);
        DocumentSelectionSignature protein = DocumentSelectionSignature.forProteinSequences(documentType.minimumSequences, documentType.maximumSequences, documentType.nucleotide);
        if (sequenceType == nucleotideOnlyValue) {
            return Collections.singletonList(nucleotide);
        } else if (sequenceType == aminoAcidOnlyValue) {
            return Collections.singletonList(protein);
        }
        return Arrays.asList(nucleotide, protein);
    }

    /**
     * Inverse of selectionSignatures: two or more signatures mean either type; a single one with a
     * nucleotide minimum of 0 is taken as protein-only.
     */
    private static Options.OptionValue sequenceTypeFor(final List<DocumentSelectionSignature> signatures) {
        if (signatures.size() > 1) {
            return nucleotideOrAminoAcidValue;
        }
        final DocumentSelectionSignature signature = signatures.get(0);
        return signature.getNucleotideSequenceMinimum() == 0 ? aminoAcidOnlyValue : nucleotideOnlyValue;
    }

    /**
     * Maps stored signatures back to one of the document types above, reading only the first
     * signature and switching to its protein counts when its nucleotide minimum is 0.
     */
    private static SequenceDocumentType documentTypeFor(final List<DocumentSelectionSignature> signatures) {
        final DocumentSelectionSignature signature = signatures.get(0);

        int minimum = signature.getNucleotideSequenceMinimum();
        int maximum = signature.getNucleotideSequenceMaximum();
        boolean allowedInAlignment = signature.isAllowSequencesInNucleotideAlignments();
        if (minimum == 0) {
            minimum = signature.getProteinSequenceMinimum();
            maximum = signature.getProteinSequenceMaximum();
            allowedInAlignment = signature.isAllowSequencesInProteinAlignments();
        }

        // Aligned types: maximum 2 is pairwise, minimum 3 is 3+, anything else 4+.
        if (allowedInAlignment) {
            if (maximum == 2) return pairwiseAlignmentType;
            if (minimum == 3) return multipleAlignment3Type;
            return multipleAlignment4Type;
        }
        // The order of tests matters: e.g. min 2, max Integer.MAX_VALUE fails the max 1, min 1 and
        // max 2 tests and becomes 2+, while min 2, max 2 stops at "Unaligned Sequences (2)".
        if (maximum == 1) return singleSequenceType;

        if (minimum == 1) return unalignedSequences1Type;
        if (maximum == 2) return unalignedSequences2Type;
        if (minimum == 2) return unalignedSequences2PlusType;
        if (minimum == 3) return unalignedSequences3PlusType;
        return unalignedSequences4PlusType;
    }

    /**
     * Combo value for a document shape; its name is built from the flag and bounds, e.g.
     * "sequence_2_2147483647" for unaligned 2+.
     */
    private static class SequenceDocumentType extends Options.OptionValue {
        /**
         * Despite its name, this flag marks alignment types: it chooses the "alignment" name
         * prefix and is passed as the third argument of both signature factories.
         */
        private boolean nucleotide;
        int minimumSequences;
        int maximumSequences;

        private SequenceDocumentType(final boolean nucleotide, final int minimumSequences, final int maximumSequences, final String label) {
            super((nucleotide ? "alignment" : "sequence") + "_" + minimumSequences + "_" + maximumSequences, label);
            this.nucleotide = nucleotide;
            this.minimumSequences = minimumSequences;
            this.maximumSequences = maximumSequences;
        }
    }

    @Override
    public JComponent getComponent() {
        return rootOptions.getPanel();
    }

    @Override
    public boolean isComplete() {
        // Incomplete when there is no output at all or when the first output's file name is empty;
        // later outputs are not checked.
        return !((pluginData.getOutputs().isEmpty() || pluginData.getOutputs().get(0).fileName.isEmpty()));
    }
}
