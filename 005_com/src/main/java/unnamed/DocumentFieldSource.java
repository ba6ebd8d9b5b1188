/*
 * Exposes a list of documents as items to rename, where index i means documents.get(i).
 * getFieldOptions builds one settable option per document field. getQualifierOptions builds
 * read-only options from the extended fields, plus a group of qualifier values. Field options
 * share the three instance members at the bottom: a getter that reads the field value, a setter
 * that finds the field among the document's extended displayable fields and writes it, and a
 * checker that uses the same lookup. The field lists are gathered once, in the constructor.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DocumentFieldSource implements RenameSource<DocumentOperationException> {
    /**
     * Fields offered as settable options in getFieldOptions.
     */
    protected List<DocumentField> fields;
    /**
     * Fields offered only as values to read, in getQualifierOptions.
     */
    protected List<DocumentField> extendedFields;
    protected List<AnnotatedPluginDocument> documents;

    public DocumentFieldSource(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        fields = RenameUtils.getDocumentFields(documents);
        extendedFields = RenameUtils.getExtendedFields(documents);
    }

    public List<OptionGroup<List<ValueOption<DocumentOperationException>>>> getFieldOptions() throws DocumentOperationException {
        List<OptionGroup<List<ValueOption<DocumentOperationException>>>> rtn = new ArrayList<OptionGroup<List<ValueOption<DocumentOperationException>>>>();
        List<ValueOption<DocumentOperationException>> fieldOptions = new LinkedList<ValueOption<DocumentOperationException>>();
        for (DocumentField f : fields) {
            // The option name is "fieldOption" followed by the field code. All options share one
            // getter, setter and checker, which recover the field code from the key they are
            // given.
            fieldOptions.add(new ValueOption<DocumentOperationException>("fieldOption" + f.getCode(), f.getName(), f.getDescription(), RenameUtils.createPrefix(f.getCode(), false, "APD"), fieldValueGetter, fieldValueSetter, fieldExistenceChecker));
        }
        rtn.add(new OptionGroup<List<ValueOption<DocumentOperationException>>>(fieldOptions, new Options.OptionValue("fieldsFromDocumentsHeadingCode", "Fields from this Document", "")));
        return rtn;
    }

    public Options getOptions() {
        // There are no source-specific settings, so callers get null rather than an Options
        // object.
        return null;
    }

    public int getCount() {
        return documents.size();
    }

    public String getDescription() {
        return "A Field of the Document";
    }

    @Override
    public String toString() {
        return "DocumentField: " + getDescription();
    }

    public List<OptionGroup<List<RenameOption<DocumentOperationException>>>> getQualifierOptions() throws DocumentOperationException {
        List<OptionGroup<List<RenameOption<DocumentOperationException>>>> rtn = new ArrayList<OptionGroup<List<RenameOption<DocumentOperationException>>>>();
        List<RenameOption<DocumentOperationException>> fieldOptions = new LinkedList<RenameOption<DocumentOperationException>>();
        for (DocumentField f : extendedFields) {
            fieldOptions.add(new RenameOption<DocumentOperationException>("fieldOption" + f.getCode(), f.getName(), f.getDescription(), fieldValueGetter, RenameUtils.createPrefix(f.getCode(), false, "APD")));
        }
        rtn.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(fieldOptions, new Options.OptionValue("fieldsFromDocumentsHeadingCode", "Fields from this Document", "")));

        // A failed qualifier lookup yields null instead of an exception.
        List<RenameOption<DocumentOperationException>> qualifierOptions = RenameUtils.createQualifierOptions(RenameUtils.getQualifierKeys(documents), new ValueGetter<DocumentOperationException>() {
            public String getValue(int index, String key) {
                try {
                    return RenameUtils.getQualifierValue(documents.get(index), RenameUtils.toFieldCode(key));
                } catch (DocumentOperationException e) {
                    return null;
                }
            }
        }, "APD");
        rtn.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(qualifierOptions, new Options.OptionValue("qualifierPropertiesHeadingCode", "Qualifier from a Document", "")));
        return rtn;
    }

    /**
     * Instance initializers run before the constructor body. These members read the documents
     * field at call time, so they use whatever list it holds then.
     */
    protected final ValueGetter<DocumentOperationException> fieldValueGetter = new ValueGetter<DocumentOperationException>() {
        public String getValue(int index, String key) {
            Object value = documents.get(index).getFieldValue(RenameUtils.toFieldCode(key));
            // A missing value becomes "", so callers need no null check.
            return value == null ? "" : value.toString();
        }
    };

    protected final ValueSetter<DocumentOperationException> fieldValueSetter = new ValueSetter<DocumentOperationException>() {
        public void setValue(int index, String key, String newValue) throws DocumentOperationException {
            AnnotatedPluginDocument document = documents.get(index);
            DocumentField correspondingField = null;
            // The loop has no break, so if several fields share the code, the last one wins.
            for (DocumentField f : document.getExtendedDisplayableFields()) {
                if (f.getCode().equals(RenameUtils.toFieldCode(key))) {
                    correspondingField = f;
                }
            }
            if (correspondingField != null) {
                String buttonValue = null;
                // For a field that is not editable, the user is asked to confirm. For an editable
                // field, buttonValue stays null and the write goes ahead.
                if (!correspondingField.isEditable()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Batch Rename");
                    buttonValue = Dialogs.showDialogWithDontShowAgain(options, "This value in this field may have come from an external source and should not be renamed. Rename anyway?", "batchRenameOperation." + "checkboxForRename", "Don't show me this again");
                }
                // Only an explicit "Cancel" aborts, and a null or "Continue" answer proceeds.
                // Throwing Canceled stops the write for this document.
                if ("Cancel".equals(buttonValue)) {
                    throw new DocumentOperationException.Canceled();
                }
                document.setFieldValue(correspondingField, newValue);
            } else {
                // A key with no matching field fails rather than being ignored. The checker below
                // reports whether this lookup would succeed.
                throw new DocumentOperationException("No field found for key: " + RenameUtils.toFieldCode(key));
            }
        }
    };

    protected final FieldChecker<DocumentOperationException> fieldExistenceChecker = new FieldChecker<DocumentOperationException>() {
        public boolean hasField(int index, String key) {
            AnnotatedPluginDocument document = documents.get(index);
            DocumentField correspondingField = null;
            for (DocumentField f : document.getExtendedDisplayableFields()) {
                if (f.getCode().equals(RenameUtils.toFieldCode(key))) {
                    correspondingField = f;
                }
            }
            // Uses the same code match as the setter, so true here means setValue will find a
            // field.
            return correspondingField != null;
        }
    };
}
