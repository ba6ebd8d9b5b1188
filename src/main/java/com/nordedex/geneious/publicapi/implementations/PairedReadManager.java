package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.IOException;
import java.util.Arrays;

import org.jdom.Element;

/**
 * @see PairedReads
 */
public final class PairedReadManager implements PairedReads {

    //Pair mates are described using "mateIndices", "variableMateDistanceIndices", "variableMateDistances" and "commonMateDistance".

    static int MAX_VARIABLE_LENGTH_INDICES = 8;
    //May be null:
    private int[] mateIndices;//For every i, entry gives the index of the paired read, or -1 if the ith read has no pair.
    //May be null:
    private byte[] variableMateDistanceIndices;//For every i, entry i gives the index in the "variableMateDistances" array.
    //If "variableMateDistanceIndices" is null - variableMateDistances contains for every i the expected distance of the read at i and
    // its mate (or 0 if the ith read has no pair).
    //If "variableMateDistanceIndices" is non-null - variableMateDistances contains possible paired read distances.
    //May be null, in which case "commonMateDistance" is used
    private int[] variableMateDistances;

    /**
     * May be smaller than the array lengths after addSequence; only the first numberOfSequences
     * entries (or their pairs) are live.
     */
    private int numberOfSequences;

    private int commonMateDistance;

    private boolean copyOnWrite;

    private static final int BINARY_VERSION = 1;

    /**
     * Sequences start out unpaired.
     */
    public PairedReadManager(int numberOfSequences) {
        // All storage is null and commonMateDistance is 0: interlaced form with no read paired.
        this.numberOfSequences = numberOfSequences;
    }

    public PairedReadManager(Element element) {
        numberOfSequences = Integer.parseInt(element.getAttributeValue("numberOfSequences"));
        String commonMateDistanceString = element.getAttributeValue("commonMateDistance");
        // toXml omits the attribute when the distance is 0, so a missing attribute means 0.
        commonMateDistance = commonMateDistanceString != null ? Integer.parseInt(commonMateDistanceString) : 0;
        mateIndices = SequencePropertiesStorage.integerArrayFromXML(element.getChild("mateIndices"));
        variableMateDistanceIndices = SequencePropertiesStorage.byteArrayFromXML(element.getChild("variableMateDistanceIndices"));
        variableMateDistances = SequencePropertiesStorage.integerArrayFromXML(element.getChild("variableMateDistances"));
    }

    public PairedReadManager(GeneiousObjectInputStream in) throws IOException {
        // Fields are read in the same order toOutputStream writes them. Older or equal versions
        // are accepted; only newer ones are rejected.
        int version = in.readInt();
        if(version > BINARY_VERSION) {
            throw new IOException("Core Geneious should have prevented access to future versions of data. Got version=" + version);
        }
        this.numberOfSequences = in.readInt();
        this.commonMateDistance = in.readInt();
        this.mateIndices = in.readIntArray();
        variableMateDistances = in.readIntArray();
        variableMateDistanceIndices = in.readByteArray();
    }

    /**
     * Copy constructor used for copy-on-write - doesn't set "copy on write"
     */
    private PairedReadManager(PairedReadManager pairedReadsManagerToCopy) {
        // Arrays are duplicated so the copy's edits never reach the source instance.
        mateIndices = duplicate(pairedReadsManagerToCopy.mateIndices);
        variableMateDistanceIndices = duplicate(pairedReadsManagerToCopy.variableMateDistanceIndices);
        variableMateDistances = duplicate(pairedReadsManagerToCopy.variableMateDistances);
        numberOfSequences = pairedReadsManagerToCopy.numberOfSequences;
        commonMateDistance = pairedReadsManagerToCopy.commonMateDistance;
        copyOnWrite = false; //The whole point of this constructor is to be able to modify
    }

