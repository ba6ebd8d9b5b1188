package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Provides the plugin with a means to export the sequence qualities (Phred scores)
 * of nucleotide sequences from Geneious as QUAL files.
 */
public class QualDocumentFileExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "Quality (Phred scores)";
    }

    @Override
    public String getDefaultExtension() {
        return "qual";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    /**
     * Writes every selected document, or every sequence in a selected list, into one file. Any
     * entry without qualities stops the export with an IOException, and entries already written
     * stay in the file.
     */
    public void export(File file, AnnotatedPluginDocument[] document, ProgressListener progressListener, Options options) throws IOException {

        // Without a Pro licence the user is told, and the method returns before the file is
        // opened.
        if(!License.isProVersion()) {
            NordedexGeneiousPlugin.tellUserTheyNeedPro("Qual export");
            return;
        }


        //create a new print writer to write to the file.
        PrintWriter out = new PrintWriter(new FileWriter(file));

        try {
            for (AnnotatedPluginDocument singleDocument : document) {
                PluginDocument doc = singleDocument.getDocumentOrThrow(IOException.class);
                
                // This is checked before the list case, so a document with its own qualities is
                // written as one sequence.
                if (hasQualities(doc)) {
                    writeQualities(out, (NucleotideGraphSequenceDocument)doc);
                } else if (doc instanceof SequenceListDocument) {
                    // The raw List cast only relabels the element type. Each element is still
                    // checked by hasQualities before its cast.
                    List<NucleotideSequenceDocument> sequences = (List<NucleotideSequenceDocument>) (List) ((SequenceListDocument)doc).getNucleotideSequences();
                    for (NucleotideSequenceDocument childDoc : sequences) {
                        if (hasQualities(childDoc)) {
                            writeQualities(out, (NucleotideGraphSequenceDocument)childDoc);
                        } else {
                            throw new IOException(childDoc.getName() + " does not have quality information.  Please select only sequences with quality information.");
                        }
                    }
                } else {
                    throw new IOException(doc.getName() + " does not have quality information.  Please select only sequences with quality information.");
                }
            }
        } finally {
            // finished, close the file.
            out.close();
        }
    }

    private boolean hasQualities(PluginDocument document) {
        if (document instanceof NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument)document).hasSequenceQualities();
        }
        return false;
    }

    /**
     * Spaces in the header name become underscores, so "read 1" with 300 bases gives ">read_1
     * 300bp".
     */
    private void writeQualities(PrintWriter out, NucleotideGraphSequenceDocument document) {
        if (document.hasSequenceQualities()) {

            // write out the header row, which marks the start of a new sequence.
            out.println(">" + document.getName().replace(" ", "_") + " " + document.getSequenceLength() + "bp");

            int currentLineLength = 0;
            // A line holds at most 24 values, so a 50-base sequence gives lines of 24, 24 and 2.
            int maxLineLength = 24;
            int i = 0;
            // skip through all the characters in the sequence.
            while(i < document.getSequenceLength()) {

                // skip over the current line up to the maximum line length or the end of the sequence.
                while(currentLineLength < maxLineLength && i < document.getSequenceLength()) {

                    out.print(padLeft(document.getSequenceQuality(i), 2) + " ");

                    // move forward in the line and in the sequence.
                    currentLineLength++;
                    i++;
                }
                // we hit the end of the line or the end of the sequence, clear the
                // line length and start a new line.
                currentLineLength = 0;
                // A zero-length sequence gets only its header, since this loop never runs.
                out.println();
            }
        }
    }

    /**
     * Adds leading zeros up to the given length, so padLeft(7, 2) is "07" and 100 stays unchanged.
     */
    public static String padLeft(int i, int length) {
        String string = "" + i;
        while (string.length() < length) {
            string = "0" + string;
        }
        return string;
    }

    @Override
    public boolean mayDiscardInformation() {
        // Only names, lengths and quality scores are written. The bases are dropped.
        return true;
    }
}
