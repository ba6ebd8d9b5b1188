/*
 * Imports Maq mapview text alignments as contig documents, one per run of consecutive lines that
 * share a contig name. importDocuments reads the same file through two MaqRecordReaders. The
 * leading reader scans a contig's lines to count reads, find the reference span covered by mapped
 * reads, buffer read names and record reference gaps for insertions. When the contig name changes,
 * writeContig replays exactly that many lines from the trailing reader to build gapped reads, with
 * qualities when present. Each contig's gapped reference, found beside the input file or picked by
 * the user, sits at index 0; paired reads are linked through ReadNameIndex before the alignment
 * goes to the callback.
 */
package com.nordedex.plugins.maqImportExport;

import com.nordedex.geneious.common.contig.ContigGaps;
import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.importers.QualityParserForFastQ;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.PartialProgressListener;
import com.nordedex.utilities.SplitProgress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Auto-detection accepts a file when its first line parses as a record; import produces one
 * alignment document per contig.
 */
public class MaqImporter extends DocumentFileImporter {
    /**
     * Progress messages are refreshed once every this many reads, both while scanning and while
     * parsing a contig.
     */
    private final int progressInterval = 1000;

    public boolean isProOnly() {
        return true;
    }

    @Override
    public String[] getPermissibleExtensions() {
        // Any of these suffixes is offered to the import dialog; detection itself looks at
        // content, not the suffix.
        return new String[] {".aln", ".map.txt", ".maq"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Maq alignment mapview output files";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileFirst8KbOfContents) {
        // Only the first line is checked, so a file whose first line is valid is accepted even if
        // later lines are not.
        String firstLine = firstLine(fileFirst8KbOfContents);
        try {
            // The line number 1 only appears in the message of the exception that is caught here;
            // any missing field, bad strand or non-integer field rejects the file.
            MaqRecordReader.parseRecord(1, firstLine);
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Cuts at the first CR and then at the first LF, so CRLF, LF and CR endings all work; for
     * "a\r\nb" the CR cut gives "a". With no line break the whole 8 KB string is returned.
     */
    private String firstLine(String fileFirst8KbOfContents) {
        int cr = fileFirst8KbOfContents.indexOf('\r');
        if(cr >= 0) {
            fileFirst8KbOfContents = fileFirst8KbOfContents.substring(0, cr);
        }
        int lf = fileFirst8KbOfContents.indexOf('\n');
        if(lf >= 0) {
            fileFirst8KbOfContents = fileFirst8KbOfContents.substring(0, lf);
        }
        return fileFirst8KbOfContents;
    }

    /**
     * One parsed mapview line. position is zero-based, indel fields are zeroed unless pairedFlag
     * is 130, and qualities stays null when the line has no quality token.
     */
    private static class MaqRead {
        String readName;
        int position;
        int insertSize;
        int pairedFlag;
        int indelPosition;
        int indelSize;
        String bases;
        String qualities;
        boolean reversed;
        String contigName;

        /**
         * Returns the raw character code of the quality at index; conversion to Phred values
         * happens later through QualityParserForFastQ in writeContig.
         */
        public int getQuality(int index) {
            if(index >= qualities.length()) {
                throw new IllegalArgumentException();
            }
            char quality = qualities.charAt(index);
            if(quality < 0) {
                quality = 0;
            }
            return quality;
        }
    }

    /**
     * Iterates over Maq reads in a file
     */
    private static class MaqRecordReader {
        /**
         * Null until open is called; close sets it back to null, so calling close twice does
         * nothing the second time.
         */
        BufferedReader reader = null;
        /**
         * Counts lines returned so far by this reader, used only in error messages; each reader
         * counts on its own.
         */
        int lineNumber = 0;
        File file;

        private MaqRecordReader(File file) {
            this.file = file;
        }

        public void close() throws IOException {
            if(reader != null) {
                reader.close();
            }
            reader = null;
        }

        /**
         * Wrapping the file in a ProgressInputStream makes reading advance the given listener by
         * bytes consumed.
         */
        public void open(ProgressListener progressListener) throws IOException {
            ProgressInputStream progressInputStream = new ProgressInputStream(progressListener, file);
            reader = new BufferedReader(new InputStreamReader(progressInputStream));
        }

        /**
         * Returns null at end of file; otherwise the line number is advanced before parsing so
         * messages are one-based.
         */
        private MaqRead readRecord() throws IOException, DocumentImportException {
            String line = reader.readLine();
            if(line == null) {
                return null;
            }
            lineNumber++;
            return parseRecord(lineNumber, line);
        }

        /**
         * Fields are split on spaces and tabs, with runs of delimiters collapsing: name, contig,
         * one-based position, strand, insert size, paired flag, indel position, indel size, six
         * ignored fields, bases and optional qualities. Any missing required token surfaces as
         * NoSuchElementException and becomes a DocumentImportException; tokens after the qualities
         * are ignored.
         */
        private static MaqRead parseRecord(int lineNumber, String line) throws DocumentImportException {
            try {
                StringTokenizer st = new StringTokenizer(line, " \t");
                MaqRead read = new MaqRead();
                read.readName = st.nextToken();
                read.contigName = st.nextToken();
                // For example a Maq position of 100 is stored as 99.
                read.position = parseIntField(st.nextToken(), "position", lineNumber, line) - 1; // Position numbers in Maq are +1
                String dirToken = st.nextToken();
                if(!dirToken.equals("+") && !dirToken.equals("-")) {
                    throw new DocumentImportException("Invalid data. Expected + or - but got '" + dirToken + "'" +
                                                      " on line " + lineNumber + ": " + line);
                }
                read.reversed = dirToken.equals("-");
                read.insertSize = parseIntField(st.nextToken(), "insert size", lineNumber, line);
                read.pairedFlag = parseIntField(st.nextToken(), "paired flag", lineNumber, line);
                read.indelPosition = parseIntField(st.nextToken(), "indelPosition", lineNumber, line);
                read.indelSize = parseIntField(st.nextToken(), "indelSize", lineNumber, line);
                // Indel values are kept only when the paired flag is exactly 130; every other flag
                // discards them.
                if(read.pairedFlag != 130) {
                    read.indelPosition = 0;
                    read.indelSize = 0;
                }

                // These six fields are read only to move past them.
                for(int i = 0; i < 6; i++) {
                    st.nextToken();
                }

                read.bases = st.nextToken();
                // Qualities are optional; their absence makes writeContig build a plain sequence
                // without a quality graph.
                if(st.hasMoreTokens()) {
                    read.qualities = st.nextToken();
                }

                return read;
            } catch(NoSuchElementException e) {
                throw new DocumentImportException("Invalid data on line " + lineNumber + ": " + line);
            }
        }

        /**
         * Wraps Integer.parseInt so a bad value such as "abc" reports the field name, the line
         * number and the full line.
         */
        private static int parseIntField(String value, String fieldName, int lineNumber, String line)
                throws DocumentImportException {

            try {
                return Integer.parseInt(value);
            } catch(NumberFormatException e) {
                throw new DocumentImportException("Invalid data. Expected " + fieldName + " but got '" + value + "'" +
                                                  " on line " + lineNumber + ": " + line);
            }
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        
        // Weights 1, 5, 2 and 2 give the leading reader 10%, the trailing reader 50%, reference
        // imports 20% and contig building 20% of the overall progress.
        List<ProgressListener> progressParts = SplitProgress.createtSplitProgress(progressListener,
                new double[] {1.0, 5.0, 2.0, 2.0});
        ProgressListener topLevelProgress = progressParts.get(0);
        ProgressListener mainFileProgress = progressParts.get(1);
        // Two subtasks: the first contig's reference import uses the first, and later imports
        // share the second through PartialProgressListener ranges.
        CompositeProgressListener nameIndexProgress = new CompositeProgressListener(progressParts.get(2), 2);
        double lastNameIndexProgress = 0.0;
        CompositeProgressListener contigProgressListener = new CompositeProgressListener(progressParts.get(3), 1);
        
        // Both readers open the same file; the leading one is always at least one contig ahead of
        // the trailing one, which writeContig advances.
        MaqRecordReader mainFile = new MaqRecordReader(file);
        MaqRecordReader nameIndexFile = new MaqRecordReader(file);
        File parentFile = file.getParentFile();
        try {
            mainFile.open(topLevelProgress);
            nameIndexFile.open(mainFileProgress);

            // Sentinels so the first mapped read sets both bounds through min and max.
            int contigBaseStart = Integer.MAX_VALUE;
            int contigBaseEnd = Integer.MIN_VALUE;
            ImmutableSequence.Builder bufferedNames = null;
            String contigName = null;
            SequenceDocument referenceSequence = null;
            ContigWithReferenceSequenceBuilder importer = null;
            int contigTotalReadCount = 0;
            int contigUnmappedCount = 0;
            int contigIndex = 0;

            MaqRead read;
            while((read = mainFile.readRecord()) != null) {
                // A contig ends only when the contig name changes, so lines of one contig must be
                // consecutive; a name that reappears later starts another contig.
                if(contigName != null && !contigName.equals(read.contigName)) {
                    writeContig(contigIndex, nameIndexFile, contigTotalReadCount, referenceSequence, bufferedNames,
                                importer, contigBaseStart, contigBaseEnd, contigTotalReadCount - contigUnmappedCount,
                                contigUnmappedCount, callback, contigProgressListener, topLevelProgress, mainFileProgress);
                    // Clearing contigName makes the next block create a fresh name buffer and gap
                    // builder and import the next reference.
                    contigIndex++;
                    contigBaseStart = Integer.MAX_VALUE;
                    contigBaseEnd = Integer.MIN_VALUE;
                    referenceSequence = null;
                    contigName = null;
                    contigTotalReadCount = 0;
                    contigUnmappedCount = 0;
                }

                if(contigName == null) {
                    bufferedNames = new ImmutableSequence.Builder();
                    importer = new ContigWithReferenceSequenceBuilder();
                    contigName = read.contigName;

                    //This is where we import the reference sequence
                    ProgressListener importerProgress = nameIndexProgress;
                    // For later contigs, the reference import is given the slice of the second
                    // subtask between the last recorded point and where the leading reader has
                    // reached.
                    if(contigIndex > 0) {
                        double start = lastNameIndexProgress;
                        double end = SplitProgress.getProgress(topLevelProgress);
                        importerProgress = new PartialProgressListener(start, end, nameIndexProgress);
                        lastNameIndexProgress = end;
                    }
                    // May prompt the user for a file when no matching reference lies beside the
                    // input.
                    referenceSequence = importReference(contigIndex, parentFile, contigName, importerProgress);
                    importerProgress.setProgress(1.0);
                    if(contigIndex == 0) {
                        nameIndexProgress.beginNextSubtask();
                    }
                }
                contigTotalReadCount++;

                // Flag 192 marks an unmapped read; it still counts toward the total so writeContig
                // consumes the same number of lines, but it adds no span, name or gap.
                if(read.pairedFlag == 192) {
                    // Unmapped read
                    contigUnmappedCount++;
                    continue;
                }
                contigBaseStart = Math.min(contigBaseStart, read.position);
                // End is inclusive: a read at 99 with 36 bases ends at 134. With an indel of size
                // 2 it ends at 132, and with size -3 at 137, since inserted bases cover no
                // reference and deleted ones add coverage.
                int endPosition = read.position + read.bases.length() - 1;
                if(read.indelPosition > 0) {
                    endPosition -= read.indelSize;
                }
                contigBaseEnd = Math.max(contigBaseEnd, endPosition);
                // Names are buffered in mapped-read order, the same order in which writeContig
                // creates sequences from this buffer.
                bufferedNames.addName(read.readName);

                // A positive indel size is an insertion in the read, so the reference gets a gap
                // of that length, tagged with the zero-based index of this mapped read.
                if (read.indelPosition != 0 && read.indelSize > 0) {
                    importer.addReferenceSequenceGap(read.position + read.indelPosition, read.indelSize, contigTotalReadCount - contigUnmappedCount - 1);
                }

                int numBufferedSequences = contigTotalReadCount - contigUnmappedCount;
                // numBufferedSequences counts mapped reads only, so the message appears at every
                // multiple of 1000 mapped reads.
                if(numBufferedSequences % progressInterval == 0) {
                    String prefix = contigLabel(contigIndex);
                    topLevelProgress.setMessage(prefix + String.format("Found %,d reads", numBufferedSequences));
                }
            }
            // Flushes the last contig; an empty file produces no document.
            if(contigTotalReadCount > 0) {
                writeContig(contigIndex, nameIndexFile, contigTotalReadCount, referenceSequence, bufferedNames,
                            importer, contigBaseStart, contigBaseEnd, contigTotalReadCount - contigUnmappedCount,
                            contigUnmappedCount, callback, contigProgressListener, topLevelProgress, mainFileProgress);
            }
        } finally {
            // Both readers are closed even when parsing fails or the import is cancelled.
            if(mainFile != null) {
                mainFile.close();
            }
            if(nameIndexFile != null) {
                nameIndexFile.close();
            }
        }
    }

    /**
     * The first contig gets no prefix; later ones get a one-based label, so index 1 gives "Contig
     * 2: ".
     */
    private static String contigLabel(int contigIndex) {
        if(contigIndex == 0) {
            return "";
        } else {
            return String.format("Contig %,d: ", contigIndex + 1);
        }
    }

    /**
     * Consumes exactly contigTotalReadCount lines from nameIndexFile, which must start at this
     * contig's first line. The caller passes the leading reader's listener as mainFileProgress and
     * the trailing reader's as nameIndexProgress.
     */
    private void writeContig(int contigIndex, MaqRecordReader nameIndexFile, int contigTotalReadCount,
                             final SequenceDocument referenceSequence, ImmutableSequence.Builder bufferedNames,
                             ContigWithReferenceSequenceBuilder importer, int contigBaseStart, int contigBaseEnd,
                             int contigMappedCount, int contigUnmappedCount, ImportCallback callback,
                             ProgressListener p, ProgressListener mainFileProgress, ProgressListener nameIndexProgress)
                             throws DocumentImportException, IOException {

        // Parsing progress is mapped onto the range between where the trailing reader is and where
        // the leading reader has reached.
        double nameIndexProgressStart = SplitProgress.getProgress(nameIndexProgress);
        double nameIndexProgressEnd = SplitProgress.getProgress(mainFileProgress);
        PartialProgressListener parsingProgresListener = new PartialProgressListener(
                nameIndexProgressStart, nameIndexProgressEnd, p);

        //this object is used to parse the quality values if there are any
        QualityParserForFastQ qualityParser = new QualityParserForFastQ();

        // Left overhang is how far reads start before the reference, e.g. start -4 gives 4; right
        // overhang is how far they pass its last base, e.g. end 1004 on a 1000-base reference
        // gives 5.
        importer.setOverhangToAtLeast(-contigBaseStart, contigBaseEnd - (referenceSequence.getSequenceLength() - 1));

        // Four subtasks in order: parsing reads, linking pairs, creating the document and saving
        // it.
        CompositeProgressListener contigProgressListener = new CompositeProgressListener(parsingProgresListener, 4);
        {
            String prefix = contigLabel(contigIndex);
            String message = prefix + String.format("Parsing %,d reads", contigTotalReadCount);
            if(contigUnmappedCount > 0) {
                message += String.format(" (ignoring %,d unmapped reads)", contigUnmappedCount);
            }
            contigProgressListener.beginSubtask(message);
        }

        // Slot 0 holds the reference and slots 1 to contigMappedCount hold the mapped reads in
        // file order.
        final SequenceDocument[] contigReads = new SequenceDocument[contigMappedCount + 1];
        long totalInsertSize = 0;
        int pairedReadCount = 0;
        // The lookup reads names from contigReads when queried, so findMate is only used after
        // every slot has been filled.
        ReadNameIndex nameIndex = new ReadNameIndex(1000, contigMappedCount + 1, new ReadNameIndex.SequenceNameLookup() {
            public String getSequenceName(int index) {
                return contigReads[index].getName();
            }
        });
        // The reference receives the insertion gaps recorded during the scan, and its annotations
        // are shifted to match.
        contigReads[0] = copySequence(referenceSequence, importer.createGappedReferenceSequence(
                referenceSequence.getCharSequence()).asSequenceCharSequence());
        /**
         * Within the contig the read names have <read name>/1<space>(reversed) and <read name>/2<space>(reversed)
         * where the parts in parentheses are optional
         */
        int alignedReadIndex = 0;
        // The number of nucleotide graphs in the contig, not including the reference sequence
        for(int i = 0; i < contigTotalReadCount; i++) {
            // Returns the same line the scan saw at this position, so after the loop the trailing
            // reader stands at the next contig's first line.
            MaqRead r = nameIndexFile.readRecord();
            if(r.pairedFlag != 192) {
                ContigGaps gaps = ContigGaps.NONE;
                // A negative indel size is a deletion in the read, inserted as a gap in the read
                // itself; positive sizes were already applied to the reference.
                if(r.indelPosition > 0 && r.indelSize < 0){
                    gaps = new ContigGaps.Builder().addGap(r.indelPosition, -r.indelSize).toGaps();
                }
                // alignedReadIndex counts mapped reads from zero, the same index used when the
                // reference gaps were added during the scan.
                SequenceCharSequence baseSequence = importer.createGappedSequence(r.position, 0, gaps, r.bases, alignedReadIndex).asSequenceCharSequence();

                String name = r.readName;
                if(r.reversed) {
                    name = SequenceExtractionUtilities.getReversedSequenceName(name);
                }

                ImmutableSequence graphSequence;
                int graphSequenceLength = baseSequence.getInternalSequenceLength();
                // Quality values are used only when there is one per base; otherwise the read gets
                // no quality graph.
                if(r.qualities == null || r.bases.length() != r.qualities.length()) {
                    graphSequence = bufferedNames.createNucleotideSequence(name, baseSequence);
                } else {
                    // k indexes the ungapped qualities and advances only on bases; a gap column
                    // gets the mean of its neighbours, so 30 and 20 around a gap give 25.
                    int[] quality = new int[graphSequenceLength];
                    int k = 0;
                    for(int j = 0; j < graphSequenceLength; j++) {
                        if(baseSequence.charAtIgnoringEndGaps(j) == '-') {
                            // Take the average of the previous and next quality values to fill in the gap
                            quality[j] = (r.getQuality(k - 1) + r.getQuality(k)) / 2;
                        } else {
                            quality[j] = r.getQuality(k++);
                        }
                    }
                    graphSequence = bufferedNames.createNucleotideGraphSequence(name, baseSequence, qualityParser.toPhredQualitiesInts(name, quality));
                }

                alignedReadIndex++;
                // Document indexes are one-based because slot 0 holds the reference.
                int docIndex = alignedReadIndex;
                // Flags that are non-zero with bits 0x20 and 0x40 clear count as concordant: 130
                // qualifies, while 192 has 0x40 set and does not.
                boolean concordant = r.pairedFlag != 0 && (r.pairedFlag&0x20) == 0 && (r.pairedFlag&0x40) == 0;

                // Only concordant reads named with /1 or /2 are summed and indexed; reverse-strand
                // insert sizes are subtracted.
                if(concordant && (r.readName.endsWith("/1") || r.readName.endsWith("/2"))) {
                    if(r.reversed) {
                        totalInsertSize -= r.insertSize;
                    } else {
                        totalInsertSize += r.insertSize;
                    }
                    pairedReadCount++;
                    nameIndex.addRead(docIndex, r.readName);
                }
                contigReads[docIndex] = graphSequence;
                if(docIndex % progressInterval == 0) {
                    contigProgressListener.setMessage(contigLabel(contigIndex) +
                            String.format("Parsed %,d reads", docIndex));
                }
            }
        }

        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(contigReads, null, null, referenceSequence.getName() + " Contig");

        contigProgressListener.beginSubtask(contigLabel(contigIndex) +
                String.format("Linking paired reads in contig of %,d reads", contigMappedCount));
        // Linking is skipped entirely when no read was indexed, which also avoids dividing by
        // zero.
        if(pairedReadCount > 0) {
            CompositeProgressListener indexingProgress = new CompositeProgressListener(contigProgressListener, contigReads.length);
            // Integer division truncates: a total of 905 over 3 reads gives 301.
            int avgInsertSize = (int)(totalInsertSize/pairedReadCount);
            for(int i = 1; i < contigReads.length;i++){
                if(i % progressInterval == 0){
                    // A true result means the user cancelled, which aborts the import.
                    if(indexingProgress.setProgress(i, contigReads.length)) {
                        throw new DocumentImportException.Canceled();
                    }
                    indexingProgress.setMessage(String.format("Paired %,d reads", i));
                }

                if(!nameIndex.isIndexed(i)){
                    continue;
                }

                String otherName = contigReads[i].getName();
                int insertSize = avgInsertSize;
                // Reverse-strand reads are linked with the negated average insert size, and the
                // suffix is removed so the /1 or /2 ending can be tested.
                if(otherName.endsWith(" (reversed)")){
                    otherName = otherName.substring(0, otherName.length() - " (reversed)".length());
                    insertSize *= -1;
                }

                // When no mate is set yet, the last character is swapped, so "x/1" looks for "x/2"
                // in either orientation; a missing mate fails the import. Otherwise the existing
                // link is set again with this read's insert size.
                if(alignment.getMateIndex(i) == -1){
                    String mateIndicate = otherName.endsWith("/1") ? "2" : "1";
                    String mateName = otherName.substring(0, otherName.length() - 1) + mateIndicate;

                    String mateNameReversed = mateName + " (reversed)";
                    int found = nameIndex.findMate(i, mateName, mateNameReversed);
                    if(found != -1){
                        alignment.setMates(i, found, insertSize);
                    }else{
                        throw new DocumentImportException("Can't find mate for '" + otherName + "'");
                    }
                }else {
                    alignment.setMates(i, alignment.getMateIndex(i), insertSize);
                }
            }
        }
        // The alignment is marked as a contig whose reference is the gapped sequence in slot 0.
        alignment.setContig(true);
        alignment.setContigReferenceSequenceIndex(0);

        contigProgressListener.beginSubtask(contigLabel(contigIndex) +
                String.format("Creating contig of %,d reads", contigMappedCount));

        // Cancellation during document creation is checked before the contig is passed to the
        // callback.
        AnnotatedPluginDocument annotatedAlignment = DocumentUtilities.createAnnotatedPluginDocument(alignment, contigProgressListener);
        if(contigProgressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        contigProgressListener.beginSubtask(contigLabel(contigIndex) +
                String.format("Saving contig of %,d reads", contigMappedCount));
        callback.addDocument(annotatedAlignment, contigProgressListener);
    }

    /**
     * Builds a nucleotide document with the original name, description and creation date but the
     * gapped residues, and shifts each annotation to account for the gaps.
     */
    private static SequenceDocument copySequence(SequenceDocument toCopy, SequenceCharSequence sequence) {
        DefaultNucleotideSequence doc = new DefaultNucleotideSequence(toCopy.getName(), toCopy.getDescription(),
                sequence, toCopy.getCreationDate());
        for(SequenceAnnotation ann : (List<SequenceAnnotation>) (List) SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, toCopy.getSequenceAnnotations())) {
            doc.addSequenceAnnotation(ann);
        }
        return doc;
    }

    /**
     * The chosen file must import as exactly one document, and that document must be a nucleotide
     * sequence.
     */
    private static SequenceDocument importReference(int contigNumber, File parentFolder, String name, ProgressListener p) throws DocumentImportException, IOException {
        CompositeProgressListener importingProgress = new CompositeProgressListener(p, 1);
        importingProgress.beginSubtask(contigLabel(contigNumber) + "Importing reference sequence");
        List<AnnotatedPluginDocument> referenceSequences = PluginUtilities.importDocuments(findReferenceFile(parentFolder, name), importingProgress);
        if(referenceSequences.size() != 1) {
            throw new DocumentImportException("Failed to find a single reference sequence");
        }
        PluginDocument alignedSequence = referenceSequences.get(0).getDocumentOrThrow(IOException.class);
        if(!(alignedSequence instanceof NucleotideSequenceDocument)){
            throw new DocumentImportException("Reference sequence must be a nucleotide sequence document");
        }

        return (NucleotideSequenceDocument)alignedSequence;
    }

    /**
     * Looks beside the input for the contig name with no suffix, then .geneious, .fa, .fasta and
     * .fas, taking the first that exists; otherwise it asks the user and uses the first selected
     * file, treating a cancelled dialog as an import error.
     */
    private static File findReferenceFile(File parentFolder, String documentName) throws DocumentImportException {
        String[] extensions = new String[] {"", ".geneious", ".fa", ".fasta", ".fas"};
        for(String ext : extensions) {
            File f = new File(parentFolder, documentName + ext);
            if(f.exists()) {
                return f;
            }
        }
        String descriptionString = "Select reference sequence " + documentName;
        FileUtils.UserSelectedFiles userSelectedFiles = FileUtils.promptForLoadFile(Collections.<String[]>emptyList(), -1, false, true, FileUtils.FileSelectionType.FILES_ONLY,
                descriptionString , "Import", parentFolder.toString());
        if(userSelectedFiles == null) {
            throw new DocumentImportException("Cancelled");
        }
        return userSelectedFiles.getFiles()[0];
    }
}
