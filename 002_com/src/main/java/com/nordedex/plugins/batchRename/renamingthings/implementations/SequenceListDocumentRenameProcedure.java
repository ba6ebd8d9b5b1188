/*
 * Batch renames the sequences held inside sequence-list documents, writing a template-generated
 * value into each sequence's name, description or one writable field. The constructor flattens
 * every list's nucleotide and amino-acid sequences into combined views and gathers the fields and
 * qualifiers they carry. It then builds two combo options, one picking the alphabet and one
 * picking the property; the property choices are rebuilt whenever the alphabet changes. Every
 * later call reads these options afresh, so item counts, sequence indexes, name variables and the
 * chosen RenameStrategy all follow the current selection. Previews go through getOldAndNewName
 * without writing, while rename either transforms whole lists or edits sequences one at a time
 * through the strategy.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.NameTemplate;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.FieldUtils;

/**
 * Renames the sequences inside SequenceListDocuments, changing their name, description or a field.
 * The new values are produced by a NameTemplate.
 */
public class SequenceListDocumentRenameProcedure implements BatchRenameMethod<DocumentOperationException>{

    /**
     * Kept in step with sequenceListDocuments by index; rename and renameSequence read both lists
     * with the same index to pair each sequence list with its annotated document.
     */
    private List<AnnotatedPluginDocument> annotatedDocuments;
    private List<SequenceListDocument> sequenceListDocuments;
    /**
     * Supplies the document-level fields offered as name variables, and their values for each
     * annotated document.
     */
    private DocumentFieldsAndQualifiers documentFields;

    /**
     * Flattened view over every list's nucleotide sequences in document order; indexes into it are
     * the sequence numbers used when the alphabet choice is nucleotide.
     */
    private ListFromCombinationOfLists<NucleotideSequenceDocument> nucleotideSequences;
    private ListFromCombinationOfLists<AminoAcidSequenceDocument> aminoAcidSequences;
    /**
     * Holds two inner lists per document, nucleotide first and then amino acid, so inner lists 2k
     * and 2k+1 both belong to document k; getListIndex relies on this layout.
     */
    private ListFromCombinationOfLists<? extends SequenceDocument> allSequences;


    /**
     * Filled by loadSequenceLists from the scanned sequences and combined on demand by getFields.
     */
    private List<DocumentField> nucleotideWritableFields, nucleotideReadableFields, proteinWritableFields, proteinReadableFields;
    private List<String> nucleotideQualifiers, aminoAcidQualifiers;
    /**
     * Sorted union of both qualifier lists, used when no single alphabet is selected.
     */
    private List<String> allQualifiers;

    private Options options;
    /**
     * Its associated value is the alphabet to work on, with null meaning all sequences;
     * getSelectedAlphabet reads it on every call.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<SequenceDocument.Alphabet>> alphabetOption;
    /**
     * The chosen entry picks the strategy: the two static options map to name and description, and
     * any other entry carries a DocumentField.
     */
    private Options.ComboBoxOption<OptionWithAssociatedValue<Object>> propertyOption;

    /**
     * Matched by equals in getRenameStrategy before the associated value is looked at, so its null
     * value never reaches the DocumentField check.
     */
    private static final OptionWithAssociatedValue<Object> nameProcedureOption = new OptionWithAssociatedValue<Object>("nameProcedure", "Name of Sequence", "", null);

    /**
     * Key under which getNameVariables stores the sequence name, and also the value
     * nameValueOption carries, so a template variable chosen from the list resolves to that map
     * entry.
     */
    private static final String nameFieldKey = FieldUtils.encodeName("name", false, "SLD");
    private static final OptionWithAssociatedValue<String> nameValueOption = new OptionWithAssociatedValue<String>("nameValue", "Name of Sequence", "", nameFieldKey);
    private static final OptionWithAssociatedValue<Object> descriptionProcedureOption = new OptionWithAssociatedValue<Object>("descriptionProcedure", "Description of Sequence", "", null);

    private static final String descriptionFieldKey = FieldUtils.encodeName("description", false, "SLD");
    private static final OptionWithAssociatedValue<String> descriptionValueOption = new OptionWithAssociatedValue<String>("descriptionValue", "Description of Sequence", "", descriptionFieldKey);

    /**
     * Passed as the limit to FieldUtils.collectFieldAndQualifierInfo for each alphabet.
     */
    private static final int fieldScanLimit = 10000;

