package com.nordedex.geneious.laf;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.laf.UIAccessor;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatTabbedPaneUI;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import sun.swing.SwingUtilities2;

/**
 * Unlike the button UIs, each pane gets its own instance, because fonts and sizes are cached per
 * pane in installDefaults.
 */
public final class GeneiousTabbedPaneUI extends FlatTabbedPaneUI implements DontObfuscateMethodNames {

    private int tabOffsetFromTop;
    private int tabHorizontalInset;
    private int tabCornerArc;
    private int tabBackgroundBorderWidth;
    private int headerBackgroundArc;
    private Color tabBackgroundBorderColor;
    private Font selectedFont;
    private Font unselectedFont;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent c) {
        if(c instanceof JTabbedPane) {
            // The pane is made opaque so paintBackground runs. The arc set here overrides the UI
            // default for every pane created by this method.
            c.setOpaque(true);
            c.putClientProperty("JTabbedPane.geneiousTabbedPaneBackgroundArc", 10);
            ((JTabbedPane)c).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        }
        return new GeneiousTabbedPaneUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // Runs after super.installDefaults so the pane's look-and-feel font is already installed.
        Font font = tabPane.getFont();;
        selectedFont = font.deriveFont(Font.BOLD);
        unselectedFont = font.deriveFont(Font.PLAIN);
        // Every key must be present and of the cast type; otherwise this throws and the UI is not
        // installed.
        tabOffsetFromTop = (Integer)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabOffsetFromTopKey());
        tabHorizontalInset = (Integer)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabHorizontalInsetKey());
        tabCornerArc = (Integer)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabCornerArcKey());
        tabBackgroundBorderWidth = (Integer)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabBackgroundBorderWidthKey());
        tabBackgroundBorderColor = (Color)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabBackgroundBorderColorKey());
        headerBackgroundArc = (Integer)GuiUtilities.getUIPropertyOrCrash(UIAccessor.TabPane.getTabHeaderBackgroundArcKey());
    }

    @Override
    protected void uninstallDefaults() {
        super.uninstallDefaults();
    }

    private Rectangle getDrawableTabBounds(int tabPlacement, int x, int y, int w, int h) {
        return getDrawableTabBounds(tabPlacement, x, y, w, h, 0, 0, 0, 0);
    }

    /**
     * Gets the bounds of the tab to be used for drawing. This takes into account the tab offset
     *
     * @param tabPlacement The tab placement
     * @param x The x position of the tab
     * @param y The y position of the tab
     * @param w The width of the tab
     * @param h The height of the tab
     * @param xInset The inset of the x position of the tab
     * @param yInset The inset of the y position of the tab
     * @param wInset The width inset
     * @param hInset The height inset
     * @return The drawable tab bounds
     */
    private Rectangle getDrawableTabBounds(int tabPlacement, int x, int y, int w, int h, int xInset, int yInset, int wInset, int hInset) {
        // Example, TOP with no insets, tabHorizontalInset 4, tabOffsetFromTop 3: (10,0,100,30)
        // becomes (14,3,92,30). Height is not reduced by the offset.
        int newX = x + xInset;
        int newY = y + yInset;
        int newW = w - xInset - wInset;
        int newH = h - yInset - hInset;
        switch (tabPlacement) {
            case JTabbedPane.BOTTOM:
                newX += tabHorizontalInset;
                newW -= 2 * tabHorizontalInset;
                newY -= tabOffsetFromTop;
                break;
            case JTabbedPane.LEFT:
                newX += tabOffsetFromTop;
                newY += tabHorizontalInset;
                newH -= 2 * tabHorizontalInset;
                break;
            case JTabbedPane.RIGHT:
                newX -= tabOffsetFromTop;
                newY += tabHorizontalInset;
                newH -= 2 * tabHorizontalInset;
                break;
            case JTabbedPane.TOP:
                newX += tabHorizontalInset;
                newW -= 2 * tabHorizontalInset;
                newY += tabOffsetFromTop;
                break;
        }
        return new Rectangle(newX, newY, newW, newH);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // The antialiasing flags are restored after painting, because the Graphics may be shared
        // with other painting.
        Boolean wasAntialiased = GuiUtilities.setAntialiasing(g, true);
        Boolean wasTextAntialiased = GuiUtilities.setTextAntialiasing(g, true);
        if(c instanceof JTabbedPane) {
            JTabbedPane pane = (JTabbedPane)c;
            // Layout must stay SCROLL_TAB_LAYOUT. If someone changed it after createUI, it is
            // forced back here with a warning.
            if(((JTabbedPane)c).getTabLayoutPolicy() != JTabbedPane.SCROLL_TAB_LAYOUT) {
                Log.warn("Correcting " + c.getClass().getName()+" to scroll tab layout");
                pane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            }
        }
        // The background is filled before super.paint so the tabs draw over it.
        paintBackground(g, c);
        super.paint(g, c);
        GuiUtilities.setAntialiasing(g, wasAntialiased);
        GuiUtilities.setTextAntialiasing(g, wasTextAntialiased);
    }

    private void paintBackground(Graphics g, JComponent c) {
        if (tabPane.isOpaque()) {
            // A square fill in the panel colour comes first, so the corners left outside the
            // rounded fill show the panel colour.
            g.setColor(UIManager.getColor("Panel.background"));
            g.fillRect(0, 0, tabPane.getWidth(), tabPane.getHeight());
            Object clientProperty = c.getClientProperty("JTabbedPane.geneiousTabbedPaneBackgroundArc");
            int headerBackgroundArc = this.headerBackgroundArc;
            // A per-pane client property, which must be an Integer, overrides the arc from the UI
            // defaults.
            if(clientProperty != null) {
                headerBackgroundArc = (Integer)clientProperty;
            }
            g.setColor(tabPane.getBackground());
            g.fillRoundRect(0,0, tabPane.getWidth(), tabPane.getHeight(), headerBackgroundArc, headerBackgroundArc);

            Color color = UIManager.getColor("TabbedPane.contentAreaColor");
            Color selectedBackground = this.selectedBackground !=null ? color : this.selectedBackground;
            g.setColor(selectedBackground);
            g.fillRoundRect(0,0, c.getWidth(), c.getHeight(), headerBackgroundArc, headerBackgroundArc);
        }
    }

    protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
        int tabCount = tabPane.getTabCount();
        Rectangle iconRect = new Rectangle(), textRect = new Rectangle();
        Rectangle clipRect = g.getClipBounds();

        // Runs are painted from last to first. The selected tab is skipped here and painted last
        // so it overlaps its neighbours.
        for (int i = runCount - 1; i >= 0; i--) {
            int start = tabRuns[i];
            // The last run wraps to tabRuns[0], which is 0, so it ends at the last tab. Example:
            // tabRuns {0,4}, 7 tabs gives runs 0-3 and 4-6.
            int next = tabRuns[i == runCount - 1 ? 0 : i + 1];
            int end = next != 0 ? next - 1 : tabCount - 1;
            for (int j = start; j <= end; j++) {
                if (j != selectedIndex && rects[j].intersects(clipRect))
                    paintTab(g, tabPlacement, rects, j, iconRect, textRect);
            }
        }

        // The baseline goes after the unselected tabs but before the selected one, so only the
        // selected tab covers it.
        if(rects.length > 0) {
            Rectangle firstRect = rects[0];
            paintBaseline(g, tabPlacement, firstRect.x, firstRect.y, firstRect.width, firstRect.height);
        }

        // Restores the clip captured on entry before the selected tab is painted.
        g.setClip(clipRect);

        // paint selected tab if not scrolled out of view
        if (selectedIndex >= 0 && rects[selectedIndex].intersects(clipRect))
            paintTab(g, tabPlacement, rects, selectedIndex, iconRect, textRect);
    }

    private void paintBaseline(Graphics g, int tabPlacement, int tabX, int tabY, int tabW, int tabH) {
        g.setColor(tabBackgroundBorderColor);
        int lineLength;
        if (tabPlacement == TOP || tabPlacement == BOTTOM) {
            // The line is drawn far longer than the pane. Example: width 500, 5 tabs of 80 gives
            // 500+400+400 = 1300. Drawing beyond the clip is discarded.
            lineLength = tabPane.getWidth() + rects.length * tabW + 400;
        } else {
            lineLength = tabPane.getHeight() + rects.length * tabH + 200;
        }
        switch (tabPlacement) {
            case JTabbedPane.TOP: {
                // The line sits tabBackgroundBorderWidth above the bottom of the tab row.
                int lineY = tabY + tabH - tabBackgroundBorderWidth;
                g.drawLine(0, lineY, lineLength, lineY);
                break;
            }
            case JTabbedPane.LEFT: {
                int lineX = tabX + tabW - 1;
                g.drawLine(lineX, 0, lineX, lineLength);
                break;
            }
            case JTabbedPane.BOTTOM: {
                g.drawLine(0, tabY, lineLength, tabY);
                break;
            }
            case JTabbedPane.RIGHT: {
                g.drawLine(tabX, 0, tabX, lineLength);
                break;
            }
        }
    }

    /**
     * Paints the tab
     * @param g The graphics object to paint with
     * @param tabPlacement The tab placement
     * @param rects The rects of all the tabs
     * @param tabIndex The index of the tab to paint
     * @param iconRect The icon rectangle
     * @param textRect The text rectangle
     */
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
        Rectangle tabRect = rects[tabIndex];
        boolean selected = tabPane.getSelectedIndex() == tabIndex;
        // Background comes before border, because the border step also paints the selected tab's
        // fill.
        paintTabBackground(g, tabPlacement, tabIndex, tabRect.x, tabRect.y, tabRect.width, tabRect.height, selected);
        paintTabBorder(g, tabPlacement, tabIndex, tabRect.x, tabRect.y, tabRect.width, tabRect.height, selected);

        String title = tabPane.getTitleAt(tabIndex);
        Font font = selectedFont;
        // Layout uses the bold metrics for every tab; paintText re-centres unselected titles in
        // the plain font.
        FontMetrics metrics = SwingUtilities2.getFontMetrics(tabPane, g, font);
        Icon icon = getIconForTab(tabIndex);

        layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, selected);

        // Tabs with a custom tab component draw their own title and icon.
        if (tabPane.getTabComponentAt(tabIndex) == null) {
            String clippedTitle = title;
            // Titles are clipped to the text width only for TOP and BOTTOM placement.
            if (isHorizontalTabPlacement())
                clippedTitle = SwingUtilities2.clipStringIfNecessary(null, metrics, title, textRect.width);
            paintText(g, tabPlacement, font, metrics, tabIndex, clippedTitle, textRect, selected);
            paintIcon(g, tabPlacement, tabIndex, icon, iconRect, selected);
        }

        paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, selected);
    }

    private boolean isHorizontalTabPlacement() {
        return tabPane.getTabPlacement() == JTabbedPane.TOP || tabPane.getTabPlacement() == JTabbedPane.BOTTOM;
    }

    @Override
    protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {

        Font activeFont = isSelected ? selectedFont : unselectedFont;

        int x = textRect.x, y=  textRect.y, width=  textRect.width, height = textRect.height;

        if(!isSelected) {
            FontMetrics fontMetrics = g.getFontMetrics(unselectedFont);
            int textWidth = fontMetrics.stringWidth(title);
            // Unselected text is re-centred using the plain font's width. Example: textRect x 20,
            // width 60, plain width 50 gives x = 20+30-25 = 25.
            x = textRect.x + (textRect.width/2) - (textWidth/2);
            y = textRect.y;
            width = textWidth;
            height = textRect.height;
        }

        // Text is shifted by half the tab offset, away from the tab row edge. Example: offset 6
        // shifts it 3px.
        int extra = tabOffsetFromTop / 2;
        switch (tabPlacement) {
            case JTabbedPane.BOTTOM:
                y -= extra;
                break;
            case JTabbedPane.LEFT:
                x += extra;
                break;
            case JTabbedPane.RIGHT:
                x -= extra;
                break;
            case JTabbedPane.TOP:
                y += extra;
        }

        super.paintText(g, tabPlacement, activeFont, metrics, tabIndex, title, new Rectangle(x, y, width, height), isSelected);

    }

    /**
     * Painting tab backgrounds
     * @param g The graphics object to paint with
     * @param tabPlacement The placement of the tabs
     * @param tabIndex The index of the tab to paint
     * @param x The x position of the tab
     * @param y The y position of the tab
     * @param w The width of the tab
     * @param h The height of the tab
     * @param isSelected TRUE if this is the selected tab, FALSE otherwise
     */
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {

        Color bgColor;
        if(isSelected) {
            // The selected tab's background is painted by paintTabSelection, via paintTabBorder.
            return;
        }
        else if( tabPane.isEnabled() && tabPane.isEnabledAt( tabIndex ) && getRolloverTab() == tabIndex ) {
            bgColor = hoverColor;
        } else {
            bgColor = tabPane.getBackgroundAt(tabIndex);
        }


        paintTabBackgroundDo(g, getDrawableTabBounds(tabPlacement, x, y, w, h), bgColor, false);
    }

    /**
     * Paints the tab border
     * @param g The graphics object with which to draw
     * @param tabPlacement The tab placement
     * @param tabIndex The index of the tab to paint
     * @param x The x position of the tab
     * @param y The y position of the tab
     * @param w The width of the tab
     * @param h The height of the tab
     * @param isSelected <code>true</code> if this is the selected tab, <code>false</code> otherwise
     */
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        // These are differences from the selected and rollover indexes. A value of 0 means this
        // tab, and -1 means the tab just before it. Neither gets a separator.
        int selectedIndex = tabIndex - tabPane.getSelectedIndex();
        int rolloverIndex = tabIndex - getRolloverTab();
        // With no rollover tab, MIN_VALUE ensures no tab counts as next to a hovered one.
        rolloverIndex = (getRolloverTab() != -1) ? rolloverIndex : Integer.MIN_VALUE;
        if (FlatClientProperties.clientPropertyBoolean(tabPane, "JTabbedPane.showTabSeparators", showTabSeparators) &&
                selectedIndex != -1 && selectedIndex != 0 &&
                rolloverIndex != -1 && rolloverIndex != 0)
        {
            paintTabSeparator(g, tabPlacement, x, y, w, h);
        }

        if (isSelected) {
            paintTabSelection(g, tabPlacement, x, y, w, h);
        }
    }

    private static int[] getReducedSizes(int totalSizeAvailable, int[] naturalSizes, int preferredMinSize) {

        // Example: 100 available, sizes {60,50}, minimum 30: excess 10 is taken 1px at a time in
        // turn, giving {55,45}.
        int excess = Arrays.stream(naturalSizes).sum() - totalSizeAvailable;
        if(excess <= 0) {
            // When everything fits, the caller's own array is returned, not a copy.
            return naturalSizes;
        }
        int index = 0;
        int[] sizes = Arrays.copyOf(naturalSizes, naturalSizes.length);
        while(excess > 0) {
            // The minimum is preferred, not guaranteed. Once every size is at or below it,
            // reduction continues past it until the excess is gone.
            sizes[index]--;
            excess--;
            index = getNextTabToReduce(sizes, preferredMinSize, index+1);
        }
        return sizes;
    }

    private static int getNextTabToReduce(int[] sizes, int minSize, int index) {
        int count = 0;
        // Wraps to the first tab after the last.
        if(index == sizes.length) {
            index = 0;
        }

        while(sizes[index] <= minSize) {
            index++;
            if(index == sizes.length) {
                index = 0;
            }
            count++;
            // After one full pass with no tab above the minimum, the current index is returned
            // anyway.
            if(count == sizes.length) {
                return index;
            }
        }
        return index;
    }

    /**
     * Returns the width of the tab.
     * @param tabPlacement The placement of the tab
     * @param tabIndex The tab index
     * @param metrics The font metrics, obtained using JTabbedPane.getFontMetrics() if there is a JTabbedPane
     * @return The calculated width of this tab
     */
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {

        // 35px of the pane width is kept free. All tab widths are recomputed on each call, so
        // widths follow the pane's current width, with a preferred minimum of 30.
        int reserved = 35;
        if(tabPlacement == JTabbedPane.TOP || tabPlacement == JTabbedPane.BOTTOM) {
            int sizes[] = new int[tabPane.getTabCount()];
            for (int i = 0; i < tabPane.getTabCount(); i++) {
                sizes[i] = super.calculateTabWidth(tabPlacement, i, metrics);
            }
            int[] reducedSizes = getReducedSizes(tabPane.getWidth() - reserved, sizes, 30);
            return reducedSizes[tabIndex];
        }
        else {
            return super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        }
    }

    /**
     * Returns the height of the tab.
     * @param tabPlacement The placement of the tab
     * @param tabIndex The tab index
     * @param fontHeight The height of the font
     * @return The calculated height of this tab
     */
    protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
        // Same scheme as calculateTabWidth for LEFT/RIGHT, using the pane height and a preferred
        // minimum of 20.
        int reserved = 35;

        if(tabPlacement == JTabbedPane.LEFT || tabPlacement == JTabbedPane.RIGHT) {
            int sizes[] = new int[tabPane.getTabCount()];
            for (int i = 0; i < tabPane.getTabCount(); i++) {
                sizes[i] = super.calculateTabHeight(tabPlacement, i, fontHeight);
            }
            int[] reducedSizes = getReducedSizes(tabPane.getHeight() - reserved, sizes, 20);
            return reducedSizes[tabIndex];
        }

        return super.calculateTabHeight(tabPlacement, tabIndex, fontHeight);
    }

    /**
     * Paints the tab separator
     * @param g The graphics object with which to paint
     * @param tabPlacement The tab placement
     * @param x The x position of the tab
     * @param y The y position of the tab
     * @param w The width of the tab
     * @param h The height of the tab
     */
    protected void paintTabSeparator(Graphics g, int tabPlacement, int x, int y, int w, int h) {
        // Thickness and gap are scaled for HiDPI.
        float lineThickness = UIScale.scale(1f);
        float yGap = tabSeparatorsFullHeight ? 0 : UIScale.scale(5f);

        g.setColor(tabSeparatorColor != null ? tabSeparatorColor : contentAreaColor);

        if (tabPlacement == LEFT || tabPlacement == RIGHT) {
            float lx = x + yGap;
            float ly = (y + h) - lineThickness;
            float lw = w - (yGap * 2);
            float lh = lineThickness;

            // LEFT/RIGHT separators are horizontal lines at the tab's bottom edge, kept clear of
            // the tab offset.
            if (tabPlacement == LEFT) {
                ((Graphics2D)g).fill(new Rectangle2D.Float(lx + tabOffsetFromTop, ly, lw, lh));
            } else {
                ((Graphics2D)g).fill(new Rectangle2D.Float(lx, ly, lw - tabOffsetFromTop, lh));
            }
        } else {
            // Only TOP moves the line's start by the offset; TOP and BOTTOM both shorten it by the
            // offset.
            float yIndent = y + yGap + ((tabPlacement == TOP)?tabOffsetFromTop:0);

            // In right-to-left orientation the separator goes on the tab's left edge.
            if (tabPane.getComponentOrientation().isLeftToRight()) {
                ((Graphics2D)g).fill(new Rectangle2D.Float((x+w)-lineThickness, yIndent, lineThickness, h - (yGap * 2) - tabOffsetFromTop));
            } else {
                ((Graphics2D)g).fill(new Rectangle2D.Float(x, yIndent, lineThickness, h - (yGap * 2) - tabOffsetFromTop));
            }
        }
    }

    /**
     * Paints the tab selection
     * @param g The graphics object with which to paint
     * @param tabPlacement The tab placement
     * @param x The x position of the tab
     * @param y The y position of the tab
     * @param w The width of the tab
     * @param h The height of the tab
     */
    protected void paintTabSelection(Graphics g, int tabPlacement, int x, int y, int w, int h) {
        if(selectedBackground != null) {
            int xInset = 0;
            int yInset = 0;
            int wInset = 0;
            int hInset = 0;

            switch (tabPlacement) {
                case JTabbedPane.TOP:
                    hInset = 1;
                    break;
                case JTabbedPane.LEFT:
                    wInset = 1;
                    break;
                case JTabbedPane.RIGHT:
                    xInset = -1;
                    break;
                case JTabbedPane.BOTTOM:
                    yInset = -1;
                    break;
            }

            Rectangle drawableBounds = getDrawableTabBounds(tabPlacement, x + xInset, y + yInset, w + wInset, h + hInset, xInset, yInset, wInset, hInset);
            // Only the selected tab gets the stroked outline.
            paintTabBackgroundDo(g, drawableBounds, selectedBackground, true);
        }
    }

    private void paintTabBackgroundDo(Graphics g, Rectangle drawableBounds, Color bgColor, boolean stroke) {

        g.setColor(bgColor);
        g.fillRoundRect(drawableBounds.x, drawableBounds.y, drawableBounds.width, drawableBounds.height, tabCornerArc, tabCornerArc);
        if(stroke) {
            Stroke oldStroke = null;
            if(g instanceof Graphics2D) {
                Graphics2D g2d = (Graphics2D)g;
                oldStroke = g2d.getStroke();
                // The border width applies only on a Graphics2D; the previous stroke is restored
                // afterwards.
                g2d.setStroke(new BasicStroke(tabBackgroundBorderWidth));
            }
            g.setColor(tabBackgroundBorderColor);
            g.drawRoundRect(drawableBounds.x,drawableBounds.y,drawableBounds.width, drawableBounds.height, tabCornerArc, tabCornerArc);
            if(oldStroke != null) {
                ((Graphics2D)g).setStroke(oldStroke);
            }
        }
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        super.paintContentBorder(g, tabPlacement, selectedIndex);
    }

    /**
     * These edge methods are empty, so no content border edge is drawn on any side.
     */
    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
    }

    protected void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
    }

    protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
    }

    protected void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
    }

    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        super.paintFocusIndicator(g, tabPlacement, rects, tabIndex, iconRect, textRect, isSelected);
    }

    /**
     * Sets the rollover tab index and repaints tab header area if needed.
     *
     * Overridden to repaint neighbouring tabs also so we always look correct
     *
     * @param tabIndex the rollover tab index or -1 if the mouse is not over
     *                 a tab or if the mouse entered a tab content area
     */
    @Override
    protected void setRolloverTab(int tabIndex) {
        int oldIndex = getRolloverTab();
        super.setRolloverTab(tabIndex);
        if(tabIndex == oldIndex) {
            return;
        }

        // Tab i-1's separator depends on whether tab i is hovered, so the tab before the old and
        // new rollover is repainted too.
        if(oldIndex - 1 >= 0) {
            repaintTab(oldIndex - 1);
        }
        if(tabIndex - 1 >= 0) {
            repaintTab(tabIndex - 1);
        }
        repaintTab(oldIndex);
        repaintTab(tabIndex);
    }

    private void repaintTab(int tabIndex) {
        // Ignores -1 (no rollover) and indexes beyond the tab count.
        if(tabIndex < 0 || tabIndex >= tabPane.getTabCount()) {
            return;
        }
        Rectangle tabBounds = getTabBounds(tabPane, tabIndex);
        if(tabBounds != null) {
            tabPane.repaint(tabBounds);
        }
    }

}
