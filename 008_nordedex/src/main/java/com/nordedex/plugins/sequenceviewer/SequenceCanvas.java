/*
 * Holds the Swing panel that draws a list of sequences and wires together the helper objects it
 * delegates to: preferences, annotations, properties, locations, renderer, selection, actions and
 * zoom. setSequences loads the sequence text into character arrays and rebuilds the colour and
 * graph helpers, and computeSequenceNameWidths sizes the left margin for the name column. The
 * first invalidate with a non-zero viewport width applies the default zoom and scroll position
 * once. Painting, printing, find and the editing actions are each forwarded to the matching
 * helper, and scrollToRange centres the viewport on canvas positions that locations converts to
 * pixels.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Findable;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Draws features for a list of sequences
 */
@SuppressWarnings({"JavaDoc", "deprecation"})
public class SequenceCanvas extends JPanel implements Printable, Findable, ActionProvider {


    // Field initialisers run in textual order, so annotations and properties must stay above
    // locations and renderer, which take them as constructor arguments. The same holds for
    // selection above actions and zoom. Moving a line up would pass a null reference.
    public SequenceCanvasPreferences preferences = new SequenceCanvasPreferences();
    public SequenceCanvasAnnotations annotations = new SequenceCanvasAnnotations(this);
    public SequenceCanvasProperties properties = new SequenceCanvasProperties(this);
    public SequenceCanvasLocations locations = new SequenceCanvasLocations(this, annotations, properties);
    public SequenceCanvasRenderer renderer = new SequenceCanvasRenderer(this, annotations, locations, properties);
    public SequenceCanvasSelection selection = new SequenceCanvasSelection(this);
    public SequenceCanvasActions actions = new SequenceCanvasActions(this, selection);
    public SequenceCanvasZoom zoom = new SequenceCanvasZoom(this, selection, properties);
    // graphs and colors stay null until setSequences builds them, because both depend on the
    // loaded characters and on the protein flag.
    public SequenceViewerGraphs graphs;
    public SequenceCanvasColors colors;

    
    private int gapAfterSequenceName = 10;
    public int sequenceNameWidth;
    public String[] truncatedSequenceNames;

    public char[][] sequenceCharacters;
    public int[] sequenceLengths;
    public int maximumSequenceLength;
    
    public boolean hasCalculatedDefaultZoomLevel = false;
    public SequenceViewerPanel sequenceViewerPanel;

    
    
    public Sequence[] sequences;

    
    public JScrollPane scroll;//the local reference to the scroll holder which holds the viewport

    public SequenceCanvasMouseListener mouseListener;


    public boolean showSpacesAtThisZoomLevel;
    
    public double defaultZoomLevel = 0;

    // Two ints handed unchanged to zoom.setZoom together with defaultZoomLevel.
    public int[] defaultScrollPosition = new int[]{0, 0};


    // The mouse listener is created here rather than as a field initialiser, because it needs the
    // constructed canvas.
    public SequenceCanvas(SequenceViewerPanel sequenceViewerPanel_) {
        this.sequenceViewerPanel = sequenceViewerPanel_;         

        mouseListener = new SequenceCanvasMouseListener(this);
    }

    public final void setDefaultZoomAndScrollPosition(double defaultZoomValue, int[] defaultScrollPosition_) {
        this.defaultZoomLevel = defaultZoomValue;
        defaultScrollPosition = defaultScrollPosition_;
    }

    @Override
    public final void invalidate()
    {
        super.invalidate();
        // getViewportWidth reads scroll, so scroll must be assigned before this runs. The flag
        // makes the default zoom apply only once, on the first invalidate after the viewport gains
        // a real width.
        if(getViewportWidth()>0 && !hasCalculatedDefaultZoomLevel)
        {
            hasCalculatedDefaultZoomLevel=true;
            zoom.setZoom(this.defaultZoomLevel,defaultScrollPosition);
            refreshViewerPanel();
        }
    }


    public boolean isProtein=false;


