/*
 * Gathers per-column coverage and residue counts from gapped sequences of one common length, then
 * builds a SequenceListSummaryAlignmentStatistics backed by a temporary coverage file. Sequences
 * arrive in non-decreasing order of leading gaps, so each column left of the newest sequence's
 * first residue is final: it is flushed from a sliding buffer, its coverage is appended to the
 * file in encoded blocks, and its residues feed two PairwiseSimilarityCalculators, one for
 * residues and one that also counts gaps. finishedAddingSequences writes the block offset table,
 * appends summary levels of sum, min, max and flag, each covering STEP_FACTOR times more columns
 * than the last, and fills the header with the level offsets. Calls go: constructor,
 * setReferenceSequence if wanted, exactly expectedSequenceCount calls to addSequence, then
 * finishedAddingSequences, which closes the output stream. When wrapLength is positive, positions
 * at or past it fold back onto the first wrapLength columns.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.OutputStreamToRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SequenceListSummaryAlignmentStatisticsBuilder {
        /**
         * Largest single-column coverage flushed so far; it sets the byte widths of min, max and
         * sum values at every summary level.
         */
        private double maxCoverage;
        private double totalCoverage;
        private double[] columnCoverages;
        private boolean hasMultipleMappedLocations;
        private SequenceListSummaryAlignmentColumnCharacters[] columnCharacters;
        private boolean[] hasForwardSequence;
        private boolean[] hasReverseSequence;
        /**
         * Global column held at buffer index 0; a buffer index is the global column minus this
         * value.
         */
        private int columnOffset;
        /**
         * Next global column to flush. Columns before it are already written and their buffer
         * slots are only cleared when the window shifts.
         */
        private int nextColumn;
        private int bufferSize;
        private int lastLeadingGapsLength;
        private File coverageFile;
        private DataOutputStream coverageOutput;
        /**
         * Stays -1 until the first sequence sets it; every later sequence must have this gapped
         * length.
         */
        private int alignmentLength = -1;
        /**
         * Number of longs in the file header, one per summary level offset, so at most ten levels
         * can be recorded.
         */
        static int headerLongCount = 10;
        private double[] pendingValues;
        private boolean[] pendingFlags;
        private int pendingCount;
        /**
         * Byte offset of each level-0 block, measured from the first block. Slot 0 stays 0 and
         * each flush fills the next slot.
         */
        private long[] blockOffsets;
        private int blockCount;
        private final boolean isNucleotide;
        private PairwiseSimilarityCalculator residueSimilarity;
        private PairwiseSimilarityCalculator gapAwareSimilarity;
        private final int expectedSequenceCount;
        private final int wrapLength;
        private int sequencesAdded;
        private SequenceCharSequence referenceSequence;
        private int nonGapReferenceCount;
        private int coveredReferenceCount;
        /**
         * First column whose similarity is recorded by the wrap loop in flushColumnsUpTo rather
         * than by flushNextColumn; -1 until set.
         */
        private int wrapStartColumn;
        private int nextWrapColumn;

        /**
         * Sets up the buffers and the temp file, and writes the header placeholder. The block
         * offset table is reserved later, in addSequence, because its size depends on the
         * alignment length.
         */
        SequenceListSummaryAlignmentStatisticsBuilder(boolean isNucleotide, int expectedSequenceCount, int wrapLength) throws IOException {
            this.pendingValues = new double[SequenceListSummaryAlignmentStatistics.PENDING_BLOCK_SIZE];
            this.pendingFlags = new boolean[SequenceListSummaryAlignmentStatistics.PENDING_BLOCK_SIZE];
            this.pendingCount = 0;
            this.blockCount = 0;
            this.residueSimilarity = new PairwiseSimilarityCalculator(0.0, 0L, 0L, 0L);
            this.gapAwareSimilarity = new PairwiseSimilarityCalculator(0.0, 0L, 0L, 0L);
            this.nonGapReferenceCount = 0;
            this.coveredReferenceCount = 0;
            this.wrapStartColumn = -1;
            this.nextWrapColumn = -1;
            this.expectedSequenceCount = expectedSequenceCount;
            this.wrapLength = wrapLength;

            // The count is checked after the fields are set; a negative count fails before any
            // temp file is made.
            if (expectedSequenceCount < 0) {
                throw new IllegalArgumentException("numberOfSequencesThatWillBeAdded=" + expectedSequenceCount);
            }

            this.isNucleotide = isNucleotide;
            // With wrapping the buffer holds exactly wrapLength columns. Because shiftWindowTo
            // caps its end at wrapLength, the window never moves and columnOffset stays 0.
            this.bufferSize = wrapLength > 0 ? wrapLength : 100;
            this.hasForwardSequence = new boolean[this.bufferSize];
            this.hasReverseSequence = new boolean[this.bufferSize];
            this.columnCoverages = new double[this.bufferSize];
            this.coverageFile = FileUtilities.createTempFile("coverageTemp", "", true);
            this.coverageOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.coverageFile)));

            // placeholder header, filled in with the level offsets once all levels are written
            for (int i = 0; i < headerLongCount; ++i) {
                this.coverageOutput.writeLong(0L);
            }

            this.columnCharacters = new SequenceListSummaryAlignmentColumnCharacters[this.bufferSize];
        }

        /**
         * Adds one gapped sequence between its end gaps. start is a count of residues skipped
         * after the leading gaps, and end a count skipped before the trailing gaps. Example:
         * leading gaps 10, trailing gaps from 50, start 2 and end 3 cover columns 12 up to, but
         * not including, 47. Positions inside excludedRegions are skipped.
         */
        public void addSequence(SequenceDocument sequence, int start, int end, List<SequenceAnnotationInterval> excludedRegions) throws IOException {
            ++this.sequencesAdded;
            if (this.sequencesAdded > this.expectedSequenceCount) {
                throw new IllegalStateException("numberOfSequencesThatWillBeAdded=" + this.expectedSequenceCount + " but added more");
            }

            SequenceCharSequence seq = sequence.getCharSequence();
            int c;
            // The first sequence fixes the length and reserves one placeholder long per level-0
            // block right after the header, at byte 80. finishedAddingSequences later overwrites
            // these with the real offsets.
            if (this.alignmentLength < 0) {
                this.alignmentLength = seq.length();
                c = SequenceListSummaryAlignmentStatistics.blockCountFor(this.wrapLength > 0 ? this.wrapLength : this.alignmentLength);
                this.blockOffsets = new long[c];

                for (c = 0; c < this.blockOffsets.length; ++c) {
                    this.coverageOutput.writeLong(0L);
                }
            } else if (this.alignmentLength != seq.length()) {
                throw new IllegalArgumentException("Sequences must have same length " + this.alignmentLength + " / " + seq.length() + " for gapped sequences");
            }

            boolean isReversed = SequenceExtractionUtilities.isReversedSequence(sequence);
            int leadingGapsLength = seq.getLeadingGapsLength();
            // Equal leading gaps are allowed. A smaller value would add to columns that may
            // already have been flushed.
            if (leadingGapsLength < this.lastLeadingGapsLength) {
                throw new IllegalArgumentException("Sequences must be in increasing order of leading gaps length");
            }

            this.lastLeadingGapsLength = leadingGapsLength;
            c = seq.getTrailingGapsStartIndex();
            // No later sequence can start before this one, so every column before its first
            // residue is final and can be flushed.
            this.flushColumnsUpTo(leadingGapsLength);
            // The window must reach the trailing-gap start so every column this sequence touches
            // has a buffer slot.
            this.shiftWindowTo(c);
            int offset = leadingGapsLength;
            start += leadingGapsLength;
            end = c - end;
            byte[] data = null;
            if (seq instanceof ImmutableSequence) {
                ImmutableSequence s = (ImmutableSequence)seq;
                // For an ImmutableSequence, the trimmed residues are copied in one call. Its
                // indices start after the leading gaps, hence start - offset.
                data = new byte[end - start];
                s.getData(start - offset, end - start, data, null, 0);
            }

            SequenceListSummaryAlignmentColumnCharacters[] columnCharacters = this.columnCharacters;
            Object val = sequence.getFieldValue(DocumentField.NUMBER_OF_MAPPED_LOCATIONS.getCode());
            // A missing or non-Integer value counts as one mapped location.
            int multiplicity = val instanceof Integer ? (Integer)val : 1;
            if (multiplicity > 1) {
                this.hasMultipleMappedLocations = true;
            }

            // Each read adds 1/multiplicity per column, so a read mapped to 4 places adds 0.25.
            // This makes coverage non-integer and is why hasMultipleMappedLocations forces 8-byte
            // widths later. Zero locations adds nothing.
            double w = multiplicity == 0 ? 0.0 : (multiplicity == 1 ? 1.0 : 1.0 / (double)multiplicity);
            double[] columnCoverages = this.columnCoverages;
            boolean[] hasReverseSequence = this.hasReverseSequence;
            boolean[] hasForwardSequence = this.hasForwardSequence;
            int columnOffset = this.columnOffset;
            boolean isNucleotide = this.isNucleotide;

            for(int x = start; x < end; ++x) {
                if (excludedRegions == null || !SequenceListSummary.isInIntervals(excludedRegions, x)) {
                    // positions past the wrap length fold back onto the first wrapLength columns
                    int columnGlobal;
                    // Repeated subtraction is x modulo wrapLength. With wrapLength 100, x = 250
                    // lands on column 50.
                    for(columnGlobal = x; this.wrapLength > 0 && columnGlobal >= this.wrapLength; columnGlobal -= this.wrapLength) {
                    }

                    int column = columnGlobal - columnOffset;
                    // data is indexed from start; the CharSequence path is indexed after the
                    // leading gaps.
                    char residue = data != null ? (char)data[x - start] : seq.charAtIgnoringEndGaps(x - offset);
                    if (columnCharacters[column] == null) {
                        columnCharacters[column] = SequenceListSummaryAlignmentColumnCharacters.create(isNucleotide);
                    }

                    // add may return a different object, so the array slot is always reassigned.
                    columnCharacters[column] = columnCharacters[column].add(residue, 1);
                    columnCoverages[column] += w;
                    // A column counts as having both strands once any reversed and any forward
                    // sequence cover it. flushNextColumn stores exactly that as the per-column
                    // flag.
                    if (isReversed) {
                        hasReverseSequence[column] = true;
                    } else {
                        hasForwardSequence[column] = true;
                    }
                }
            }

        }

        /**
         * Number of coverage columns held in the file: wrapLength when wrapping, otherwise the
         * full alignment length.
         */
        private int effectiveLength() {
            return this.wrapLength > 0 ? this.wrapLength : this.alignmentLength;
        }

        /**
         * Flushes every remaining column, then reopens the temp file to write the block offset
         * table and the summary levels, and finally rewrites the header. Throws unless exactly
         * expectedSequenceCount sequences were added.
         */
        public SequenceListSummaryAlignmentStatistics finishedAddingSequences(ProgressListener progress) throws IOException {
            long[] blockLevelOffsets;
            if (this.sequencesAdded != this.expectedSequenceCount) {
                throw new IllegalStateException("Only " + this.sequencesAdded + " of " + this.expectedSequenceCount + " sequences have been added");
            }
            this.flushColumnsUpTo(this.alignmentLength);
            this.flushPendingBlock();
            this.coverageOutput.close();
            this.coverageOutput = null;
            int windowSize = 1;
            blockLevelOffsets = new long[headerLongCount];
            int level = 0;
            // Level 0 begins right after the ten header longs, at the block offset table.
            blockLevelOffsets[0] = (long)(headerLongCount * 8);
            double meanCoverage = this.totalCoverage / (double)this.effectiveLength();
            // Squared deviations for integer coverages 0 to 99 are precomputed so most level-0
            // columns need only a table lookup.
            double[] squaredDeviationTable = this.buildSquaredDeviations(meanCoverage);
            double sumOfSquaredDeviations = 0.0;
            // A builder expecting zero sequences gets this far and fails here.
            if (this.sequencesAdded <= 0) {
                throw new IllegalStateException("numberOfSequencesAdded=" + this.sequencesAdded);
            }

            progress.setMessage("Building coverage table");
            RandomAccessFile randomAccessOutput = FileUtilities.newRandomAccessFileWithRetry(this.coverageFile, "rw");
            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
            // The offsets were worked out while the blocks were written, so they can only now fill
            // the placeholders reserved in addSequence.
            randomAccessOutput.seek(blockLevelOffsets[0]);
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new OutputStreamToRandomAccessFile(randomAccessOutput)));
            long[] offsets = this.blockOffsets;
            int offsetCount = offsets.length;

            for(int i = 0; i < offsetCount; ++i) {
                long l = offsets[i];
                output.writeLong(l);
            }

            output.close();
            randomAccessOutput.close();

            // each pass summarises STEP_FACTOR entries of the previous level into one entry of the next
            while(windowSize < Math.min(30000000, this.effectiveLength())) {
                int windowSizeNext = windowSize * SequenceListSummaryAlignmentStatistics.STEP_FACTOR;
                // currentWidth holds sums in the level being written, and nextWidth holds sums in
                // the level being read. Each is bounded by maxCoverage times its window size:
                // maxCoverage 200 and a window of 16 give 3200, which needs width 2.
                int currentWidth = this.hasMultipleMappedLocations ? 8 : SequenceListSummaryAlignmentStatisticsBuilder.widthForValue((long)this.maxCoverage * windowSizeNext);
                int nextWidth = this.hasMultipleMappedLocations ? 8 : SequenceListSummaryAlignmentStatisticsBuilder.widthForValue((long)this.maxCoverage * windowSize);
                ++level;
                // The new level is appended, so it starts at the current end of the file.
                blockLevelOffsets[level] = this.coverageFile.length();
                RandomAccessFile randomAccessInput = FileUtilities.newRandomAccessFileWithRetry(this.coverageFile, "r");
                long offset = blockLevelOffsets[level - 1];
                if (windowSize == 1) {
                    // Level 0 data follows the block offset table, which begins at
                    // blockLevelOffsets[0].
                    offset += (long)(this.blockOffsets.length * 8);
                }

                FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListSummaryAlignmentStatisticsBuilder.coverageFile");
                randomAccessInput.seek(offset);
                DataInputStream input = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessInput)));
                DataOutputStream output2 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.coverageFile, true)));
                // nextCount counts entries in the level being read and currentCount entries in the
                // level being written, both rounded up. Length 1000 with windows of 1 and 16 gives
                // 1000 read and 63 written; the last entry covers 8 columns.
                int nextCount = (int)(((long)this.effectiveLength() + (long)windowSize - 1L) / (long)windowSize);
                int currentCount = (int)(((long)this.effectiveLength() + (long)windowSizeNext - 1L) / (long)windowSizeNext);
                int i = 0;
                // The first pass is weighted 9 and the rest 1. Because progress is replaced by
                // allProgress after each pass, later passes share ever smaller nested slices.
                CompositeProgressListener allProgress = new CompositeProgressListener(progress, new double[]{9.0, 1.0});
                double[] valuesBlock = windowSize == 1 ? new double[SequenceListSummaryAlignmentStatistics.PENDING_BLOCK_SIZE] : null;
                boolean[] flagsBlock = windowSize == 1 ? new boolean[SequenceListSummaryAlignmentStatistics.PENDING_BLOCK_SIZE] : null;
                // Starting at the block size forces a block read before the first column.
                int blockPos = SequenceListSummaryAlignmentStatistics.PENDING_BLOCK_SIZE;
                long lastTimeProgressChanged = 0L;

                for (int j = 0; j < currentCount; ++j) {
                    // The bit test skips the time check on alternate runs of 1024 entries, and the
                    // 100 ms gap limits how often progress is reported. A cancel from the listener
                    // becomes an IOException.
                    if ((j & 0x400) == 0 && lastTimeProgressChanged + 100L < System.currentTimeMillis()) {
                        lastTimeProgressChanged = System.currentTimeMillis();
                        if (allProgress.setProgress(j, currentCount)) {
                            throw new IOException("Cancelled");
                        }
                    }

                    long sum = 0L;
                    double min = 2.147483647E9;
                    double max = 0.0;
                    boolean isAllSequencesForward = true;
                    // Min and max never exceed maxCoverage, so one width fits them at every level.
                    int valueWidth = this.hasMultipleMappedLocations ? 8 : SequenceListSummaryAlignmentStatisticsBuilder.widthForValue(this.maxCoverage);

                    // Reads up to STEP_FACTOR entries of the previous level into one new entry. i
                    // is shared across outer iterations, so reading stops at nextCount even when
                    // the last window is short.
                    for(int distance = 0; distance < SequenceListSummaryAlignmentStatistics.STEP_FACTOR && i < nextCount; ++i) {
                        double partialSum;
                        boolean partialIsAllSequencesForward;
                        double partialMin;
                        double partialMax;
                        if (windowSize == 1) {
                            // Each block is an int count and a width byte, then the values and
                            // flags. A full block holds PENDING_BLOCK_SIZE values, so blockPos
                            // reaching the array length means the next block starts. Width 0 means
                            // all zero, with no values or flags stored.
                            if (blockPos >= valuesBlock.length) {
                                int size = input.readInt();
                                byte width = input.readByte();
                                if (width == 0) {
                                    Arrays.fill(valuesBlock, 0, size, 0.0);
                                    Arrays.fill(flagsBlock, 0, size, false);
                                } else {
                                    SequenceListSummaryAlignmentStatisticsBuilder.readValuesWithWidth(input, width, valuesBlock, size, true);
                                    DataInputOutputUtilities.readBooleans(input, flagsBlock, size);
                                }

                                blockPos = 0;
                            }

                            partialSum = valuesBlock[blockPos];
                            partialIsAllSequencesForward = flagsBlock[blockPos];
                            ++blockPos;
                            // At level 0, min and max are both the integer part of the column's
                            // coverage.
                            partialMin = (double)((int)partialSum);
                            partialMax = (double)((int)partialSum);
                            // Squared deviations are summed only at level 0, so each column counts
                            // once. Coverage below 100 uses the table by its integer part; higher
                            // coverage is computed directly.
                            if (partialSum < (double)squaredDeviationTable.length) {
                                sumOfSquaredDeviations += squaredDeviationTable[(int)partialSum];
                            } else {
                                double deviation = partialSum - meanCoverage;
                                sumOfSquaredDeviations += deviation * deviation;
                            }
                        } else {
                            // Entries of higher levels have a fixed layout: sum, min, max, then
                            // one boolean. This must match the write order below.
                            partialSum = SequenceListSummaryAlignmentStatisticsBuilder.readValueWithWidth(input, nextWidth, true);
                            partialMin = SequenceListSummaryAlignmentStatisticsBuilder.readValueWithWidth(input, valueWidth, true);
                            partialMax = SequenceListSummaryAlignmentStatisticsBuilder.readValueWithWidth(input, valueWidth, true);
                            partialIsAllSequencesForward = input.readBoolean();
                        }

                        sum = (long)(sum + partialSum);
                        if (partialMin < min) {
                            min = partialMin;
                        }

                        if (partialMax > max) {
                            max = partialMax;
                        }

                        // The flag of a window is true only if every column under it had both
                        // forward and reverse coverage.
                        if (!partialIsAllSequencesForward) {
                            isAllSequencesForward = false;
                        }

                        ++distance;
                    }

                    SequenceListSummaryAlignmentStatisticsBuilder.writeValueWithWidth(output2, sum, currentWidth);
                    SequenceListSummaryAlignmentStatisticsBuilder.writeValueWithWidth(output2, min, valueWidth);
                    SequenceListSummaryAlignmentStatisticsBuilder.writeValueWithWidth(output2, max, valueWidth);
                    output2.writeBoolean(isAllSequencesForward);
                }

                allProgress.beginNextSubtask();
                progress = allProgress;
                windowSize = windowSizeNext;
                output2.close();
                input.close();
                randomAccessInput.close();
            }

            // Square root of the mean squared deviation of per-column coverage around the mean.
            double varianceFromCentre = Math.sqrt(sumOfSquaredDeviations / (double)this.effectiveLength());
            RandomAccessFile randomAccessHeader = FileUtilities.newRandomAccessFileWithRetry(this.coverageFile, "rw");

            // A new RandomAccessFile starts at byte 0, so this overwrites the header placeholder.
            // Slots for levels that were not built stay 0.
            for(int i = 0; i < headerLongCount; ++i) {
                randomAccessHeader.writeLong(blockLevelOffsets[i]);
            }

            randomAccessHeader.close();
            progress.setMessage("");
            return new SequenceListSummaryAlignmentStatistics(this.alignmentLength,
                    this.wrapLength,
                    this.maxCoverage,
                    meanCoverage,
                    varianceFromCentre,
                    this.coverageFile,
                    this.residueSimilarity.toPairwiseSimilarity(),
                    this.gapAwareSimilarity.toPairwiseSimilarity(),
                    this.nonGapReferenceCount,
                    this.coveredReferenceCount,
                    this.hasMultipleMappedLocations);
        }

        /**
         * Entry i holds (i - meanCoverage) squared. With a mean of 2.5, entry 4 holds 2.25.
         */
        private double[] buildSquaredDeviations(double meanCoverage) {
            double[] squaredDeviations = new double[100];

            for(int i = 0; i < squaredDeviations.length; ++i) {
                double d = (double)i - meanCoverage;
                squaredDeviations[i] = d * d;
            }

            return squaredDeviations;
        }

        /**
         * Width 1, 2 or 4 truncates to an int and writes a byte, char or int; any other width
         * writes a double. readValueWithWidth must be called with the same width.
         */
        static void writeValueWithWidth(DataOutputStream output, double value, int width) throws IOException {
            if (width == 1) {
                output.writeByte((int)value);
            } else if (width == 2) {
                output.writeChar((int)value);
            } else if (width == 4) {
                output.writeInt((int)value);
            } else {
                output.writeDouble(value);
            }
        }

        /**
         * Like writeValueWithWidth but for ints only: width 1 writes a byte, width 2 a char, and
         * any other width a 4-byte int.
         */
        static void writeIntWithWidth(DataOutputStream output, int value, int width) throws IOException {
            if (width == 1) {
                output.writeByte(value);
            } else if (width == 2) {
                output.writeChar(value);
            } else {
                output.writeInt(value);
            }
        }

        /**
         * Width 1 is read as an unsigned byte, so a stored 200 comes back as 200, not -56. Width 2
         * is read as an unsigned char. Width 8 is read as a double or a long depending on
         * isDouble.
         */
        static double readValueWithWidth(DataInputStream input, int width, boolean isDouble) throws IOException {
            if (width == 1) {
                int value = input.readByte();
                if (value < 0) {
                    value += 256;
                }

                return (double)value;
            } else if (width == 2) {
                int value = input.readChar();
                if (value < 0) {
                    value += 65536;
                }

                return (double)value;
            } else if (width == 4) {
                return (double)input.readInt();
            } else {
                return isDouble ? input.readDouble() : (double)input.readLong();
            }
        }

        /**
         * Smallest width from writeValueWithWidth that holds v exactly: 300 needs 2, 70000 needs
         * 4, and 2.5 or anything above Integer.MAX_VALUE needs 8.
         */
        static int widthForValue(double v) {
            if (isNonInteger(v)) {
                return 8;
            } else if (v < 256.0) {
                return 1;
            } else {
                return v < 65536.0 ? 2 : 4;
            }
        }

        /**
         * Block width code meaning the values are all 0 or 1 and are stored as packed booleans.
         */
        static int booleanEncodingType = 5;

        /**
         * Decodes count values written by flushPendingBlock. Width 0 leaves output unchanged, so
         * the caller must zero it. Width 5 turns packed booleans into 1.0 or 0.0.
         */
        static void readValuesWithWidth(DataInputStream input, int width, double[] output, int count, boolean isDouble) throws IOException {
            if (width != 0) {
                if (width == booleanEncodingType) {
                    boolean[] flags = new boolean[count];
                    DataInputOutputUtilities.readBooleans(input, flags, count);

                    for(int i = 0; i < count; ++i) {
                        output[i] = flags[i] ? 1.0 : 0.0;
                    }

                } else {
                    for(int i = 0; i < count; ++i) {
                        output[i] = readValueWithWidth(input, width, isDouble);
                    }

                }
            }
        }

        /**
         * Finalises every column before upTo. Similarity is recorded once per column, and coverage
         * is written in column order to the pending block.
         */
        private void flushColumnsUpTo(int upTo) throws IOException {
            if (this.wrapLength > 0) {
                // Folded positions land only on columns below alignmentLength - wrapLength: length
                // 120 and wrapLength 100 send position 115 to column 15, below 20. Columns from
                // wrapStartColumn on are final as soon as upTo passes them.
                if (this.wrapStartColumn == -1 && this.alignmentLength >= 0) {
                    this.wrapStartColumn = this.alignmentLength - this.wrapLength;
                    this.nextWrapColumn = this.wrapStartColumn;
                }

                for(; this.nextWrapColumn < upTo && this.nextWrapColumn < this.wrapLength; ++this.nextWrapColumn) {
                    this.recordColumnSimilarity(this.columnCharacters[this.nextWrapColumn], this.nextWrapColumn);
                    this.columnCharacters[this.nextWrapColumn] = null;
                }
            }

            // Coverage of a wrapped alignment is held back until upTo reaches wrapLength, because
            // a later sequence can still fold residues onto any column below wrapStartColumn.
            if (this.wrapLength > 0 && upTo < this.wrapLength) {
                return;
            }

            if (this.wrapLength > 0 && upTo > this.wrapLength) {
                upTo = this.wrapLength;
            }

            while(this.nextColumn < upTo) {
                this.flushNextColumn();
                ++this.nextColumn;
            }
        }

        /**
         * Writes nextColumn's coverage and records its similarity. A column at or past the buffer
         * end was never reached by any sequence, so it is written as zero coverage with no
         * characters.
         */
        private void flushNextColumn() throws IOException {
            int column = this.nextColumn - this.columnOffset;
            if (column >= this.bufferSize) {
                this.addPendingValue(0.0, false);
                // Columns at or past wrapStartColumn were already recorded by the wrap loop in
                // flushColumnsUpTo.
                if (this.wrapStartColumn == -1 || this.nextColumn < this.wrapStartColumn) {
                    this.recordColumnSimilarity((SequenceListSummaryAlignmentColumnCharacters)null, this.nextColumn);
                }

            } else {
                double coverage = this.columnCoverages[column];
                this.totalCoverage += coverage;
                if (coverage > this.maxCoverage) {
                    this.maxCoverage = coverage;
                }

                // The flag passed is true when both a forward and a reversed sequence covered the
                // column.
                this.addPendingValue(coverage, this.hasForwardSequence[column] && this.hasReverseSequence[column]);
                if (this.wrapStartColumn == -1 || this.nextColumn < this.wrapStartColumn) {
                    this.recordColumnSimilarity(this.columnCharacters[column], this.nextColumn);
                }

                // Only the characters are cleared here. Coverage and strand flags stay in the
                // buffer until the window shifts.
                this.columnCharacters[column] = null;
            }
        }

        /**
         * Per-character caches hold only codes 0 to 127; reference characters outside that range
         * are never cached.
         */
        private static int charTableSize = 128;
        private PairwiseSimilarityCalculator.ValuesToIncrement[] residueIncrements = new PairwiseSimilarityCalculator.ValuesToIncrement[charTableSize];
        private PairwiseSimilarityCalculator.ValuesToIncrement[] gapIncrements = new PairwiseSimilarityCalculator.ValuesToIncrement[charTableSize];

        /**
         * Adds one column to both similarity calculators. Sequences with no character in the
         * column count as gaps; the reference, when set, counts as one more sequence. Columns
         * flushed before setReferenceSequence is called are recorded without a reference.
         */
        private void recordColumnSimilarity(SequenceListSummaryAlignmentColumnCharacters chars, int column) {
            PairwiseSimilarityCalculator.ValuesToIncrement residuesThisType = null;
            PairwiseSimilarityCalculator.ValuesToIncrement residuesThisTypePlusGap = null;
            int numberOfSequencesForStats = this.expectedSequenceCount;

            if (this.referenceSequence != null) {
                char referenceCharacter = this.referenceSequence.charAt(column);
                // Only columns where the reference is not '-' count toward the reference total,
                // and those with at least one sequence character count as covered.
                if (referenceCharacter != '-') {
                    ++this.nonGapReferenceCount;
                    if (chars != null && chars.getNumTotalCharacters() > 0) {
                        ++this.coveredReferenceCount;
                    }
                }

                boolean isReferenceGap = this.referenceSequence.isEndGap(column);
                if (chars == null) {
                    // An empty column where the reference is an end gap adds nothing to either
                    // calculator.
                    if (isReferenceGap) {
                        return;
                    }

                    if (referenceCharacter < 0 || referenceCharacter >= charTableSize) {
                        chars = SequenceListSummaryAlignmentColumnCharacters.create(this.isNucleotide);
                    } else {
                        // columns with only the reference character contribute the same increments each time, so cache them
                        residuesThisType = this.residueIncrements[referenceCharacter];
                        residuesThisTypePlusGap = this.gapIncrements[referenceCharacter];
                        // Cached increments exist for this character, so they are applied directly
                        // and nothing more is computed.
                        if (residuesThisType != null) {
                            this.residueSimilarity.add(residuesThisType);
                            this.gapAwareSimilarity.add(residuesThisTypePlusGap);
                            return;
                        }

                        // The new increment objects are stored before addFast receives them, so
                        // the next empty column with the same reference character takes the early
                        // return above.
                        residuesThisType = new PairwiseSimilarityCalculator.ValuesToIncrement();
                        residuesThisTypePlusGap = new PairwiseSimilarityCalculator.ValuesToIncrement();
                        this.residueIncrements[referenceCharacter] = residuesThisType;
                        this.gapIncrements[referenceCharacter] = residuesThisTypePlusGap;
                        chars = SequenceListSummaryAlignmentColumnCharacters.create(this.isNucleotide);
                    }
                }

                // When the reference is an end gap, its character is left out but it is still
                // counted below, so it adds one gap.
                if (!isReferenceGap) {
                    chars = chars.add(referenceCharacter, 1);
                }

                ++numberOfSequencesForStats;
            }

            if (chars == null) {
                chars = SequenceListSummaryAlignmentColumnCharacters.create(this.isNucleotide);
            }

            this.residueSimilarity.addFast(chars, this.isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, residuesThisType);
            if (numberOfSequencesForStats < 0) {
                throw new IllegalStateException("numberOfSequencesForStats=" + numberOfSequencesForStats + " and characters.getNumberOfChars()=" + chars.getNumTotalCharacters());
            } else {
                // Gaps are the sequences counted minus the characters present: 10 sequences plus a
                // reference with 7 characters give 4 gaps.
                int numGaps = numberOfSequencesForStats - chars.getNumTotalCharacters();
                if (numGaps < 0) {
                    // With wrapping, one sequence longer than wrapLength puts two characters in
                    // some columns, so the difference can go negative and is clamped to 0. Without
                    // wrapping that is an error.
                    if (this.wrapLength <= 0) {
                        throw new IllegalStateException("numberOfSequencesForStats=" + numberOfSequencesForStats + " and characters.getNumberOfChars()=" + chars.getNumTotalCharacters());
                    }

                    numGaps = 0;
                }

                SequenceListSummaryAlignmentColumnCharacters charsWithGap = chars.add('-', numGaps);
                this.gapAwareSimilarity.addFast(charsWithGap, this.isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, residuesThisTypePlusGap);
            }
        }

        /**
         * Buffers one column's coverage and flag, and writes a block when PENDING_BLOCK_SIZE
         * columns have gathered.
         */
        private void addPendingValue(double value, boolean isForward) throws IOException {
            this.pendingValues[this.pendingCount] = value;
            this.pendingFlags[this.pendingCount] = isForward;
            ++this.pendingCount;
            if (this.pendingCount >= this.pendingValues.length) {
                this.flushPendingBlock();
            }

        }

        /**
         * Fractional parts below 0.001 count as integers, so 3.0005 is stored as 3. Values above
         * Integer.MAX_VALUE always take 8 bytes.
         */
        private static boolean isNonInteger(double v) {
            return v > 2.147483647E9 || v - Math.floor(v) >= 0.001;
        }

        /**
         * Writes the pending columns as one block in the narrowest encoding that holds them, then
         * records where the next block will start. Does nothing when no columns are pending.
         */
        private void flushPendingBlock() throws IOException {
            if (this.pendingCount != 0) {
                double max = 0.0;
                int containsNonIntegers = 0;

                int i;
                for(i = 0; i < this.pendingCount; ++i) {
                    max = Math.max(this.pendingValues[i], max);
                    // Once any value is non-integer the flag stays 1 for the rest of the block.
                    containsNonIntegers = containsNonIntegers == 0 && !isNonInteger(this.pendingValues[i]) ? 0 : 1;
                }

                // block layout: count, encoding width, values, then the flags unless all values are zero
                this.coverageOutput.writeInt(this.pendingCount);
                // Byte size of this block, starting with the 4-byte count and the 1-byte width;
                // the payload and flags are added below.
                long numberOfExtraBytes = 5L;
                if (max == 0.0) {
                    this.coverageOutput.writeByte(0);
                } else if (containsNonIntegers != 0) {
                    this.coverageOutput.writeByte(8);

                    for(i = 0; i < this.pendingCount; ++i) {
                        this.coverageOutput.writeDouble(this.pendingValues[i]);
                    }

                    numberOfExtraBytes += (long)(8 * this.pendingCount);
                } else if (max == 1.0) {
                    this.coverageOutput.writeByte(SequenceListSummaryAlignmentStatisticsBuilder.booleanEncodingType);
                    boolean[] values = new boolean[this.pendingCount];

                    for(i = 0; i < this.pendingCount; ++i) {
                        // The size counted below is the byte count returned by writeBooleans.
                        values[i] = this.pendingValues[i] > 0.0;
                    }

                    numberOfExtraBytes += (long) DataInputOutputUtilities.writeBooleans(this.coverageOutput, values, this.pendingCount);
                } else if (max < 256.0) {
                    this.coverageOutput.writeByte(1);

                    for(i = 0; i < this.pendingCount; ++i) {
                        this.coverageOutput.writeByte((int)this.pendingValues[i]);
                    }

                    numberOfExtraBytes += (long)(this.pendingCount);
                } else if (max < 65536.0) {
                    this.coverageOutput.writeByte(2);

                    for(i = 0; i < this.pendingCount; ++i) {
                        this.coverageOutput.writeChar((int)this.pendingValues[i]);
                    }

                    numberOfExtraBytes += (long)(2 * this.pendingCount);
                } else {
                    this.coverageOutput.writeByte(4);

                    for(i = 0; i < this.pendingCount; ++i) {
                        this.coverageOutput.writeInt((int)this.pendingValues[i]);
                    }

                    numberOfExtraBytes += (long)(4 * this.pendingCount);
                }

                if (max > 0.0) {
                    // Flags are skipped for an all-zero block; the reader fills false for width 0.
                    numberOfExtraBytes += (long) DataInputOutputUtilities.writeBooleans(this.coverageOutput, this.pendingFlags, this.pendingCount);
                }

                this.pendingCount = 0;
                ++this.blockCount;
                // The next block starts where this one ends. Example: 1000 byte-width values make
                // 5 + 1000 bytes plus the flag bytes. The end of the last block is not stored
                // because the table has no slot for it.
                long blockOffset = this.blockOffsets[this.blockCount - 1] + numberOfExtraBytes;
                if (this.blockCount < this.blockOffsets.length) {
                    this.blockOffsets[this.blockCount] = blockOffset;
                }

            }
        }

        /**
         * Makes the buffer reach end by either moving it or growing it. Unflushed entries from
         * nextColumn onward move to index 0, and columnOffset becomes nextColumn.
         */
        private void shiftWindowTo(int end) {
            if (this.wrapLength > 0 && end > this.wrapLength) {
                end = this.wrapLength;
            }

            if (this.columnOffset + this.bufferSize < end) {
                int newSpantInBuffer = end - this.nextColumn;
                int alreadyFlushed = this.nextColumn - this.columnOffset;
                int minAlreadyFlushedToShift = this.bufferSize / 4;
                // Moving in place is done only if the unflushed span fits and at least a quarter
                // of the buffer is flushed. Example: size 100, offset 0, nextColumn 40, end 130:
                // span 90, flushed 40, so the buffer moves and now covers 40 to 140. With
                // nextColumn 10 it grows instead to max(150, 120) = 150.
                if (newSpantInBuffer <= this.bufferSize && alreadyFlushed >= minAlreadyFlushedToShift) {
                    // The helpers read the old columnOffset and bufferSize, so they must run
                    // before either field is updated.
                    this.compactDoubles(this.columnCoverages);
                    this.compactBooleans(this.hasForwardSequence);
                    this.compactBooleans(this.hasReverseSequence);
                    this.compactColumns(this.columnCharacters);
                    this.columnOffset = this.nextColumn;
                } else {
                    int newBufferSize = Math.max(this.bufferSize * 3 / 2, newSpantInBuffer);
                    this.columnCoverages = this.copyDoubleWindow(this.columnCoverages, newBufferSize);
                    this.hasForwardSequence = this.copyBooleanWindow(this.hasForwardSequence, newBufferSize);
                    this.hasReverseSequence = this.copyBooleanWindow(this.hasReverseSequence, newBufferSize);
                    this.columnCharacters = this.copyColumnWindow(this.columnCharacters, newBufferSize);
                    this.bufferSize = newBufferSize;
                    this.columnOffset = this.nextColumn;
                }
            }
        }

        /**
         * Copies unflushed values into a new array of the new size. If nextColumn is already past
         * the buffer, nothing is copied and the array stays all zero.
         */
        private double[] copyDoubleWindow(double[] source, int newBufferSize) {
            double[] updated = new double[newBufferSize];
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining > 0) {
                System.arraycopy(source, shift, updated, 0, remaining);
                Arrays.fill(updated, remaining, newBufferSize, 0.0);
            }

            return updated;
        }

        /**
         * Moves unflushed values to the front and zero-fills the rest. If nothing remains
         * unflushed, the whole array is cleared.
         */
        private void compactDoubles(double[] source) {
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining <= 0) {
                Arrays.fill(source, 0.0);
            } else {
                System.arraycopy(source, shift, source, 0, remaining);
                Arrays.fill(source, remaining, this.bufferSize, 0.0);
            }

        }

        private boolean[] copyBooleanWindow(boolean[] source, int newBufferSize) {
            boolean[] updated = new boolean[newBufferSize];
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining > 0) {
                System.arraycopy(source, shift, updated, 0, remaining);
                Arrays.fill(updated, remaining, newBufferSize, false);
            }

            return updated;
        }

        private SequenceListSummaryAlignmentColumnCharacters[] copyColumnWindow(SequenceListSummaryAlignmentColumnCharacters[] source, int newBufferSize) {
            SequenceListSummaryAlignmentColumnCharacters[] updated = new SequenceListSummaryAlignmentColumnCharacters[newBufferSize];
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining > 0) {
                System.arraycopy(source, shift, updated, 0, remaining);
                Arrays.fill(updated, remaining, newBufferSize, (Object)null);
            }

            return updated;
        }

        private void compactBooleans(boolean[] source) {
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining <= 0) {
                Arrays.fill(source, false);
            } else {
                System.arraycopy(source, shift, source, 0, remaining);
                Arrays.fill(source, remaining, this.bufferSize, false);
            }

        }

        private void compactColumns(SequenceListSummaryAlignmentColumnCharacters[] source) {
            int shift = this.nextColumn - this.columnOffset;
            int remaining = this.bufferSize - shift;
            if (remaining <= 0) {
                Arrays.fill(source, (Object)null);
            } else {
                System.arraycopy(source, shift, source, 0, remaining);
                Arrays.fill(source, remaining, this.bufferSize, (Object)null);
            }

        }

        /**
         * Used only by recordColumnSimilarity, which reads the reference by global column index.
         */
        public void setReferenceSequence(SequenceCharSequence sequence) {
            this.referenceSequence = sequence;
        }
    }