    /**
     * Sets the mates of an unpaired reads pair.  Throws an exception if the two reads are already paired with
     * different mates.  This can be used to ensure consistency of pairing on several calls.
     *
     * If the read was already paired, only the expected mate distance of sequenceIndex is changed; the mate's
     * distance is left as it was.
     *
     * @param sequenceIndex the index of one of the reads.
     * @param mateIndex the sequence index of sequenceIndex's mate.
     *                  A value of -1 can be supplied to unpair the read - in that case expectedMateDistance must be 0.
     * @param expectedMateDistance The expected distance between aligned mates reads.
     * @return this.  In cases of copy-on-write, the returned object will be different to the object on which this method was called
     */
    public PairedReadManager setMates(int sequenceIndex, int mateIndex, int expectedMateDistance) {
        return setMates(sequenceIndex, mateIndex, expectedMateDistance, false);
    }

    /**
     * If alwaysSetMateDistanceToo is true, the mate's distance will be set and no checking for whether it was already set will be done.
     *
     * @see #setMates(int, int, int)
     */
    private PairedReadManager setMates(int sequenceIndex, int mateIndex, int expectedMateDistance, boolean alwaysSetMateDistanceToo) {
        // Once copyOnWrite is set, the mutators never modify this instance. Each returns a fresh
        // mutable copy, so callers must keep the return value.
        if (copyOnWrite) {
            PairedReadManager copy = new PairedReadManager(this);
            return copy.setMates(sequenceIndex, mateIndex, expectedMateDistance, alwaysSetMateDistanceToo);
        }

        if(sequenceIndex < 0 || sequenceIndex >= numberOfSequences) {
            throw new IndexOutOfBoundsException("sequence index is " + sequenceIndex + " but expected in range [0," + numberOfSequences + ")");
        }
        if(mateIndex < -1 || mateIndex >= numberOfSequences) {
            throw new IndexOutOfBoundsException("mate index is " + mateIndex + " but expected in range [-1," + numberOfSequences + ")");
        }
        // Interlaced storage keeps one distance per pair, so it can only hold the adjacent partner
        // 2i/2i+1, with the odd read negated. A non-adjacent mate forces the per-read form first.
        // So does a mate that already has its own distance, which the shared pair slot would
        // overwrite.
        if(hasInterlacedMates() && (!isInterlacedPair(sequenceIndex, mateIndex) || (!alwaysSetMateDistanceToo && mateIndex != -1 && getMateExpectedDistance(mateIndex) != 0))) {
            //Since we are doing things that are not of the interlaced type, we convert the compact representation to the non-compact one.
            convertToNonInterlacedPairsIfNecessary(true);
        }

        if(hasInterlacedMates()) {
            // In interlaced form the pair slot sequenceIndex/2 is written, which changes what both
            // reads of the pair report.
            setMateExpectedDistance(sequenceIndex / 2, expectedMateDistance);
            return this;
        }

        if(mateIndex == -1) {
            //Clearing mates
            if(expectedMateDistance != 0) {
                throw new IllegalArgumentException("Expected mate distance should be 0 when clearing mates, but got " + expectedMateDistance);
            }
            // Both reads of an existing pair are unpaired and their distances zeroed.
            int existingMate = mateIndices[sequenceIndex];
            setMateExpectedDistance(sequenceIndex, 0);
            if(existingMate != -1) {
                setMateExpectedDistance(existingMate, 0);
                mateIndices[existingMate] = -1;
                mateIndices[sequenceIndex] = -1;
            }
            return this;
        }

        // Pairing the same two reads again is allowed; pairing either read with a different
        // partner throws.
        if(mateIndices[sequenceIndex] != -1 && mateIndices[sequenceIndex] != mateIndex) {
            throw new IllegalArgumentException("Sequence " + sequenceIndex + " is already paired with " + mateIndices[sequenceIndex]);
        }
        if(mateIndices[mateIndex] != -1 && mateIndices[mateIndex] != sequenceIndex) {
            throw new IllegalArgumentException("mate " + mateIndex + " is already paired with " + mateIndices[mateIndex]);
        }
        boolean wasPreviousPaired = mateIndices[sequenceIndex] != -1;
        mateIndices[sequenceIndex]  = mateIndex;
        mateIndices[mateIndex]  = sequenceIndex;
        setMateExpectedDistance(sequenceIndex, expectedMateDistance);
        // Re-pairing an existing pair leaves the mate's distance alone unless
        // alwaysSetMateDistanceToo is set. A new pair gets the negated distance on the mate.
        if(alwaysSetMateDistanceToo || !wasPreviousPaired) {
            setMateExpectedDistance(mateIndex, -expectedMateDistance);
        }
        return this;
    }

