/*
 * Shows a list of tags as rounded chips in a left-aligned wrapping panel inside a vertically
 * scrolling pane, keeping the tags list in the same order as the chip components. Adding,
 * removing, clearing and finishing a drag each fire changeListeners, which is how an owning option
 * learns of edits made in the panel. A chip dragged with the mouse moves in both the component
 * order and the tags list as it passes over other chips. While it is dragged, its slot shows a
 * dashed outline and a copy of the chip is painted floating under the cursor.
 */
package com.nordedex.options;

import com.nordedex.components.WrapLayout;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListenerManager;

/**
 * An options component that allows the user to add/remove/change the values of a list of object that implement the Tag interface.
 *
 * @param <T> The class of Tag
 */
class TagPanel<T extends Tag> extends JPanel {
    private final List<T> tags = new ArrayList<T>();
    private final JPanel mainPanel;
    private final JLabel emptyLabel;
    private final JLabel beforeLabel;
    private final JLabel afterLabel;
    private final boolean removingEnabled;

    /**
     * The hotspot at 8,8 puts the click point in the middle of the 16-pixel hand icons.
     */
    private static final Cursor openHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("openHand16.png").getOriginalIcon(), "open hand", 8, 8);
    private static final Cursor closedHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("closedHand16.png").getOriginalIcon(), "closed hand", 8, 8);

    public final SimpleListenerManager changeListeners = new SimpleListenerManager();

    public TagPanel(List<T> tags, String emptyText, boolean removingEnabled) {
        this.removingEnabled = removingEnabled;
        beforeLabel = new JLabel("");
        afterLabel = new JLabel("");
        emptyLabel = new JLabel(emptyText);
        // The overridden paint draws the dragged chip after the children so that it sits on top of
        // them; the offset of dragPoint minus internalPoint keeps the spot that was grabbed under
        // the cursor.
        mainPanel = new GPanel(new WrapLayout(FlowLayout.LEFT, 4, 8)){
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (dragging != null) {
                    g.translate(dragPoint.x - internalPoint.x, dragPoint.y - internalPoint.y);
                    dragging.paint(g, true);
                }
            }
        };
        mainPanel.add(emptyLabel);
        mainPanel.setBackground(Color.white);
        mainPanel.setOpaque(true);
        JScrollPane scrollPane = new JScrollPane(mainPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(500, 100));
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        // Each addTag here also fires changeListeners, but no listener can have been registered
        // yet inside the constructor.
        for (Tag tag : tags) {
            addTag((T) tag);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Greys the tag area when disabled; the mouse handlers on each chip also ignore input
        // while the panel is disabled.
        mainPanel.setBackground(enabled ? Color.white : SystemColor.control);
    }

    /**
     * @param textBeforeTags The text to display before the Tags and also on the same line
     */
    public void setTextBeforeTags(String textBeforeTags) {
        beforeLabel.setText(textBeforeTags);
    }

    /**
     * @param textAfterTags The text to display after the Tags and also on the same line
     */
    public void setTextAfterTags(String textAfterTags) {
        afterLabel.setText(textAfterTags);
    }

    /**
     * Adds the tag to the component's underlying Tag list and updates the display
     *
     * @param tag the tag to add
     */
    public void addTag(T tag) {
        // Child order is either just [emptyLabel] or [beforeLabel, chips..., afterLabel]; the
        // first tag switches to the second form.
        if(tags.isEmpty()) {
            mainPanel.remove(emptyLabel);
            mainPanel.add(beforeLabel);
            mainPanel.add(afterLabel);
        }
        TagComponent component = new TagComponent(tag);
        tags.add(tag);
        // Inserting at count - 1 places the chip just before afterLabel, so chip i sits at child
        // index i + 1.
        mainPanel.add(component, mainPanel.getComponentCount() - 1);
        mainPanel.revalidate();
        mainPanel.repaint();
        changeListeners.fire();
    }

    /**
     * @return a list of the tags backing this TagPanel.  This list is a copy of the backing list so changing it with have not impact on this component
     */
    public List<T> getTags() {
        return new ArrayList<T>(tags);
    }

    private void removeTag(TagComponent component, boolean fireChange) {
        tags.remove(component.tag);
        mainPanel.remove(component);
        if(tags.isEmpty()) {
            // At this point the children are [beforeLabel, afterLabel], so index 1 puts emptyLabel
            // between them before both are removed, leaving only emptyLabel.
            mainPanel.add(emptyLabel, 1);
            mainPanel.remove(afterLabel);
            mainPanel.remove(beforeLabel);
        }
        mainPanel.validate();
        mainPanel.repaint();
        if(fireChange) {
            changeListeners.fire();
        }
    }

    /**
     * Clears all of the tags from this TagPanel's backing list and display
     */
    public void clearTags() {
        // Iterates a snapshot array, so removing chips does not disturb the loop; every non-label
        // child is a TagComponent.
        for(Component component : mainPanel.getComponents()) {
            if(!(component instanceof JLabel)) {
                // Listeners are not fired per tag, only once after the loop, and they fire even
                // when there was nothing to clear.
                removeTag((TagComponent) component, false);
            }
        }
        changeListeners.fire();
    }


    /**
     * Drag state: the chip being moved, the cursor position in mainPanel coordinates, and where
     * inside the chip it was first grabbed.
     */
    private TagComponent dragging = null;
    private Point dragPoint = null;
    private Point internalPoint = null;

    private void tagDragged(TagComponent component, Point point) {
        if(dragging == null) {
            // Only the first drag event records the grab offset; later events reuse it.
            internalPoint = new Point(point);
        }
        dragging = component;
        // The point arrives relative to the chip's label and is offset by the chip's position to
        // give mainPanel coordinates.
        point.translate(component.getX(), component.getY());
        dragPoint = point;

        Component[] components = mainPanel.getComponents();
        for (Component c : components) {
            Rectangle bounds = c.getBounds();
            // A target wider than the dragged chip is hit-tested only on a centred strip of the
            // dragged chip's width, e.g. a 100-wide target and a 60-wide drag give a strip 60 wide
            // starting 20 pixels in.
            if(bounds.width > component.getWidth()) {
                bounds.width = component.getWidth();
                bounds.x += (c.getWidth() - component.getWidth()) / 2;
            }
            if (c != component && !(c instanceof JLabel) && bounds.contains(point)) { //don't bother dragging the label, or the component we're dragging
                TagComponent repTag = (TagComponent) c;
                // Trace with tags [A,B,C]: dragging C over A gives index 0, C is removed and
                // reinserted at child 1 and at tags position 0, giving [C,A,B] in both. Dragging A
                // over C gives index 2, giving [B,C,A].
                int index = tags.indexOf(repTag.tag);
                mainPanel.remove(component);
                tags.remove(component.tag);
                mainPanel.add(component, index +1);
                tags.add(index, component.tag);
                mainPanel.revalidate();
                break;
            }
        }
        mainPanel.repaint();
    }

    /**
     * Called on every mouse release over an enabled chip, so listeners fire after a plain click as
     * well as after a real drag.
     */
    public void dragFinished() {
        dragging = null;
        repaint();
        changeListeners.fire();
    }

    private class TagComponent extends GPanel {
        private final T tag;
        private final JLabel label;

        protected TagComponent(final T tag) {
            this.tag = tag;
            setLayout(new BorderLayout());
            label = new JLabel(tag.getDisplayText());
            label.setBorder(new EmptyBorder(2, 4, 2, removingEnabled ? 0 : 4));
            // Labels wider than 120 pixels are capped to that width, which keeps long tag texts
            // from making huge chips.
            if(label.getPreferredSize().width > 120) {
                label.setPreferredSize(new Dimension(120, label.getPreferredSize().height));
            }
            add(label, BorderLayout.CENTER);
            if (removingEnabled) {
                GButton deleteButton = new GButton(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        TagPanel.this.removeTag(TagComponent.this, true);
                    }
                });
                deleteButton.setPreferredSize(new Dimension(24, 16));
                deleteButton.setContentAreaFilled(false);
                deleteButton.setBorderPainted(false);
                deleteButton.setIcon(IconUtilities.getIconsFromJar(TagPanel.class, "deleteTag11.png").getOriginalIcon());
                deleteButton.setRolloverIcon(IconUtilities.getIconsFromJar(TagPanel.class, "deleteTag11_roll.png").getOriginalIcon());
                deleteButton.setPressedIcon(IconUtilities.getIconsFromJar(TagPanel.class, "deleteTag11_roll.png").getOriginalIcon());
                add(deleteButton, BorderLayout.EAST);
            }

            MouseAdapter mouseAdapter = new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent mouseEvent) {
                    if(!TagPanel.this.isEnabled()) {
                        return;
                    }
                    TagComponent.this.getRootPane().setCursor(closedHandCursor);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if(!TagPanel.this.isEnabled()) {
                        return;
                    }
                    // Each drag event may reorder the chips and always repaints, so the chip
                    // follows the mouse continuously.
                    tagDragged(TagComponent.this, e.getPoint());
                }

                @Override
                public void mouseEntered(MouseEvent mouseEvent) {
                    if(!TagPanel.this.isEnabled()) {
                        return;
                    }
                    if(dragging == null) {
                        TagComponent.this.getRootPane().setCursor(openHandCursor);
                    }
                }

                @Override
                public void mouseExited(MouseEvent mouseEvent) {
                    if(!TagPanel.this.isEnabled()) {
                        return;
                    }
                    if(dragging == null) {
                        TagComponent.this.getRootPane().setCursor(Cursor.getDefaultCursor());
                    }
                }

                @Override
                public void mouseReleased(MouseEvent mouseEvent) {
                    if(!TagPanel.this.isEnabled()) {
                        return;
                    }
                    TagComponent.this.getRootPane().setCursor(Cursor.getDefaultCursor());
                    dragFinished();
                }
            };

            label.addMouseMotionListener(mouseAdapter);
            label.addMouseListener(mouseAdapter);
            label.setToolTipText(tag.getToolTipText());
        }

        @Override
        public void paint(Graphics g) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The chip being dragged paints only a dashed outline in its slot; the visible copy is
            // drawn by mainPanel.paint.
            if(dragging == this) {
                paintPlaceholder(g);
            }
            else {
                paint(g, false);
            }
        }

        private void paintPlaceholder(Graphics g) {
            g.setColor(new Color(0, 0, 0, 70));
            float[] dash_pattern = {4};
            BasicStroke fullline = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash_pattern, 0);
            ((Graphics2D)g).setStroke(fullline);
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
        }

        /**
         * When forDrag is true only the label is drawn over the background, so the floating copy
         * shows no delete button.
         */
        private void paint(Graphics g, boolean forDrag) {
            g.setColor(tag.getColor());
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 7, 7);
            g.setColor(new Color(0, 0, 0, 50));
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
            if(forDrag) {
                label.paint(g);
            }
            else {
                super.paint(g);
            }
        }
    }
}