    /**
     * Must run before createOptions, which reads the sequence counts and field lists this fills.
     * Each document contributes its nucleotide and amino-acid lists to the combined views, and the
     * fields and qualifiers are then collected separately per alphabet.
     */
    private void loadSequenceLists(List<SequenceListDocument> sequenceListDocuments) throws DocumentOperationException {
        this.sequenceListDocuments = sequenceListDocuments;
        List<List<? extends NucleotideSequenceDocument>> nucleotideListOfLists = new ArrayList<List<? extends NucleotideSequenceDocument>>();
        List<List<? extends AminoAcidSequenceDocument>> aminoAcidListOfLists = new ArrayList<List<? extends AminoAcidSequenceDocument>>();
        List<List<? extends SequenceDocument>> allSequenceDocumentListOfLists = new ArrayList<List<? extends SequenceDocument>>();
        for(SequenceListDocument document: sequenceListDocuments){
            // Adding nucleotide before amino acid for each document fixes the
            // two-lists-per-document order that getListIndex and getPositionInList assume.
            allSequenceDocumentListOfLists.add(document.getNucleotideSequences());
            allSequenceDocumentListOfLists.add(document.getAminoAcidSequences());

            nucleotideListOfLists.add(document.getNucleotideSequences());
            aminoAcidListOfLists.add(document.getAminoAcidSequences());
        }
        nucleotideSequences = new ListFromCombinationOfLists<NucleotideSequenceDocument>(nucleotideListOfLists);
        aminoAcidSequences = new ListFromCombinationOfLists<AminoAcidSequenceDocument>(aminoAcidListOfLists);
        allSequences = new ListFromCombinationOfLists<SequenceDocument>(allSequenceDocumentListOfLists);

        FieldUtils.FieldAndQualifierInfo nucleotideFieldAndQualifierInfo = FieldUtils.collectFieldAndQualifierInfo(nucleotideSequences, fieldScanLimit);
        FieldUtils.FieldAndQualifierInfo aminoAcidFieldAndQualifierInfo = FieldUtils.collectFieldAndQualifierInfo(aminoAcidSequences, fieldScanLimit);

        nucleotideWritableFields = nucleotideFieldAndQualifierInfo.getWritableFields(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        proteinWritableFields = aminoAcidFieldAndQualifierInfo.getWritableFields(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        nucleotideReadableFields = nucleotideFieldAndQualifierInfo.getReadOnlyFields(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        proteinReadableFields = aminoAcidFieldAndQualifierInfo.getReadOnlyFields(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        nucleotideQualifiers = nucleotideFieldAndQualifierInfo.getQualifierNames(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);
        aminoAcidQualifiers = aminoAcidFieldAndQualifierInfo.getQualifierNames(FieldUtils.FieldAndQualifierInfo.OwnedBy.ANY);

        // A TreeSet drops qualifier names shared by both alphabets and orders the rest
        // alphabetically.
        TreeSet<String> uniqueQualifiers = new TreeSet<String>();
        uniqueQualifiers.addAll(new ListFromCombinationOfLists<String>(new List[]{nucleotideQualifiers, aminoAcidQualifiers}));
        allQualifiers = new ArrayList<String>(uniqueQualifiers);
    }

    /**
     * Selects which of the stored field lists getFields combines.
     */
    private enum ReadableStatus{
        READ_ONLY,
        WRITABLE,
        BOTH
    }


    /**
     * A null alphabet means both alphabets. For example, WRITABLE with NUCLEOTIDE uses only
     * nucleotideWritableFields, while BOTH with null joins all four lists;
     * FieldUtils.distinctFieldsByCode then removes repeats by field code.
     */
    private List<DocumentField> getFields(ReadableStatus status, SequenceDocument.Alphabet alpha) {
        List<List<DocumentField>> lists = new ArrayList<List<DocumentField>>();
        if(alpha == null || alpha == SequenceDocument.Alphabet.NUCLEOTIDE){
            if(status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH){
                lists.add(this.nucleotideReadableFields);
            }
            if(status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH){
                lists.add(this.nucleotideWritableFields);
            }
        }
        if(alpha == null || alpha == SequenceDocument.Alphabet.PROTEIN){
            if(status == ReadableStatus.READ_ONLY || status == ReadableStatus.BOTH){
                lists.add(this.proteinReadableFields);
            }
            if(status == ReadableStatus.WRITABLE || status == ReadableStatus.BOTH){
                lists.add(this.proteinWritableFields);
            }
        }

        ListFromCombinationOfLists<DocumentField> combinedLists = new ListFromCombinationOfLists<DocumentField>(lists);
        return FieldUtils.distinctFieldsByCode(combinedLists);
    }

    /**
     * Picks the qualifier list for the alphabet, and any other value, including null, falls back
     * to allQualifiers. Duplicates are dropped while keeping order of first occurrence, then the
     * result passes through FieldUtils.distinctStrings.
     */
    protected List<String> getQualifiers(SequenceDocument.Alphabet alpha) {
        List<String> allTheStrings;
        if(alpha == SequenceDocument.Alphabet.NUCLEOTIDE){
            allTheStrings = this.nucleotideQualifiers;
        }
        else if(alpha == SequenceDocument.Alphabet.PROTEIN){
            allTheStrings = this.aminoAcidQualifiers;
        }
        else{
            allTheStrings = this.allQualifiers;
        }
        List<String> uniqueStrings = new ArrayList<String>();
        for(String aString: allTheStrings){
            if(!uniqueStrings.contains(aString)){
                uniqueStrings.add(aString);
            }
        }
        return FieldUtils.distinctStrings(uniqueStrings);
    }

    /**
     * The property choices begin as name and description only and are replaced by the listener
     * before the method returns, so they match the starting alphabet.
     */
    private void createOptions() {
        options = new Options(this.getClass());

        List<OptionWithAssociatedValue<Object>> attributeOptions = Arrays.asList(nameProcedureOption, descriptionProcedureOption);
        {
            this.propertyOption = options.addComboBoxOption("attributeProcedure", "Property to rename:", attributeOptions, nameProcedureOption);
        }

        {
            List<OptionWithAssociatedValue<SequenceDocument.Alphabet>> alphabetOptions = new ArrayList<OptionWithAssociatedValue<SequenceDocument.Alphabet>>(3);
            alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("allSequencesInListOption", "All Sequences", "", null));
            // Alphabet-specific choices are offered only when the selection holds both kinds; with
            // one kind, "All Sequences" already covers it.
            if (nucleotideSequences.size() > 0 && aminoAcidSequences.size() > 0) {
                alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("nucleotideSequencesOption", "Nucleotide Sequences Only", "", SequenceDocument.Alphabet.NUCLEOTIDE));
                alphabetOptions.add(new OptionWithAssociatedValue<SequenceDocument.Alphabet>("aminoAcidSequencesOption", "Amino Acid Sequences Only", "", SequenceDocument.Alphabet.PROTEIN));
            }

            this.alphabetOption = options.addComboBoxOption("sequencesInSequenceListDocumentRenamableSequenceType", "Rename:", alphabetOptions, alphabetOptions.get(0));
            // Only the "All Sequences" entry exists, so the choice is hidden.
            if (alphabetOptions.size() == 1) {
                alphabetOption.setVisible(false);
            }

            // Rebuilds the property choices when the alphabet changes, listing name, description
            // and then every writable field of the selected alphabet; each field entry carries its
            // DocumentField so getRenameStrategy can build a FieldStrategy from it.
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    List<OptionWithAssociatedValue<Object>> allOptions = new ArrayList<OptionWithAssociatedValue<Object>>();
                    allOptions.add(nameProcedureOption);
                    allOptions.add(descriptionProcedureOption);
                    List<DocumentField> fields = getFields(ReadableStatus.WRITABLE, getSelectedAlphabet());
                    for (DocumentField f : fields) {
                        allOptions.add(new OptionWithAssociatedValue<Object>("fieldOption" + f.getCode(), f.getName(), f.getDescription(), f));
                    }
                    SequenceListDocumentRenameProcedure.this.propertyOption.setPossibleValues(allOptions);
                }
            };
            this.alphabetOption.addChangeListener(listener);
            // Runs once directly so the property combo holds the field options before any change
            // event fires.
            listener.objectChanged();
        }
    }