    /**
     * Converts the interlaced representation to one with explicit mate indices and one distance entry per read.
     *
     * @param forceConversion whether to create the mateIndices array even when no mate distances have been set.
     */
    private void convertToNonInterlacedPairsIfNecessary(boolean forceConversion) {
        if(this.mateIndices != null) {
            return; //Nothing to do
        }

        if(variableMateDistanceIndices != null) {
            //The current representation is one index per pair into a small set of distances.  Need each distance duplicated and negated, for the second read of each pair.
            int numberOfUniqueDistances = variableMateDistances.length;
            // Example: distances {100, 250} become {100, 250, -100, -250}, so the odd read of a
            // pair whose index was 1 gets index 3. With at most MAX_VARIABLE_LENGTH_INDICES
            // distinct values, the doubled indices still fit in a byte.
            int[] newVariableMateDistances = new int[numberOfUniqueDistances * 2];
            for(int i = 0; i < numberOfUniqueDistances; i++) {
                newVariableMateDistances[i] = variableMateDistances[i];
                newVariableMateDistances[i + numberOfUniqueDistances] = -variableMateDistances[i];
            }
            this.variableMateDistances = newVariableMateDistances;

            //Now one index for each read:
            byte[] newVariableMateDistanceIndices = new byte[numberOfSequences];
            for(int i = 0; i < numberOfSequences; i++) {
                newVariableMateDistanceIndices[i] = variableMateDistanceIndices[i /2];//Will round down for odd numbers
                if((i%2) == 1) {//For odd numbers: need to index the 2nd half of the array
                    newVariableMateDistanceIndices[i] += numberOfUniqueDistances;
                }
            }
            this.variableMateDistanceIndices = newVariableMateDistanceIndices;
        }
        else if(variableMateDistances != null) {
            //One distance per pair: expand to one distance per read, negated for the second read of each pair
            int[] newVariableMateDistances = new int[numberOfSequences];
            for(int i = 0; i < numberOfSequences; i+=2) {
                // Example: per-pair distances {100, 250} with 4 reads become {100, -100, 250,
                // -250}.
                newVariableMateDistances[i] = variableMateDistances[i/2];
                if(i+1 < numberOfSequences) {
                    newVariableMateDistances[i+1] = -variableMateDistances[i/2];
                }
            }
            this.variableMateDistances = newVariableMateDistances;
        }
        else if(commonMateDistance != 0) {
            //All the even indices use the common distance and all the odd
            //indices use its negation.
            variableMateDistanceIndices = new byte[numberOfSequences];
            for(int i = 0; i < numberOfSequences; i++) {
                // Index 0 holds commonMateDistance and index 1 its negation. commonMateDistance
                // itself stays set, but it is no longer read once these arrays exist.
                variableMateDistanceIndices[i] = (byte)(i % 2 == 0 ? 0 : 1);
            }
            variableMateDistances = new int[] {commonMateDistance, -commonMateDistance};
        }
        else if(!forceConversion) {
            return;
        }
        if(mateIndices == null) {
            //Need to instantiate the mateIndices array:
            this.mateIndices = new int[numberOfSequences];
            Arrays.fill(mateIndices, -1);
            for(int i = 0; i < mateIndices.length; i++) {
                if(getMateExpectedDistance(i) != 0) {
                    // Without stored indices the mate can only be the adjacent read of the same
                    // pair, and only reads with a non-zero distance count as paired.
                    mateIndices[i] = i % 2 == 0 ? i + 1 : i - 1;
                }
            }
        }
    }

