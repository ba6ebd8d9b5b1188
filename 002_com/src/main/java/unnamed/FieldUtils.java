package unnamed;

import com.nordedex.geneious.common.TransformingIterable;
import com.nordedex.geneious.common.QualifierNameFunction;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FieldUtils {

    /**
     * Orders fields by code, with null codes first. Fields with equal codes, or two null codes,
     * compare as 0, so a TreeSet built with this comparator keeps only the first one added.
     */
    private static final Comparator<DocumentField> FIELD_CODE_COMPARATOR = new Comparator<DocumentField>() {
        public int compare(DocumentField o1, DocumentField o2) {
            return compareByCode(o1, o2);
        }

        public int compareByCode(DocumentField f1, DocumentField f2) {
            if (f1.getCode() == null) {
                if (f2.getCode() == null) {
                    return 0;
                } else {
                    return -1;
                }
            }
            if (f2.getCode() == null) {
                if (f1.getCode() == null) {
                    return 0;
                } else {
                    return 1;
                }
            }

            return f1.getCode().compareTo(f2.getCode());

        }
    };

    /**
     * Returns the actual documents from a list of AnnotatedPluginDocuments
     * @return the PluginDocuments in the given AnnotatedPluginDocuments, cast to the requested type.
     */
    public static <T> List<T> getDocuments(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        List<T> documents = new ArrayList<T>();
        for (AnnotatedPluginDocument apd : annotatedDocuments) {
            //noinspection unchecked
            documents.add((T) apd.getDocument());
        }
        return documents;
    }

    /**
     * ALL lists hold what every sampled document has. ANY lists hold what at least one has.
     * "Owned" fields are free text fields. The getters return fresh copies.
     */
    public static class FieldAndQualifierInfo {
        private List<DocumentField> anyOwnedFields;
        private List<DocumentField> allOwnedFields;
        private List<DocumentField> allFields;
        private List<DocumentField> allUnownedFields;
        private List<String> anyQualifierNames;
        private List<String> allQualifierNames;

        public enum OwnedBy {
            ALL,
            ANY
        }

        public FieldAndQualifierInfo(List<DocumentField> anyOwnedFields, List<DocumentField> allOwnedFields, List<DocumentField> allFields, List<DocumentField> allUnownedFields, List<String> anyQualifierNames, List<String> allQualifierNames) {
            this.anyOwnedFields = anyOwnedFields;
            this.allOwnedFields = allOwnedFields;
            this.allFields = allFields;
            this.allUnownedFields = allUnownedFields;
            this.anyQualifierNames = anyQualifierNames;
            this.allQualifierNames = allQualifierNames;
        }

        public List<DocumentField> getOwnedFields(OwnedBy by) {
            return new ArrayList<DocumentField>(by == OwnedBy.ALL ? allOwnedFields : anyOwnedFields);
        }

        public List<DocumentField> getUnownedFields(OwnedBy by) {
            return new ArrayList<DocumentField>(by == OwnedBy.ALL ? allUnownedFields : allFields);
        }

        public final List<DocumentField> getFields(OwnedBy by) {
            return new ListFromCombinationOfLists<DocumentField>(getOwnedFields(by), getUnownedFields(by));
        }

        public List<String> getQualifierNames(OwnedBy by) {
            return new ArrayList<String>(by == OwnedBy.ALL ? allQualifierNames : anyQualifierNames);
        }
    }

    /**
     * Collect OwnedBy information about the documents. The first field list returned is the free text fields
     * Document Fields are divided into "free text" and "other" fields.
     * Free text fields =  not enumerated, not never-editable, and contain Strings
     *
     * @param documents The documents to examine
     * @param sampleSize The number of documents to examine. Use -1 to examine all
     * @return the information we've collected
     */
    public static FieldAndQualifierInfo collectFieldAndQualifierInfo(List<? extends SequenceDocument> documents, int sampleSize){
        List<DocumentField> anyOwnedFields = new ArrayList<DocumentField>();
        List<DocumentField> allOwnedFields = new ArrayList<DocumentField>();

        List<DocumentField> anyUnownedFields = new ArrayList<DocumentField>();
        List<DocumentField> allUnownedFields = new ArrayList<DocumentField>();

        List<String> anyQualifierNames = new ArrayList<String>();
        List<String> allQualifierNames = new ArrayList<String>();
        int i = 0;
        for (SequenceDocument document : documents) {
            if(sampleSize != -1 && i >= sampleSize) {
                break;
            }
            List<DocumentField> displayableFields = document.getDisplayableFields() == null ? Collections.<DocumentField>emptyList() : document.getDisplayableFields();

            List<DocumentField> currentOwnedFields = new ArrayList<DocumentField>();
            List<DocumentField> currentUnownedFields = new ArrayList<DocumentField>();
            for(DocumentField field : displayableFields) {
                if(isFreeTextField(field)) {
                    currentOwnedFields.add(field);
                }
                else {
                    currentUnownedFields.add(field);
                }
            }

            anyOwnedFields.addAll(currentOwnedFields);
            anyUnownedFields.addAll(currentUnownedFields);
            // For the first document the seeded lists equal its own fields, so the removal passes
            // below remove nothing.
            if(i == 0) {
                allOwnedFields.addAll(currentOwnedFields);
                allUnownedFields.addAll(currentUnownedFields);
            }

            List<DocumentField> removeAllOwned = new LinkedList<DocumentField>();
            for(DocumentField field : allOwnedFields) {
                // Membership here uses DocumentField.equals. Duplicates are only removed by code
                // at the end.
                if(!displayableFields.contains(field)) {
                    removeAllOwned.add(field);
                }
            }
            allOwnedFields.removeAll(removeAllOwned);

            List<DocumentField> removeAllUnowned = new LinkedList<DocumentField>();
            for(DocumentField field : allUnownedFields) {
                if(!displayableFields.contains(field)) {
                    removeAllUnowned.add(field);
                }
            }
            allUnownedFields.removeAll(removeAllUnowned);


            List<SequenceAnnotation> annotations = getWholeSequenceAnnotations(document);
            List<String> currentQualifierNames = Lists.transform(getQualifiers(annotations), new Function<SequenceAnnotationQualifier, String>() {
                public String apply(SequenceAnnotationQualifier input) {
                    return input.getName();
                }
            });
            anyQualifierNames.addAll(currentQualifierNames);
            if(i == 0) {
                allQualifierNames.addAll(currentQualifierNames);
            }
            List<String> remove = new LinkedList<String>();
            for(String qualifier : allQualifierNames) {
                if(!currentQualifierNames.contains(qualifier)) {
                    remove.add(qualifier);
                }
            }
            allQualifierNames.removeAll(remove);
            // Repeats within the first document would otherwise survive the intersection.
            allQualifierNames = distinctStrings(allQualifierNames);

            i++;
        }

        return new FieldAndQualifierInfo(distinctFieldsByCode(anyOwnedFields), distinctFieldsByCode(allOwnedFields),
                distinctFieldsByCode(anyUnownedFields), distinctFieldsByCode(allUnownedFields), distinctStrings(anyQualifierNames), distinctStrings(allQualifierNames));

    }

    private static List<DocumentField> cachedReadOnlyFields;


    /**
     * Built once from the standard fields and then reused as an unmodifiable list.
     */
    private static List<DocumentField> getReadOnlyStandardFields() {
        if (cachedReadOnlyFields == null) {
            List<DocumentField> fields = new ArrayList<DocumentField>();
            for (DocumentField field : DocumentField.ALL_STANDARD_FIELDS) {
                if (isFreeTextField(field) && !field.isEditable()) {
                    fields.add(field);
                }
            }
            cachedReadOnlyFields = Collections.unmodifiableList(fields);
        }
        return cachedReadOnlyFields;
    }

    public static boolean isFreeTextField(DocumentField field) {
        return !field.isEnumeratedField() && !field.isNeverEditable() && field.getValueType() == String.class;
    }

    /**
     * Get fields that can be renamed. The fields retrieved are:
     * <ul>
     * <li>the standard fields that are free text fields but not editable</li>
     * <li>the extended displayable fields of the given documents that are neither enumerated nor never editable,
     * and are of type String</li>
     * </ul>
     * The fields are sorted by code, with the name field moved first.
     *
     * @param selectedDocuments The documents to collect the extended displayable fields from
     *
     * @return The DocumentFields
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the fields cannot be read
     */
    public static List<DocumentField> getRenameableFields(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        // TreeSet.add keeps the existing element on a code clash. A standard field therefore wins
        // over a document field with the same code, and the first document wins over later ones.
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(FIELD_CODE_COMPARATOR);
        fields.addAll(getReadOnlyStandardFields());
        for (final AnnotatedPluginDocument document : selectedDocuments) {
            List<DocumentField> displayableFields = document.getExtendedDisplayableFields();
            if (displayableFields != null) {

                for (final DocumentField dbField : displayableFields) {
                    if (isFreeTextField(dbField)) {
                        fields.add(dbField);
                    }
                }
            }
        }
        return moveNameFieldFirst(new ArrayList<DocumentField>(fields));
    }


    /**
     * A list of the extended displayable fields that are not free text fields.
     *
     * @param selectedDocuments
     *         The documents to collect the fields from
     *
     * @return A list of non-free-text fields, sorted by code with the name field first
     *
     * @throws DocumentOperationException if the fields cannot be read
     */
    public static List<DocumentField> getOtherFields(List<AnnotatedPluginDocument> selectedDocuments) throws DocumentOperationException {
        TreeSet<DocumentField> fields = new TreeSet<DocumentField>(FIELD_CODE_COMPARATOR);
        for (final AnnotatedPluginDocument document : selectedDocuments) {
            List<DocumentField> displayableFields = document.getExtendedDisplayableFields();
            if (displayableFields != null) {
                for (final DocumentField dbField : displayableFields) {
                    if (!isFreeTextField(dbField)) {
                        fields.add(dbField);
                    }
                }
            }
        }
        return moveNameFieldFirst(new ArrayList<DocumentField>(fields));
    }

    /**
     * The sorted list of qualifier names, collected across all whole-sequence annotations of all sequence documents.
     *
     * @param annotatedDocs
     *                        The AnnotatedDocuments to collect the qualifiers from
     * @return the list
     *
     * @throws DocumentOperationException if we can't retrieve the Sequence
     */
    public static List<String> getQualifierNames(List<AnnotatedPluginDocument> annotatedDocs) throws DocumentOperationException {
        // The TreeSet both sorts the names and drops repeats. Non-sequence documents contribute
        // nothing.
        Set<String> qualifierNames = new TreeSet<String>();
        for(AnnotatedPluginDocument apd : annotatedDocs) {
            Iterable<SequenceAnnotationQualifier> qualifiers = getQualifiers(getSequenceAnnotations(apd));

            qualifierNames.addAll(new TransformingIterable(qualifiers, new QualifierNameFunction<SequenceAnnotationQualifier, String>() {
                @Override
                public String apply(SequenceAnnotationQualifier n) {
                    return n.getName();
                }
            }));

        }
        return new ArrayList<String>(qualifierNames);
    }
    /**
     * Get the value in the first whole-sequence annotation with the specified qualifier name.
     *
     * @param document the sequence whose whole-sequence annotations are searched
     * @param name the name of the qualifier, the value of which is to be returned
     * @return the first value of the named qualifier found amongst all of the whole-sequence
     *         annotations of this doc, or the empty string if no such qualifier exists.
     */
    public static String getQualifierValueOfSequence(SequenceDocument document, String name) throws DocumentOperationException {
        // Only the first match in annotation order is returned. A qualifier that is absent and one
        // whose value is empty both give "".
        for(SequenceAnnotationQualifier q : getQualifiers(getWholeSequenceAnnotations(document))) {
            if(q.getName().equals(name)) {
                return q.getValue();
            }
        }
        return "";
    }

    /**
     * Encodes a name. Underscore characters in the name are doubled, since '_' separates the name
     * from the encoded type.
     *
     * @param name        the name being encoded
     * @param isSequence  chooses the prefix: '@' if true, '$' otherwise
     * @param encodedType a string describing by what qualifier the field is encoded.  should contain no
     *                    underscore characters
     *
     * @return a representation of the field name
     */
    public static String encodeName(String name, boolean isSequence, String encodedType) {
        // Example: name "a_b", isSequence true, encodedType "x" gives "@a__b_x". With an empty
        // encodedType the result is "@a__b" with no separator. Doubling the underscores in the
        // name leaves the single underscore as the separator.
        if (encodedType == null || encodedType.contains("_")) {
            throw new IllegalArgumentException(
                    "unique encoding string cannot be null, and contain an _ character");
        }
        StringBuilder buffer = new StringBuilder(isSequence ? "@" : "$");
        for (char character : name.toCharArray()) {
            if (character == '_') {
                buffer.append('_');
            }
            buffer.append(character);
        }
        if (encodedType.length() > 0) {
            buffer.append('_').append(encodedType);
        }
        return buffer.toString();
    }

    /**
     * Get the value in the first whole-sequence annotation of the given document with the specified qualifier name.
     *
     * @param document the document whose whole-sequence annotations are searched
     * @param name the name of the qualifier
     * @return the qualifier's value, or the empty string if no such qualifier exists
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the document cannot be loaded
     */
    public static String getQualifierValue(AnnotatedPluginDocument document, String name) throws DocumentOperationException {
        // Unlike getQualifierValueOfSequence, this accepts any document. A non-sequence document
        // always gives "".
        for(SequenceAnnotationQualifier q : getQualifiers(getSequenceAnnotations(document))) {
            if(q.getName().equals(name)) {
                return q.getValue();
            }
        }
        return "";
    }

    /**
     * Qualifiers are kept in annotation order, with repeats kept.
     */
    public static List<SequenceAnnotationQualifier> getQualifiers(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationQualifier> qualifiers = new LinkedList<SequenceAnnotationQualifier>();
        for(SequenceAnnotation annotation : annotations) {
            qualifiers.addAll(annotation.getQualifiers());
        }
        return qualifiers;
    }

            /**
             * Non-sequence documents give an immutable empty list rather than an error.
             */
            @SuppressWarnings("unchecked")
            public static List<SequenceAnnotation> getSequenceAnnotations(AnnotatedPluginDocument apd) throws DocumentOperationException {
                if(DocumentType.isSequence(apd))
                    return (List<SequenceAnnotation>)getWholeSequenceAnnotations((SequenceDocument)apd
                            .getDocument());
                else
                    return Collections.emptyList();
            }

    /**
     * Gets all of the whole-sequence annotations for a specific sequence
     *
     * @param sequenceDocument The sequence to get whole sequence annotations for
     * @return A list of whole sequence annotations on this sequence
     */
    public static List<SequenceAnnotation> getWholeSequenceAnnotations(SequenceDocument sequenceDocument) {
        // An annotation counts only with exactly one interval whose length equals the sequence
        // length. For a 500-long sequence, one interval of length 500 counts, but intervals 1-250
        // plus 251-500 do not. Track annotations are included.
        List<SequenceAnnotation> wholeAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            if(annotation.getIntervals().size() == 1 && annotation.getIntervals().get(0).getLength() == sequenceDocument.getSequenceLength())
                wholeAnnotations.add(annotation);
        }
        return wholeAnnotations;
    }

    /**
     * Moves the "name" field first.  If it isn't in the list, then the list is unchanged.
     *
     * @param fields
     *         the list of fields to modify
     *
     * @return the modified list
     */
    public static <T extends List<DocumentField>> T moveNameFieldFirst(T fields) {
        // The name field is swapped with the first entry, not shifted. Example: [a, b, name, c]
        // becomes [name, b, a, c]. The list is changed in place and must support set.
        int i = 0;
        for (DocumentField field : fields) {
            if (field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                DocumentField temp = fields.get(0);
                fields.set(0, field);
                fields.set(i, temp);
                break;
            }
            i++;
        }
        return fields;
    }

    /**
     * Get the fields in collection that don't have duplicate codes
     *
     * @param collection The list of fields to make sure are distinct
     * @return a list of the distinct fields
     */
    public static List<DocumentField> distinctFieldsByCode(Collection<DocumentField> collection) {
        // Keeps the first field seen for each code, in input order.
        List<DocumentField> distinctList = new ArrayList<DocumentField>();
        for(DocumentField field : collection) {
            boolean equals = false;
            for(DocumentField distinctField : distinctList) {
                if(distinctField.getCode().equals(field.getCode())) {
                    equals = true;
                    break;
                }

            }
            if(!equals) {
                distinctList.add(field);
            }

        }
        return distinctList;
    }

    /**
     * Return the list of strings with no duplicates. (Uses string equality)
     * @param strings The list of strings to make sure are distinct
     * @return the list with duplicate entries removed
     */
    public static List<String> distinctStrings(Collection<String> strings) {
        // Keeps first occurrences in input order.
        List<String> distinct = new ArrayList<String>();
        for(String s : strings) {
            if(!distinct.contains(s)) {
                distinct.add(s);
            }
        }
        return distinct;
    }

}
