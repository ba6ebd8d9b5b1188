/*
 * Imports csv or tsv files as nucleotide, amino acid or oligo sequence documents, one per
 * spreadsheet row. importDocuments parses every row through readRows and lets the user confirm an
 * ImportOptions dialog. It then builds a document per row, optionally regenerates primer or probe
 * annotations, shows any note errors and finally hands the documents to the callback. Progress is
 * split into weighted subtasks, and each loop checks for cancellation. The delimiter comes from
 * the file extension or from findDelimiter, which tries each entry of DELIMITERS through
 * parseRows.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.SemanticsException;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.m;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SpreadsheetSequenceImporter extends DocumentFileImporter {


    public SpreadsheetSequenceImporter() {

    }

    public String[] getPermissibleExtensions() {
        return new String[] {".csv", ".tsv"};
    }

    public String getFileTypeDescription() {
        return "Comma-separated (csv) and tab-separated (tsv) values";
    }

    public AutoDetectStatus tentativeAutoDetect(File importFile, String urn) {
        // Reads the whole source named by urn into lines; an IOException stops reading, and the
        // lines already read are still used.
        BufferedReader reader = new BufferedReader(new l(urn));
        List<String> lines = new LinkedList<String>();
        try {
            String line;
            while((line = reader.readLine()) != null) {
                lines.add(line);
            }

        } catch (IOException ignored) {}
        // Every line but the last goes to findDelimiter; if any delimiter parses them all the
        // result is MAYBE, otherwise REJECT_FILE.
        return findDelimiter(lines.subList(0, lines.size() - 1)) != null ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }


    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        progressListener.setMessage("Reading in rows");
        if(progressListener.setIndeterminateProgress()) {
            throw new DocumentImportException.Canceled();
        }
        List<List<String>> rows = readRows(file);
        ImportOptions options = new ImportOptions(rows, file.getName());
        // Shows the options dialog and throws Canceled if the user backs out, so no document is
        // built before confirmation.
        confirmOptions(options);


        // Row indices to leave out, taken from the b field of each entry that options.c_2()
        // returns; they index rows directly, with the first row counted as 0.
        SortedSet<Integer> skipRows = new TreeSet<Integer>();
        for (i.a row : options.c_2()) {
            skipRows.add(row.b);
        }
        Options.OptionValue binding = options.a_2();
        boolean isPrimerOrProbe = binding == options.h_2 ||
                binding == options.i_2;
        // Regenerating annotations needs a primer or probe import, b_2() returning true and a
        // non-null a_5() value, which is later passed to the generator.
        boolean canAutoDetect = isPrimerOrProbe && options.b_2() && options.a_5() != null;
        CompositeProgressListener createDocumentsProgress;
        if(canAutoDetect) {
            // When auto-detecting there are three weighted subtasks (create, characterise, add to
            // the database); otherwise there are two equal ones (create, add).
            createDocumentsProgress = new CompositeProgressListener(progressListener, new double[] { 0.2, 0.8, 0.2 });    // The last value is for adding to db
        } else {
            createDocumentsProgress = new CompositeProgressListener(progressListener, 2);
        }
        createDocumentsProgress.beginSubtask("Creating files from data");

        int seqCol = options.a_7();
        int nameCol = options.b_3();
        // When a_3() is true row 0 is not imported; skipRows uses the same absolute indices.
        int startRow = options.a_3() ? 1 : 0;

        int descriptionCol = options.d();

        boolean importAsRawDoc = options.c();
        // Exactly one of these two lists is non-null: annotated documents normally, or plain
        // sequence documents when c() is true, which end up in one list document.
        List<AnnotatedPluginDocument> outputtedSequences = importAsRawDoc ? null : new ArrayList<AnnotatedPluginDocument>();
        List<DefaultSequenceDocument> outputSeqs = importAsRawDoc ? new ArrayList<DefaultSequenceDocument>() : null;
        // Rows whose notes failed are still imported, and their errors are shown together after
        // the loop.
        List<i.a> errorRows = new LinkedList<i.a>();


        for(int row = startRow; row < rows.size(); row++) {
            if(skipRows.contains(row)) {
                continue;
            }

            if(createDocumentsProgress.setProgress(row, rows.size())) {
                throw new DocumentImportException.Canceled();
            }

            // A column index of -1 means the column is unused and gives an empty string.
            String name = nameCol == -1 ? "" : rows.get(row).get(nameCol);
            String description = descriptionCol == -1 ? "" : rows.get(row).get(descriptionCol);
            String bases = p.a(rows.get(row).get(seqCol));

            // A row whose sequence cell is empty after p.a is skipped without error.
            if(bases.length() == 0) {
                continue;
            }


            DefaultSequenceDocument plugDoc;

            if(isPrimerOrProbe) {
                // Primers can have prefixes
                CharSequence charSequence = SequenceUtilities.asDna(bases);

                // Pick the primer prefix
                int prefixCol = options.c_3();
                String prefix = prefixCol == -1 ? "" : rows.get(row).get(prefixCol);
                bases = prefix + charSequence;

                // The binding site covers only the sequence after the prefix, 1-based and
                // inclusive: prefix "GC" with 20 bases gives 3..22.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(prefix.length() + 1 /* 1 based */, prefix.length() + charSequence.length());

                SequenceAnnotation annot = new SequenceAnnotation(name,
                        binding == options.h_2 ? "primer_bind" : "DNA probe bind",
                        new SequenceAnnotationInterval[] {interval});

                plugDoc = new OligoSequenceDocument(new DefaultNucleotideSequence(name, description, bases, new Date()));
                plugDoc.setAnnotations(Collections.singletonList(annot));


            } else {
                plugDoc = options.a() == SequenceDocument.Alphabet.NUCLEOTIDE ? new DefaultNucleotideSequence(name, description, bases, new Date()) :
                        new DefaultAminoAcidSequence(name, description, bases, new Date());
            }

            AnnotatedPluginDocument annPlug = null;
            // Wrapping the document here lets the options attach row values and notes to the
            // annotated form.
            if(!importAsRawDoc) {
                // Add the document here so we can attach our notes
               annPlug = DocumentUtilities.createAnnotatedPluginDocument(plugDoc);
            }
             try {
                if(annPlug != null) {
                    // Copies this row's values onto whichever document exists; any
                    // DocumentOperationException aborts the whole import.
                    options.a(annPlug, rows.get(row));
                } else {
                    options.a(plugDoc, rows.get(row));
                }
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage());
            }

            if(annPlug != null) {
                AnnotatedPluginDocument.DocumentNotes notes = annPlug.getDocumentNotes(true);
                // A NoteException stops setting notes for this row but keeps the document and
                // records the column, row, value and message. Any other DocumentOperationException
                // aborts the import.
                try {
                    for (DocumentNote note : options.a(rows.get(row))) {
                        notes.setNote(note);
                    }

                    notes.saveNotes();
                } catch (ImportOptions.NoteException e) {
                    errorRows.add(new i.a(e.column, row, e.value, e.getMessage()));
                } catch (DocumentOperationException e) {
                    throw new DocumentImportException(e.getMessage());
                }
            }
            if(annPlug != null) {
                outputtedSequences.add(annPlug);
            } else {
                outputSeqs.add(plugDoc);
            }
        }

        if(canAutoDetect) {
            createDocumentsProgress.beginSubtask("Determining characteristics of primers");
            try{
                int i = 0;
                for (AnnotatedPluginDocument outputtedSequence : outputtedSequences) {
                    if(createDocumentsProgress.setProgress(i, outputtedSequences.size())) {
                        throw new DocumentImportException.Canceled();
                    }
                    AnnotatedPluginDocument[] plugdocs = new AnnotatedPluginDocument[] {outputtedSequence};

                    // The cast holds because canAutoDetect requires isPrimerOrProbe, so each
                    // document was built as an OligoSequenceDocument.
                    OligoSequenceDocument doc = (OligoSequenceDocument) outputtedSequence.getDocument();
                    SequenceAnnotationInterval bindingInterval = null;
                    // Find the existing primer or probe binding site
                    for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
                        if(annotation.getType().equals("primer_bind") || annotation.getType().equals("DNA probe bind")) {
                            bindingInterval = annotation.getIntervals().get(0);
                            break;
                        }
                    }
                    if(bindingInterval != null) {
                        // Turns the 1-based inclusive interval into the 0-based range for the
                        // generator, so 3..22 becomes 2..21.
                        SequenceAnnotationGenerator.SelectionRange range = new SequenceAnnotationGenerator.SelectionRange(0, 0, bindingInterval.getFrom() - 1, bindingInterval.getTo() - 1);
                        // Generate the primer
                        List<List<SequenceAnnotation>> outputs = options.a_6().generateAnnotations(plugdocs, range, ProgressListener.EMPTY, options.a_5());

                        // The generator's first list belongs to the only document passed in and
                        // replaces every annotation on it.
                        doc.setAnnotations(outputs.get(0));
                    }
                    i++;
                }
            } catch(DocumentOperationException.Canceled e) {
                throw new DocumentImportException.Canceled();
            } catch(DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }

            createDocumentsProgress.setComplete();
        }


        if(errorRows.size() > 0) {

            // This runs before anything reaches the callback, so cancelling the error dialog adds
            // no documents.
            showErrors(errorRows);
        }

        createDocumentsProgress.beginSubtask("Adding documents to the database");
        if(outputtedSequences != null) {
            int i = 0;
            for (AnnotatedPluginDocument doc : outputtedSequences) {
                if(createDocumentsProgress.setProgress(i, outputtedSequences.size())) {
                    throw new DocumentImportException.Canceled();
                }
                callback.addDocument(doc);
                i++;
            }
        } else {
            // Raw imports reach the callback as one list document, with each sequence added as
            // nucleotide or amino acid according to its runtime type.
            DefaultSequenceListDocument list = new DefaultSequenceListDocument();
            int i = 0;
            for (DefaultSequenceDocument doc : outputSeqs) {
                if(createDocumentsProgress.setProgress(i, outputSeqs.size())) {
                    throw new DocumentImportException.Canceled();
                }
                if(doc instanceof NucleotideSequenceDocument) {
                    list.addNucleotideSequence((NucleotideSequenceDocument)doc);
                } else {
                    list.addAminoAcidSequence((AminoAcidSequenceDocument)doc);
                }

                i++;
            }
            callback.addDocument(list);
        }
        createDocumentsProgress.setComplete();
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }

    /**
     * The dialog runs on the UI thread while this thread waits; the AtomicBoolean carries the
     * result out of the anonymous Runnable, and a false return from the dialog means cancel.
     */
    void confirmOptions(final ImportOptions options) throws DocumentImportException.Canceled {
        final AtomicBoolean canceled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                canceled.set(!Dialogs.showOptionsDialog(options, "Import Sequences", true));
            }
        });
        if(canceled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Lists the failed note values in a dialog built by i.a. Only cancelling stops the import;
     * otherwise it goes on with the documents as built.
     */
    void showErrors(List<i.a> errorRows) throws DocumentImportException.Canceled {
        final Options options = i.a("<html><b>There were errors with the following meta-data:</b></html>", errorRows);
        final AtomicBoolean canceled = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    canceled.set(!Dialogs.showOptionsDialog(options, "Meta-Data Constraints Failed", false, null /* no next button */));
                }
            });

        if(canceled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * A TreeMap iterates keys in sorted order, so findDelimiter tries Comma before Tab.
     */
    private static final Map<String, Character> DELIMITERS = new TreeMap<String, Character>();
    static {
        DELIMITERS.put("Comma", ',');
        DELIMITERS.put("Tab", '\t');

    }
    private static final String NEW_LINE = "\r\n";

    /**
     * Reads rows in as plain lists of strings.
     * Will throw the appropriate exceptions.
     *
     * @param file The file to read
     * @return The rows, in a list.  Each row has a list of columns
     * @throws IOException IOException
     * @throws DocumentImportException If the file wasn't a valid csv or tsv file
     */
    private static List<List<String>> readRows(File file) throws IOException, DocumentImportException {
        // Determine the delimiter
        // We parse up to three lines to find a delimiter that works
        List<String> lines = new LinkedList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        int lineCount = 0;
        String line;
        // If there aren't three lines, or we reach the end of the lines, we've hit the end of the file
        while((line = reader.readLine()) != null && lineCount < 3) {
            lines.add(line);
            lineCount++;
        }

        Character delimChar;
        String ext = FileUtilities.getFileNameExtension(file);
        // The extension, compared ignoring case, decides the delimiter; the sampled lines are used
        // only for other extensions.
        if(ext.equalsIgnoreCase("csv")) {
            delimChar = ',';
        } else if(ext.equalsIgnoreCase("tsv")) {
            delimChar = DELIMITERS.get("Tab");
        } else {
            delimChar = findDelimiter(lines);
            if(delimChar == null) {
                throw new DocumentImportException("This document wasn't a valid csv file for any of the possible delimiters");
            }
        }

        List<String> fullFileLines = new ArrayList<String>();
        // A second reader rereads the file from the start so that every line is parsed with the
        // chosen delimiter.
        reader = new BufferedReader(new FileReader(file));
        while ((line = reader.readLine()) != null) {
            fullFileLines.add(line);
        }
        List<List<String>> rows;
        try {
            rows = parseRows(fullFileLines, delimChar);
        } catch (ParsingFailedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        // Trim the values just to be safe
        for (List<String> cols : rows) {
            for (int col = 0; col < cols.size(); col++) {
                // Cells are replaced in place, so the parsed row lists must support set.
                cols.set(col, p.a(cols.get(col)));
            }
        }
        return rows;
    }

    /**
     * Parses each non-blank line with a fresh CsvRowParser; the first parsed row fixes the column
     * count that every later row must match.
     */
    private static List<List<String>> parseRows(List<String> lines, char delimiter) throws ParsingFailedException {
        List<List<String>> rows = new ArrayList<List<String>>();
        Integer columNumber = null;
        // i counts only non-blank rows, from 1, so blank lines do not shift the reported row
        // number: a three-column header followed by a two-column row reports row 2, expected 3 but
        // was 2.
        int i = 1;
        for(String line : lines) {
            if (line.trim().length() == 0) {
                continue;
            }
            List<String> parsedRowValues = new CsvRowParser(delimiter).a(new m(line));
            if (columNumber == null) {
                columNumber = parsedRowValues.size();
            } else if (parsedRowValues.size() != columNumber) {
                // Every row must have the same number of columns as the first one
                throw new SemanticsException("Row number " + i +
                        " had the wrong number of columns. Expected " + columNumber + " but was " +
                        parsedRowValues.size(), 0);
            }
            rows.add(parsedRowValues);
            i++;
        }
        return rows;
    }

    /**
     * Will evaluate candidate delimiters from DELIMITERS
     * @param lines Up to the first n lines
     * @return A character in the delimiters or null if none of the delimiters worked to delimit all of the lines
     */
    static Character findDelimiter(List<String> lines) {
        // Returns the first candidate for which every line parses to the same column count. A line
        // holding no candidate still parses as a single column, and an empty list succeeds at once
        // with Comma.
        for (char delimChar : DELIMITERS.values()) {
            try {
                parseRows(lines, delimChar);
                return delimChar;
            } catch (ParsingFailedException ignored) {

            }

        }
        return null;
    }
}