    /**
     * Sets the expected mate distance at the given lookup index.  If the number of distinct distances reaches
     * MAX_VARIABLE_LENGTH_INDICES, switches to storing one distance per entry.
     *
     * @param lookupIndex the read Index (or read pair index) for which distance is changed.
     * @param expectedMateDistance the expected distance to set.
     */
    private void setMateExpectedDistance(int lookupIndex, int expectedMateDistance) {
        if(variableMateDistanceIndices != null) {
            for(int i = 0; i < variableMateDistances.length; i++) {
                // Reuse an existing slot when the distance is already listed, so the table only
                // grows on a new distinct value.
                if(variableMateDistances[i] == expectedMateDistance) {
                    variableMateDistanceIndices[lookupIndex] = (byte) i;
                    return;
                }
            }
            // At most MAX_VARIABLE_LENGTH_INDICES distinct distances are kept in compact form.
            if(variableMateDistances.length < MAX_VARIABLE_LENGTH_INDICES) {
                int[] newVariableMateDistances = new int[variableMateDistances.length + 1];
                System.arraycopy(variableMateDistances, 0, newVariableMateDistances, 0, variableMateDistances.length);
                newVariableMateDistances[variableMateDistances.length] = expectedMateDistance;
                variableMateDistances = newVariableMateDistances;
                variableMateDistanceIndices[lookupIndex] = (byte)(variableMateDistances.length - 1);
                return;
            }
            //"variableMateDistances" has gotten too large.  Switching to independent mate distances mode.
            //variableMateDistances and variableMateDistanceIndices now replaced by one distance per entry in "variableMateDistances".
            int[] newVariableMateDistances = new int[variableMateDistanceIndices.length];
            for(int i = 0; i < variableMateDistanceIndices.length; i++) {
                newVariableMateDistances[i] = variableMateDistances[variableMateDistanceIndices[i]];
            }
            this.variableMateDistances = newVariableMateDistances;
            this.variableMateDistanceIndices = null;
            this.variableMateDistances[lookupIndex] = expectedMateDistance;
            return;
        }
        else if(variableMateDistances != null) {
            variableMateDistances[lookupIndex] = expectedMateDistance;
            return;
        }
        // Setting the current common distance needs no storage change.
        if(expectedMateDistance == commonMateDistance) {
            return;
        }
        // Leaving common mode: every existing entry keeps index 0, i.e. the old
        // commonMateDistance, and only lookupIndex gets the new value at index 1. The array is
        // sized by getMateArraySize(), so it is per pair while mateIndices is null.
        variableMateDistances = new int[2];
        variableMateDistances[0] = commonMateDistance;
        variableMateDistances[1] = expectedMateDistance;
        variableMateDistanceIndices = new byte[getMateArraySize()];
        variableMateDistanceIndices[lookupIndex] = 1;
    }

    /**
     * @return length of the arrays that hold the information relating to expected distances
     */
    private int getMateArraySize() {
        if(hasInterlacedMates()) {
            // One slot per pair, rounding up: 5 reads need 3 slots, the last read having no
            // partner.
            return numberOfSequences / 2 + (numberOfSequences % 2);
        }
        return numberOfSequences;
    }

    /**
     * @param sequenceIndex the index of the sequence whose mate distance is desired.
     * @return The expected distance between the sequence at sequenceIndex and its mate.  Zero means no expected mate distance.
     */
    public int getMateExpectedDistance(int sequenceIndex) {
        int lookupIndex = hasInterlacedMates() ? sequenceIndex / 2 : sequenceIndex;
        // In interlaced form the odd read of each pair reports the negated pair distance: with a
        // common distance of 300, read 4 gives 300 and read 5 gives -300.
        int negation = hasInterlacedMates() && (sequenceIndex % 2) == 1 ? -1 : 1;
        if(variableMateDistanceIndices != null) {
            byte index = variableMateDistanceIndices[lookupIndex];
            return negation * variableMateDistances[index];
        }
        else if(variableMateDistances != null) {
            return negation * variableMateDistances[lookupIndex]; //Will be zero if no mate distance.
        }
        else { //Interlaced mates:
            return negation * commonMateDistance;
        }
    }

