/*
 * Reads Clustal alignment text whose first line, once trimmed, starts with CLUSTAL, followed by
 * blocks of "name residues [count]" rows. Each name's residues are appended block by block in row
 * order, and blank lines or lines of only '*', ':', '.' and whitespace separate blocks.
 * parseBlocks is shared by two callers: parseSequencesFromString turns its rows into jebl
 * sequences with no file name, date or duplicate-name action, while the file path needs at least
 * two rows, wraps them in a single alignment document and passes it to the import callback.
 */
package com.nordedex.importers;

import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateNameAction;
import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateNameTracker;
import com.nordedex.fileimportexport.sequenceduplicatetracking.SequenceDocumentFactory;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.Sequence;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ClustalDocumentImporter extends DocumentFileImporter {

    /**
     * @param clustalText the text to parse sequences
     * @return The sequences in the clustal format text file
     */
    public static List<Sequence> parseSequencesFromString(String clustalText) throws DocumentImportException{
        // Empty text is rejected here; with no lines at all, parseBlocks would otherwise fail with
        // its own missing-header message.
        if(clustalText.length() == 0) {
            throw new DocumentImportException("File was empty");
        }
        SequenceDocument[] sequences = parseBlocks(new StringReader(clustalText), null, ProgressListener.EMPTY, null, null);
        List<Sequence> jeblSequences = new ArrayList<Sequence>();
        for(SequenceDocument sequence : sequences) {
            jeblSequences.add(SequenceUtilities.asJeblSequence(sequence));
        }
        return jeblSequences;
    }


    /**
     * Without the MULTILINE flag, ^ anchors only at the start of the whole input, so the header
     * must open the text it is matched against.
     */
    private static final Pattern clustalHeaderPattern = Pattern.compile("^CLUSTAL");

    private static SequenceDocument[] parseBlocks(Reader reader, String filename, ProgressListener progressListener, DuplicateNameAction duplicateNameAction, Date dateModified) throws DocumentImportException {
        LineNumberReader bufferedReader = new LineNumberReader(reader);
        // Progress is split into two subtasks weighted 0.9 and 0.1, one for reading lines and one
        // for building documents, switched at beginNextSubtask below.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.9, 0.1);
        // These two lists run in parallel: index i holds the name and accumulated residues of the
        // i-th row of the first block.
        List<String> names = new ArrayList<String>();
        List<StringBuilder> builderArray = new ArrayList<StringBuilder>();

        DuplicateNameTracker nameTracker = new DuplicateNameTracker(null, filename, duplicateNameAction, dateModified);

        String line;
        try {
            line = bufferedReader.readLine();
            if(line == null) {
                throw new DocumentImportException("Empty Clustal file");
            }
            if(clustalHeaderPattern.matcher(line.trim()).find()) {
                //looks like a clustal format document
            } else {
                throw new DocumentImportException("Unrecognized Clustal file header");
            }
            int block = 0;
            int line_num = 0;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                // A separator advances the block counter only once rows exist, so separators
                // between the header and the first block keep block at 0. Resetting line_num makes
                // the next block's rows line up from index 0.
                if (line.length() == 0 || line.matches("^\\s+$") || line.matches("[*:.\\s]+")) {
                    //blank or annotation line
                    if (builderArray.size() > 0) {
                        // It's the end of a block if we have something to add the following lines to
                        block += 1;
                    }
                    line_num = 0;
                    continue;
                }

                // Names cannot contain whitespace. For example, "seq1 AC-GT 4" gives three tokens
                // with a numeric third and is accepted, but "seq 1 ACGT" gives three tokens whose
                // third is not digits and is rejected.
                String[] strs = line.split("\\s+");
                if (!(strs.length == 2 || (strs.length == 3 && strs[2].matches("\\d+")))) {
                    throw new DocumentImportException("Unable to parse line " + bufferedReader.getLineNumber() + ", expecting 'name sequence-chars [seqno]'");
                }
                String name = strs[0];
                // Dots in the residue column become '-' gap characters, so "AC..GT" is stored as
                // "AC--GT".
                String extension = strs[1].replace('.','-');
                // The first block fixes the names and their order. Every later row must match the
                // name at the same position, and a row beyond the first block's count is rejected.
                if (block == 0) {
                    names.add(name);
                    builderArray.add(new StringBuilder(extension));
                } else {
                    if (line_num >= names.size()) {
                        throw new DocumentImportException("Names should be the same in each block; block "+(block+1)+" contains sequence "+name+" but in previous blocks this sequenced did not appear ");
                    } else if (!names.get(line_num).equals(name)) {
                        throw new DocumentImportException("Names should be the same in each block; in block "+(block+1)+" sequence "+line_num+" was called "+name+" but in previous block this sequence was called "+names.get(line_num));
                    }
                    builderArray.get(line_num).append(extension);
                }
                line_num += 1;
            }
        } catch (IOException e) {
            throw new DocumentImportException("IOException reading a String", e);
        } finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
        // Documents are built in first-block order, so document i receives names.get(i) and the
        // residues joined from every block, with each created through the duplicate-name tracker.
        progress.beginNextSubtask();
        List<SequenceDocument> sequences = new NullIgnoringList<SequenceDocument>();
        for (int i = 0; i < names.size(); i++) {
            CharSequence residues = builderArray.get(i);
            sequences.add(nameTracker.createDocument(SequenceDocumentFactory.create(names.get(i), residues)));
        }
        return sequences.toArray(new SequenceDocument[sequences.size()]);
    }

    /**
     * @throws IOException if there is an error reading from the file.
     * @throws DocumentImportException if the file cannot be understood.
     */
    private static PluginDocument[] createAlignmentDocuments(String filename, final ProgressListener progress, File file, DuplicateNameAction duplicateNameAction) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            SequenceDocument[] sequences = parseBlocks(reader, file.getName(),progress, duplicateNameAction, new Date(file.lastModified()));
            // A file with a single row, or with only a header, fails here and the message reports
            // the actual count.
            if(sequences.length < 2) {
                throw new DocumentImportException("The alignment in this file contains " + sequences.length + " sequences. Alignments must contain at least 2 sequences");
            }
            DefaultAlignmentDocument alignment;
            try {
                // An IllegalArgumentException from the alignment constructor is rewrapped so
                // callers only have to handle DocumentImportException.
                alignment = new DefaultAlignmentDocument(sequences, null, null, filename);
            } catch(IllegalArgumentException e) {
                throw new DocumentImportException("Could not create alignment Document: " + e.getMessage(), e);
            }
            return new PluginDocument[] {alignment};
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    @Override
    public final String getFileTypeDescription() {
        return "Clustal alignment";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".aln"};
    }

    /**
     * The match runs on the raw start text without trimming, so leading whitespace before CLUSTAL
     * rejects the file here even though parseBlocks would accept it.
     */
    public final AutoDetectStatus tentativeAutoDetect(File file, String start) {
        // test the beginnings of the file for the proper header line
        Matcher m = clustalHeaderPattern.matcher(start);
        if (m.find()) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public final void importDocuments(File file, ImportCallback callback, ProgressListener progress)
            throws IOException, DocumentImportException {
        // A zero-length file is rejected before it is opened. Interactive import uses the AskUser
        // action when sequence names are duplicated.
        if(file.length() == 0) {
            throw new DocumentImportException("File was empty");
        }
        importToCallback(file, callback, progress,DuplicateNameAction.AskUser);
    }

    public final void importToCallback(File file, ImportCallback callback, ProgressListener progress,
                                       DuplicateNameAction duplicateNameAction) throws IOException,
            DocumentImportException {
        String filename = file.getName();
        for(PluginDocument doc : createAlignmentDocuments(filename, progress, file, duplicateNameAction)) {
            //add a modified date
            AnnotatedPluginDocument annotated = DocumentUtilities.createAnnotatedPluginDocument(doc);
            annotated.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(file.lastModified()));
            callback.addDocument(doc);
        }
        // Progress is set to complete only after every document has been passed to the callback.
        progress.setProgress(1);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
