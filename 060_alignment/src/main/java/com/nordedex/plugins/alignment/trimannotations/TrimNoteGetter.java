/*
 * Builds the document notes written when a sequence is trimmed. One note records the trim
 * parameters. A second, written only when binning history tracking is on, keeps earlier values of
 * the bin and quality fields together with earlier trim parameters. Both note types are looked up
 * or registered once, when the class loads, and every history field code is the field's own code
 * with "Previous" appended.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class TrimNoteGetter {
    /**
     * Static fields initialise in textual order, so this field and trimFields must stay above the
     * initialisers that read them.
     */
    private static final DocumentNoteField trimParamsNoteField = DocumentNoteField.createTextNoteField("Trim Parameters", "Trim parameters", "trimParams", Collections.<String>emptyList(), false);

    private static final DocumentNoteType trimParamsNoteType =  getNoteType("Trim Parameters", "trimParams", Collections.singletonList(trimParamsNoteField));

    /**
     * The fields whose values are copied into the history note before each trim.
     */
    private static final List<DocumentField> trimFields = Arrays.asList(DocumentField.BIN, DocumentField.POST_TRIM_LENGTH,
            DocumentField.HIGH_QUALITY_PERCENT, DocumentField.MEDIMUM_QUALITY_PERCENT,
            DocumentField.LOW_QUALITY_PERCENT, DocumentField.AMBIGUITIES);

    private static final List<DocumentNoteField> previousBinningNoteFields = getPreviousBinningNoteFields();
    private static final DocumentNoteType previousBinningNoteType = getNoteType("Previous binning values", "previousBinning", previousBinningNoteFields);

    private static final String HTML_START = "<html>";
    private static final String HTML_END = "</html>";

    /**
     * The history note is built first, so it reads the parameters from the previous trim before
     * the trim parameters note is set to the new ones.
     */
    static List<DocumentNote> getTrimNotes(AnnotatedPluginDocument document, String trimParams) {
        List<DocumentNote> resultNotes = new ArrayList<DocumentNote>();
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        if (BinningOptions.getActiveBinningOptions().isTrackBinningHistory()) {
            DocumentNote binningHistoryNote = getBinningHistoryNote(document, notes);
            if (binningHistoryNote != null) {
                resultNotes.add(binningHistoryNote);
            }
        }
        resultNotes.add(getTrimParamsNote(notes, trimParams));
        return resultNotes;
    }

    /**
     * Reuses the document's existing note if there is one, so each trim overwrites the earlier
     * parameters instead of adding a second note.
     */
    private static DocumentNote getTrimParamsNote(AnnotatedPluginDocument.DocumentNotes notes, String trimParams) {
        DocumentNote note = notes.getNote(trimParamsNoteType.getCode());
        if (note == null) {
            note = trimParamsNoteType.createDocumentNote();
        }
        note.setFieldValue(trimParamsNoteField.getCode(), trimParams);
        return note;
    }

    /**
     * The first trim creates the history note, and later trims append to it.
     */
    private static DocumentNote getBinningHistoryNote(AnnotatedPluginDocument document, AnnotatedPluginDocument.DocumentNotes notes) {
        DocumentNote note = notes.getNote(previousBinningNoteType.getCode());
        DocumentNote trimParamsNote = notes.getNote(trimParamsNoteType.getCode());
        if (note == null) {
            note = createBinningHistoryNote(document, trimParamsNote);
        } else {
            appendToBinningHistoryNote(document, note, trimParamsNote);
        }
        return note;
    }

    /**
     * Copies each non-null field value as text. Returns null when no field has a value, even
     * though the trim parameters were appended, so no history note is written.
     */
    private static DocumentNote createBinningHistoryNote(AnnotatedPluginDocument document, DocumentNote trimParamsNote) {
        DocumentNote note = previousBinningNoteType.createDocumentNote();
        boolean somethingNotNull = false;
        for (DocumentField field : trimFields)  {
            Object currentFieldValue = document.getFieldValue(field.getCode());
            if(currentFieldValue != null) {
                note.setFieldValue(previousFieldCode(field.getCode()), "" + currentFieldValue);
                somethingNotNull = true;
            }
        }
        appendTrimParams(note, trimParamsNote);
        return somethingNotNull ? note : null;
    }

    /**
     * Intelligently joins two strings together, coping with HTML as necessary
     *
     * @param start The first part of the string
     * @param end The second part of the string
     * @param separator What to join them with, e.g. ", "
     *
     * @return The properly joined String
     */
    private static String concatenate(String start, String end, String separator) {
        // When both parts are wrapped in html tags, the inner tags are dropped, so
        // "<html>a</html>" and "<html>b</html>" joined with ", " become "<html>a, b</html>".
        if (bothHtml(start, end)) {
            start = start.substring(0, start.length() - HTML_END.length());
            end = end.substring(HTML_START.length());
        }
        return start + separator + end;
    }

    private static boolean bothHtml(String s1, String s2) {
        return isHtml(s1) && isHtml(s2);
    }

    private static  boolean isHtml(String s) {
        // Tags are matched without regard to case. A string with only an opening or only a closing
        // tag is rejected with IllegalArgumentException.
        s = s.toLowerCase();
        if (s.startsWith(HTML_START)) {
            if (!s.endsWith(HTML_END)) {
                throw new IllegalArgumentException("String " + s + " opened HTML tag but didn't close it");
            }
            return true;
        }
        if (s.endsWith(HTML_END)) {
            throw new IllegalArgumentException("String " + s + " closed HTML tag but didn't open it");
        }
        return false;
    }

    private static void appendToBinningHistoryNote(AnnotatedPluginDocument document, DocumentNote note, DocumentNote trimParamsNote) {
        for (DocumentField field : trimFields) {
            append(document, note, field, ", ");
        }
        appendTrimParams(note, trimParamsNote);
    }

    private static void appendTrimParams(DocumentNote note, DocumentNote trimParamsNote) {
        if (trimParamsNote != null) {
            String currentTrimParams = (String)trimParamsNote.getFieldValue(trimParamsNoteField.getCode());
            String newValue = getNewPrevTrimParamsValue(note, currentTrimParams);
            note.setFieldValue(previousFieldCode(trimParamsNoteField.getCode()), newValue);
        }
    }

    /**
     * Earlier parameter sets are kept in order, each separated by ";" and a newline. The first one
     * is stored as is.
     */
    private static String getNewPrevTrimParamsValue(DocumentNote note, String currentTrimParams) {
        String code = previousFieldCode(trimParamsNoteField.getCode());
        String currentValue = (String)note.getFieldValue(code);
        if (currentValue == null) {
            return currentTrimParams;
        }
        return currentValue + ";" + "\n" + currentTrimParams;
    }

    private static void append(AnnotatedPluginDocument document, DocumentNote note, DocumentField field, String separator) {
        String previousFieldCode = previousFieldCode(field.getCode());
        Object currentValue = note.getFieldValue(previousFieldCode);
        Object toAppend = document.getFieldValue(field);
        // Values are turned into text with string concatenation before joining, so html detection
        // runs on their string forms.
        note.setFieldValue(previousFieldCode, concatenate("" + currentValue, "" + toAppend, separator));
    }

    /**
     * Registers the note type only if its code is not known yet, and then keeps it hidden from
     * tables by default.
     */
    private static DocumentNoteType getNoteType(String name, String code, List<DocumentNoteField> fields) {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(code);
        if (noteType == null) {
            noteType = DocumentNoteUtilities.createNewNoteType(name, code, name, fields, true);
            noteType.setDefaultVisibleInTable(false);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        return noteType;
    }

    /**
     * Adds one read-only "Prev" text field per tracked field, plus one for trim parameters,
     * matching the codes that previousFieldCode makes.
     */
    private static List<DocumentNoteField> getPreviousBinningNoteFields() {
        List<DocumentNoteField> noteFields = new ArrayList<DocumentNoteField>();
        for (DocumentField binningField : trimFields) {
             noteFields.add(getField(binningField));
        }
        noteFields.add(getField(trimParamsNoteField.getCode(), trimParamsNoteField.getName()));
        return noteFields;
    }

    private static DocumentNoteField getField(DocumentField binningField) {
        return getField(binningField.getCode(), binningField.getName());
    }

    private static DocumentNoteField getField(String code, String name) {
        String fieldCode = previousFieldCode(code);
        String fieldName = "Prev " + name;
        DocumentNoteField field = createTextNoteField(fieldCode, fieldName);
        field.setUserModificationAllowed(false);
        return field;
    }

    private static DocumentNoteField createTextNoteField(String fieldCode, String fieldName) {
        return DocumentNoteField.createTextNoteField(fieldName, fieldName, fieldCode, new ArrayList<String>(), false);
    }

    private static String previousFieldCode(String code) {
        return code + "Previous";
    }
}
