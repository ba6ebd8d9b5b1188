package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This class is for simplifying the layout of panels with form like components. On whatever platform you will get
 * matching left and right edges for the left and right parts of the components respectively and no one component on one
 * line will shift left because of an undersized component on another line.  Use this class if you need to lay
 * components out neatly or for that matter at all.
 *
 */
public class OptionsPanel extends JPanel {
    /**
     * Shared by all add methods and changed between adds. GridBagLayout keeps its own copy for
     * each component, so each add must set every field it relies on; fields it leaves alone carry
     * over from the previous add.
     */
    private GridBagConstraints constraints = new GridBagConstraints();
    /**
     * With 2 pixels above and 2 below each entry, consecutive rows end up 4 pixels apart.
     */
    private static int NORMAL_VERTICAL_SPACING = 2;
    private int verticalSpacingAbove = NORMAL_VERTICAL_SPACING;
    private int verticalSpacingBelow = NORMAL_VERTICAL_SPACING;

    private final List<ComponentVisibilityCopier> componentVisibilityCopiers = new ArrayList<ComponentVisibilityCopier>();
    /**
     * Hiding or showing a child makes Swing invalidate this grid, so every registered copier runs
     * again here and each row's padding rows follow their watched component's current visibility.
     */
    private final JPanel panel = new JPanel() {
        @Override
        public void invalidate() {
            super.invalidate();
            for (ComponentVisibilityCopier copier : componentVisibilityCopiers) {
                copier.applyNow();
            }
        }
    };
    /**
     * Right filler weight when centred; the left filler gets 1.5 minus this.
     */
    private static final double DEFAULT_RIGHT_SPACING_WEIGHT = 0.6;
    private double rightSpacingWeight = DEFAULT_RIGHT_SPACING_WEIGHT;

    private static final double LABEL_WEIGHT = 0.0;

    private int labelAnchor = GridBagConstraints.NORTHEAST;
    private int componentAnchor = GridBagConstraints.WEST;
    
    // Nested bordered group that new components are currently added to, if any
    private OptionsPanel subPanel;
    private boolean horizontallyCompact;

    private double defaultWeightY = 0;
    private boolean leftAlignEverything = false;

    /**
     * Creates a new empty OptionsPanel.
     */
    public OptionsPanel() {
        this(true, true);
    }

