/*
 * Parses a JSON naming scheme and stores values taken from each sequence's name in string fields,
 * one field per classification. apply sends each document down one of two paths: a single sequence
 * gets the fields on its own document and is saved, while a sequence list is rebuilt from editable
 * copies of its sequences, each copy carrying the fields. Both paths use computeFieldValues. It
 * splits the name on the scheme's delimiter characters, then fills each field either from one part
 * chosen by index or from a ${n} template, using one interpolator shared by every call. Template
 * failures are raised as DocumentOperationException, and the message names the sequence.
 */
package com.nordedex.geneious.privateApi.readsnaming;

import com.nordedex.geneious.privateApi.readsnaming.model.NamingSchemeClassification;
import com.nordedex.geneious.privateApi.readsnaming.model.ReadsNamingScheme;
import com.nordedex.geneious.privateApi.readsnaming.model.ReadsNamingSchemeField;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.bigtesting.interpolatd.Interpolator;

public class ApplyReadsNamingScheme {

    /**
     * Built once when the class loads and shared by every call. Its handler gets the name parts as
     * context on each interpolate call, so the interpolator keeps no state between sequences.
     */
    private static final Interpolator<List<String>> templateInterpolator = createTemplateInterpolator();

    /**
     * The JSON is parsed once and the same scheme is used for every document. Documents are
     * handled in order, so if a later document is unsupported, the ones before it have already
     * been saved when the exception is thrown.
     */
    public static void apply(List<AnnotatedPluginDocument> documents, String namingSchemeJson) throws DocumentOperationException {
        ObjectMapper objectMapper = new ObjectMapper();
        ReadsNamingScheme namingScheme;
        try {
            namingScheme = objectMapper.readValue(namingSchemeJson, ReadsNamingScheme.class);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        for (AnnotatedPluginDocument document : documents) {
            Class documentClass = document.getDocumentClass();
            // The list check comes first, so a class that is both a list and a sequence is handled
            // as a list.
            if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
                applyToSequenceListDocument(document, namingScheme);
            } else if(SequenceDocument.class.isAssignableFrom(documentClass)) {
                applyToSequenceDocument(document, namingScheme);
            } else {
                throw new DocumentOperationException("Cannot run this on a " + documentClass);
            }
        }
    }

    private static void applyToSequenceDocument(AnnotatedPluginDocument document, ReadsNamingScheme namingScheme) throws DocumentOperationException {
        // Values are written as metadata on the annotated document itself, so the sequence data is
        // left as it is.
        computeFieldValues(namingScheme, document.getName())
                .forEach(nameAndValue -> document.setFieldValue(createDocumentField(nameAndValue.documentFieldName), nameAndValue.value));
        document.save();
    }

    private static DocumentField createDocumentField(String name) {
        // The document field name, such as "ReadsNamingScheme_Direction", is used as both the
        // field's code and its display name.
        return DocumentField.createStringField(name, "", name, false, true);
    }

