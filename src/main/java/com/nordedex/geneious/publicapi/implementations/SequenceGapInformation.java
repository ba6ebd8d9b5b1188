/*
 * Maps positions between a gapped sequence (with '-' gap characters) and its ungapped residue
 * numbering, in both directions, and reports whether positions are gaps. The building constructor
 * scans the sequence once, or twice when reporting progress. It records the leading and trailing
 * gap extents and two sampled tables: the gaps seen before each fixed-size block of gapped
 * positions, and the gapped index of every Nth residue. Lookups jump to the nearest sample and
 * then walk at most one block of characters, so the sampling density (hashBits) trades memory for
 * speed on long sequences. Circular sequences wrap positions past the end by whole sequence
 * lengths. Instances can be saved to XML, with the tables written to a temporary file, and rebuilt
 * from that XML against the same gapped sequence.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Used to convert indexes between the gapped and ungapped forms of a sequence.
 * <p/>
 * For efficiency, you should do all conversions from a certain sequence all in a batch, to avoid repeatedly using this object,
 * or constructing it.
 *
 */
public final class SequenceGapInformation {
    /**
     * Number of gap characters before the first residue; also the gapped index where the first
     * sampled block starts.
     */
    private final int leadingGapsLength;
    /**
     * Gapped index just past the last residue; positions from here to gappedLength are trailing
     * gaps.
     */
    private final int trailingGapsStartIndex;
    /**
     * Sampled lookup tables, both null when the sequence has no gaps. For "--AC-GT--" with
     * hashBits 0 the first holds 2,2,2,3,3 (gaps before each internal gapped position) and the
     * second holds 2,3,5,6 (the gapped index of each residue).
     */
    private final int[] gapCountAtBlockStarts, gappedIndexAtBlockStarts;
    /**
     * hashBits is the base-2 logarithm of the sampling step: 0 samples every position, 4 samples
     * every sixteenth.
     */
    private final int gappedLength, ungappedLength, hashBits;
    private final SequenceCharSequence gappedCharSequence;
    /**
     * Returned as a clone by later toXML calls; it is set by the XML constructor and by the first
     * toXML call, so the temporary data file is written at most once per instance.
     */
    private Element cachedXml;
    /**
     * When zero or more, this replaces the length-based choice of hashBits for instances built
     * afterwards; -1 leaves that choice in place.
     */
    static int hashBitsOverride = -1;
    private final boolean circular;

    /**
     * Reports the same major version for every support type.
     */
    public static Geneious.MajorVersion getVersionSupportStatic(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }
    