    /**
     * Creates a new empty OptionsPanel that the user can scroll around in if it gets to big to fit.
     *
     * @param inScrollPane should this panel be put in a {@link JScrollPane}.
     * @param centerLayout should the layout be scrunched towards the left of the panel. If false, then the layout
     *                     expands to fill the width of the panel.
     */
    public OptionsPanel(boolean inScrollPane, boolean centerLayout) {
        setCenterLayout(centerLayout);
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        setOpaque(false);
        setLayout(new BorderLayout());
        if (inScrollPane) {
            JScrollPane pane = new GScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
                public Dimension getPreferredSize() {
                    Dimension rawSize = super.getPreferredSize();
                    // Asks for 25 pixels more than the content's preferred width. Horizontal
                    // scrolling is never offered, so this is the only slack left when the vertical
                    // scrollbar takes room.
                    return new Dimension(rawSize.width + 25, rawSize.height);
                }
            };
            // Each scroll step moves 15 pixels.
            pane.getVerticalScrollBar().setUnitIncrement(15);
            pane.setViewportBorder(null);
            add(pane, BorderLayout.CENTER);
        } else {
            add(panel, BorderLayout.CENTER);
        }
        constraints.weighty = 0.0;
    }

    /**
     * Has the users of this class forgotten how to make their dialogs look nice and consistent? Don't use this.
     * @param leftAlignEverything True if all left components should become left aligned
     */
    public void setLeftAlignEverything(boolean leftAlignEverything) {
        // When set, the left, spanning and right offsets all become 8 pixels, overriding the
        // compact setting.
        this.leftAlignEverything = leftAlignEverything;
    }

    /**
     * Sets the number of pixels of vertical space below each component.
     *
     * @param spacingBelow The bottom padding of each component added after the change.
     * @deprecated Use {@link #setVerticalSpacing(int, int)} instead
     */
    @Deprecated
    public void setVerticalSpacing(int spacingBelow) {
        verticalSpacingBelow = spacingBelow;
    }

    /**
     * Sets the number of pixels of vertical space around each component.
     *
     * @param spacingAbove The top padding of each component added after the change.
     * @param spacingBelow The bottom padding of each component added after the change.
     */
    public void setVerticalSpacing(int spacingAbove, int spacingBelow) {
        // Applies to rows added directly to this panel afterwards; open groups keep their own
        // spacing.
        verticalSpacingAbove = spacingAbove;
        verticalSpacingBelow = spacingBelow;
    }

    private void setCenterLayout(boolean centerLayout) {
        this.rightSpacingWeight = centerLayout ? DEFAULT_RIGHT_SPACING_WEIGHT : 0;
    }

    /**
     * Adds the supplied component in the right hand column with no label.
     *
     * @param component   the component to add.
     * @param fillRightHandSpace   whether the component expands to fill extra horizontal space.
     */
    public void addComponent(JComponent component, boolean fillRightHandSpace) {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addComponent(component, fillRightHandSpace);
            return;
        }
        // Zero-size placeholder in the label column so the component lines up with the right hand
        // column. Its visibility is taken from the component once, here.
        GPanel holder = new GPanel();
        holder.setVisible(component.isVisible());
        holder.setPreferredSize(new Dimension(0, 0));
        addTwoComponents(holder, component, true, fillRightHandSpace);
    }

    /**
     * Adds the supplied component with the label to the left hand side.
     *
     * @param label      the label to use.
     * @param component  the component to add.
     * @param componentFillsRightHandSpace  whether the component expands to fill extra horizontal space.
     * @return the label that was created.
     */
    public JLabel addComponentWithLabel(String label, JComponent component, boolean componentFillsRightHandSpace) {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            return currentSub.addComponentWithLabel(label, component, componentFillsRightHandSpace);
        }
        JLabel l = new JLabel(label);
        // The label takes the component's tooltip only when it is non-empty.
        if(component.getToolTipText() != null && !component.getToolTipText().isEmpty()) {
            l.setToolTipText(component.getToolTipText());
        }
        addComponentWithLabel(l, component, componentFillsRightHandSpace);
        return l;
    }

    /**
     * Adds the component with the label to the left hand side.
     *
     * @param label  the label to use.
     * @param component  the component.
     * @param componentFillsRightHandSpace  whether component expands to fill extra horizontal space.
     */
    public void addComponentWithLabel(JLabel label, JComponent component, boolean componentFillsRightHandSpace) {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addComponentWithLabel(label, component, componentFillsRightHandSpace);
            return;
        }
        // Links the label to the component, so a mnemonic on the label moves focus to the
        // component.
        label.setLabelFor(component);
        addTwoComponents(label, component, false, componentFillsRightHandSpace);
    }

    /**
     * Adds a component that fills all of the horizontal space available to it.
     *
     * @param component     the component to add.
     */
    public void addSpanningComponent(JComponent component) {
        getCurrentSubPanel().addSpanningComponent(component, true, GridBagConstraints.LINE_START);
    }

    /**
     * Adds a component spanning the full width of this panel.
     *
     * @param component     the component to add.
     * @param fillHorizontalSpace   whether component expands to fill extra horizontal space.
     * @param anchor     the anchor to use for the component (e.g. GridBagConstraints.CENTER or GridBagConstraints.LINE_START)
     * @see java.awt.GridBagConstraints
     */
    public void addSpanningComponent(JComponent component, boolean fillHorizontalSpace, int anchor) {
        // The weight passed on is this panel's setWeightY value, even when the component lands in
        // an open group.
        getCurrentSubPanel().addSpanningComponent(component, fillHorizontalSpace, anchor, defaultWeightY);
    }

    /**
     * Adds a component spanning the full width of this panel.
     *
     * @param component     the component to add.
     * @param fillHorizontalSpace   whether component expands to fill extra horizontal space.
     * @param anchor     the anchor to use for the component (e.g. GridBagConstraints.CENTER or GridBagConstraints.LINE_START)
     * @param weighty     the weighty value to use for the component
     * @see java.awt.GridBagConstraints
     */
    public void addSpanningComponent(JComponent component, boolean fillHorizontalSpace, int anchor, double weighty) {

        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addSpanningComponent(component, fillHorizontalSpace, anchor, weighty);
            return;
        }

        // A spanning entry is three rows: top padding, the component across all columns, and
        // bottom padding.
        JPanel top = addVerticalPaddingPanel(verticalSpacingAbove);

        int horizontalOffset = leftAlignEverything ? 8 : (this.horizontallyCompact ? 0 : 8);
        constraints.insets = new Insets(0, horizontalOffset, 0, horizontalOffset);
        if(fillHorizontalSpace) {
            constraints.fill = GridBagConstraints.BOTH;
        } else {
            constraints.fill = GridBagConstraints.VERTICAL;
        }
        constraints.weightx = 1.0;
        constraints.anchor = anchor;
        constraints.weighty = weighty;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(component, constraints);
        // Puts weighty, anchor and insets back to neutral so the next add does not inherit them;
        // fill, weightx and gridwidth are set anew by each add.
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets = new Insets(0, 0, 0, 0);

        JPanel bottom = addVerticalPaddingPanel(verticalSpacingBelow);
        addCopyVisibilityListener(component, top, bottom);
    }

    public void setWeightY(double weightY) {
             this.defaultWeightY = weightY;
    }

    /**
     * Adds a one pixel line to visually separate different logical sections of this panel.
     */
    public void addDivider() {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addDivider();
            return;
        }
        JPanel separator = new JPanel();
        separator.setBackground(UI.General.getBorderLightColor());
        separator.setPreferredSize(new Dimension(1, 1));
        separator.setMinimumSize(new Dimension(1, 1));
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // These constraints place the line inside its holder, with 4 pixels above and below it.
        constraints.insets = new Insets(4, 0, 4, 0);
        constraints.anchor = GridBagConstraints.SOUTH;
        JPanel holder = new JPanel(new GridBagLayout());
        holder.add(separator, constraints);
        addSpanningComponent(holder, true, GridBagConstraints.WEST, 0.0);
        constraints.anchor = GridBagConstraints.CENTER;
    }

    /**
     * Adds a one pixel line with a label at its left to visually separate different logical sections of the panel.
     *
     * @param label the text of the label to put beside the divider.
     *
     * @return the newly created label
     */
    public JLabel addDividerWithLabel(String label) {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            return currentSub.addDividerWithLabel(label);
        }
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setOpaque(false);
        JPanel separator = new JPanel();
        separator.setBackground(UI.General.getBorderDarkColor());
        separator.setPreferredSize(new Dimension(1, 1));
        separator.setMinimumSize(new Dimension(1, 1));

        JLabel dividerLabel = new JLabel(label);
        dividerLabel.setBorder(new EmptyBorder(0, 0, 0, 2));
        dividerLabel.setOpaque(false);
        dividerLabel.setForeground(UI.General.getTextColor());

        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.SOUTH;

        holder.add(dividerLabel, constraints);

        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Computed after the label is added, so the holder's height is the label's. For example, a
        // 16 pixel label gives a bottom inset of 7, which puts the south-anchored one pixel line
        // at about the label's vertical middle.
        constraints.insets = new Insets(0,0, holder.getPreferredSize().height/2 - 1, 0);
        holder.add(separator, constraints);

        addSpanningComponent(holder, true, GridBagConstraints.WEST, 0.0);
        return dividerLabel;
    }


    /**
     * Adds vertical space to separate different logical sections of this panel.
     */
    public void addGap() {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addGap();
            return;
        }
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        // The gap's height is the spacer's preferred height plus the vertical spacing above and
        // below.
        addSpanningComponent(spacer, true, GridBagConstraints.WEST, 0.0);
    }

    
    /**
     *
     * @param weightY Gap weight.
     */
    public void addWeightedGap(double weightY) {        
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addWeightedGap(weightY);
            return;
        }
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        // Passing false gives VERTICAL fill, so the empty panel stretches vertically and takes a
        // weightY share of any extra height.
        addSpanningComponent(gap, false, GridBagConstraints.CENTER, weightY);
    }

    @Override
    public void removeAll() {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.removeAll();
            return;
        }
        // Clears only the grid rows, not the scroll pane or this panel's own children; when a
        // group is open, that group's rows are cleared instead.
        panel.removeAll();
    }

    /**
     * Adds two components side by side, the left hand component placed using the label position and the right hand
     * component placed using the component position.
     *
     * @param leftComponent   the left hand edge component.
     * @param rightComponent  the right hand edge component.
     * @param fillLeftHandSpace   whether the left hand component expands to fill extra horizontal space.
     * @param fillRightHandSpace  whether the right hand component expands to fill extra horizontal space.
     */
    public void addTwoComponents(JComponent leftComponent, JComponent rightComponent, boolean fillLeftHandSpace, boolean fillRightHandSpace)
    {
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub != this) {
            currentSub.addTwoComponents(leftComponent, rightComponent, fillLeftHandSpace, fillRightHandSpace);
            return;
        }
        JPanel top = addVerticalPaddingPanel(verticalSpacingAbove);
        
        JPanel leftFiller = new GPanel();
        leftFiller.setVisible(rightComponent.isVisible());

        leftFiller.setPreferredSize(new Dimension(0, 0));
        constraints.fill = GridBagConstraints.BOTH;
        // left and right fillers together share a weight of 1.5
        constraints.weightx = this.horizontallyCompact ? 0.0 : 1.5 - rightSpacingWeight;
        constraints.gridwidth = 1;
        // weighty stays at defaultWeightY for every cell of this row; the padding rows use their
        // own constraints and are not affected.
        constraints.weighty = defaultWeightY;
        // With the centred default of 0.6, the left filler gets 0.9 and the right filler 0.6,
        // against 1.0 for the component and 0 for the label. Without centering, the right filler
        // gets 0 and the left 1.5. When compact, the left filler gets 0.
        panel.add(leftFiller, constraints);

        int horizontalOffset = leftAlignEverything ? 8 : (this.horizontallyCompact ? 0 : 13);

        constraints.insets = new Insets(getVerticalOffsetForLeftComponent(leftComponent), horizontalOffset, 0, 0);
        constraints.weightx = LABEL_WEIGHT;
        constraints.gridwidth = 1;
        constraints.anchor = labelAnchor;
        constraints.fill = fillLeftHandSpace ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(leftComponent, constraints);

        horizontalOffset = leftAlignEverything ? 8 : (this.horizontallyCompact ? 0 : 5);
        constraints.insets = new Insets(0, horizontalOffset, 0, this.horizontallyCompact ? 0 : 8 );
        constraints.weightx = 1.0;
        constraints.gridwidth = 1;
        constraints.anchor = componentAnchor;
        constraints.fill = fillRightHandSpace ? GridBagConstraints.BOTH : GridBagConstraints.VERTICAL;
        panel.add(rightComponent, constraints);

        GPanel rightFiller = new GPanel();
        rightFiller.setVisible(rightComponent.isVisible());
        rightFiller.setPreferredSize(new Dimension(0, 0));
        constraints.fill = GridBagConstraints.BOTH;
        // REMAINDER on the right filler ends the row, so the next add starts a new grid row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = rightSpacingWeight;
        panel.add(rightFiller, constraints);

        JPanel bottom = addVerticalPaddingPanel(verticalSpacingBelow);
        constraints.anchor = GridBagConstraints.CENTER;
        // Hiding the right component later also hides this row's top and bottom padding rows,
        // through the grid's invalidate hook.
        addCopyVisibilityListener(rightComponent, top, bottom);


    }

    /**
     * Gives a fixed-height row of its own. Its own constraints leave the shared ones untouched,
     * REMAINDER ends the row, and a minimum size equal to the preferred size keeps the row from
     * shrinking. The local panel shadows the field; this.panel is the grid.
     */
    private JPanel addVerticalPaddingPanel(int height) {
        JPanel panel = new GPanel();
        panel.setPreferredSize(new Dimension(0, height));
        panel.setMinimumSize(panel.getPreferredSize());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        this.panel.add(panel, constraints);
        return panel;
    }

    /**
     * Copies one component's visibility onto others. It is applied once on construction and again
     * each time the grid is invalidated, with no listener on the watched component itself.
     */
    private static class ComponentVisibilityCopier {
        private final JComponent watchedComponent;
        private final JComponent[] targetComponents;

        public ComponentVisibilityCopier(JComponent componentToWatchVisibilityOn, JComponent... componentsToCopyVisibilityTo) {
            watchedComponent = componentToWatchVisibilityOn;
            targetComponents = componentsToCopyVisibilityTo;
            applyNow();
        }

        public void applyNow() {
            for (JComponent component : targetComponents) {
                component.setVisible(watchedComponent.isVisible());
            }
        }
    }

    private void addCopyVisibilityListener(JComponent componentToWatchVisibilityOn, JComponent... componentsToCopyVisibilityTo) {
        // Throws unless the watched component is a direct child of the grid; every caller passes
        // the component it has just added there.
        if(componentToWatchVisibilityOn.getParent() != panel) {
            throw new IllegalArgumentException("Can only watch for changes to direct children of this panel");
        }
        componentVisibilityCopiers.add(new ComponentVisibilityCopier(componentToWatchVisibilityOn, componentsToCopyVisibilityTo));
    }

    /**
     * Only with the default NORTHEAST label anchor is a JLabel pushed down 3 pixels; any other
     * anchor, or a non-label on the left, gets no offset.
     */
    private int getVerticalOffsetForLeftComponent(JComponent leftComponent) {
        if(labelAnchor != GridBagConstraints.NORTHEAST) {
            return 0;
        }
        if(leftComponent instanceof JLabel) {
            return 3;
        }
        return 0;
    }

    /**
     * Sets the anchor of the left hand label.
     * @param anchor the anchor to use for the label in the left hand column(e.g. GridBagConstraints.NORTHWEST).
     * @see java.awt.GridBagConstraints
     */
    public void setLabelPosition(int anchor) {
        // Changes the anchor of the innermost open group only, for rows added after.
        getCurrentSubPanel().labelAnchor = anchor;
    }

    /**
     * Sets the position of the right hand component.
     * @param anchor the anchor to use for right hand column components (e.g. GridBagConstraints.EAST or GridBagConstraints.WEST).
     * @see java.awt.GridBagConstraints
     */
    public void setComponentPosition(int anchor) {
        getCurrentSubPanel().componentAnchor = anchor;
    }

    /**
     * Follows the chain of open bordered groups to the innermost one, or returns this panel when
     * none is open. Every add method forwards here, so new rows land in the innermost open group.
     */
    private OptionsPanel getCurrentSubPanel() {
        OptionsPanel panel = this;
        while(panel.subPanel != null) {
            panel = panel.subPanel;
        }
        return panel;
    }

    /**
     * Adds a sub-panel with a border around it
     * @param label a label for the border.  If label == null or "" no label will be drawn in the border.
     * @param headless If true, neither the label nor the top edge of the border is drawn.
     */
    public void beginBorderedGroup(String label, boolean headless) {
        OptionsPanel currentSub = getCurrentSubPanel();
        // The group has no scroll pane of its own and uses the centred weights.
        OptionsPanel sub = new OptionsPanel(false, true);
        sub.setBorder(new RoundedLineBorder(label, headless));
        // The group is added to the current innermost panel before it is recorded as that panel's
        // sub-panel. In the other order, getCurrentSubPanel would return the group itself and it
        // would be added into itself.
        currentSub.addSpanningComponent(sub);
        currentSub.subPanel = sub;
    }

    public void endBorderedGroup() {
        // Closes only the innermost open group and throws when no group is open.
        OptionsPanel currentSub = getCurrentSubPanel();
        if(currentSub == this) {
            throw new RuntimeException("You are not adding in a sub panel");
        }
        // Stops one level above the innermost group and detaches it, so outer groups stay open.
        OptionsPanel parent = this;
        while(parent.subPanel.subPanel != null) {
            parent = parent.subPanel;
        }
        parent.subPanel = null;
    }

    public void setHorizontallyCompact(boolean compact) {
        // Applies to rows added to this panel afterwards, not to an open group. The fillers lose
        // their weight and most horizontal insets become 0.
        this.horizontallyCompact = compact;
    }

    public static class RoundedLineBorder implements Border {

        private final JLabel label;
        private boolean headless = true;

        public static final Color borderColor = UI.General.getBorderDarkColor();
        public static final Color labelColor = UI.General.getTextColor();
        private Insets insets;
        public static final int CORNER_WIDTH = 5;
        private static final int LINE_GAP = 2;

        /**
         * Creates a new RoundedLineBorder with the specified text near the left of the upper line.
         * @param labelText - the text of the label, if null or empty no label will be used;
         * @param headless - if false, the upper line will be broken by the label; if true, no label or upper line is drawn.
         */
        public RoundedLineBorder(String labelText, boolean headless) {
            label = new GLabel(labelText);
            // An empty label gets a zero size. Otherwise its bounds are its preferred size widened
            // by CORNER_WIDTH, which paintBorder uses both to paint the label and to place the top
            // line after it.
            if (label.getText() == null || "".equals(label.getText())) {
                label.setSize(new Dimension(0,0));
            } else {
                label.setBounds(0, 0, label.getPreferredSize().width + CORNER_WIDTH, label.getPreferredSize().height);
        }
            label.setForeground(labelColor);
            this.headless = headless;
            insets = new Insets(labelText != null && !headless ? GDialog.scalePointsToPixels(15) + CORNER_WIDTH : 0, CORNER_WIDTH, CORNER_WIDTH, CORNER_WIDTH);
        }

        /**
         * This method allows you to draw the border for a component above another component
         *
         * @param componentToDrawOn       The component that will have the border drawn over it.  usually you pass in <code>this</code>
         * @param componentToDrawUnder    The component which you want this border to look connected to.  It is assumed to be a component
         *                  below <code>componentToDrawOn</code>
         * @param graphics         the graphics object for <code>componentToDrawOn</code>
         */
        public static void drawBorderForTopComponent(Component componentToDrawOn, Component componentToDrawUnder, Graphics graphics) {
            int width = componentToDrawOn.getWidth();
            int height = componentToDrawOn.getHeight();

            // A check box under the line gets no gap; anything else gets 2 pixels on each side.
            int lineGap = componentToDrawUnder instanceof JCheckBox ? 0 : LINE_GAP;

            // For example, a component at x 20 that is 60 wide gives top-line segments from 5 to
            // 18 and from 82 to width minus 7. With no component, the gap is the single pixel at
            // the middle.
            int start = componentToDrawUnder == null ? width/2 : componentToDrawUnder.getLocation().x - lineGap;
            int end = componentToDrawUnder == null ? ( width/2) + 1 : (componentToDrawUnder.getLocation().x + componentToDrawUnder.getWidth() + lineGap);

            graphics.setColor(borderColor);
            graphics.drawLine(CORNER_WIDTH, height/2, start, height/2);
            graphics.drawLine(end, height/2, width - CORNER_WIDTH - LINE_GAP, height/2);

            // The sides start CORNER_WIDTH below the top line, where the 9 pixel corner arcs end.
            graphics.drawLine(0, height/2 + CORNER_WIDTH, 0, height);
            graphics.drawLine(width -1, height/2 + CORNER_WIDTH, width - 1, height); //since width and height are the width and height of the panel, when we draw using these dimensions we are really drawing outside the panel. -1 fixes this bug

            // The antialiasing hint is saved and put back so the caller's graphics is not left
            // changed.
            java.lang.Object original = ((Graphics2D)graphics).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawArc(0, height/2, 2*CORNER_WIDTH - 1, 2*CORNER_WIDTH - 1, 90, 90);
            graphics.drawArc(width-2*CORNER_WIDTH, height/2, 2*CORNER_WIDTH - 1, 2*CORNER_WIDTH - 1, 0, 90);
            ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, original);
        }

        public RoundedLineBorder setInsets(Insets insets) {
            // Copies the given insets, so later changes to the caller's object do not reach this
            // border; returns this for chaining.
            this.insets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
            return this;
        }

        public String getLabel() {
            return label.getText();
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // The top line runs at half the label's height, for example 8 for a 16 pixel label;
            // headless borders start at 0.
            int end = headless ? 0 : label == null ? CORNER_WIDTH : label.getPreferredSize().height / 2;
            if (!headless) {
                // The label is painted at x plus 13, then the origin is translated back so the
                // lines below use the original origin.
                g.translate(x + 8 + CORNER_WIDTH, y);
                label.paint(g);
                g.translate(-x - 8 - CORNER_WIDTH, -y);
            }
            g.setColor(borderColor);
            java.lang.Object original = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (!headless) {
                // With x at 0, the label text spans 13 to 13 plus its preferred width. This
                // segment starts 2 pixels after it, because the label's width already includes
                // CORNER_WIDTH. The short segment below ends at 9, 4 pixels before the label.
                g.drawLine(2 * CORNER_WIDTH + (int)label.getSize().getWidth(), end, x + width - CORNER_WIDTH - LINE_GAP, end);
                g.drawLine(x + CORNER_WIDTH, y + end, x + CORNER_WIDTH + CORNER_WIDTH - 1, y + end);
            }
            // Straight edges stop 7 pixels from the edges, CORNER_WIDTH plus LINE_GAP, so the
            // corner arcs close them.
            g.drawLine(x, y + (headless ? 0 : end + CORNER_WIDTH), x, y + height - CORNER_WIDTH - LINE_GAP);
            g.drawLine(x + CORNER_WIDTH, y + height - 1, x + width - CORNER_WIDTH - LINE_GAP, y + height - 1);
            g.drawLine(x + width - 1, y + height - CORNER_WIDTH - LINE_GAP, x + width - 1, y + (headless ? 0 : end + CORNER_WIDTH));

            if (!headless) {
                g.drawArc(x, y + end, 2 * CORNER_WIDTH - 1, 2 * CORNER_WIDTH - 1, 90, 90);
                g.drawArc(x + width - 2 * CORNER_WIDTH, y + end, 2 * CORNER_WIDTH - 1, 2 * CORNER_WIDTH - 1, 0, 90);
            }
            g.drawArc(x, y + height - 2 * CORNER_WIDTH, 2 * CORNER_WIDTH - 1, 2 * CORNER_WIDTH - 1, 180, 90);
            g.drawArc(x + width - 2 * CORNER_WIDTH, y + height - 2 * CORNER_WIDTH, 2 * CORNER_WIDTH - 1, 2 * CORNER_WIDTH - 1, 270, 90);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, original == null ? RenderingHints.VALUE_ANTIALIAS_DEFAULT : original);

        }

        public Insets getBorderInsets(Component c) {
            return insets;
        }

        /**
         * Only lines and the label are drawn inside the insets, so whatever lies behind them shows
         * through.
         */
        public boolean isBorderOpaque() {
            return false;
        }
    }

}
