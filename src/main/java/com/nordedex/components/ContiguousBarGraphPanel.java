/*
 * Draws a bar graph of integer counts keyed by x, where every x from the smallest to the largest
 * key has a place on the axis even if it has no count. All drawing happens in paintComponent,
 * which works out the plot rectangle from the panel size and font, then the bin width, then sums
 * the map into bins with bin, and scales each bar to the largest bin. The map is read at every
 * repaint, so changes to it show the next time the panel is painted.
 */
package com.nordedex.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.JPanel;

/**
 * A bar graph over a contiguous range of integer x values: every x from the smallest to the largest
 * key gets its place on the axis, with a bar as high as its count (nothing for values not in the map).
 * Where the range holds more values than the plot has pixels, neighbouring values share one bar whose
 * height is the sum of their counts.
 */
public class ContiguousBarGraphPanel extends JPanel {

    /**
     * Blank space in pixels around the title, the axis labels and the plot.
     */
    private static final int MARGIN = 10;

    /**
     * Public and read at each paint, so a caller can change either colour and see it after the
     * next repaint.
     */
    public Color barFillColor = Color.LIGHT_GRAY;
    public Color barOutlineColor = Color.DARK_GRAY;

    private final SortedMap<Integer, Integer> counts;
    private final String title;
    private final String xAxisLabel;
    private final String yAxisLabel;

    public ContiguousBarGraphPanel(SortedMap<Integer, Integer> counts, String title, String xAxisLabel, String yAxisLabel) {
        this.counts = counts;
        this.title = title;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(500, 350));
    }

    /**
     * Sums the counts into numberOfBins bins of equal width covering the smallest to the largest key.
     */
    private long[] bin(int numberOfBins, int minimum, int binWidth) {
        long[] bins = new long[numberOfBins];
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            // The key minus minimum is worked out in long so that keys far apart, such as
            // Integer.MIN_VALUE and Integer.MAX_VALUE, do not overflow. With minimum 5 and
            // binWidth 3, keys 5, 6 and 7 all add into bin 0, and key 8 adds into bin 1.
            bins[(int) (((long) entry.getKey() - minimum) / binWidth)] += entry.getValue();
        }
        return bins;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        FontMetrics metrics = g.getFontMetrics();
        int lineHeight = metrics.getHeight();
        // The title is drawn before the empty check, so an empty map still shows its title.
        g.drawString(title, (getWidth() - metrics.stringWidth(title)) / 2, MARGIN + metrics.getAscent());
        if (counts.isEmpty()) {
            return;
        }
        int minimum = counts.firstKey();
        int maximum = counts.lastKey();
        // This is long because maximum - minimum + 1 can exceed the int range.
        long range = (long) maximum - minimum + 1;

        // The left edge leaves room for the rotated y-axis label (one line high) and for a y label
        // up to seven digits wide, plus a 4 pixel gap.
        int left = MARGIN + lineHeight + metrics.stringWidth("0000000") + 4;
        int top = MARGIN + 2 * lineHeight;
        // Half the width of the largest key is held back, so that label, centred under the last
        // bar, stays inside the panel.
        int right = getWidth() - MARGIN - metrics.stringWidth(Integer.toString(maximum)) / 2;
        int bottom = getHeight() - MARGIN - 2 * lineHeight - 4;
        int plotWidth = Math.max(1, right - left);
        int plotHeight = Math.max(1, bottom - top);

        // This is the ceiling of range / plotWidth, and at least 1, so there is never more than
        // one bin per pixel. A range of 1000 over 400 pixels gives binWidth 3 and 334 bins. A
        // range of 50 gives binWidth 1 and 50 bins, each 8 pixels wide.
        int binWidth = (int) Math.max(1, (range + plotWidth - 1) / plotWidth);
        int numberOfBins = (int) ((range + binWidth - 1) / binWidth);
        long[] bins = bin(numberOfBins, minimum, binWidth);
        // Starting at 1 keeps the height division below from dividing by zero when every bin is 0.
        long highest = 1;
        for (long count : bins) {
            highest = Math.max(highest, count);
        }

        double barWidth = (double) plotWidth / numberOfBins;
        for (int i = 0; i < numberOfBins; i++) {
            if (bins[i] == 0) continue;
            // The left and right edges both come from rounded cumulative positions, so
            // neighbouring bars meet without gaps or overlaps even when barWidth is not a whole
            // number.
            int x = left + (int) Math.round(i * barWidth);
            int width = Math.max(1, left + (int) Math.round((i + 1) * barWidth) - x);
            // With highest 40 and plotHeight 300, a bin of 10 gets a bar 75 pixels tall.
            int height = (int) Math.round((double) bins[i] * plotHeight / highest);
            g.setColor(barFillColor);
            g.fillRect(x, bottom - height, width, height);
            // Bars 2 pixels wide or less get no outline, because an outline would cover their fill
            // entirely.
            if (width > 2) {
                g.setColor(barOutlineColor);
                g.drawRect(x, bottom - height, width - 1, height);
            }
        }

        g.setColor(Color.BLACK);
        g.drawLine(left, bottom, left + plotWidth, bottom);
        g.drawLine(left, bottom, left, top);
        String lowest = Integer.toString(minimum);
        String largest = Integer.toString(maximum);
        int labelY = bottom + 4 + metrics.getAscent();
        // The minimum label is centred under the first bar and the maximum under the last; when
        // the two keys are equal, only one label is drawn.
        g.drawString(lowest, left + (int) (barWidth / 2) - metrics.stringWidth(lowest) / 2, labelY);
        if (maximum != minimum) {
            g.drawString(largest, left + (int) (plotWidth - barWidth / 2) - metrics.stringWidth(largest) / 2, labelY);
        }
        g.drawString(xAxisLabel, left + (plotWidth - metrics.stringWidth(xAxisLabel)) / 2, labelY + lineHeight);
        String highestLabel = Long.toString(highest);
        // The y axis is labelled only at its ends: the largest bin total at the top and 0 at the
        // bottom.
        g.drawString(highestLabel, left - 4 - metrics.stringWidth(highestLabel), top + metrics.getAscent());
        g.drawString("0", left - 4 - metrics.stringWidth("0"), bottom);

        AffineTransform transform = g.getTransform();
        // After a quarter turn anticlockwise, the negated y of the plot becomes the drawing x. The
        // label therefore starts at the plot's vertical middle plus half its own width, reading
        // bottom to top, and sits MARGIN in from the left edge.
        g.rotate(-Math.PI / 2);
        g.drawString(yAxisLabel, -(top + (plotHeight + metrics.stringWidth(yAxisLabel)) / 2), MARGIN + metrics.getAscent());
        // Restoring the saved transform keeps the rotation from affecting anything painted after
        // this panel.
        g.setTransform(transform);
    }
}
