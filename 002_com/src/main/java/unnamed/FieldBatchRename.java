/*
 * Renames one chosen field across a list of documents. Each document's current value of that
 * field, together with a map of that document's field and qualifier replacement strings, goes
 * through a name template, and the result is written back. The constructor builds the
 * replacement-string source and the combo box of renameable fields that getOptions exposes.
 * rename, getOldAndNewName and getCount all work on the same document list and the field selected
 * at the moment of the call. Writing to a field that is not editable asks the user to confirm,
 * except while running under test.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.NameTemplate;
import com.nordedex.plugins.batchRename.renamingthings.implementations.DocumentFieldsAndQualifiers;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class FieldBatchRename implements BatchRenameMethod<DocumentOperationException> {


    public static final String CONTINUE_LABEL = "Continue";
    public static final String CANCEL_LABEL = "Cancel";

    private List<AnnotatedPluginDocument> documents;
    private DocumentFieldsAndQualifiers nameSourceOptions;

    private Options options;

    /**
     * The chosen field is read again on every rename and preview call, so changing the combo box
     * between calls changes which field is used.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<DocumentField>> fieldChoice;

    /**
     * The list is stored as given, and the index passed to getOldAndNewName refers to positions in
     * it.
     */
    public FieldBatchRename(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        this.nameSourceOptions = new DocumentFieldsAndQualifiers(documents);
        initOptions();
    }

    private void initOptions() throws DocumentOperationException {
        options = new Options(this.getClass());

        List<OptionWithAssociatedValue<DocumentField>> fields = new ArrayList<OptionWithAssociatedValue<DocumentField>>();

        // getRenameableFields returns fields de-duplicated and sorted by code, with the name field
        // moved first when present.
        for (DocumentField field : FieldUtils.getRenameableFields(documents)) {

            // Prefixing the field code gives each option a distinct key, since the field list
            // holds one field per code.
            fields.add(new OptionWithAssociatedValue<DocumentField>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), field));
        }
        // The first entry, which is the name field when present, becomes the default. An empty
        // field list makes get(0) throw IndexOutOfBoundsException.
        fieldChoice = options.addComboBoxOption("selectedFieldComboOption", "Field to rename:", fields, fields.get(0));
    }

    private DocumentField getSelectedField() {
        return fieldChoice.getValue().getAssociatedValue();
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void rename(NameTemplate nameTemplate, ProgressListener progressListener)
            throws DocumentOperationException, ParsingFailedException {
        int count = 0;
        for (AnnotatedPluginDocument document : documents) {

            // A null field value is passed to the template as the empty string.
            DocumentField selectedField = getSelectedField();
            Object currentFieldValue = document.getFieldValue(selectedField.getCode());
            String renamed = nameTemplate.apply((currentFieldValue == null ? "" : currentFieldValue.toString()), buildReplacementMap(document));
            applyRename(document, selectedField, renamed);
            // Progress is reported as documents done over total, so after the third of ten
            // documents it is setProgress(3, 10).
            progressListener.setProgress(++count, documents.size());
        }
    }


    @Override
    public int getCount() {
        return documents.size();
    }


    @Override
    public List<String> getOldAndNewName(NameTemplate nameTemplate, int i) throws
            DocumentOperationException, ParsingFailedException, CantGetNameException {

        AnnotatedPluginDocument document = documents.get(i);
        DocumentField selectedField = getSelectedField();
        // Uses the same null-to-empty rule as rename, so the preview shows exactly the input and
        // output rename would produce.
        String currentFieldValue = document.getFieldValue(selectedField.getCode()) == null ? "" : document.getFieldValue(selectedField.getCode()).toString();

        String renamed = nameTemplate.apply(currentFieldValue, buildReplacementMap(document));
        // Returns a two-element list: the current value, then the templated value.
        return Arrays.asList(currentFieldValue, renamed);
    }


    @Override
    public List<OptionWithAssociatedValue<String>> getReplacementOptions() {
        List<OptionWithAssociatedValue<String>> documentFieldTab = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> fieldOptions = nameSourceOptions.getFieldOptions();
        // A heading entry with a null associated value is added only before a non-empty group.
        // When both groups are empty, the result is an empty list.
        if (fieldOptions.size() > 0) {
            documentFieldTab.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("fieldHeading", "Fields of Documents", ""), null));
            documentFieldTab.addAll(fieldOptions);
        }
        List<OptionWithAssociatedValue<String>> qualifierOptions = nameSourceOptions.getQualifierOptions();
        if (qualifierOptions.size() > 0) {
            documentFieldTab.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this Alignment", ""), null));
            documentFieldTab.addAll(qualifierOptions);
        }
        return documentFieldTab;
    }

    /**
     * Field entries come before qualifier entries. ImmutableMap.Builder.build throws
     * IllegalArgumentException if the same key is put twice, including a key shared by a field
     * entry and a qualifier entry.
     */
    private Map<String, String> buildReplacementMap(AnnotatedPluginDocument document) throws DocumentOperationException {

        ImmutableMap.Builder<String, String> replacementStringsBuilder = ImmutableMap.builder();
        for (Map.Entry<String, String> fieldOption : nameSourceOptions.getFieldEntries(document)) {
            replacementStringsBuilder.put(fieldOption.getKey(), fieldOption.getValue());
        }
        for (Map.Entry<String, String> qualifierOption : nameSourceOptions.getQualifierEntries(document)) {
            replacementStringsBuilder.put(qualifierOption.getKey(), qualifierOption.getValue());
        }


        return replacementStringsBuilder.build();
    }

    @Override
    public String getLabel() {
        return "Fields of Document";
    }


    private static void applyRename(AnnotatedPluginDocument annotatedDocument, DocumentField field, String renamed)
            throws DocumentOperationException {
        // Under test, a non-editable field is only logged and is still overwritten below.
        if (!field.isEditable() && TestGeneious.isRunningTest()) {
            System.out.println("Whilst running test, the field " + field.getCode() + " was flagged as not editable");
        }
        // If the user picks Cancel, the throw stops rename's loop. Documents already processed
        // keep their new values.
        if (!field.isEditable() && !TestGeneious.isRunningTest() && CANCEL_LABEL.equals(
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{CONTINUE_LABEL, CANCEL_LABEL}, "Batch Rename"),
                        "This value in this field may have come from an external source and should " +
                                "not be renamed. " +
                                "Rename anyway?", "batchRenameOperation.checkboxForRename",
                        "Don\'t show me this again"))) {
            throw new DocumentOperationException.Canceled();
        }

        annotatedDocument.setFieldValue(field, renamed);
    }
}
