/*
 * Renders a square distance matrix as a scrollable grid of cells, with a row header and a column
 * header of taxon name labels that are meant to be placed alongside it. Each cell shows either the
 * distance as a number with a set count of decimal places or, in heat map mode, a grey shade
 * between the supplied minimum and maximum. Cell size is worked out from the font on the first
 * paint, and until then the mouse handlers and header panels do nothing. Mouse position and
 * selection are kept in cell coordinates and shared by the matrix and both headers, which all
 * repaint together. Each selection made through the mouse or the Escape key is also sent to an
 * outgoing message handler as a selection of whole sequences.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Scrollable is implemented so that a scroll pane keeps the panel at its full grid size and
 * scrolls one cell per unit step.
 */
public class DistanceMatrixPanel extends JPanel implements Scrollable {
    private static final int X_PAD = 5;
    private static final int Y_PAD = 4;
    /**
     * The lighter shade marks the row and column under the mouse, and DARKER_DARKER_COLOR marks
     * the selected cell, row or column.
     */
    private static final Color DARKER_COLOR = new Color(205,211,254);
    private static final Color DARKER_DARKER_COLOR = new Color(173, 179, 254);
    static final Color NAMES_PANEL_COLOR = new Color(237, 243, 254);

    private Font font;
    /**
     * Cell size in pixels; it stays 0 until the first paint measures the font, and every handler
     * and header checks for 0 before dividing by it.
     */
    private int width;
    private int height;
    /**
     * Full grid size in pixels, which is the cell size times the taxon count at the time the cell
     * size was measured.
     */
    private int totalHeight;
    private int totalWidth;

    /**
     * Cell under the mouse as (column, row), or null when the mouse has left the panel.
     */
    private Point mousePoint;
    /**
     * True while the mouse is over the column header (or the row header, for mouseOverRow), so
     * only that header's column (or row) band is highlighted and not the crossing band.
     */
    private boolean mouseOverColumn = false;
    private boolean mouseOverRow = false;
    /**
     * Selected cell as (column, row); when rowSelected is set only its y is used, and when
     * columnSelected is set only its x is used.
     */
    private Point selectedPoint;

    private boolean rowSelected = false;
    private boolean columnSelected = false;

    /**
     * Current matrix, or null while none is set; distances are looked up in it by taxon, while
     * cell order may come from originalMatrix.
     */
    private DistanceMatrix matrix;
    /**
     * Fired at the start of every paint, before anything is drawn and even when only the
     * placeholder message is shown.
     */
    final SimpleListenerManager paintListeners = new SimpleListenerManager();
    private final DistanceMatrix originalMatrix;
    private final List<SequenceDocument> sequences;

    /**
     * Decimal places used for the numbers shown in cells.
     */
    private int dp = 3;
    private boolean heatMap = false;
    /**
     * Heat map shade limits; both are reset to null by setMatrix, and in heat map mode the message
     * is painted instead of cells while maxDistance is null.
     */
    private Double maxDistance = null;
    private Double minDistance = null;
    private DocumentViewerMessageHandler outgoingMessageHandler = null;

    /**
     * Text painted in place of the grid while there is no matrix or the heat map has no limits
     * yet.
     */
    private String nullMatrixMessage = "Calculating...";

    /**
     * Selection received before a matrix was set; setMatrix applies it once the header labels
     * exist.
     */
    private Set<SequenceDocument> pendingSelection = null;

    public int getCellWidth() {
        return width;
    }

    public int getCellHeight() {
        return height;
    }

    /**
     * The matrix is square, so row and column counts are both its size.
     */
    public int getRowCount() {
        return matrix.getSize();
    }

    public int getColCount() {
        return matrix.getSize();
    }

    /**
     * Row header: one label per taxon stacked in a single-column grid, painted beneath the labels
     * with the hover and selected row bands.
     */
    private final JPanel rowHeaderPanel = new JPanel() {

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if(matrix == null  || width == 0) {
                return;
            }

            // Hover band is skipped while the mouse is over the column header, since a column, not
            // a row, is then being pointed at.
            if(mousePoint != null && !mouseOverColumn) {
                g.setColor(DARKER_COLOR);
                int row = (int)mousePoint.getY();
                if(row < matrix.getSize()) {
                    g.fillRect(0, row * height, getWidth(), height + 1);
                }
            }

            // A selected row is shown for a single cell or a whole row, but not when a whole
            // column is selected.
            if(selectedPoint != null && !columnSelected) {
                g.setColor(DARKER_DARKER_COLOR);
                int row = (int)selectedPoint.getY();
                if(row < matrix.getSize()) {
                    g.fillRect(0, row * height, getWidth(), height + 1);
                }
            }
        }

