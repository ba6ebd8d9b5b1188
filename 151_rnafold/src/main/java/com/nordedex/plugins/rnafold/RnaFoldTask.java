/*
 * Runs the external RNAfold program for one sequence on a background thread, then reads the
 * PostScript files it writes to get layout coordinates, base pairs and, optionally, per-base pair
 * probabilities. The constructor registers a listener with the options, so each options change
 * calls computeFold again with the current settings. computeFold calls runRnaFold, which builds
 * the command line and runs the process; on success it parses the layout file and, when partition
 * is on, the probability file, then deletes both. It then publishes every result under the
 * object's lock, sets computed and notifies listeners, while the synchronized getters read results
 * under that same lock.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

/**
 * Runs the RNAFold RNA Folding software.
 */
@SuppressWarnings({"IOResourceOpenedButNotSafelyClosed"})
public class RnaFoldTask {

    // A mutable Cancelable passed to Execution; runRnaFold cancels the previous flag before making
    // a new one, so an earlier run still holding its flag sees isCanceled return true.
    static class CancelFlag implements Cancelable {
        boolean canceled = false;

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        public void cancel() {
            canceled = true;
        }
    }

    // Null until runRnaFold first runs; otherwise the flag of the most recent run, so cancel
    // reaches only that run.
    public CancelFlag getCancelToken() {
        return currentCancelFlag;
    }

    final String inputSequence;

    // Results of the last successful run, assigned only inside the synchronized block at the end
    // of computeFold.
    private Point2D.Float[] coordinates;
    private int[][] pairs;
    private float[] baseProbabilities;
    // Number of filled entries in coordinates, which is sized to the sequence length.
    private int pointCount;
    private int pairCount;
    // computeFold stores zero in both offsets on every run.
    private float xOffset;
    private float yOffset;
    private float boundsWidth;
    private float boundsHeight;
    // Side length of the square area the layout is centred in; boundsWidth and boundsHeight hold
    // the same value.
    private float boundsSize;

    // Files RNAfold writes for this sequence; computeFold reads them and then deletes them.
    final String postscriptPath, probabilityFilePath;
    final String workingDirectory;
    final String sequenceName;

    // Reset to false when a run starts and set true only after that run's results are published.
    private boolean computed = false;
    private CancelFlag currentCancelFlag;
    RNAFoldOptions options;

    // Kept in a field so the same instance that was registered with the options stays reachable.
    public SimpleListener recomputeListener;

    List<SimpleListener> listeners = new ArrayList<SimpleListener>();

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    // Called from the worker thread, so listeners run on that thread, not on the thread that
    // started the fold.
    private void fireChanged() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    // The constructor starts no run; folding happens when computeFold is called directly or when
    // the options notify recomputeListener.
    public RnaFoldTask(String sequenceName, String workingDirectory, String postscriptPath, String probabilityFilePath, String inputSequence, final RNAFoldOptions options) {
          this.sequenceName = sequenceName;
          this.workingDirectory = workingDirectory;
          this.postscriptPath = postscriptPath;
          this.probabilityFilePath = probabilityFilePath;
          this.inputSequence = inputSequence;
          this.options = options;
          recomputeListener = new SimpleListener() {
              public void objectChanged() {
                // The options are read when the notification arrives, so the fold uses the
                // settings current at that moment.
                computeFold(options.getPartition(),
                    options.getNoGU(),
                    options.getAvoidIsolated(),
                    options.getDanglingEnds(),
                    options.getParameters(),
                    options.getIsCircular(),
                    options.getTemperature());
              }
          };
          options.addRecomputeListener(recomputeListener);
    }

