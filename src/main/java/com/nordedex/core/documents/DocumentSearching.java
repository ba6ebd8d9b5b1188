/*
 * Builds the map from search fields to values used to index one document. It collects the document
 * type, each extended displayable field, text extracted from the document's HTML, and names and
 * annotation text from contained sequences. Finally it adds an ALL field that joins every earlier
 * value. Each value passes through addResult, which checks it against the field's value type,
 * adapts Author and String mismatches, and reports other mismatches once per process on a separate
 * thread. Available memory is checked before loading heavy content and before building the joined
 * text, and too little raises IOException. Preference limits decide whether sequence names are
 * indexed in large lists and contigs.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.Author;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class DocumentSearching {
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField("Content", "text contents of a document", "content");
    public static final DocumentField ANNOTATIONS_FIELD = DocumentField.createStringField("Sequence Annotations", "sequence annotation text", "sequenceAnnotations");

    /**
     * A LinkedHashMap keeps fields in insertion order, which is also the order their values appear
     * in the ALL text.
     */
    static Map<DocumentField, List<Object>> getSearchableFieldsAndValues(AnnotatedDocument annotatedDocument) throws IOException {
        Map<DocumentField, List<Object>> fieldsAndValues = new LinkedHashMap<DocumentField, List<Object>>();

        addResult(fieldsAndValues, DocumentTypeManager.getDocumentTypeField(), DocumentTypeManager.getValueToIndexForDocumentTypeField(annotatedDocument), annotatedDocument);

        for (DocumentField field : annotatedDocument.getExtendedDisplayableFields()) {
            Object value = annotatedDocument.getExtendedFieldValue(field.getCode());
            if(value == null) {
                continue;
            }
            addResult(fieldsAndValues, field, value, annotatedDocument);
        }

        // Loads the full document and turns any load failure into an IOException.
        PluginDocument document = annotatedDocument.getDocumentOrThrow(false, ProgressListener.EMPTY, IOException.class);

        // Checked after loading and before rendering HTML and extracting text, which can be large.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }

        String htmlOfDoc = document.toHTML();
        // Null HTML becomes empty text, so the extractor always gets a string and CONTENT_FIELD is
        // always added.
        if(htmlOfDoc == null) {
            htmlOfDoc = "";
        }
        long start = System.currentTimeMillis();
        int initialHtmlLength = htmlOfDoc.length();
        String docContent = HtmlTextExtractor.extract(htmlOfDoc);
        long duration = System.currentTimeMillis() - start;
        // Extraction slower than 100 ms is logged with the HTML length and the text length.
        if(duration > 100) {
            Logs.temp("took " + duration + " to convert html to text " + initialHtmlLength + "," + docContent.length() + "." +
                    " but if another thread is running at the same time, this can take a while.");
        }
        addResult(fieldsAndValues, CONTENT_FIELD, docContent, annotatedDocument);

        // Each non-null searchField reported by the document also receives the extracted text
        // content.
        if (document instanceof AdditionalSearchContent) {
            AdditionalSearchContent additionalSearchContents = (AdditionalSearchContent)document;
            List<AdditionalSearchContent.Result> additionalSearchContents1 = additionalSearchContents.getSearchContent();
            for (AdditionalSearchContent.Result additionalSearchContent : additionalSearchContents1) {
                if (additionalSearchContent.searchField != null) {
                    addResult(fieldsAndValues, additionalSearchContent.searchField, docContent, annotatedDocument);
                }
            }
        }


        if (DocumentType.isSequence(document)) {
            // A plain sequence document always has its name indexed.
            addSequenceFields((SequenceDocument)document, fieldsAndValues, annotatedDocument, true);
        }

        if (DocumentType.isSequenceList(document)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) document;
            List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
            // Name indexing in a sequence list depends on its size, decided separately for the
            // nucleotide and the amino acid sequences.
            boolean indexSequenceNamesInNucleotideSequenceList = indexNamesInSequenceList(nucleotideSequences.size());
            for (NucleotideSequenceDocument nucleotideSequence : nucleotideSequences) {
                addSequenceFields(nucleotideSequence, fieldsAndValues, annotatedDocument, indexSequenceNamesInNucleotideSequenceList);
            }
            List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
            boolean indexSequenceNamesInAminoAcidSequenceList = indexNamesInSequenceList(aminoAcidSequences.size());
            for (AminoAcidSequenceDocument aminoAcidSequence : aminoAcidSequences) {
                addSequenceFields(aminoAcidSequence, fieldsAndValues, annotatedDocument, indexSequenceNamesInAminoAcidSequenceList);
            }
        }

        if (DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            boolean indexSequenceNamesInAlignment = indexNamesInAligment(alignment);
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                // The contig reference sequence always has its name indexed, even when names are
                // otherwise skipped.
                addSequenceFields(alignment.getSequence(i), fieldsAndValues, annotatedDocument, indexSequenceNamesInAlignment || alignment.getContigReferenceSequenceIndex() == i);
            }
        }

        if (document instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignmentList = (SequenceAlignmentListDocument)document;
            List<SequenceAlignmentDocument> alignments = alignmentList.getAlignments();
            for (SequenceAlignmentDocument alignment : alignments) {
                boolean indexSequenceNamesInAlignment = indexNamesInAligment(alignment);
                for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    addSequenceFields(alignment.getSequence(i), fieldsAndValues, annotatedDocument, indexSequenceNamesInAlignment || alignment.getContigReferenceSequenceIndex() == i);
                }
            }
        }

        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }

        // Sums each value's string length plus one for its separating space, giving the exact
        // capacity of the joined text; for example, values "abc" and "de" need 4 + 3 = 7.
        long requiredBytes = 0;

        for (List<Object> resultList : fieldsAndValues.values()) {
            for (Object result : resultList) {
                //+1 for space
                requiredBytes += (result.toString().length() + 1);
            }
        }
        
            // If the total would not fit an int capacity, a warning is logged and the map is
            // returned without the ALL field.
            if(requiredBytes >= Integer.MAX_VALUE) {
            Logs.warning("Can't fully index document " + annotatedDocument.getName() + ". Its too big! Size=" + requiredBytes);
            return fieldsAndValues;
        }

        // The doubled byte count is divided twice by 1024 and added to the base threshold; for
        // example, requiredBytes 10,485,760 gives 20, so the check uses 50 + 20.
        if(SystemUtilities.isAvailableMemoryLessThan(50 + ((requiredBytes * 2) / 1024 / 1024))) {
            throw new IOException("Not enough available memory to index document. Need=" + (requiredBytes * 2) + " bytes");
        }
        // The earlier check keeps requiredBytes below Integer.MAX_VALUE, so the cast keeps its
        // value.
        StringBuilder totalString = new StringBuilder((int)requiredBytes);
        for (List<Object> results : fieldsAndValues.values()) {
            for (Object result : results) {
                totalString.append(result.toString()).append(" ");
            }
        }

        String allText = StringUtilities.extract(totalString);
        // ALL is added last, so it is not counted in its own text.
        addResult(fieldsAndValues, DocumentField.ALL, allText, annotatedDocument);

        return fieldsAndValues;

    }

    /**
     * Names are indexed for any alignment that is not a contig; a contig needs its sequence count
     * within the contig limit, so with the default 0 a 3-sequence contig gives false.
     */
    private static boolean indexNamesInAligment(SequenceAlignmentDocument alignment) {
        return !alignment.isContig() || indexNamesInContig(alignment.getNumberOfSequences());
    }

    /**
     * Annotations of type trimmed, in any case, are skipped; every other annotation adds its name,
     * its type and each qualifier's name and value to ANNOTATIONS_FIELD.
     */
    private static void addSequenceFields(SequenceDocument sequence, Map<DocumentField, List<Object>> fieldsAndValues, AnnotatedDocument annotatedDocument, boolean indexSequenceName) {
        if(indexSequenceName) {
            String name = sequence.getName();
            if(name != null) {
                addResult(fieldsAndValues, DocumentField.NAME_FIELD, name, annotatedDocument);
            }
        }

        List<SequenceAnnotation> sequenceAnnotations = sequence.getSequenceAnnotations();
        if (sequenceAnnotations != null) {
            for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                if("trimmed".equalsIgnoreCase(sequenceAnnotation.getType())) {
                    continue;
                }
                addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotation.getName(), annotatedDocument);
                addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotation.getType(), annotatedDocument);
                for (SequenceAnnotationQualifier sequenceAnnotationQualifier : sequenceAnnotation.getQualifiers()) {
                    addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotationQualifier.getName(), annotatedDocument);
                    addResult(fieldsAndValues, ANNOTATIONS_FIELD, sequenceAnnotationQualifier.getValue(), annotatedDocument);
                }
            }
        }
    }

    /**
     * Set on the first unmatched field, so later mismatches are dropped silently.
     */
    private static boolean haveReportedInvalidField = false;
    /**
     * Appends the value under the field when its class fits the field's value type. An Author
     * value for a String field becomes its toString, and a String value for an Author field is
     * dropped. Any other mismatch is dropped and reported only the first time.
     */
    private static void addResult(Map<DocumentField, List<Object>> fieldsAndValues, DocumentField field, Object value, final AnnotatedDocument annotatedDocument) {
        if (!field.getValueType().isAssignableFrom(value.getClass())) {
            if(Author.class.equals(field.getValueType()) && String.class.equals(value.getClass())) {
                // authors stored as plain strings are not indexed
                return;
            } else if(String.class.equals(field.getValueType()) && Author.class.equals(value.getClass())) {
                value = value.toString();
            } else  {
                if (haveReportedInvalidField) {
                    return;
                }
                haveReportedInvalidField = true;
                final Object unmatchedValue = value;
                // Throwing on a separate thread surfaces the report without aborting the indexing
                // in progress.
                new Thread("Throw invalid document exception") {
                    @Override
                    public void run() {
                        DatabaseService databaseService = annotatedDocument.getDatabase();
                        String databaseName = databaseService == null ? "none" : databaseService.getFullPath();
                        String message = "An invalid document has been encountered and it cannot be indexed:\n" +
                                "Name: "+annotatedDocument.getName() + "\n" +
                                "Folder: " + databaseName + "\n" +
                                "URN: " + annotatedDocument.getURN() + "\n\n" +
                                "Details: Field: " + field + "\nActual value class: " + unmatchedValue.getClass();
                        throw new RuntimeException(message);
                    }
                }.start();
                return;
            }
        }

        // Creates the field's value list on first use, so repeated fields gather all their values
        // in one list.
        List<Object> results = fieldsAndValues.get(field);
        if (results == null) {
            results = new ArrayList<Object>();
            fieldsAndValues.put(field, results);
        }
        results.add(value);
    }

    /**
     * With the default limit of 10000, a list of 10,000 sequences still has its names indexed but
     * a list of 10,001 does not.
     */
    private static boolean indexNamesInSequenceList(int numSequences) {
        return numSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInSequenceListsLimit", 10000);
    }

    private static boolean indexNamesInContig(int numSequences) {
        return numSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInContigsLimit", 0);
    }

    private static Preferences getPrefs() {
        return UserEditablePreferences.getUserEditablePreferences();
    }
}
