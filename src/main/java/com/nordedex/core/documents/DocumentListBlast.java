/*
 * Scores every sequence document in a document list against a short query sequence and writes an
 * E-value property onto the documents that match. query() stores the latest request under a lock.
 * If no thread is already waiting, it also starts a low-priority background thread running run().
 * run() waits until any earlier search has finished, takes the stored request, and scores the
 * list, polling getCancel() between documents. A newer query or cancelSearch() sets the cancel
 * flag or the waiting flag, which makes a running search stop early. A single lock and condition
 * guard all the shared request and state fields.
 */
package com.nordedex.core.documents;

import com.nordedex.blast.CancelAction;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import unnamed.TaskStatusListener;

public class DocumentListBlast implements CancelAction, Runnable {

    /**
     * The next* fields hold the most recent request; run() copies them under the lock when it
     * starts.
     */
    private SearchQuery.SimilarityQuery nextQuery;
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * True from the moment a thread is created until that thread gets past its wait in run().
     * While it is true, getCancel() reports true, so a running search ends and the new thread can
     * start.
     */
    private boolean waitingToStart = false;
    private boolean cancel = false;
    /**
     * True while a thread is scoring and writing results; a newly started thread waits on the
     * condition until it is cleared.
     */
    private boolean searching = false;
    private TaskStatusListener nextTaskListener;
    private DocumentList nextList;
    private String nextEValuePropertyCode;

