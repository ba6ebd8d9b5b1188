/*
 * Registers each alignment's reference sequence in a shared SAM header and can also write that
 * reference as a FASTA file beside the output file. The caller passes in the header and keeps
 * ownership of it. Each `addAlignment` call appends one sequence record to it, so every alignment
 * must be added before the header is handed to a writer. Documents that are not alignments return
 * false and leave the header and the disk untouched.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

class AlignmentWriter {
    private final BamExportOptions options;
    private final SAMFileHeader header;
    private final File outputFile;

    AlignmentWriter(BamExportOptions options, SAMFileHeader header, File outputFile) {
        this.options = options;
        this.header = header;
        this.outputFile = outputFile;
    }

    /**
     * Returns true only when a reference record was added. The exporter uses this to count
     * progress over alignments alone.
     */
    boolean addAlignment(AnnotatedPluginDocument alignmentDocument) throws IOException {
        if(!DocumentType.isAlignment(alignmentDocument)) {
            return false;
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDocument.getDocumentOrThrow(IOException.class);
        // The reference comes back with whitespace in its name replaced. The FASTA name and the
        // header record therefore match the reference names used in the written reads.
        SequenceDocument contigReference = options.getSanitizedSequence(alignment);
        if(options.isExportReferenceDocuments()) {
            // With exactly one alignment, the FASTA takes the output file's base name: "run.bam"
            // gives "run.fasta" in the same folder. Otherwise it takes the reference name made
            // legal with "_" substitutions.
            writeFasta(outputFile, contigReference, options.getAlignmentCount() == 1 ? FileUtilities.getFileNameWithoutExtension(outputFile) : FileUtilities.getLegalFileName(contigReference.getName(), "_"));
        }
        SAMSequenceRecord referenceRecord = new SAMSequenceRecord(contigReference.getName(), contigReference.getSequenceLength());
        // Records are appended in call order, so the order of alignments decides their order in
        // the sequence dictionary.
        header.addSequence(referenceRecord);
        return true;
    }

    private static void writeFasta(File baseOutputFile, SequenceDocument contigReference, String baseName) throws IOException {
        File file = new File(baseOutputFile.getParentFile(), baseName + ".fasta");
        FileWriter writer = new FileWriter(file);
        try {
            // Gaps are stripped, so the FASTA holds only the ungapped bases of the reference,
            // under its sanitized name.
            BasicSequence sequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(contigReference.getName()), SequenceUtilities.removeGaps(contigReference.getCharSequence()));
            new FastaExporter(writer).exportSequences(Collections.singletonList(sequence));
        } finally {
            // Closing in `finally` releases the file even when the FASTA export throws.
            GeneralUtilities.attemptClose(writer);
        }
    }
}
