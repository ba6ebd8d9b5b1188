package com.nordedex.iseek.gui.xjam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Triangle sort indicator with bevelled edges shaded from the component background, or from gray
 * when there is no component.
 */
public class TableSorter$Arrow implements Icon
{
	private boolean ascending;
	private int size;
	private int level;

    public TableSorter$Arrow(boolean ascending, int size, int priority) {
        this.ascending = ascending;
        this.size = size;
        this.level = priority;
    }

    public final void paintIcon(Component c, Graphics g, int x, int y) {
        Color color = c == null ? Color.GRAY : c.getBackground();
        // In a compound sort, make each successive triangle 20% smaller than the previous one.
        int dx = (int)(size/2*Math.pow(0.8, level));
        // dx uses integer size/2: size 12 gives 6, 4 and 3 for levels 0, 1 and 2. A positive dy
        // puts the apex below the base.
        int dy = ascending ? dx : -dx;
        // Align icon (roughly) with font baseline.
        y = y + 5*size/6 + (ascending ? -dy : 0);
        // Each edge is drawn twice, one pixel apart, for a two-pixel stroke.
        int shift = ascending ? 1 : -1;
        g.translate(x, y);

        // Left diagonal.
        g.setColor(color.darker());
        g.drawLine(dx/2, dy, 0, 0);
        g.drawLine(dx/2, dy + shift, 0, shift);

        // Right diagonal.
        g.setColor(color.brighter());
        g.drawLine(dx/2, dy, dx, 0);
        g.drawLine(dx/2, dy + shift, dx, shift);

        // Horizontal base.
        g.setColor(ascending ? color.darker().darker() : color.brighter().brighter());
        g.drawLine(dx, 0, 0, 0);

        // Restore the color and origin so the caller's Graphics is left as it was.
        g.setColor(color);
        g.translate(-x, -y);
    }

    /**
     * Reports the full size, though the triangle spans at most size/2.
     */
    public final int getIconWidth() {
        return size;
    }

    public final int getIconHeight() {
        return size;
    }
}