    public final void setSequences(Sequence[] sequences) {

        
        this.sequences = sequences;
        // Reset before the loop, then set when any sequence is an AminoAcidSequence. One protein
        // in the list therefore switches the whole canvas to protein colours and graphs.
        isProtein = false;

        annotations.setSequences(this.sequences);


        sequenceStrings = new String[this.sequences.length];
        sequenceCharacters = new char[sequences.length][];
        sequenceLengths = new int[sequences.length];

        Sequence s;
        String sequenceString;
        for (int i = 0; i < sequenceStrings.length; i++) {

            if ((s = this.sequences[i]) instanceof AminoAcidSequence)
                isProtein = true;

            // A null or empty sequence string becomes "-", so each row has at least one character
            // and a length of at least 1.
            if((sequenceString=s.getSequenceString())==null)
                sequenceString="";
            if(sequenceString.length()==0)
                sequenceString = "-";

            sequenceStrings[i] = sequenceString;


            sequenceCharacters[i] = sequenceStrings[i].toCharArray();                    
            sequenceLengths[i]=sequenceStrings[i].length();

            maximumSequenceLength=Math.max(sequenceLengths[i],maximumSequenceLength);
            Logs.logFineSilently("length ="+sequenceLengths[i]+","+maximumSequenceLength);
        }

        // Built after the loop because both helpers need the final isProtein flag, and graphs also
        // needs the filled character arrays.
        colors = new SequenceCanvasColors(isProtein);
        graphs = new SequenceViewerGraphs(sequenceCharacters, isProtein, preferences);


        // Color(int) ignores the top byte and uses full alpha, so this is opaque white.
        setBackground(new Color(0x00FFFFFF));


    }

    public String[] sequenceStrings;

    // Must run after setSequences, since name widths read sequences and graphs. Any annotation at
    // all selects the with-annotations zoom preference instead of the plain one.
    public final void calculateDefaultZoom()
    {

        computeSequenceNameWidths();
        selection.updateSelectionStatistics();

        defaultZoomLevel=preferences.defaultZoomWithoutAnnotations;
        if(annotations.allAnnotations.size() > 0) {
            defaultZoomLevel=preferences.defaultZoomWithAnnotations;
        }
    }


    public final int getViewportWidth()
    {
        Dimension d = scroll.getViewport().getSize();
        return (int) d.getWidth();
    }


    public final int getViewportHeight()
    {
        Dimension d = scroll.getViewport().getSize();
        return (int) d.getHeight();
    }

    private int previousHeight=0;
    private int previousWidth=0;

    // Called by drawCanvas on the first paint only, so hasViewportSizeChanged compares later sizes
    // with the size at that first paint.
    public final void rememberViewportSize()
    {
        previousHeight = getViewportHeight();
        previousWidth = getViewportWidth();
    }

    public final boolean hasViewportSizeChanged()
    {
        if(previousHeight!=getViewportHeight() || previousWidth!=getViewportWidth())
            return true;
        return false;
    }

    public final void refresh()
    {
        updateView(false);
    }

    // With refreshOnly true, name widths are not recomputed and zoom receives false as its
    // full-update flag. refresh() passes false, so it performs the full update.
    public final void updateView(boolean refreshOnly)
    {
        graphs.updateEnabledScorers();
        if(!refreshOnly)
            computeSequenceNameWidths();
        boolean fullUpdate=!refreshOnly;
        zoom.toggleDefaultZoom(fullUpdate);
    }


