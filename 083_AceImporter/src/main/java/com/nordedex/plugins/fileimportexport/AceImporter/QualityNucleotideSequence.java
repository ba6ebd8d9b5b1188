/*
 * Provides a nucleotide sequence that carries one integer quality per base and no chromatogram
 * data. Its qualities survive XML round trips as one space-separated text element. getQualities
 * parses that same text form for both fromXML and the ace parser.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class QualityNucleotideSequence extends DefaultNucleotideSequence implements NucleotideGraphSequenceDocument {
    /**
     * Holds one value per base, or is empty when there are none, and stays null after the
     * no-argument constructor until fromXML sets it.
     */
    private List<Integer> qualities ;

    public QualityNucleotideSequence(){
        super();
    }

    public QualityNucleotideSequence(String name, String description, CharSequence sequence, Date lastModified, List<Integer> qualities) {
        super(name, description, sequence, lastModified);
        // The check rejects a mismatched list before it is stored, so each base has exactly one
        // quality.
        if(qualities.size() != sequence.length())throw new IllegalArgumentException("There are "+qualities.size()+" qualitiy values and "+sequence.length()+" bases");
        this.qualities = qualities;
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        // The qualities are written as, for example, "30 40 12" under a "qualities" child element.
        Utils.addTextElement(e, "qualities", StringUtilities.join(" ", qualities));
        return e;
    }

    @Override
    public void fromXML(Element e) throws XMLSerializationException {
        super.fromXML(e);
        // A missing or malformed element yields an empty list, which hasSequenceQualities then
        // reports as no qualities.
        qualities = getQualities(e.getChildText("qualities"));
    }

    /**
     * The parse is all or nothing: any token that is not an integer, including the single empty
     * token from an empty string, makes the whole result empty, so "30 40 x" gives an empty list.
     */
    public static List<Integer> getQualities(String qString) {

        String[] qualitiesString = qString.split("\\s+");
        List<Integer> newQualities = new ArrayList<Integer>();
        for (String q : qualitiesString) {
            try {
                newQualities.add(Integer.parseInt(q));
            }
            catch(NumberFormatException e) {
                return Collections.emptyList();
            }
        }
        return newQualities;
    }

    /**
     * The chromatogram methods all report absence or throw, since only qualities are stored.
     */
    public int getChromatogramValue(int chromatogramNumber, int position) throws IndexOutOfBoundsException{
        throw new UnsupportedOperationException("This sequence has no graph values");
    }

    public boolean hasChromatogramValues(int chromatogramNumber) {
        return false;
    }


    public int getChromatogramPositionForResidue(int positionInSequence) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException("This sequence has no graph positions");
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // An index out of range throws IndexOutOfBoundsException from the list itself.
        if(qualities.isEmpty())throw new UnsupportedOperationException("This sequence has no quality values");
        return qualities.get(index);
    }

    public boolean hasSequenceQualities() {
        return !qualities.isEmpty();
    }

    public int getChromatogramLength() {
        return 0;
    }


}
