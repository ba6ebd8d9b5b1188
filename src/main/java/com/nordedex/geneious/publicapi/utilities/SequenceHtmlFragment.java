/*
 * Builds an HTML fragment for a sequence document. It starts with a heading (the description, or
 * the name, or caller-supplied content instead), then adds a preformatted block holding a column
 * ruler and the residues in uppercase. A document has quality mode only if it is a
 * NucleotideGraphSequenceDocument whose qualities are present. In that mode each line holds 15
 * residues with a quality line above it; otherwise each line holds 50 residues. hasQualities picks
 * the ruler and the line width, and getQualityLines uses the same line-count formula, so quality
 * and sequence lines pair up by index. Only the first MAX_LENGTH residues are rendered, and longer
 * sequences end with "..." and a note.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Makes the HTML describing a sequence.
 *
 */
class SequenceHtmlFragment {


    /**
     * Each residue takes three columns here (the letter plus two spaces), matching the
     * three-character width of a padded quality value.
     */
    private static final int RESIDUES_ON_LINE_WITH_QUALITIES = 15;
    private static final int RESIDUES_ON_LINE_WITHOUT_QUALITIES = 50;

    // Only this many residues are shown
    private static final int MAX_LENGTH = 60000;


    /**
     * Order matters: the heading, then the ruler, then the body, then the closing tags. The length
     * note goes after the closed pre block.
     */
    public static String get(SequenceDocument sequence, String additionalContent) {

        StringBuilder html = new StringBuilder("");

        appendDescriptionAndAdditionalContent(sequence, additionalContent, html);

        int length = sequence.getSequenceLength();
        html.append("<p><b><pre>\n");

        html.append(
                getIndexLines(hasQualities(sequence))
        );

        html.append(
                getSequenceSection(sequence)
        );

        html.append("</pre></b></p>");

        if(length > MAX_LENGTH) {
            html.append("<h3>This sequence is very long (").append(length).append("). Only the first ").append(MAX_LENGTH).append(" characters shown.</h3>");
        }
        return html.toString();
                
    }

    /**
     * When additionalContent is non-null it replaces the heading entirely, and the description is
     * not emitted. A null or empty description falls back to the name.
     */
    private static void appendDescriptionAndAdditionalContent(SequenceDocument sequence, String additionalContent, StringBuilder html) {
        String description = sequence.getDescription();
        if (description == null || description.length() == 0) {
            description = sequence.getName();
        }
        if (additionalContent == null) {
            html.append("<p><b>")
                    .append(description)
                    .append("</b></p>");
        }
        else {
            if (additionalContent != null) {
                html.append(additionalContent);
            }
        }
    }

    /**
     * "Quals:" is six characters and each padded quality value is three, so a seven-space indent
     * places each residue under the middle column of its quality value.
     */
    private static String getSequenceLine(CharSequence sequence, int lineNumber, boolean hasQualities) {
        StringBuilder line = new StringBuilder();
        line.append(hasQualities ? "       " : "  ");
        if(hasQualities) {
            line.append(getSequenceFragmentWithQualities(sequence, lineNumber));
        }
        else{
            line.append(getSequenceFragmentWithoutQualities(sequence, lineNumber));
        }
        return line.toString();
    }

    private static String getSequenceFragmentWithQualities(CharSequence sequence, int lineNumber){
        StringBuilder line = new StringBuilder();

        // The loop stops after 15 residues or at the end of the sequence, whichever comes first,
        // so the last line can be shorter.
        for (int i = 0; i < RESIDUES_ON_LINE_WITH_QUALITIES && ((lineNumber * RESIDUES_ON_LINE_WITH_QUALITIES) + i < sequence.length()); i++) {
            line.append(Character.toUpperCase(sequence.charAt(
                    (lineNumber * RESIDUES_ON_LINE_WITH_QUALITIES)  + i
            ))).append("  ");
        }

        return line.toString();
    }

    private static String getSequenceFragmentWithoutQualities(CharSequence sequence, int lineNumber){
        int startIndex = lineNumber * RESIDUES_ON_LINE_WITHOUT_QUALITIES;
        int endIndex = Math.min(sequence.length(), (lineNumber + 1) * RESIDUES_ON_LINE_WITHOUT_QUALITIES);

        return sequence.subSequence(startIndex, endIndex).toString().toUpperCase();
    }

