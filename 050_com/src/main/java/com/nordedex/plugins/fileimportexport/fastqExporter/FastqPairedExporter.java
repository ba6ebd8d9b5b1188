/*
 * Exports one paired-reads sequence list as three FASTQ files next to the chosen file: the
 * lower-indexed read of each pair goes to a file suffixed 1, its mate to one suffixed 2, and reads
 * without mates to one suffixed Unpaired. Each pair is written once, when the loop reaches its
 * lower index, so files 1 and 2 stay aligned record for record. Records go through
 * FastqExporter.writeSequence with name checking on. Any IOException removes all three files, and
 * the unpaired file is also removed when nothing was written to it.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jebl.util.ProgressListener;

class FastqPairedExporter extends DocumentFileExporter {

    private final boolean compressed;

    public FastqPairedExporter(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public String getFileTypeDescription() {
        return compressed ? "FastQ Paired Files Forward/Reverse Compressed (Sanger)" : "FastQ Paired Files Forward/Reverse (Sanger)";
    }

    @Override
    public String getDefaultExtension() {
        return compressed ? ".fastq.gz" : ".fastq";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one sequence list; whether it holds paired reads is only checked at export time.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class,1,1)
        };
    }

    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        SequenceListDocument sequenceList = (SequenceListDocument)documents[0];
        // Ordinary lists are rejected before any output file is created.
        if(!(sequenceList instanceof PairedReads)) {
            throw new IOException("These sequences aren't paired reads");
        }
        String name = file.getName();
        String extension = "";
        // Strips a known extension so the suffix goes before it, for example reads.fastq gives
        // reads1.fastq, reads2.fastq and readsUnpaired.fastq; the match ignores case but the
        // lowercase extension is reused, and an unrecognised extension leaves the name whole with
        // no extension added.
        if(name.toLowerCase().endsWith(".fastq")) {
            extension = ".fastq";
            name = name.substring(0, name.length()-extension.length());
        }
        else if(name.toLowerCase().endsWith(".fq")) {
            extension = ".fq";
            name = name.substring(0, name.length()-extension.length());
        }
        else if(name.toLowerCase().endsWith(".fastq.gz")) {
            extension = ".fastq.gz";
            name = name.substring(0, name.length()-extension.length());
        }
        // All three files share the chosen file's directory, and the chosen file itself is never
        // written.
        File file1 = new File(file.getParent(), name + "1" + extension);
        File file2 = new File(file.getParent(), name + "2" + extension);
        File unpairedFile = new File(file.getParent(), name + "Unpaired" + extension);
        // All three streams are opened before the checks inside the try, so an early rejection
        // still goes through the delete path.
        BufferedOutputStream os1 = new BufferedOutputStream(new FileOutputStream(file1));
        BufferedOutputStream os2 = new BufferedOutputStream(new FileOutputStream(file2));
        BufferedOutputStream unpairedStream = new BufferedOutputStream(new FileOutputStream(unpairedFile));
        PrintWriter writer1 = compressed ? new PrintWriter(new GZIPOutputStream(os1)) : new PrintWriter(os1);
        PrintWriter writer2 = compressed ? new PrintWriter(new GZIPOutputStream(os2)) : new PrintWriter(os2);
        PrintWriter unpairedWriter = compressed ? new PrintWriter(new GZIPOutputStream(unpairedStream)) : new PrintWriter(unpairedStream);
        PairedReads pairedReads = (PairedReads)sequenceList;

        boolean useUnpaired = false;
        boolean foundPaired = false;
        try {
            // Quick rejection when the manager reports no mated sequences; a null manager skips
            // this and relies on the foundPaired check after the loop.
            if(pairedReads.getImmutablePairedReadManager() != null) {
                if(pairedReads.getImmutablePairedReadManager().getNumberOfSequencesWithMates() == 0) {
                    throw new IOException("There are no paired sequences in that document");
                }
            }

            progressListener.setMessage("Exporting to fastq paired format");
            List<NucleotideSequenceDocument> sequences = sequenceList.getNucleotideSequences();
            int totalSequences = sequences.size();
            for (int i = 0; i < totalSequences; i++) {
                NucleotideSequenceDocument sequence = sequences.get(i);
                // Progress and cancellation are checked every 1000 reads, at i = 0, 1000, 2000 and
                // so on; a cancel is raised as an IOException so the files get deleted.
                if(i % 1000 == 0) {
                    if(progressListener.setProgress(i, totalSequences)) {
                        throw new IOException("Cancelled");
                    }
                    progressListener.setMessage(String.format("Exported %,d of %,d", i, totalSequences));
                }
                int mateIndex = pairedReads.getMateIndex(i);
                // A negative mate index marks a read with no mate.
                if(mateIndex < 0) {
                    // unpaired read
                    FastqExporter.writeSequence(unpairedWriter, sequence, ProgressListener.EMPTY, true);
                    useUnpaired = true;
                    continue;
                }

                foundPaired = true;
                if(mateIndex == i) {
                    throw new IOException("Sequence is its own mate!");
                }
                // The pair was already written when the loop was at the lower index, so skipping
                // here keeps each pair to one record in each file.
                if(mateIndex < i) {
                    continue;
                }
                // A negative expected distance means the read is reverse-complemented before
                // writing; each mate is checked on its own.
                if(pairedReads.getMateExpectedDistance(i) < 0) {
                    sequence = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(sequence);
                }
                NucleotideSequenceDocument mate = sequences.get(mateIndex);
                if(pairedReads.getMateExpectedDistance(mateIndex) < 0) {
                    mate = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(mate);
                }
                String sequenceName = sequence.getName();
                String mateName = mate.getName();
                // Swaps the pair when the first read is named like a /2 read and its mate like a
                // /1 read, so file 1 gets the /1 read; names holding both markers or neither stay
                // in index order.
                if(sequenceName.contains("/2") && !sequenceName.contains("/1") && mateName.contains("/1") && !mateName.contains("/2")) {
                    NucleotideSequenceDocument tmp = sequence;
                    sequence = mate;
                    mate = tmp;
                }
                FastqExporter.writeSequence(writer1, sequence, ProgressListener.EMPTY, true);
                FastqExporter.writeSequence(writer2, mate, ProgressListener.EMPTY, true);
            }
            // Covers the null-manager case and lists in which every mate index is negative.
            if(!foundPaired) {
                throw new IOException("There are no paired sequences in that document");
            }
        }
        catch (IOException e) {
            writer1.close();
            writer2.close();
            unpairedWriter.close();
            // Deletes all three outputs so a failed or cancelled export leaves none of them
            // behind.
            file1.delete();
            file2.delete();
            unpairedFile.delete();
            throw e;
        }
        finally {
            writer1.close();
            writer2.close();
            unpairedWriter.close();
            // Removes the empty unpaired file when every read had a mate; this also runs after the
            // catch path, where the file is already gone.
            if(!useUnpaired) {
                unpairedFile.delete();  // Shouldn't be any unpaired sequences
            }
        }
    }

    @Override
    public String getUniqueId() {
        return compressed ? "fastqPairedExporterCompressed" : "fastqPairedExporter";
    }
}
