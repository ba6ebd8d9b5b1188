/*
 * Detects and reads single-sequence DNA Strider files. tentativeAutoDetect rejects text that does
 * not start with ';', accepts it when the format name appears or any line matches SEQUENCE_LINE,
 * and otherwise answers maybe. importDocuments reads up to the end of the file or a "//" line,
 * taking the kind and name from matching comment lines and collecting all other lines, stripped of
 * whitespace, as residues. It then hands one sequence document, dated with the file's modification
 * time, to the callback.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Reads DNA Strider text files: comment lines starting with ';', one of which names the sequence
 * ("; DNA sequence  name, 120 bases, 1A2B checksum."), then the residues up to a "//" line.
 * A file without such a line gives a sequence named after the file, its type guessed.
 */
class DNAStriderDocumentImporter extends DocumentFileImporter {

    /** The comment line giving the kind and the name of the sequence. */
    private static final Pattern SEQUENCE_LINE = Pattern.compile(";\\s*(DNA|RNA|Protein)\\s+sequence\\s+([^,]+),.*", Pattern.CASE_INSENSITIVE);

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".str", ".strider" };
    }

    @Override
    public String getFileTypeDescription() {
        return DNAStriderImporterPlugin.formatName;
    }

    @Override
    public String getUniqueId() {
        return "dnastrider";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Trimming means leading blank lines or spaces do not hide the opening ';'.
        String start = fileContentsStart.trim();
        if (!start.startsWith(";")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        boolean strider = start.contains(DNAStriderImporterPlugin.formatName);
        for (String line : start.split("\r?\n")) {
            // One matching line anywhere in the sample is enough to accept the file.
            strider |= SEQUENCE_LINE.matcher(line.trim()).matches();
        }
        return strider ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.MAYBE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        String name = file.getName();
        // The extension is dropped only when the dot is not the first character: "seq.str" becomes
        // "seq", but ".str" stays as it is.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        // Stays null when no sequence line is found; it is then passed to createSequenceDocument
        // as null.
        SequenceType type = null;
        StringBuilder residues = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            // The "//" line and everything after it are never read.
            while ((line = reader.readLine()) != null && !line.trim().startsWith("//")) {
                if (progress.isCanceled()) {
                    // A cancelled import adds no document; the finally block still closes the
                    // reader.
                    return;
                }
                String trimmed = line.trim();
                if (trimmed.startsWith(";")) {
                    Matcher matcher = SEQUENCE_LINE.matcher(trimmed);
                    if (matcher.matches()) {
                        // A later matching line overrides an earlier one; Protein gives
                        // AMINO_ACID, and DNA or RNA gives NUCLEOTIDE.
                        type = "Protein".equalsIgnoreCase(matcher.group(1)) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                        // Group 2 is the text before the first comma, so "; DNA sequence  pUC19,
                        // 2686 bases" gives pUC19.
                        name = matcher.group(2).trim();
                    }
                } else {
                    residues.append(trimmed.replaceAll("\\s", ""));
                }
            }
        } finally {
            reader.close();
        }
        // A file holding only comment lines is rejected.
        if (residues.length() == 0) {
            throw new DocumentImportException("No sequence in file");
        }
        try {
            callback.addDocument(Utilities.createSequenceDocument(type, name, "", new Date(file.lastModified()), null, residues.toString()));
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }
}