    private static List<String> getSequenceLines(SequenceDocument sequenceDocument) {
        List<String> sequenceLines = new ArrayList<String>();

        boolean hasQualities = hasQualities(sequenceDocument);
        //we have a different number of characters on each line
        //depending on if we are drawing seq letters and quality numbers, or just the letters
        int residuesPerLine = hasQualities ?
                RESIDUES_ON_LINE_WITH_QUALITIES :
                RESIDUES_ON_LINE_WITHOUT_QUALITIES;

        CharSequence charSequence = sequenceDocument.getCharSequence();
        // The line count is (min(MAX_LENGTH, length) - 1) / residuesPerLine + 1. For 120 residues
        // without qualities, that is 119 / 50 + 1 = 3. For length 0, -1 / 50 truncates to 0, so
        // one empty indented line is produced.
        for(int i = 0; i < (Math.min(MAX_LENGTH, sequenceDocument.getSequenceLength()) - 1) / residuesPerLine + 1; i++) {
                sequenceLines.add(getSequenceLine(charSequence, i, hasQualities));
        }
        return sequenceLines;
    }

    /**
     * The ruler text is fixed and matches the indent and the per-residue width of each mode.
     */
    private static String getIndexLines(boolean hasQualities) {
        if(hasQualities) {
            return "       1           5              10             15\n" +
               "       |           |              |              | \n";
        }
        return "  1        10        20        30        40        50\n" +
               "  |        |         |         |         |         |\n";
    }

    /**
     * qualityLines is empty unless the document has qualities. When it is present, each quality
     * line precedes its sequence line, and every group after the first is set off by a blank line.
     * Indexing qualityLines by i relies on it having the same line count as sequenceLines.
     */
    private static String getSequenceSection(SequenceDocument sequence) {
        List<String> sequenceLines = getSequenceLines(sequence);
        List<String> qualityLines = new ArrayList<String>();
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            qualityLines = getQualityLines((NucleotideGraphSequenceDocument)sequence);
        }

        StringBuilder html = new StringBuilder();
        for (int i = 0; i < sequenceLines.size(); i++) {
            if (qualityLines.size() != 0){
                if(html.length() != 0){
                    html.append("\n");
                }
                html.append(qualityLines.get(i)).append("\n");
            }
            html.append(sequenceLines.get(i)).append("\n");
        }

        if(sequence.getSequenceLength() > MAX_LENGTH) {
            html.append("...");
        }

        return html.toString();
    }

    /**
     * If the qualities array is shorter than the sequence, getQualityLine stops at the array's
     * end, so trailing lines can be short or empty.
     */
    private static List<String> getQualityLines(NucleotideGraphSequenceDocument sequenceDocument) {
        if(!sequenceDocument.hasSequenceQualities()) {
            return Collections.emptyList();
        }

        List<String> qualityLines = new ArrayList<String>();
        int[] qualities = DefaultNucleotideGraph.getSequenceQualities(sequenceDocument);

        int lineCount = (Math.min(MAX_LENGTH, sequenceDocument.getSequenceLength()) - 1) / RESIDUES_ON_LINE_WITH_QUALITIES + 1;

        for (int i = 0; i < lineCount; i++) {
            qualityLines.add(getQualityLine(qualities, i));
        }
        return qualityLines;
    }

    private static String getQualityLine(int[] qualities, int lineNumber){
        StringBuilder builder = new StringBuilder("Quals:");
        int startIndex = lineNumber * RESIDUES_ON_LINE_WITH_QUALITIES;
        for(int i = 0; i < RESIDUES_ON_LINE_WITH_QUALITIES && startIndex + i < qualities.length; i++){
            builder.append(padInteger(qualities[startIndex + i]));
        }
        return builder.toString();
    }

    /**
     * The result is always three characters wide. Examples: 7 gives " 7 ", 42 gives " 42", 123
     * gives "123", and values outside 0..999 give blanks.
     */
    private static String padInteger(int integer) {
        if(integer > 999 || integer < 0){
            return "   ";
        }
        if(integer > 99) {
            return integer + "";
        }
        if(integer > 9){
            return " " + integer;
        }
        return " " + integer + " ";
    }

    /**
     * Other document types never take quality mode, and neither does a graph document without
     * qualities.
     */
    private static boolean hasQualities(SequenceDocument sequenceDocument) {
        if(!(sequenceDocument instanceof NucleotideGraphSequenceDocument)) {
            return false;
        }
        return ((NucleotideGraphSequenceDocument)sequenceDocument).hasSequenceQualities();
    }
}
