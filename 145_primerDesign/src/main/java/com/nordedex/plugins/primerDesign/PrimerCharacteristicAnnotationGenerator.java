/*
 * Works out primer characteristics such as melting point, either for short selected regions or for
 * whole short nucleotide documents. getOptions checks the input first: selected regions must be
 * shorter than MAX_SHORT_SEQUENCE_LENGTH, and whole documents must be nucleotide sequences of 1 to
 * 150 bp. generateAnnotations builds Primer3Options with salt settings copied from the
 * PrimerCharacteristicsOptions and runs a PrimerAnnotationTask. In region mode it returns the
 * task's annotations directly. In whole-document mode it turns each input into a new oligo
 * document carrying the annotations and the source's notes, adds those documents, deletes the
 * sources from writable databases when the added count matches, and returns empty lists.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Generator for finding primer characteristics of nucleotide sequences
 */
public class PrimerCharacteristicAnnotationGenerator extends PrimerAnnotationGenerator {
    public PrimerCharacteristicAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }



    /**
     * Adds a "Characteristics for Selection..." entry under the given action options, shown in
     * popup menus at ordering 0.46 and marked pro-only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Characteristics for Selection...", "Determine the primer characteristics of your current selection", IconUtilities.getIcons("primerStats16.png"))
                        .setInPopupMenu(true, 0.46)
                        .setProOnly(true));
    }

    /*
     * Options
     */


    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {

        // If we have a selection or inverted selection then we are looking for an area within a single document to test.
        // Otherwise we are testing the whole sequence
        List<SelectionRange> selectionRanges = listSelectionRanges(selectionRange);
        // Region mode applies only when some range in the chain has a non-zero residue count; with
        // no ranges, or only empty ones, whole documents are checked instead.
        boolean wantRegionSelection = !selectionRanges.isEmpty() && !invertPrimers(selectionRanges);

        if(wantRegionSelection) {
            if(!areSelectedRegionsShort(annotatedDocuments, selectionRanges)) {
                throw new DocumentOperationException(getTooLongMessage(true));
            }
        } else {
            for(AnnotatedPluginDocument doc : annotatedDocuments) {
                if(!(doc.getDocument() instanceof NucleotideSequenceDocument)) {
                    throw new DocumentOperationException("Only nucleotide sequences can be used as primers");
                }
                int length = ((NucleotideSequenceDocument)doc.getDocument()).getSequenceLength();
                // Whole-document lengths must be 1 to 150 bp inclusive, with 150 written out here
                // as a literal.
                if(length > 150) {
                    throw new DocumentOperationException(getTooLongMessage(false));
                } else if(length == 0) {
                    throw new DocumentOperationException("Primer characteristics cannot be determined on an empty sequence");
                }
            }
        }

        return new PrimerCharacteristicsOptions(getClass());
    }

    /**
     * Returns true only when every range has a residue count of zero, computed as last - first +
     * 1. For example, first 9 and last 8 count 0, while first 9 and last 9 count 1 and make it
     * return false. An empty list returns true.
     */
    private static boolean invertPrimers(List<SelectionRange> selectionRanges) {
        for(SelectionRange range : selectionRanges) {
            if(Math.abs(range.getLastSelectedResidue() - range.getFirstSelectedResidue() + 1) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splices "lection" or "quence" after "se", giving for example "...on selections of 150 bp or
     * less".
     */
    protected String getTooLongMessage(boolean isSelection) {
        return "Primer characteristics can only be determined on se" + (isSelection ? "lection" : "quence") + "s of " + MAX_SHORT_SEQUENCE_LENGTH + " bp or less";
    }

    /**
     * Returns true if all selections on all sequences are shorter than {@link #MAX_SHORT_SEQUENCE_LENGTH}
     */
    private boolean areSelectedRegionsShort(AnnotatedPluginDocument[] annotatedDocuments, List<SelectionRange> ranges) throws DocumentOperationException {
        for (SelectionRange range : ranges) {
            for (int index = range.getFirstSelectedSequence(); index <= range.getLastSelectedSequence(); index++) {
                // A sequence index of -1 is treated as the consensus sequence and throws, instead
                // of making the method return false.
                if(index == -1) {
                    throw new DocumentOperationException("Cannot determine primer characteristics on the consensus sequence.  Extract it to a separate sequence to determine primer characteristics.");
                }
                SequenceAnnotationInterval interval = SelectionIntervalResolver.resolveInterval(annotatedDocuments, index, range);
                // An interval that cannot be resolved counts as too long, and because the test is
                // >=, a region of exactly MAX_SHORT_SEQUENCE_LENGTH bp also fails.
                if(interval == null || interval.getLength() >= MAX_SHORT_SEQUENCE_LENGTH) {
                    return false;
                }
            }
        }
        return true;
    }


    /*
     * Annotation Generation
     */




    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // If a document is not set to a known object (ie it is an object set) we need to handle that it may be null
        boolean knownObject = true;
        // A null first entry is dropped by copying the rest into a shorter array, and knownObject
        // becomes false, which shouldTestAsPair later uses.
        if(annotatedDocuments[0] == null) {
            knownObject = false;
            AnnotatedPluginDocument[] temp = new AnnotatedPluginDocument[annotatedDocuments.length - 1];
            System.arraycopy(annotatedDocuments, 1, temp, 0, temp.length);
            annotatedDocuments = temp;
        }
        PrimerCharacteristicsOptions optionsValues = (PrimerCharacteristicsOptions)options;

        // If we have a selection or inverted selection then we are looking for an area within a single document to test.
        // Otherwise we are testing the whole sequence
        List<SelectionRange> selectionRanges = listSelectionRanges(selectionRange);
        // This is the same region test as in getOptions, so both methods agree on the mode.
        boolean wantRegionSelection = !selectionRanges.isEmpty() && !invertPrimers(selectionRanges);
        if(wantRegionSelection) {
            // In region mode the task gets the original documents plus the selection ranges, and
            // its annotations are returned to be placed on those documents.
            ArrayList<AnnotatedDocumentWrapper> sourceDocuments = toSourceDocuments(annotatedDocuments);
            Primer3Options primerOptions = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, sourceDocuments, true);
            // shouldTestAsPair requires an empty range list, so in this branch pair testing is
            // always set to false.
            primerOptions.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", shouldTestAsPair(annotatedDocuments, selectionRanges, knownObject));
            // The salt concentration values chosen in the dialog are copied over the Primer3
            // option values.
            optionsValues.getSaltConcentrationOptions().copyValuesTo(primerOptions);
            PrimerAnnotationTask task = new PrimerAnnotationTask(primerOptions, progressListener, sourceDocuments, selectionRanges, optionsValues.getType());
            return task.generateAnnotations(knownObject);
        } else {
            // Here mapSelectionsToDocuments takes its whole-document path, mapping each wrapper to
            // its position in annotatedDocuments, in order.
            Map<AnnotatedDocumentWrapper, Integer> sourceDocuments = mapSelectionsToDocuments(selectionRange, annotatedDocuments);
            ArrayList<AnnotatedDocumentWrapper> wrappedDocuments = new ArrayList<AnnotatedDocumentWrapper>(sourceDocuments.keySet());
            Primer3Options primerOptions = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, wrappedDocuments, true);
            primerOptions.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", shouldTestAsPair(annotatedDocuments, selectionRanges, knownObject));
            optionsValues.getSaltConcentrationOptions().copyValuesTo(primerOptions);
            PrimerAnnotationTask task = new PrimerAnnotationTask(primerOptions, progressListener, wrappedDocuments, null, optionsValues.getType());
            List<List<SequenceAnnotation>> annotations = task.generateAnnotations(knownObject);
            // Each annotation is named after its source document, which requires the task to
            // return one list per document in the order of annotatedDocuments.
            for(int i = 0; i < annotatedDocuments.length; i++) {
                for (SequenceAnnotation annotation : annotations.get(i)) {
                    annotation.setName(annotatedDocuments[i].getName());
                }
            }
            // New oligo documents are built from the wrappers, the generated annotations and the
            // source documents' notes.
            List<AnnotatedPluginDocument> generatedPrimers = createPrimerDocuments(annotatedDocuments, sourceDocuments, annotations);
            // The count check below uses the returned list, so a partial add leaves every source
            // document in place.
            generatedPrimers = DocumentUtilities.addAndReturnGeneratedDocuments(generatedPrimers, true, Collections.<AnnotatedPluginDocument>emptyList());
            if(generatedPrimers.size() == annotatedDocuments.length) {
                // Only remove the source documents from the database if all documents were generated successfully
                removeFromDatabases(annotatedDocuments);
            }

            // The annotations now live on the new documents, so each input gets an empty list,
            // keeping one list per document.
            List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
            for(int i = 0; i < annotatedDocuments.length; i++) {
                results.add(Collections.<SequenceAnnotation>emptyList());
            }
            return results;
        }
    }

    /**
     * Deletes each source document from its database when that database is writable; a
     * DatabaseServiceException for one document is ignored and the loop moves on to the next.
     */
    private void removeFromDatabases(AnnotatedPluginDocument[] annotatedDocuments) {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            DatabaseService database = annotatedDocument.getDatabase();
            if (database != null && database instanceof WritableDatabaseService) {
                try {
                    ((WritableDatabaseService) database).removeDocument(annotatedDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // Oh well, never mind!
                }
            }
        }
    }

    /**
     * Walks the map in insertion order and pairs the i-th entry with the i-th annotation list, so
     * the map order must match the order of the task's results. Each new OligoSequenceDocument
     * keeps its own annotations plus the generated ones. It gets a primerInfo note when that note
     * type exists, plus every note from the host document at the mapped index.
     */
    private List<AnnotatedPluginDocument> createPrimerDocuments(AnnotatedPluginDocument[] annotatedDocuments, Map<AnnotatedDocumentWrapper, Integer> wrappedToSource, List<List<SequenceAnnotation>> annotations) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        int i = 0;
        DocumentNoteType primerInfoNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
        for (Map.Entry<AnnotatedDocumentWrapper, Integer> entry : wrappedToSource.entrySet()) {
            OligoSequenceDocument primer = new OligoSequenceDocument(entry.getKey().getSequenceDocument());
            List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>(primer.getSequenceAnnotations());
            annotationList.addAll(annotations.get(i++));
            primer.setAnnotations(annotationList);
            AnnotatedPluginDocument.DocumentNotes existingNotes = annotatedDocuments[entry.getValue()].getDocumentNotes(false);
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(primer);
            AnnotatedPluginDocument.DocumentNotes notes = annotatedDoc.getDocumentNotes(true);
            if(primerInfoNoteType != null) {
                notes.setNote(primerInfoNoteType.createDocumentNote());
            }
            for (DocumentNote documentNote : existingNotes.getAllNotes()) {
                notes.setNote(documentNote);
            }
            // saveNotes commits the notes set above on the new document.
            notes.saveNotes();
            documents.add(annotatedDoc);
        }
        return documents;
    }

    /**
     * Pairs up documents and the selections associated with them.
     *
     * @param startingSelection The selection.  Pass in the top level one even if there are child {@link com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange}s.
     * @param visibleDocuments The documents being viewed.
     * @return The mappings
     */
    static Map<AnnotatedDocumentWrapper, Integer> mapSelectionsToDocuments(SelectionRange startingSelection, AnnotatedPluginDocument[] visibleDocuments) throws DocumentOperationException {
        List<SelectionRange> selectionRanges = listSelectionRanges(startingSelection);
        Map<AnnotatedDocumentWrapper, Integer> wrapperToHostSeq = new LinkedHashMap<AnnotatedDocumentWrapper, Integer>();
        // When a non-empty range exists, each selected residue span is cut out of each selected
        // sequence into a new document; otherwise every visible document is wrapped under its own
        // index.
        if (!selectionRanges.isEmpty() && !invertPrimers(selectionRanges)) {
            List<AnnotatedPluginDocument> primerDocs = new ArrayList<AnnotatedPluginDocument>();
            List<Integer> hostSeqIndices = new ArrayList<Integer>();
            for (SelectionRange range: selectionRanges) {
                for(int i = range.getFirstSelectedSequence(); i <= range.getLastSelectedSequence(); i++) {
                    // Out-of-range sequence indices or residue spans return null and are skipped,
                    // so hostSeqIndices stays parallel to primerDocs.
                    AnnotatedPluginDocument primerDoc = extractPrimerDocument(visibleDocuments, range, i);
                    if(primerDoc != null) {
                        primerDocs.add(primerDoc);
                        hostSeqIndices.add(i);
                    }
                }
            }
            if(primerDocs.isEmpty()) {
                // When every span was skipped, this throws an IllegalStateException rather than a
                // DocumentOperationException.
                throw new IllegalStateException("All selections were invalid");
            }
            List<AnnotatedDocumentWrapper> wrapped = toSourceDocuments(primerDocs.toArray(new AnnotatedPluginDocument[primerDocs.size()]));
            // Wrapper i is paired with host index i, which requires toSourceDocuments to return
            // one wrapper per document in input order.
            for (int i = 0; i < hostSeqIndices.size(); i++) {
                AnnotatedDocumentWrapper documentWrapper = wrapped.get(i);
                wrapperToHostSeq.put(documentWrapper, hostSeqIndices.get(i));
            }
        } else {
            int index = 0;
            for (AnnotatedDocumentWrapper wrapper : toSourceDocuments(visibleDocuments)) {
                wrapperToHostSeq.put(wrapper, index++);
            }
        }
        return wrapperToHostSeq;
    }

    private static AnnotatedPluginDocument extractPrimerDocument(AnnotatedPluginDocument[] visibleDocuments, SelectionRange thisRange, int docIndex) {
        if(docIndex < 0 || docIndex >= visibleDocuments.length) {
            return null;
        }
        SequenceDocument seq = (SequenceDocument)visibleDocuments[docIndex].getDocumentOrNull();
        // Selected residues are 0-based while intervals are 1-based, so first residue 0 and last
        // residue 9 become the interval 1 to 10.
        int min = thisRange.getFirstSelectedResidue() + 1;
        int max = thisRange.getLastSelectedResidue() + 1;
        // Spans reaching outside the sequence are rejected rather than wrapped around.
        if(min < 1 || max < 1 || min > seq.getSequenceLength() || max > seq.getSequenceLength()) {
            return null;
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(min, max);
        SequenceDocument primerSeq = SequenceExtractionUtilities.extractIntervals(seq, interval);
        AnnotatedPluginDocument primerDoc = DocumentUtilities.createAnnotatedPluginDocument(primerSeq);
        // The name is made unique, starting from "Primer from " followed by the sequence name.
        primerDoc.setName(DocumentUtilities.getUniqueNameForDocument("Primer from " + seq.getName()));
        return primerDoc;
    }

    /**
     * Flattens the linked chain of ranges by following getNext from the top-level range; a null
     * range gives an empty immutable list.
     */
    private static List<SelectionRange> listSelectionRanges(SelectionRange topLevelRange) {
        if(topLevelRange == null) {
            return Collections.emptyList();
        }
        List<SelectionRange> selectionRanges = new ArrayList<SelectionRange>();
        SelectionRange range = topLevelRange;
        while(range != null) {
            selectionRanges.add(range);
            range = range.getNext();
        }
        return selectionRanges;
    }

    /**
     * Requires exactly two documents and no ranges. It then returns true outright when the caller
     * passed false, which is the null-first-entry case in generateAnnotations. Otherwise it
     * returns true only when running from a script or when the user answers yes.
     */
    private boolean shouldTestAsPair(AnnotatedPluginDocument[] annotatedDocuments, List<SelectionRange> selectionRanges, boolean isObjectSet) {
        return annotatedDocuments.length == 2 && selectionRanges.isEmpty() && (!isObjectSet || CommonUtilities.isRunningFromScript() || locatePrimer3());
    }



    /**
     * Asks with a yes/no question dialog over the main frame and returns true when the user
     * answers yes.
     */
    private boolean locatePrimer3() {
        String secondPrimerWarning =
                "Would you like to test the two selected primers as a pair?";
        return Dialogs.showYesNoDialog(
                secondPrimerWarning,
                "Test as Pair", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
    }



    /**
     * The maximum sequence length for which the selection tools can be used
     */
    private static final int MAX_SHORT_SEQUENCE_LENGTH = 150;


    @Override
    public String getHelp() {
        return "Select one or more short region of DNA sequence in the Sequence View (less than " + MAX_SHORT_SEQUENCE_LENGTH +
                " bp) to annotate with primer characteristics (melting point etc.)";
    }
}
