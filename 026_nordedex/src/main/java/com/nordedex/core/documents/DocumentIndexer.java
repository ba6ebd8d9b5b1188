/*
 * Builds the search index for one document as an insertion-ordered map from field to the values
 * found for it. Values come from the document's displayable fields, the plain text of its HTML,
 * any additional search content, and the names and annotations of contained sequences, lists and
 * alignments; addIndexValue converts or drops values whose type does not match the field. Last,
 * every value not already under ALL is joined with spaces into one string stored under ALL.
 * Free-memory checks before and after collecting throw IOException instead of building the index.
 */
package com.nordedex.core.documents;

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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HtmlToText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.Logging;

public class DocumentIndexer {
    /**
     * Key for the plain text converted from the document's HTML.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField("Content", "text contents of a document", "content");
    /**
     * Key for annotation names, types and qualifier names and values, each stored as its own
     * value.
     */
    public static final DocumentField SEQUENCE_ANNOTATIONS_FIELD = DocumentField.createStringField("Sequence Annotations", "sequence annotation text", "sequenceAnnotations");

    static Map<DocumentField, List<Object>> indexDocument(AnnotatedDocument doc) throws IOException {
        // A LinkedHashMap keeps fields in first-seen order, which also fixes the order of the
        // joined ALL text.
        Map<DocumentField, List<Object>> index = new LinkedHashMap<DocumentField, List<Object>>();

        addIndexValue(index, com.nordedex.geneious.common.documents.IndexedDocumentField.getField(), com.nordedex.geneious.common.documents.IndexedDocumentField.getValue(doc), doc);
        for(DocumentField docField : doc.getExtendedDisplayableFields()) {
            // Null values are skipped because addIndexValue calls getClass on the value.
            Object fieldValue = doc.getFieldValueByCode(docField.getCode());
            if(fieldValue == null) {
                continue;
            }
            addIndexValue(index, docField, fieldValue, doc);
        }
        PluginDocument plugDoc = doc.getDocumentOrThrow(false, ProgressListener.EMPTY, IOException.class);
        // The later check passes the joined size divided by 1024 twice to this same call, so 50
        // here is a megabyte figure.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }
        String html = plugDoc.toHTML();
        if(html == null) {
            // A null HTML becomes empty text, so CONTENT still gets an entry, an empty string.
            html = "";
        }
        long start = System.currentTimeMillis();
        int htmlLength = html.length();
        String text = HtmlToText.convert(html);
        long timeTaken = System.currentTimeMillis() - start;
        // Only conversions slower than 100 ms are logged, together with the HTML and text lengths.
        if(timeTaken > 100) {
            Logging.info("took " + timeTaken + " to convert html to text " + htmlLength + "," + text.length() + ". but if another thread is running at the same time, this can take a while.");
        }
        addIndexValue(index, CONTENT_FIELD, text, doc);
        if(plugDoc instanceof AdditionalSearchContent) {
            for (AdditionalSearchContent.Result result : ((AdditionalSearchContent)plugDoc).getSearchContent()) {
                // Results without their own field go under ALL, where they stay separate values
                // and are left out of the joined text.
                DocumentField lookupField = result.searchField == null ? DocumentField.ALL : result.searchField;
                addIndexValue(index, lookupField, result.text, doc);
            }
        }
        if(DocumentType.isSequence(plugDoc)) {
            indexSequence((SequenceDocument)plugDoc, index, doc, true);
        }
        if (DocumentType.isSequenceList(plugDoc)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument)plugDoc;
            List<NucleotideSequenceDocument> nucleotideSequences = sequenceListDocument.getNucleotideSequences();
            // Names are indexed only when the list's size is within the preference limit, default
            // 10000; nucleotide and amino acid lists are judged by their own sizes. A larger list
            // still gets annotations unless its summary shows only trimmed ones.
            indexSequences(nucleotideSequences, index, doc, shouldIndexNamesInSequenceList(nucleotideSequences.size()));
            List<AminoAcidSequenceDocument> aminoAcidSequences = sequenceListDocument.getAminoAcidSequences();
            indexSequences(aminoAcidSequences, index, doc, shouldIndexNamesInSequenceList(aminoAcidSequences.size()));
        }
        if(DocumentType.isAlignment(plugDoc)) {
            indexAlignment(doc, index, (SequenceAlignmentDocument) plugDoc);
        }

