/*
 * Imports a FASTA file by reading the same file twice. An ImportAnalyzer pass gathers the record
 * count, lengths, gaps and alphabet, and a second pass builds either one sequence document per
 * record or one alignment padded to the longest record. The choice comes from the fixed document
 * type or, for AskUser, from the analyzer, which may prompt the user. Duplicate names go through a
 * DuplicateHandler: the fixed types rename them without asking, while AskUser leaves the treatment
 * null so the handler asks at the first repeated name. Autodetection accepts files only in the
 * importer that has no fixed alphabet.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin for importing various flavours of FASTA files.
 */
public class FastaImporter extends DocumentFileImporter {

    /**
     * Null means the alphabet is detected from the sequences.
     */
    private SequenceDocument.Alphabet alphabet;
    private String typeDescription;
    private String[] permissibleExtensions;
    private final ImportDocumentType documentType;
    /**
     * Null only for AskUser, which makes DuplicateHandler show a dialog the first time a name
     * repeats.
     */
    private final DuplicateHandler.DuplicateTreatment duplicateTreatment;

    /** What documents are we importing? */
    public enum ImportDocumentType {
        Alignment,
        Sequences,
        AskUser
    }

    /**
     * Create a FASTA importer for a common case
     * @param alphabet specify a fixed alphabet, or <code>null</code> to autodetect the alphabet
     * @param documentType What should be created: A sequence alignment, sequences or ask the user
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, ImportDocumentType documentType) {
        this.alphabet = alphabet;
        this.documentType = documentType;
        if(documentType != ImportDocumentType.AskUser) {
            //Duplicate names are renamed without asking the user
            duplicateTreatment = new DuplicateHandler.DuplicateTreatment(true, false);
        } else {
            duplicateTreatment = null;
        }
    }

    /**
     * Create a FASTA importer that asks the user how to import the file
     * @param alphabet specify a fixed alphabet, or <code>null</code> to autodetect the alphabet
     * @param typeDescription is used as the description in the import dialog if it is passed in.  E.g "mPFA" or "mPFA Comparison Alignment" or "aligned FASTA"
     * @param permissibleExtensions is used as the file extensions of the file types to filter for in the import dialog if it is passed in
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, String typeDescription, String[] permissibleExtensions) {
        // Chains to the AskUser form, so this importer both decides between alignment and
        // sequences from the file and asks about duplicates.
        this(alphabet, ImportDocumentType.AskUser);
        this.typeDescription = typeDescription;
        this.permissibleExtensions = permissibleExtensions;
    }

    @Override
    public String[] getPermissibleExtensions() {
        if(permissibleExtensions != null) {
            return permissibleExtensions;
        }
        return new String[]{".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    @Override
    public String getFileTypeDescription() {
        if(typeDescription != null) {
            return typeDescription;
        }
        // For example a nucleotide importer describes itself as "FASTA nucleotide", and one with
        // no alphabet as "FASTA Autodetect".
        return "FASTA " + describeAlphabet();
    }

    private String describeAlphabet() {
        if(alphabet == null) {
            return "Autodetect";
        }
        // Any non-null alphabet other than NUCLEOTIDE is described as amino acid.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "nucleotide" : "amino acid";
    }

    public String getUniqueId() {
        if(typeDescription != null) {
            // The id is built from the same inputs as the description, e.g. "fastaAutodetect", so
            // two importers with the same description get the same id.
            return "fasta" + typeDescription;
        }
        return "fasta" + describeAlphabet();
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String longPeek) {
        if(alphabet != null) {
            //Only the autodetecting importer accepts files during autodetection
            return AutoDetectStatus.REJECT_FILE;
        }
        return detectStatus(file, longPeek);
    }

    /**
     * Accepts text whose first non-comment line is a defline and whose next non-comment line is a
     * residue line valid as nucleotide or protein. Only those two lines are checked, so the peek
     * need not hold the whole file.
     */
    public AutoDetectStatus detectStatus(File file, String peek) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringReader(peek));
            String line = reader.readLine();
            while(line != null && line.startsWith(";")) { // Lines starting with ; are comments at the start of a fasta file
                line = reader.readLine();
            }

            // Empty text, or text made only of comment lines, is rejected.
            if(line == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            if(!line.startsWith(">")) {
                return AutoDetectStatus.REJECT_FILE; //The first line must be a defline
            }
            line = reader.readLine();
            while(line != null && line.startsWith(";")) { // Lines starting with ; are comments at the start of a fasta file
                line = reader.readLine();
            }
            // A defline with no following line in the peek is also rejected.
            if(line == null || (!isValidSequence(line, SequenceDocument.Alphabet.NUCLEOTIDE) && !isValidSequence(line, SequenceDocument.Alphabet.PROTEIN))) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }
        catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    private static boolean isValidSequence(String sequence, SequenceDocument.Alphabet ambiguousNucleotide) {
        // containsInvalidResidues returns null when it finds nothing invalid, and the line is
        // trimmed first so surrounding spaces cannot make it fail.
        return SequenceUtilities.containsInvalidResidues(sequence.trim(), ambiguousNucleotide, true, false) == null;
    }

    @Override
    public void importDocuments(final File file, final ImportCallback addDocumentCallback, ProgressListener progress)
            throws IOException, DocumentImportException {
        // Progress is split evenly between the analysis pass and the import pass.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 0.5, 0.5);
        composite.beginSubtask("Analyzing file contents");
        // Dialogs are later shown through SwingUtilities.invokeAndWait, which cannot be called
        // from the event dispatch thread.
        Utils.assertIsNotDispatchThread();
        File fileIn = file;
        // When a directory holds several .txt files, the order of the listing decides which one is
        // read.
        if (file.isDirectory()) { // If given a directory then it reads the first .txt file it can find in the directory
            for (File subFile : file.listFiles()) {
                if (subFile.getName().endsWith(".txt")) {
                    fileIn = subFile;
                    break;
                }
            }
        }
        File inFile = fileIn;
        FastaReader reader = new FastaReader();

        final ImportAnalyzer analyzer = new ImportAnalyzer(alphabet);
        // This first pass only analyzes the records; no documents are created yet.
        reader.readRecords(inFile, analyzer, composite);
        if(composite.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        boolean asAlignment = shouldImportAsAlignment(analyzer);
        if(asAlignment) {
            composite.beginSubtask("Importing alignment");
            importAlignment(inFile, addDocumentCallback, composite, analyzer);
        } else {
            composite.beginSubtask("Importing sequences");
            // The record count from the analysis pass sets the totals in the progress messages and
            // in the memory check.
            importSequences(inFile, addDocumentCallback, composite, analyzer.getSequenceCount());
        }
    }

    private boolean shouldImportAsAlignment(ImportAnalyzer analyzer) {
        // Fixed types never prompt; only AskUser defers to the analyzer's rules.
        if(documentType != ImportDocumentType.AskUser) {
            return documentType == ImportDocumentType.Alignment;
        }
        return analyzer.shouldPromptAlignment();
    }

    private void importSequences(File file, final ImportCallback addDocumentCallback, final ProgressListener progress, final int sequenceCount) throws IOException, DocumentImportException {
        // A new handler per import, so name counts never carry over between files.
        final SequenceDuplicateHandler duplicateHandler = new SequenceDuplicateHandler(alphabet, file.getName(), duplicateTreatment);
        final Date date = sequenceCount > 1000 ? null : new Date(file.lastModified()); //No date is set when there are more than 1000 sequences
        final AtomicInteger count = new AtomicInteger(0);
        final SequenceDocumentHandler documentHandler = new SequenceDocumentHandler(duplicateHandler, alphabet, date) {
            @Override
            protected void handleDocument(SequenceDocument doc) throws DocumentImportException {
                final int countValue = count.incrementAndGet();
                //Limit how often the progress message is updated
                if(countValue < 1000 || (countValue < 10000 && countValue % 100 == 0) || countValue % 1000 == 0) {
                    progress.setMessage(String.format("Importing sequence %,d of %,d", countValue, sequenceCount));
                }
                addDocumentCallback.addDocument(doc);
                // The exception propagates out of handleRecord and ends the FastaReader pass.
                if(getDocumentCount() < sequenceCount && SystemUtilities.isAvailableMemoryLessThan(40)) { //Not checked after the last sequence
                    throw new DocumentImportException("Not enough memory to import all sequences");
                }
            }


        };
        // Second full read of the file. Each record goes through resolveName, then document
        // creation, then handleDocument above.
        new FastaReader().readRecords(file, documentHandler, progress);
    }

    private void importAlignment(File file, ImportCallback addDocumentCallback, ProgressListener progress, final ImportAnalyzer analyzer) throws IOException, DocumentImportException {
        // Unlike plain sequences, the alignment always gets the file's modification date, however
        // many records it has.
        final Date date = new Date(file.lastModified());
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        final List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
        // Uses the analyzer's alphabet, fixed or detected over all records, so every row gets one
        // alphabet rather than each row detecting its own.
        Alphabet alphabet = analyzer.getAlphabet();
        final AlignmentDuplicateHandler duplicateHandler = new AlignmentDuplicateHandler(alphabet, file.getName(), duplicateTreatment);
        SequenceDocumentHandler documentHandler = new SequenceDocumentHandler(duplicateHandler, alphabet, date) {
            @Override
            protected void handleDocument(SequenceDocument seq) throws DocumentImportException {
                // Each row is padded with trailing gaps to the longest record seen in the analysis
                // pass. With a maximum of 10, a 7-residue row gains "---", while the sequence
                // document keeps the unpadded residues.
                CharSequence charSeq = padSequence(seq.getCharSequence(), analyzer.getMaxLength());
                alignedSequences.add(charSeq);
                documents.add(seq);
                if(getDocumentCount() < analyzer.getSequenceCount() && SystemUtilities.isAvailableMemoryLessThan(40)) { //Not checked after the last sequence
                    throw new DocumentImportException("Not enough memory to import all sequences in the alignment");
                }
            }
        };
        // Two equal subtasks: reading the records, then building the alignment document.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
        new FastaReader().readRecords(file, documentHandler, composite);
        composite.beginNextSubtask();
        CharSequence[] sequenceArray = alignedSequences.toArray(new CharSequence[alignedSequences.size()]);
        String name = FileUtilities.getFileNameWithoutExtension(file);
        // Checked after reading, so a file whose deflines have no residue lines fails here.
        if(sequenceArray.length == 0) {
            throw new DocumentImportException("The file has no sequences in it");
        }
        // documents and sequenceArray are filled in the same handler call, so index i in each
        // refers to the same record.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[documents.size()]), sequenceArray, null, null, name, composite);
        if(progress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        addDocumentCallback.addDocument(createAnnotatedDocument(alignmentDocument));
    }

    /**
     * Protected, so subclasses can change how the alignment is wrapped before it is added.
     */
    protected AnnotatedPluginDocument createAnnotatedDocument(DefaultAlignmentDocument alignmentDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
    }

    private static CharSequence padSequence(CharSequence sequence, int targetLength) {
        // A shortfall of zero or less returns the input unchanged, so rows already at the maximum
        // length are not copied.
        int numDeficientChars = targetLength - sequence.length();
        if(numDeficientChars > 0) {
            StringBuilder builder = new StringBuilder(sequence);
                    builder.append(CharSequenceUtilities.repeatedCharSequence("-", numDeficientChars));
                    return builder;
        }
        return sequence;
    }

    /**
     * Used by the analyzer, the duplicate prompt and document creation, so all of them classify a
     * sequence by the same guess.
     */
    static Alphabet detectAlphabet(CharSequence sequence) {
        return SequenceUtilities.getAlphabet(Utilities.guessSequenceType(sequence));
    }

}
