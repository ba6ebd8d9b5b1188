/*
 * Keeps the dotplot line data of a data source as square tiles, computed on a single background
 * thread and shared with observers. requestTiles enlarges the visible rectangle by one tile,
 * splits it into grid-aligned tiles, orders them nearest to the request centre first and replaces
 * the work queue with those not yet loaded. The loader thread computes forward and, optionally,
 * reverse-complement lines for the queue head through the data source, stores them and notifies
 * observers. A change of data source, tile size or reverse option aborts the thread, moves loaded
 * tiles into the cache and starts a fresh loader. Writes to the queue and both tile maps happen
 * under tileQueue's monitor, which is also what the loader waits on.
 */
package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

public class TileManager extends Observable {

    /**
     * Finished tiles for the current source and settings, keyed by tile rectangle. Their lines are
     * relative to the tile origin.
     */
    private final HashMap<Rectangle, List<DotplotLine>> loadedTiles;
    /**
     * Filled only when a loader starts, from loadedTiles, and only if that map is non-empty, so it
     * keeps the last non-empty set from before a restart.
     */
    private final HashMap<Rectangle, List<DotplotLine>> cachedTiles;
    /**
     * Tiles waiting for the loader, with the head processed next. Its monitor guards both tile
     * maps and is used for wait/notify.
     */
    private final List<Rectangle> tileQueue;
    private final Options options;
	private final Options tileOptions;

    /**
     * Set while setDataSource writes the size combo, so the combo's listener does not call
     * setDataSource again.
     */
    private boolean settingTileSize = false;

    private static final Preferences preferences = Preferences.userNodeForPackage(TileManager.class);

    private Thread loadingThread;
    /**
     * Starts true so that the constructor's first startTileLoader call passes its check.
     */
    private boolean aborted = true;
    private DotplotDataSource dataSource;

