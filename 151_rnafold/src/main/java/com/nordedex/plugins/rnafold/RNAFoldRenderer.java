/*
 * Draws a computed RNA secondary structure in a Swing panel: lines for base pairs, backbone
 * segments between consecutive base coordinates, optional base letters on coloured circles, and
 * circles marking the two ends. paintComponent applies its transforms in a fixed order (centring
 * translation, zoom scale, rotation about the layout centre) and then calls the draw methods,
 * which all read coordinates and pairs from the shared RnaFoldTask and display settings from
 * RNAFoldOptions. setSelection fills selectedBases, which the drawing code uses to grey out
 * unselected bases. Mouse drag and wheel events move the enclosing viewer's scroll viewport or
 * change the ZoomPanel level, and a task listener repaints when the fold changes.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.MouseInputAdapter;

import org.virion.jam.util.SimpleListener;

public class RNAFoldRenderer extends JPanel {
    private static final long serialVersionUID = 1L;
    ZoomPanel zoomLevel;
    RNAFoldOptions foldOptions;
    RnaFoldTask foldData;
    RNAFoldViewer foldViewer;
    /**
     * Set on the first paint of a computed fold, so the fit-to-window zoom is applied once and
     * later zoom changes by the user are kept.
     */
    boolean initialZoomSet = false;
    /**
     * x and y hold the mouse position from the last press and are the reference point for drag
     * panning.
     */
    int x;
    int y;

    /**
     * True only when an actual selection covers at least one base; with no selection every base is
     * flagged but this stays false, so nothing is greyed.
     */
    boolean selectionMade = false;
    boolean sequenceSizeSet = false;

    /**
     * One flag per base: 1 selected, 0 unselected; indexed the same way as the task's coordinate
     * array.
     */
    int[] selectedBases = null;

    int seqLen;
    /**
     * Clears every flag, then marks each interval from its min residue up to, but not including,
     * its max residue; for example an interval with min 2 and max 5 marks bases 2, 3 and 4.
     */
    public void setSelection(SequenceSelection selection, int seqLen)
    {
        this.seqLen = seqLen;

        // The array is allocated only on the first call, using the length given then; later calls
        // reuse it.
        if(!sequenceSizeSet){
            selectedBases = new int[seqLen];

            sequenceSizeSet = true;
        }

        for(int i=0 ; i<seqLen ; i++){
            selectedBases[i] = 0;
        }

        int size = selection.getIntervals().size();

        // Reset first so an interval that is empty after clamping leaves no selection recorded.
        selectionMade = false;

        //Selected sequence
        if(size>0){

            for(int i=0; i<size; i++){
                int st = selection.getIntervals().get(i).getMinResidue();
                int end = selection.getIntervals().get(i).getMaxResidue();

                //Catch selections outside sequence range
                if(st < 0){
                    st = 0;
                }
                // Clamps the exclusive end so the loop below never indexes past the last base.
                if(end > seqLen){
                    end = seqLen;
                }

                for(int j = st; j < end; j++){
                    selectedBases[j] = 1;

                    //At least one base is selected
                    selectionMade = true;
                }
            }
        }
        //No selected sequence
        else{
            // With no intervals every base counts as selected, which draws the whole structure at
            // full strength.
            selectionMade = false;

            for(int i=0 ; i<seqLen ; i++){
                selectedBases[i] = 1;
            }
        }
    }

    /**
     * Wires three inputs: drag panning, wheel zoom or scroll, and a task listener that redraws
     * when fold data changes.
     */
    public RNAFoldRenderer(RNAFoldOptions options, ZoomPanel zoomPanel, RnaFoldTask foldData, final RNAFoldViewer outerViewer) {
        this.foldOptions = options;
        this.zoomLevel = zoomPanel;
        this.foldData = foldData;
        this.foldViewer = outerViewer;
        DragPanListener dpl = new DragPanListener();
        this.addMouseListener(dpl);
        this.addMouseMotionListener(dpl);

        //Holding down alt or ctrl key -> mouse wheel zooms
        this.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent event) {
                // Alt or Ctrl held: wheel up (negative rotation) zooms in, wheel down zooms out.
                if ((event.getModifiersEx() & (MouseEvent.ALT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK)) > 0) {
                    if (event.getWheelRotation() < 0) {
                        zoomPanel.zoomIn();
                    } else {
                        zoomPanel.zoomOut();
                    }
                }
                //Holding down shift key -> horizontal scroll
                else if((event.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK)) > 0){
                    // Shift held: each wheel event moves the view 16 pixels sideways, the same
                    // step as the scroll bars' unit increment.
                    JViewport viewport = outerViewer.scrollPane.getViewport();

                    Point p = viewport.getViewPosition();

                    if (event.getWheelRotation() < 0) {
                        p.x-=16;
                    }
                    else {
                        p.x+=16;
                    }

                    //Ensure we can't scroll past the left edge
                    if(p.x < 0){
                        p.x=0;
                    }

                    viewport.setViewPosition(p);
                    outerViewer.scrollPane.setViewport(viewport);
                }
                //Default scroll wheel moves vertically
                else {
                    // No modifier: each wheel event moves the view 16 pixels vertically, clamped
                    // at the top.
                    JViewport viewport = outerViewer.scrollPane.getViewport();

                    Point p = viewport.getViewPosition();

                    if (event.getWheelRotation() < 0) {
                        p.y-=16;
                    }
                    else {
                        p.y+=16;
                    }

                    //Ensure we can't scroll past the top edge
                    if(p.y < 0){
                        p.y=0;
                    }

                    viewport.setViewPosition(p);
                    outerViewer.scrollPane.setViewport(viewport);
                }
            }
        });

        foldData.addListener(new SimpleListener() {
            public void objectChanged() {
                // revalidate makes the scroll pane query getPreferredSize again, since the layout
                // bounds size may have changed with new fold data.
                RNAFoldRenderer.this.revalidate();
                RNAFoldRenderer.this.repaint();
            }
        });
    }

    /**
     * Dragging moves the view opposite to the mouse: pressing at x 200 and dragging to x 210 gives
     * dx = -10, shifting the view 10 pixels left. The offset is measured from the press position,
     * since x and y are only set in mousePressed.
     */
    private class DragPanListener extends MouseInputAdapter{
        @Override
        public void mousePressed(MouseEvent e) {
            x=e.getX();
            y=e.getY();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            int dx = x-e.getX();
            int dy = y-e.getY();

            JViewport viewport = foldViewer.scrollPane.getViewport();

            Point p = viewport.getViewPosition();

            p.x+=dx;
            if(p.x < 0){
                p.x=0;
            }
            p.y+=dy;
            if(p.y < 0){
                p.y=0;
            }

            viewport.setViewPosition(p);
            foldViewer.scrollPane.setViewport(viewport);
        }
    }

    /**
     * Order matters: the centring translation comes before scaling so it is in screen pixels, and
     * rotation comes after scaling so its centre is in layout units.
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Until the fold is ready, a grey background with a waiting message is drawn instead.
        if (foldData.isComputed()) {
            g2.setColor(Color.white);
            g2.fillRect(0, 0, this.getWidth(), this.getHeight());

            centreInPanel(g2);

            //add zoom to whole output
            g2.scale(zoomLevel.getZoomLevel(), zoomLevel.getZoomLevel());

            rotateInPanel(g2);
            drawBackbone(g2);

            // Letters and end markers both need coordinates, so each is skipped when the task has
            // none.
            if (foldOptions.getShowBases()
                    && foldData.getCoordinates() != null) {
                drawBaseLetters(g2);
            }
            if (foldOptions.getHighlightEnds()
                    && foldData.getCoordinates() != null) {
                highlightEnds(g2);
            }

        } else {
                g2.setColor(Color.gray);

                g2.fillRect(0, 0, this.getWidth(), this.getHeight());
                g2.setColor(Color.lightGray);

            // The message is offset by the current view position so it lands inside the visible
            // part of the panel.
            JViewport viewport = foldViewer.scrollPane.getViewport();

            Point p = viewport.getViewPosition();

            int dx = p.x;
            int dy = p.y;

            g2.drawString("Computing fold - please wait", (viewport.getWidth()/2)-90 + dx , (viewport.getHeight()/2) + dy);

            // Each paint in the uncomputed state calls the task's recomputeListener.
            foldData.recomputeListener.objectChanged();
        }
    }

    /**
     * The fit zoom is the shorter clip side divided by the layout bounds size; a 600x400 clip with
     * bounds size 800 gives 400 / 800 = 0.5.
     */
    void centreInPanel(Graphics2D g) {
        Rectangle clip = g.getClipBounds();

        double clipHeight = clip.getHeight();
        double clipWidth = clip.getWidth();

        double target = 0;
        if (clipHeight < clipWidth) {
            target = clipHeight;
        } else {
            target = clipWidth;
        }

        double initZoomLevel = target / foldData.getBoundsSize();

        if(!initialZoomSet){
            zoomLevel.setZoomLevel(initZoomLevel);
            initialZoomSet = true;
            // Copies the fitted zoom to the viewer so its zoom listener uses the right previous
            // level when it recentres the view.
            foldViewer.zoomLevel = zoomLevel.getZoomLevel();
        }

        //lower boundary for minimum zoom
        zoomLevel.setMinimumAndFitToScreenZoomLevel(initZoomLevel);

        // Leftover space is split evenly: clip width 600, bounds 800 at zoom 0.5 draws 400 pixels,
        // so xTrans = (600 - 400) / 2 = 100. A negative value means the drawing is larger than the
        // clip; it is skipped so drawing starts at the origin and scrolling reaches the rest.
        double xTrans = (clip.getWidth() - (foldData.getBoundsSize() * zoomLevel.getZoomLevel())) / 2.0;
        double yTrans = (clip.getHeight() - (foldData.getBoundsSize() * zoomLevel.getZoomLevel())) / 2.0;

        if (xTrans > 0) {
            g.translate(xTrans, 0);
        }
        if (yTrans > 0) {
            g.translate(0, yTrans);
        }
    }

    /**
     * Rotates about the centre of the square layout bounds in layout units, because the zoom scale
     * is already in effect.
     */
    void rotateInPanel(Graphics2D g) {
        //Rotate around the centre of the panel
        double cen = foldData.getBoundsSize() / 2.0;
        g.rotate(Math.toRadians(foldOptions.getRotationAngle()), cen, cen);
    }

    /**
     * Three passes: thin grey lines for base pairs; when letters are hidden, a 6-pixel white
     * stroke along the backbone, which covers the ends of the pair lines next to it; then the
     * backbone itself.
     */
    void drawBackbone(Graphics2D g2) {

        g2.setStroke(new BasicStroke(1));
        g2.setPaint(Color.gray);

        //draw hydrogen bond lines
        float panelSize = foldData.getBoundsSize();
        Point2D.Float[] coords = foldData.getCoordinates();

        int pairs[][] = foldData.getPairs();

        for (int count = 0; count < foldData.getPairCount(); count++) {
            // Pair entries are 1-based base numbers, so 1 is subtracted to index the coordinate
            // array.
            int coord1 = pairs[count][0] - 1;
            int coord2 = pairs[count][1] - 1;
            float x1 = coords[coord1].x;

            float y1;
            // This option mirrors y within the bounds: with bounds size 500, y 120 becomes 380.
            // Every draw method applies the same mirroring so the parts stay aligned.
            if (foldOptions.getFlipHorizontal()) {
                y1 = panelSize - coords[coord1].y;
            } else {
                y1 = coords[coord1].y;
            }
            float x2 = coords[coord2].x;
            float y2;
            if (foldOptions.getFlipHorizontal()) {
                y2 = panelSize - coords[coord2].y;
            } else {
                y2 = coords[coord2].y;
            }

            g2.draw(new Line2D.Float(x1, y1, x2, y2));
        }

        if (!foldOptions.getShowBases()) {
            g2.setStroke(new BasicStroke(6, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_MITER));
            g2.setPaint(Color.white);

            for (int xx = 1; xx < foldData.getPointCount(); xx++) {
                float x2 = coords[xx - 1].x;
                float y1;
                if (foldOptions.getFlipHorizontal()) {
                    y1 = panelSize - coords[xx - 1].y;
                } else {
                    y1 = foldData.getCoordinates()[xx - 1].y;
                }

                float xm = coords[xx].x;
                float y3;
                if (foldOptions.getFlipHorizontal()) {
                    y3 = panelSize - coords[xx].y;
                } else {
                   y3 = coords[xx].y;
                }
                g2.draw(new Line2D.Float(x2, y1, xm, y3));
            }
            // The 2-pixel backbone stroke is only set when letters are hidden; otherwise the
            // backbone keeps the 1-pixel stroke from the pair pass.
            g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_MITER));
        }
        g2.setPaint(Color.darkGray);

        // loop draws the backbone segment ending at each point from 1 to N-1
        for (int count = 1; count < foldData.getPointCount(); count++) {

            // The segment ending at base count takes that base's flag, so the segment from base 3
            // to base 4 is light grey when base 4 is unselected.
            if(selectionMade && foldOptions.getShowSelection()){
                if(selectedBases[count] == 0) {
                    g2.setPaint(Color.lightGray);
                }
                else{
                    g2.setPaint(Color.darkGray);
                }
            }
            else{
                g2.setPaint(Color.darkGray);
            }

            float x1 = coords[count - 1].x;

            float y1;
            if (foldOptions.getFlipHorizontal()) {
                y1 = panelSize - coords[count - 1].y;
            } else {
                y1 = coords[count - 1].y;
            }
            float x2 = coords[count].x;
            float y2;
            if (foldOptions.getFlipHorizontal()) {
                y2 = panelSize - coords[count].y;
            } else {
                y2 = coords[count].y;
            }
            g2.draw(new Line2D.Float(x1, y1, x2, y2));
        }

        g2.setStroke(new BasicStroke(1));
    }

    /**
     * Marks the first base with a blue circle and the last with a red one.
     */
    void highlightEnds(Graphics2D g2) {
        float panelSize = foldData.getBoundsSize();
        Point2D.Float[] coords = foldData.getCoordinates();
        int pointCount = foldData.getPointCount();

        double offset = -8.0;
        // An ellipse is placed by its top-left corner, so shifting by -8 centres the 16-pixel
        // circle on the base coordinate.
        g2.translate(offset, offset);

        g2.setStroke(new BasicStroke(2));
        g2.setPaint(Color.BLUE);

        float x1 = coords[0].x;
        float y1;
        if (foldOptions.getFlipHorizontal()) {
            y1 = panelSize - coords[0].y;
        } else {
            y1 = coords[0].y;
        }
        float x2 = coords[pointCount - 1].x;
        float y2;
        if (foldOptions.getFlipHorizontal()) {
            y2 = panelSize - coords[pointCount - 1].y;
        } else{
            y2 = coords[pointCount - 1].y;
        }
        g2.draw(new Ellipse2D.Float(x1, y1, 16, 16));

        g2.setPaint(Color.RED);
        g2.draw(new Ellipse2D.Float(x2, y2, 16, 16));

        // Shift graphics object back
        g2.translate(-offset, -offset);
    }

    /**
     * Draws a 12-pixel circle per base, then the letter on top, then a translucent overlay on
     * unselected bases, all using the same coordinates and mirroring as the backbone.
     */
    void drawBaseLetters(Graphics2D g2) {

        g2.setPaint(Color.black);
        Font font = new Font("SansSerif", Font.PLAIN, 12);

        boolean drawBlackLetters = false;
        boolean drawBgColorLetters = false;
        boolean drawBpProb = false;

        // Maps the scheme string to three flags; blackOnWhite and any unlisted scheme give white
        // circles with black letters.
        if (foldOptions.getColorScheme().equals("blackOnWhite")) {
            drawBlackLetters = false;
            drawBgColorLetters = false;
            drawBpProb = false;
        } else if (foldOptions.getColorScheme().equals("color")) {
            drawBlackLetters = true;
            drawBgColorLetters = false;
            drawBpProb = false;
        } else if (foldOptions.getColorScheme().equals("background")) {
            drawBlackLetters = false;
            drawBgColorLetters = true;
            drawBpProb = false;
        } else if (foldOptions.getColorScheme().equals("BP")) {
            drawBlackLetters = false;
            drawBgColorLetters = false;
            drawBpProb = true;
        }

        double offset = -4.0;
        g2.translate(offset, 4);

        // draw circle background
        g2.translate(-2, -10);

        float baseProbs[] = foldData.getBaseProbabilities();

        // draw circles backgrounds

        int pointCount = foldData.getPointCount();
        Point2D.Float[] coords = foldData.getCoordinates();
        float panelSize = foldData.getBoundsSize();

        for (int xx = 0; xx < pointCount; xx++) {
            if ((drawBpProb) && (baseProbs != null)) {
                // Base-pair scheme: the base's probability is used as the hue. If the task has no
                // probabilities, circles fall back to white.
                g2.setPaint(Color.getHSBColor(baseProbs[xx], 0.8F, 1.0F));
            } else if (drawBgColorLetters) {
                // Letters come from the task's sequence at the same index as the coordinates, so
                // the sequence must have at least pointCount letters.
                String letter = foldData.inputSequence.substring(xx, xx + 1);
                if (letter.equals("A")) {
                    g2.setPaint(new Color(255, 120, 120));
                }
                // pink
                else if (letter.equals("C")) {
                    g2.setPaint(new Color(120, 120, 255));
                }
                // blue
                else if (letter.equals("G")) {
                    g2.setPaint(new Color(251, 231, 2));
                }
                // yellow
                else {
                    // Any letter other than A, C or G gets green, including U and T.
                    g2.setPaint(Color.green);
                }
            } else {
                g2.setPaint(Color.white);
            }

            float x1 = coords[xx].x;
            float y1;
            if (foldOptions.getFlipHorizontal()) {
                y1 = panelSize - coords[xx].y;
            } else {
                y1 = coords[xx].y;
            }
            g2.fill(new Ellipse2D.Float(x1, y1, 12, 12));
        }

        // Actually draw letters
        g2.translate(2, 10);
        g2.setFont(font);
        for (int xx = 0; xx < pointCount; xx++) {
            float x1 = coords[xx].x;
            float y1;
            if (foldOptions.getFlipHorizontal()) {
                y1 = panelSize - coords[xx].y;
            } else {
                y1 = coords[xx].y;
            }

            //Make sure letters stay the right way up...
            //Try to 'undo' rotation:
            g2.rotate(-Math.toRadians(foldOptions.getRotationAngle()), x1+4, y1-4);

            String letter = foldData.inputSequence.substring(xx, xx + 1);

            // The color scheme sets this flag and gives coloured letters; every other scheme draws
            // black letters.
            if (drawBlackLetters) {
                if (letter.equals("A")) {
                    g2.setPaint(Color.red.darker());
                } else if (letter.equals("C")) {
                    g2.setPaint(Color.blue.darker());
                } else if (letter.equals("G")) {
                    g2.setPaint(Color.yellow.darker());
                } else {
                    g2.setPaint(Color.green.darker());
                }
            } else {
                g2.setPaint(Color.black);
            }

            g2.drawString(letter, x1, y1);

            g2.rotate(Math.toRadians(foldOptions.getRotationAngle()), x1+4, y1-4);
        }

        //Draw translucent white 'overlay' ellipses over unselected bases to show selection
        if(selectionMade && foldOptions.getShowSelection()){

            // draw circle backgrounds
            g2.translate(-2, -10);

            //Make translucent (alpha 180 out of 255) white paint
            g2.setPaint(new Color(255, 255, 255, 180));

            for(int xx = 0 ; xx < pointCount ; xx++){
                if(selectedBases[xx]==0){
                    float x1 = coords[xx].x;
                    float y1;
                    if (foldOptions.getFlipHorizontal()) {
                        y1 = panelSize - coords[xx].y;
                    } else {
                        y1 = coords[xx].y;
                    }
                    g2.fill(new Ellipse2D.Float(x1, y1, 12, 12));
                }
            }

            g2.translate(2, 10);
        }

        // Undoes the initial (-4, 4) shift so the caller's transform is unchanged.
        g2.translate(-offset, -4);

    }

    /**
     * A square of bounds size times zoom, e.g. 800 x 0.5 gives 400x400; the scroll pane uses this
     * to size its scrollable area.
     */
    @Override
    public Dimension getPreferredSize() {
        float x = foldData.getBoundsSize();
        return new Dimension((int) (x * zoomLevel.getZoomLevel()), (int) (x * zoomLevel.getZoomLevel()));
    }
}
