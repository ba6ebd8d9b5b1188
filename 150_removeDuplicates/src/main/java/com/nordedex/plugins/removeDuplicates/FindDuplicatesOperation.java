/*
 * Runs the Find Duplicates command, which selects duplicates instead of producing new documents,
 * so every return from performOperation is null. In the default mode it compares every pair among
 * the selected or currently viewed documents through one DuplicateChecker. For each duplicate pair
 * it chooses one URN to select, deciding by modified date, then creation date, then list order. In
 * within-document mode it compares the sequences inside one alignment or sequence list and selects
 * the duplicate sequences in that document. getOptions runs first: it rejects sources that are not
 * writable databases and builds the options that performOperation casts.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.PrivateServiceUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FindDuplicatesOperation extends DocumentOperation {

    public String getUniqueId() {
        return "Find_Duplicates";
    }

    /**
     * Places the command in the Edit menu at weight 0.41 and marks it as available only in the pro
     * edition.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Duplicates...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.41).setProOnly(true);
    }

    public String getHelp() {
        return null;
    }

    /**
     * Accepts any number of plugin documents, including none, since folder scope needs no
     * selection.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE),
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {

        // Throws before any options are shown unless the selected source is a
        // WritableDatabaseService, so duplicates are only looked for among stored documents.
        Object selectedService = ServiceUtilities.getSelectedService();
        if (!(selectedService instanceof WritableDatabaseService)) {
            throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n" +
                    " To find duplicates in the current documents you must first copy them to either your local documents or a server database.");
        }
        return new FindDuplicatesOptions(documents);
    }



    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] selectedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        final FindDuplicatesOptions o = (FindDuplicatesOptions)options;
        DuplicateChecker duplicateChecker = new DuplicateChecker(o);

        // Within mode uses only the first selected document; the options offer this mode only when
        // exactly one alignment or list is selected.
        if(o.searchWithinDocument()) {
            findDuplicatesWithin(selectedDocuments[0], progressListener, duplicateChecker);
            return null;
        }

        AnnotatedPluginDocument[] annotatedDocuments = selectedDocuments;

        boolean mostRecent = o.selectMostRecent();

        // Folder scope replaces the selection with the documents currently being viewed.
        if(o.searchInFolder()) {
            annotatedDocuments = PrivateServiceUtilities.getCurrentlyViewedDocuments();
        }

        // noModifiedOrCreated records that some pair was decided by list order, and noCreationDate
        // that some pair was decided by creation dates. Both flags feed the warning shown at the
        // end.
        boolean noModifiedOrCreated = false;
        boolean noCreationDate = false;

        // URNs of the documents to select. Each duplicate pair adds at most one entry.
        List<URN> currentMatches = new ArrayList<URN>();

        // Number of distinct pairs, n(n-1)/2; for example, 5 documents give 10. This is the
        // denominator for progress.
        int totalNumberOfCompares =((annotatedDocuments.length -1) * annotatedDocuments
                .length)/2;

        int numberOfComparesDone = 0;

        progressListener.setMessage("Loading documents");

        for (int i = 0; i < annotatedDocuments.length; i++) {

            AnnotatedPluginDocument document1 = annotatedDocuments[i];
            URN doc1UrnToCompare = document1.getURN();

            // A document already chosen for selection is not used again as the first member of a
            // pair.
            if(currentMatches.contains(doc1UrnToCompare)){
                continue;
            }

            for (int j = i +1; j < annotatedDocuments.length; j++) {

                AnnotatedPluginDocument document2 = annotatedDocuments[j];

                //Perform the check
                if(duplicateChecker.compare(document1, document1.getDocument(), document2, document2.getDocument()) == 0) {
                    //If duplicate find the most recent
                    Date document1Modified = (Date)document1.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    Date document2Modified = (Date)document2.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    URN newURN = document2.getURN();
                    // A pair where either member is already chosen adds nothing, so a chosen
                    // document is never joined by its partner.
                    if(currentMatches.contains(newURN) || currentMatches.contains(doc1UrnToCompare)) {
                        continue;
                    }
                    // The order of preference is modified dates, then creation dates, then list
                    // order. A missing date always counts as least recent.
                    if(document1Modified == null) {

                        if(document2Modified == null) {
                            //no modified dates, try the created then lastly just go by order
                            Date document1Created = document1.getCreationDate();
                            Date document2Created = document2.getCreationDate();
                            if(document1Created == null) {
                                if(document2Created == null) {
                                    //Just go by order if both don't have creation date
                                    currentMatches.add(document2.getURN());
                                    noModifiedOrCreated = true;
                                } else {
                                    if(mostRecent) {
                                        currentMatches.add(newURN);
                                    } else {
                                        currentMatches.add(doc1UrnToCompare);
                                    }
                                    //No need for a message in this case
                                }
                            } else if(document2Created == null) {
                                //Document 2 has no creation date, it is therefore by default the least recent.
                                if(mostRecent) {
                                    currentMatches.add(doc1UrnToCompare);
                                } else {
                                    currentMatches.add(newURN);
                                }
                            } else {
                                noCreationDate = true;
                                // before() is false for equal times, so on a tie document1 counts
                                // as most recent and document2 as least recent.
                                URN mostRecetUrn = document1Created.before(document2Created) ? newURN : doc1UrnToCompare;
                                URN leastRecentUrn = document1Created.before(document2Created) ? doc1UrnToCompare : newURN;
                                if(mostRecent) {
                                    currentMatches.add(mostRecetUrn);
                                } else {
                                    currentMatches.add(leastRecentUrn);
                                }
                            }
                        } else {
                            if(mostRecent) {
                                currentMatches.add(newURN);
                            } else {
                                currentMatches.add(doc1UrnToCompare);
                            }
                            //Document 1 has no modified date, it is therefore by default the least recent.
                        }
                    } else {
                        if(document2Modified == null) {
                            if(mostRecent) {
                                currentMatches.add(doc1UrnToCompare);
                            } else {
                                currentMatches.add(newURN);
                            }
                            //Document 2 has no modified date, it is therefore by default the least recent.
                        } else {
                            // The same rule applies to modified dates. For example, if document1
                            // was modified before document2, document2 is selected when most
                            // recent is requested and document1 when least recent is requested.
                            URN mostRecetUrn =  (document1Modified).before(document2Modified) ? newURN : doc1UrnToCompare;
                            URN leastRecentUrn = (document1Modified).before(document2Modified) ? doc1UrnToCompare : newURN;
                            if(mostRecent) {
                                currentMatches.add(mostRecetUrn);
                            } else {
                                currentMatches.add(leastRecentUrn);
                            }
                        }

                    }
                }

                // A true result from setProgress means the user cancelled, and nothing is
                // selected.
                if(progressListener.setProgress((1.0/totalNumberOfCompares) * numberOfComparesDone)){
                    return null; //Cancelled
                }
                numberOfComparesDone++;

            }

            if(i == 0) { //Set this message after the first iteration so that the user sees some progress has been made.
                progressListener.setMessage("Checking for duplicates");
            }

        }

        // In an interactive run, finding no duplicates is reported as an error; a scripted run
        // simply returns.
        if(currentMatches.isEmpty()){
            if(!CommonUtilities.isRunningFromScript()) {
                throw new DocumentOperationException("No duplicates were found");
            } else {
                return null;
            }
        }

        progressListener.setProgress(1);

        showMissingDatesWarning(mostRecent, noModifiedOrCreated, noCreationDate);
        // Selecting the chosen URNs is the whole result of the operation.
        DocumentUtilities.selectDocuments(currentMatches);

        return null;

    }

    /**
     * Compares each sequence with every later one and records it on its first match. So of three
     * identical sequences A, B and C, A and B are selected and the last one, C, is left
     * unselected. Nucleotide and protein sequences cannot be mixed.
     */
    private void findDuplicatesWithin(AnnotatedPluginDocument document, ProgressListener progressListener, DuplicateChecker duplicateChecker) throws DocumentOperationException {

        List<? extends SequenceDocument> sequencesToCheck;
        if (DocumentType.isAlignment(document)) {
            sequencesToCheck = ((SequenceAlignmentDocument)document.getDocument()).getSequences();
        } else if(DocumentType.isSequenceList(document)) {
            List nucleotide = ((SequenceListDocument)document.getDocument()).getNucleotideSequences();
            List protein = ((SequenceListDocument)document.getDocument()).getAminoAcidSequences();
            // A list holding only one kind of sequence is checked as that kind. An empty list
            // falls through to the empty protein list and ends with no duplicates found.
            if(nucleotide.size() > 0) {
                if(protein.size() > 0) {
                    throw new DocumentOperationException("Cannot find duplicates in sequence list containing both nucleotide and protein sequences");
                }
                sequencesToCheck = nucleotide;
            }
            else {
                sequencesToCheck = protein;
            }
        } else {
            throw new IllegalArgumentException("Expected alignment or sequence list but got: " + document.getDocumentClass());
        }

        List<SequenceDocument> duplicates = new ArrayList<SequenceDocument>();
        // One subtask per outer sequence, so progress advances once per row.
        CompositeProgressListener duplicateProgressListener = new CompositeProgressListener(progressListener, sequencesToCheck.size());
        for (int i = 0; i < sequencesToCheck.size(); i++) {
            duplicateProgressListener.beginSubtask();
            if(duplicateProgressListener.isCanceled()) {
                return;
            }
            SequenceDocument ad1 = sequencesToCheck.get(i);
            for (int j = i + 1; j < sequencesToCheck.size(); j++) {
                if(duplicateProgressListener.isCanceled()) {
                    return;
                }
                SequenceDocument ad2 = sequencesToCheck.get(j);
                // No annotated documents are passed, so the name and ID tests fall back to the
                // sequences' own names and URNs, and the residue test compares characters
                // directly.
                if(duplicateChecker.compare(null, ad1, null, ad2) == 0) {
                    duplicates.add(ad1);
                    // One match is enough to mark ad1; scanning further would add it again.
                    break;
                }

            }
        }

        duplicateProgressListener.setComplete();

        if(duplicates.isEmpty()){
            if(!CommonUtilities.isRunningFromScript()) {
                throw new DocumentOperationException("No duplicates were found");
            } else {
                return;
            }
        }

        // Each interval covers the whole sequence, from 0 to its length. The selection is applied
        // inside the containing document rather than selecting separate documents.
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (SequenceDocument duplicate : duplicates) {
            intervals.add(new SequenceSelection.SelectionInterval(0, duplicate.getSequenceLength(), duplicate));
        }
        DocumentUtilities.selectDocuments(Collections.singletonList(document.getURN()), new SequenceSelection(intervals));
    }

    /**
     * Shows at most one information dialog, only in interactive runs, combining the text for each
     * case that occurred. The title names the missing date kind: both flags give "Creation or
     * Modified", and only the order flag gives "Creation".
     */
    private static void showMissingDatesWarning(boolean mostRecent, boolean noModifiedOrCreated, boolean noCreationDate) {
        if((noCreationDate || noModifiedOrCreated) && !CommonUtilities.isRunningFromScript()) {
            String missingDateWarning = "";

            if(noModifiedOrCreated) {

                missingDateWarning = "Some of the documents compared do not have modified or creation dates.  " +
                        "\n\nThis means the " + (mostRecent ? "most recent" : "least recent") + " documents cannot " +
                        "be determined and they have been chosen by order instead.";
                if(noCreationDate) {
                    // Blank lines separate the two messages when both appear.
                    missingDateWarning += "\n\n\n";
                }
            }
            if(noCreationDate) {
                missingDateWarning += "Some of the documents compared do not have modified dates because they are from an " +
                        "older version of "+ Program.name() + ".\n\nThis means the " + (mostRecent ? "most recent" : "least recent") +  " documents cannot " +
                        "be determined and they have been chosen by creation date instead.";

            }
            String dateType = noCreationDate && noModifiedOrCreated ? "Creation or Modified" : (noModifiedOrCreated ? "Creation" : "Modified");
            Dialogs.showMessageDialog(missingDateWarning, "Documents with no "+dateType+" Dates", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

}
