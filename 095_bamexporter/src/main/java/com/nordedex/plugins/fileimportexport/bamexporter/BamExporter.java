/*
 * Provides the shared SAM/BAM export pipeline, leaving the output format to the subclass's
 * `createWriter`. `export` runs three weighted phases. First, `AlignmentWriter` adds reference
 * records to a fresh header. Next, read groups are computed per document and added to that header.
 * Last, the writer is created, which writes the completed header, and `SamRecordWriter` writes the
 * reads. The header must be complete before `createWriter` is called. The read-group list is kept
 * parallel to the input array by index.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.util.RuntimeIOException;

/**
 * Exporter for SAM/BAM files
 * <p>
 * Geneious PRO Exclusive
 */
public abstract class BamExporter extends DocumentFileExporter {

    private final String fileTypeName;

    private final String defaultExtension;

    private final boolean includeBai;

    public BamExporter(String fileTypeName, String defaultExtension, boolean includeBai) {
        this.fileTypeName = fileTypeName;
        this.defaultExtension = defaultExtension;
        this.includeBai = includeBai;
    }

    @Override
    public String getFileTypeDescription() {
        return fileTypeName + " sequence alignment/map files";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public String getDefaultExtension() {
        return defaultExtension;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] batchDocuments) {
        // Null is returned when the batch holds no alignments.
        return BamExportOptions.create(fileTypeName, batchDocuments, includeBai, true);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] alignments) {
        return BamExportOptions.create(fileTypeName, alignments, includeBai, true);
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] alignments, ProgressListener progressListener, Options uncastOptions) throws IOException {
        // Without the Pro licence, the method calls the helper and returns without writing
        // anything.
        if(!License.isProVersion()) {
            NordedexGeneiousPlugin.a("SAM/BAM export");
            return;
        }

        // The three weights match the three `beginSubtask` calls below: references, read groups,
        // then reads.
        double[] taskLengths = new double[]{0.1, 0.1, 0.9};
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, taskLengths);

        BamExportOptions options = (BamExportOptions)uncastOptions;
        if(options == null) {
            // With no options supplied, defaults are built without the BAI option and never as
            // null, even for an empty selection.
            options = BamExportOptions.create(fileTypeName, alignments, false, false);
        }

        // Any failure stored while the options were built is raised here, before any file is
        // created.
        options.checkError();

        // Step 1: Add reference sequences to the header
        progress.beginSubtask();
        SAMFileHeader header = new SAMFileHeader();
        if(options.isExportBai()) {
            // A BAM index needs coordinate-sorted records, so the header declares that order when
            // an index is requested.
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }
        AlignmentWriter alignmentWriter = new AlignmentWriter(options, header, file);
        int alignmentCount = options.getAlignmentCount();
        int addedCount = 0;
        for(AnnotatedPluginDocument alignment : alignments) {
            if(alignmentWriter.addAlignment(alignment)) {
                addedCount++;
                // The fraction counts alignments only: 2 of 4 added gives 0.5. The division is
                // reached only after an add, so it runs only when at least one alignment exists.
                progress.setProgress((double)addedCount / alignmentCount);
            }
        }

        // Step 2: Read groups
        progress.beginSubtask();
        List<Map<Integer, ReadGroupStats>> allReadGroups = new ArrayList<Map<Integer, ReadGroupStats>>();
        // A map is added for every document, alignment or not, so that index `i` later matches
        // `alignments[i]`.
        for(AnnotatedPluginDocument selection : alignments) {
            try {
                Map<Integer, ReadGroupStats> map = ReadGroupStats.createReadGroups(selection);
                for (Map.Entry<Integer, ReadGroupStats> entry : map.entrySet()) {
                    // The unpaired group under key -1 is left out of the header but kept in the
                    // map for writing reads.
                    if(entry.getKey() != -1) {
                        header.addReadGroup(entry.getValue().getReadGroup());
                    }
                }
                allReadGroups.add(map);
            } catch (DocumentOperationException e) {
                IOException ioException = new IOException(e.getMessage());
                // Keeping the cause preserves the original stack trace behind the plain
                // IOException.
                ioException.initCause(e);
                throw ioException;
            }
        }

        // Step 3: Write Reads
        progress.beginSubtask();
        SAMFileWriter writer = null;
        try {
            //Constructing the SAMFileWriter writes the header, which may fail.
            writer = createWriter(options, header, file);
        } catch(RuntimeIOException ioException) {
            // This call always throws, so the code below runs only when the writer was created.
            rethrowIOException(ioException);
        }
        int count = options.getSequenceCount();
        try {
            SamRecordWriter sequenceWriter = new SamRecordWriter(options, writer, header);
            com.nordedex.geneious.plugins.d subProgress = new com.nordedex.geneious.plugins.d(progress, 3 * count);
            for (int i = 0; i < alignments.length; i++) {
                sequenceWriter.writeReads(alignments[i], allReadGroups.get(i), subProgress);
            }
        } finally {
            // The writer is closed even when writing reads throws, which finishes the output file.
            writer.close();
        }
    }

    private void rethrowIOException(RuntimeIOException ioException) throws IOException {
        // An IOException cause is rethrown unwrapped. Any other cause is wrapped with the original
        // kept as its cause.
        if(ioException.getCause() instanceof IOException) {
            throw (IOException)ioException.getCause();
        }
        IOException ex = new IOException(ioException.getMessage());
        ex.initCause(ioException);
        throw ex;
    }

    /**
     * This is called once per export, after all reference records and read groups are in the
     * header.
     */
    public abstract SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader header, File output);
}
