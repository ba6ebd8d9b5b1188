/*
 * Builds the user-facing SAM/BAM export options and precomputes the document counts the exporter
 * needs. The constructor scans the documents once to sum sequence counts and to detect any
 * alignment without a reference sequence (index -1). Only when it finds one does it add consensus
 * options, and the consensus then serves as that alignment's reference. Failures during
 * construction are stored rather than thrown and surface later through `checkError`, which the
 * exporter calls before writing. `getSanitizedSequence` supplies each alignment's reference with
 * whitespace removed from its name, caching the consensus when there is a single alignment.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

public class BamExportOptions extends Options {
    private final BooleanOption exportReferenceDocumentsOption;
    private final ConsensusOptions consensusOptions;
    private final BooleanOption exportBaiOption;
    private final BooleanOption useEqOption;
    private final BooleanOption usePaddingOption;

    private final int alignmentCount;
    private final int sequenceCount;
    private Exception lastException = null;
    private SequenceDocument cachedConsensus = null;

    /**
     * Creates a new BamExportOptions or returns null if the documents contain no alignments and
     * returnNullIfEmpty is true
     * @param fileTypeName The name of this file type (eg: "SAM")
     * @param documents The documents to export
     * @param exportBai If support for exporting a BAM index should be exposed as an option
     * @param returnNullIfEmpty If true then null will be returned if {@code documents} contain no alignments
     * @return a new BamExportOptions or null
     */
    public static BamExportOptions create(String fileTypeName, AnnotatedPluginDocument[] documents, boolean exportBai, boolean returnNullIfEmpty) {
        // Alignments are counted before construction so that an empty selection can yield null
        // instead of an options panel.
        int alignmentCount = countAlignments(documents);
        if(alignmentCount == 0 && returnNullIfEmpty) {
            return null;
        }
        return new BamExportOptions(fileTypeName, documents, alignmentCount, exportBai);
    }

    public BamExportOptions(String fileTypeName, AnnotatedPluginDocument[] documents, int alignmentCount, boolean exportBai) {
        this.alignmentCount = alignmentCount;
        int sequenceCount = 0;
        boolean needsConsensus = false;
        for(AnnotatedPluginDocument document : documents) {
            // A plain sequence counts as one. Any other document adds its nucleotide sequence
            // count field, so one sequence plus a 40-read alignment gives 41.
            sequenceCount += DocumentType.isSequence(document) ? 1 : (Integer)document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            // Once one alignment needs a consensus, the remaining alignments are not inspected for
            // references.
            if(!needsConsensus && DocumentType.isAlignment(document)) {
                try {
                    Integer index = getContigReferenceIndex(document);
                    needsConsensus = index == -1;
                } catch (IOException e) {
                    // The load failure is kept for `checkError`, and the scan stops.
                    // `sequenceCount` then covers only the documents seen so far.
                    lastException = e;
                    break;
                }
            }
        }
        this.sequenceCount = sequenceCount;
        // A null result means no scanned alignment lacked a reference, or building the consensus
        // options failed and the failure was recorded.
        consensusOptions = createConsensusOptions(needsConsensus, documents);

        if(consensusOptions != null) {
            addLabel(fileTypeName + " is a reference assembly format. Geneious will use the consensus " + (alignmentCount == 1 ? "sequence as the reference" : "sequences as the references"));
            // Both branches use the same option key and differ only in the label shown.
            exportReferenceDocumentsOption = addBooleanOption("exportReferenceDocuments", "Export consensus sequences in fasta format", true);
            addChildOptions("consensusOptions", "Consensus Options", "", consensusOptions);
        } else {
            exportReferenceDocumentsOption = addBooleanOption("exportReferenceDocuments", "Export reference sequences in fasta format", true);
        }


        if(exportBai) {
            exportBaiOption = addBooleanOption("exportBai", "Export BAM index (.bai) file", false);
        } else {
            // Without BAI support the option is absent, which is why `isExportBai` checks for
            // null.
            exportBaiOption = null;
        }

        useEqOption = addBooleanOption("useEq", "Use '=' for matches to reference", false);
        useEqOption.setAdvanced(true);

        usePaddingOption = addBooleanOption("usePadding", "Export padded CIGARs (use P where both read and reference are gapped)", false);
        usePaddingOption.setAdvanced(true);
    }

    boolean isUseEq() {
        return (Boolean)useEqOption.getValue();
    }

    boolean isUsePadding() {
        return (Boolean)usePaddingOption.getValue();
    }



    public boolean isExportBai() {
        return exportBaiOption != null && (Boolean)exportBaiOption.getValue();
    }

    private ConsensusOptions createConsensusOptions(boolean needsConsensus, AnnotatedPluginDocument[] documents) {
        try {
            // The `false` argument's meaning is not shown. A failure is recorded and falls through
            // to the null return.
            return needsConsensus ? new ConsensusOptions(false, documents) : null;
        } catch (DocumentOperationException e) {
            lastException = e;
        }
        return null;
    }

    private Integer getContigReferenceIndex(AnnotatedPluginDocument document) throws IOException {
        // The stored field value is tried first. The full document is loaded only when the field
        // is missing.
        Integer ret = (Integer) document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
        if(ret == null) {
            SequenceAlignmentDocument doc = (SequenceAlignmentDocument) document.getDocumentOrThrow(IOException.class);
            ret = doc.getContigReferenceSequenceIndex();
        }
        return ret;
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    int getAlignmentCount() {
        return alignmentCount;
    }

    boolean isExportReferenceDocuments() {
        return (Boolean) this.exportReferenceDocumentsOption.getValue();
    }

    static int countAlignments(AnnotatedPluginDocument[] documents) {
        int count = 0;
        for(AnnotatedPluginDocument document : documents) {
            if(DocumentType.isAlignment(document)) {
                ++count;
            }
        }
        return count;
    }

    void checkError() throws IOException {
        if(lastException != null) {
            // Only the message is carried over, so a stored DocumentOperationException also
            // reaches callers as a plain IOException.
            throw new IOException(lastException.getMessage());
        }
    }

    private SequenceDocument getReferenceSequence(SequenceAlignmentDocument alignment) {
        int index = alignment.getContigReferenceSequenceIndex();
        // Index -1 means the alignment has no reference sequence, so a consensus stands in for it.
        if(index == -1) {
            // The cache has a single slot and no key, so it is reused only when there is exactly
            // one alignment. With several alignments it would return another alignment's
            // consensus.
            if(getAlignmentCount() == 1 && cachedConsensus != null) {
                return cachedConsensus;
            } else {
                DefaultSequenceDocument consensus = com.nordedex.geneious.common.consensusSequence.c.a(alignment, consensusOptions, ProgressListener.EMPTY);
                if(getAlignmentCount() == 1) {
                    cachedConsensus = consensus;
                }
                return consensus;
            }
        }
        return alignment.getSequence(index);
    }

    private static Pattern whitespacePattern = Pattern.compile("\\s");
    /**
     * Every whitespace character becomes "_": "Contig 1\tA" becomes "Contig_1_A". Names without
     * whitespace are returned as they are.
     */
    SequenceDocument getSanitizedSequence(SequenceAlignmentDocument alignment) {
        SequenceDocument ret = getReferenceSequence(alignment);
        if(whitespacePattern.matcher(ret.getName()).find()) {
            String newName = ret.getName().replaceAll(whitespacePattern.pattern(), "_");
            if(ret instanceof Renamable) {
                ((Renamable)ret).setName(newName);
            } else {
                // A sequence that cannot be renamed is copied into a new nucleotide sequence that
                // keeps only the new name and the residues.
                ret = new DefaultNucleotideSequence(newName, ret.getCharSequence());
            }
        }
        return ret;
    }
}
