package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

/**
 * This class is used to build a query-centric alignment from the pairwise hits of a similarity search operation.
 * <p/>
 * Hits are grouped by the reading frame of the query they were found in, and the frame with the most hits is used.
 * Gaps in the query part of a hit represent an indel event between the matched residues. Multiple base indels are
 * represented by adding additional columns in the alignment between the query residues, so that every hit fits.
 */
public class QueryCentricAlignmentBuilder {
    /**
     * Stays null until set by the constructor; buildAlignment returns null while it is null.
     */
    private SequenceDocument query;

    public QueryCentricAlignmentBuilder(SequenceDocument query) {
        this.query = query;
    }

    /**
     * Sticky: once any hit shows a translated search, every later hit is treated as translated
     * too.
     */
    boolean translatedSearch = false;
    /**
     * Hits grouped by reading frame. The null key (allowed by HashMap) holds untranslated hits and
     * translated hits whose frame could not be parsed.
     */
    Map<Integer, List<SequenceAlignmentDocument>> hitsByFrame = new HashMap<Integer, List<SequenceAlignmentDocument>>();

    /**
     * Only pairwise hits are kept. Sequence 0 is the query side of the hit and sequence 1 is the
     * subject.
     */
    public void addSearchHit(SequenceAlignmentDocument hit) {
        if (hit.getNumberOfSequences() != 2) {
            return; //only support pairwise alignments
        }
        SequenceDocument.Alphabet queryAlphabet = SequenceUtilities.getAlphabet(query);
        // && binds tighter than ||, so a search counts as translated when the query is nucleotide
        // but the hit's query side is not.
        translatedSearch = translatedSearch || queryAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE && queryAlphabet != SequenceUtilities.getAlphabet(hit.getSequence(0));
        String translationFrame = getFieldString(hit, "translationFrame");
        String queryFrame = getFieldString(hit, "QUERYFRAME");
        Integer frame = null;

        if(translatedSearch) {
            if (translationFrame != null) {
                try {
                    // A leading '+' is stripped, so "+2" parses as 2. A value that still fails to
                    // parse leaves the hit in the null frame.
                    frame = Integer.parseInt(translationFrame.replace("+", ""));
                } catch (NumberFormatException ignore) {
                }
            } else if (queryFrame != null) {
                try {
                    frame = Integer.parseInt(queryFrame);
                } catch (NumberFormatException ignore) {
                }
            }
        } else if ("C".equalsIgnoreCase(queryFrame) || "-1".equals(translationFrame)) {
            //TODO: Do we need to reverse complement annotations too?
            hit = new DefaultAlignmentDocument(new SequenceDocument[] {SequenceExtractionUtilities.reverseComplement(hit.getSequence(0)), SequenceExtractionUtilities.reverseComplement(hit.getSequence(1))}, null, null, hit.getName());

        }
        List<SequenceAlignmentDocument> frameHits = hitsByFrame.get(frame);
        if (frameHits == null) {
            frameHits = new ArrayList<SequenceAlignmentDocument>();
            hitsByFrame.put(frame, frameHits);
        }
        frameHits.add(hit);
    }

    private String getFieldString(SequenceAlignmentDocument hit, String fieldName) {
        String result = null;
        Object frameObject = hit.getFieldValue(fieldName);
        if (frameObject != null) {
            result = frameObject.toString();
        }
        return result;
    }