    /**
     * @param sequenceIndex  the index of a sequence whose paired read index is to be returned
     * @return the paired read index of the specified read, or -1 if the read has no paired read.
     */
    public int getMateIndex(int sequenceIndex) {
        // With no stored distance at all, every read reports no mate, whatever mateIndices holds.
        if(commonMateDistance == 0 && variableMateDistances == null) {
            return -1;
        }
        if(hasInterlacedMates()) {
            // In interlaced form a zero distance is what marks a pair as unpaired.
            if(getMateExpectedDistance(sequenceIndex) == 0) {
                return -1;
            }
            return (sequenceIndex % 2) == 0 ? sequenceIndex + 1 : sequenceIndex - 1;
        }
        if(mateIndices != null) {
            return mateIndices[sequenceIndex];
        }
        return -1;
    }

    /**
     * @return true if each read's mate is the adjacent read of its pair (2i and 2i+1), so no mate indices are stored.
     */
    public boolean hasInterlacedMates() {
        // Also true when nothing is paired, since a new instance has no mateIndices.
        return mateIndices == null;
    }

    /**
     * @return true if mate distances are stored as indices into a small set of distinct distance values.
     */
    boolean hasCompactMateDistances() {
        return variableMateDistanceIndices != null;
    }

    /**
     * @return true if each read is interlaced with its mate in the ordering, and also all mate
     * pairs have the same expected distance (or 0 if unpaired)
     */
    public boolean isInterlacedWithAllReadsHavingSameExpectedDistance() {
        return variableMateDistanceIndices == null && variableMateDistances == null;
    }

    /**
     * Reorders the pairing information so that a mate index of i corresponds to position
     * ordering[i] BEFORE reordering.
     *
     * @param ordering  the new ordering.
     * @return  this
     */
    public PairedReadManager reorderSequences(int[] ordering) {
        if (copyOnWrite) {
            PairedReadManager copy = new PairedReadManager(this);
            return copy.reorderSequences(ordering);
        }
        // Reordering breaks the 2i/2i+1 adjacency, so interlaced pairing is made explicit first.
        // With no pairing at all nothing is converted and the branches below do nothing.
        convertToNonInterlacedPairsIfNecessary(false);

        if (mateIndices != null) {
            //Need to reorder mateIndices.
            //When indices are swapped, swap the mates in the mate indices.
            int[] newIndices = new int[ordering.length];
            // newIndices inverts ordering: ordering[newPos] = oldPos gives newIndices[oldPos] =
            // newPos. Example: ordering {2, 0, 1} gives newIndices {1, 2, 0}. Stored mate values
            // are translated with it before the entries themselves are moved.
            for (int i = 0; i < ordering.length; i++) {
                newIndices[ordering[i]] = i;
            }
            int[] newMateIndices = new int[mateIndices.length];
            for (int i = 0; i < mateIndices.length; i++) {
                int oldMateIndex = mateIndices[i];
                int newMateIndex = oldMateIndex == -1 ? -1 : newIndices[oldMateIndex];
                newMateIndices[i] = newMateIndex;
            }
            GeneralUtilities.reorder(newMateIndices, ordering);
            this.mateIndices = newMateIndices;
        }
        //Need to reorder arrays of expected mate distance
        if (variableMateDistanceIndices != null) {
            GeneralUtilities.reorder(variableMateDistanceIndices, ordering);
        } else if (variableMateDistances != null) {
            GeneralUtilities.reorder(variableMateDistances, ordering);
        }
        return this;
    }