        // Header width is capped at 150 pixels so long names are cut off rather than widening it,
        // and its height matches the grid so each label lines up with one row.
        public Dimension getPreferredSize() {
            if (matrix == null || width == 0) {
                return new Dimension(1, 1);
            }
            return new Dimension(Math.min(150, super.getPreferredSize().width), totalHeight + 1);
        }
    };

    /**
     * Column header: one label per taxon in a single-row grid, highlighting the hovered and
     * selected column in the same way as the row header does rows.
     */
    private JPanel columnHeaderPanel = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if(matrix == null  || width == 0) {
                return;
            }

            //draw mouseover
            if(mousePoint != null && !mouseOverRow) {
                g.setColor(DARKER_COLOR);
                int col = (int)mousePoint.getX();
                if(col < matrix.getSize()) {
                    g.fillRect(col * width, 0, width + 1, height);
                }
            }

            if(selectedPoint != null && !rowSelected) {
                g.setColor(DARKER_DARKER_COLOR);
                int col = (int)selectedPoint.getX();
                if(col < matrix.getSize()) {
                    g.fillRect(col * width, 0, width + 1, height);
                }
            }
        }

        // Width matches the grid plus its closing line so each label sits over one column.
        public Dimension getPreferredSize() {
            if (matrix == null || width == 0) {
                return new Dimension(1, 1);
            }
            return new Dimension(totalWidth + 1, height);
        }
    };
    private boolean isPrinting;

    /**
     * originalMatrix may be null, in which case taxon order follows the current matrix; sequences
     * may be null, which turns off sending selections out.
     */
    public DistanceMatrixPanel(DistanceMatrix originalMatrix, List<SequenceDocument> sequences) {
        setFocusable(true);
        this.originalMatrix = originalMatrix;
        this.sequences = sequences;

        // Cells use the default label font, one point smaller on Mac.
        font = new JLabel().getFont();
        if (SystemUtilities.isMac()) {
            font = font.deriveFont(font.getSize() - 1f);
        }
        setOpaque(true);
        setBackground(Color.white);

        // Dragging over the grid selects the cell under the pointer, so a drag moves the selection
        // one cell at a time.
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                if(matrix == null  || width == 0) {
                    return;
                }
                requestFocusInWindow();
                mouseOverRow = false;
                mouseOverColumn = false;
                // Pixel position divided by cell size gives the cell; for example with 70 by 22
                // pixel cells, a drag at (150, 50) is column 2, row 2.
                mousePoint = new Point(e.getX()/width, e.getY()/height);

                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX()/width, e.getY()/height));
            }

            // Both header flags are cleared first, so the repaint happens only when the pointer
            // moves into a different cell.
            public void mouseMoved(MouseEvent e) {
                if(matrix == null  || width == 0) {
                    return;
                }
                mouseOverRow = false;
                mouseOverColumn = false;
                Point newPoint = new Point(e.getX() / width, e.getY() / height);
                if(!newPoint.equals(mousePoint) || mouseOverRow || mouseOverColumn) {
                    mousePoint = newPoint;
                    repaintAll();
                }
            }
        });
        // Leaving the panel clears the hover bands on the grid and both headers; a click selects a
        // single cell.
        addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                mousePoint = null;
                repaintAll();
            }

            public void mouseClicked(MouseEvent e) {
                if(matrix == null  || width == 0) {
                    return;
                }
                requestFocusInWindow();
                columnSelected = false;
                rowSelected = false;
                setSelectedPoint(new Point(e.getX()/width, e.getY()/height));
            }
        });
        rowHeaderPanel.setOpaque(true);
        rowHeaderPanel.setBackground(NAMES_PANEL_COLOR);
        columnHeaderPanel.setOpaque(true);
        columnHeaderPanel.setBackground(NAMES_PANEL_COLOR);

        // Escape clears the selection, which also sends an empty selection to the message handler.
        getActionMap().put("escapeDeselect",new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setSelectedPoint(null);
            }
        });
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeDeselect");

    }

    /**
     * Row and column order follow originalMatrix whenever one was supplied, so the layout stays
     * the same when the current matrix is replaced, and cells then look up distances by taxon in
     * the current matrix.
     */
    private List<Taxon> getSortedTaxa() {
        if(matrix == null) {
            throw new IllegalStateException("Shouldn't be calling this when no matrix");
        }
        if(originalMatrix != null) {
            return originalMatrix.getTaxa();
        }
        return matrix.getTaxa();
    }

    public DistanceMatrix getMatrix() {
        return matrix;
    }

    /**
     * Setting the same matrix instance again is ignored; any other value, null included, rebuilds
     * the headers and clears the heat map limits.
     */
    void setMatrix(DistanceMatrix matrix) {
        if(matrix == this.matrix) {
            return;
        }
        this.matrix = matrix;
        // Limits belong to the previous matrix, so heat map mode shows the message until
        // setDistanceLimits is called again.
        maxDistance = null;
        minDistance = null;

        // Old labels are removed first; when the new matrix is null the headers stay empty and
        // report a 1 by 1 preferred size.
        rowHeaderPanel.removeAll();
        columnHeaderPanel.removeAll();

        if(matrix != null) {
            // One listener pair is shared by every label in both headers; it tells them apart by
            // the label's parent panel.
            MouseAdapter mouseListener = new MouseAdapter() {

                public void mouseExited(MouseEvent e) {
                    mousePoint = null;
                    repaintAll();
                }

                public void mouseClicked(MouseEvent e) {
                    if(matrix == null  || width == 0) {
                        return;
                    }
                    requestFocusInWindow();
                    // Clicking a row label selects the whole row and clicking a column label
                    // selects the whole column.
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    }
                    else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    setSelectedPoint(getPointForHeader(e));
                }
            };

            MouseMotionListener motionListener = new MouseMotionListener() {
                public void mouseDragged(MouseEvent e) {
                    if(matrix == null  || width == 0) {
                        return;
                    }
                    requestFocusInWindow();
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        rowSelected = true;
                        columnSelected = false;
                    }
                    else {
                        rowSelected = false;
                        columnSelected = true;
                    }
                    //need to adjust the coordinate position to the component is in.
                    setSelectedPoint(getPointForHeader(e));
                }

                public void mouseMoved(MouseEvent e) {
                    if(matrix == null  || width == 0) {
                        return;
                    }
                    if(e.getComponent().getParent() == rowHeaderPanel) {
                        mouseOverRow = true;
                        mouseOverColumn = false;
                    }
                    else {
                        mouseOverRow = false;
                        mouseOverColumn = true;
                    }
                    // The label's own coordinates are moved into header coordinates before being
                    // divided into a cell.
                    Point newPoint = getPointForHeader(e);
                    if(!newPoint.equals(mousePoint) || !mouseOverRow || !mouseOverColumn) {
                        mousePoint = newPoint;
                        repaintAll();
                    }
                }
            };

            // The grid layout gives every label an equal share of the header, so label i covers
            // row i or column i.
            rowHeaderPanel.setLayout(new GridLayout(matrix.getSize(), 1, 0, 0));
            for(Taxon taxon : getSortedTaxa()) {
                JLabel label = new JLabel(taxon.getName());
                label.setToolTipText(label.getText());
                label.setFont(font.deriveFont(font.getSize()-1f));
                label.setBorder(new EmptyBorder(0,3,0, 5));
                label.addMouseMotionListener(motionListener);
                label.addMouseListener(mouseListener);
                rowHeaderPanel.add(label);
            }

            columnHeaderPanel.setLayout(new GridLayout(1, matrix.getSize(), 0, 0));
            for(Taxon taxon : getSortedTaxa()) {
                JLabel label = new JLabel(taxon.getName());
                label.setToolTipText(label.getText());
                label.setFont(font.deriveFont(font.getSize()-1f));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setBorder(new EmptyBorder(0,3,0,3));
                label.addMouseMotionListener(motionListener);
                label.addMouseListener(mouseListener);
                columnHeaderPanel.add(label);
            }

            // A selection that arrived before the matrix was set is applied now, once the taxon
            // order is known.
            if(pendingSelection !=  null) {
                setSelectedSequences(pendingSelection);
                pendingSelection = null;
            }
        }
        fullRevalidate();
    }

    private void repaintAll() {
        repaint();
        rowHeaderPanel.repaint();
        columnHeaderPanel.repaint();
    }

    /**
     * Turns a mouse event on a header label into a (column, row) cell: for example, the fourth row
     * label at header y = 3 * height with event y = 5 gives row (3 * height + 5) / height = 3.
     */
    private Point getPointForHeader(MouseEvent e) {
        Point newPoint = new Point(e.getPoint());
        // Event points are relative to the label, so adding the label's offset inside its header
        // gives a header position that lines up with the grid.
        newPoint.translate(e.getComponent().getBounds().x, e.getComponent().getBounds().y); //need to adjust the coordinate position to the component is in.
        return new Point(newPoint.x / width, newPoint.y / height);
    }

    /**
     * Revalidating the headers and the panel lets an enclosing scroll pane pick up new preferred
     * sizes after the cell size or matrix changes.
     */
    private void fullRevalidate() {
        this.repaint();
        this.columnHeaderPanel.revalidate();
        this.rowHeaderPanel.revalidate();
        this.revalidate();
    }

    public void setNullMatrixMessage(String nullMatrixMessage) {
        this.nullMatrixMessage = nullMatrixMessage;
        repaint();
    }

    /**
     * Draws, in order: the hover bands, the selection, the grid lines, then either the numbers or
     * the heat map shades, limited to the visible area plus a margin.
     */
    protected void paintComponent(Graphics g) {
        paintListeners.fire();
        super.paintComponent(g);
        // Without a matrix, or in heat map mode without a maximum, only the message is drawn.
        if(matrix == null || (heatMap && maxDistance == null)) { 
            g.setColor(Color.black);
            g.drawString(nullMatrixMessage, 20, 40);
            return;
        }

        List<Taxon> sortedTaxa = getSortedTaxa();
        Graphics2D graphics = (Graphics2D)g;

        graphics.setFont(font);
        // First paint with a matrix: the cell is sized to fit a sample number of the widest
        // expected form plus padding, 5 pixels each side and 4 above and below.
        if(width == 0) {
            FontMetrics fm = graphics.getFontMetrics();
            Rectangle2D bounds = fm.getStringBounds("123.1234567", graphics);
            width = (int)bounds.getWidth() + X_PAD * 2;
            height = (int)bounds.getHeight() + Y_PAD * 2;

            totalHeight = height * sortedTaxa.size();
            totalWidth = width * sortedTaxa.size();
            // Preferred sizes change here, so the panel and headers are revalidated to resize the
            // scroll pane.
            fullRevalidate();
        }

        //draw mouseover
        if(mousePoint != null && !isPrinting) {
            g.setColor(DARKER_COLOR);
            int col = (int)mousePoint.getX();
            int row = (int)mousePoint.getY();
            if(!mouseOverColumn) {
                g.fillRect(0, row * height, totalWidth, height);
            }
            if(!mouseOverRow) {
                g.fillRect(col * width, 0, width, totalHeight);
            }
        }

        if(selectedPoint != null && !isPrinting) {
            g.setColor(DARKER_DARKER_COLOR);
            int col = rowSelected ? 0 : (int)selectedPoint.getX();
            int row = columnSelected ? 0 : (int)selectedPoint.getY();

            // A selected row runs from column 0 across the full width, a selected column from row
            // 0 down the full height, and otherwise a single cell is filled.
            g.fillRect(col * width, row * height, rowSelected ? totalWidth : width, columnSelected ? totalHeight : height);
        }

        //draw columns
        g.setColor(Color.gray);
        g.drawLine(0, 0, 0, totalHeight);
        g.drawLine(0, 0, totalWidth, 0);
        // Only cells near the clip are drawn; the clip is enlarged by a margin of several cells
        // before being converted to a range of rows and columns.
        Rectangle clip = new Rectangle(graphics.getClipBounds());
        clip.grow(height * 5, width * 5);
        // For example with 70-pixel cells and a clip from x = 700 to 1400, columns 10 through 20
        // are drawn, limited further by the taxon count in the loops.
        final int firstCol = Math.max(0, clip.x)/width;
        final int lastCol = (Math.max(0,clip.x) + clip.width) / width;
        final int firstRow = Math.max(0, clip.y)/height;
        final int lastRow = (Math.max(0, clip.y) + clip.height)/height;

        // Vertical grid lines are drawn only during the first visible row, each one reaching the
        // full grid height.
        boolean firstColumn = true;
        for(int y = firstRow; y <= lastRow && y<sortedTaxa.size(); y++) {
            Taxon taxon1 = sortedTaxa.get(y);
            final int textY = y * height + height - Y_PAD;
            for(int x=firstCol; x <= lastCol && x<sortedTaxa.size(); x++) {
                Taxon taxon2 = sortedTaxa.get(x);
                final int textX = x*width + X_PAD;
                if(firstColumn) {
                    g.setColor(Color.gray);
                    g.drawLine(x * width + width, 0, x * width + width, totalHeight);
                }
                // In number mode diagonal cells stay blank.
                if(taxon1 == taxon2 && !heatMap) continue;

                double distance = matrix.getDistance(taxon1, taxon2);

                // In heat map mode diagonal cells are filled black and crossed with a grey X
                // instead of being shaded.
                if(heatMap) {
                    if(taxon1 == taxon2) {
                        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                        graphics.setColor(Color.black);
                        graphics.fillRect(x*width+1, y*height + 1, width-1, height-1);
                        graphics.setColor(Color.gray);
                        graphics.drawLine(x * width, y*height, (x + 1) * width, (y+1) * height);
                        graphics.drawLine((x + 1) * width, y*height, x * width, (y+1) * height);
                        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
                    }
                    else {
                        // Distances are scaled from the minimum (black) to the maximum (white):
                        // with limits 0 and 0.2, a distance of 0.05 gives 255 * 0.25 = 63.75,
                        // truncated to grey 63; values above the maximum are capped at 255.
                        int c = (int) (255 * ((distance - minDistance) / (maxDistance - minDistance)));
                        c = Math.min(255, c);
                        g.setColor(new Color(c,c,c));
                        g.fillRect(x * width + 1, y * height + 1, width - 1, height - 1);
                    }
                }
                else {
                    // The format is built from dp; with dp 3, a distance of 0.12345 is drawn as
                    // 0.123, with its baseline Y_PAD above the cell's bottom edge.
                    String number = String.format("%." + dp + "f", distance);
                    graphics.setColor(Color.black);
                    graphics.drawString(number, textX, textY);
                }

            }
            firstColumn = false;
            g.setColor(Color.gray);
            // Horizontal line under each drawn row, spanning the full grid width.
            g.drawLine(0, y*height+height, totalWidth, y*height+height);
        }
    }

    /**
     * Before a matrix is set and the cell size is measured, a small fixed size leaves room for the
     * message; afterwards one extra pixel makes room for the closing grid lines.
     */
    public Dimension getPreferredSize() {
        if(matrix == null || width == 0) return new Dimension(300,50);
        return new Dimension(totalWidth + 1, totalHeight + 1);
    }
    
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    
    /**
     * Scroll arrows move by one cell in either direction.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return  orientation == SwingConstants.VERTICAL ? height : width;
    }
    
    /**
     * Page scrolling uses a fixed 50 pixels in both directions.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 50;
    }
    
    /**
     * Neither dimension tracks the viewport, so a scroll pane shows scroll bars instead of
     * squeezing the grid.
     */
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }
    
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    public JComponent getRowHeaderPanel() {
        return this.rowHeaderPanel;
    }

    public JComponent getColumnHeaderPanel() {
        return this.columnHeaderPanel;
    }

    public void setDp(int dp) {
        if(dp == this.dp) return;
        this.dp = dp;
        repaint();
    }

    /**
     * Switching modes revalidates as well as repainting, since heat map mode may need to show the
     * message instead of the grid.
     */
    public void setHeatMap(boolean heatMap) {
        if(this.heatMap == heatMap) return;
        this.heatMap = heatMap;
        fullRevalidate();
    }
    
    /**
     * Limits for the heat map shade; both need to be set for shading to be computed.
     */
    public void setDistanceLimits(Double maxDistance, Double minDistance) {
        this.maxDistance = maxDistance;
        this.minDistance = minDistance;
        fullRevalidate();
    }

    /**
     * Sets the selection in cell coordinates, repaints the grid and both headers, and, when both
     * sequences and a handler are present, sends the chosen sequences to the handler.
     */
    public void setSelectedPoint(Point point) {
        // A non-null point needs a matrix; it is clamped into the grid in place, so a drag past
        // the last cell selects the last cell.
        if(point != null) {
            int size = matrix.getSize();
            if(point.x >= size) point.x = size - 1;
            if(point.y >= size) point.y = size - 1;
            if(point.y < 0) point.y = 0;
            if(point.x < 0) point.x = 0;
        }
        this.selectedPoint = point;

        // The selection is reported as whole sequences, each from position 0 to its length,
        // matched to taxa by name.
        if(sequences != null && outgoingMessageHandler != null) {
            if(point != null) {
                // The column taxon is used unless a whole row is selected, and the row taxon
                // unless a whole column is selected, so a header click reports one sequence and a
                // cell reports two.
                String seq1Name = (rowSelected) ? null : getSortedTaxa().get(selectedPoint.x).getName();
                String seq2Name = (columnSelected) ? null :  getSortedTaxa().get(selectedPoint.y).getName();
                // A diagonal cell names the same taxon twice, so it is reported once.
                if(seq1Name != null && seq1Name.equals(seq2Name)) {//only select one of the two if we have selected sequences on the diagonal
                    seq2Name = null;
                }
                List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
                // Each name is cleared once it has been matched, so only the first sequence with
                // that name is added, and the scan stops once both names are found.
                for(SequenceDocument sequence : sequences) {
                    if(sequence.getName().equals(seq1Name)) {
                        SequenceSelection.SelectionInterval interval = new SequenceSelection.SelectionInterval(0, sequence.getSequenceLength(), sequence);
                        intervals.add(interval);
                        seq1Name = null;
                    }
                    if(sequence.getName().equals(seq2Name)) {
                        SequenceSelection.SelectionInterval interval = new SequenceSelection.SelectionInterval(0, sequence.getSequenceLength(), sequence);
                        intervals.add(interval);
                        seq2Name = null;
                    }
                    if(seq1Name == null && seq2Name == null) {
                        break;
                    }
                }
                SequenceSelection selection = new SequenceSelection(intervals);
                outgoingMessageHandler.setSequenceSelection(selection, "Distances");
            }
            else {
                SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                outgoingMessageHandler.setSequenceSelection(selection, "Distances");
            }
        }
        repaintAll();
    }

    /**
     * Shows a selection coming from elsewhere: none clears it, one sequence selects its row, and
     * two select the cell whose row is the first in the set's iteration order and whose column is
     * the second.
     */
    public void setSelectedSequences(Set<SequenceDocument> selectedSequences) {
        // Before a matrix exists the set is kept and applied later by setMatrix.
        if(matrix == null) { //we aren't initialised yet
            pendingSelection = selectedSequences;
            return;
        }
        List<SequenceDocument> list = selectedSequences == null ? new ArrayList<SequenceDocument>() : new ArrayList<SequenceDocument>(selectedSequences);
        if(selectedSequences == null || selectedSequences.isEmpty()) {
            selectedPoint = null;
        }
        else if(selectedSequences.size() == 1) {
            rowSelected = true;
            columnSelected = false;
            // The x of a row selection is unused, so it is set to 0.
            selectedPoint = new Point(0, getSortedTaxa().indexOf(Taxon.getTaxon(list.get(0).getName())));
        }
        else if(selectedSequences.size() == 2) {
            rowSelected = false;
            columnSelected = false;
            selectedPoint = new Point(getSortedTaxa().indexOf(Taxon.getTaxon(list.get(1).getName())), getSortedTaxa().indexOf(Taxon.getTaxon(list.get(0).getName())));
        }
        else {
            // More than two sequences has no matching cell, row or column, and is rejected.
            throw new IllegalArgumentException("");
        }
        repaint();
    }

    public void setOutgoingMessageHandler(DocumentViewerMessageHandler outgoingMessageHandler) {
        this.outgoingMessageHandler = outgoingMessageHandler;
    }

    /**
     * While printing, the hover and selection highlights are left out of the grid.
     */
    public void setPrinting(boolean printing) {
        isPrinting = printing;
    }
}