    /**
     * Uses only the frame with the most hits. The comparison is strict, so a tie goes to whichever
     * frame the HashMap yields first. Returns null when there are no hits or query, the frame
     * sequence is empty, or no hit matches it.
     */
    public SequenceAlignmentDocument buildAlignment() {
        int max = 0;
        Integer maxReadingFame = null;
        for (Map.Entry<Integer, List<SequenceAlignmentDocument>> entry : hitsByFrame.entrySet()) {
            int size = entry.getValue().size();
            if (size > max) {
                max = size;
                maxReadingFame = entry.getKey();
            }
        }

        if (max < 1 || query == null) {
            return null;
        }
        List<SequenceAlignmentDocument> hits = hitsByFrame.get(maxReadingFame);
        // A non-null frame translates the query, so querySequence is in the same alphabet as the
        // hits' query rows.
        String querySequence = getFrameSequence(query, maxReadingFame);
        int queryLength = querySequence.length();
        if (queryLength == 0) {
            return null;
        }
        // The row type follows the hit's query row, not the original query, so a translated search
        // gives an amino-acid query row.
        boolean isNucleotide = hits.get(0).getSequence(0) instanceof NucleotideSequenceDocument;

        //Gap lengths.  Index 0 is gap between query[0] and query[1]
        int[] gapsLengths = getGapLengths(querySequence, hits);

        if (gapsLengths == null) {
            return null; //no hits matched the query!
        }

        List<String> finishedSequences = new ArrayList<String>();
        List<SequenceDocument> finishedSequenceDocuments = new ArrayList<SequenceDocument>();

        // One dash is inserted per reserved gap column before each residue after the first. For
        // example, query "ACG" with gaps [2,0] gives "A--CG".
        StringBuilder queryGaps = new StringBuilder();
        for (int i = 0; i < queryLength; i++) {
            if (i > 0) {
                for (int j = 0; j < gapsLengths[i - 1]; j++) {
                    queryGaps.append("-");
                }
            }
            queryGaps.append(querySequence.charAt(i));
        }
        DefaultSequenceDocument queryDocument = isNucleotide ?
            new DefaultNucleotideSequence("Query", "The blast query used to generate these results", querySequence, new Date()) :
            new DefaultAminoAcidSequence("Query", "The blast query used to generate these results", querySequence, new Date());
        // Annotations are copied only for an untranslated query without gaps, where their
        // positions still line up with querySequence.
        if (maxReadingFame == null  && !CharSequenceUtilities.contains(this.query.getCharSequence(), '-')) {
            queryDocument.setAnnotations(this.query.getSequenceAnnotations());
        }
        finishedSequenceDocuments.add(queryDocument);
        finishedSequences.add(queryGaps.toString());
        for (SequenceAlignmentDocument hit : hits) {
            // Upper-cased because querySequence is upper case and matching is case-sensitive.
            String hitAlignedToQuery = hit.getSequence(0).getSequenceString().toUpperCase();
            //remove the gaps since this is now not the aligned sequence, but the region of the query that it matches
            String hitQuerySequence = hitAlignedToQuery.replace("-", "");
            if (hitQuerySequence.length() == 0) {
                //the query part of the match consists only of gaps
                throw new RuntimeException("We got a blast result where the match to the query is all gaps!:\n" +
                        "Query = " + querySequence + "\n" +
                        "MQuery= " + hitAlignedToQuery + "\n");
            }
            char unknownResidue = SequenceUtilities.getAlphabet(hit.getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE  ? 'N' : 'X';

            // Takes the first occurrence, the same rule getGapLengths used, so both place a hit at
            // the same query position.
            int index = findMatchStart(querySequence, hitQuerySequence, unknownResidue);

            SequenceDocument resultDoc = hit.getSequence(1);

            // Copies the whole subject under the hit's name for the document list. The row text
            // itself comes from keeper.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(
                    Arrays.asList(new SequenceAnnotationInterval(1, resultDoc.getSequenceLength()))
            );
            options.setTruncateAnnotationsIfNecessary(true);
            options.setOverrideName(hit.getName());
            options.setAllowReverseComplement(false);
            SequenceDocument gaplessKeeper = SequenceExtractionUtilities.extractIntervals(resultDoc, options);
            finishedSequenceDocuments.add(gaplessKeeper);
            String keeper = resultDoc.getSequenceString();
            if (index < 0) {
                System.out.println(hitQuerySequence + "\n" + querySequence);
                throw new RuntimeException("The resulting gapless query is not a sub-string of the original query.");
            }
            assert index >= 0;

            // Both rows are walked column by column, so they must be the same length.
            if (keeper.length() != hitAlignedToQuery.length()) {
                throw new RuntimeException("The alignment " + hit.getName() + " contains different length sequences!. Seq 0 length=" + hitAlignedToQuery.length() + " seq 1 length=" + keeper.length());
            }

            // Each unmatched leading residue takes one column plus its following gap columns. With
            // index 2 and gaps [1,0], that is 3 dashes, matching "A-CG".
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < index; i++) { //pad out all the bases we didn't match
                builder.append("-");
                for (int j = 0; j < gapsLengths[i]; j++) {
                    builder.append("-");
                }
            }
            // toPad holds the gap columns still owed after the last query residue. Each hit column
            // with a query gap fills one of them, and the rest become dashes before the next
            // residue. For example, 3 reserved columns and 1 hit gap leave 2 dashes.
            int queryPosition = index;
            int toPad = 0;
            for (int i = 0; i < keeper.length(); i++) {
                char queryChar = hitAlignedToQuery.charAt(i);
                if (queryChar != '-') { //if got a base, then pad out with gaps as needed (to represent indels)
                    for (int j = 0; j < toPad; j++) {
                        builder.append("-");
                    }
                    // The last column reserves nothing, because the trailing loop below adds the
                    // remaining gap columns.
                    if (i < keeper.length() - 1) { //so we avoid adding spurious padding at the end of the match
                        toPad = gapsLengths[queryPosition];
                    }
                    queryPosition++;
                } else {
                    toPad--; //gapped alignments can't have a subject character with padding, so we'll always have already made enough space for the indel
                }
                builder.append(keeper.charAt(i));
            }
            // Starts at the last matched residue and adds one column for each remaining residue
            // plus the gaps between them. This makes every row as long as the gapped query.
            for (int i = index + hitQuerySequence.length() - 1; i < queryLength - 1; i++) { //pad out all the rest of the bases we didn't match
                builder.append("-");
                for (int j = 0; j < gapsLengths[i]; j++) {
                    builder.append("-");
                }
            }
            finishedSequences.add(builder.toString());
        }

