/*
 * Offers a submenu action that cuts PCR products, the stretch between a forward and a reverse
 * primer annotation, out of nucleotide sequences and returns each one as a new document.
 * getOptions and performOperation both flatten the selection into single sequences with
 * getNucleotideSequences2 and wrap each sequence in a PcrPrimerSet. The options built from those
 * sets decide between extracting every automatically paired product or the one forward/reverse
 * combination the user picked. PcrPrimerSet creates each product, and this class wraps it as an
 * annotated document named after its source with a unique-name suffix.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class ExtractPcrProductOperation extends DocumentOperation {
    /**
     * Parent submenu options; getActionOptions nests this operation's own pro-only entry beneath
     * them.
     */
    private final GeneiousActionOptions actionOptions;

    public ExtractPcrProductOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Extract PCR Product...", "Extract a PCR product (area of sequence flanked by primers) from a sequence").setProOnly(true));
    }

    public String getHelp() {
        return "Select a nucleotide sequence to extract a PCR product from it";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // One primer set per flattened sequence, so an alignment of three nucleotide sequences
        // contributes three sets; the options constructor throws if none of them offers primers to
        // extract.
        List<PcrPrimerSet> primerSets = new ArrayList<PcrPrimerSet>();
        for (SequenceDocument sequenceDocument : getNucleotideSequences2(annotatedDocuments)) {
            // The cast relies on getNucleotideSequences2 returning sequences only from nucleotide
            // documents, nucleotide lists, or alignments whose first sequence is a nucleotide
            // sequence.
            primerSets.add(new PcrPrimerSet((NucleotideSequenceDocument)sequenceDocument));
        }

        return new ExtractPcrProductOptions(primerSets);
    }

    /**
     * Flattens the selection in selection order: a nucleotide document adds itself, an alignment
     * adds all of its sequences, a sequence list adds its nucleotide sequences, and any other
     * document class adds nothing.
     */
    private static List<SequenceDocument> getNucleotideSequences2(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument apd : documents) {
            Class<? extends PluginDocument> documentClass = apd.getDocumentClass();
            PluginDocument doc = apd.getDocument();
            if(NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
                sequenceDocuments.add((NucleotideSequenceDocument)doc);
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
                // Only the first sequence's type is checked; every sequence of the alignment is
                // then added.
                if(alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                    sequenceDocuments.addAll(alignment.getSequences());
                }
            }
            else if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
                sequenceDocuments.addAll(((SequenceListDocument)doc).getNucleotideSequences());
            }
        }
        return sequenceDocuments;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ExtractPcrProductOptions op = (ExtractPcrProductOptions) options;
        List<AnnotatedPluginDocument> extracted = new ArrayList<AnnotatedPluginDocument>();

        List<SequenceDocument> nucleotideSequences = getNucleotideSequences2(annotatedDocuments);
        // Extract-all walks every sequence and every valid pair its PcrPrimerSet found, e.g. two
        // sequences with 2 and 1 pairs give three result documents.
        if(op.isExtractAll()) {
            for (SequenceDocument nucleotideSequence : nucleotideSequences) {
                PcrPrimerSet primerPairs = new PcrPrimerSet((NucleotideSequenceDocument)nucleotideSequence);
                for(int i=0; i < primerPairs.getPairCount(); i++) {
                    DefaultNucleotideSequence pcrProduct = primerPairs.extractProductAt(i);
                    // One failed extraction ends the whole run, and the empty list replaces any
                    // products already collected.
                    if(pcrProduct == null) {
                        if(TestGeneious.isRunningTest()) {
                            Logs.temp("Primers found but no PCR product");
                        }
                        return Collections.emptyList();
                    }
                    AnnotatedPluginDocument pcrProductDocument = DocumentUtilities.createAnnotatedPluginDocument(pcrProduct);
                    // Named after the sequence itself, so a product from an alignment member
                    // carries that member's name.
                    pcrProductDocument.setName(DocumentUtilities.getUniqueNameForDocument(nucleotideSequence.getName() + " PCR Product"));
                    extracted.add(pcrProductDocument);
                }
            }
        } else {
            // Extract-one works on exactly one sequence, the only case in which the options built
            // primer combo boxes; the chosen values are indices into that set's forward and
            // reverse primer lists.
            assert nucleotideSequences.size() == 1;
            PcrPrimerSet primerSet = new PcrPrimerSet((NucleotideSequenceDocument)nucleotideSequences.get(0));
            DefaultNucleotideSequence pcrProduct = primerSet.extractProductForPair(
                    op.getForwardPrimer(), op.getReversePrimer());
            if(pcrProduct == null) {
                if(TestGeneious.isRunningTest()) {
                    Logs.temp("Primers found but no PCR product");
                }
                return Collections.emptyList();
            }
            AnnotatedPluginDocument resultDocument = DocumentUtilities.createAnnotatedPluginDocument(pcrProduct);
            // Here the name comes from the first selected document rather than from the sequence.
            resultDocument.setName(DocumentUtilities.getUniqueNameForDocument(annotatedDocuments[0].getName() + " PCR Product"));
            extracted.add(resultDocument);
        }
        return extracted;
    }
}