    public Element toXML(String tagName) throws IOException {
        return toXML(Geneious.getMajorVersion(), tagName);
    }
    /**
     * Writes the gap extents as attributes; forVersion is not consulted. The two tables go to a
     * temporary file in binary form, and only its path is kept in xmlFileData, so the XML can be
     * read back only while that file exists.
     */
    public Element toXML(Geneious.MajorVersion forVersion, String tagName) throws IOException{
        if(cachedXml != null){
            // Cloning keeps the cached element itself from being renamed to tagName or changed by
            // whoever receives the result.
            Element result = (Element)cachedXml.clone();
            result.setName(tagName);
            return result;
        }
        Element root = new Element(tagName);
        root.setAttribute("nonGapBeginIndex", ""+ leadingGapsLength);
        root.setAttribute("trailingGapsBeginIndex", ""+ trailingGapsStartIndex);
        root.setAttribute("gappedSequenceLength", ""+ gappedLength);
        root.setAttribute("ungappedSequenceLength", ""+ ungappedLength);
        root.setAttribute("hashBits", ""+ hashBits);
        if (circular) {
            root.setAttribute("isCircular", "true");
        }
        // This is skipped for gap-free sequences; the XML constructor then finds no xmlFileData
        // and leaves both tables null.
        if(gapCountAtBlockStarts != null || gappedIndexAtBlockStarts != null) {
            File f = FileUtilities.createTempFile("SequenceGapInformation", "", true);
            GeneiousObjectOutputStream gios = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)), 100);
            gios.writeIntArray(gapCountAtBlockStarts);
            gios.writeIntArray(gappedIndexAtBlockStarts);
            gios.close();
            root.setAttribute("xmlFileData", f.getPath());
        }
            
        this.cachedXml = root;
        return root;
    }

    /**
     * Rebuilds from toXML output. The gapped sequence is not stored in the XML, so it must be
     * supplied with the recorded length, otherwise an IllegalArgumentException is thrown after the
     * tables are read.
     */
    public SequenceGapInformation(Element e, SequenceCharSequence gappedCharSequence) {
        leadingGapsLength = getIntAttribute(e, "nonGapBeginIndex");
        trailingGapsStartIndex = getIntAttribute(e, "trailingGapsBeginIndex");
        gappedLength = getIntAttribute(e, "gappedSequenceLength");
        ungappedLength = getIntAttribute(e, "ungappedSequenceLength");
        hashBits = getIntAttribute(e, "hashBits");
        // An absent attribute means not circular, matching toXML, which writes the attribute only
        // when it is true.
        circular = "true".equals(e.getAttributeValue("isCircular"));
        String xmlFile = e.getAttributeValue("xmlFileData");
        GeneiousObjectInputStream input = null;
        if(xmlFile != null) {
            try {
                input = GeneiousObjectInputStream.newInstance(new BufferedInputStream(new FileInputStream(xmlFile)));
                gapCountAtBlockStarts = input.readIntArray();
                gappedIndexAtBlockStarts = input.readIntArray();
            } catch (IOException e1) {
                // I/O failures become unchecked; a "java heap space" message is passed on
                // unchanged, and any other failure is reported with the file path.
                throw new RuntimeException("java heap space".equalsIgnoreCase(e1.getMessage()) ? e1.getMessage() : "Failure reading from local file " + xmlFile, e1);
            } finally {
                GeneralUtilities.attemptClose(input);
            }
        } else {
            gapCountAtBlockStarts = null;
            gappedIndexAtBlockStarts = null;
        }
        this.gappedCharSequence = gappedCharSequence;

        // Keeping the source element lets a later toXML clone it instead of writing a new
        // temporary file.
        cachedXml = e;
        if(gappedLength != gappedCharSequence.length()) {
            throw new IllegalArgumentException("lengths don't match " + gappedCharSequence + "/" + gappedCharSequence.length()); 
        }
    }

    /**
     * Returns 0 when the attribute is absent; a present but non-numeric value throws
     * NumberFormatException.
     */
    private static int getIntAttribute(Element e, String attName) {
        String val = e.getAttributeValue(attName);
        if(val != null) {
            return Integer.parseInt(val);
        } else {
            return 0;
        }
    }

    public SequenceGapInformation(CharSequence gappedCharSequence) {
        this(gappedCharSequence, false);
    }

    public SequenceGapInformation(CharSequence gappedCharSequence, boolean isCircular) {
        this(ProgressListener.EMPTY, gappedCharSequence, isCircular);
    }

    public SequenceGapInformation(CharSequence gappedCharSequence, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this(gappedCharSequence, false, progressListener);
    }

    /**
     * The private constructor returns early without throwing when the listener signals
     * cancellation; this check turns that into a Canceled exception.
     */
    public SequenceGapInformation(CharSequence gappedCharSequence, boolean isCircular, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this(progressListener, gappedCharSequence, isCircular);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Reuses the instance a DefaultSequenceDocument already holds; for any other document it
     * builds a new one from the document's characters and circularity, with no progress reporting.
     */
    public static SequenceGapInformation forSequenceDocument(SequenceDocument doc) {
        if (doc instanceof DefaultSequenceDocument) {
            return ((DefaultSequenceDocument) doc).getSequenceGapInformation();
        }
        return new SequenceGapInformation(ProgressListener.EMPTY, doc.getCharSequence(), doc.isCircular());
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    /**
     * The count of positions from trailingGapsStartIndex to the end, which is 2 for "--AC-GT--".
     */
    public int getTrailingGapsLength() {
        return gappedLength - trailingGapsStartIndex;
    }

    public int getTrailingGapsStartIndex() {
        return trailingGapsStartIndex;
    }

    private SequenceGapInformation(ProgressListener progressListener, CharSequence gappedCharSequence, boolean isCircular) {
        circular = isCircular;
        SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(gappedCharSequence);
        cachedXml = null;

        this.gappedCharSequence = sequenceCharSequence;
        this.leadingGapsLength = sequenceCharSequence.getLeadingGapsLength();
        this.trailingGapsStartIndex = sequenceCharSequence.getTrailingGapsStartIndex();
        this.gappedLength = sequenceCharSequence.length();
        // Shorter sequences get denser sampling: one sample per 16 positions above 10,000,000
        // gapped positions, per 8 above 4,000,000, per 4 above 2,000,000, and every position
        // otherwise.
        if(hashBitsOverride >= 0) {
            hashBits = hashBitsOverride;
        } else if(gappedLength > 10000000) {
            hashBits = 4;
        } else if(gappedLength > 4000000) {
            hashBits = 3;
        } else if(gappedLength > 2000000) {
            hashBits = 2;
        } else {
            hashBits = 0;
        }
        int sampleRate = 1 << hashBits;

        // when reporting progress, one pass counts the gaps and a second builds the block indexes
        int gapsCount = 0, len = 0;
        // calculate number of internal gaps in sequence ...
        if(progressListener == ProgressListener.EMPTY) {
            // Without a real listener, the count is delegated in a single call.
            gapsCount = sequenceCharSequence.countGaps(leadingGapsLength, trailingGapsStartIndex);
        } else {
            // Splits the listener into two halves: this counting pass and the table-building pass.
            CompositeProgressListener compProg = new CompositeProgressListener(progressListener, 2);
            for(int i = leadingGapsLength; i < trailingGapsStartIndex; i++) {
                // Progress is checked every 1024 positions; on cancellation the instance keeps
                // ungapped length 0 and no tables.
                if(((i&1023) == 0) && compProg.setProgress(i-leadingGapsLength, trailingGapsStartIndex-leadingGapsLength)) {
                    this.ungappedLength = 0;
                    this.gapCountAtBlockStarts = null;
                    this.gappedIndexAtBlockStarts = null;
                    return;
                }
                if(sequenceCharSequence.charAt(i) == '-') {
                    gapsCount++;
                }
            }
            compProg.beginNextSubtask();
            // Progress from the second loop is then reported into the second half of the
            // composite.
            progressListener = compProg;
        }
        // The ungapped length is the internal region length minus its gaps; for "--AC-GT--" that
        // is 5 - 1 = 4.
        len = sequenceCharSequence.getInternalSequenceLength() - gapsCount;
        this.ungappedLength = len;

        // With no gaps, both tables stay null, and hasNoGapIndex makes every conversion an
        // identity.
        if (this.ungappedLength == this.gappedLength) {
            //short cut: there are no gaps
            this.gapCountAtBlockStarts = null;
            this.gappedIndexAtBlockStarts = null;
        } else {
            // Ceiling division gives one entry per started block; for example, 5 internal
            // positions at sampleRate 2 give (5+1)/2 = 3 entries.
            this.gapCountAtBlockStarts = new int[(sequenceCharSequence.getInternalSequenceLength()+sampleRate-1)/sampleRate];
            this.gappedIndexAtBlockStarts = new int[(len+sampleRate-1)/sampleRate];

            // gapped starts at leadingGapsLength, so each recorded count includes the leading
            // gaps. Countdowns of 0 force a sample at the first position and at the first residue.
            int ungapped = 0;
            int gapped = leadingGapsLength;
            int blockCountdown = 0;
            int blockStartIndex = 0;
            int ungappedBlockCountdown = 0;
            int ungappedBlockStartIndex = 0;

            for(int i = leadingGapsLength; i < trailingGapsStartIndex; i++) {
                if(((i&1023) == 0) && progressListener != ProgressListener.EMPTY) {
                    if(progressListener.setProgress(i-leadingGapsLength, trailingGapsStartIndex-leadingGapsLength)) {
                        // Stops early on cancellation; the public listener constructor then throws
                        // Canceled.
                        return;
                    }
                }
                if(blockCountdown == 0) {
                    gapCountAtBlockStarts[blockStartIndex++] = gapped;    // number of gaps (including leading gaps) before the start of this block
                    blockCountdown = sampleRate;
                }
                blockCountdown--;
                if(sequenceCharSequence.charAt(i) != '-') {
                    if(ungappedBlockCountdown == 0) {
                        // Records the gapped index of every sampleRate-th residue, counting from
                        // the first residue.
                        gappedIndexAtBlockStarts[ungappedBlockStartIndex++] = i;
                        ungappedBlockCountdown = sampleRate;
                    }
                    ungappedBlockCountdown--;

                    ungapped++;
                } else {
                    gapped++;
                }
            }
            assert ungapped == this.ungappedLength;
        }
    }

    /**
     * Null tables mark a gap-free sequence, for which gapped and ungapped indexes are the same.
     */
    private boolean hasNoGapIndex() {
        return gapCountAtBlockStarts == null;
    }

    /**
     * For linear sequences, leading gaps map to negative offsets (gappedPos - leadingGapsLength)
     * and trailing gaps continue past the ungapped length, so end gaps never resolve to a residue.
     * Circular sequences use the variant that treats end gaps like internal ones.
     */
    public int getUngappedIndexOfThisOrPreviousResidue(int gappedPos) {
        if(hasNoGapIndex()) {
            return gappedPos;
        }
        if(circular){
            return getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(gappedPos);
        }
        if(gappedPos < leadingGapsLength) {
            return gappedPos - leadingGapsLength;
        }
        if(gappedPos >= trailingGapsStartIndex) {
            return getUngappedSequenceLength() + (gappedPos - trailingGapsStartIndex);
        }
        // Jumps to the sample for the block holding gappedPos, then counts gaps from the block
        // start through gappedPos itself. Counting the position itself makes a gap resolve to the
        // residue before it: in "--AC-GT--", position 4 gives 4 - 3 = 1 (C) and position 5 gives 5
        // - 3 = 2 (G).
        final int blockNumber = (gappedPos - leadingGapsLength) >> hashBits;
        int gapped = gapCountAtBlockStarts[blockNumber];
        int i = (blockNumber << hashBits)+leadingGapsLength;
        while(i <= gappedPos) {     // go to one past specified position ...
            if(gappedCharSequence.isGap(i)) {
                gapped++;
            }
            i++;
        }
        int toReturn = gappedPos-gapped;
        assert toReturn >= 0;
        return toReturn;
    }

    /**
     * Wraps a circular position by whole gapped lengths, adding one ungapped length per wrap.
     * Leading gaps resolve to -1 and trailing gaps to the last residue, as if the sequence
     * continued past each end. For circular "--AC-GT--", position 9 wraps to 0 and returns -1 + 4
     * = 3.
     */
    public int getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(int gappedPos){
        int extraLength = 0;
        while(circular && !hasNoGapIndex() && getGappedSequenceLength() > 0 && gappedPos >= getGappedSequenceLength()){
            extraLength += getUngappedSequenceLength();
            gappedPos -= getGappedSequenceLength();
        }
        if(hasNoGapIndex() || gappedPos < 0) {
            return gappedPos + extraLength;
        }
        if(gappedPos < leadingGapsLength) {
            return -1 + extraLength;
        }
        // Reached only for linear sequences; positions past the end keep counting on from the
        // ungapped length.
        if(gappedPos >= gappedLength) {
            return extraLength + getUngappedSequenceLength() + (gappedPos - gappedLength);
        }
        if(gappedPos >= trailingGapsStartIndex) {
            return extraLength + getUngappedSequenceLength() - 1;
        }
        // This is the same sampled block walk as the linear lookup, offset by any wraps.
        final int blockNumber = (gappedPos - leadingGapsLength) >> hashBits;
        int gapped = gapCountAtBlockStarts[blockNumber];
        int i = (blockNumber << hashBits)+leadingGapsLength;
        while(i <= gappedPos) {     // go to one past specified position ...
            if(gappedCharSequence.isGap(i)) {
                gapped++;
            }
            i++;
        }
        int toReturn = gappedPos-gapped;
        assert toReturn >= 0;
        return extraLength + toReturn;
    }

    public boolean isGap(int gappedPos) {
        return isGapAt(gappedPos, true);
    }

    public boolean isInternalGap(int gappedPos) {
        return isGapAt(gappedPos, false);
    }

    /**
     * Gap-free sequences and out-of-range linear positions are never gaps. End gaps return
     * defaultValue, so isGap counts them and isInternalGap does not.
     */
    private boolean isGapAt(int gappedPos, boolean defaultValue){
        while(circular && gappedLength > 0 && gappedPos >= gappedLength){
            gappedPos -= gappedLength;
        }
        if(hasNoGapIndex() || gappedPos < 0 || gappedPos >= gappedLength) {
            return false;
        }
        if(gappedPos < leadingGapsLength || gappedPos >= trailingGapsStartIndex) {
            return defaultValue;
        }
        return gappedCharSequence.isGap(gappedPos);
    }

    public char getGappedCharAt(int i) {
        return gappedCharSequence.charAt(i);
    }

    public SequenceCharSequence getGappedCharSequence() {
        return gappedCharSequence;
    }

    /**
     * Adds one when pos is any gap, moving from the previous residue to the next; in "--AC-GT--",
     * position 0 gives -1 + 1 = 0 and position 7 gives 3 + 1 = 4.
     */
    public int getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(int pos){
        if(hasNoGapIndex()) {
            return pos;
        }
        int prev = getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(pos);
        return prev + (isGap(pos) ? 1 : 0);
    }

    public int getUngappedIndexOfThisOrNextResidue(int pos) {
        if(hasNoGapIndex()) {
            return pos;
        }
        int prev = getUngappedIndexOfThisOrPreviousResidue(pos);
        // Linear end gaps already fall outside the residue range in the previous-residue lookup,
        // so only internal gaps, or any gap when circular, step forward by one. Position 4 of
        // "--AC-GT--" gives 1 + 1 = 2.
        return prev + ((isInternalGap(pos) || (circular && isGap(pos))) ? 1 : 0);
    }

    /**
     * Counts residues strictly before pos by scanning from the first residue. Negative positions
     * pass through unchanged, and positions past the end subtract every '-' in the sequence. For
     * "--AC-GT--", pos 5 gives 2 and pos 9 gives 9 - 4 = 5.
     */
    static int countUngappedBefore(SequenceCharSequence charSequence, int pos) {
        if(pos < 0) {
            return pos;
        }
        if(pos >= charSequence.length()) {
            return pos - charSequence.count('-');
        }
        if(pos <= charSequence.getLeadingGapsLength()) {
            return 0;
        }
        int c = 0;
        for(int i = charSequence.getLeadingGapsLength(); i < pos; i++) {
            if(i >= charSequence.getTrailingGapsStartIndex()) {
                break;
            }
            if(!charSequence.isGap(i)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Scans the sequence without the sampled tables, in time proportional to pos. Counting
     * residues strictly before pos lands on pos itself when it is a residue and on the next
     * residue when it is a gap. Leading positions give pos - leadingGapsLength, and trailing
     * positions subtract the gaps before the trailing region, for example 7 - 3 = 4.
     */
    public static int getUngappedIndexOfThisOrNextResidue(SequenceCharSequence charSequence, int pos) {
        if(pos <= charSequence.getLeadingGapsLength()) {
            return pos - charSequence.getLeadingGapsLength();
        }
        if(pos >= charSequence.getTrailingGapsStartIndex()) {
            return pos - charSequence.countGaps(0, charSequence.getTrailingGapsStartIndex());
        }
        int c = 0;
        for(int i = charSequence.getLeadingGapsLength(); i < pos; i++) {
            if(i >= charSequence.getTrailingGapsStartIndex()) {
                break;
            }
            if(!charSequence.isGap(i)) {
                c++;
            }
        }
        return c;
    }

    public static int getUngappedIndexOfThisOrPreviousResidue(SequenceCharSequence charSequence, int pos) {
        if(pos <= charSequence.getLeadingGapsLength()) {
            return pos - charSequence.getLeadingGapsLength();
        }
        if(pos >= charSequence.getTrailingGapsStartIndex()) {
            return pos - charSequence.countGaps(0, charSequence.getTrailingGapsStartIndex());
        }
        int c = 0;
        int i = charSequence.getLeadingGapsLength();
        for(; i < pos; i++) {
            if(i >= charSequence.getTrailingGapsStartIndex()) {
                break;
            }
            if(!charSequence.isGap(i)) {
                c++;
            }
        }
        // Here the loop ended with i equal to pos, because pos lies before the trailing gaps. A
        // gap at pos steps back to the previous residue, so position 4 of "--AC-GT--" gives 2 - 1
        // = 1.
        if(charSequence.isGap(i)) {
            c--;
        }
        return c;
    }

    public int getGappedIndex(int pos) {
        return getGappedIndexImpl(pos, false);
    }

    public int getGappedIndexTreatingEndGapsLikeInternalGaps(int pos){
        return getGappedIndexImpl(pos, true);
    }

    /**
     * Negative positions count back into the leading gaps, so -1 maps to gapped index 1 of
     * "--AC-GT--"; when end gaps are treated as internal, they are returned unchanged.
     */
    private int getGappedIndexImpl(int pos, boolean treatEndGapsLikeInternalGaps){
        if(hasNoGapIndex() || pos < 0) {
            return pos + (treatEndGapsLikeInternalGaps ? 0 : leadingGapsLength);
        }
        int addToEndCount = 0;
        // For circular sequences, each full ungapped length removed adds one gapped length.
        while(circular && ungappedLength > 0 && pos >= getUngappedSequenceLength()){
            pos -= ungappedLength;
            addToEndCount += gappedLength;
        }
        // Positions past the last residue continue from trailingGapsStartIndex, or from the gapped
        // end when end gaps count as internal. The sum is done in long and capped at
        // Integer.MAX_VALUE - 1 so it cannot overflow.
        if(pos >= getUngappedSequenceLength()) {
            long val2 = (long)(treatEndGapsLikeInternalGaps  ? gappedLength : trailingGapsStartIndex) + (pos - getUngappedSequenceLength())+addToEndCount;
            if(val2 >= Integer.MAX_VALUE) {
                val2 = Integer.MAX_VALUE-1;
            }
            return (int)val2;
        }

        // Starts at the sampled residue for this block and steps right until pos residues have
        // been passed. Stepping stops just after reaching a residue, so the result is always a
        // residue position. With hashBits 1, "--AC-GT--" stores 2 and 5, and pos 3 steps from 5 to
        // 6.
        final int blockNumber = pos >> hashBits;
        int gapped = gappedIndexAtBlockStarts[blockNumber];
        int ungapped = blockNumber << hashBits;

        while(ungapped < pos) {
            gapped++;
            if(!gappedCharSequence.isGap(gapped)) {
                ungapped++;
            }
        }

        return gapped+addToEndCount;
    }

    public int getUngappedSequenceLength() {
        return ungappedLength;
    }

    public int getGappedSequenceLength() {
        return gappedLength;
    }

    /**
     * Each interval converts itself to ungapped coordinates. Annotations left with no intervals
     * are dropped, and the kept ones carry over the original qualifiers; an empty input yields an
     * immutable empty list.
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> out = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation a : annotations) {
            SequenceAnnotation adjustedAnnotation = new SequenceAnnotation(a.getName(), a.getType());
            for(SequenceAnnotationInterval i : a.getIntervals()) {
                adjustedAnnotation.addInterval(i.adjustIntervalForGapRemoval(this));
            }
            if(!adjustedAnnotation.getIntervals().isEmpty()) {
                adjustedAnnotation.setQualifiers(a.getQualifiers());
                out.add(adjustedAnnotation);
            }
        }
        return out;
    }

    /**
     * Works like the removal variant, but in the gapped direction, and keeps every annotation.
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> out = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation a : annotations) {
            SequenceAnnotation adjustedAnnotation = new SequenceAnnotation(a.getName(), a.getType());
            for(SequenceAnnotationInterval i : a.getIntervals()) {
                adjustedAnnotation.addInterval(i.adjustIntervalForGapInsertion(this));
            }
            adjustedAnnotation.setQualifiers(a.getQualifiers());
            out.add(adjustedAnnotation);
        }
        return out;
    }

    /**
     * An interface that allows for a class to provide the SequenceGapInformation for a sequence.
     */
    public static interface Provider {
        /**
         * Returns the gap information for the implementing object's sequence; what the flag
         * restricts is decided by the implementation.
         */
        SequenceGapInformation getSequenceGapInformation(boolean limitToRegionDefinedByAnnotations);
    }
}