    private void computeSequenceNameWidths()
    {

        long t1=System.currentTimeMillis();
        int truncationLength = 80;
        String name = null;

        sequenceNameWidth = 0;        
        // Both margins are reset to gapHeight first, so each early return below leaves a layout
        // with no name column.
        properties.leftMargin=properties.gapHeight;
        properties.rightMargin=properties.gapHeight;

        if (!preferences.showNames)
            return;

        List graphScorers = graphs.enabledScorers;

        // A single sequence with no enabled graph gets no name column.
        if (sequences.length < 2 && graphScorers.size() == 0)
            return;

        // Names are stored sequences first, then graph scorers, so index i in
        // truncatedSequenceNames matches sequence i, and scorer k sits at sequences.length + k.
        int count = sequences.length + graphScorers.size();


        truncatedSequenceNames = new String[count];

        //first, check if we have at least one duplicate name
        String[] allNames = new String[count];
        int i = 0;
        for (Sequence s : sequences) {
            allNames[i++] = s.getName();
        }
        for (GraphScorer scorer : (List<GraphScorer>) graphScorers) {
            allNames[i++] = scorer.getName();
        }

        // truncationLength starts at 80 and only grows, so when the full names already repeat, the
        // loop ends after one pass at length 80. Otherwise each pass widens the limit by 25 (80,
        // 105, 130, …) until the truncated names are unique. sequenceNameWidth keeps the widest
        // name seen over all passes.
        for(boolean testDuplicates=hasDuplicates(allNames);true;)
        {
            i = 0;
            for (String sequenceString : allNames) {
                name = SequenceCanvasUtilities.truncateText(sequenceString, properties.canvasFont, truncationLength, 5);
                truncatedSequenceNames[i++] = name;
                sequenceNameWidth = Math.max(sequenceNameWidth, SequenceCanvasUtilities.getStringWidth(name, properties.canvasFont));
            }

            //stop if the full names already contain duplicates, or if the truncated names have none
            if((truncationLength>=80 && testDuplicates) || !hasDuplicates(truncatedSequenceNames))
            {
                break;
            }

            truncationLength+=25;
        }

        // For example, with gapHeight 4 and a widest name of 120 pixels, the left margin becomes 4
        // + 120 + 10 = 134.
        properties.leftMargin=properties.gapHeight + sequenceNameWidth + gapAfterSequenceName;

        long t2=System.currentTimeMillis();
        long diff = t2-t1;
        if(diff>200)
            Logs.logFine("took " + diff + " milliseconds to calculate sequence names lengths");
    }

    // Returns at the first repeat. Two null names count as a duplicate, since a HashSet holds one
    // null.
    private static boolean hasDuplicates(String[] strings)
    {
        Set<String> stringList = new HashSet<String>();
        for(String string : strings)
        {
            if(stringList.contains(string))
            {
                return true;
            }
            stringList.add(string);
        }
        return false;
    }

    /**
     returns the base/amino acid which is currently at the center of the viewport
     */
    public final int[] getVisibleCenterLocation() {
        // The pixel at the centre of the visible rectangle is converted to a canvas position by
        // locations.pointToPosition.
        Rectangle r = getVisibleRect();
        Point2D.Double lookat = new Point2D.Double(r.getCenterX(), r.getCenterY());
        return locations.pointToPosition(lookat, false, true);
    }


    /**
     returns the base/amino acid which is currently at the top of the viewport
     */
    public final int getVisibleTop() {
        Rectangle r = getVisibleRect();
        Point2D.Double lookat = new Point2D.Double(r.getMinX(), r.getMinY());
        // Only the second element of the converted top-left corner is returned. getVisibleBottom
        // does the same with the bottom-right corner.
        return locations.pointToPosition(lookat, false, true)[1];
    }


    public final int getVisibleBottom() {
        Rectangle r = getVisibleRect();
        Point2D.Double lookat = new Point2D.Double(r.getMaxX(), r.getMaxY());
        return locations.pointToPosition(lookat, false, true)[1];
    }


    public final void scrollToLocation(int[] location) {
        scrollToRange(location, location);
    
    }