	/**
     * Creates the tile manager which fetches the data to draw
     * @param dataSource the first data source
     */
    public TileManager(final DotplotDataSource dataSource) {
        this.dataSource = dataSource;
        loadedTiles = new HashMap<Rectangle, List<DotplotLine>>();
        cachedTiles = new HashMap<Rectangle, List<DotplotLine>>();
        tileQueue = new ArrayList<Rectangle>();

        options = new Options(getClass());
        // The option key "revereSequence" is also read by the listener below and by the loader
        // thread, so all three must change together.
        Options.BooleanOption reverseOption = options.addBooleanOption("revereSequence", "Reverse complement", false);
        reverseOption.setDescription("<html>Also display matches with one of the sequences reverse complemented.<br>Shown by lines running running bottom-left to top-right.</html>");
        reverseOption.setEnabled(dataSource.supportsReverseComplement());
        // A stored preference is applied only when the source supports reverse complement.
        if(reverseOption.isEnabled() && preferences.getBoolean("ReverseSequence", false)) {
            reverseOption.setValue(true);
        }
        reverseOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.putBoolean("ReverseSequence", (Boolean)options.getValue("revereSequence"));
                // Passing the same source restarts loading without touching the size combo.
                setDataSource(TileManager.this.dataSource);
            }
        });

        // This option has no listener; getPairwiseAlignmentLines reads its value on each call, so
        // no reload is needed.
        final Options.BooleanOption wrapAroundOption = options.addBooleanOption("pairwiseAlignment", "Pairwise alignment path", false);
        wrapAroundOption.setDescription("<html>Also display the path that the pairwise alignment takes through the sequences.<br>Only available when a pairwise alignmnent is selected.</html>");
        wrapAroundOption.setEnabled(dataSource.supportsPairwiseAlignment());
        if(wrapAroundOption.isEnabled() && preferences.getBoolean("PairwiseAlignment", false)) {
            wrapAroundOption.setValue(true);
        }

        tileOptions = new Options(getClass());
        final Options.OptionValue[] values = new Options.OptionValue[] {
                new Options.OptionValue("1000", "1,000"),
                new Options.OptionValue("2000", "2,000"),
                new Options.OptionValue("5000", "5,000"),
                new Options.OptionValue("10000", "10,000"),
                new Options.OptionValue("20000", "20,000"),
                new Options.OptionValue("50000", "50,000"),
                new Options.OptionValue("100000", "100,000"),
                new Options.OptionValue("200000", "200,000"),
                new Options.OptionValue("500000", "500,000"),
                new Options.OptionValue("1000000", "1,000,000")
        };
        Options.OptionValue defaultOption = null;
        // The initial combo choice is the value whose name equals the source's tile size, so that
        // size must be one of the listed names.
        String defaultValue = Integer.toString(dataSource.getTileSize());
        for (Options.OptionValue optionValue : values) {
            if(optionValue.getName().equals(defaultValue)) {
                defaultOption = optionValue;
                break;
            }
        }
        assert defaultOption != null;
        final Options.ComboBoxOption sizeOption = tileOptions.addComboBoxOption("tileSize", "Tile Size:", values, defaultOption);
        sizeOption.setDescription("<html>Set the size of the tile the dotplot uses when generating data.<br>Smaller tiles tend to generate data faster and use less memory whilst doing so.<br>Of the current data sources Dottup uses lots of memory (RAM) when the word size is small and/or the tile size is large.<br>Dotmatcher doesn't require much memory, but uses a lot of CPU time.</html>");
        sizeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(!settingTileSize) {             
                    // The chosen name is parsed to an int, saved in the source, and then loading
                    // restarts with the new size.
                    int tileSize = Integer.parseInt(((Options.OptionValue)tileOptions.getValue("tileSize")).getName());
                    TileManager.this.dataSource.setTileSize(tileSize);
                    setDataSource(TileManager.this.dataSource);
                }
            }
        });
        
        startTileLoader();
    }

    public CharSequence getXAxisSequence2() {
        return dataSource.getXAxisSequence();
    }

    public CharSequence getYAxisSequence2() {
        return dataSource.getYAxisSequence();
    }

    public String getXAxisName() {
        return dataSource.getXAxisName();
    }

    public String getYAxisName() {
        return dataSource.getYAxisName();
    }

    public Options getOptions() {
        return options;
    }

    public Options getTileOptions() {
        return tileOptions;
    }

    public List<DotplotLine> getPairwiseAlignmentLines() {
        if((Boolean)options.getValue("pairwiseAlignment")) {
            return dataSource.getPairwiseAlignmentLines();
        }
        return Collections.emptyList();
    }

    public Map<Rectangle, List<DotplotLine>> getLoadedTiles() {
        // HashMap.clone is shallow: callers get their own map to iterate, but the line lists are
        // shared.
        return (Map<Rectangle, List<DotplotLine>>)loadedTiles.clone();
    }

    public Map<Rectangle, List<DotplotLine>> getCachedTiles() {
        return (Map<Rectangle, List<DotplotLine>>)cachedTiles.clone();
    }

    public void setDataSource(final DotplotDataSource source) {
        // The loader is stopped before the source is swapped. Observers are notified before the
        // new loader starts, and that loader moves the loaded tiles to the cache.
        abort();
        if(source != dataSource) {
            Options.ComboBoxOption sizeOption = (Options.ComboBoxOption)tileOptions.getOption("tileSize");
            settingTileSize = true;
            // settingTileSize is set around this call so the combo listener ignores the change.
            sizeOption.setValueFromString(Integer.toString(source.getTileSize()));  //sets tile size so that ui option is consistent with data source when data source is changed
            settingTileSize = false;
        }
        this.dataSource = source;
        this.setChanged();
        notifyObservers();
        startTileLoader();
    }

    public void requestTiles(Rectangle rectangleToGetTilesFor) {
        // tiles are sorted by their distance from the centre of the originally requested rectangle
        final Rectangle requestedRectangle = rectangleToGetTilesFor;
        int tileSize = Integer.parseInt(((Options.OptionValue)tileOptions.getValue("tileSize")).getName());

        // make rectangleToGetTilesFor slightly larger than the requested rectangle so that lines that extend beyond it are included..
        int rectangleX = Math.max(rectangleToGetTilesFor.x - tileSize, 0);
        int rectangleY = Math.max(rectangleToGetTilesFor.y - tileSize, 0);
        int rectangleWidth = Math.min(rectangleToGetTilesFor.width + tileSize + (rectangleToGetTilesFor.x - rectangleX), getXAxisSequence2().length() - rectangleX);
        int rectangleHeight = Math.min(rectangleToGetTilesFor.height + tileSize + (rectangleToGetTilesFor.y - rectangleY), getYAxisSequence2().length() - rectangleY);
        rectangleToGetTilesFor = new Rectangle(rectangleX, rectangleY, rectangleWidth, rectangleHeight);


        List<Rectangle> neededTiles = new ArrayList<Rectangle>();
        // divide rectangleToGetTilesFor into tiles..
        Point tileTopLeft = new Point((rectangleToGetTilesFor.x / tileSize) * tileSize, (rectangleToGetTilesFor.y / tileSize) * tileSize);

        for (int x = tileTopLeft.x; x < rectangleToGetTilesFor.x + rectangleToGetTilesFor.width; x += tileSize) {
            for (int y = tileTopLeft.y; y < rectangleToGetTilesFor.y + rectangleToGetTilesFor.height; y += tileSize) {
                Rectangle tile = new Rectangle(x, y, tileSize, tileSize);
                assert tile.intersects(rectangleToGetTilesFor) : "tile = " + tile + ", rectangleToGetTilesFor = " + rectangleToGetTilesFor;
                assert tile.x >= 0 && tile.x < getXAxisSequence2().length() + tileSize : "tile = " + tile + ", getXAxisSequence().length() = " + getXAxisSequence2().length();
                assert tile.y >= 0 && tile.y < getYAxisSequence2().length() + tileSize : "tile = " + tile + ", getYAxisSequence().length() = " + getYAxisSequence2().length();
                neededTiles.add(tile);
            }
        }

        // Distances are measured from the centre of the original, not the enlarged, rectangle.
        final Point center = new Point(requestedRectangle.x + requestedRectangle.width/2, requestedRectangle.y + requestedRectangle.height/2);
        Collections.sort(neededTiles, new Comparator<Rectangle>() {
            public int compare(Rectangle o1, Rectangle o2) {
                Point t1 = new Point(o1.x + o1.width/2, o1.y + o1.height/2);
                Point t2 = new Point(o2.x + o2.width/2, o2.y + o2.height/2);

                // The distance difference is truncated to int, so tiles less than one unit apart
                // in distance compare equal.
                return (int)(t1.distance(center) - t2.distance(center));
            }
        });

        //Add tiles to the queue (if not already loaded)
        synchronized(tileQueue) {
            // Clearing drops tiles queued for earlier views. Only tiles missing from loadedTiles
            // are queued, and each addition notifies the loader.
            tileQueue.clear();
            for(Rectangle tile : neededTiles) {
            	boolean tileQueued = false;
                if(!loadedTiles.containsKey(tile)) {
                    tileQueue.add(tile);
                    tileQueued = true;
                }
                if(tileQueued) {
                    tileQueue.notify();
                }
            }
        }
    }

    public void abort() {
        aborted = true;
        // The interrupt wakes a loader waiting on the queue, or makes a running EMBOSS call return
        // an empty list; the loader then sees aborted.
        loadingThread.interrupt();
    }

    private void startTileLoader() {
        if(!aborted) {
            throw new IllegalStateException("Attempting to start new tile loading thread without aborting previous");
        }
        // Waits for the previous loader to end, retrying the join if this thread is interrupted.
        while(loadingThread != null && loadingThread.isAlive()) {
            try {
                loadingThread.join();
            } catch (InterruptedException e) {
                //ignore
            }
        }
        aborted = false;
        synchronized(tileQueue) {
            // The cache is replaced only when tiles were loaded, so a restart before any tile
            // finishes keeps the older cache.
            if(loadedTiles.size() != 0) {
                cachedTiles.clear();
                cachedTiles.putAll(loadedTiles);
                loadedTiles.clear();
            }
            tileQueue.clear();
        }
        loadingThread = new Thread("Emboss dotplot TileManager tile loading queue") {
            @Override
            public void run() {
                while(!aborted) {
                    Rectangle tile;
                    synchronized(tileQueue) {
                        if(tileQueue.size() == 0) {
                            try {
                                // On interrupt, the loop goes back to check aborted.
                                tileQueue.wait();
                            } catch (InterruptedException ignore) {
                                continue;
                            }
                        }
                        // The head is read but not removed until its lines are stored. Until then
                        // requestTiles still sees it as not loaded and may queue it again.
                        tile = tileQueue.get(0);
                    }
                    List<DotplotLine> linesForTile = new ArrayList<DotplotLine>();
                    // Computed outside the lock, so requestTiles can change the queue meanwhile.
                    List<DotplotLine> dotplotLines = dataSource.computeLines(tile, false);
                    Collections.sort(dotplotLines, DotplotLine.getComparator());
                    linesForTile.addAll(dotplotLines);

                    // The reverse pass is skipped if an abort arrived during the forward pass.
                    if((Boolean)options.getValue("revereSequence") && !aborted) {
                        List<DotplotLine> revComplementLines = dataSource.computeLines(tile, true);
                        Collections.sort(revComplementLines, DotplotLine.getComparator());
                        linesForTile.addAll(revComplementLines);
                    }

                    for(DotplotLine dotplotLine : linesForTile) {
                        assert tile.intersectsLine(dotplotLine.x1 + tile.x, dotplotLine.y1 + tile.y, dotplotLine.x2 + tile.x, dotplotLine.y2 + tile.y) : "line = " + dotplotLine + ", tile = " + tile;
                    }
                    synchronized(tileQueue) {
                        // Checked under the lock so that lines computed for an old source or old
                        // settings are discarded instead of being stored after a restart.
                        if(aborted) {
                            break;
                        }
                        loadedTiles.put(tile, linesForTile);
                        tileQueue.remove(tile);
                    }
                    // Observers are notified outside the lock and on the loader thread.
                    setChanged();
                    notifyObservers();

                }
            }
        };
        loadingThread.start();
    }

}