    /**
     * Add an extra sequence.
     *
     * @return this.  In cases of copy-on-write, the returned object will be different to the object on which this method was called
     */
    public PairedReadManager addSequence() {
        if (copyOnWrite) {
            PairedReadManager copy = new PairedReadManager(this);
            return copy.addSequence();
        }

        numberOfSequences++;
        // Arrays may grow past numberOfSequences; the extra slots are padding that
        // compactMateDistances trims before writing. New mateIndices slots are -1, i.e. unpaired.
        // A null array is returned unchanged.
        this.mateIndices = ensureArrayCapacity(mateIndices, getNumberOfSequences(), -1);
        if (variableMateDistanceIndices != null) {
            variableMateDistanceIndices = ensureArrayCapacity(variableMateDistanceIndices, getNumberOfSequences(), (byte) 0);
        }
        else {
            variableMateDistances = ensureArrayCapacity(this.variableMateDistances, getNumberOfSequences(), 0);
        }
        return this;
    }

    public int getNumberOfSequences() {
        return numberOfSequences;
    }

    /**
     * @return array increased in length by at least 1 (if array already big enough does nothing).  New space will be
     * filled with "fillValue".
     */
    private static int[] ensureArrayCapacity(int[] array, int minimumCapacity, int fillValue) {
        if (array != null && array.length < minimumCapacity) {
            // Grows by half again so repeated addSequence calls don't reallocate each time: a
            // minimum of 11 gives 16 slots.
            int newSize = (minimumCapacity * 3) / 2;
            int[] newArray = new int[newSize];
            System.arraycopy(array, 0, newArray, 0, array.length);
            // A new Java array is already zero-filled, so only a non-zero fill needs writing.
            if (fillValue != 0) {
                Arrays.fill(newArray, array.length, newSize, fillValue);
            }
            return newArray;
        }
        return array;
    }

    /**
     * @return array increased in length by at least 1 (if array already big enough does nothing).  New space will be
     * filled with "fillValue".
     */
    private static byte[] ensureArrayCapacity(byte[] array, int minimumCapacity, byte fillValue) {
        if (array != null && array.length < minimumCapacity) {
            int newSize = (minimumCapacity * 3) / 2;
            byte[] newArray = new byte[newSize];
            System.arraycopy(array, 0, newArray, 0, array.length);
            if (fillValue != 0) {
                Arrays.fill(newArray, array.length, newSize, fillValue);
            }
            return newArray;
        }
        return array;
    }



    private static int[] trimToLength(int[] array, int length) {
        // length must not exceed array.length, or System.arraycopy throws
        // IndexOutOfBoundsException.
        if (array == null || array.length == length) {
            return array;
        }
        int[] newArray = new int[length];
        System.arraycopy(array, 0, newArray, 0, length);
        return newArray;
    }

    private static byte[] trimToLength(byte[] array, int length) {
        if (array == null || array.length == length) {
            return array;
        }
        byte[] newArray = new byte[length];
        System.arraycopy(array, 0, newArray, 0, length);
        return newArray;
    }


