/*
 * Runs a BLAST-style similarity search over documents gathered in memory and reports each hit with
 * an E value. applyQuery stores the alphabet and search text and sets searching, and both
 * buildDocumentTypeQuery and runBlast read that state, so applyQuery must come first. addDocument
 * collects the candidates. runBlast then scores each one, sorts the hits and passes them with
 * their E values through the adjuster to the callback.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

final class BlastSearch {
    /**
     * Custom field under which each hit's E value is handed to the adjuster and the callback.
     */
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
    private RetrieveCallback callback;
    private String searchText = null;
    private SequenceDocument.Alphabet alphabet = null;
    /**
     * Becomes true only when applyQuery sees a similarity search type; nothing here resets it.
     */
    boolean searching = false;
    private List<AnnotatedPluginDocument> documents;

    public BlastSearch(RetrieveCallback callback) {
        this.callback = callback;
        documents = new ArrayList<AnnotatedPluginDocument>();
    }

    protected void applyQuery(Query query) {
        // A missing searchType or "Text Search" leaves the state untouched; any other value starts
        // a similarity search, nucleotide only for "Nucleotide Similarity Search" and protein
        // otherwise. The query must then be a BasicSearchQuery or the cast fails.
        if ((query.getExtendedOptionValue("searchType") == null || query.getExtendedOptionValue("searchType").equals("Text Search")) == false) {
            alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity Search") ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            searchText = ((BasicSearchQuery)query).getSearchText();
            searching = true;
        }
    }

    protected boolean runBlast(WritableDatabaseService.SearchResultPropertiesAdjuster  adjuster) throws DocumentOperationException {
        String searchString = searchText;
        boolean isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        int queryLength = searchString.length();
        if(queryLength <= 0) {
            queryLength = 1; // an empty query is mapped as length 1
        }

        int bestSoFarScore = 0;
        Scores scoringMatrix;
        WordMapper mapper;
        if(isNucleotide) {
            // Word size is capped at 11, e.g. a 20-letter query gives word size 11 and a threshold
            // of 5*10 - (-4) = 54, while a 2-letter query gives word size 2 and 5*2 = 10.
            int wordSize = Math.min(queryLength, 11);
            mapper = WordMapper.nucleotideMapper(wordSize);
            int matchScore = 5;
            int nonMatchScore = -4;

            scoringMatrix = new NucleotideScores(matchScore, nonMatchScore);
            if(wordSize >= 3) {
               bestSoFarScore = matchScore*(wordSize-1) - nonMatchScore;
            }
            else {
               bestSoFarScore = matchScore*wordSize;
            }
        }
        else {
            // Because queryLength is at least 1, wordSize is 1, 2 or 3, and the checks below set
            // the threshold to 3, 6 or 15 respectively.
            int wordSize = Math.min(queryLength, 3);
            mapper = WordMapper.proteinMapper(wordSize);
            scoringMatrix = ScoresFactory.generateScores("Blosum62");
            bestSoFarScore = wordSize * 5;

            if(wordSize == 1) bestSoFarScore = 3;
            if(wordSize == 2) bestSoFarScore = 6;
            if(wordSize == 3) bestSoFarScore = 15;
        }

        GeneiousBlast geneiousBlast = new GeneiousBlast(mapper, scoringMatrix, searchString, bestSoFarScore);

        List<GeneiousBlast.BlastResult> unsortedResults = new ArrayList<GeneiousBlast.BlastResult>();
        long totalSequenceLength = 0;
        int documentCount = documents.size();

        for (int i = 0; i < documentCount; i++) {
            // The percentage is truncated, e.g. document 3 of 12 shows 25%. A true return from
            // setStatus means the user cancelled, which runBlast reports by returning true.
            String message = "Blasting " + documentCount + " documents " + (int)(i*100.0/documentCount) + "%";
            if (callback.setStatus(message, -1, false, -1, -1, -1)) {
                return true;  // user canceled the search.
            }
            AnnotatedPluginDocument annotatedDoc = documents.get(i);
            // Documents whose content is unavailable are skipped and add nothing to
            // totalSequenceLength, which feeds every E value.
            SequenceDocument sequence = (SequenceDocument)annotatedDoc.getDocumentOrNull();
            if(sequence != null) {
                String sequenceString = sequence.getSequenceString();
                totalSequenceLength += sequenceString.length();
                GeneiousBlast.BlastResult result = geneiousBlast.scoreSequence(sequenceString);
                if(result != null) {
                    unsortedResults.add(result);
                    // Keeps the index into documents so that each hit can be mapped back to its
                    // document after sorting.
                    result.sequenceID = i;
                }
            }
        }
        if (callback.setStatus("Sorting " + unsortedResults.size() + " results", -1, false, -1, -1, -1)) {
            return true;  // user canceled the search.
        }
        // The order comes from BlastResult's own comparison.
        Collections.sort(unsortedResults);

        for (GeneiousBlast.BlastResult result : unsortedResults) {
            AnnotatedPluginDocument annotatedDoc = documents.get(result.sequenceID);
            // Uses the real text length rather than the adjusted queryLength, so an empty query
            // yields an E value of 0.
            double eValue = computeEValue(result.score, searchString.length(), totalSequenceLength);
            EValue eValueWrapper = new EValue(eValue, 2);
            Map<String,Object> resultFields = new HashMap<String, Object>();
            resultFields.put(eValueField.getCode(), eValueWrapper);
            // The adjuster may change the fields before the document is added; a true return from
            // add ends the search as cancelled.
            adjuster.adjustProperties(annotatedDoc,resultFields);
            if(callback.add(annotatedDoc, resultFields)) {
                return true; // user canceled the search
            }
        }
        return false;
    }

    /**
     *   Statistical estimate of the quality of a match.
     *
     *  @param rawScore the raw alignment score
     *  @param queryLength the length of the query sequence
     *  @param totalSequenceLength the total length of all the sequences being searched
     */
    private double computeEValue(double rawScore, int queryLength, long totalSequenceLength) {
        double k = 1.0;
        // Computes k*m*n*e^-score with k fixed at 1, e.g. a 10-letter query against 1000 searched
        // letters at score 5 gives 10*1000*e^-5 ≈ 67.4.
        return k*queryLength*totalSequenceLength*Math.exp(-1*rawScore);

    }

    public void addDocument(AnnotatedPluginDocument annotatedDoc) {
        documents.add(annotatedDoc);
    }

    /**
     * Only includeSubfolders is carried over from the given query. The type is nucleotide when the
     * alphabet is NUCLEOTIDE and amino acid otherwise, including while the alphabet is still
     * unset.
     */
    public Query buildDocumentTypeQuery(Query query) {
        Map<String,Object> extendedOptions = new HashMap<String, Object>();
        Object includeSubfolders = query.getExtendedOptionValue("includeSubfolders");
        extendedOptions.put("includeSubfolders", includeSubfolders);

        String documentTypeName = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";

        return Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL,
                                           new Object[] { documentTypeName},
                                           extendedOptions);
    }
}