    /**
     * Order matters: the sequence lists are loaded and scanned before createOptions, which reads
     * their sizes and field lists.
     */
    public SequenceListDocumentRenameProcedure(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        this.annotatedDocuments = annotatedDocuments;
        this.sequenceListDocuments = FieldUtils.getDocuments(annotatedDocuments);
        this.documentFields = new DocumentFieldsAndQualifiers(annotatedDocuments);
        loadSequenceLists(this.sequenceListDocuments);
        createOptions();
    }

    /**
     * Counts sequences of the selected alphabet across all lists, which is the range of sequence
     * numbers getOldAndNewName and renameSequence index into.
     */
    @Override
    public int getItemCount() { return getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN ? aminoAcidSequences.size() : (getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideSequences.size() : allSequences.size());
    }

    /**
     * Walks the lists in order while sequenceNumber tracks the flattened index of the current
     * list's first sequence in the selected alphabet view. DefaultSequenceListDocument lists are
     * rewritten per alphabet through renameSequencesInList; other lists are edited one sequence at
     * a time through renameSequence with rename set to true.
     */
    @Override
    public void rename(NameTemplate nameTemplate, ProgressListener progress) throws DocumentOperationException, ParsingFailedException {
        SequenceDocument.Alphabet alphabet = getSelectedAlphabet();
        RenameStrategy renameProcedure = getRenameStrategy();
        // Progress weights come from the per-list counts in the selected alphabet or alphabets.
        List<Integer> sizes = countsPerList(sequenceListDocuments, alphabet);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, toDoubleArray(sizes));
        int sequenceNumber = 0;
        for (int i = 0; i < sequenceListDocuments.size(); i++) {
            final SequenceListDocument slDoc = sequenceListDocuments.get(i);
            final AnnotatedPluginDocument apDoc = annotatedDocuments.get(i);
            if (slDoc instanceof DefaultSequenceListDocument) {
                final DefaultSequenceListDocument defaultSlDoc = (DefaultSequenceListDocument) slDoc;
                // nucs and aas are both true when alphabet is null.
                boolean nucs = alphabet == null || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                boolean aas = alphabet == null || alphabet == SequenceDocument.Alphabet.PROTEIN;
                // False only for an alphabet other than nucleotide, protein or null; in that case
                // neither branch renames and the exception below is thrown.
                boolean expectedOneCheck = nucs || aas;

                // Two subtasks weighted by sequence count, with zero weight for an unselected
                // alphabet; for example 3 nucleotide and 5 amino-acid sequences with alphabet
                // PROTEIN give weights 0 and 5.
                CompositeProgressListener sequenceListProgress = new CompositeProgressListener(
                        compositeProgressListener, new double[]{
                        (nucs ? 1 : 0) * slDoc.getNucleotideSequences().size(),
                        (aas ? 1 : 0) * slDoc.getAminoAcidSequences().size(),
                });
                if (nucs) {
                    // Adding the returned size keeps sequenceNumber aligned with the flattened
                    // index, which the one-at-a-time branch depends on for later lists.
                    sequenceNumber += renameSequencesInList(apDoc, defaultSlDoc, renameProcedure, nameTemplate, SequenceDocument.Alphabet.NUCLEOTIDE, sequenceListProgress);
                }
                // Called even when the nucleotide step was skipped, so the amino-acid step reports
                // into the second subtask.
                sequenceListProgress.beginNextSubtask();
                if (aas) {
                    sequenceNumber += renameSequencesInList(apDoc, defaultSlDoc, renameProcedure, nameTemplate, SequenceDocument.Alphabet.PROTEIN, sequenceListProgress);
                }
                sequenceListProgress.setComplete();
                if (!expectedOneCheck) {
                    throw new IllegalStateException("unknown type: " + alphabet);
                }
            } else {
                // This list's entries in the selected view run from sequenceNumber to
                // sequenceNumber + size - 1; for example a list with 4 sequences reached at
                // sequenceNumber 10 covers 10 to 13.
                int sizeOfThisDocument = countSequences(slDoc, alphabet);
                int localSequenceNumber = sequenceNumber;
                for (; localSequenceNumber < sequenceNumber + sizeOfThisDocument; localSequenceNumber++) {
                    try {
                        // CantRenameThisNameException comes only from NameStrategy; a
                        // DocumentOperationException from the description and field strategies is
                        // not caught here and ends the whole rename.
                        renameSequence(localSequenceNumber, nameTemplate, renameProcedure, true);
                    } catch (CantRenameThisNameException e) {
                        // skip sequences that cannot be renamed
                        continue;
                    } catch (CantGetNameException e) {
                        // A sequence whose value cannot be read is also skipped; skipped sequences
                        // report no progress but still advance the counter through the loop
                        // update.
                        continue;
                    }
                    // Reports how many of this list's sequences are done; a true return from
                    // setProgress ends the rename as cancelled.
                    if (compositeProgressListener.setProgress(localSequenceNumber - sequenceNumber + 1, sizeOfThisDocument)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Moves the base index past this list's sequences for the next document.
                sequenceNumber = localSequenceNumber;
            }
            compositeProgressListener.beginNextSubtask();
        }
    }

    /**
     * Preview path: rename is false, so renameSequence returns the old and new value and never
     * calls applyToSequence, the only source of CantRenameThisNameException.
     */
    @Override
    public List<String> getOldAndNewName(final NameTemplate nameTemplate, final int sequenceNumber) throws DocumentOperationException, ParsingFailedException, CantGetNameException {
        RenameStrategy renameProcedure = getRenameStrategy();
        try {
            return renameSequence(sequenceNumber, nameTemplate, renameProcedure, false);
        } catch (CantRenameThisNameException e) {
            throw new RuntimeException("shouldnt be trying to rename names as we're only trying to return them here");
        }
    }

    /**
     * Resolves the flattened sequenceNumber to the sequence, its list document, its annotated
     * document and its position in the alphabet-specific list. The template receives the current
     * value and the name variables; with rename true the strategy writes the new value and null is
     * returned, otherwise a two-item list of old and new values comes back.
     */
    private List<String> renameSequence(int sequenceNumber, NameTemplate nameTemplate, RenameStrategy renameProcedure, boolean rename) throws DocumentOperationException, ParsingFailedException, CantRenameThisNameException, CantGetNameException {
        SequenceDocument sequence = getSequence(sequenceNumber);
        int documentNumber = getListIndex(sequenceNumber);
        SequenceListDocument slDoc = sequenceListDocuments.get(documentNumber);
        AnnotatedPluginDocument apDoc = this.annotatedDocuments.get(documentNumber);
        int sequenceNumberInList = getPositionInList(sequenceNumber);

        String oldName = renameProcedure.readValue(sequence);
        String newName = nameTemplate.generateName(oldName, getNameVariables(sequence, apDoc));
        if (rename) {
            getRenameStrategy().applyToSequence(slDoc, sequence, sequenceNumberInList, newName);
            return null;
        } else {
            return Arrays.asList(
                    oldName, newName
            );
        }
    }

    /**
     * Counts one document's sequences in the selected alphabet, both kinds when alpha is null.
     */
    private static int countSequences(SequenceListDocument slDoc, SequenceDocument.Alphabet alpha) {
        int size = 0;
        if (alpha == null || alpha == SequenceDocument.Alphabet.NUCLEOTIDE) {
            size += slDoc.getNucleotideSequences().size();
        }
        if (alpha == null || alpha == SequenceDocument.Alphabet.PROTEIN) {
            size += slDoc.getAminoAcidSequences().size();
        }
        return size;
    }

    /**
     * Builds a new list by copying each sequence of the given alphabet into an editable
     * DefaultSequenceDocument and setting the new value on the copy, then replaces the document's
     * contents with it. Returns that alphabet's sequence count so the caller can advance its
     * index, or 0 without transforming when the list is empty.
     */
    private int renameSequencesInList(final AnnotatedPluginDocument apDoc, final DefaultSequenceListDocument slDoc, final RenameStrategy renameProcedure, final NameTemplate nameTemplate, final SequenceDocument.Alphabet alpha, CompositeProgressListener sequenceListProgress) throws DocumentOperationException {
        int size = alpha == SequenceDocument.Alphabet.NUCLEOTIDE ? slDoc.getNucleotideSequences().size() : slDoc.getAminoAcidSequences().size();
        if (size > 0) {
            SequenceListDocument newSequenceList = slDoc.createNewDocumentByTransformingSequences(alpha, new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequenceDocument) throws DocumentOperationException {
                    final DefaultSequenceDocument newSequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
                    try {
                        // Both the current value and the name variables are read from the original
                        // sequence, not from the copy.
                        String newName = nameTemplate.generateName(renameProcedure.readValue(sequenceDocument), getNameVariables(sequenceDocument, apDoc));
                        renameProcedure.setValue(newSequenceDocument, newName);
                    } catch (ParsingFailedException e) {
                        // Wrapped because transformSequence may only throw
                        // DocumentOperationException.
                        throw new DocumentOperationException(e);
                    } catch (CantGetNameException e) {
                        // the copy is kept unchanged
                    }
                    return newSequenceDocument;
                }
            }, sequenceListProgress);
            slDoc.replaceContents(newSequenceList);
        }
        return size;
    }

    /**
     * Produces one entry per document for a single alphabet, or two per document, nucleotide then
     * amino acid, when alpha is null.
     */
    private static List<Integer> countsPerList(List<SequenceListDocument> sequenceListDocuments, SequenceDocument.Alphabet alpha) {
        List<Integer> counts = new ArrayList<Integer>();
        for (SequenceListDocument doc : sequenceListDocuments) {
            if (alpha == null || alpha == SequenceDocument.Alphabet.NUCLEOTIDE) {
                counts.add(doc.getNucleotideSequences().size());
            }
            if (alpha == null || alpha == SequenceDocument.Alphabet.PROTEIN) {
                counts.add(doc.getAminoAcidSequences().size());
            }
        }
        return counts;
    }

    /**
     * Converts the counts to the weight array CompositeProgressListener takes.
     */
    private static double[] toDoubleArray(List<Integer> sizes) {
        double[] counts = new double[sizes.size()];
        for (int i = 0; i < sizes.size(); i++) {
            counts[i] = sizes.get(i);
        }
        return counts;
    }

    /**
     * Builds the variable list in this order: document fields, sequence name and description,
     * readable sequence fields, then qualifiers. Heading entries carry a null associated value;
     * every other entry carries the key under which getNameVariables stores its value.
     */
    @Override
    public List<OptionWithAssociatedValue<String>> getNameVariableOptions() {
        List<OptionWithAssociatedValue<String>> values = new ArrayList<OptionWithAssociatedValue<String>>();

        List<OptionWithAssociatedValue<String>> apdValues = this.documentFields.getFieldOptions();
        // The document-field heading appears only when such fields exist; the sequence heading is
        // always added because name and description are always offered.
        if (apdValues.size() > 0) {
            values.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("apdFieldHeading", "Fields of Documents", ""), null));
            values.addAll(apdValues);
        }


        List<DocumentField> readableFields = getFields(ReadableStatus.BOTH, getSelectedAlphabet());
        values.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("fieldHeading", "Fields of Sequences in this List", ""), null));
        values.add(nameValueOption);
        values.add(descriptionValueOption);

        for (DocumentField documentField : readableFields) {
            // Same encoding that getNameVariables uses, so the option's key finds its value in the
            // map.
            String nameCode = getStoredFieldName(documentField.getCode(), false);
            values.add(new OptionWithAssociatedValue<String>("sldFieldOption" + documentField.getCode(), documentField.getName(), documentField.getDescription(), nameCode));
        }

        List<String> qualifierNames = getQualifiers(getSelectedAlphabet());
        if (qualifierNames.size() > 0) {
            values.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this List", ""), null));
            for (String qualifierName : qualifierNames) {
                String nameCode = getStoredFieldName(qualifierName, true);
                values.add(new OptionWithAssociatedValue<String>("sldQualifierOption" + qualifierName, qualifierName, "", nameCode));
            }
        }

        return values;
    }


    /**
     * Encodes a field code or qualifier name into a variable key with the "SLD" tag, in the same
     * way as nameFieldKey and descriptionFieldKey.
     */
    private static String getStoredFieldName(String fieldCode, boolean isQualifier) {
        return FieldUtils.encodeName(fieldCode, isQualifier, "SLD");
    }

    /**
     * Collects every value a template may refer to for one sequence: its name and description, its
     * annotated document's fields, its readable field values and its qualifier values. A missing
     * description or field value becomes an empty string. Keys must be unique across these
     * sources, because ImmutableMap.Builder.build rejects duplicate keys.
     */
    private Map<String, String> getNameVariables(SequenceDocument sequence, AnnotatedPluginDocument apDoc) throws DocumentOperationException {

        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(nameFieldKey, sequence.getName());
        builder.put(descriptionFieldKey, sequence.getDescription() == null ? "" : sequence.getDescription());


        for (Map.Entry<String, String> entry : documentFields.getFieldEntries(apDoc)) {
            builder.put(entry.getKey(), entry.getValue());
        }

        // Uses the same field and qualifier sets as getNameVariableOptions for the current
        // alphabet, so each offered variable has an entry.
        List<DocumentField> readableFields = getFields(ReadableStatus.BOTH, getSelectedAlphabet());
        for (DocumentField documentField : readableFields) {
            Object fieldValue = sequence.getFieldValue(documentField.getCode());
            String nameCode = getStoredFieldName(documentField.getCode(), false);
            String value = fieldValue == null ? "" : fieldValue.toString();
            builder.put(nameCode, value);
        }

        List<String> qualifierNames = getQualifiers(getSelectedAlphabet());
        for (String qualifierName : qualifierNames) {
            String nameCode = getStoredFieldName(qualifierName, true);
            String value = FieldUtils.getQualifierValueOfSequence(sequence, qualifierName);
            builder.put(nameCode, value);
        }
        return builder.build();
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public String getDisplayName() {
        return "Sequences in Sequence List";
    }

    /**
     * Null when "All Sequences" is chosen.
     */
    private SequenceDocument.Alphabet getSelectedAlphabet() {
        return alphabetOption.getValue().getAssociatedValue();
    }

    /**
     * Returns a new strategy on each call, built from the current property choice; an entry that
     * is neither name, description nor a DocumentField ends in IllegalStateException.
     */
    private RenameStrategy getRenameStrategy() {
        OptionWithAssociatedValue<Object> option = propertyOption.getValue();
        if (option.equals(nameProcedureOption)) {
            return new NameStrategy();
        } else if (option.equals(descriptionProcedureOption)) {
            return new DescriptionStrategy();
        }
        Object associatedValue = option.getAssociatedValue();
        if (associatedValue instanceof DocumentField) {
            return new FieldStrategy((DocumentField) option.getAssociatedValue());
        }
        throw new IllegalStateException("associated object=" + associatedValue + (associatedValue != null ? ", class=" + associatedValue.getClass() : ""));
    }

    /**
     * The argument is a flattened sequence number within the selected alphabet's view, not a
     * document index.
     */
    private SequenceDocument getSequence(int documentNumber){
        SequenceDocument sequence;
        if(getSelectedAlphabet() == SequenceDocument.Alphabet.PROTEIN){
            sequence = aminoAcidSequences.get(documentNumber);
        }
        else if(getSelectedAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE){
            sequence = nucleotideSequences.get(documentNumber);
        }
        else{
            sequence = allSequences.get(documentNumber);
        }
        return sequence;
    }

    /**
     * Maps a flattened sequence number to the index of its document in sequenceListDocuments,
     * using the inner-list number of the combined view for the selected alphabet.
     */
    private int getListIndex(int documentNumber){
        int listIndex;
        SequenceDocument.Alphabet selectedAlphabet = getSelectedAlphabet();
        if(selectedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            listIndex = aminoAcidSequences.getListNumber(documentNumber);
        }
        else if(selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            listIndex = nucleotideSequences.getListNumber(documentNumber);
        }
        else if(selectedAlphabet == null){
            // For example, inner list 5 is the amino-acid list of document 5 / 2 = 2.
            listIndex = allSequences.getListNumber(documentNumber)/2; // we have an amino acid and a nucletide sequence list on the same document, whichc doubles the listNumber
        }
        else{
            throw new IllegalStateException("Expected null here, yet we got alphabet type: " + selectedAlphabet);
        }
        return listIndex;
    }

    /**
     * Gives the position within the sequence's own nucleotide or amino-acid list, which is the
     * index the replace methods of ExtendedEditableSequenceListDocument take.
     */
    private int getPositionInList(int documentNumber) {
        int positionInList;
        SequenceDocument.Alphabet selectedAlphabet = getSelectedAlphabet();
        if(selectedAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            positionInList = aminoAcidSequences.getPositionWithinList(documentNumber);
        }
        else if(selectedAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            positionInList = nucleotideSequences.getPositionWithinList(documentNumber);
        }
        else if(selectedAlphabet == null){
            positionInList = allSequences.getPositionWithinList(documentNumber);
        }
        else{
            throw new IllegalStateException("Expected null here, yet we got alphabet type: " + selectedAlphabet);
        }
        return positionInList;

    }


    /**
     * setValue writes to a fresh editable copy during a list transform, applyToSequence writes to
     * a sequence already in its list, and readValue supplies the value passed to the template.
     */
    private interface RenameStrategy {
        void setValue(DefaultSequenceDocument sequenceDocument, String newName);

        void applyToSequence(SequenceListDocument slDoc, SequenceDocument sequence, int sequenceNumberInList, String newName) throws DocumentOperationException, CantRenameThisNameException;

        String readValue(SequenceDocument sequenceDocument) throws CantGetNameException;
    }

    class NameStrategy implements RenameStrategy {
        public void setValue(DefaultSequenceDocument sequenceDocument, String newName) {
            sequenceDocument.setName(newName);
        }

        /**
         * Renames in place when the sequence is Renamable, or makes a renamed copy of an
         * ImmutableSequence when its list is an ExtendedEditableSequenceListDocument; otherwise it
         * throws CantRenameThisNameException, which rename catches to skip the sequence.
         */
        @Override
        public void applyToSequence(SequenceListDocument slDoc, SequenceDocument sequence, int sequenceNumberInList, String newName) throws CantRenameThisNameException {
            SequenceDocument sequenceToReplaceWith = (SequenceDocument) sequence;

            if(sequence instanceof Renamable){
                ((Renamable)sequence).setName(newName);
                sequenceToReplaceWith = (SequenceDocument) sequence;
            }
            else if(sequence instanceof ImmutableSequence && slDoc instanceof  ExtendedEditableSequenceListDocument){
                sequenceToReplaceWith = ((ImmutableSequence)sequence).createCopyWithNewName(newName);
            }
            else{
                throw new CantRenameThisNameException("Attempting to rename a sequence that is not renamable: " + sequence.getClass());
            }

            // put the renamed sequence back into an editable list
            if(slDoc instanceof ExtendedEditableSequenceListDocument) {
                // The sequence goes back at sequenceNumberInList in the list matching its
                // alphabet; an in-place rename is written back the same way.
                if(sequenceToReplaceWith instanceof NucleotideSequenceDocument){
                    ((ExtendedEditableSequenceListDocument)slDoc).replaceNucleotideSequence(sequenceNumberInList, (NucleotideSequenceDocument) sequenceToReplaceWith);
                }
                else if(sequenceToReplaceWith instanceof AminoAcidSequenceDocument) {
                    ((ExtendedEditableSequenceListDocument)slDoc).replaceAminoAcidSequence(sequenceNumberInList, (AminoAcidSequenceDocument) sequenceToReplaceWith);
                }
                else{
                    throw new IllegalStateException("Attempted to rename an Sequence of class " + sequenceToReplaceWith.getClass() + ". " +
                            "This class is netiher an AminoAcidSequenceDocument nor a NucleotideSequenceDocument. Hence the " +
                            "ExtendedEditableSequenceListDocument it is a part of has no way of adding the copy with a new name.");
                }
            }
        }

        public String readValue(SequenceDocument sequenceDocument) {
            return sequenceDocument.getName();
        }
    }

    class DescriptionStrategy implements RenameStrategy {
        public void setValue(DefaultSequenceDocument sequenceDocument, String newName) {
            sequenceDocument.setDescription(newName);
        }

        /**
         * Edits only DefaultSequenceDocument instances in place; any other sequence type raises
         * DocumentOperationException, which rename does not catch, so the run stops.
         */
        @Override
        public void applyToSequence(SequenceListDocument slDoc, SequenceDocument sequence, int sequenceNumberInList, String newName) throws DocumentOperationException {
            if (sequence instanceof DefaultSequenceDocument) {
                ((DefaultSequenceDocument) sequence).setDescription(newName);
            } else {
                throw new DocumentOperationException("Cannot rename sequences in " + slDoc + " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            }
        }

        public String readValue(SequenceDocument sequenceDocument) {
            return sequenceDocument.getDescription();
        }
    }

    /**
     * Its DocumentField comes from a property entry built by the alphabet listener in
     * createOptions.
     */
    class FieldStrategy implements RenameStrategy {
        private DocumentField documentField;

        FieldStrategy(DocumentField documentField) {
            this.documentField = documentField;
        }

        public void setValue(DefaultSequenceDocument sequenceDocument, String newName) {
            sequenceDocument.setFieldValue(documentField.getCode(), newName);
        }

        /**
         * Same in-place rule as DescriptionStrategy, writing the value under the field's code.
         */
        @Override
        public void applyToSequence(SequenceListDocument slDoc, SequenceDocument sequence, int sequenceNumberInList, String newName) throws DocumentOperationException {
            if (sequence instanceof DefaultSequenceDocument) {
                ((DefaultSequenceDocument) sequence).setFieldValue(documentField.getCode(), newName);
            } else {
                throw new DocumentOperationException("Cannot rename sequences in " + slDoc + " as it is not a SequenceListOnDisk nor does it contain DefaultSequenceDocument sequences");
            }
        }

        /**
         * A missing value reads as an empty string, so the template always receives text.
         */
        public String readValue(SequenceDocument sequenceDocument) {
            Object value = sequenceDocument.getFieldValue(documentField.getCode());
            return value == null ? "" : value.toString();
        }
    }
}
