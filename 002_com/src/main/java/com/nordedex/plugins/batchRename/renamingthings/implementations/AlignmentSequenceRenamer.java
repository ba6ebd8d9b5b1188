/*
 * Renames the individual sequences inside a set of alignment documents using a name template. The
 * constructor joins every alignment's sequences into one combined list. Each public method takes a
 * flat index into that list, which is translated back into an alignment and a row. For each index,
 * a map of template values is built from three sources: the owning document's fields, the
 * sequence's name and description, and the fields and qualifiers collected across all sequences.
 * The template turns the old name plus that map into the new name. A row's values are read from
 * the document the row references when there is one, and otherwise from the alignment's own
 * sequence.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.NameTemplate;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import unnamed.FieldUtils;

public class AlignmentSequenceRenamer implements BatchRenameMethod<DocumentOperationException> {

    /**
     * Read by getValues with the same list number used for alignments, so the two lists are
     * indexed in step.
     */
    private List<AnnotatedPluginDocument> documents;
    private List<SequenceAlignmentDocument> alignments;
    private DocumentFieldsAndQualifiers documentFields;
    private Options options;

    /**
     * Holds all rows of all alignments as one list; the flat index here is the map parameter taken
     * by most methods below.
     */
    private ListFromCombinationOfLists<? extends SequenceDocument> sequenceList;

    /**
     * These are gathered once in the constructor; getNameOptions and getValues both walk them, so
     * each offered option has a matching value key.
     */
    private List<DocumentField> sequenceFields;
    private List<String> qualifierNames;

    /**
     * The key is encoded with the alignment scope marker and the non-qualifier flag, the same way
     * keyFor encodes sequence field codes.
     */
    private static final String NAME_KEY = FieldUtils.encodeName("name", false, "SAD");
    private static final OptionWithAssociatedValue<String> nameOption = new OptionWithAssociatedValue<String>(
            "nameValue", "Name of Sequence", "", NAME_KEY
    );

    private static final String DESCRIPTION_KEY = FieldUtils.encodeName("description", false, "SAD");
    private static final OptionWithAssociatedValue<String> descriptionOption = new OptionWithAssociatedValue<String>(
            "descriptionValue", "Description of Sequence", "", DESCRIPTION_KEY
    );
    private static final String FOLLOW_REFERENCES_OPTION = "followAndRenameReferences";

    // Number of sequences processed between progress updates / cancel checks
    public static final int PROGRESS_CHUNK_SIZE = 10000;

    public AlignmentSequenceRenamer(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        this.alignments = FieldUtils.getDocuments(documents);
        documentFields = new DocumentFieldsAndQualifiers(documents);

        // Builds one list of sequences per alignment, in alignment order, so the list number
        // reported by sequenceList indexes into alignments.
        List<List<? extends SequenceDocument>> lists = new ArrayList<List<? extends SequenceDocument>>();
        for(SequenceAlignmentDocument alignment : alignments) {
            lists.add(alignment.getSequences());
        }

        sequenceList = new ListFromCombinationOfLists<SequenceDocument>(lists);

        // Field and qualifier discovery happens once, up front, and its results stay fixed for the
        // lifetime of this renamer.
        FieldUtils.FieldAndQualifierInfo fieldsAndQualifiers = FieldUtils.collectFieldAndQualifierInfo(sequenceList, PROGRESS_CHUNK_SIZE);
        sequenceFields = fieldsAndQualifiers.allFields(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        qualifierNames = fieldsAndQualifiers.allQualifierNames(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);

        options = new Options(AlignmentSequenceRenamer.class);
        // Defaults to true; the value is read through isFollowReferences at each rename, not
        // captured here.
        Options.BooleanOption renameOriginals = options.addBooleanOption(FOLLOW_REFERENCES_OPTION, "Rename Original Sequences", true);
        renameOriginals.setDescription("Follows links to sequences these alignments reference, and renames those sequences as well. " +
                "This is recommended in most situations as not doing so will force Geneious to make a copy of the sequence and discard the link.");
    }

    private boolean isFollowReferences() {
        // Boolean.TRUE.equals turns a null value into false instead of failing on unboxing.
        return Boolean.TRUE.equals(options.getOption(FOLLOW_REFERENCES_OPTION).getValue());
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void renameSequences(NameTemplate nameTemplate, ProgressListener progress) throws DocumentOperationException, ParsingFailedException, NamesWhichCouldNotBeRenamedException {
        int size = getCount();

        // A LinkedHashSet reports each unrenameable alignment once, in the order first met,
        // however many of its rows were skipped.
        Set<SequenceAlignmentDocument> undoableAlignments = new LinkedHashSet<SequenceAlignmentDocument>();
        for (int i = 0; i < size; i++) {
            // Progress is reported and cancellation checked only every PROGRESS_CHUNK_SIZE rows;
            // with 25000 rows that is at i = 0, 10000 and 20000. A cancel throws before row i is
            // handled, so rows already renamed stay renamed.
            if(i % PROGRESS_CHUNK_SIZE == 0 && progress.setProgress(i, size)) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceAlignmentDocument alignment = alignments.get(sequenceList.getListNumber(i));

            if (alignment.canSetSequenceNames()) {
                // The new name is computed from the current source name and values and applied
                // immediately; the follow-references option decides whether linked originals
                // change too.
                alignment.setSequenceName(sequenceList.getPositionWithinList(i), nameTemplate.createName(getSequenceName(i), getValues(i)), isFollowReferences());
            } else {
                // Rows of alignments that refuse name changes are skipped rather than failed, so
                // the rest of the batch still runs.
                undoableAlignments.add(alignment);
            }
        }
        progress.setProgress(1.0);

        // This is raised only after the whole loop, so every renameable row has already changed by
        // the time the skipped alignments are reported.
        if(!undoableAlignments.isEmpty()) {
            List<String> unrenameableAlignmentNames = Lists.transform(new ArrayList<SequenceAlignmentDocument>(undoableAlignments),
                    new Function<SequenceAlignmentDocument, String>() {
                        public String apply(SequenceAlignmentDocument document) {
                            return document.getName();
                        }
                    });

            throw new NamesWhichCouldNotBeRenamedException("The following alignments do not allow setting of names:", unrenameableAlignmentNames);
        }
    }

    @Override
    public int getCount() {
        return sequenceList.size();
    }

    @Override
    public List<String> getNewNames(NameTemplate nameTemplate, int map) throws DocumentOperationException, ParsingFailedException {
        // Computes the rename for one flat index without applying it and returns old name then new
        // name.
        String oldName = getSequenceName(map);
        String newName = nameTemplate.createName(oldName, getValues(map));
        return Arrays.asList(oldName, newName);
    }

    @Override
    public List<OptionWithAssociatedValue<String>> getNameOptions() {
        // The display order is document fields, then sequence name, description and fields, then
        // qualifiers; heading entries carry a null associated value.
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> fieldOptions = documentFields.getFieldOptions();

        if (fieldOptions.size() > 0) {
            options.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("apdFieldHeading", "Fields of Documents", ""), null));
            options.addAll(fieldOptions);
        }

        // The sequence heading appears only if some sequence has fields, but the name and
        // description options are added either way.
        if (sequenceFields.size() > 0) {
            options.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("fieldHeading", "Fields of Sequences in this Alignment", ""), null));
        }
        options.add(nameOption);
        options.add(descriptionOption);
        for (DocumentField field : sequenceFields) {
            String key = keyFor(field.getCode(), false);
            options.add(new OptionWithAssociatedValue<String>("sadFieldOption" + field.getCode(), field.getName(), field.getDescription(), key));
        }

        if (qualifierNames.size() > 0) {
            options.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this Alignment", ""), null));
            for (String name : qualifierNames) {
                String key = keyFor(name, true);
                options.add(new OptionWithAssociatedValue<String>("sadQualifierOption" + name, name, "", key));
            }
        }

        return options;
    }

    private static String keyFor(String name, boolean isQualifier) {
        return FieldUtils.encodeName(name, isQualifier, "SAD");
    }

    private Map<String, String> getValues(final int map) throws DocumentOperationException {
        // ImmutableMap.Builder.build rejects duplicate keys, so every key put here must be
        // distinct across all five groups.
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        // The owning document's field entries are cached by DocumentFieldsAndQualifiers, so
        // consecutive rows of one alignment reuse one lookup.
        List<Map.Entry<String, String>> documentFieldEntries = documentFields.getFieldEntries(documents.get(sequenceList.getListNumber(map)));
        for (Map.Entry<String, String> entry : documentFieldEntries) {
            builder.put(entry.getKey(), entry.getValue());
        }

        builder.put(NAME_KEY, getSequenceName(map));
        builder.put(DESCRIPTION_KEY, getSequenceDescription(map));

        for (DocumentField field : sequenceFields) {
            Object o = getFieldValue2(map, field);
            // A field the sequence lacks yields an empty string rather than null.
            builder.put(keyFor(field.getCode(), false), o == null ? "" : o.toString());
        }

        for (String name : qualifierNames) {
            builder.put(keyFor(name, true), getQualifierValue(map, name));
        }

        return builder.build();
    }

    /**
     * Returns either an AnnotatedPluginDocument or a SequenceDocument, and each getter below
     * branches on which one came back. The source is resolved anew on every call.
     */
    private Object getSourceDocument(int map) throws DocumentOperationException {
        final SequenceAlignmentDocument alignment = alignments.get(sequenceList.getListNumber(map));
        final int positionWithinAlignment = sequenceList.getPositionWithinList(map);

        AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(positionWithinAlignment);
        if (referencedDocument != null) {
            if (SequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                return referencedDocument;
            } else {
                // Otherwise the row's referenced sequence is fetched with an alphabet taken from
                // the alignment: NUCLEOTIDE gives nucleotide, and any other type gives protein.
                SequenceDocument.Alphabet alphabet = alignment.getSequenceType() == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
                return alignment.getReferencedSequence(positionWithinAlignment).getSequenceDocument(alphabet);
            }
        } else {
            // With no reference, the alignment's own copy of the row is used.
            return alignment.getSequence(positionWithinAlignment);
        }
    }

    private Object getFieldValue2(int map, DocumentField field) throws DocumentOperationException {
        Object source = getSourceDocument(map);
        // Annotated documents are queried by DocumentField, while plain sequences are queried by
        // field code.
        if (source instanceof AnnotatedPluginDocument) {
            return ((AnnotatedPluginDocument) source).getFieldValue(field);
        } else {
            return ((SequenceDocument) source).getFieldValue(field.getCode());
        }
    }

    private String getQualifierValue(int map, String qualifier) throws DocumentOperationException {
        Object source = getSourceDocument(map);
        if (source instanceof AnnotatedPluginDocument) {
            return FieldUtils.getQualifierValue((AnnotatedPluginDocument) source, qualifier);
        } else {
            return FieldUtils.getQualifierValueOfSequence((SequenceDocument) source, qualifier);
        }
    }

    private String getSequenceName(int map) throws DocumentOperationException {
        Object source = getSourceDocument(map);
        if (source instanceof AnnotatedPluginDocument) {
            return ((AnnotatedPluginDocument) source).getName();
        } else {
            return ((SequenceDocument) source).getName();
        }
    }

    private String getSequenceDescription(int map) throws DocumentOperationException {
        Object source = getSourceDocument(map);
        if (source instanceof AnnotatedPluginDocument) {
            Object description = ((AnnotatedPluginDocument) source).getFieldValue(DocumentField.DESCRIPTION_FIELD);
            return description == null ? "" : description.toString();
        } else {
            SequenceDocument document = (SequenceDocument) source;
            // For a plain sequence, the description field value comes first, getDescription is the
            // fallback, and an empty string is the last resort, so the result is never null.
            Object fieldValue = document.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
            String value = fieldValue == null ? null : fieldValue.toString();
            if (value != null) {
                return value;
            } else {
                return document.getDescription() == null ? "" : document.getDescription();
            }
        }
    }

    @Override
    public String getDisplayName() {
        return "Sequences in alignment";
    }
}
