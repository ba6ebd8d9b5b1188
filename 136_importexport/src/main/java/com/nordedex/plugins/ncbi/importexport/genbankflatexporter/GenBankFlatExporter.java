/*
 * Writes the selected sequence, sequence-list and alignment documents to one GenBank flat file,
 * one record per sequence, each record closed by a "//" line. export checks the licence, opens a
 * single writer for the whole file and passes each document to a per-kind method. That method
 * picks a record writer and hands it to writeRecordLines, which prints the sections in a fixed
 * order. Progress is split twice through CompositeProgressListener: per document using
 * getProgressWeights, then per sequence. getOptions decides whether GenBankExportOptions are
 * offered; when options are null, strict and contig output are both off.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.NucleotideGeneDocument;
import com.nordedex.plugins.ncbi.importexport.AnnotationExportConverter;
import com.nordedex.plugins.ncbi.importexport.GenBankDocumentUtils;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Plugin for exporting documents in GenBank Flat format.
 */
public class GenBankFlatExporter extends DocumentFileExporter {
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        boolean isAnnotationsLossless;
        try {
            // canExportLosslessly compares each annotation list exported with and without
            // preserved keys; it loads each document with
            // getDocumentOrThrow(IllegalArgumentException.class), so a load failure surfaces here.
            isAnnotationsLossless = AnnotationExportConverter.canExportLosslessly(documents);
        } catch(IllegalArgumentException e) {
            // When a document cannot be loaded, no options panel is built.
            return null;
        }
        // Non-Pro users never get options, because export refuses to write for them anyway.
        if(isProLicensed()) {
            // show the export dialog if either the sequences require a strict export, or contigs are included
            if(!isAnnotationsLossless || GenBankExportOptions.fullContigDocumentCount(documents) != 0) {
                // The options are only worth showing when strict export would change the
                // annotations or when a contig choice exists.
                return new GenBankExportOptions(documents);
            }
        }
        // Null options reach the export helpers, which then treat strict and contig as false.
        return null;
    }

    /**
     * Protected and non-static, so a subclass can override the licence check.
     */
    protected boolean isProLicensed() {
        return License.isProVersion();
    }

    @Override
    public String getFileTypeDescription() {
        return "GenBank Flat File Format";
    }

    @Override
    public String getDefaultExtension() {
        return ".gb";
    }

    /**
     * Accepted selections: sequence selections built by the two sequence factories, or one
     * SequenceAlignmentDocument through the class-based signature.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options exporterOptions) throws IOException {
        // The licence is checked again here, so without Pro a message is shown and no file is
        // opened or truncated.
        if (!isProLicensed()) {
            showProOnlyMessage();
            return;
        }
        // One writer serves every document, so all records are appended to the same file in
        // selection order; FileWriter replaces any existing content.
        PrintWriter pw = new PrintWriter(new FileWriter(file));
        try {
            exportDocuments(documents, exporterOptions, pw, progressListener);
        } catch (GenBankDocumentException e) {
            Dialogs.showMessageDialog("Failed to export document for the following reason: " + e.getMessage(), "Failed to Export Document");
        } finally {
            // Closing in finally releases the file on success and on either failure path.
            GeneralUtilities.attemptClose(pw);
        }
    }

    private static void exportDocuments(AnnotatedPluginDocument[] documents, Options exporterOptions, PrintWriter pw, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        // One weight per document, in the same order as the documents array, so each beginSubtask
        // matches its document.
        double[] progressWeights = getProgressWeights(documents);
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, progressWeights);
        for (AnnotatedPluginDocument document : documents) {
            progress.beginSubtask();
            // Each document is loaded here; a load failure becomes an IOException for the caller.
            PluginDocument pluginDocument = document.getDocumentOrThrow(IOException.class);
            if(pluginDocument instanceof SequenceAlignmentDocument) {
                exportAlignment(document, (SequenceAlignmentDocument) pluginDocument, exporterOptions, pw, progress);
            }
            else if (pluginDocument instanceof SequenceListDocument) {
                exportSequenceList(document, exporterOptions, pw, progress);
            }
            else {
                // Anything that is neither an alignment nor a list is treated as a single
                // sequence; the assert only runs with assertions enabled, otherwise a different
                // type fails at the cast.
                assert pluginDocument instanceof SequenceDocument;
                exportSingleSequence(exporterOptions, pw, progress, document, (SequenceDocument)pluginDocument);
            }
        }
        // Marks the caller's listener complete after every subtask.
        progressListener.setProgress(1.0);
    }

    private static void showProOnlyMessage() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "The GenBank flat exporter is available in Geneious Pro only");
    }

    /**
     * A document whose class is a SequenceDocument weighs 1; any other weighs its stored
     * nucleotide plus protein sequence counts. For example, a list recording 3 nucleotide and 2
     * protein sequences weighs 5, so its share of progress is five times that of a single
     * sequence.
     */
    public static double[] getProgressWeights(AnnotatedPluginDocument ... documents) {
        double[] progressWeights = new double[documents.length];
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                progressWeights[i] = 1.0;
            }
            else {
                progressWeights[i] = getCountField(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()) + getCountField(document, DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
            }
        }
        return progressWeights;
    }

    /**
     * Missing or non-Integer field values count as 0, so such a document adds nothing to the
     * weights.
     */
    private static int getCountField(AnnotatedPluginDocument document, String code) {
        Object countObject = document.getFieldValue(code);
        if(countObject instanceof Integer) {
            return (Integer)countObject;
        }
        return 0;
    }

    private static void exportAlignment(AnnotatedPluginDocument document, SequenceAlignmentDocument pluginDocument, Options exporterOptions, PrintWriter pw, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        int sequenceCount = pluginDocument.getSequences().size();
        // Each aligned sequence gets an equal share of this document's progress.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, sequenceCount);
        for (int i = 0; i < sequenceCount; i++) {
            progress.beginSubtask();
            // The referenced document for row i feeds both the record and its user-facing key.
            AnnotatedPluginDocument record = pluginDocument.getReferencedDocument(i);
            SequenceDocument sequence = pluginDocument.getSequence(i);
            String documentKey = GenBankDocumentUtils.createDocumentKey(document, i, record);

            // Casting null is allowed, and the null check is evaluated before isStrict or
            // useContig is called.
            GenBankExportOptions options = (GenBankExportOptions) exporterOptions;
            boolean strictExport = exporterOptions != null && options.isStrict();
            writeRecord(strictExport, exporterOptions != null && options.useContig(), progress, pw, createSequenceRecord(sequence, documentKey, record, strictExport));
        }
        // Shown after each alignment, non-modal, so the export carries on without waiting.
        showGapsStrippedDialog();
    }

    private static void showGapsStrippedDialog() {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporting Alignment as Sequences");
        dialogOptions.setModal(false);
        Dialogs.showDialog(dialogOptions, "Gaps will be stripped from sequences");
    }

    /**
     * Plain GenBank documents use the GenBank writers; any other sequence is written from the
     * sequence and its optional referenced document.
     */
    private static GenBankFlatWriterBase createSequenceRecord(SequenceDocument sequence, String documentKey, AnnotatedPluginDocument record, boolean strictExport) throws IOException {
        if(isPlainGenbankDocument(sequence)) {
            return createGenbankRecord((AbstractGenbankDocument) sequence, documentKey, strictExport);
        }
        else {
            return new SequenceDocumentRecord(sequence, record, documentKey);
        }
    }

    /**
     * Only reorders arguments for writeRecordLines.
     */
    private static void writeRecord(boolean strictExport, boolean useContig, CompositeProgressListener progress, PrintWriter pw, GenBankFlatWriterBase genBankDocumentWriter) throws GenBankDocumentException {
        writeRecordLines(progress, pw, genBankDocumentWriter, strictExport, useContig);
    }

    private static void exportSequenceList(AnnotatedPluginDocument document, Options exporterOptions, PrintWriter pw, ProgressListener progressListener) throws GenBankDocumentException, IOException {
        // The document is loaded again here, so it can also throw IOException.
        SequenceListDocument sequenceList = (SequenceListDocument) document.getDocumentOrThrow(IOException.class);
        List<NucleotideSequenceDocument> nts = sequenceList.getNucleotideSequences();
        List<AminoAcidSequenceDocument> aas = sequenceList.getAminoAcidSequences();
        int total = nts.size() + aas.size();
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, total);
        // The combined list is built from the nucleotide list followed by the amino acid list; its
        // index i, not the index within each list, goes into the document key.
        List<SequenceDocument> allSequences = Maps.list(new List[]{nts, aas});
        for(int i=0;i<allSequences.size();i++) {
            SequenceDocument sequence = allSequences.get(i);
            progress.beginSubtask();
            // List members have no referenced document, so null is passed for the record.
            String documentKey = GenBankDocumentUtils.createDocumentKey(document, i, null);

            GenBankExportOptions options = (GenBankExportOptions) exporterOptions;
            boolean strictExport = exporterOptions != null && options.isStrict();
            writeRecord(strictExport, exporterOptions != null && options.useContig(), progress, pw, createSequenceRecord(sequence, documentKey, null, strictExport));
        }
    }

    private static void exportSingleSequence(Options exporterOptions, PrintWriter pw, CompositeProgressListener progress, AnnotatedPluginDocument document, SequenceDocument sequence) throws IOException, GenBankDocumentException {
        // Single documents are keyed by their URN rather than by a position.
        String documentKey = "geneious|" + document.getURN();
        GenBankExportOptions options = (GenBankExportOptions) exporterOptions;
        boolean strictExport = exporterOptions != null && options.isStrict();
        // Unlike the collection paths, a non-GenBank single sequence is written from its annotated
        // document, not from the sequence.
        writeRecord(strictExport, exporterOptions != null && options.useContig(), progress, pw, createDocumentRecord(sequence, documentKey, document, strictExport));
    }

    private static GenBankFlatWriterBase createDocumentRecord(SequenceDocument sequence, String documentKey, AnnotatedPluginDocument document, boolean strictExport) throws IOException {
        if(isPlainGenbankDocument(sequence)) {
            return createGenbankRecord((AbstractGenbankDocument) sequence, documentKey, strictExport);
        }
        else {
            return new AnnotatedPluginDocumentWriter(document, documentKey);
        }
    }

    /**
     * NucleotideGeneDocument is excluded even though it extends AbstractGenbankDocument, so it
     * takes the generic writer path.
     */
    private static boolean isPlainGenbankDocument(SequenceDocument sequence) {
        return sequence instanceof AbstractGenbankDocument && !(sequence instanceof NucleotideGeneDocument);
    }

    /**
     * Creates a GenBank flat file writer for the document.  If the document is unmodified and can be reused
     * a writer working directly from the GBSeq XML is used
     *
     * @param document the document to export
     * @param documentKey a key that uniquely identifies this sequence, for use in generating messages for the user
     *                    related to this sequence.
     * @param strictExport true if DBLink records etc should be included
     * @return a GenBank flat file writer for the document
     */
    public static GenBankFlatWriterBase createGenbankRecord(AbstractGenbankDocument document, String documentKey, boolean strictExport) {
        // Whether the stored GBSeq XML can be reused depends on the strict flag as well as on the
        // document.
        if(GenBankDocumentUtils.isReusableGenbankDocument(document, strictExport)) {
            // GbseqWriter writes straight from the stored XML, with its XML type and the sequence
            // type.
            return new GbseqWriter(document.getGbseq(), document.getXmlType(), SequenceUtilities.getSequenceType(document));
        }
        else {
            // Otherwise the record is rebuilt from the document, and documentKey identifies it in
            // messages.
            return new GenbankDocumentWriter(document, documentKey);
        }
    }

    /**
     * Sections are printed in fixed GenBank order, with progress raised by 0.1 after most
     * sections; each getter returns the text of a whole section.
     */
    public static void writeRecordLines(ProgressListener progress, PrintWriter pw, GenBankFlatWriterBase writer, boolean strictExport, boolean usesContig) throws GenBankDocumentException {
	    progress.setProgress(0.0);
        pw.println(writer.getLocusLine());
	    progress.setProgress(0.1);
        pw.println(writer.getDefinitionLine());
	    progress.setProgress(0.2);
        pw.println(writer.getAccessionLine());
        progress.setProgress(0.3);
        pw.println(writer.getVersionLine());
	    progress.setProgress(0.4);
        pw.println(writer.getKeywordsLine());
	    progress.setProgress(0.5);
        pw.println(writer.getSourceLines());
        progress.setProgress(0.6);
        String referenceLines = writer.getReferenceLines();
        // References and comments are optional; null means the section is left out entirely.
        if(referenceLines != null) {
            pw.println(referenceLines);
        }
        String comments = writer.getCommentLines();
        if(comments != null) {
            pw.println(comments);
        }
        progress.setProgress(0.7);
        // The strict flag reaches only the feature section here.
        pw.println(writer.getFeatureLines(strictExport));
	    progress.setProgress(0.8);
        // Base count and origin are written only when no CONTIG section is used.
        if(!usesContigSection(usesContig, writer)) {
            pw.println(writer.getBaseCountLine());
            progress.setProgress(0.9);
            pw.println(writer.getOriginLines());
        }
        // The same predicate as above, so a record gets either the sequence or a CONTIG line,
        // never both and never neither.
        if(usesContigSection(usesContig, writer)) {
            pw.println(writer.getContigLine());
        }
        // Every record ends with "//", and flushing per record pushes completed records to the
        // file before the next one starts.
        pw.println("//");
        pw.flush();
	    progress.setProgress(1.0);
    }

    private static boolean usesContigSection(boolean useContig, GenBankFlatWriterBase writer) {
        // A writer that requires a contig always gets one; otherwise the CONTIG line is used only
        // if the writer has one and the option asks for it.
        return writer.requiresContig() || (writer.hasContig() && useContig);
    }
}
