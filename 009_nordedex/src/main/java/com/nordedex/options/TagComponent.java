/*
 * Renders one tag as a rounded, coloured box with a centred label, an optional vertical stack of
 * delete and dropdown buttons, and optional side components that subclasses supply. The
 * constructor builds everything once through buildLayout. User actions are passed on to the shared
 * TagContext, which also answers questions about enabled state, selection, removal and dragging. A
 * listener registered on the tag keeps the label text and tooltip current, and removeNotify
 * unregisters it. Painting draws the box and its outline directly, then draws either the children
 * or, for the drag image, only the label.
 */
package com.nordedex.options;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.DragCursor;
import com.nordedex.utilities.ForegroundColors;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class TagComponent<T extends Tag> extends AbstractTagComponent<T> {
    /**
     * Preferred size shared by the delete and dropdown buttons.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(24, 16);
    /**
     * Cap on the label's preferred width, used only when the tag supplies no preferred size of its
     * own.
     */
    private static final int DEFAULT_MAX_LABEL_WIDTH = 120;
    private static final int LABEL_INSET = 4;
    private static final int LABEL_INSET_VERTICAL = 2;
    /**
     * Arc width and height used for both the fill and the outline, so the two shapes line up.
     */
    private static final int CORNER_RADIUS = 7;

    /**
     * Stays null unless createAdditionalLeftComponent returns a component;
     * hasAdditionalSideComponents checks this field and the right-hand one.
     */
    private JComponent additionalLeftComponent;
    protected JComponent additionalRightComponent;
    protected JLabel label;

    private Box centerPanel;
    /**
     * Remembered so that updateAppearanceForEnabledState can restore the contrasting colour after
     * greying the label out.
     */
    private Color enabledLabelForeground;
    private Box buttonPanel;
    /**
     * Read by the dropdown action when it is clicked, so resetDropdownItems changes the popup's
     * contents without rebuilding the button.
     */
    private JMenuItem[] dropdownItems;
    /**
     * Kept so that removeNotify can unregister the same listener instance from the tag.
     */
    private SimpleListener tagListener;

    public TagComponent(T tag, TagContext context) {
        super(tag, context);
        buildLayout();
    }

    /**
     * Subclass hook, called from this class's constructor through addSideComponents, so in a
     * subclass it runs before that subclass's field initializers.
     */
    protected JComponent createAdditionalLeftComponent() {
        return null;
    }

    protected JComponent createAdditionalRightComponent() {
        return null;
    }

    @Override
    public final boolean hasAdditionalSideComponents() {
        return additionalLeftComponent != null || additionalRightComponent != null;
    }

    private void buildLayout() {
        // A foreground chosen to contrast with the tag's colour; the label uses it, and it also
        // decides which close icons are used.
        Color distinctForeground = ForegroundColors.forBackground(tag.getColor());

        setLayout(new BorderLayout());

        centerPanel = Box.createHorizontalBox();
        add(centerPanel, BorderLayout.CENTER);
        add(Box.createVerticalGlue(), BorderLayout.NORTH);
        addSideComponents();

        label = createMainLabel(distinctForeground);
        enabledLabelForeground = distinctForeground;
        // Registered on the whole component as well as on the label, so a drag that starts
        // anywhere in the tag reaches the context.
        addMouseMotionListener(context.getDragListener());

        //the menu items decide whether a dropdown button is shown
        dropdownItems = tag.getMenuItems();
        final GButton dropdownButton = buildDropdownButton(dropdownItems);

        buttonPanel = buildButtonPanel(distinctForeground, dropdownButton);
        // Matches the condition buildButtonPanel uses to add any content, so the panel is only
        // added when it is not empty.
        boolean hasButtons = tag.isDraggable() || dropdownButton != null;
        // A blank as wide as the button panel balances the panel on the right. For example, a
        // panel 24px wide gets a 24px blank on the left, so the label sits centred across the
        // whole box.
        if (hasButtons && shouldCenterLabelAgainstButtonPanel()) {
            centerPanel.add(Box.createRigidArea(
                    new Dimension(((Dimension) buttonPanel.getPreferredSize()).width, 0)));
        }
        // Glue on both sides of the label splits the spare width evenly between them.
        centerPanel.add(Box.createHorizontalGlue());
        centerPanel.add(label);
        centerPanel.add(Box.createHorizontalGlue());
        if (hasButtons) {
            centerPanel.add(buttonPanel);
        }

        installInteractionListeners(label, dropdownButton);
        installTagChangeListener(label);
    }

    private void addSideComponents() {
        additionalLeftComponent = createAdditionalLeftComponent();
        if (additionalLeftComponent != null) {
            add(additionalLeftComponent, BorderLayout.WEST);
        }

        additionalRightComponent = createAdditionalRightComponent();
        if (additionalRightComponent != null) {
            add(additionalRightComponent, BorderLayout.EAST);
        }
    }

    private JLabel createMainLabel(Color distinctForeground) {
        // The preferred size can only shrink the label's natural size. For example, text 200x16
        // with no tag size gives 120x16, and a tag size of 80x30 gives 80x16.
        JLabel label = new JLabel(tag.getDisplayText()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                Dimension preferredSize = tag.getPreferredSize();
                if (preferredSize == null){
                    preferredSize = new Dimension(Math.min(DEFAULT_MAX_LABEL_WIDTH, d.width), d.height);
                }
                return new Dimension(Math.min(preferredSize.width, d.width), Math.min(preferredSize.height, d.height));
            }
        };
        int labelLeftInset = getLabelHorizontalInset();
        // With the default inset of 4, a tag that is neither draggable nor editable gets 4px on
        // both sides; otherwise it gets 4px on the left and 0 on the right.
        int labelRightInset = !tag.isDraggable() && !tag.isEditable() ? labelLeftInset : 0; // Adjust inset to account for cross button which has inset borders
        int verticalInset = getLabelVerticalInset();
        label.setBorder(new EmptyBorder(verticalInset, labelLeftInset , verticalInset, labelRightInset));
        label.setForeground(distinctForeground);
        return label;
    }

    /**
     * Subclasses override this to change the label's left padding; the right padding follows it
     * when there is no button.
     */
    protected int getLabelHorizontalInset() {
        return LABEL_INSET;
    }

    protected int getLabelVerticalInset() {
        return LABEL_INSET_VERTICAL;
    }

    /**
     * When there is a button panel, this decides whether to add a blank of the button panel's width
     * before the label so that the label is centered in the whole tag.
     *
     * @return false by default
     */
    protected boolean shouldCenterLabelAgainstButtonPanel() {
        return false;
    }

    /**
     * Stacks the buttons vertically: the delete button on top, the dropdown button at the bottom.
     */
    private Box buildButtonPanel(Color distinctForeground, final GButton dropdownButton) {
        Box buttonPanel = Box.createVerticalBox();

        if (tag.isDraggable()) {
            // Only draggable tags get a delete button; it is added before the glue so it stays at
            // the top.
            buttonPanel.add(createDeleteButton(distinctForeground));
        }
        if(tag.isDraggable() || dropdownButton != null) {
            // Glue pushes the dropdown button to the bottom of the panel when both buttons are
            // present.
            buttonPanel.add(Box.createVerticalGlue());
        }
        if (dropdownButton != null) {
            buttonPanel.add(dropdownButton);
        }
        return buttonPanel;
    }

    private GButton createDeleteButton(Color distinctForeground) {
        GButton closeButton = new GButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clicks are ignored while the panel is disabled, and the same guard protects the
                // dropdown action.
                if (!context.isPanelEnabled()) return;
                context.removeTag(TagComponent.this);
            }
        });
        closeButton.setPreferredSize(BUTTON_SIZE);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        // Index 0 is the normal icon; index 1 serves as both the rollover and the pressed icon.
        Icons[] icons = closeIconsFor(distinctForeground);
        closeButton.setIcon(icons[0].getIcon16());
        closeButton.setRolloverIcon(icons[1].getIcon16());
        closeButton.setPressedIcon(icons[1].getIcon16());
        return closeButton;
    }

    private static Icons[] closeIconsFor(Color distinctForeground) {
        // On a dark theme with a black foreground, the orange close icons are used instead of the
        // standard ones.
        if (GuiUtilities.isDarkThemedUI() && distinctForeground.equals(Color.BLACK)) {
            return new Icons[]{
                    IconUtilities.getIconsFromPrefix("closeOrangeDark"),
                    IconUtilities.getIconsFromPrefix("closeOrangeDark_roll")
            };
        } else {
            return new Icons[]{StandardIcons.smallClose.getIcons(), StandardIcons.smallCloseRollover.getIcons()};
        }
    }

    private GButton buildDropdownButton(final JMenuItem[] items) {
        final GButton dropdownButton;
        if (items == null || items.length == 0) {
            dropdownButton = null;
        } else {
            dropdownButton = new GButton();
            dropdownButton.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!context.isPanelEnabled()) return;
                    JPopupMenu popupMenu = new JPopupMenu();
                    // Iterates the dropdownItems field rather than the items parameter, so items
                    // set by resetDropdownItems take effect. Null entries become separators.
                    for (JMenuItem menuItem : dropdownItems) {
                        if (menuItem == null) {
                            popupMenu.addSeparator();
                        } else {
                            popupMenu.add(menuItem);
                        }
                    }
                    // Opens the popup below the button, aligned with its left edge.
                    popupMenu.show(dropdownButton, 0, dropdownButton.getHeight());
                }
            });
            dropdownButton.setPreferredSize(BUTTON_SIZE);
            dropdownButton.setContentAreaFilled(false);
            dropdownButton.setBorderPainted(false);
            dropdownButton.setIcon(StandardIcons.downPointer.getIcons().getIcon16());
        }
        return dropdownButton;
    }

    private void installInteractionListeners(JLabel mainLabel, GButton dropdownButton) {
        // The tag's own mouse listener is attached to the label only, not to the buttons.
        if(tag.getMouseListener() != null) {
            mainLabel.addMouseListener(tag.getMouseListener());
        }

        // Selects the tag when the mouse is released. It is also added to the dropdown button so
        // that opening the menu selects the tag.
        MouseAdapter mouseListener = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                context.setSelectedTag(tag);
            }
        };

        //Drag listener
        MouseAdapter dragAdaptor = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // This calls the private isDraggable (panel enabled and tag visible), not
                // tag.isDraggable. The cursor is set on the root pane, so it stays in place while
                // the pointer moves off the label mid-drag.
                if(isDraggable()) {
                    getRootPane().setCursor(DragCursor.GRAB.getCursor(getGraphics()));
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if(isDraggable()) {
                    context.tagDragged(TagComponent.this, e.getPoint());
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // While any drag is in progress, entering or leaving a tag leaves the cursor
                // alone, so the grab cursor is not replaced by hover or default.
                if (!context.isDragInProgress()) {
                    if(isDraggable()) {
                        getRootPane().setCursor(DragCursor.HOVER.getCursor(getGraphics()));
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!context.isDragInProgress()) {
                    if(isDraggable()) {
                        getRootPane().setCursor(Cursor.getDefaultCursor());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The drag is ended before the tag is selected. On the label, the separate
                // mouseListener also selects it again.
                if(isDraggable()) {
                    context.dragFinished();
                }
                context.setSelectedTag(tag);
            }
        };
        mainLabel.addMouseMotionListener(dragAdaptor);
        mainLabel.addMouseListener(dragAdaptor);
        mainLabel.addMouseListener(mouseListener);
        // The label consumes its own mouse events, so the context's drag listener must be added
        // here too, besides the one on the component.
        mainLabel.addMouseMotionListener(context.getDragListener());
        mainLabel.setToolTipText(tag.getDescription());

        if (dropdownButton != null) {
            dropdownButton.addMouseListener(mouseListener);
        }
    }

    private void installTagChangeListener(JLabel mainLabel) {
        // Runs whenever the tag reports a change. It refreshes the text and tooltip, then repaints
        // so the box reflects the tag's current state.
        tagListener = () -> {
            mainLabel.setText(tag.getDisplayText());
            mainLabel.setToolTipText(tag.getDescription());
            repaint();
        };
        tag.getListenerManager().add(tagListener);
    }

    @Override
    public void removeNotify() {
        // Unregistering keeps the tag's listener manager from holding this component after it
        // leaves the hierarchy.
        if(tagListener != null) {
            tag.getListenerManager().remove(tagListener);
        }
        super.removeNotify();
    }

    @Override
    public void resetDropdownItems() {
        // Only the popup's contents are refreshed. Whether a dropdown button exists was decided at
        // construction from the items available then.
        dropdownItems = tag.getMenuItems();
    }

    /**
     * Indicates that the state of this tag has changed to be the given enabled state.
     * It is up to the implementor to change the display of this tag to reflect that it is now
     * disabled (or no longer disabled).
     * @param enabled the new enabled state of this tag.
     */
    @Override
    protected void updateAppearanceForEnabledState(boolean enabled) {
        // A disabled tag shows its text in the theme's secondary text colour, and every button in
        // the panel is disabled along with it.
        if(label != null) {
            label.setForeground(enabled ? enabledLabelForeground : UI.General.getTextSecondaryColor());
        }
        if(buttonPanel != null) {
            for(Component c : buttonPanel.getComponents()) {
                c.setEnabled(enabled);
            }
        }
    }

    private boolean isDraggable() {
        // Drag gestures and drag cursors only apply while the panel is enabled and the tag is
        // visible.
        return context.isPanelEnabled() && tag.isVisible();
    }
    
    // Render this component, and all its children, on the provided graphics context
    @Override
    public void paint(Graphics g) {
    	
        // Turn on antialiasing
    	((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // While this tag is being dragged, only a placeholder is painted in its place.
        if (context.isDraggedComponent(this)) {
            paintPlaceholder(g);
        } else {
            paint(g, false);
        }
    }

    @Override
    protected void paintDragged(Graphics g) {
        // The drag image is the box and outline with only the label, without buttons or side
        // components.
        paint(g, true);
    }

    private void paint(Graphics g, boolean dragged) {
        // The fill covers only the centre panel's bounds, so side components sit outside the
        // coloured box.
        g.setColor(tag.getColor());
        g.fillRoundRect(centerPanel.getX(), centerPanel.getY(),
               centerPanel.getWidth(), centerPanel.getHeight(),
               CORNER_RADIUS, CORNER_RADIUS);


        // The selected tag gets a 2px themed black outline; other tags get a faint outline at
        // alpha 50.
        if (tag == context.getSelectedTag()) {
            g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
            ((Graphics2D)g).setStroke(new BasicStroke(2));
        } else {
            g.setColor(new UI.ThemeInvertedColor(0, 0, 0, 50));
        }

        // One is subtracted from the width and height so the outline's right and bottom edges fall
        // inside the painted area.
        g.drawRoundRect(centerPanel.getX(), centerPanel.getY(),
                centerPanel.getWidth()-1, centerPanel.getHeight()-1,
                CORNER_RADIUS, CORNER_RADIUS);

        if (dragged) {
            // label.paint draws in the label's own coordinates, so the origin is moved to the
            // label's position inside centerPanel and then moved back for the caller.
            g.translate(centerPanel.getX() + label.getX(), centerPanel.getY() + label.getY());
            label.paint(g);
            g.translate(-(centerPanel.getX() + label.getX()), -(centerPanel.getY() + label.getY()));
        } else {
            // Paints the children over the already filled box.
            super.paint(g);
        }


    }
}
