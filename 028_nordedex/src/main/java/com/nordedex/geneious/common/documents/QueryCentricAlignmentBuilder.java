/*
 * Merges pairwise search-result alignments, each with the query in row 0 and the hit in row 1,
 * into one multiple alignment laid out along the query. addSearchHit sorts each result into a list
 * under a frame key, and buildAlignment later reads those lists, so all hits must be added first.
 * buildAlignment takes the frame with the most hits and derives the ungapped query for that frame.
 * It records, for each query letter, the largest number of gap columns any hit puts after it, then
 * pads the query row and every hit row with that many gaps so that all rows share the same
 * columns. queryTranslated is shared state: once any hit shows a nucleotide query aligned as a
 * non-nucleotide row, every later hit is keyed by its parsed frame.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class QueryCentricAlignmentBuilder {
    /**
     * The query as given, possibly gapped; if it is null, buildAlignment returns null.
     */
    private SequenceDocument query;

    public QueryCentricAlignmentBuilder(SequenceDocument sequence) {
        query = sequence;
    }

    /**
     * Only ever ORed to true, so hits filed before it turns true keep the key they got at the
     * time.
     */
    boolean queryTranslated = false;

    /**
     * A two-row alignment plus optional annotations; when these are non-null they replace the hit
     * sequence's annotations in the output.
     */
    private static class SearchHit {
        SequenceAlignmentDocument alignment;
        List<SequenceAnnotation> annotations;

        private SearchHit(SequenceAlignmentDocument alignment, List<SequenceAnnotation> annotations) {
            this.alignment = alignment;
            this.annotations = annotations;
        }
    }

    /**
     * Keys are parsed frame numbers, or null when the search was not translated or the frame field
     * was absent or unparseable; HashMap accepts the null key.
     */
    Map<Integer, List<SearchHit>> hitsByFrame = new HashMap<Integer, List<SearchHit>>();

    /**
     * @param document - A search result.
     */
    public void addSearchHit(SequenceAlignmentDocument document) {
        addSearchHit(document, null);
    }

    /**
     * @param document - A search result.
     */
    public void addSearchHit(SequenceAlignmentDocument document, List<SequenceAnnotation> additionalAnnotations) {
        // Only pairwise alignments can be merged, so any other result is dropped without notice.
        if(document.getNumberOfSequences() != 2) {
            return;
        }
        SequenceDocument.Alphabet queryAlphabet = SequenceUtilities.getAlphabet(query);
        // The search counts as translated when the query is nucleotide but the aligned query row
        // is not.
        queryTranslated = queryTranslated || (queryAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                    && queryAlphabet != SequenceUtilities.getAlphabet(document.getSequence(0)));
        String cFrame = getFieldValueAsString(document, "translationFrame");
        String qFrame = getFieldValueAsString(document, "QUERYFRAME");
        if(qFrame == null) {
            qFrame = getFieldValueAsString(document, "originalQueryFrame");
        }

        Integer frameKey = null;
        if(queryTranslated) {
            if(cFrame != null) {
                try {
                    // "+2" becomes "2" and parses to 2, while "-1" parses directly to -1.
                    cFrame = cFrame.replace("+", "");
                    frameKey = Integer.parseInt(cFrame);
                } catch(NumberFormatException ex) {
                    //ignore, frameKey will be null
                }
            }
            else if(qFrame != null) {
                try {
                    // A non-numeric value such as "C" fails to parse and leaves the key null.
                    frameKey = Integer.parseInt(qFrame);
                } catch(NumberFormatException ex) {
                    //ignore, frameKey will be null
                }
            }
        }
        else if("C".equalsIgnoreCase(qFrame) || "-1".equals(cFrame)) {
            // For an untranslated complement-strand hit, both rows are reverse-complemented so the
            // query row reads in the query's forward direction; the key stays null.
            document = new DefaultAlignmentDocument(new SequenceDocument[] {
                    SequenceExtractionUtilities.reverseComplement(document.getSequence(0)),
                    SequenceExtractionUtilities.reverseComplement(document.getSequence(1))
            }, null, null, document.getName());
        }
        // Group the hit under its frame key, creating the list on first use.
        List<SearchHit> sequences = hitsByFrame.get(frameKey);
        if(sequences == null) {
            sequences = new ArrayList<SearchHit>();
            hitsByFrame.put(frameKey, sequences);
        }
        sequences.add(new SearchHit(document, additionalAnnotations));
    }

    /**
     * Returns the field's toString, or null when the field is absent.
     */
    private String getFieldValueAsString(SequenceAlignmentDocument document, String key) {
        String fieldValue = null;
        Object field = document.getFieldValue(key);
        if(field != null) {
            fieldValue = field.toString();
        }
        return fieldValue;
    }

    public DefaultAlignmentDocument buildAlignment() {
        // Pick the frame with the most hits; because the comparison is strict, a tie goes to
        // whichever key the HashMap yields first.
        Integer biggestKey = null;
        int maxSize = 0;
        for(Map.Entry<Integer, List<SearchHit>> entry : hitsByFrame.entrySet()) {
            int size = entry.getValue().size();
            if(size > maxSize) {
                maxSize = size;
                biggestKey = entry.getKey();
            }
        }
        if(maxSize < 1 || query == null) {
            return null;
        }
        List<SearchHit> hits = hitsByFrame.get(biggestKey);
        // This is the query's ungapped, uppercased letters in the chosen frame, translated when
        // the key is an integer.
        String frameSequence = getFrameSequence(query, biggestKey);

        int frameSeqLen = frameSequence.length();
        if(frameSeqLen == 0) {
            return null;  //the sequence is all gaps in this reading frame
        }
        // The first hit's query row decides whether the new query row is built as an amino-acid or
        // a nucleotide document.
        boolean isTranslated = !(hits.get(0).alignment.getSequence(0) instanceof NucleotideSequenceDocument);
        //numGapsPerQueryLetter holds the maximum number of gaps found for every letter in this reading frame.
        //numGapsPerQueryLetter[0] holds the maximum number of gaps found between the first and second letters of the query sequence.
        //Therefore there are 1 fewer elements in numGapsPerQueryLetter than the length of the sequence
        int[] numGapsPerQueryLetter = calculateGapCounts(frameSequence, hits);


        if(numGapsPerQueryLetter == null) {
            return null;    //all hits are invalid data, so give up
        }
        List<CharSequence> newAlignmentData = new ArrayList<CharSequence>();
        List<SequenceDocument> newAlignmentSequences = new ArrayList<SequenceDocument>();
        //Add the query sequence to the alignment
        StringBuilder data = new StringBuilder();
        // Each letter after the first is preceded by the gap count of the letter before it; for
        // example "ACG" with counts [2,0] gives "A--CG".
        for(int i = 0; i < frameSeqLen; i++) {
            if(i > 0) {
                for(int j = 0; j < numGapsPerQueryLetter[i-1]; j++) {
                    data.append("-");
                }
            }
            data.append(frameSequence.charAt(i));
        }
        // The document holds the ungapped frame sequence, and the gapped row goes into
        // newAlignmentData at the same index.
        SequenceDocument newQuery = isTranslated ? new DefaultAminoAcidSequence("Query", "The blast query used to generate these results", frameSequence, new Date())
                                                : new DefaultNucleotideSequence("Query", "The blast query used to generate these results", frameSequence, new Date());
        // Annotations are copied only for the null key with an ungapped query, because only then
        // do positions in the query match the frame sequence.
        if(biggestKey == null && !CharSequenceUtilities.contains(query.getCharSequence(), '-')) {
            ((DefaultSequenceDocument) newQuery).setAnnotations(query.getSequenceAnnotations());
        }
        newAlignmentSequences.add(newQuery);
        newAlignmentData.add(data.toString());

        for(SearchHit hit : hits) {
            String alignedQuery = hit.alignment.getSequence(0).getSequenceString().toUpperCase();
            String gaplessQuery = alignedQuery.replace("-", "");
            if(gaplessQuery.length() == 0) {
                throw new RuntimeException("We got a blast result where the match to the query is all gaps!:\n" +
                        "Query = "+frameSequence+"\n" +
                        "MQuery= "+alignedQuery+"\n");
            }
            // This is the position of the hit's first query letter within the frame sequence.
            int hitOffsetFromQueryStart = findMatchStart(frameSequence, gaplessQuery,
                    SequenceUtilities.getAlphabet(hit.alignment.getSequence(0)));
            SequenceDocument fullLengthHit = hit.alignment.getSequence(1);

            // The whole hit, from 1 to its length, is extracted with annotations truncated where
            // needed and no reverse complement.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(Arrays.asList(new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, fullLengthHit.getSequenceLength())}));
            options.setTruncateAnnotationsIfNecessary(true);
            options.setOverrideName(hit.alignment.getName());
            options.setAllowReverseComplement(false);
            options.setOverrideName(fullLengthHit.getName());

            SequenceDocument hitSequence = SequenceExtractionUtilities.extractIntervals(fullLengthHit, options);
            // Supplied annotations replace the extracted ones, and a copy is made editable first
            // if the extracted sequence is not.
            if(hit.annotations != null) {
                SequenceDocumentWithEditableAnnotations editableSequence;
                if(hitSequence instanceof SequenceDocumentWithEditableAnnotations) {
                    editableSequence = (SequenceDocumentWithEditableAnnotations)hitSequence;
                }
                else {
                    editableSequence = SequenceUtilities.createSequenceCopyEditable(hitSequence);
                }
                editableSequence.setAnnotations(hit.annotations);
                hitSequence = editableSequence;
            }

            newAlignmentSequences.add(hitSequence);

            // The gapped hit row shares its columns with alignedQuery, which the length check
            // below enforces.
            String alignedHit = fullLengthHit.getSequenceString();
            // calculateGapCounts has already thrown for such hits or removed them from this same
            // list.
            if(hitOffsetFromQueryStart < 0) {
                System.out.println(gaplessQuery+"\n"+frameSequence);
                throw new RuntimeException("The resulting gapless query is not a sub-string of the original query.");
            }
            assert hitOffsetFromQueryStart >= 0;
            if(alignedHit.length() != alignedQuery.length()) {
                throw new RuntimeException("The alignment "+hit.alignment.getName()+" contains different length sequences!. Seq 0 length="+alignedQuery.length()+" seq 1 length="+alignedHit.length());
            }
            StringBuilder nextAlignmentSequence = new StringBuilder();
            //set the correct number of '-' for where the sequence starts to match the query
            for(int i = 0; i < hitOffsetFromQueryStart; i++) {
                nextAlignmentSequence.append("-");
                for(int j = 0; j < numGapsPerQueryLetter[i]; j++) {
                    nextAlignmentSequence.append("-");
                }
            }

            //add the aligned sequence
            int newAlignmentSequencesIndex = hitOffsetFromQueryStart;
            int gapsBeforeNextQueryLetter = 0;   //number of gaps still to pad before the next query letter
            // A query-gap column means this hit already fills one padding column, so the pending
            // count drops. At a query letter, the rest of the padding is written and the next
            // maximum is loaded. For example, with counts [2,0], the rows "A-CG"/"ATCG" become
            // "AT-CG", which lines up with "A--CG".
            for(int i = 0; i < alignedHit.length(); i++) {
                if(alignedQuery.charAt(i) == '-') {
                    gapsBeforeNextQueryLetter--;
                }
                else {
                    for(int j = 0; j < gapsBeforeNextQueryLetter; j++) {
                        nextAlignmentSequence.append("-");   //pad with gaps where the query sequence contains the gaps, and the hit sequence does not
                    }
                    // The final column loads no count, because the hit's last letter may be the
                    // query's last letter, and the gap array has no entry after it.
                    if(i < alignedHit.length()-1) {
                        gapsBeforeNextQueryLetter = numGapsPerQueryLetter[newAlignmentSequencesIndex];
                    }
                    newAlignmentSequencesIndex++;
                }
                char c = alignedHit.charAt(i);
                nextAlignmentSequence.append(c);
            }
            //if the query is longer than the sequence add gaps to the end of the alignment
            for(int i = hitOffsetFromQueryStart + gaplessQuery.length() - 1; i < frameSeqLen-1; i++) {
                nextAlignmentSequence.append("-");
                for(int j = 0; j < numGapsPerQueryLetter[i]; j++) {
                    nextAlignmentSequence.append("-");
                }
            }

            newAlignmentData.add(nextAlignmentSequence.toString());
        }

        // Documents and row strings are passed in the same order, with the query first.
        return new DefaultAlignmentDocument(newAlignmentSequences.toArray(new SequenceDocument[newAlignmentSequences.size()]),
                newAlignmentData.toArray(new String[newAlignmentData.size()]), null, null, null, ProgressListener.EMPTY);
    }

    /**
     * Entry k holds the largest number of gap columns any hit places between query letters k and
     * k+1. The loop iterates over a copy so that bad hits can be removed from the caller's list.
     * It returns null when no hit could be placed; callers must pass a non-empty sequence, or the
     * array size is negative.
     */
    private int[] calculateGapCounts(CharSequence sequence, List<SearchHit> blastQueries) {
        int[] numGapsPerQueryLetter = new int[sequence.length()-1];
        boolean added = false;
        for(SearchHit hit : new ArrayList<SearchHit>(blastQueries)) {
            SequenceDocument query = hit.alignment.getSequence(0);
            String alignedQuery = query.getSequenceString().toUpperCase();
            String queryWithoutGaps = alignedQuery.replace("-", "");

            int offset = findMatchStart(sequence, queryWithoutGaps, SequenceUtilities.getAlphabet(query));
            if(offset < 0) {
                // In development runs a bad hit throws; in a distribution it is removed from the
                // shared list, so buildAlignment skips it.
                if(!Program.isRunningFromADistribution()) {
                    String report = "Found a match where the match-query is not a subsequence of the query!\n" +
                            "Query       =" + sequence + "" +
                            "\nResult Query=" + queryWithoutGaps +
                            "\nResult Query=" + hit.alignment.getSequence(0).getSequenceString() +
                            "\nResult Seque=" + hit.alignment.getSequence(1).getSequenceString() + "\n";
                    throw new IllegalArgumentException(report);
                }
                else{
                    blastQueries.remove(hit);   //these are some kind of corrupted search results, ignore them so we can still show the sequences we could find
                    continue;
                }
            }
            added = true;
            assert offset >= 0;
            int nextQueryLetter = offset;   //keeps track of what letter we are up to in the query
            // counter holds the gaps seen since the previous query letter.
            int counter = 0;
            for(char c : alignedQuery.toCharArray()) {
                if(c == '-') {
                    counter++;
                }   else {  //store the number of '-'s found before query letter 'nextQueryLetter'
                    // Gaps before the hit's first letter are not stored, and trailing gaps after
                    // its last letter are never stored either. For example, with "A--C" at offset
                    // 3, entry 3 becomes at least 2.
                    if(nextQueryLetter > offset) {
                        numGapsPerQueryLetter[nextQueryLetter-1] = Math.max(numGapsPerQueryLetter[nextQueryLetter-1], counter);
                    }
                    nextQueryLetter++;
                    counter = 0;
                }
            }
        }
        return added ? numGapsPerQueryLetter : null;
    }

    /**
     * Both strings are uppercased, and for nucleotides U becomes T. N or X in the match becomes a
     * regex dot, and ? and * are escaped. It returns the first match index or -1; a wildcard in
     * the query itself matches only the same letter.
     */
    private int findMatchStart(CharSequence query, CharSequence queryMatch, SequenceDocument.Alphabet alphabet) {
        boolean nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        int wildcardCharacter = nucleotide ? 'N' : 'X';
        query = query.toString().toUpperCase();
        queryMatch = queryMatch.toString().toUpperCase();

        if(nucleotide) {
            query = query.toString().replace('U', 'T');
            queryMatch = queryMatch.toString().replace('U', 'T');
        }
        String regex = queryMatch.toString().replace((char)wildcardCharacter, '.')
                .replace("?", "\\?")
                .replace("*", "\\*");
        try {
            Matcher matcher = Pattern.compile(regex).matcher(query);
            if(!matcher.find()) {
                return -1;
            }
            return matcher.start();
        } catch (Throwable e) {
            throw new RuntimeException("Regular expression failure in QueryCentricBuilder", e);
        }
    }

    /**
     * A null frame leaves the sequence unchanged, and "C" reverse-complements it. An integer frame
     * is translated with the universal code, and negative frames are extracted from the end back
     * to 1. For example, -2 gives start = length, end = 1 and frame offset 1. Gaps are then
     * removed and the letters uppercased.
     */
    private String getFrameSequence(SequenceDocument sequence, Object frame) {
        if(frame != null) {
            if("C".equalsIgnoreCase(frame.toString())) {
                sequence = SequenceExtractionUtilities.reverseComplement(sequence);
            }
            else if(frame instanceof Integer) {
                int i = (Integer) frame;
                int start = 1;
                int end = sequence.getSequenceLength();
                if(i < 0) {
                    start = end;
                    end = 1;
                    i = Math.abs(i);
                }
                int frameOffset = i - 1;

                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(start, end);
                options.setTranslation(GeneticCode.UNIVERSAL, frameOffset);
                sequence = SequenceExtractionUtilities.extractIntervals(sequence, options);
            }
        }
        return SequenceUtilities.removeGaps(CharSequenceUtilities.asUpperCase(sequence.getCharSequence())).toString();
    }
}
