/*
 * Runs a similarity search of a query string over a set of documents on a background thread,
 * letting each new query replace the previous search. Query stores the documents, query and
 * listener in shared pending fields and starts a thread unless one is already waiting. run waits
 * for any running search to end, snapshots those fields, scores each sequence outside the lock
 * and, unless cancelled, sets a percentage similarity on each document. One ReentrantLock and its
 * Condition guard every flag, and getCancel is polled between documents so a newer query or
 * CancelSearch stops a search early.
 */
package com.nordedex.core.documents;

import com.nordedex.core.blast.BlastDatabase;
import com.nordedex.core.blast.BlastQuery;
import com.nordedex.core.blast.NucleotideMapper;
import com.nordedex.core.blast.ProteinMapper;
import com.nordedex.core.blast.WordMapper;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Percentage;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.Sequence$Alphabet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

public class DocumentListBlast implements Runnable
{
    /**
     * Pending documents; run clones this list under the lock, so a later Query clearing it leaves
     * a running search's copy alone.
     */
    public ArrayList nextDocuments = new ArrayList();
    private SearchQuery nextQuery;
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();

    /**
     * True from the moment Query starts a thread until that thread passes its wait in run; while
     * true, getCancel reports cancellation, so a search already running stops at its next check.
     */
    private boolean waitingToStart = false;
    private boolean cancel = false;
    private boolean searching = false;
    private TaskListener nextTaskListener;

    /**
     * Holds the lock throughout, re-entering it in CancelSearch, so the pending fields change
     * together. The query's values must be an array whose first element is the query string, and
     * run casts the query to SearchQuery$SimilarityQuery.
     */
    public void Query(SearchQuery query, DocumentList documentlist,TaskListener taskListener)
    {
        Logs.logFineSilently("new query " + ((Object[])query.getValues())[0]);
        lock.lock();
        // The previous listener is told its task finished; cancel is cleared again below, so
        // afterwards only waitingToStart stops the old search.
        CancelSearch();
        nextDocuments.clear();
        nextTaskListener = taskListener;
        for(Object d : documentlist)
        {
            AnnotatedDocument document = (AnnotatedDocument)d;
            nextDocuments.add(document);
        }
        nextQuery = query;

        String debug = "";
        // At most one thread waits to start: another Query before it runs only overwrites the
        // pending fields, and that thread picks up the latest ones.
        if(!waitingToStart)
        {
            waitingToStart = true;
            Thread thread = new Thread(this);

            thread.setPriority(2);
            thread.start();
            debug = "created a new thread";
        }
        else
        {
            debug = "there is already awaiting thread";
        }

        Logs.logFineSilently(debug);
        cancel = false;
        condition.signalAll();
        lock.unlock();
    }

    public void CancelSearch()
    {
        Logs.logFineSilently("Cancel search called");
        lock.lock();
        if(nextTaskListener != null)
        {
            nextTaskListener.taskFinished();
        }
        nextTaskListener = null;
        cancel = true;
        condition.signalAll();
        lock.unlock();
    }

    public boolean getCancel()
    {
        lock.lock();
        boolean waiting = (cancel || waitingToStart);
        lock.unlock();
        if(waiting)
            Logs.logFineSilently("getCancel = true");
        return waiting;
    }