        // Documents and strings are parallel lists, with the query at index 0.
        return new DefaultAlignmentDocument(finishedSequenceDocuments.toArray(new SequenceDocument[finishedSequenceDocuments.size()]), finishedSequences.toArray(new String[finishedSequences.size()]), null, null, null, ProgressListener.EMPTY);

    }

    /**
     * Gets the number of gaps to display between each base in the query, to represent the indel events found there.  This is the max number of gaps needed to represent any indel event at that base.
     *
     * @param query - the contiguous query string.
     * @param hits  - the hits we've found
     * @return - an array, one element per pair of adjacent bases in the query, giving the number of gaps to be inserted between them when the alignment is built. The array is 0 indexed, so the first element
     *         of the array is the number of gaps to insert between the 0th and 1st base in our query. Returns null if no hit matched the query.
     */
    private int[] getGapLengths(CharSequence query, List<SequenceAlignmentDocument> hits) {
        // Has one entry per adjacent residue pair. buildAlignment returns before this for an empty
        // query, which would give a negative array size.
        int[] gapsLengths = new int[query.length() - 1];
        // Becomes true as soon as any hit matches, so null is returned only when no hit matched.
        boolean allHitsWereSubSequencesOfQuery = false;
        // Iterates over a copy because unmatched hits are removed from the caller's list.
        // buildAlignment then loops only over hits that matched.
        for (SequenceAlignmentDocument hitDoc : new ArrayList<SequenceAlignmentDocument>(hits)) {
            SequenceDocument queryOfHit = hitDoc.getSequence(0);
            String queryOfHitAligned = queryOfHit.getSequenceString().toUpperCase();
            String queryOfHitGapless = queryOfHitAligned.replace("-", "");
            char unknownResidue = SequenceUtilities.getAlphabet(queryOfHit) == SequenceDocument.Alphabet.NUCLEOTIDE  ? 'N' : 'X';
            int matchStart = findMatchStart(query, queryOfHitGapless, unknownResidue);
            if (matchStart < 0) {
                // The query of the match should be a sub sequence of the main query!
                if (!Program.isRunningFromADistribution()) {
                    String message = "Found a match where the match-query is not a subsequence of the query!\n" +
                            "Query       =" + query + "" +
                            "\nResult Query=" + queryOfHitGapless +
                            "\nResult Query=" + hitDoc.getSequence(0).getSequenceString() +
                            "\nResult Seque=" + hitDoc.getSequence(1).getSequenceString() + "\n";
                    throw new IllegalArgumentException(message);
                }
                hits.remove(hitDoc); // not a subsequence of the query, so leave it out of the alignment
                continue;
            }
            allHitsWereSubSequencesOfQuery = true;
            assert matchStart >= 0;
            int position = matchStart;
            int maxGap = 0;

            // Counts consecutive query gaps before each residue and keeps the largest count seen
            // for that gap slot. For example, "AC--G" at 0 sets gaps[1] to at least 2. Gaps before
            // the first residue or after the last are not recorded.
            for (char c : queryOfHitAligned.toCharArray()) {
                if (c == '-') {
                    maxGap++;
                } else {
                    if (position > matchStart) { // don't add gaps at the start of the hit
                        gapsLengths[position - 1] = Math.max(gapsLengths[position - 1], maxGap);
                    }
                    position++;
                    maxGap = 0;
                }
            }
        }
        return allHitsWereSubSequencesOfQuery ? gapsLengths : null;
    }

    private int findMatchStart(CharSequence query, CharSequence sequenceString, char unknownResidueChar) {
        // Only the hit side becomes a pattern: unknown residues match anything, '*' is literal,
        // and U and T match each other. Returns the first match start, or -1.
        String regex = sequenceString.toString().replace(unknownResidueChar, '.'); //replace all unknown bases by .
        regex = regex.replace("*", "\\*");   //protect stops from regex wildcard
        regex = regex.replaceAll("[UT]", "[UT]"); //match either u or t for simplicity sake, even if ambiguous
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(query);
        int index = -1;
        if (matcher.find()) {
            index = matcher.start();
        }
        return index;
    }

    /**
     * Gets the part of the sequence from the specified frame.
     * <p/>
     * returns the reverse complement if frame is "C", the translation if frame is an Integer, and the sequence itself otherwise.
     *
     * @param doc   the document to get the frame from
     * @param frame the frame to get the sequence from
     * @return the sequence as an upper case string without gaps.
     */
    private String getFrameSequence(SequenceDocument doc, Object frame) {
        // Frames are 1-based and a negative frame reads from the far end. For example, -2
        // translates from the last position back to 1 with offset 1.
        if (frame != null) {
            if ("C".equalsIgnoreCase(frame.toString())) {
                doc = SequenceExtractionUtilities.reverseComplement(doc);
            } else {
                if (frame instanceof Integer) {
                    int f = (Integer) frame;
                    int start = 1;
                    int stop = doc.getSequenceLength();
                    if (f < 0) {
                        start = stop;
                        stop = 1;
                        f = Math.abs(f);
                    }
                    frame = f - 1;
                    SequenceExtractionUtilities.ExtractionOptions loptions = new SequenceExtractionUtilities.ExtractionOptions(start, stop);
                    loptions.setTranslation(GeneticCode.UNIVERSAL, (Integer) frame);
                    doc = SequenceExtractionUtilities.extractIntervals(doc, loptions);
                }
            }
        }
        // Gapless and upper case so hits' gapless upper-case query rows can be matched against it.
        return SequenceUtilities.removeGaps(CharSequenceUtilities.asUpperCase(doc.getCharSequence())).toString();
    }
}
