package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Reads GCG Rich Sequence Format (RSF) files. After a "!!RICH_SEQUENCE" header that ends in a ".."
 * line, each entry stands between "{" and "}": lines of "key value" (name, descrip, type, offset...),
 * indented lines continuing the key before them, and last "sequence" followed by the residues. Gaps
 * are written '.', '~' or '-'; the offset is the number of alignment columns before the entry's
 * first residue. Several entries become one alignment, a single entry a sequence.
 */
class RsfDocumentImporter extends DocumentFileImporter {

    private static final String HEADER = "!!RICH_SEQUENCE";

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".rsf" };
    }

    @Override
    public String getFileTypeDescription() {
        return "RSF (GCG Rich Sequence Format)";
    }

    @Override
    public String getUniqueId() {
        return "rsf";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        return fileContentsStart.trim().startsWith(HEADER) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * One entry of the file as read, before it becomes a document.
     */
    private static class Entry {
        String name;
        String description;
        SequenceType type;
        int offset;
        StringBuilder residues;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        List<Entry> entries = new ArrayList<Entry>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith(HEADER)) {
                throw new DocumentImportException("Not an RSF file: it does not start with " + HEADER);
            }
            Entry entry = null;
            // Set once the "sequence" key is read: the lines up to "}" are then residues.
            boolean inSequence = false;
            while ((line = reader.readLine()) != null) {
                if (progress.isCanceled()) {
                    return;
                }
                String trimmed = line.trim();
                if (entry == null) {
                    // The header text and the ".." line before the first entry are passed over.
                    if (trimmed.startsWith("{")) {
                        entry = new Entry();
                        inSequence = false;
                    }
                } else if (trimmed.startsWith("}")) {
                    if (entry.residues == null) {
                        throw new DocumentImportException("Entry " + entry.name + " has no sequence");
                    }
                    entries.add(entry);
                    entry = null;
                } else if (inSequence) {
                    entry.residues.append(trimmed.replaceAll("\\s", ""));
                } else if (trimmed.length() > 0 && !Character.isWhitespace(line.charAt(0))) {
                    // Indented lines continue a key (comments, feature qualifiers) and are not read.
                    String[] keyAndValue = trimmed.split("\\s+", 2);
                    String key = keyAndValue[0].toLowerCase();
                    String value = keyAndValue.length > 1 ? keyAndValue[1].trim() : "";
                    if (key.equals("name")) {
                        entry.name = value;
                    } else if (key.equals("descrip")) {
                        entry.description = value;
                    } else if (key.equals("type")) {
                        entry.type = sequenceType(value);
                    } else if (key.equals("offset")) {
                        try {
                            entry.offset = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            throw new DocumentImportException("Invalid offset \"" + value + "\" in entry " + entry.name);
                        }
                    } else if (key.equals("sequence")) {
                        entry.residues = new StringBuilder(value.replaceAll("\\s", ""));
                        inSequence = true;
                    }
                }
            }
            if (entry != null) {
                throw new DocumentImportException("Entry " + entry.name + " is not closed with }");
            }
        } finally {
            reader.close();
        }
        if (entries.isEmpty()) {
            throw new DocumentImportException("File contains no sequences");
        }

        List<String> alignedSequences = new ArrayList<String>();
        List<DefaultSequenceDocument> documents = new ArrayList<DefaultSequenceDocument>();
        int alignmentLength = 0;
        boolean gapped = false;
        for (Entry entry : entries) {
            String aligned = repeat('-', entry.offset) + entry.residues.toString().replace('.', '-').replace('~', '-');
            gapped |= aligned.indexOf('-') >= 0;
            alignmentLength = Math.max(alignmentLength, aligned.length());
            alignedSequences.add(aligned);
            String name = entry.name != null ? entry.name : file.getName() + " " + (documents.size() + 1);
            try {
                documents.add(Utilities.createSequenceDocument(entry.type, name, entry.description, new Date(), null, aligned.replace("-", "")));
            } catch (IllegalArgumentException e) {
                throw new DocumentImportException("Could not create sequence " + name + ": " + e.getMessage(), e);
            }
        }

        boolean sameLength = true;
        for (String aligned : alignedSequences) {
            sameLength &= aligned.length() == alignmentLength;
        }
        if (documents.size() > 1 && (gapped || sameLength)) {
            // Entries end where their last residue is, so shorter rows are filled out with end gaps.
            for (int i = 0; i < alignedSequences.size(); i++) {
                String aligned = alignedSequences.get(i);
                alignedSequences.set(i, aligned + repeat('-', alignmentLength - aligned.length()));
            }
            PluginDocument alignment;
            try {
                alignment = Utilities.createAlignmentDocument(documents, alignedSequences, file.getName());
            } catch (IllegalArgumentException e) {
                throw new DocumentImportException("Could not create alignment: " + e.getMessage(), e);
            }
            callback.addDocument(alignment);
        } else {
            for (DefaultSequenceDocument document : documents) {
                callback.addDocument(document);
            }
        }
    }

    /**
     * @return the type an RSF "type" value names, or null (guessed from the residues) for any other.
     */
    private static SequenceType sequenceType(String value) {
        String type = value.toUpperCase();
        if (type.equals("PROTEIN")) {
            return SequenceType.AMINO_ACID;
        } else if (type.equals("DNA") || type.equals("RNA")) {
            return SequenceType.NUCLEOTIDE;
        }
        return null;
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }
}
