/*
 * Converts sequence documents to and from a compact immutable form, and the sequences it creates
 * come from ImmutableSequenceManager. Binary output is a version byte, the generated class
 * properties, then as many ints as the concrete implementation reports. Reading rebuilds an
 * instance from those properties and refills its ints in the same order. XML output holds the
 * name, the residues without terminal gaps, nonzero gap and trim lengths, a type marker and
 * optional qualities, and absent attributes read back as 0. A Builder and a bulk compaction
 * routine both pass names through a CompactString.Builder so that many names can share storage.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class ImmutableSequence extends SequenceCharSequence implements SequenceDocument {
    /**
     * Creates an ImmutableSequence holding the same information as the given sequence.
     *
     * @param failIfContainsNonStorableData passed on to the manager to control what happens when the sequence
     *                          holds information that an ImmutableSequence cannot store
     * @return An ImmutableSequence containing the same data as the given sequence
     */
    public static ImmutableSequence createImmutableSequence(SequenceDocument sequenceDocument, boolean failIfContainsNonStorableData){
        // Delegates unchanged to the manager, which decides what the flag does when the input
        // holds data an immutable sequence cannot keep.
        return ImmutableSequenceManager.createImmutableSequence(sequenceDocument, failIfContainsNonStorableData);
    }

    /**
     * Package-private, so only classes in this package can subclass.
     */
    ImmutableSequence() {
    }

    public abstract int getLeadingTrimLength();

    public abstract int getTrailingTrimLength();

    public abstract ImmutableSequence insert(int insertPosition, CharSequence toInsert);

    public abstract ImmutableSequence delete(int deletionStart, int deletionEnd);
    public abstract ImmutableSequence insertGaps(int gapStartPosition, int minimumModifiedResidueIndex, int[] gapStartPositions, int[] gapLengths);

    public abstract ImmutableSequence removeGaps();

    public abstract ImmutableSequence createCopyWithNewName(String newName);
    public abstract ImmutableSequence createCopyWithNameSuffix(String suffix);
    public abstract boolean isReversed();
    public abstract ImmutableSequence reverseComplement();
    public abstract ImmutableSequence reverse();
    public abstract ImmutableSequence asDna();
    public abstract ImmutableSequence asRna();

    public abstract int getCharAndQualityAtIgnoringEndGaps(int internalIndex);

    public abstract void getData(int sourceStartPosition, int length, byte[] bases, byte[] quals, int startIndex);

    /**
     * Appends charAt for each index in [startIndex, endIndex), so subString(2, 5) returns the
     * characters at 2, 3 and 4. An endIndex below startIndex makes the StringBuilder capacity
     * negative, which throws NegativeArraySizeException.
     */
    public String subString(int startIndex, int endIndex) {
        StringBuilder result = new StringBuilder(endIndex - startIndex);
        for (int i = startIndex; i < endIndex; i++) {
            result.append(charAt(i));
        }
        return result.toString();
    }

    /**
     * Written first by writeObject and checked by every readObject path, so streams whose first
     * byte differs are rejected with XMLSerializationException.
     */
    private static final byte PLUGIN_VERSION = 1;
    public void writeObject(GeneiousObjectOutputStream geneiousObjectOutputStream, ProgressListener progressListener) throws IOException {
        geneiousObjectOutputStream.writeByte(PLUGIN_VERSION);
        // The cast requires every instance that is written to also be an
        // ImmutableSequenceImplementation, otherwise ClassCastException is thrown before any ints
        // are written.
        ImmutableSequenceImplementation impl = (ImmutableSequenceImplementation)this;
        geneiousObjectOutputStream.writeGeneratedClassProperties(ImmutableSequenceManager.createStaticProperties(impl));
        // The reader gets this count from an instance it builds from the same class properties, so
        // both sides must agree on the count and the index order.
        int count = impl.getNumberOfIntegersOfStorage();
        for (int i = 0; i < count; i++) {
            geneiousObjectOutputStream.writeInt(impl.getInt(i));
        }
    }

    /**
     * Public entry point that reads and checks the version byte itself.
     */
    public static ImmutableSequence readObject(GeneiousObjectInputStream geneiousObjectInputStream) throws XMLSerializationException {
        return readObject(geneiousObjectInputStream, true);
    }

    /**
     * For callers that have already read the version byte (a sequence list reads it as the type of
     * each sequence); it is checked as readObject would check it.
     */
    static ImmutableSequence readObject(GeneiousObjectInputStream geneiousObjectInputStream, byte version) throws XMLSerializationException {
        // The caller has already consumed the byte, so it is checked here and the shared reader is
        // told not to read it again.
        if(version != PLUGIN_VERSION){
            throw new XMLSerializationException("ImmutableSequence read version "+version+" but expected "+PLUGIN_VERSION);
        }
        return readObject(geneiousObjectInputStream, false);
    }

    static ImmutableSequence readObject(GeneiousObjectInputStream geneiousObjectInputStream, boolean expectVersionFlag) throws XMLSerializationException {
        try{
            if(expectVersionFlag){
                // The byte is widened to int and compared with the byte constant, so only the
                // value 1 is accepted.
                int version = geneiousObjectInputStream.readByte();
                if(version != PLUGIN_VERSION){
                    throw new XMLSerializationException("ImmutableSequence read version "+version+" but expected "+PLUGIN_VERSION);
                }
            }
            ImmutableSequenceManager.GeneratedClassProperties classProperties = geneiousObjectInputStream.readGeneratedClassProperties();
            // The class properties alone decide the shape of the new instance and therefore how
            // many ints follow in the stream.
            ImmutableSequenceImplementation sequenceDoc = ImmutableSequenceManager.getImmutableSequenceInstance(classProperties);
            int count = sequenceDoc.getNumberOfIntegersOfStorage();
            for (int i = 0; i < count; i++) {
                sequenceDoc.setInt(i, geneiousObjectInputStream.readInt());
            }
            return (ImmutableSequence)sequenceDoc;    
        }
        catch(IOException e){
            // Stream failures are wrapped so that callers handle a single checked exception type.
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Collects names through addName before any sequence is built, so all names share one compact
     * store. After the first create call, addName throws IllegalStateException. Every create
     * method passes leading and trailing trim lengths of 0.
     */
    public static class Builder {
        private CompactString.Builder nameBuilder = new CompactString.Builder();
        /**
         * Set by every create method before the name is compacted, and checked by addName.
         */
        private boolean hasCreatedSequence = false;

        public void addName(String name) {
            if (hasCreatedSequence) {
                throw new IllegalStateException("Can't call addName after creating a sequence from this builder");
            }
            nameBuilder.add(name);
        }

        public ImmutableSequence createNucleotideSequence(String name, CharSequence characters) {
            hasCreatedSequence = true;
            CompactString compactName = nameBuilder.createCompactString(name);
            // A null graph gives a plain nucleotide sequence with no qualities.
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, compactName, SequenceCharSequence.valueOf(characters), 0, 0, null);
        }

        public ImmutableSequence createNucleotideGraphSequence(String name, CharSequence sequence, NucleotideGraph nucleotideGraph) {
            hasCreatedSequence = true;
            CompactString compactName = nameBuilder.createCompactString(name);
            SequenceCharSequence charSequence = SequenceCharSequence.valueOf(sequence);
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, compactName, charSequence, 0, 0, nucleotideGraph);
        }

        public ImmutableSequence createNucleotideGraphSequence(String name, CharSequence sequence, int[] internalSequenceQualityValues) {
            hasCreatedSequence = true;
            CompactString compactName = nameBuilder.createCompactString(name);
            SequenceCharSequence charSeq = SequenceCharSequence.valueOf(sequence);
            // One quality is needed per residue of the internal sequence. The graph below is given
            // the leading gap length so that gapped indices map onto this array.
            if(internalSequenceQualityValues.length != charSeq.getInternalSequenceLength()){
                throw new IllegalArgumentException("Qualities.length="+internalSequenceQualityValues.length+" but internal sequence length="+charSeq.getInternalSequenceLength());
            }
            return ImmutableSequenceManager.createImmutableSequence(Alphabet.NUCLEOTIDE, compactName, charSeq, 0, 0,
                new QualityOnlyGraph(internalSequenceQualityValues, charSeq.getLeadingGapsLength(), charSeq.length()));
        }
    }

    public static void compactNucleotideSequences(List<NucleotideSequenceDocument> nucleotideSequences, ProgressListener progressListener) {
        // Passes allowDeCompacting as false, so a list whose entries are all ImmutableSequence is
        // returned untouched.
        compactSequences(nucleotideSequences, progressListener, false);
    }

    public static void compactAminoAcidSequences(List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener) {
        compactSequences(aminoAcidSequences, progressListener, false);
    }

    /**
     * Works in two passes, each getting half of the progress. The first collects names and the
     * second replaces entries in place. A sequence qualifies when it is not already immutable, or
     * allowDeCompacting is set, and the manager reports that everything it holds can be stored.
     * Cancelling during the first pass leaves the list unchanged. Cancelling during the second
     * pass leaves entries before the current index already replaced.
     */
    static <T extends SequenceDocument> void compactSequences(List<T> sequencesList, ProgressListener progressListener, boolean allowDeCompacting) {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        int totalSequenceCount = sequencesList.size();

        long start = System.currentTimeMillis();

        // Scans every entry, so an empty list or an all-immutable list ends at the next check
        // unless decompacting is allowed.
        boolean nonImmutableSequenceExists = false;
        for (T sequence : sequencesList) {
            if(!(sequence instanceof ImmutableSequence)) {
                nonImmutableSequenceExists = true;
            }
        }
        if(!allowDeCompacting && !nonImmutableSequenceExists) {
            return;
        }

        // first pass collects all names so they can share compact storage
        CompactString.Builder nameBuilder = new CompactString.Builder();
        // Post-increment compared against 1000 means progress is checked on the 1002nd counted
        // step, after which the counter restarts. Here only qualifying sequences are counted,
        // while the second pass counts every index.
        int countSinceLastCheck = 0;
        for (int i = 0; i < totalSequenceCount; i++) {
            SequenceDocument sequenceDocument = sequencesList.get(i);
            if ((!(sequenceDocument instanceof ImmutableSequence) || allowDeCompacting) &&
                    ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(sequenceDocument)) {
                if(countSinceLastCheck++ > 1000){
                    if(progress.setProgress(i, totalSequenceCount)){
                        return;
                    }
                    countSinceLastCheck = 0;
                }
                nameBuilder.add(sequenceDocument.getName());
            }
        }
        // Moves the composite listener to its second half before the replacement pass starts.
        progress.beginNextSubtask();

        countSinceLastCheck = 0;
        int numberOfSequencesCompacted = 0;
        for (int i = 0; i < totalSequenceCount; i++) {
            if(countSinceLastCheck++ > 1000){
                if(progress.setProgress(i, totalSequenceCount)){
                    return;
                }
                countSinceLastCheck = 0;
            }
            SequenceDocument sequenceDocument = sequencesList.get(i);
            if ((!(sequenceDocument instanceof ImmutableSequence) || allowDeCompacting) &&
                    ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(sequenceDocument)) {

                // The name must come from the builder filled in the first pass. Both passes apply
                // the same qualifying test, so every name asked for here was added there.
                CompactString compactName = nameBuilder.createCompactString(sequenceDocument.getName());
                ImmutableSequence immutableSequence = ImmutableSequenceManager.createImmutableSequence(sequenceDocument, compactName, true);
                // Replaces the entry at the same index, so the list must support set and positions
                // stay stable. The cast to T is unchecked.
                sequencesList.set(i, (T)immutableSequence);
                numberOfSequencesCompacted++;
            }
        }
        long time = System.currentTimeMillis() - start;
        // Timing is printed only when the whole operation took at least 100 ms.
        if (time >= 100) {
            GeneralUtilities.println("Took %,d milliseconds to compact %,d sequences out of %,d sequences", time, numberOfSequencesCompacted, totalSequenceCount);
        }
    }

    public Element toXML(boolean includeSequenceData) throws XMLSerializationException {
        Element x = new Element("XMLSerialisableRootElement");
        x.addContent(new Element("name").setText(getName()));
        // Only the internal residues are written here. Terminal gaps are kept as lengths in
        // attributes, so a leading gap of 3 becomes leadingGapsLength="3", and a zero is left out
        // and reads back as 0.
        x.addContent(new Element("sequence").setText(getInternalCharSequence().toString()));
        if(getLeadingGapsLength() > 0){
            x.setAttribute("leadingGapsLength", ""+getLeadingGapsLength());
        }
        if(getTrailingGapsLength() > 0){
            x.setAttribute("trailingGapsLength", ""+getTrailingGapsLength());
        }
        if(getLeadingGapsLength() > 0){
            x.setAttribute("leadingTrimLength", ""+getLeadingTrimLength());
        }
        if(getTrailingGapsLength() > 0){
            x.setAttribute("trailingTrimLength", ""+getTrailingTrimLength());
        }
        // Only amino acid sequences are marked, and the reader treats a missing or different type
        // as nucleotide.
        if(this instanceof AminoAcidSequenceDocument){
            x.setAttribute("type", "aminoAcid");
        }
        if(this instanceof NucleotideGraphSequenceDocument){
            // Graph sequences keep only their per-residue qualities in XML, and chromatogram data
            // is not written.
            x.addContent(SequencePropertiesStorage.integerArrayToXML("graph", getInternalQualities()));            
        }
        return x;
    }

    /**
     * Returns the qualities from the end of the leading gaps up to the start of the trailing gaps,
     * or null when this is not a graph sequence.
     */
    int[] getInternalQualities() {
        if(this instanceof NucleotideGraphSequenceDocument) {
            return DefaultNucleotideGraph.getSequenceQualities((NucleotideGraph)this, getLeadingGapsLength(), getTrailingGapsStartIndex());
        }
        return null;
    }

    public static ImmutableSequence immutableSequenceFromXML(Element element) throws XMLSerializationException {
        CompactString name = CompactString.createCompactStringFromStandardPatterns(element.getChildText("name"));
        String sequence = element.getChildText("sequence");
        int leadingGapLength = getIntAttribute(element, "leadingGapsLength");
        int trailingGapLength = getIntAttribute(element, "trailingGapsLength");
        // Rebuilds the gapped sequence by putting the stored gap lengths back around the residues.
        SequenceCharSequence charSequence = SequenceCharSequence.withTerminalGaps(leadingGapLength, sequence, trailingGapLength);
        NucleotideGraph nucleotideGraph = null;
        Element graphElement = element.getChild("graph");
        if(graphElement != null) {
            int[] qualities = SequencePropertiesStorage.integerArrayFromXML(graphElement);
            // A restored graph is always a QualityOnlyGraph, whatever graph type was written.
            nucleotideGraph = new QualityOnlyGraph(qualities, leadingGapLength, charSequence.length());

        }
        Alphabet type = (AMINO_ACID_TYPE_TEXT.equals(element.getAttributeValue("type"))) ? Alphabet.PROTEIN : Alphabet.NUCLEOTIDE;

        return ImmutableSequenceManager.createImmutableSequence(type, name,
            charSequence ,getIntAttribute(element, "leadingTrimLength"), getIntAttribute(element, "trailingTrimLength"), nucleotideGraph);
    }

    /**
     * Must match the value toXML writes for amino acid sequences.
     */
    private static final String AMINO_ACID_TYPE_TEXT = "aminoAcid";

    /**
     * A NucleotideGraph that only holds per-residue qualities and no chromatogram data.
     */
    static class QualityOnlyGraph implements NucleotideGraph {

        /**
         * Indexed from the first residue after the leading gaps, so qualities[0] belongs to
         * residue leadingGapsLength.
         */
        int[] qualities;
        /**
         * Number of leading positions that have no quality.
         */
        int leadingGapsLength;
        /**
         * Full gapped length, and the exclusive upper bound for getSequenceQuality.
         */
        int sequenceLength;

        QualityOnlyGraph(int[] qualities, int leadingGapsLength, int sequenceLength) {
            this.qualities = qualities;
            this.leadingGapsLength = leadingGapsLength;
            this.sequenceLength = sequenceLength;
        }

        /**
         * This graph has no chromatogram values, so this always returns 0.
         */
        public int getChromatogramValue(int nucleotideState, int graphPosition) throws IndexOutOfBoundsException {
            return 0;
        }

        /**
         * @return false, this graph has no chromatogram values
         */
        public boolean hasChromatogramValues(int nucleotideState) {
            return false;
        }

        /**
         * This graph has no chromatogram positions, so this always returns 0.
         */
        public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
            return 0;
        }

        /**
         * @return Returns true if this chromatogram has chromatogram positions for residues
         */
        public boolean hasChromatogramPositionsForResidues() {
            return false;
        }

        // positions in the leading gaps or past the stored qualities have no quality (Integer.MIN_VALUE)
        public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
            // With 2 leading gaps, length 10 and 5 qualities: index 1 gives MIN_VALUE, index 4
            // gives qualities[2], index 8 maps to 6 and gives MIN_VALUE, and index 10 throws.
            if(residueIndex < 0){
                throw new IndexOutOfBoundsException();
            }
            if(residueIndex >= sequenceLength){
                throw new IndexOutOfBoundsException();
            }
            if(residueIndex < leadingGapsLength){
                return Integer.MIN_VALUE;
            }
            residueIndex -= leadingGapsLength;
            if(residueIndex < qualities.length){
                return qualities[residueIndex];
            }
            return Integer.MIN_VALUE;
        }

        /**
         * @return Returns true if this chromatogram has sequence qualities for residues
         */
        public boolean hasSequenceQualities() {
            // Returns true even when the qualities array is empty.
            return true;
        }

        /**
         * @return The number of graph positions over which a set of heights for each nucleotide spans
         */
        public int getChromatogramLength() {
            // Zero, matching the absence of chromatogram values and positions.
            return 0;
        }

        /**
         * @return The length of the sequence represented by this object in residues
         */
        public int getSequenceLength() {
            // Returns the gapped length passed at construction, including both leading and
            // trailing gaps.
            return sequenceLength;
        }
    }

    /**
     * Returns 0 for a missing attribute. A value that is not an integer makes Integer.parseInt
     * throw NumberFormatException, which is unchecked and is not wrapped as
     * XMLSerializationException.
     */
    private static int getIntAttribute(Element e, String attributeName) {
        String attValue = e.getAttributeValue(attributeName);
        if(attValue == null) {
            return 0;
        }
        return Integer.parseInt(attValue);
    }


}