    // Returns at once; each call starts its own thread, and callers learn of results only through
    // listeners or isComputed.
    public void computeFold(final boolean partition, final boolean noGU, final boolean avoidIsolated, final String danglingEnds, final String parameters, final boolean isCircular, final int temperature) {
        new Thread("Compute Fold") {
            @Override
            public void run() {
                computed = false;

                // Results are built in locals so that getters cannot see partially parsed state
                // before the synchronized publish.
                Point2D.Float[] coordinates = null;
                int[][] pairs = null;
                float[] baseProbabilities=null;

                int pointCount = 0;
                int pairCount = 0;
                float xOffset = 0;
                float yOffset = 0;
                float boundsWidth = 0;
                float boundsHeight = 0;
                float boundsSize = 0;
                

                // A false result (canceled, interrupted or I/O failure) ends the thread with
                // computed still false and the earlier results left in place.
                if(!runRnaFold(sequenceName, workingDirectory, partition, noGU, avoidIsolated, danglingEnds, parameters, isCircular, temperature)) {
                    // the task was canceled.
                    return;
                }
                FileReader psFile = null;
                FileReader PSfile_Probs = null;
                String psString;

                try {
                    psFile = new FileReader(postscriptPath);
                    BufferedReader br = new BufferedReader(psFile);
                    String aLine;

                    while ((aLine = br.readLine()) != null) {
                        // Skips the block after this marker: two lines, then lines until one
                        // containing ") def", which leaves aLine on that closing line before the
                        // checks below.
                        if (aLine.contains("% data start here")) {

                            aLine = br.readLine(); // read in the next line, a
                            // "drawbases" or similar
                            aLine = br.readLine(); // and then the line with the
                            // start of the coords
                            while ((!aLine.contains(") def")) || true) { // read
                                // in
                                // the
                                // coordinates
                                aLine = br.readLine();
                                if (aLine.contains(") def")) {
                                    break;
                                }
                            }

                        }
                        // Each line up to "] def" looks like "[x y]"; substring drops the first
                        // and last characters and split takes x and y, so "[92.5 100.0]" gives the
                        // point (92.5, 100.0), one point per base.
                        if (aLine.contains("/coor [")) {
                            aLine = br.readLine();
                            psString = "";
                            pointCount = 0;
                            coordinates = new Point2D.Float[inputSequence.length()];
                            // Running extremes of the points, used to shift and centre the layout
                            // after the loop.
                            float maxX=Float.MIN_VALUE;
                            float maxY=Float.MIN_VALUE;
                            float minX=Float.MAX_VALUE;
                            float minY=Float.MAX_VALUE;
                            while ((!aLine.contains("] def")) || true) { // read
                                // in
                                // the
                                // coordinates
                                aLine = aLine.substring(1, aLine.length() - 1);
                                String[] stringParts = aLine.split(" ");
                                coordinates[pointCount] = new Point2D.Float();
                                coordinates[pointCount].x = new Float(
                                        stringParts[0]).floatValue();
                                coordinates[pointCount].y = new Float(
                                        stringParts[1]).floatValue();
                                if(coordinates[pointCount].x<minX){
                                    minX= coordinates[pointCount].x;
                                }
                                if(coordinates[pointCount].y<minY){
                                    minY= coordinates[pointCount].y;
                                }
                                if(coordinates[pointCount].x>maxX){
                                    maxX= coordinates[pointCount].x;
                                }
                                if(coordinates[pointCount].y>maxY){
                                    maxY= coordinates[pointCount].y;
                                }
                                pointCount++;

                                aLine = br.readLine();
                                if (aLine.contains("] def")) {
                                    break;
                                }

                            }
                            // transform so that bounding box is zero origined
                            for(int i=0; i<pointCount; i++){
                                coordinates[i].x-=minX;
                                coordinates[i].y-=minY;
                            }
                            //find if it is longer in x or y
                            float xRange = maxX-minX;
                            float yRange = maxY-minY;
                            yOffset=0;
                            xOffset=0;
                            float bounds;
                            // The square's side is the bounding-box diagonal plus 8, so it holds
                            // the layout at any rotation about its centre; e.g. ranges 30 and 40
                            // give diagonal 50 and side 58.
                            bounds = (float)Math.sqrt(xRange*xRange+yRange*yRange)+8;
                            boundsSize = bounds;

                            // Centres the box in the square: with side 58, x moves by (58-30)/2 =
                            // 14 and y by (58-40)/2 = 9.
                            for(int i=0; i<pointCount; i++){
                                coordinates[i].x+=(bounds-xRange)/2;
                                coordinates[i].y+=(bounds-yRange)/2;
                            }

                            boundsWidth = bounds;
                            boundsHeight = bounds;

                        }

                        // Each line up to "] def" looks like "[i j]" with 1-based base numbers
                        // (the probability step subtracts 1); if "] def" comes straight after the
                        // header, pairCount stays 0.
                        if (aLine.contains("/pairs [")) {
                            aLine = br.readLine();
                            psString = "";
                            pairCount = 0;
                            pairs = new int[inputSequence.length()][2];
                            if (!aLine.contains("] def")) {
                                while ((!aLine.contains("] def")) || true) { // read
                                    // in
                                    // the
                                    // pairs
                                    aLine = aLine.substring(1, aLine.length() - 1);
                                    String[] stringParts = aLine.split(" ");
                                    pairs[pairCount][0] = new Integer(stringParts[0])
                                    .intValue();
                                    pairs[pairCount][1] = new Integer(stringParts[1])
                                    .intValue();
                                    pairCount++;
                                    aLine = br.readLine();
                                    if (aLine.contains("] def")) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    br.close();
                    psFile.close();

                    // The probability file is read only for partition runs; otherwise
                    // baseProbabilities stays null.
                    if (partition == true) {
                        PSfile_Probs = new FileReader(probabilityFilePath);
                        BufferedReader brProbs = new BufferedReader(PSfile_Probs);
                        // The loop restates the zero values Java already gives a new float array.
                        baseProbabilities = new float[inputSequence.length()];
                        for (int i = 0; i < inputSequence.length(); i++) {
                            baseProbabilities[i] = 0;
                        }
                        while ((aLine = brProbs.readLine()) != null) {
                            // This marker is worded differently from the one in the layout file.
                            if (aLine.contains("%data starts here")) {
                                aLine = brProbs.readLine();
                                // Reads entries until a line with "lbox" or "showpage"; each has
                                // 1-based base numbers followed by a value, e.g. "3 17 0.9" gives
                                // 0-based bases 2 and 16.
                                while (!aLine.contains("lbox")) {
                                    if (aLine.contains("showpage")) {
                                        break;
                                    }
                                    String[] stringParts = aLine.split(" ");
                                    int baseOne = 0;
                                    int baseTwo = 0;
                                    try {
                                        baseOne = new Integer(stringParts[0])
                                        .intValue();
                                        baseTwo = new Integer(stringParts[1])
                                        .intValue();
                                    } catch (NumberFormatException ex) {
                                        String message = ex.getMessage();
                                        throw new NumberFormatException(message
                                                + " Number format error reading this line: "
                                                + aLine);
                                    }
                                    baseOne--;
                                    baseTwo--;
                                    float probability = new Float(stringParts[2])
                                    .floatValue();
                                    // The value is squared, and each base keeps the largest
                                    // squared value over all its entries, so 0.9 on "3 17 0.9"
                                    // gives 0.81 to both bases unless they already hold more.
                                    probability *= probability;
                                    if (baseProbabilities[baseOne] < probability) {
                                        baseProbabilities[baseOne] = probability;
                                    }
                                    if (baseProbabilities[baseTwo] < probability) {
                                        baseProbabilities[baseTwo] = probability;
                                    }
                                    aLine = brProbs.readLine();
                                }
                            }
                        }
                        brProbs.close();
                        PSfile_Probs.close();
                        // For each pair in the folded structure, both bases get the larger of
                        // their two values, so paired bases show the same probability; 0.81 and
                        // 0.64 become 0.81 and 0.81.
                        float probability = 0;
                        for (int i = 0; i < pairCount; i++) {
                            probability = baseProbabilities[pairs[i][0] - 1];
                            if (baseProbabilities[pairs[i][1] - 1] > probability) {
                                probability = baseProbabilities[pairs[i][1] - 1];
                            }
                            baseProbabilities[pairs[i][0] - 1] = probability;
                            baseProbabilities[pairs[i][1] - 1] = probability;
                        }
                    }
                    // Cleanup happens only after parsing succeeds; an exception while reading
                    // skips it.
                    new File(postscriptPath).delete();
                    new File(probabilityFilePath).delete();
                } catch (IOException ex) {
                    // may need to delete output files if they exist
                    return;
                }
                // All fields are replaced under one lock, so a synchronized getter never mixes
                // values from two runs.
                synchronized (RnaFoldTask.this) {
                    RnaFoldTask.this.coordinates = coordinates;
                    RnaFoldTask.this.pairs = pairs;
                    RnaFoldTask.this.baseProbabilities = baseProbabilities;
                    RnaFoldTask.this.pointCount = pointCount;
                    RnaFoldTask.this.pairCount = pairCount;
                    RnaFoldTask.this.xOffset = xOffset;
                    RnaFoldTask.this.yOffset = yOffset;
                    RnaFoldTask.this.boundsWidth = boundsWidth;
                    RnaFoldTask.this.boundsHeight = boundsHeight;
                    RnaFoldTask.this.boundsSize = boundsSize;
                    computed = true;
                }

                // Notification happens outside the lock, so a listener can call the synchronized
                // getters.
                fireChanged();
            }
        }.start();
    }

    /**
     * @param sequenceName the tile that will be used for the sequence in the
     * generated files
     * @param workingDir the path to the current directory
     * @param partition if true the partition function and base pair probabilities
     * are calculated
     * @param noGU exclude GU pairs from any helix
     * @param noLonePairs avoid isolated base pairs
     * @param danglingEnds Dangling end energy model= 0, 1, 2 (1,2 = dangles)
     * @param diffParameters additional energy parameters file
     * @return true if the task was not canceled
     */
    boolean runRnaFold(String sequenceName, String workingDir, boolean partition, boolean noGU, boolean noLonePairs,
                       String danglingEnds, String diffParameters, boolean circ, int Temp) {
        // The binary is chosen by operating system from the plugin directory.
        String RnaFold="";
        String pluginDir = options.getPluginDirectory()+ File.separator;
        if(SystemUtilities.isWindows()){
            RnaFold = pluginDir+"RNAfold.exe";
        }else if(SystemUtilities.isMac()){
            RnaFold = pluginDir+"RNAfold.OSX";
        }else if(SystemUtilities.isLinux()){
            RnaFold = pluginDir+"RNAfold.linux";
        }
        // Each flag is added only when its option is set; danglingEnds is added as one argument
        // exactly as given, so the caller supplies the complete flag text.
        ArrayList<String> args = new ArrayList<String>();
        args.add(RnaFold);
        if (partition == true)args.add("-p");
        if (noGU)args.add("-noCloseGU");
        if(noLonePairs)args.add("-noLP");
        args.add(danglingEnds);
        // A parameters file is passed only when its name is longer than one character, and its
        // path is taken relative to the plugin directory.
        if (diffParameters.length()>1){
            args.add("-P");
            args.add(pluginDir+diffParameters);
        }
        if(circ)args.add("-circ");
        // The temperature is passed as a decimal string after "-T".
        args.add("-T");
        args.add(""+Temp);
        String[] argArray = args.toArray(new String[args.size()]);
        SilentOutputListener stdout = new SilentOutputListener();
        try{
            // The old flag is canceled before it is replaced, so a run still in progress sees the
            // cancel from a newer call.
            if (currentCancelFlag != null) currentCancelFlag.cancel();
            currentCancelFlag = new CancelFlag();
            Execution notp = new Execution(argArray, currentCancelFlag, stdout, sequenceName, false);
            notp.setWorkingDirectory(workingDir);
            notp.execute();
            // True unless wasKilledByGeneious reports that the process was killed.
            return !notp.wasKilledByGeneious();
        }
        catch(InterruptedException ex){
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // Returns the shared array, not a copy; each run puts new arrays in place and does not change
    // the old ones, so an array a caller already holds stays as it was.
    public synchronized Point2D.Float[] getCoordinates() {
        return coordinates;
    }

    public synchronized int[][] getPairs() {
        return pairs;
    }

    public synchronized float[] getBaseProbabilities() {
        return baseProbabilities;
    }

    // Only the first pointCount entries of getCoordinates are filled.
    public synchronized int getPointCount() {
        return pointCount;
    }

    // Only the first pairCount rows of getPairs hold pairs read from the file.
    public synchronized int getPairCount() {
        return pairCount;
    }

    public synchronized float getBoundsSize() {
        return boundsSize;
    }

    // True once a run has published its results, and false again as soon as a new run starts.
    public synchronized boolean isComputed() {
        return computed;
    }

}
