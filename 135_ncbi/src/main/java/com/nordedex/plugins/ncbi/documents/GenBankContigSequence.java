/*
 * Holds a GenBank nucleotide sequence whose contig structure comes from a pluggable ContigGetter.
 * The getter's class name is written to XML and re-created on load, and an absent name selects the
 * joined-contig getter. The getter turns this sequence into a ContigRetriever, which is built once
 * and cached for later calls such as getContigAnnotations.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.contig.ContigRegion;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.utilities.XmlUtilities;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class GenBankContigSequence extends GenBankNucleotideSequence {
    /**
     * Cached retriever; it stays null until fromXML or the first getContigs2 call builds it.
     */
    private ContigRetriever contigs;
    private ContigGetter contigGetter;

    public GenBankContigSequence() {
    }

    public GenBankContigSequence(String defaultDescription, CharSequence sequence, Date date, ContigGetter contigGetter) throws ContigRegion.DodgyContentException {
        // A null sequence is stored as empty text.
        super(defaultDescription, sequence == null ? "" : sequence, date);
        this.contigGetter = contigGetter;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // The getter is read first so that it is set before the contigs are built, and the contigs
        // are built last, after super.fromXML has restored the rest of the document.
        contigGetter = loadContigGetter(element);

        super.fromXML(element);

        contigs = loadContigs();
    }

    private ContigGetter loadContigGetter(Element element) throws XMLSerializationException {
        String classname = element.getChildText("contigGetter");
        if(classname != null) {
            try {
                // Only instantiate classes that really are contig getters
                Class<?> getterClass = Class.forName(classname, false, GenBankContigSequence.class.getClassLoader());
                if(!ContigGetter.class.isAssignableFrom(getterClass)) {
                    throw new XMLSerializationException("Not a contig getter: " + classname);
                }
                // newInstance needs an accessible no-argument constructor; any failure here
                // becomes an XMLSerializationException.
                return (ContigGetter)getterClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new XMLSerializationException(e);
            } catch (InstantiationException e) {
                throw new XMLSerializationException(e);
            } catch (IllegalAccessException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            // XML without a contigGetter child falls back to the joined-contig getter.
            return new ContigContigGetter();

        }
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Only the class name is stored, so a getter must be rebuildable from a no-argument
        // constructor to survive a save and load.
        XmlUtilities.addChild(element, "contigGetter", contigGetter.getClass().getName());
        return element;
    }

    public ContigRetriever getContigs2() {
        // Lazy build; the result is cached and is not rebuilt on later calls.
        if(contigs == null) {
            contigs = loadContigs();
        }

        return contigs;
    }

    protected ContigRetriever loadContigs() throws IllegalArgumentException {
        return contigGetter.getContigs(this);
    }

    public List<SequenceAnnotation> getContigAnnotations() {
        // Builds the contigs first if they are not yet cached.
        return getContigs2().getAnnotations();
    }

    // Yes, this is a little bit confusing.
    public static class ContigContigGetter implements ContigGetter {
        public ContigRetriever getContigs(GenBankContigSequence sequence) throws IllegalArgumentException {
            return ContigRetriever.JoinedContigRetriever.fromSequence(sequence);
        }
    }

    public static class WgsContigGetter implements ContigGetter {
        public ContigRetriever getContigs(GenBankContigSequence sequence) throws IllegalArgumentException {
            // Scaffold-based counterpart to ContigContigGetter, building the contigs with
            // ScaffoldContigRetriever.
            return ContigRetriever.ScaffoldContigRetriever.fromSequence(sequence);
        }
    }

    public ContigGetter getContigGetter() {
        return contigGetter;
    }

    public interface ContigGetter {
        public ContigRetriever getContigs(GenBankContigSequence sequence) throws IllegalArgumentException;
    }
}
