/*
 * Imports sequences from comma- or tab-separated text. detectDelimiter finds which delimiters
 * parse the first lines, and readRows splits the whole file into rows of equal width.
 * confirmOptions then shows the ImportOptions built from those rows, and importRows turns each row
 * into a sequence document. Rows become RowOfData views that read their cells through the options,
 * so the options must be confirmed before importRows runs. Both dialogs run on the UI thread
 * through ThreadUtilities.invokeNowOrWait, and cancelling either one ends the import with
 * DocumentImportException.Canceled.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.m;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SpreadsheetSequenceImporter extends DocumentFileImporter {

    /**
     * The two supported separators. Their name and description label the choices in the format
     * dialog, and declaration order sets the order in which delimitersFitting tries them, so Comma
     * comes before Tab among candidates.
     */
    enum Delimiter {
        Comma(',', "Csv", "(Comma-separated values)"), Tab('\t', "Tsv", "(Tab-separated values)");
        public final char character;
        public final String  name;
        public final String description;
        Delimiter(char character, String name, String description) {
            this.character = character;
            this.name = name;
            this.description = description;
        }
    }

    public String[] getPermissibleExtensions() {
        return new String[] { ".csv", ".tsv"};
    }

    public String getFileTypeDescription() {
        return "Comma-separated (csv) and tab-separated (tsv) values";
    }

    /**
     * Splits the sample text into lines, keeping any read before a reader failure, and checks all
     * but the last against each delimiter; with five lines only four are checked, and with none
     * Math.max keeps the sublist at zero length rather than ending at -1.
     */
    public AutoDetectStatus tentativeAutoDetect(java.io.File file, String firstLinesOfFile) {
        List<String> lines = new LinkedList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new l(firstLinesOfFile));
            String line;
            while((line = reader.readLine()) != null){
                lines.add(line);
            }
        } catch (IOException e) {
            //Keep whatever lines were read
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        //Drop the last line in case it isn't complete and might cause a false positive as a result of that
        List<Delimiter> delimiters =  delimitersFitting(lines.subList(0, Math.max(0, lines.size() - 1)));
        if(delimiters == null){
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }

    /**
     * Reads every row, lets the user confirm the options built from them, converts rows to
     * documents, then hands each document to the callback in order.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        progress.setMessage("Reading in rows");
        // A true result here is treated as a cancel, so the import stops before the file is read.
        if(progress.setIndeterminateProgress()){
            throw new DocumentImportException.Canceled();
        }
        List<List<String>> data;
        try{
            data = readRows(file);
        } catch (OutOfMemoryError e){
            throw new DocumentImportException("There was not enough memory free to import the file " + file.getName() + ". " +  r.a, e);
        }
        // Ninety percent of the progress goes to building documents and ten percent to adding
        // them; the second stage starts at beginNextSubtask below.
        CompositeProgressListener p = new CompositeProgressListener(progress, 0.9, 0.1);

        p.setMessage("Importing data");
        ImportOptions options = new ImportOptions(data, file.getName());
        // Blocks until the options dialog closes, because toRowsOfData and RowOfData read the
        // choices it stores.
        confirmOptions(options);

        List<AnnotatedPluginDocument> documents;
        try {
            documents = importRows(options, data, p);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new DocumentImportException.Canceled();
        }catch(DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        p.beginNextSubtask("Adding documents to database");
        // One subtask per document, so with 200 documents each addDocument call advances this
        // stage by one two-hundredth.
        CompositeProgressListener progressListener = new CompositeProgressListener(p, documents.size());
        for(AnnotatedPluginDocument document : documents) {
            progressListener.beginSubtask();
            callback.addDocument(document);
        }

        progress.setProgress(1.0);
    }

    public double getFractionOfTimeToSaveResults() {
        return 0.05;
    }

    /**
     * The dialog must run on the UI thread, so its result comes back through an AtomicBoolean that
     * is read after invokeNowOrWait returns; a false result from showOptionsDialog means the user
     * cancelled.
     */
    void confirmOptions(final ImportOptions options) throws DocumentImportException.Canceled {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                cancelled.set(!Dialogs.showOptionsDialog(options, "Import Sequences", true));
            }
        });
        if(cancelled.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Reads the file twice: first up to three lines to choose the delimiter, then every line for
     * parseRows to split into rows.
     */
    private static List<List<String>> readRows(File file) throws IOException, DocumentImportException {

        List<String> firstFewLines = new LinkedList<String>();
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new FileReader(file));
            String line;
            int lineIndex = 0;
            // readLine runs before the count check, so a fourth line may be read but is never
            // kept.
            while((line = reader.readLine()) != null && lineIndex < 3) {
                firstFewLines.add(line);
                lineIndex++;
            }
        }finally {
            GeneralUtilities.attemptClose(reader);
        }

        Character delimiter = detectDelimiter(firstFewLines, FileUtilities.getFileNameExtension(file));

        List<String> lines = new ArrayList<String>();
        reader = null;
        try{
            reader = new BufferedReader(new FileReader(file));
            String line;
            while((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }finally {
            GeneralUtilities.attemptClose(reader);
        }

        List<List<String>> rows;
        try {
            rows = parseRows(lines, delimiter);
        } catch (ParsingFailedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        //Trim spaces from fields
        for (List<String> row : rows) {
            for (int columnIndex = 0; columnIndex < row.size(); columnIndex++) {
                CharSequence value = row.get(columnIndex);
                String processed = ae.a(value);
                // Each cell is replaced in place, so the row lists that parseRows returns must
                // support set.
                row.set(columnIndex, processed);
            }
        }

        return rows;
    }

    /**
     * A delimiter suggested by the extension or the first line is only a preference among several
     * that fit. For example, when every sample line is a single word, both Comma and Tab fit; a
     * .csv file then prefers Comma, while a .txt file prefers whichever delimiter its first line
     * contains, or none.
     */
    private static Character detectDelimiter(List<String> firstFewLines, String extension) throws DocumentImportException {
        List<Delimiter> candidates = SpreadsheetSequenceImporter.delimitersFitting(firstFewLines);
        Delimiter delimiter;
        if(candidates.size() == 0) {
            throw new DocumentImportException("This document wasn't a valid csv file for any of the possible delimiters");
        } else if(candidates.size() == 1) {
            delimiter = candidates.get(0);
        } else {
            Delimiter preference = null;
            if(extension.equalsIgnoreCase("csv")) {
                preference = Delimiter.Comma;
            } else if(extension.equalsIgnoreCase("tsv")) {
                preference = Delimiter.Tab;
            } else if(firstFewLines.size() > 0){
                String firstLine = firstFewLines.get(0);
                for(Delimiter d : candidates) {
                    // Candidates are checked in enum order, so a first line holding both a comma
                    // and a tab prefers Comma.
                    if(firstLine.contains(d.character + "")) {
                        preference = d;
                        break;
                    }
                }
            }

            delimiter = resolveDelimiter(candidates, preference);
        }
        return delimiter.character;
    }

    /**
     * Offers two or more fitting delimiters as radio choices with the preference preselected,
     * falling back to the first candidate when there is no usable preference.
     */
    private static Delimiter resolveDelimiter(List<Delimiter> candidates, Delimiter preference) throws DocumentImportException.Canceled {
        if (candidates.size() < 2) {
            throw new IllegalArgumentException("Expected two or more delimiters, you gave " + candidates.size());
        }
        // The transformed list keeps candidate order, so each option's index matches its
        // delimiter's index in candidates.
        final List<Options.OptionValue> optionValues = Lists.transform(candidates, new Function<Delimiter, Options.OptionValue>() {
            public Options.OptionValue apply(Delimiter d) {
                return new Options.OptionValue(d.name + "Value", d.name + " " + d.description, d.description);
            }
        });

        final int defaultIndex;
        if (preference != null && candidates.contains(preference)) {
            // With candidates Comma and Tab and preference Tab, defaultIndex is 1.
            defaultIndex = candidates.indexOf(preference);
        } else {
            defaultIndex = 0;
        }

        final Delimiter delimiter;
        // During tests, or when a.c() holds, no dialog is shown and the default choice is taken.
        if (TestGeneious.isRunningTest() ||
                com.nordedex.geneious.common.privateapi.a.c()) {
            delimiter = candidates.get(defaultIndex);
        } else {
            // The radio option is created inside the anonymous Options initializer, so an
            // AtomicReference carries it out to be read after the dialog closes.
            final AtomicReference<Options.RadioOption> radio = new AtomicReference<Options.RadioOption>();

            final Options o = new Options() {
                {
                    addLabel("<html><b>Choose the format for this data:</b></html>");
                    radio.set(addRadioOption("delimiterOption", "", optionValues, optionValues.get(defaultIndex), Alignment.VERTICAL_ALIGN));
                }
            };

            // A null result signals that the dialog was cancelled.
            Options.OptionValue value = ThreadUtilities.invokeNowOrWait(new Callable<Options.OptionValue>() {
                @Override
                public Options.OptionValue call() throws Exception {
                    return showFormatDialog();
                }

                private Options.OptionValue showFormatDialog() throws Exception {
                    boolean cancelled = !Dialogs.showOptionsDialog(o, "Specify type of format", false);
                    if (cancelled) {
                        return null;
                    }

                    return (Options.OptionValue) radio.get().getValue();
                }
            });

            if (value == null) {
                throw new DocumentImportException.Canceled();
            }
            // The selected value is mapped back to its delimiter by its position in optionValues.
            delimiter = candidates.get(optionValues.indexOf(value));
        }
        return delimiter;
    }

    /**
     * Skips blank and whitespace-only lines, splits every other line with a new parser c over
     * lexer m, and requires each row to have as many columns as the first non-blank one.
     */
    private static List<List<String>> parseRows(List<String> lines, char delimiter) throws ParsingFailedException {
        List<List<String>> rows = new ArrayList<List<String>>();
        Integer numberOfColumns = null;
        int lineIndex = 1;
        for(String line : lines) {
            if(line.trim().length() == 0) {
                continue;
            }
            c parser = new c(delimiter);
            m lexer = new m(line);
            List<String> row = parser.a(lexer);
            if(numberOfColumns == null) {
                numberOfColumns = row.size();
            } else if(row.size() != numberOfColumns) {
                throw new SemanticsException("Row number " + lineIndex + " had the wrong number of columns. Expected " + numberOfColumns + " but was " + row.size(), 0);
            }
            rows.add(row);
            lineIndex++;
        }
        return rows;
    }

    /**
     * @param firstFewLines the first lines of the file
     * @return a list of the delimiters that are possible given these lines
     */
    static List<Delimiter> delimitersFitting(List<String> firstFewLines) {
        // A delimiter fits when parseRows over the given lines throws no ParsingFailedException;
        // an empty list of lines therefore fits every delimiter.
        List<Delimiter> delimiters = new ArrayList<Delimiter>();
        for(Delimiter delimiter : Delimiter.values()) {
            try{
                parseRows(firstFewLines, delimiter.character);
                delimiters.add(delimiter);
            } catch (ParsingFailedException e) {
                //This delimiter doesn't fit these lines
            }
        }
        return delimiters;
    }

    /**
     * Chooses a document creator by seqType. options.h_2 or options.i go to w, with isProteins
     * true only for h_2, and always give separate documents. Any other type goes to s, with
     * isNucleotides true only for options.f, and options.c() chooses between one sequence list for
     * all rows and one document per row.
     */
    public List<AnnotatedPluginDocument> importRows(ImportOptions options, List<List<String>> rows, ProgressListener progress) throws DocumentOperationException {
        List<RowOfData> convertedRows = toRowsOfData(rows, options);

        List<AnnotatedPluginDocument> documents;
        Options.OptionValue seqType = options.a_2();
        if(seqType == options.h_2 || seqType == options.i){
            boolean isProteins = seqType == options.h_2;
            boolean ungapped = options.b_2();
            Options qualOpts = options.a_5();
            documents = createAnnotatedDocuments(convertedRows, new w(isProteins, ungapped, qualOpts), progress);

        } else{
            boolean isNucleotides = seqType == options.f;
            s documentCreator = new s(isNucleotides);
            if(options.c()) {
                documents = Collections.<AnnotatedPluginDocument>singletonList(DocumentUtilities.createAnnotatedPluginDocument(createSequenceListDocument(convertedRows, documentCreator, isNucleotides, progress)));
            } else {

                documents = createAnnotatedDocuments(convertedRows, documentCreator, progress);
            }
        }
        return documents;
    }

    /**
     * Returns a lazy view rather than a copy: each get builds a new RowOfData, and skipping the
     * header shifts indexes by one, so five rows with a header give size 4, and get(0) reads
     * rows.get(1).
     */
    private static List<RowOfData> toRowsOfData(final List<List<String>> rows, final ImportOptions options) {
        final boolean skipHeader = options.a_3();
        return new AbstractList<RowOfData>() {
            public RowOfData rowAt(int index){
                List<String> row = skipHeader ? rows.get(index + 1) : rows.get(index);
                return new RowOfData(row, options);
            }

            public int size() {
                int size = rows.size();
                if(skipHeader) {
                    size--;
                }
                return size;
            }

            public RowOfData get(int index) {
                return rowAt(index);
            }
        };
    }


    /**
     * Rows for which the creator returns null are skipped, documentCreator.a() runs once after the
     * loop, and an empty result throws instead of producing an empty list.
     */
    public static <T extends DefaultSequenceDocument> DefaultSequenceListDocument createSequenceListDocument(List<RowOfData> rows, x<T> documentCreator, boolean isNucleotides, ProgressListener progress) throws DocumentOperationException {
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(
                false,
                isNucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                false
        );
        CompositeProgressListener importProgress = new CompositeProgressListener(progress, rows.size());
        for(RowOfData row : rows){
            T document = documentCreator.a(row);
            if(document != null){
                builder.addSequence(document, ProgressListener.EMPTY);
            }
            importProgress.beginSubtask();
        }
        documentCreator.a();
        importProgress.setComplete();
        if(builder.getNumberOfSequences() == 0){
            throw new DocumentOperationException("No sequences were imported");
        }
        return builder.toSequenceListDocument(ProgressListener.EMPTY);
    }

    /**
     * Builds an annotated document for each row whose creator returns one and copies that row's
     * notes from v onto it; unlike the list path, an empty result is returned without error.
     */
    public static <T extends DefaultSequenceDocument> List<AnnotatedPluginDocument> createAnnotatedDocuments(List<RowOfData> rows, x<T> documentCreator, ProgressListener progress) throws DocumentOperationException{
        CompositeProgressListener importProgress = new CompositeProgressListener(progress, rows.size());
        v noteCreator = new v();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for(RowOfData row : rows){
            T document = documentCreator.a(row);
            if(document != null) {
                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                // A null result means the document gets no notes and saveNotes is not called.
                List<DocumentNote> notes = (List<DocumentNote>) noteCreator.a(row);
                if(notes != null){
                    AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
                    for(DocumentNote note : notes){
                        documentNotes.setNote(note);
                    }
                    // All notes are set first and then saved in a single call per document.
                    documentNotes.saveNotes();
                }
                documents.add(annotatedDocument);
            }
            importProgress.beginSubtask();
        }
        documentCreator.a();
        noteCreator.a();
        return documents;
    }
}