    private static void applyToSequenceListDocument(AnnotatedPluginDocument document, final ReadsNamingScheme namingScheme) throws DocumentOperationException {
        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument seq) throws DocumentOperationException {
                // Fields are set on an editable copy, because the sequence passed in may not
                // accept field changes.
                DefaultSequenceDocument newDoc = SequenceUtilities.createSequenceCopyEditable(seq);

                computeFieldValues(namingScheme, seq.getName())
                        .forEach(nameAndValue -> newDoc.setFieldValue(nameAndValue.documentFieldName, nameAndValue.value));

                return newDoc;
            }
        };
        Class documentClass = document.getDocumentClass();
        if(DefaultSequenceListDocument.class.isAssignableFrom(documentClass)) {
            DefaultSequenceListDocument defaultDocument = (DefaultSequenceListDocument) document.getDocument();
            // The list is rebuilt as nucleotide sequences through the transformer, and then its
            // contents are replaced in place. Only DefaultSequenceListDocument supports this, so
            // any other list class is rejected.
            defaultDocument.replaceContents(DefaultSequenceListDocument.createNewDocumentByTransformingSequences(
                    (SequenceListDocument) document.getDocument(), SequenceDocument.Alphabet.NUCLEOTIDE, transformer, ProgressListener.EMPTY, false));
            document.saveDocument();
        } else {
            throw new DocumentOperationException("Sorry, this document can't be edited. Please contact support. (The class was " + documentClass.getName() + ")");
        }
    }

    private static List<DocumentFieldNameAndValue> computeFieldValues(ReadsNamingScheme namingScheme, String name) throws DocumentOperationException {
        List<DocumentFieldNameAndValue> documentFieldNameAndValues = new ArrayList<>();
        List<ReadsNamingSchemeField> fields = namingScheme.getFields();
        List<String> nameParts = splitByDelimiters(name, namingScheme.getDelimiter());
        // The loop runs over the enum, not over the fields, so the output follows enum order.
        // Scheme fields with an unknown or null classification are ignored, and when two fields
        // share a classification only the first is used.
        for(NamingSchemeClassification namingSchemeClassification : NamingSchemeClassification.values()) {
            Optional<ReadsNamingSchemeField> maybeField = fields.stream().filter(namingSchemeField -> namingSchemeClassification.getJsonName().equals(namingSchemeField.getClassification())).findFirst();
            if(maybeField.isPresent()) {
                String documentFieldName = namingSchemeClassification.getDocumentFieldName();
                String fieldValue;
                try {
                    fieldValue = resolveFieldValue(maybeField.get(), nameParts);
                } catch(TemplateException e) {
                    // TemplateException is unchecked, so it can escape the interpolator's handler.
                    // It is caught here and rethrown with the sequence name added.
                    throw new DocumentOperationException("Failed to apply naming scheme on sequence '" + name + "': " + e.getMessage());
                }
                documentFieldNameAndValues.add(new DocumentFieldNameAndValue(documentFieldName, fieldValue));
            }
        }
        return documentFieldNameAndValues;
    }

    /**
     * Each character of delimiters is a separate delimiter. Example: "S1_F-H" with "_-" gives [S1,
     * F, H]. Adjacent delimiters produce empty parts, so "A__B" gives [A, "", B]. An empty name
     * gives [""], and an empty delimiter string gives the whole name as a single part.
     */
    static List<String> splitByDelimiters(String input, String delimiters) {
        List<String> delimiterList = delimiters.chars().mapToObj(i -> (char) i).map(Object::toString).collect(Collectors.toList());

        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for(char c : input.toCharArray()) {
            if(delimiterList.contains(c + "")) {
                parts.add(current.toString());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }

        // The text after the last delimiter is added here, so there is always one more part than
        // there are delimiters.
        parts.add(current.toString());
        return parts;
    }

    private static String resolveFieldValue(ReadsNamingSchemeField namingSchemeField, List<String> nameParts) {
        // A template takes precedence over an index. With parts [S1, F, H], the template
        // "${0}-${2}" resolves to "S1-H".
        if(namingSchemeField.getTemplate() != null) {
            return templateInterpolator.interpolate(namingSchemeField.getTemplate(), nameParts);
        }
        if(namingSchemeField.getIndex() != null) {
            // An index is turned into a one-placeholder template, so index 1 becomes "${1}" and
            // resolves to F. Indexes count from zero.
            return templateInterpolator.interpolate("${" + namingSchemeField.getIndex() + "}", nameParts);
        }
        throw new TemplateException("Invalid naming scheme provided. Field " + namingSchemeField.getName() + " had netiher an index nor a template");
    }

    private static Interpolator<List<String>> createTemplateInterpolator() {
        Interpolator<List<String>> interpolator = new Interpolator<>();
        // Every key inside ${...} must be an integer that selects a name part.
        interpolator.when().enclosedBy("${").and("}").handleWith((variableKey, nameParts) -> {
            int index;
            try {
                index = Integer.valueOf(variableKey);
            } catch (NumberFormatException e) {
                throw new TemplateException("The naming scheme template is not valid, expected format ${<number>} but saw '${" + variableKey + "}'");
            }
            try {
                return nameParts.get(index);
            } catch (IndexOutOfBoundsException e) {
                // The message converts the zero-based index into a part count. For example, ${3}
                // on a three-part name reports that the name "did not contain 4 parts".
                throw new TemplateException("The sequence name, when split by delimiters, did not contain " + (index + 1) + " parts");
            }
        });
        return interpolator;
    }

    /**
     * Holds one result pair from computeFieldValues until one of the two apply paths writes it to
     * a document.
     */
    private static class DocumentFieldNameAndValue {

        public final String documentFieldName;
        public final String value;

        private DocumentFieldNameAndValue(String documentFieldName, String value) {
            this.documentFieldName = documentFieldName;
            this.value = value;
        }
    }

    private static class TemplateException extends RuntimeException {

        public TemplateException(String message) {
            super(message);
        }

    }
}
