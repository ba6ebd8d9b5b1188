/*
 * Builds the flat list of nucleotide sequences that one assembly group contributes, and records
 * for each how it was trimmed. invoke walks the group entries. Plain sequences are trimmed and
 * rewrapped as new sequences named from a running counter. Each contig document is unpacked once
 * into its gap-free member sequences, without trimming. Every collected sequence gets a
 * TrimmedSequence keyed by name, and the reference is tracked so getRefId can find it in the list.
 * The getters read state that invoke fills, so invoke must run first.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TrimmedSequenceGetter {
    private AssemblyOptions assemblyOptions;
    private SequenceDocument referenceSequence;
    /**
     * Keeps the caller's reference for identity checks, because invoke replaces referenceSequence
     * with the wrapper or contig member that stands for it.
     */
    private SequenceDocument originalReferenceSequence;
    private List<DocumentBackedDocumentEntry> group;
    private List<SequenceDocument> sequences;
    /**
     * Plain reads are keyed by their counter-based name. Contig members are keyed by the name of
     * their referenced document or list entry, falling back to the member's own name. A repeated
     * name overwrites the earlier entry.
     */
    private Map<String, TrimmedSequence> trimmedSequences;

    TrimmedSequenceGetter(AssemblyOptions assemblyOptions, SequenceDocument referenceSequence, List<DocumentBackedDocumentEntry> group) {
        this.assemblyOptions = assemblyOptions;
        this.referenceSequence = referenceSequence;
        this.originalReferenceSequence = referenceSequence;
        this.group = group;
    }

    /**
     * Gives -1 when no reference was supplied. It also gives -1 when indexOf finds no match, for
     * example when the reference was dropped because its trim produced no sequence.
     */
    public int getRefId() {
        if (referenceSequence == null) {
            return -1;
        }
        return sequences.indexOf(referenceSequence);
    }

    public List<SequenceDocument> getSequences() {
        return sequences;
    }

    public Map<String, TrimmedSequence> getTrimmedSequences() {
        return trimmedSequences;
    }

    /**
     * Reattaching is the default, so this is true when no trim options are set.
     */
    static boolean shouldReattachTrimmedEnds(AssemblyOptions assemblyOptions) {
        TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        return trimOptions == null || trimOptions.shouldReattachTrimmedEnds();
    }

    public void invoke(ProgressListener progressListener) throws DocumentOperationException {
        sequences = new ArrayList<SequenceDocument>();
        trimmedSequences = new HashMap<String, TrimmedSequence>();

        int unalignedCount = 0;
        Set<AnnotatedPluginDocument> contigsSeen = new HashSet<AnnotatedPluginDocument>();
        // One subtask per entry; cancelling returns early and leaves the lists partly filled.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, group.size());

        for (DocumentBackedDocumentEntry entry : group) {
            compositeProgress.beginSubtask();
            if (compositeProgress.isCanceled()) {
                return;
            }
            if (!entry.isContig()) {
                SequenceDocument seq = entry.getSequence();

                boolean isReference = seq == originalReferenceSequence;
                TrimmedSequence trimSeq = AssemblyUtilities.trimSequence(entry.getReferencedSequence(),
                        assemblyOptions.getTrimOptions(), isReference);
                // Entries whose trim yields no sequence are skipped before the counter advances,
                // so no name number is wasted.
                if (trimSeq.getUntrimmed() == null) {
                    continue;
                }
                // The counter is shared with contigs. If the third kept item is this read, it is
                // named "2"; it becomes "2-noReverse" if isForwardRead is true, "2-doReverse" if
                // false, and stays "2" when the field is absent.
                String name = "" + unalignedCount;
                Boolean isForwardRead = (Boolean) entry.getDocument().getFieldValue("isForwardRead");
                if (isForwardRead != null && isForwardRead) {
                    name += "-noReverse";
                } else if (isForwardRead != null) {
                    name += "-doReverse";
                }
                // The read is replaced by a fresh sequence holding the untrimmed residues under
                // the counter name, so later lookups in trimmedSequences use that name.
                seq = new DefaultNucleotideSequence(name, "", trimSeq.getUntrimmed(), new Date());

                sequences.add(seq);

                // The wrapper takes the reference's place so that getRefId locates it in
                // sequences.
                if (isReference) {
                    referenceSequence = seq;
                }

                trimmedSequences.put(seq.getName(), trimSeq);
                unalignedCount ++;
            } else {
                AnnotatedPluginDocument annotatedPluginDocument = entry.getDocument();
                // A contig reached through several entries is expanded only once.
                if (contigsSeen.contains(annotatedPluginDocument)) {
                    continue;
                }
                contigsSeen.add(annotatedPluginDocument);
                SequenceAlignmentDocument existingContig = (SequenceAlignmentDocument)annotatedPluginDocument.getDocument();
                // Only the first member is checked here; the loop below rejects any other
                // non-nucleotide member.
                if (existingContig.getSequence(0) instanceof AminoAcidSequenceDocument) {
                    throw new DocumentOperationException("Assembly can only be performed on nucleotide sequences.\n" +
                            "The selected documents contain one or more amino acid sequences.");
                }
                for (int i = 0; i < existingContig.getNumberOfSequences(); i++) {
                    SequenceDocument sequenceDocument = existingContig.getSequence(i);
                    if (!(sequenceDocument instanceof NucleotideSequenceDocument)) {
                        throw new DocumentOperationException("An alignment or contig contains amino acid sequence. Please select nucleotide sequences.");
                    }
                    if (sequenceDocument == originalReferenceSequence) {
                        referenceSequence = sequenceDocument;
                    }
                    // Gap characters are stripped so each member enters the list as plain
                    // residues.
                    if (CharSequenceUtilities.contains(sequenceDocument.getCharSequence(), '-')) {
                        sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceDocument);
                    }

                    sequences.add(sequenceDocument);
                    SequenceAlignmentDocument.ReferencedSequence referencedSequence = existingContig.getReferencedSequence(i);
                    String sequenceName = sequenceDocument.getName();
                    if (referencedSequence != null) {
                        AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
                        int indexInSequenceList = referencedSequence.getIndexInSequenceListDocument();
                        // An index of -1 means the referenced document is a single sequence.
                        // Otherwise the name comes from that entry of the sequence list.
                        if (indexInSequenceList != -1) {
                            sequenceName = ((NucleotideSequenceDocument)((SequenceListDocument)referencedDocument.getDocument()).
                                    getNucleotideSequences().get(indexInSequenceList)).getName();
                        } else {
                            sequenceName = referencedDocument.getName();
                        }
                    }
                    // Contig members are taken as they are: empty trimmed ends and no trimmed
                    // regions.
                    trimmedSequences.put(sequenceName, new TrimmedSequence("", "", sequenceDocument.getSequenceString(), referencedSequence, Collections.<TrimmedIntegerRegion>emptyList(), Collections.<TrimmedIntegerRegion>emptyList()));
                }
                // The counter advances once per contig, not once per member.
                unalignedCount ++;
            }
        }
    }
}
