/*
 * Writes the selected nucleotide sequences, or the sequences held in sequence lists, into one
 * FASTQ file, optionally gzip-compressed. Each exporter instance is fixed to plain or compressed
 * output when it is built, and that flag picks its description, extension, id and output stream.
 * The export loop opens the file, walks the documents in order, and hands each record to
 * writeSequence, which the paired exporter also calls.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.privateApi.FastqWriter;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FastqExporter extends DocumentFileExporter {

    /**
     * Set once in the constructor; true adds a GZIP layer to the output and switches the label,
     * extension and id.
     */
    private final boolean compressed;

    public FastqExporter(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public String getFileTypeDescription() {
        return compressed ? "FastQ Compressed (Sanger)" : "FastQ (Sanger)";
    }

    @Override
    public String getDefaultExtension() {
        return compressed ? ".fastq.gz" : ".fastq";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with Integer.MAX_VALUE as the only upper
        // bound.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        // The gzip stream sits between the writer and the buffered file stream, so text is
        // compressed before it is buffered; closing the writer also finishes the gzip output.
        PrintWriter writer = compressed ? new PrintWriter(new GZIPOutputStream(bos)) : new PrintWriter(bos);
        try {
            progressListener.setMessage("Exporting to fastq format");
            // Progress is split into one equal subtask per selected document.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.length);
            for (PluginDocument doc : documents) {
                compositeProgressListener.beginSubtask();
                // A list document is expanded into its nucleotide sequences, and each sequence
                // gets an equal share of that document's progress slice.
                if (DocumentType.isSequenceList(doc)) {
                    List<NucleotideSequenceDocument> splitSequences = ((SequenceListDocument)doc).getNucleotideSequences();
                    CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgressListener, splitSequences.size());
                    for (NucleotideSequenceDocument sequence : splitSequences) {
                        subProgress.beginSubtask();
                        // Names are written with checkName false here, while the paired exporter
                        // passes true.
                        writeSequence(writer, sequence, progressListener, false);
                    }
                } else {
                    assert (doc instanceof NucleotideSequenceDocument);
                    NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)doc;
                    writeSequence(writer, sequence, progressListener, false);
                }
            }
        }
        catch (IOException e) {
            writer.close();
            // On a write failure the partial file is removed before the exception is rethrown, so
            // the caller is left with no half-written output.
            file.delete();
            throw e;
        }
        finally {
            writer.close();
        }

    }

    /**
     * Package-level entry point, so the paired exporter writes its records through the same
     * FastqWriter call.
     */
    static void writeSequence(PrintWriter writer, NucleotideSequenceDocument sequence, ProgressListener progressListener, boolean checkName) throws IOException {
        FastqWriter.writeFastqSequence(writer, sequence, progressListener, checkName);
    }

    @Override
    public String getUniqueId() {
        // Separate ids let the plugin register the compressed and plain variants side by side.
        return compressed ? "fastqExporterCompressed" : "fastqExporter";
    }
}
