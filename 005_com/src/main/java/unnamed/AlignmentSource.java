/*
 * Exposes the sequences of one alignment as items to rename, addressed by index from 0 to the
 * sequence count. getFieldOptions offers a single name option. Its getter and setter consult a
 * follow-references boolean kept in this source's own Options, so names are read from and written
 * to the referenced sequence documents when that option is on. getQualifierOptions builds field
 * and qualifier groups from the sequences' fields and qualifier keys gathered in the constructor,
 * then appends any extra groups the caller passed in.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.OptionGroup;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AlignmentSource implements RenameSource<DocumentOperationException> {

    /**
     * Holds only the follow-references boolean. getOptions returns this same object, so a value
     * changed through it is what the name getter and setter see on their next call.
     */
    private Options options;
    
    protected SequenceAlignmentDocument alignment;

    List<DocumentField> fields;
    List<String> qualifierKeys;

    List<OptionGroup<List<RenameOption<DocumentOperationException>>>> extraOptions;
    public AlignmentSource(SequenceAlignmentDocument alignment, List<OptionGroup<List<RenameOption<DocumentOperationException>>>> extraOptions) throws DocumentOperationException {
        this.alignment = alignment;
        this.extraOptions = extraOptions;

        // Computed once here rather than on each call to getQualifierOptions.
        fields = RenameUtils.getSequenceFields(alignment.getSequences());
        qualifierKeys = RenameUtils.getSequenceQualifierKeys(alignment.getSequences());
        
        options = new Options(AlignmentSource.class);
        // Defaults to true, so names follow references unless the user turns the option off.
        options.addBooleanOption("followAndRenameReferences", "Rename Original Sequences", true).setDescription("Follows links to sequences this alignment references, and renames those sequences as well. This is recommended in most situations as not doing so will force Geneious to make a copy of the sequence and discard the link.");
    }

    public List<OptionGroup<List<ValueOption<DocumentOperationException>>>> getFieldOptions() throws
            DocumentOperationException {
        // Returns one group with a null heading that holds the single name option.
        return Arrays.asList(
                new OptionGroup<List<ValueOption<DocumentOperationException>>>(
                        Arrays.asList(new ValueOption<DocumentOperationException>(
                                "manuallyAddedNameOption",
                                "Name",
                                "The name of the sequence",
                                RenameUtils.createPrefix("name", false, "SAD"), new ValueGetter<DocumentOperationException>() {
                            @Override
                            public String getValue(int index, String key) throws DocumentOperationException {
                                // A referenced document is used only when following is on and the
                                // alignment reports one for this index. Otherwise the name of the
                                // sequence inside the alignment is returned.
                                if (isFollowingReferences()
                                        && alignment.getReferencedDocument(index) != null) {
                                    return alignment.getReferencedDocument(index).getName();
                                }
                                return alignment.getSequence(index).getName();
                            }
                        }, new ValueSetter<DocumentOperationException>() {
                            @Override
                            public void setValue(int index, String key, String newValue) throws DocumentOperationException {
                                // The follow flag is passed along so the alignment decides whether
                                // the referenced sequence is renamed as well.
                                alignment.setSequenceName(index, newValue, isFollowingReferences());
                            }
                        }, new FieldChecker<DocumentOperationException>() {
                            @Override
                            public boolean hasField(int index, String key) {
                                // Every sequence has a name, so the name option applies to every
                                // index.
                                return true;
                            }
                        })),
                        null)
                );
    }

    public int getCount() {
        return alignment.getNumberOfSequences();
    }

    public String getDescription() {
        return "Sequences in alignment";
    }

    /**
     * Boolean.TRUE.equals treats a null or non-Boolean value as false instead of throwing.
     */
    private boolean isFollowingReferences() {
        return Boolean.TRUE.equals(options.getOption("followAndRenameReferences").getValue());
    }

    @Override
    public Options getOptions() {
        return options;
    }

    /**
     * @return Returns a list of qualifier options
     */
    public List < OptionGroup < List < RenameOption < DocumentOperationException > >> > getQualifierOptions() throws DocumentOperationException {
        List < OptionGroup < List < RenameOption < DocumentOperationException > >> > rtn =
                new LinkedList < OptionGroup < List < RenameOption < DocumentOperationException >>> > ();

        ValueGetter fieldValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                // The key is converted with RenameUtils.toFieldCode before the lookup. A missing
                // value becomes "" and any other value becomes its string form.
                Object value = alignment.getSequence(index).getFieldValue(RenameUtils.toFieldCode(key));
                return value == null ? "" : value + "";
            }
        };
        rtn.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(RenameUtils.createFieldOptions(fields, fieldValueGetter, "SAD"), new Options.OptionValue("fieldPropertiesHeadingCode", "Fields of Sequences in Alignment", "")));

        ValueGetter qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                try {
                    return RenameUtils.getSequenceQualifierValue(alignment.getSequence(index), RenameUtils.toFieldCode(key));
                } catch (DocumentOperationException e) {
                    // A failed qualifier lookup gives null instead of propagating, so this getter
                    // never throws.
                    return null;
                }
            }
        };
        rtn.add(new OptionGroup<List<RenameOption<DocumentOperationException>>>(RenameUtils.createQualifierOptions(qualifierKeys, qualifierValueGetter, "SAD"), new Options.OptionValue("qualifierPropertiesHeadingCode", "Qualifiers from Sequences in Alignment", "")));
        
        // Extra groups, when given, come after the field group and the qualifier group.
        if (extraOptions != null) {
            rtn.addAll(extraOptions);
        }
        
        return rtn;
    }
}