        // Each alignment in the list is indexed the same way as a standalone alignment.
        if(plugDoc instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignments = (SequenceAlignmentListDocument)plugDoc;
            for(SequenceAlignmentDocument alignment : alignments.getAlignments()) {
                indexAlignment(doc, index, alignment);
            }
        }

        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }
        // Counts characters of every non-ALL value plus one separator each, in a long so large
        // totals cannot wrap; values "abc" and "de" give 4 + 3 = 7.
        long sizeRequired = 0;
        for (Map.Entry<DocumentField, List<Object>> entry : index.entrySet())  {
            if (entry.getKey() != DocumentField.ALL) {
                for(Object o : entry.getValue()) {
                    sizeRequired += (o.toString().length() + 1); // +1 for space
                }
            }
        }
        // StringBuilder capacity is an int, so a total this large skips the ALL entry and returns
        // the rest of the index.
        if(sizeRequired >= Integer.MAX_VALUE) {
            Logging.warning("Can't fully index document " + doc.getName() + ". Its too big! Size=" + sizeRequired);
            return index;
        }
        // A Java char takes two bytes, so sizeRequired * 2 / 1024 / 1024 is the joined text in
        // megabytes; 10,485,760 characters need 20 MB on top of the base 50.
        if(SystemUtilities.isAvailableMemoryLessThan(50 + (sizeRequired * 2 / 1024 / 1024))) {
            throw new IOException("Not enough available memory to index document. Need=" + (sizeRequired * 2) + " bytes");
        }
        // Sized to the exact total so appending never has to grow the buffer.
        StringBuilder allText = new StringBuilder((int) sizeRequired);
        for (Map.Entry<DocumentField, List<Object>> entry : index.entrySet())  {
            if (entry.getKey() != DocumentField.ALL) {
                for(Object o : entry.getValue()) {
                    allText.append(o.toString()).append(" ");
                }
            }
        }
        String textString = StringUtilities.extract(allText);
        // Added only after joining, so the joined text does not contain itself.
        addIndexValue(index, DocumentField.ALL, textString, doc);
        return index;
    }

    private static void indexAlignment(AnnotatedDocument doc, Map<DocumentField, List<Object>> index, SequenceAlignmentDocument plugDoc) {
            // Non-contig alignments always get sequence names; contigs only when their count is
            // within the contig limit, whose default of 0 leaves names out of any contig that has
            // sequences. The reference sequence is always indexed with its name.
            boolean shouldIndexNamesInAlignment = shouldIndexAlignment(plugDoc);
            SequenceListOnDisk.AlignmentData sequencesNotInMemory = null;
            if (plugDoc instanceof DefaultAlignmentDocument) {
                sequencesNotInMemory = ((DefaultAlignmentDocument) plugDoc).getAlignmentDataForSequencesNotInMemory();
            }
            // When the alignment keeps sequence data out of memory, the reference comes from the
            // document and the others from that data's sequence list.
            if (sequencesNotInMemory != null) {
                int index1 = plugDoc.getContigReferenceSequenceIndex();
                if(index1 >= 0) {
                    indexSequence(plugDoc.getSequence(index1), index, doc, true);
                }
                indexSequences(sequencesNotInMemory.getSequences(), index, doc, shouldIndexNamesInAlignment);
            } else {
                for(int i = 0; i < plugDoc.getNumberOfSequences(); i++) {
                    indexSequence(plugDoc.getSequence(i), index, doc, shouldIndexNamesInAlignment || plugDoc.getContigReferenceSequenceIndex() == i);
                }
            }
    }

    private static void indexSequences(List<? extends SequenceDocument> sequences, Map<DocumentField, List<Object>> index, AnnotatedDocument doc, boolean shouldIndexNames) {
        // With names off and no annotations worth indexing, the list is skipped without visiting
        // its sequences.
        if(shouldIndexNames || shouldIndexSequences(sequences)) {
            for(SequenceDocument currentSequence : sequences) {
                indexSequence(currentSequence, index, doc, shouldIndexNames);
            }
        }
    }

    private static boolean shouldIndexSequences(List<? extends SequenceDocument> sequences) {
         if(sequences instanceof SequenceListSummary.Provider) {
             SequenceListSummary.Provider gilderProvider = (SequenceListSummary.Provider) sequences;
             // Lists with a summary are indexed only if at least one annotation is not of type
             // "trimmed"; 5 annotations that are all trimmed give false. Lists without a summary
             // always give true.
             return gilderProvider.getSummary().getNumberOfAnnotations() > gilderProvider.getSummary().getNumberOfAnnotationsOfType("trimmed");
        }
        return true;
    }

    private static boolean shouldIndexAlignment(SequenceAlignmentDocument plugDoc) {
        return !plugDoc.isContig() || shouldIndexNamesInContig(plugDoc.getNumberOfSequences());
    }


    private static void indexSequence(SequenceDocument sequence, Map<DocumentField, List<Object>> index, AnnotatedDocument doc, boolean shouldIndexName) {
        if(shouldIndexName) {
            String name = sequence.getName();
            if(name != null) {
                addIndexValue(index, DocumentField.NAME_FIELD, name, doc);
            }
        }
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        if(annotations != null) {
            for(SequenceAnnotation anno : annotations) {
                // Trimmed annotations are skipped, matching the count used by
                // shouldIndexSequences.
                if("trimmed".equalsIgnoreCase(anno.getType())) {
                    continue;
                }
                addIndexValue(index, SEQUENCE_ANNOTATIONS_FIELD, anno.getName(), doc);
                addIndexValue(index, SEQUENCE_ANNOTATIONS_FIELD, anno.getType(), doc);
                for(SequenceAnnotationQualifier qual : anno.getQualifiers()) {
                    addIndexValue(index, SEQUENCE_ANNOTATIONS_FIELD, qual.getName(), doc);
                    addIndexValue(index, SEQUENCE_ANNOTATIONS_FIELD, qual.getValue(), doc);
                }
            }
        }
    }

    /**
     * Static, so after the first reported mismatch every later one in the process is dropped
     * without a report.
     */
    private static boolean invalidDocumentReported = false;

    private static void addIndexValue(Map<DocumentField, List<Object>> index, DocumentField field, Object fieldValue, final AnnotatedDocument doc) {
        // longitude and latitude fields typed as Integer are indexed as Double fields
        if("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
            // An Integer-typed coordinate field is swapped for a Double-typed one with the same
            // code, so these values always land under a Double field. For value 174 the type check
            // below then fails and the value becomes 174.0.
            field = new DocumentField("Longitude", "", "biocode_collecting_event.DecimalLongitude", Double.class, false, false);
        } else if("biocode_collecting_event.DecimalLatitude".equals(field.getCode()) && field.getValueType() == Integer.class) {
                field = new DocumentField("Latitude", "", "biocode_collecting_event.DecimalLatitude", Double.class, false, false);
        }

        if(!field.getValueType().isAssignableFrom(fieldValue.getClass())) {
            if(Author.class.equals(field.getValueType()) && String.class.equals(fieldValue.getClass())) {
                // Author fields holding a String are not indexed
                return ;
            }
            if(String.class.equals(field.getValueType()) && Author.class.equals(fieldValue.getClass())) {
                fieldValue = fieldValue.toString();
            } else if (("biocode_collecting_event.DecimalLongitude".equals(field.getCode()) || "biocode_collecting_event.DecimalLatitude".equals(field.getCode())) && fieldValue instanceof Integer && field.getValueType() == Double.class) {
                // longitude and latitude values stored as integers are indexed as doubles
                fieldValue = ((Integer) fieldValue).doubleValue();
            } else {
                if(invalidDocumentReported) return ;
                invalidDocumentReported = true;
                final DocumentField fieldFinal = field;
                final Object fieldValueFinal = fieldValue;
                // The exception is thrown on a new thread, so it goes to that thread's
                // uncaught-exception handling, not to the caller; indexing carries on without this
                // value.
                new Thread("Throw invalid document exception") {
                    public void run(){
                        DatabaseService service = doc.getDatabase();
                        String exceptionMessage = "An invalid document has been encountered and it cannot be indexed:" +
                                "\nName: " + doc.getName() +
                                "\nFolder: " + (service == null ? "none" : service.getFullPath()) +
                                "\nURN: " + doc.getURN() +
                                "\n\nDetails: " +
                                "Field: " + fieldFinal + "\nActual value class: " + fieldValueFinal.getClass();

                        throw new RuntimeException(exceptionMessage);
                    }
                }.start();

                return ;
            }
        }
        List<Object> values = index.get(field);
        if(values == null) {
            values = new ArrayList<Object>();
            index.put(field, values);
        }
        values.add(fieldValue);
    }

    private static boolean shouldIndexNamesInSequenceList(int numberOfSequences) {
        // Limit comes from user preferences, default 10000.
        return numberOfSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInSequenceListsLimit", 10000);
    }

    private static boolean shouldIndexNamesInContig(int numberOfSequences) {
        // With the default of 0, names are indexed only for a contig with no sequences.
        return numberOfSequences <= UserEditablePreferences.getIntSettingIfNotPresent("DocumentSearching.indexNamesInContigsLimit", 0);
    }
}
