/*
 * Imports a plain file of sequence letters as one sequence document named after the file without
 * its extension. Whitespace is skipped, every other character must be a nucleotide or amino-acid
 * code, and letters are upper-cased. The result is a nucleotide sequence when canonical nucleotide
 * states make up at least 70% of the letters. These states are counted only until the first
 * non-nucleotide letter; otherwise the result is an amino-acid sequence.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.ProgressListener;

public class FlatFileImporter implements DocumentFileImporter {
    public final String getFileTypeDescription() {
        return Utilities.fileTypeDescriptionWithExtensions("Unformatted sequence", new String[]{".seq"});
    }

    public final FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(".seq");
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String firstFewKBytes) {
        String s = firstFewKBytes.trim();
        // Accepts only letters, '?' and whitespace in the sampled text. A blank sample fails the
        // match and is rejected.
        if (!s.matches("[A-Za-z\\?\\s]+")) {
            return AutoDetectStatus.REJECT_FILE;
        } else {
            return AutoDetectStatus.MAYBE;
        }
    }

    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader r = new FileReader(file);
        int i;
        StringBuilder builder = new StringBuilder();
        boolean isNucleotide = true;
        int canonicalCount = 0;
        int canonicalStateCount = Nucleotides.getCanonicalStateCount();
        while ( (i=r.read()) != -1) {
            char c = (char) i;
            if (Character.isWhitespace(c)) continue;

            NucleotideState nucleotideState = Nucleotides.getState(c);
            boolean isNucleotideChar = nucleotideState != null;
            boolean isAminoAcidChar = AminoAcids.getState(c) != null;
            if (!isNucleotideChar && !isAminoAcidChar) {
                throw new DocumentImportException("File contains non space characters ("+c
                                                  +"which do not code for an amino acid or a  nucleotide");
            }
            // After the first character that is not a nucleotide code, counting stops, but later
            // characters are still checked and appended.
            if (isNucleotide) {
                if (!isNucleotideChar) {
                    isNucleotide = false;
                } else {
                    int index = nucleotideState.getIndex();
                    if (index < canonicalStateCount) {
                        canonicalCount++;
                    }
                }
            }
            builder.append(Character.toUpperCase(c));
        }
        r.close();

        String filename = file.getName();
        int pos = filename.lastIndexOf('.');
        // Only the last extension is removed, so "a.b.seq" becomes "a.b". A name without a dot is
        // kept whole.
        if (pos >= 0) filename = filename.substring(0, pos);
        Date lastmodified = new Date(file.lastModified());


        // For example, 100 letters with 75 canonical gives 75 >= 70.0, which makes a nucleotide
        // sequence. An empty file gives 0 >= 0 and an empty nucleotide sequence.
        PluginDocument s = (canonicalCount >= builder.length() * 0.7) ? new DefaultNucleotideSequence(filename, "", builder.toString(), lastmodified) : new DefaultAminoAcidSequence(filename, "", builder.toString(), lastmodified);
        return new PluginDocument[]{s};
    }
}
