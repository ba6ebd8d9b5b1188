/*
 * Reads PIR/NBRF text files into sequence documents for the host application. Detection and import
 * check the same header shape: a '>', a two-character type code, then ';'. The type code is looked
 * up in the two code tables to choose amino acid or nucleotide. Import reads the file record by
 * record and keeps each sequence in two forms, gapped and as an ungapped document. Once the whole
 * file is read, records of equal gapped length are returned as one alignment; otherwise they are
 * returned as separate sequences.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class PirImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".pir" };
    }

    @Override
    public String getFileTypeDescription() {
        return "PIR/NBRF";
    }

    @Override
    public String getUniqueId() {
        return "pir";
    }

    /**
     * A code in either table accepts the file at detection and sets the sequence type at import;
     * any other code rejects the file or fails the import.
     */
    @SuppressWarnings({"SpellCheckingInspection"})
    private final static String[] PROTEIN_TYPE_CODES = new String[] { "P1", "F1" };

    /*It only seems useful to include the ones that we might be able to handle
      (DNA (ss, ds, mixed)
      RNA (ss, ds, mixed) */
    @SuppressWarnings({"SpellCheckingInspection"})
    private final static String[] NUCLEOTIDE_TYPE_CODES = new String[] { "DL", "DC", "RL", "RC", "N3", "N1" };

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String leastFiveBlocksOfData) {
        // The '>' test runs first, and the length test runs before charAt(3), so short input is
        // rejected without an index error; for example ">F1;seqA" passes with type code "F1".
        if(!leastFiveBlocksOfData.startsWith(">") || leastFiveBlocksOfData.length() < 4 || leastFiveBlocksOfData.charAt(3) != ';') {
            return AutoDetectStatus.REJECT_FILE;
        }
        String typeCode = leastFiveBlocksOfData.substring(1, 3);
        return Arrays.asList(PROTEIN_TYPE_CODES).contains(typeCode) ||
                Arrays.asList(NUCLEOTIDE_TYPE_CODES).contains(typeCode) ?
                AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Declared outside the try so the finally block can close the file even when parsing
        // throws.
        FileReader frd = null;
        try {
            frd = new FileReader(file);
            LineNumberReader reader = new LineNumberReader(frd);

            // An empty file fails here instead of producing no documents.
            if (!reader.ready()) {
                reader.close();
                throw new DocumentImportException("File contains no data");
            }

            List<String> alignedSequences = new ArrayList<String>();
            List<DefaultSequenceDocument> documents = new ArrayList<DefaultSequenceDocument>();
            while (reader.ready()) {
                // read in until we find a line that contains text
                String code = reader.readLine();
                // Blank lines between records are skipped.
                while (code.equals("") && reader.ready()) {
                    code = reader.readLine();
                }

                // if there is no more to read it could just be a trailing new line, so just ignore
                if (!reader.ready())
                    break;

                // Import needs at least five characters, one more than detection, so the name
                // after ';' is never empty: ">P1;X" gives the name "X".
                if (!(code.startsWith(">") && code.length() >= 5 && code.charAt(3) == ';'))
                    throw new DocumentImportException("Invalid file format");

                SequenceType type;
                String sequenceTypeCode = code.substring(1, 3);
                if (Arrays.asList(PROTEIN_TYPE_CODES).contains(sequenceTypeCode))
                    type = SequenceType.AMINO_ACID;
                else if (Arrays.asList(NUCLEOTIDE_TYPE_CODES).contains(sequenceTypeCode))
                    type = SequenceType.NUCLEOTIDE;
                else {
                    throw new DocumentImportException("Invalid file format");
                }

                String name = code.substring(4);
                String description;
                StringBuilder sequenceBuilder = new StringBuilder();

                if (!reader.ready())
                    throw new DocumentImportException("No sequenceBuilder in file");
                // The line straight after the header is always taken as the description, even when
                // it is blank.
                description = reader.readLine();

                String line = reader.readLine();
                // A first sequence line of exactly "//" is dropped instead of being added to the
                // residues.
                if(!"//".equals(line)) {
                    sequenceBuilder.append(line);
                }
                // Lines are joined until the text ends with '*', which may already be on the first
                // line; a record without '*' reads to the end of the file and then fails below.
                while (reader.ready() && !sequenceBuilder.toString().endsWith("*")) {
                    sequenceBuilder.append(reader.readLine());
                }

                if (sequenceBuilder.length() == 0)
                    throw new DocumentImportException("No sequenceBuilder in file");

                if (!sequenceBuilder.toString().endsWith("*"))
                    throw new DocumentImportException("Sequence never terminated");

                // Drops the '*' terminator.
                sequenceBuilder.setLength(sequenceBuilder.length() - 1);

                try {
                    // Spaces are removed and '.' gaps become '-'. For example, lines "AC DE." and
                    // "FG*" give "AC DE.FG", which becomes the aligned form "ACDE-FG"; the
                    // document gets "ACDEFG".
                    String aligned = sequenceBuilder.toString().replace(" ", "").replace(".", "-");
                    alignedSequences.add(aligned);
                    String seqToCreate = aligned.replace("-", ""); // create it without the gaps
                    DefaultSequenceDocument document = Utilities.createSequenceDocument(type, name, description, new Date(), null, seqToCreate);
                    documents.add(document);
                } catch (IllegalArgumentException ex) {
                    // Turns a sequence the utility rejects into an import error for the whole
                    // file.
                    throw new DocumentImportException("Could not create sequence: " + ex.getMessage(), ex);
                }
            }

            // check if we can make an alignment.
            if (documents.size() > 1) {
                // check that alignedSequences is full of sequences of the same length
                int lastLength = alignedSequences.get(0).length();
                // Gapped lengths are compared with the first record's. Lengths 7 and 7 give one
                // alignment named after the file, while 7 and 6 give two plain sequences. Records
                // of equal length form an alignment even if they had no gaps.
                boolean ok = true;
                for (int i = 1; i < documents.size(); i++) {
                    if (alignedSequences.get(i).length() != lastLength) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {// all sequences are of the same length
                    try {
                        PluginDocument seqs = Utilities.createAlignmentDocument(documents, alignedSequences, file.getName());
                        callback.addDocument(seqs);
                    } catch (IllegalArgumentException e) {
                        throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
                    } catch (IllegalStateException e) {
                        throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
                    }
                } else {
                    for (DefaultSequenceDocument document : documents) {
                        callback.addDocument(document);
                    }
                }
            } else if (documents.size() == 1) { // single sequence
                // A single record is never wrapped in an alignment.
                callback.addDocument(documents.get(0));
            }
        } finally {
            // frd stays null if the FileReader constructor throws, so there is nothing to close.
            if(frd != null) {
                frd.close();
            }
        }
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
