/*
 * Builds the search index entry for one document: an ordered map from each searchable field to
 * every value it should be found under. getSearchableFieldsAndValues adds the document type, the
 * non-null extended displayable fields, the text extracted from the loaded document's HTML, and
 * the names and annotation text of each sequence the document holds. Every value goes through
 * addResult, which creates the per-field list and enforces the field's value type. Finally all
 * values gathered so far are joined into one string under DocumentField.ALL, with free memory
 * checked before and after the heavy steps and any shortage reported as IOException.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.HtmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class DocumentSearching {
    /**
     * Field under which the plain text extracted from the document's HTML is indexed.
     */
    public static final DocumentField CONTENT_FIELD = DocumentField.createStringField(
            "Content", "text contents of a document", "content");
    /**
     * Collects the names, types, qualifier names and qualifier values of the sequence annotations
     * of every sequence found in the document.
     */
    public static final DocumentField ANNOTATIONS_FIELD = DocumentField.createStringField(
            "Sequence Annotations", "sequence annotation text", "sequenceAnnotations");


    /**
     * Gets the Searchable fields and their respective values from a doc
     *
     * @param annotatedDocument the doc to get the fields from
     * @return - an ordered map from each field to its values.
     * @throws IOException if there is an issue loading the document or not enough memory is available
     */
    static Map<DocumentField, List<Object>> getSearchableFieldsAndValues(AnnotatedDocument annotatedDocument) throws IOException {
        // A LinkedHashMap keeps fields in insertion order, which is also the order their values
        // are joined into the ALL text at the end.
        Map<DocumentField, List<Object>> results = new LinkedHashMap<DocumentField, List<Object>>();

        // The document type is recorded for every document, and first, so it leads the combined
        // text.
        addResult(results, DocumentTypeManager.getDocumentTypeField(), DocumentTypeManager.getValueToIndexForDocumentTypeField(annotatedDocument), annotatedDocument);
        for (DocumentField field : annotatedDocument.getExtendedDisplayableFields()) {
            Object value = annotatedDocument.getExtendedFieldValue(field.getCode());
            // Null field values are skipped here because addResult calls getClass on its value and
            // cannot take null.
            if(value == null) {
                continue;
            }
            addResult(results, field, value, annotatedDocument);
        }

        // Loads the full plugin document; a failure to load reaches the caller as IOException.
        PluginDocument pluginDocument = annotatedDocument.getDocumentOrThrow(false, ProgressListener.EMPTY, IOException.class);

        // The threshold of 50 is in the same unit as the byte count divided by 1024 twice further
        // down, that is megabytes; it is checked before the HTML, which can be a large string, is
        // built.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }

        String html = pluginDocument.toHTML();
        // A document without HTML still gets a CONTENT_FIELD entry, holding empty extracted text.
        if(html == null) {
            html = "";
        }
        long before = System.currentTimeMillis();
        int htmlLength = html.length();
        String extractedText = HtmlTextExtractor.extract(html);
        long time = System.currentTimeMillis() - before;
        // Only extractions taking more than 100 ms are logged, together with the HTML length and
        // the extracted text length.
        if(time > 100) {
           Logs.temp("took "+time+" to convert html to text "+htmlLength+","+extractedText.length()+". but if another thread is running at the same time, this can take a while.");
        }
        addResult(results, CONTENT_FIELD, extractedText, annotatedDocument);
        if(pluginDocument instanceof AdditionalSearchContent) {
            for (AdditionalSearchContent.Result searchContent : ((AdditionalSearchContent)pluginDocument).getSearchContent()) {
                if(searchContent.searchField != null) {
                    // Each extra search field the document names receives the same extracted text
                    // as CONTENT_FIELD; results with a null field are skipped.
                    addResult(results, searchContent.searchField, extractedText, annotatedDocument);
                }
            }
        }

        // The four sequence checks are independent, so a document implementing more than one of
        // these types contributes through each of them.
        if(pluginDocument instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument)pluginDocument;
            addSequenceFields(sequence, results, annotatedDocument);
        }
        if(pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument)pluginDocument;
            for(NucleotideSequenceDocument dna : sequenceList.getNucleotideSequences()) {
                addSequenceFields(dna, results, annotatedDocument);
            }
            for(AminoAcidSequenceDocument protein : sequenceList.getAminoAcidSequences()) {
                addSequenceFields(protein, results, annotatedDocument);
            }
        }
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            for(int i=0; i<alignment.getNumberOfSequences(); i++) {
                addSequenceFields(alignment.getSequence(i), results, annotatedDocument);
            }
        }
        if(pluginDocument instanceof SequenceAlignmentListDocument) {
            SequenceAlignmentListDocument alignList = (SequenceAlignmentListDocument)pluginDocument;
            for(SequenceAlignmentDocument alignment : alignList.getAlignments()) {
                for(int i=0; i<alignment.getNumberOfSequences(); i++) {
                    addSequenceFields(alignment.getSequence(i), results, annotatedDocument);
                }
            }
        }

        // Checked again because the sequence names and annotation strings added above can be
        // numerous.
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new IOException("Not enough available memory to index document");
        }

        long totalSize = 0;

        // Counts the exact length of the joined text so the StringBuilder below is allocated once
        // at full capacity, for example values "abc" and "de" give 3+1 + 2+1 = 7.
        for (List<Object> objects : results.values()) {
            for (Object object : objects) {
                //the +1 is for a space that will be added
                totalSize += object.toString().length() + 1;
            }
        }

        // StringBuilder capacity is an int, so a total at or above Integer.MAX_VALUE cannot be
        // built; the document is then returned with its per-field values but without a
        // DocumentField.ALL entry.
        if(totalSize >= Integer.MAX_VALUE) {
            Logs.warning("Can't fully index document "+annotatedDocument.getName()+". Its too big! Size="+totalSize);
            return results;
        }

        // Requires 50 MB plus twice the text length in bytes, at two bytes per char, converted to
        // megabytes; for totalSize 10,485,760 that is 20,971,520 bytes, or 20 MB, so at least 70
        // MB must be free.
        if(SystemUtilities.isAvailableMemoryLessThan(50 + (totalSize * 2)/1024 / 1024)) {
            throw new IOException("Not enough available memory to index document. Need="+(totalSize * 2)+" bytes");
        }
        StringBuilder sb = new StringBuilder((int)totalSize);
        for (List<Object> objects : results.values()) {
            for (Object o : objects) {
                // Same order, and the same one trailing space per value, as counted above.
                sb.append(o.toString()).append(" ");
            }
        }

        String combinedText = StringUtilities.extract(sb);

        // Added last, so the combined text does not contain itself.
        addResult(results, DocumentField.ALL, combinedText, annotatedDocument);
        
        return results;

    }

    /**
     * Adds one sequence's name to NAME_FIELD and, for each annotation, its name, its type and each
     * qualifier's name and value to ANNOTATIONS_FIELD. A null name or a null annotation list adds
     * nothing for that part, while each annotation string passed on must be non-null, as addResult
     * requires.
     */
    private static void addSequenceFields(SequenceDocument sequence, Map<DocumentField, List<Object>> results, AnnotatedDocument annotatedDocument) {
        String name = sequence.getName();
        if(name != null) {
            addResult(results, DocumentField.NAME_FIELD, name, annotatedDocument);
        }
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
        if(annotations != null) {
            for(SequenceAnnotation a : annotations) {
                addResult(results, ANNOTATIONS_FIELD, a.getName(), annotatedDocument);
                addResult(results, ANNOTATIONS_FIELD, a.getType(), annotatedDocument);
                for(SequenceAnnotationQualifier q : a.getQualifiers()) {
                    addResult(results, ANNOTATIONS_FIELD, q.getName(), annotatedDocument);
                    addResult(results, ANNOTATIONS_FIELD, q.getValue(), annotatedDocument);
                }
            }
        }
    }

    /**
     * Appends value to the field's list, creating the list on first use. The value's class must be
     * assignable to the field's value type, with two exceptions: a String given for an Author
     * field is dropped, and an Author given for a String field is stored as its toString text. Any
     * other mismatch throws RuntimeException naming the document and its URN, which ends indexing
     * of that document.
     */
    private static void addResult(Map<DocumentField, List<Object>> results, DocumentField field, Object value, AnnotatedDocument annotatedDocument) {
        // The list is created before the type check, so a dropped Author string still leaves the
        // field present with an empty list.
        List<Object> values = results.get(field);
        if(values == null) {
            values = new ArrayList<Object>();
            results.put(field, values);
        }

        // Check that the field and value match
        if(!field.getValueType().isAssignableFrom(value.getClass())) {
            if(Author.class.equals(field.getValueType()) && String.class.equals(value.getClass()) ) {
                // Strings given for author fields are ignored
                return;
            }
            if(String.class.equals(field.getValueType()) && Author.class.equals(value.getClass()) ) {
                // Authors given for string fields are indexed as text
                value = value.toString();
            } else {
                String failedField = "Field: " + field;
                String valueClass = "\nActual value class: " + value.getClass();
                String errorMessage = "An invalid document has been encountered and it cannot be indexed:\nName: " + annotatedDocument.getName() + "\nURN: " + annotatedDocument.getURN() + "\n\nDetails: "+failedField + valueClass;
                throw new RuntimeException(errorMessage);
            }
        }

        values.add(value);
    }
}