    private static int[] duplicate(int[] array) {
        if (array == null) {
            return null;
        }
        int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    private static byte[] duplicate(byte[] array) {
        if (array == null) {
            return null;
        }
        byte[] copy = new byte[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    public void toOutputStream(GeneiousObjectOutputStream objectOutputStream) throws IOException {
        // Trims padding and collapses uniform compact indices into commonMateDistance before
        // writing. The write order must match the stream constructor.
        compactMateDistances();
        objectOutputStream.writeInt(BINARY_VERSION);
        objectOutputStream.writeInt(numberOfSequences);
        objectOutputStream.writeInt(commonMateDistance);
        objectOutputStream.writeIntArray(mateIndices);
        objectOutputStream.writeIntArray(variableMateDistances);
        objectOutputStream.writeByteArray(variableMateDistanceIndices);
    }

    public Element toXml(String elementName) {
        compactMateDistances();
        Element e = new Element(elementName);
        e.setAttribute("numberOfSequences", "" + numberOfSequences);
        if(commonMateDistance != 0) {
            e.setAttribute("commonMateDistance", "" + commonMateDistance);
        }
        if(mateIndices != null) {
            e.addContent(SequencePropertiesStorage.integerArrayToXML("mateIndices", mateIndices));
        }
        if(variableMateDistances != null) {
            e.addContent(SequencePropertiesStorage.integerArrayToXML("variableMateDistances", variableMateDistances));
        }
        if(variableMateDistanceIndices != null) {
            e.addContent(SequencePropertiesStorage.byteArrayToXML("variableMateDistanceIndices", variableMateDistanceIndices));
        }
        return e;
    }

    /**
     * Remove the specified sequence without affecting any of your other pairing arrangements
     *
     * @param indexToRemove index to remove from the collection
     * @return this
     */
    public PairedReadManager removeSequence(int indexToRemove) {
        if (copyOnWrite) {
            PairedReadManager copy = new PairedReadManager(this);
            return copy.removeSequence(indexToRemove);
        }
        setMates(indexToRemove, -1, 0, true);
        // The removed read is first unpaired, along with its mate, then moved to the last position
        // so the decrement below drops it. Example: removing 1 of 4 reads uses ordering {0, 2, 3,
        // 1}. If it is already last, or nothing is paired, no reorder is needed.
        if (hasAnyPairedReads() && indexToRemove != numberOfSequences - 1) {
            int indices[] = new int[numberOfSequences];
            for (int i = 0; i < indexToRemove; i++) {
                indices[i] = i;
            }
            for (int i = indexToRemove; i < numberOfSequences - 1; i++) {
                indices[i] = i + 1;
            }
            indices[numberOfSequences - 1] = indexToRemove;
            reorderSequences(indices);
        }
        numberOfSequences--;
        return this;
    }

    private void compactMateDistances() {
        //Arrays must be correctly trimmed:
        mateIndices = trimToLength(mateIndices, numberOfSequences);
        // Trimming comes before the uniformity check so padding entries beyond the live count
        // can't block the collapse.
        if(variableMateDistanceIndices != null) {
            variableMateDistanceIndices = trimToLength(variableMateDistanceIndices, getMateArraySize());
        }
        else if(variableMateDistances != null) {
            variableMateDistances = trimToLength(variableMateDistances, getMateArraySize());
        }

        if(variableMateDistanceIndices != null) {
            //Detect the case of all values being the same index - we can then replace both arrays with the common distance
            int commonIndex = variableMateDistanceIndices[0];
            for(byte index : variableMateDistanceIndices) {
                if(index != commonIndex) {
                    return;
                }
            }
            // All entries share one distance, so a single commonMateDistance replaces both arrays.
            this.commonMateDistance = variableMateDistances[commonIndex];
            this.variableMateDistanceIndices = null;
            this.variableMateDistances = null;
        }
    }

    private  boolean isInterlacedPair(int sequenceIndex1, int sequenceIndex2) {
        if(!(sequenceIndex2 == sequenceIndex1 + 1 || sequenceIndex1 == sequenceIndex2 + 1)) {
            return false;
        }
        // Adjacent reads count only if they belong to the same pair: 2 and 3 do, 1 and 2 don't.
        if((sequenceIndex1 / 2) != (sequenceIndex2/2)) {
            return false;
        }
        return true;
    }

    /**
     * The XML and binary forms of the pairing have not changed since the oldest version documents
     * are written for.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    /**
     * @return true if any pairing information is currently stored
     */
    public boolean hasAnyPairedReads() {
        return commonMateDistance != 0 || variableMateDistanceIndices != null || variableMateDistances != null || mateIndices != null;
    }

    /**
     * Nothing clears this flag on the same instance.
     */
    public void setCopyOnWrite() {
        copyOnWrite = true;
    }

    /**
     * Returns this instance, not a copy, so every other reference to it also becomes
     * copy-on-write.
     */
    public PairedReadManager getImmutablePairedReadManager() {
        setCopyOnWrite();
        return this;
    }
}