      /**
     * goes to this location in the panel/scrollpane
     */
    public final void scrollToRange(int[] position1, int[] position2) {


        // Invalidates both this panel and the viewport's view before positions are read. The first
        // invalidate can also trigger the one-time default zoom.
        invalidate();
        scroll.getViewport().getView().invalidate();
        
        Point2D topPosition = locations.getPosition(position1[0], position1[1]);

        Point2D bottomPosition = locations.getPosition( position2[0], position2[1]);

        Rectangle availableRectangle = getVisibleRect();


        //scrolling between positions on Y
        if (!preferences.wrapping || !(properties.getTotalWidth() > availableRectangle.getHeight()))
        {
            Point2D midPoint = new Point2D.Double(
                    (topPosition.getX() + bottomPosition.getX()) / 2,
                    (topPosition.getY() + bottomPosition.getY()) / 2
            );

            topPosition = midPoint;
        }

        Logs.logFineSilently("old vis rectangle =" + getVisibleRect());
        Logs.logFineSilently("old size =" + getBounds());

        Logs.logFineSilently("new Centre =" + topPosition);

        //scroll to the center of the given zoom level
        availableRectangle.x = (int) (topPosition.getX() - availableRectangle.width / 2);
        availableRectangle.y = (int) (topPosition.getY() - availableRectangle.height / 2);

        if (availableRectangle.y < 0)
            availableRectangle.y = 0;

        if (availableRectangle.x < 0)
            availableRectangle.x = 0;

        //update scrollbars
        {
            Logs.logFineSilently("scroll to rectangle =" + availableRectangle);
            scrollRectToVisible(availableRectangle);

            Rectangle vis = getVisibleRect();
            Logs.logFineSilently("check rectangle =" + vis);

            //point visible scrollbars to the correct rectangle
            scrollRectToVisible(availableRectangle);
        }


        repaint();
    }


    
    



    /**
     If x and y are <0, then this is a simple repaint, otherwise, it draws the base to screen coordinates given by x and y
     */
    @Override
    public final void paint(Graphics g) {
        // Passing -1, -1 selects the plain repaint mode described above.
        drawCanvas(g, -1, -1);
    }

    private int paintCount = 0;

    public final void drawCanvas(Graphics g, int x, int y) {

        if(paintCount == 0)
            rememberViewportSize();

        paintCount++;
        Logs.logFineSilently("paint");
        // super.paint clears the background and paints children before the renderer draws on top.
        super.paint(g);
        Logs.logFineSilently("paint 2");
        Graphics2D g2 = (Graphics2D) g;


        long t1 = System.currentTimeMillis();

        Logs.logFineSilently("drawing in Zoom level =" + zoom.zoomLevel);

        renderer.draw(g2,x,y);

        long t2 = System.currentTimeMillis();

        long diff = t2 - t1;
        // Draws slower than 300 ms go to the normal fine log, and the rest go to the silent log.
        if (diff > 300)
            Logs.logFine("took " + diff + " milliseconds to do draw " + paintCount + " for zoom level " + zoom.zoomLevel);
        else
            Logs.logFineSilently("took " + diff + " milliseconds to do draw " + paintCount + " for zoom level " + zoom.zoomLevel);

    }


    /**
     Redraws the image in place 
     */
    @Override
    public final void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
    }


    @Override
    public final void repaint(Rectangle r) {
        super.repaint(r);
    }


    /**
     * printing code
     */
    @Override
    public final int print(Graphics g, PageFormat pf, int pageNumber) {
        return SequenceCanvasPrinting.printPage(this, properties, g, pf, pageNumber);
    }

    public final void applyZoomLevel(){
        // Copies the current zoom level into properties, passing false as its second argument.
        properties.setZoom(zoom.zoomLevel, false);
    }

    //FIND RELATED METHODS
    public final boolean find(Findable.FindOptions options) {
        return selection.find(options);
    }

    //ACTION RELATED METHODS
    
    public final void refreshViewerPanel() {
        sequenceViewerPanel.notifyStateChanged();
    }

    public final List getActions() {
        return actions.getActionList();
    }


    // The paste, cut and delete getters return null, so only select-all and copy actions are
    // offered.
    public final GeneiousAction getPasteAction() {
        return null;
    }


    public final GeneiousAction getCutAction() {
        return null;
    }


    public final GeneiousAction getDeleteAction() {
        return null;
    }


    public final GeneiousAction getSelectAllAction() {
        return actions.selectAllAction;
    }


    public final GeneiousAction getCopyAction() {
        return actions.copyResiduesAction;
    }






}