    public void run()
    {
        Logs.logFineSilently("DocumentListBlast.run");
        lock.lock();
        Logs.logFineSilently("obtained run lock");

        while(searching)
        {
            Logs.logFineSilently("already searching, so waiting");
            try
            {
                condition.await();
            } catch(InterruptedException e)
            {
            }
        }

        Logs.logFineSilently("not currently searching");
        // Cleared before getCancel, so this thread aborts only if CancelSearch ran after the last
        // Query; in that case searching is never set.
        waitingToStart = false;
        if(getCancel())
        {
            condition.signalAll();
            lock.unlock();
            return;
        }

        searching = true;
        SearchQuery query = nextQuery;
        TaskListener listener = nextTaskListener;

        @SuppressWarnings({"unchecked"})
        ArrayList documents = (ArrayList)nextDocuments.clone();
        condition.signalAll();
        lock.unlock();
        Logs.logFineSilently("doing search work now");
        BlastDatabase database = new BlastDatabase();

        String queryString = (String)((Object[])query.getValues())[0];
        SearchQuery$SimilarityQuery similarityQuery = (SearchQuery$SimilarityQuery)query;
        WordMapper mapper=null;

        float cost2threshold=0;

        float egap = 0.5f;

            float matchKnob=0;
            Scores ss=null;

        boolean nuc = ( (similarityQuery.getAlphabet() == Sequence$Alphabet.NUCLEOTIDE));
        // The k-mer size is the query length, at least 1, capped at 11 for nucleotides and 3 for
        // proteins: a 20-letter nucleotide query uses 11, a 2-letter protein query uses 2.
        int kmerSize = queryString.length();
        if(kmerSize < 1) kmerSize = 1;
        if(nuc)
        {
            kmerSize = kmerSize < 11 ? kmerSize : 11;

            mapper = new NucleotideMapper(kmerSize);
            // setup scoring matrix for Nucleotide
            float onemismatch = -4;
            ss = new NucleotideScores(5,onemismatch);
            if(kmerSize >= 3)
            {
                // For k of 3 or more this is 5*(k-1) minus onemismatch (-4), so 5k-1: k=11 gives
                // 54 and k=3 gives 14; below 3 it is 5k, so 10 or 5.
                cost2threshold = (5*(kmerSize-1) -
                                  onemismatch);
            }
            else
            {
                cost2threshold = (5*kmerSize);
            }
        }
        else
        {
            kmerSize = kmerSize < 3 ? kmerSize : 3;

            mapper = new ProteinMapper(kmerSize);
            String substitutionMatrix  = "Blosum62";
            ss = ScoresFactory.generateScores(substitutionMatrix);

            if(kmerSize >= 3)
            {
                cost2threshold = 15.0f;
            }
            else if(kmerSize == 2)
                {
                    cost2threshold = 6.0f;
                }
                else
                {
                    cost2threshold = 3.0f;
                }
        }


        BlastQuery blastQuery = new BlastQuery(queryString, ss, egap,
												cost2threshold);


        database.initialise(mapper);

        int c = 0;
        long before = System.currentTimeMillis();

        Float[] scores = new Float[documents.size()];
        AnnotatedDocument bestmatch = null;




        List results = new ArrayList();
        database.setQuery(blastQuery);
        int im = documents.size();

        // count the documents whose sequence type matches the query
        for(int i = 0; i < im; i++)
          {
            if( getCancel())
              break;
            
  
                // The count c only feeds the timing log below: it is the number of documents whose
                // internal class fits the query's alphabet.
                AnnotatedDocument md = ((AnnotatedDocument)documents.get(i));
                Class internalDocumentClass = md.getInternalDocumentClass();

                if((nuc && NucleotideSequence.class.isAssignableFrom(internalDocumentClass)) ||
                   (!nuc && AminoAcidSequence.class.isAssignableFrom(internalDocumentClass)))
                    c++;
            }

          
        int doneCount=0; 
        for(int i = 0; i < im; i++)
          {
            if( getCancel())
              break;
            
            // Progress is doneCount over all documents, read before incrementing: with 4 documents
            // the messages show 0%, 25%, 50% and 75%.
            String msg = "Calculating similarity (" + (String.format("%1.0f",((float)doneCount)*100.0f / im)) + "% complete)";
            listener.descriptionChanged(msg);
            doneCount++;
           
  
                // Documents of the other alphabet keep a null score, which later clears their
                // similarity; matching ones start at 0.
                scores[i] = null;
                String sequence;
                AnnotatedDocument md = ((AnnotatedDocument)documents.get(i));
                sequence =null;
                Class internalDocumentClass = md.getInternalDocumentClass();
                if((nuc && NucleotideSequence.class.isAssignableFrom(internalDocumentClass)) ||
                   (!nuc && AminoAcidSequence.class.isAssignableFrom(internalDocumentClass)))
                {
                    Sequence s = ((Sequence)md.getInternalDocument());
                    scores[i] = 0.0f;
                    sequence = s.getSequenceString();
                }

                if(sequence != null)
                {
                    Comparable match = database.search(sequence);



                    if (match != null)
                    {
                        results.add (match);
                        // The index ties each match back to its document after results is sorted.
                        match.documentIndex = i;


                    }
                }
            }

        int timeElapsed=(int)(System.currentTimeMillis() - before);
        Logs.logFineSilently("took " + timeElapsed +  " to score " + c + " sequences");
        Collections.sort(results);
            if(!getCancel())
            {
                for (int i = 0; i < scores.length; i++) {
                    Float v = scores[i];
                    Percentage percentage = null;
                    if(v != null)
                        percentage = new Percentage(v);
                    AnnotatedDocument md = ((AnnotatedDocument)documents.get(i));
                    md.setSimilarityScore(percentage);
                }
            // Scores are scaled by the best match with a floor of 1: raw scores 8 and 4 become
            // 100% and 50%, while a lone 0.5 becomes 50%.
            float max = 1.0f;
            for (int i = 0; i < results.size();i++)
                {
                Comparable match =(Comparable)results.get(i);
                max=Math.max(max,match.score);

            }
            for (int i = 0; i < results.size();i++)
                {
                Comparable match = (Comparable)results.get(i);
                AnnotatedDocument md = ((AnnotatedDocument)documents.get(match.documentIndex));
                float percentageSimilarity =  100*match.score/max;
                md.setSimilarityScore(new Percentage(percentageSimilarity));
            }

            String error ="";
            listener.taskFailed(error);

        }

        Logs.logFineSilently("finished searching");
        // Clearing searching and signalling lets a thread waiting in run go ahead; this also runs
        // after a cancelled search.
        lock.lock();
        searching = false;
        condition.signalAll();
        Logs.logFineSilently("finally finished searching");
        lock.unlock();
    }

}
