/*
 * Runs an EMBOSS dotplot program as an external process on one rectangular tile of two sequences
 * and turns its data output into line segments. computeLines clips the tile to the sequence
 * lengths, writes both sub-sequences to plain temp files, builds the command line, runs the
 * program through EmbossRunner while collecting stdout, then reads the result file that stdout
 * names and converts each "Line" record into 0-based coordinates relative to the tile origin.
 * Subclasses supply the program name, extra arguments and default tile size. The tile size is kept
 * in user preferences per program and sequence type, and options are saved per sequence type once
 * loadPreferences has been called.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.emboss.BaseEmbossOptions;
import com.nordedex.plugins.emboss.EmbossRunner;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public abstract class EmbossDotplotSource extends AbstractDotplotSource {


    /**
     * Shared by every instance; tileSizeKey keeps the stored values of different programs and
     * sequence types apart.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(EmbossDotplotSource.class);
    private final String tileSizeKey;
    final String typeName;
    final Options options = new BaseEmbossOptions(getClass(), getProgramName());

    public EmbossDotplotSource(DotplotParameters parameters) {
        super(parameters);
        // Read after the superclass constructor has run, so that constructor sets nucleotide.
        // typeName is both the namespace for saved options and part of the tile size key.
        this.typeName = nucleotide ? "Nucleotide" : "Protein";
        // For example, a program named "dottup" on nucleotides uses the key
        // "dottup.Nucleotide.TileSize". getProgramName runs here and in the options initializer
        // before any subclass field is initialized, so it must not depend on subclass state.
        tileSizeKey = getProgramName() + "." + typeName + ".TileSize";
    }

    public Options getOptions() {
        return options;
    }

    void loadPreferences() {
        // Values are restored first, and every later change is then written back under the same
        // typeName.
        options.restorePreferences(typeName, false);

        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                options.savePreferences(typeName);
            }
        });
    }

    abstract String getProgramName();
    abstract List<String> getExtraArguments();
    abstract int getDefaultTileSize();
    public int getTileSize() {
        // Falls back to the subclass default when nothing has been stored under this key.
        return preferences.getInt(tileSizeKey, getDefaultTileSize());
    }
    public void setTileSize(int tileSize) {
        preferences.putInt(tileSizeKey, tileSize);
    }
    

    @Override
    public List<DotplotLine> computeLines(Rectangle sequenceIndices, boolean complement) {
        // Reverse complementing is only defined for nucleotide sequences.
        if(complement && !nucleotide) throw new IllegalArgumentException("Can't reverse complement an amino acid sequence!");
        if(getProgramName().equals("dotmatcher")) {
            // For dotmatcher, if either whole sequence is shorter than 3 residues, no lines are
            // returned and no process is started.
            if(xAxisSequence.length() < 3 || yAxisSequence.length() < 3) return Collections.emptyList();
        }
        // The end is clipped to the sequence length. For example, x 9000 and width 2000 on a
        // 10000-long sequence gives an end of 10000, so the x sub-sequence is 1000 long.
        int xEndIndex = sequenceIndices.x + sequenceIndices.width;
        xEndIndex = xEndIndex > xAxisSequence.length() ? xAxisSequence.length() : xEndIndex;

        int yEndIndex = sequenceIndices.y + sequenceIndices.width;
        yEndIndex = yEndIndex > yAxisSequence.length() ? yAxisSequence.length() : yEndIndex;

        File seq1Temp;
        File seq2Temp;
        BufferedWriter writer = null;
        try {
            seq1Temp = FileUtilities.createTempFile("embossDotplot", ".sequence");
            seq2Temp = FileUtilities.createTempFile("embossDotplot", ".sequence");


            CharSequence xAxisSubSequence = xAxisSequence.subSequence(sequenceIndices.x, xEndIndex);
            // Question marks are replaced with the maximal ambiguity symbol for the sequence type.
            // The text is written raw, which matches the "plain" format passed to the program.
            xAxisSubSequence = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(nucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, xAxisSubSequence.toString());
            writer = new BufferedWriter(new FileWriter(seq1Temp));
            writer.write(xAxisSubSequence.toString());
            writer.close();


            CharSequence yAxisSubSequence = yAxisSequence.subSequence(sequenceIndices.y, yEndIndex);
            // After reversal, positions the program reports on seq2 count from the far end of the
            // tile. The mapping in the complement branch below converts them back.
            if(complement) {
                yAxisSubSequence = SequenceUtilities.reverseComplement(yAxisSubSequence);
            }
            yAxisSubSequence = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(nucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID, yAxisSubSequence.toString());
            writer = new BufferedWriter(new FileWriter(seq2Temp));
            writer.write(yAxisSubSequence.toString());
            writer.close();
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            // Covers a write that throws before its close call. Closing a writer that is already
            // closed has no effect.
            GeneralUtilities.attemptClose(writer);
        }

        List<String> arguments = new ArrayList<String>();
        arguments.addAll(Arrays.asList("-asequence", seq1Temp.getAbsolutePath(), "-sformat1", "plain"));
        arguments.addAll(Arrays.asList("-bsequence", seq2Temp.getAbsolutePath(), "-sformat2", "plain"));
        if(nucleotide) {
            arguments.addAll(Arrays.asList("-snucleotide1", "true", "-snucleotide2", "true"));
        }
        else {
            arguments.addAll(Arrays.asList("-sprotein1", "true", "-sprotein2", "true"));
        }
        // The extra -xygraph argument is added only when running on a Mac.
        if(SystemUtilities.isMac()) {
            arguments.addAll(Arrays.asList("-xygraph", "none"));
        }
        // "-graph data" together with -goutfile makes the program write coordinates to a file
        // rather than draw a plot.
        arguments.addAll(Arrays.asList("-graph", "data"));
        File outputFile;
        try {
            outputFile = FileUtilities.createTempFile("embossDotplot", ".out");
            arguments.addAll(Arrays.asList("-goutfile", outputFile.getAbsolutePath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Subclass arguments come last, after all the common ones.
        arguments.addAll(getExtraArguments());

        final StringBuilder output = new StringBuilder();

        // Stdout is kept because it names the result file. Stderr is only printed.
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(final String string) {
                output.append(string);
            }
            public void stderrWritten(String string) {
                GeneralUtilities.println(getProgramName() + " stderr: " + string);
            }
        };

        // Read by the progress listener's isCanceled. It is set only once an interruption has been
        // caught, and all other progress callbacks are ignored.
        final AtomicBoolean canceled = new AtomicBoolean(false);

        ProgressListener progressListener = new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {}
            @Override
            protected void _setIndeterminateProgress() { }
            @Override
            protected void _setMessage(String message) { }

            @Override
            public boolean isCanceled() {
                return canceled.get();
            }
        };

        try {
            EmbossRunner.run(getProgramName(), arguments, null, new Options(getClass()), listener, progressListener);
        } catch (DocumentOperationException e) {
            // An interrupted run, such as one stopped by TileManager.abort interrupting its loader
            // thread, gives an empty list instead of an exception.
            if(e.getCause() instanceof InterruptedException) {
                canceled.set(true);
                GeneralUtilities.println("Interrupted, aborting Emboss dotplot process");
                e.getCause().printStackTrace(System.out);
                return Collections.emptyList();
            }
            throw new RuntimeException(e);
        }

        String result = output.toString();
        GeneralUtilities.println(getProgramName() + " stdout: " + result);
        // Stdout is expected to read "Created <path>". A path that does not start with the
        // requested one is logged but still read, and deleteOnExit acts as a fallback if the
        // delete below fails.
        File resultFile = new File(result.replace("Created ", ""));
        resultFile.deleteOnExit();
        if(!resultFile.getAbsolutePath().startsWith(outputFile.getAbsolutePath())) {
            Logs.warning("Emboss dotplot output file is different to the one we told it to use: " + resultFile.getAbsolutePath() + " instead of " + outputFile.getAbsolutePath());
        }
        ArrayList<DotplotLine> lines = new ArrayList<DotplotLine>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(resultFile));
            String line = reader.readLine();
            while(line != null) {
                // Only records starting with "Line" are parsed. After a whitespace split, fields
                // 2, 4, 6 and 8 hold x start, y start, x end and y end as decimals, cut at the
                // first '.'. For example "12.000000" gives 12, while a field without '.' makes
                // substring throw, which is rethrown as bad output.
                if(line.startsWith("Line")) {
                    String[] fields = line.split("\\s+");
                    int seq1Start;
                    int seq1End;
                    int seq2Start;
                    int seq2End;
                    try {
                        seq1Start = Integer.parseInt(fields[2].substring(0, fields[2].indexOf(".")));
                        seq1End = Integer.parseInt(fields[6].substring(0, fields[6].indexOf(".")));
                        seq2Start = Integer.parseInt(fields[4].substring(0, fields[4].indexOf(".")));
                        seq2End = Integer.parseInt(fields[8].substring(0, fields[8].indexOf(".")));
                    }
                    catch(Exception ex) {
                        throw new RuntimeException("bad output from emboss: " + line, ex);
                    }
                    // lines of zero length are skipped
                    if(seq1Start != seq1End && seq2Start != seq2End) {
                        // The program reports 1-based positions, and x is made 0-based by
                        // subtracting 1. On the reverse-complemented axis, y becomes tile height
                        // minus the position. With a y span of 1000, position 1 maps to 999, so
                        // these lines run the opposite diagonal way.
                        if(complement) {
                            DotplotLine dotplotLine = new DotplotLine(seq1Start-1, (yEndIndex - sequenceIndices.y)-seq2Start, seq1End-1, (yEndIndex - sequenceIndices.y) - seq2End);
                            assert sequenceIndices.intersectsLine(dotplotLine.x1 + sequenceIndices.x, dotplotLine.y1 + sequenceIndices.y, dotplotLine.x2 + sequenceIndices.x, dotplotLine.y2 + sequenceIndices.x) : "Line=" + dotplotLine + ", sequenceIndices=" + sequenceIndices;
                            lines.add(dotplotLine);
                        }
                        else {
                            // Forward lines only shift from 1-based to 0-based. All lines stay
                            // relative to the tile origin, and callers add tile.x and tile.y.
                            DotplotLine dotplotLine = new DotplotLine(seq1Start-1, seq2Start-1, seq1End-1, seq2End-1);
                            assert sequenceIndices.intersectsLine(dotplotLine.x1 + sequenceIndices.x, dotplotLine.y1 + sequenceIndices.y, dotplotLine.x2 + sequenceIndices.x, dotplotLine.y2 + sequenceIndices.x) : "Line=" + dotplotLine + ", sequenceIndices=" + sequenceIndices;
                            lines.add(dotplotLine);
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        catch(IOException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            GeneralUtilities.attemptClose(reader);
            // The result file is removed whether parsing succeeded or threw.
            resultFile.delete();
        }
        return lines;
    }

}