    /**
     * Cancels the current request first, then replaces the stored request. A new thread is started
     * only if none is already waiting, and the waiting thread picks up these values when it
     * proceeds.
     */
    public void query(SearchQuery.SimilarityQuery query, DocumentList ts, String eValuePropertyCode, TaskStatusListener taskStatusListener) {
        Logs.fine("new query "+query.getValues()[0]);
        lock.lock();
        try {
            cancelSearch();
            nextList = ts;
            nextEValuePropertyCode = eValuePropertyCode;
            nextTaskListener = taskStatusListener;
            nextQuery = query;
            if(!waitingToStart) {
                waitingToStart = true;
                Thread thread = new Thread(this, "Run DocumentListBlast");
                thread.setPriority(2);
                thread.start();
                Logs.fine("created a new thread");
            } else {
                Logs.fine("there is already awaiting thread");
            }
            // Cleared after cancelSearch() so the new request is not treated as cancelled. A
            // running search still stops, because waitingToStart is true at this point in both
            // branches.
            cancel = false;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tells the current request's listener it was cancelled and sets the flag that the search
     * loops poll.
     */
    public void cancelSearch() {
        lock.lock();
        try {
            if(nextTaskListener != null) {
                nextTaskListener.cancel();
            }
            nextTaskListener = null;
            cancel = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean getCancel() {
        boolean cancel;
        lock.lock();
        try {
            // A search also counts as cancelled while a newer thread is waiting to start.
            cancel = this.cancel || waitingToStart;
        } finally {
            lock.unlock();
        }
        if(cancel) {
            Logs.fine("getCancel = true");
        }
        return cancel;
    }

    /**
     * Runs on the thread started by query(). The lock is reentrant, so calling getCancel() while
     * already holding it is allowed.
     */
    public void run() {

        Logs.fine("DocumentListBlast.run");
        SearchQuery.SimilarityQuery query = null;
        TaskStatusListener listener = null;
        DocumentList ts = null;
        String eValueProperty = null;
        List<AnnotatedDocument> docs = null;
        Boolean iSearched = null;

        lock.lock();
        try {
            Logs.fine("obtained run lock");
            // The await sits in a loop, so a wakeup only proceeds once the previous search has
            // called finishedSearching().
            while(searching) {
                Logs.fine("already searching, so waiting");
                // Sit around while we are searching
                try {
                    condition.await();
                } catch (InterruptedException ex) {
                    // Do nothing
                }
            }
            Logs.fine("not currently searching");
            waitingToStart = false;
            // Despite its name, this holds the result of getCancel(). True means the request was
            // cancelled before it started, and the thread exits without searching.
            iSearched = getCancel();
            if(!iSearched) {
                // Set before the lock is released, so any thread started after this point waits
                // for this search to finish.
                searching = true;
                query = nextQuery;
                listener = nextTaskListener;
                listener.setStatus("Calculating similarity...");
                ts = nextList;
                eValueProperty = nextEValuePropertyCode;
                docs = DocumentList.Utilities.asList(ts);
            }
        } finally {
            // Signalling on the way out wakes any waiting thread, and the lock is released on
            // every path.
            condition.signalAll();
            lock.unlock();
        }
        if(iSearched == null || iSearched) {
            return;
        }
        Logs.fine("doing search work now");

        String searchTerm = (String)query.getValues()[0];
        boolean nucleotide = query.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Word length is the query length, at least 1, then capped at 11 for nucleotides and at 3
        // for proteins.
        int wordLength = Math.max(searchTerm.length(),1);
        WordMapper mapper;
        Scores scores;
        float minScore;
        if(nucleotide) {
            wordLength = Math.min(wordLength, 11);
            mapper = WordMapper.nucleotideMapper(wordLength);
            scores = new NucleotideScores(5,-4);
            // For word lengths 1 and 2 the threshold is 5 per base, the score of an exact match.
            // From length 3 it becomes 5*(L-1)+4. Example: L = 11 gives 54, while an exact 11-base
            // match scores 55 under +5/-4 scoring.
            minScore = 5*wordLength;
            if(wordLength >= 3) {
                // Note this accounts for the scoring scheme of +5 for match, -4 for mismatch
                minScore = 5*(wordLength-1) + 4;
            }
        } else {
            wordLength = Math.min(wordLength,3);
            mapper = WordMapper.proteinMapper(wordLength);
            // Proteins use the Blosum62 matrix with fixed thresholds of 3, 6 and 15 for word
            // lengths 1, 2 and 3. Since wordLength is always 1 to 3 here, the 5*wordLength default
            // is always replaced.
            scores = (Scores)ScoresFactory.generateScores("Blosum62");
            minScore = 5*wordLength;
            if(wordLength == 1) {
                minScore = 3;
            }
            if(wordLength == 2) {
                minScore = 6;
            }
            if(wordLength == 3) {
                minScore = 15;
            }
        }
        try {
            GeneiousBlast blast = new GeneiousBlast(mapper, scores, searchTerm, minScore);
            int sequenceCount = 0;
            long startTime = System.currentTimeMillis();
            int annotatedCount = docs.size();
            List<GeneiousBlast.BlastResult> allResults = new ArrayList<GeneiousBlast.BlastResult>();
            int max = docs.size();
            // This first pass only counts sequences of the query's alphabet, for the timing log.
            for(int i=0; i < max && !getCancel(); i++) {
                AnnotatedDocument annotatedDoc = docs.get(i);
                Class documentClass = annotatedDoc.getDocumentClass();
                if(nucleotide && NucleotideSequenceDocument.class.isAssignableFrom(documentClass) ||
                   !nucleotide && AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)
                  ) {
                    sequenceCount++;
                }
            }
            int totalLengthOfAllSequences = 0;
            List<String> nonLoadableDocs = new ArrayList<String>();
            for(int i=0; i < max && !getCancel(); i++) {
                // Progress is the share of documents visited. Example: document 25 of 200 gives
                // 12.5, shown as 13 by %1.0f.
                float percentComplete = (i*100.0f)/max;
                String stringPercentComplete = String.format("%1.0f",percentComplete);
                listener.setStatus("Calculating similarity ("+stringPercentComplete+"% complete)");
                AnnotatedDocument annotatedDoc = docs.get(i);
                String residues = null;
                Class documentClass = annotatedDoc.getDocumentClass();
                // Only documents whose class matches the query alphabet get residues; all others
                // keep null and are not scored.
                if(nucleotide && NucleotideSequenceDocument.class.isAssignableFrom(documentClass) ||
                   !nucleotide && AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)
                  ) {
                    String firstPart = (String)((AnnotatedDocumentImplementation)annotatedDoc).getFullStringField(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode());
                    Object length = annotatedDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                    // The stored first-residues field is used when its length equals the full
                    // sequence length, which avoids loading the document; otherwise the document
                    // is loaded.
                    if(firstPart != null && length != null && (Integer)length == firstPart.length()) {
                        residues = firstPart;
                    } else {
                        SequenceDocument doc = (SequenceDocument)annotatedDoc.getDocumentOrNull();
                        if(doc == null) {
                            nonLoadableDocs.add(annotatedDoc.getName());
                            // Unloadable documents are listed in one message after the loop and
                            // add nothing to the total length.
                            continue;
                        }
                        residues = doc.getSequenceString();
                    }
                    // The summed length of scored sequences is used in the E-value calculation.
                    totalLengthOfAllSequences += residues.length();
                }
                if(residues != null && residues.length() > 0) {
                    GeneiousBlast.BlastResult result = blast.scoreSequence(residues);
                    if(result != null) {
                        allResults.add(result);
                        // sequenceID keeps the index into docs, so each result can be mapped back
                        // to its document after sorting.
                        result.sequenceID = i;
                    }
                }
            }
            if(!nonLoadableDocs.isEmpty()) {
                String message = "Some documents could not be loaded and will be excluded from search results:\n";
                message += StringUtilities.join(", ", nonLoadableDocs);
                Dialogs.showMessageDialog(message);
            }

            long finishTime = System.currentTimeMillis();
            Logs.fine("took "+(finishTime-startTime)+" to score "+sequenceCount +" sequences");
            Collections.sort(allResults);
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            // Results are written only if the search was not cancelled. Every document's E-value
            // property is cleared first, so documents without a hit end up with no value, and then
            // the hits are set.
            if(!getCancel()) {
                for(int i=0; i < annotatedCount && !getCancel(); i++) {
                    ts.setProperty(docs.get(i), eValueProperty, null);
                }
                float maxScore = 1.0f;
                for(GeneiousBlast.BlastResult result : allResults) {
                    maxScore = Math.max(maxScore, result.score);
                }
                for(GeneiousBlast.BlastResult result : allResults) {
                    if(getCancel()) {
                        break;
                    }
                    AnnotatedDocument doc = docs.get(result.sequenceID);
                    // Example: a query of length 10, a total length of 1000 and a score of 20 give
                    // 10*1000*e^-20, about 2.06e-5.
                    double eValue = calculateEValue(result.score, searchTerm.length(), totalLengthOfAllSequences);
                    ts.setProperty(doc, eValueProperty, new EValue(eValue,2));
                }
                listener.complete("");
            }
            Logs.fine("finished searching");
            // Clearing the searching flag lets a waiting thread proceed; this also runs when the
            // search was cancelled partway.
            finishedSearching();
        } catch (DocumentOperationException e) {
            // On a failed document operation, the listener is completed and the search state is
            // released before the message is shown.
            listener.complete("");
            finishedSearching();
            Dialogs.showMessageDialog(e.getMessage());
        }
    }

    private void finishedSearching() {
        lock.lock();
        try {
            searching = false;
            condition.signalAll();
            Logs.fine("finally finished searching");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses the form K*m*n*e^(-lambda*S) with K and lambda both 1. The call site passes the query
     * length and the total length of scored sequences.
     */
    private double calculateEValue(double score, int minLength, int maxLength) {
        return 1.0*minLength*maxLength*Math.exp(-1.0*score);
    }
}
