package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;

import jebl.util.ProgressListener;

/**
 * An assembly algorithm offered by the assembly operation. The operation collects the reads
 * ({@link AssemblerInput}), shows the assembler's options beside its own and passes each contig the
 * assembler makes on to be saved.
 */
public abstract class Assembler {

    /**
     * What an assembler produces for each contig.
     */
    public enum ContigOutputSupport {
        ContigsOnly, ConsensusOnly, ContigsAndConsensus
    }

    /**
     * Whether an assembler assembles to reference sequences (and how many) or de novo.
     */
    public enum ReferenceSequenceSupport {
        NoReferenceSequence, SingleReferenceSequence, MultipleReferenceSequences
    }

    public abstract String getName();

    public abstract String getUniqueId();

    public abstract ReferenceSequenceSupport getReferenceSequenceSupport();

    public abstract ContigOutputSupport getContigOutputSupport();

    /**
     * @param locationOptions  where the assembly runs, or null if only on this computer.
     * @param inputProperties  what is known about the reads and reference sequences.
     * @return the assembler's options, or null if it has none.
     */
    public abstract Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException;

    /**
     * Assembles the reads, handing each result to the callback.
     */
    public abstract void assemble(Options options, AssemblerInput input, ProgressListener progressListener, Callback callback) throws DocumentOperationException;

    public boolean isProOnly() {
        return false;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @return true if the assembler reports the reads it did not use through
     * {@link Callback#addUnusedRead(AssemblerInput.Read, ProgressListener)}.
     */
    public boolean providesUnusedReads() {
        return false;
    }

    /**
     * @return true if the assembler deals with trimmed regions of reads itself.
     */
    public boolean handlesTrimAnnotations() {
        return false;
    }

    /**
     * @return true if existing contigs may be given to the assembler as input.
     */
    public boolean supportsInputContigs() {
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Receives what an assembler makes.
     */
    public static abstract class Callback {
        /**
         * @param contig       the contig, or null if the assembler only makes a consensus.
         * @param contigConsensus the consensus, or null if the assembler makes none.
         * @param isThisTheOnlyContigGeneratedByDeNovoAssembly true if a de novo assembly made only this contig.
         */
        public abstract void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus,
                                               boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException;

        public abstract void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException;
    }
}
