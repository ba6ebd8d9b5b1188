/*
 * Builds the rename sources offered for a selection of documents. A DocumentFieldSource over the
 * whole list always comes first. When exactly one document is selected and it holds an alignment
 * or a sequence list, a matching source is added too. That source receives extra option groups
 * whose values come from the document's own fields and qualifiers.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class OperationBuilder {
    public static List<RenameSource<DocumentOperationException>> createOperations(final List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<RenameSource<DocumentOperationException>> rtn = new ArrayList<RenameSource<DocumentOperationException>>();

        rtn.add(new DocumentFieldSource(documents));

        // These groups are built for every selection but are passed on only in the single-document
        // case below.
        List<OptionGroup<List<RenameOption<DocumentOperationException>>>> advancedOptions = new ArrayList<OptionGroup<List<RenameOption<DocumentOperationException>>>>();
        List<DocumentField> additionalFields = RenameUtils.getAdditionalFields(documents);
        List<String> additionalQualifiers = RenameUtils.getQualifierKeys(documents);
        {
            // values are always taken from the first document
            ValueGetter<DocumentOperationException> fieldValueGetter = new ValueGetter<DocumentOperationException>() {
                public String getValue(int index, String key) {
                    // The index is ignored and the first document is always read. With an empty
                    // list, this throws only when a value is requested.
                    Object value = documents.get(0).getFieldValue(RenameUtils.toFieldCode(key));
                    return value == null ? "" : value + "";
                }
            };
            advancedOptions.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(RenameUtils.createFieldOptions(additionalFields, fieldValueGetter, "APd"), new Options.OptionValue("fieldPropertiesAPDHeadingCode", "Fields from this Document", "")));
        }

        {
            ValueGetter<DocumentOperationException> qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
                public String getValue(int index, String key) throws DocumentOperationException {
                    // A qualifier lookup failure here propagates as DocumentOperationException
                    // rather than becoming null.
                    return RenameUtils.getQualifierValue(documents.get(0), RenameUtils.toFieldCode(key));
                }
            };
            advancedOptions.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(RenameUtils.createQualifierOptions(additionalQualifiers, qualifierValueGetter, "APd"), new Options.OptionValue("qualifierPropertiesAPDHeadingCode", "Qualifier from this Document", "")));
        }

        if (documents.size() == 1) {
            // getDocumentOrNull may give null, which fails both instanceof tests, so no extra
            // source is added. Alignment is tested before sequence list.
            Object o = documents.get(0).getDocumentOrNull();
            if (o instanceof SequenceAlignmentDocument) {
                rtn.add(new AlignmentSource((SequenceAlignmentDocument)o, advancedOptions));
            } else if (o instanceof SequenceListDocument) {
                rtn.add(new SequenceListSource((SequenceListDocument)o, advancedOptions));
            }
        }
        return rtn;
    }

}
