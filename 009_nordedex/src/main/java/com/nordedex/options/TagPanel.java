package com.nordedex.options;

import com.nordedex.components.WrapLayout;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Panel for multiple tag components
 * provides a flow layout for a variable number of tags
 * and a means of adding new tags on the fly
 * @param <T> The {@link Tag} to use in this panel.
 */
@SuppressWarnings("WeakerAccess")
public class TagPanel<T extends Tag> extends JPanel {
    private final List<T> tags = new ArrayList<>();
    private final JPanel mainPanel;
    private final JLabel emptyLabel;
    private final JLabel beforeLabel;
    private final JLabel afterLabel;
    /**
     * Fired on adding unless settingValue is set, on removing from a tag, on clearing, at the end
     * of a drag and on a selection change.
     */
    public final SimpleListenerManager changeListeners = new SimpleListenerManager();
    private final JScrollPane scrollPane;

    /*
     * Many components use the dragging listener for situations where mouseReleased doesn't get called.
     * A mouse move with no button pressed while a drag is still in progress finishes the drag,
     * giving the same effect as mouseReleased.
     */
    private final MouseMotionAdapter fixForJava8BugThatMeansMouseReleasedSometimesDoesntFire = new MouseMotionAdapter() {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Finishes a drag that saw no mouseReleased, once the mouse moves with no button held.
            if (e.getButton() == MouseEvent.NOBUTTON && dragging != null) {
                dragFinished();
            }
        }
    };

    @SuppressWarnings("unchecked")
    private AbstractTagComponent<T> asOwn(AbstractTagComponent<?> component) {
        // Unchecked cast. Components handled here are created with this panel's context for tags
        // of type T.
        return (AbstractTagComponent<T>)component;
    }

    private final TagContext componentContext = new TagContext() {

        @Override
        public boolean isPanelEnabled() {
            return TagPanel.this.isEnabled();
        }

        @Override
        public void removeTag(AbstractTagComponent<?> component) {
            TagPanel.this.removeTag(asOwn(component), true);
        }

        @Override
        public void tagDragged(AbstractTagComponent<?> component, Point point) {
            TagPanel.this.tagDragged(asOwn(component), point);
        }

        @Override
        public void dragFinished() {
            TagPanel.this.dragFinished();
        }

        @Override
        public boolean isDraggedComponent(AbstractTagComponent<?> component) {
            // Compares by identity with the component currently being dragged.
            return dragging == component;
        }

        @Override
        public boolean isDragInProgress() {
            return dragging != null;
        }

        @Override
        public void setSelectedTag(Tag tag) {
            TagPanel.this.setSelectedTag(tag);
        }

        @Override
        public Tag getSelectedTag() {
            return selectedTag;
        }

        @Override
        public MouseMotionAdapter getDragListener() {
            return fixForJava8BugThatMeansMouseReleasedSometimesDoesntFire;
        }
    };

    private class TagMainPanel extends GPanel {
        public TagMainPanel(LayoutManager layoutManager) {
            super(layoutManager);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if(dragging != null) {
                // Drawn after super.paint so the dragged tag appears above every child. Offsetting
                // by internalPoint keeps the spot where the tag was grabbed under the cursor.
                g.translate(dragPoint.x - internalPoint.x, dragPoint.y - internalPoint.y);
                dragging.paintDragged(g);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Let each tag component paint onto the main panel's background, beneath the components themselves.
            for (Component component : mainPanel.getComponents()) {
                if(component instanceof AbstractTagComponent) {
                    AbstractTagComponent<?> abstractComponent = (AbstractTagComponent<?>) component;
                    // Runs before the children paint, so whatever is drawn here lies beneath the
                    // tag components.
                    abstractComponent.paintOnMainPanel(g, mainPanel, dragging);
                }
            }
        }
    }

    /**
     * Creates a new TagPanel
     * @param tags initial tags to display
     * @param emptyText see {@link #setEmptyLabel(String)}
     * @param doWrap true iff the panel should be able to wrap vertically if too many tags exist to display on one line
     */
    public TagPanel(List<T> tags, String emptyText, boolean doWrap) {
        beforeLabel	= new JLabel("");
        afterLabel = new JLabel("");

        this.emptyLabel = new JLabel(emptyText);
        mainPanel = new TagMainPanel(doWrap ? new WrapLayout(FlowLayout.LEFT, 4, 0) : new FlowLayout(FlowLayout.LEFT, 4, 0));
        mainPanel.add(emptyLabel);
        mainPanel.setBackground(UI.General.getPanelLightColor());
        mainPanel.setOpaque(true);
        // The bottom inset adds the look and feel's scroll bar width plus 5. If UIManager has no
        // ScrollBar.width value, unboxing the null throws.
        mainPanel.setBorder(new EmptyBorder(22, 8, 5 + (Integer) UIManager.get("ScrollBar.width"), 8));

        scrollPane = createScrollPaneWithFadedEdges(mainPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
        scrollPane.setBorder(BorderFactory.createLineBorder(UI.General.getBorderDarkColor(), 1));
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        MouseAdapter clickListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                setSelectedTag(null);
            }
        };
        mainPanel.addMouseListener(clickListener);
        mainPanel.addMouseMotionListener(fixForJava8BugThatMeansMouseReleasedSometimesDoesntFire);
        for (Tag tag : tags) {
            // Unchecked cast of each initial tag. Listeners are not fired for these.
            addTag((T) tag, false);
        }
    }

    /**
     * Create a JScrollPane with fading edges which indicate that the tag panel can be scrolled horizontally
     * @param viewComponent the view to scroll
     * @return fading scrollpane
     */

    private JScrollPane createScrollPaneWithFadedEdges(JPanel viewComponent) {
        return new JScrollPane(viewComponent,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
            @Override
            protected void paintChildren(Graphics g) {
                super.paintChildren(g);
                paintFadedEdges((Graphics2D)g);
            }

            private void paintFadedEdges(Graphics2D g) {
                JScrollBar horizontalScrollBar = getHorizontalScrollBar();
                if(horizontalScrollBar.isVisible()) {
                    // Excludes the 1 pixel line border at top and bottom and the horizontal scroll
                    // bar.
                    int fadeHeight = getHeight() - 2 - horizontalScrollBar.getHeight();
                    int fadeWidth = 100;
                    int leftX = 1;
                    int rightX = getWidth() - fadeWidth - 1;
                    int fadeY = 1;
                    // Fades to white in a light theme and to black in a dark one.
                    int colourValue = GuiUtilities.isDarkThemedUI() ? 0 : 255;
                    Color opaqueColor = new Color(colourValue, colourValue, colourValue, 255);
                    Color transparentColor = new Color(colourValue, colourValue, colourValue, 0);
                    // The left fade shows only when scrolled away from the start.
                    if(horizontalScrollBar.getValue() > 0) {
                        //faded left edge
                        g.setPaint(new GradientPaint(leftX, fadeY, opaqueColor, fadeWidth, fadeY, transparentColor));
                        g.fillRect(leftX, fadeY, fadeWidth, fadeHeight);
                    }
                    // The right fade shows while content remains past the view. With maximum 500
                    // and extent 300, a value of 200 shows no right fade.
                    if(horizontalScrollBar.getValue() + horizontalScrollBar.getModel().getExtent() < horizontalScrollBar.getMaximum()) {
                        //faded right edge
                        g.setPaint(new GradientPaint(rightX, fadeY, transparentColor, rightX + fadeWidth, fadeY, opaqueColor));
                        g.fillRect(rightX, fadeY, fadeWidth, fadeHeight);
                    }
                }
            }
        };
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension result = super.getPreferredSize();
        // Height grows to fit the first tag plus a scroll bar width, so that tag stays visible
        // above the scroll bar.
        if(tags.isEmpty()) return result;
        Dimension tagPreferredSize = tags.get(0).getPreferredSize();
        Integer scrollBarWidth = (Integer) UIManager.get("ScrollBar.width");
        if(tagPreferredSize != null) {
            result = new Dimension(Math.max(result.width, tagPreferredSize.width),
                    Math.max(result.height, tagPreferredSize.height + scrollBarWidth));
        }
        return result;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled panels use the system window colour, and each tag updates its own appearance.
        mainPanel.setBackground(enabled ? UI.General.getPanelLightColor() : SystemColor.window);
        for (Component component : mainPanel.getComponents()) {
            if(component instanceof AbstractTagComponent) {
                AbstractTagComponent<?> abstractComponent = (AbstractTagComponent<?>) component;
                abstractComponent.updateAppearanceForEnabledState(enabled);
            }
        }
    }

    public void setTextBeforeTags(String text) {
        beforeLabel.setText(text);
    }

    public void setTextAfterTags(String text) {
        afterLabel.setText(text);
    }

    /**
     * set the text to display when no tags are present
     * @param text new text
     */
    public void setEmptyLabel(String text) {
        this.emptyLabel.setText(text);
    }

    /**
     * add a new tag to the display
     * @param tag the tag to add
     * @param settingValue true iff listeners should not be fired after adding
     */
    public void addTag(T tag, boolean settingValue) {
        // The first tag swaps the empty text for the before and after labels.
        if(tags.isEmpty()) {
            mainPanel.remove(emptyLabel);
            mainPanel.add(beforeLabel);
            mainPanel.add(afterLabel);
        }

        AbstractTagComponent<T> component = asOwn(tag.createComponent(componentContext));
        // Once any component has side components, the gap drops to 0 for all tags and is not
        // restored here. The cast expects the layout to be a FlowLayout.
        if(component.hasAdditionalSideComponents()) {
            ((FlowLayout)mainPanel.getLayout()).setHgap(0);
        }
        tags.add(tag);
        component.updateAppearanceForEnabledState(isEnabled());
        // Insert just before afterLabel, so the order stays beforeLabel, tags in list order,
        // afterLabel. Tag i therefore sits at component index i + 1.
        mainPanel.add(component, mainPanel.getComponentCount() - 1);
        mainPanel.revalidate();
        mainPanel.repaint();
        // settingValue suppresses the change event, for example while the constructor loads the
        // initial tags.
        if(!settingValue) changeListeners.fire();
    }

    public List<T> getTags() {
        // Returns a copy, so callers cannot reorder or change this panel's tags.
        return new ArrayList<T>(tags);
    }

    /**
     * removes a tag component and its tag
     * @param tag the tag component to remove
     * @param fireListeners true iff listeners should be fired after removing
     */
    private void removeTag(AbstractTagComponent<T> tag, boolean fireListeners) {
        // Clears the selection first so it never refers to a removed tag.
        if(selectedTag == tag.tag) {
            setSelectedTag(null);
        }
        tags.remove(tag.tag);
        mainPanel.remove(tag);
        if(tags.isEmpty()) {
            // The removed tag has already gone, leaving [beforeLabel, afterLabel]. Index 1 places
            // emptyLabel between them before both labels are removed.
            mainPanel.add(emptyLabel, 1);
            mainPanel.remove(afterLabel);
            mainPanel.remove(beforeLabel);
        }
        mainPanel.validate();
        mainPanel.repaint();
        if(fireListeners) changeListeners.fire();
    }

    /**
     * removes all tags
     */
    public void clearTags() {
        // getComponents returns an array, so removing while looping does not skip entries.
        // Listeners fire once at the end rather than once per tag.
        for (Component component : mainPanel.getComponents()) {
            if(component instanceof AbstractTagComponent) {
                AbstractTagComponent<?> abstractComponent = (AbstractTagComponent<?>) component;
                removeTag(asOwn(abstractComponent), false);
            }
        }
        changeListeners.fire();
    }

    public void resetTagMenuItems() {
        for (Component component : mainPanel.getComponents()) {
            if(component instanceof AbstractTagComponent) {
                AbstractTagComponent<?> abstractComponent = (AbstractTagComponent<?>) component;
                abstractComponent.resetDropdownItems();
            }
        }
    }

    /**
     * track drags of tags to reorganize
     * @param tag tag that was dragged
     * @param point point at which the tag is dragged
     */
    private void tagDragged(AbstractTagComponent<T> tag, Point point) {
        // The grab offset is taken only on the first drag event, in the tag's own coordinates,
        // before the point is translated.
        if(dragging == null) {
            internalPoint = new Point(point);
        }
        dragging = tag;
        // Converts the point from tag coordinates to main panel coordinates. This changes the
        // caller's Point object.
        point.translate(tag.getX(), tag.getY());
        dragPoint = point;
        for (Component component : mainPanel.getComponents()) {
            Rectangle componentRect = component.getBounds();

            //narrow wider components to the dragged tag's width, centred on the component
            if(componentRect.width > tag.getWidth()){
                componentRect.width = tag.getWidth();
                componentRect.x += (component.getWidth() - tag.getWidth()) / 2;
            }

            if(component != tag && component instanceof AbstractTagComponent && componentRect.contains(point)) {
                AbstractTagComponent<T> that = asOwn((AbstractTagComponent<?>) component);
                int thatIndex = tags.indexOf(that.tag);
                // Only a visible tag can take the dragged tag's place.
                if(tags.get(thatIndex).isVisible()) {
                    mainPanel.remove(tag);
                    tags.remove(tag.tag);
                    // Component indexes are one higher than tag indexes because beforeLabel is at
                    // 0. For tags [A,B,C], dragging A onto C (thatIndex 2) gives tags [B,C,A] and
                    // components [before,B,C,A,after]. Dragging C onto A (thatIndex 0) gives
                    // [C,A,B].
                    mainPanel.add(tag, thatIndex+1);
                    tags.add(thatIndex, tag.tag);
                    mainPanel.revalidate();
                    break;
                }
            }
        }
        mainPanel.repaint();
    }


    /**
     * Non-null from the first tagDragged call until dragFinished. Paint and the motion listener
     * depend on this.
     */
    private AbstractTagComponent<T> dragging = null; //if non-null the tag that is currently dragged
    /** a point for the location of the mouse relative to the main panel when dragging */ //used to move the tag when dragged
    private Point dragPoint = null;
    /** a point representing the location of the drag relative to the tag (i.e. where inside the tag was clicked when drag started)*/
    private Point internalPoint = null;

    /**
     * Called after a tag has been dragged and the tag location should be fixed in place
     */
    private void dragFinished() {
        // Fires listeners even if the drag left the order unchanged.
        dragging = null;
        getRootPane().setCursor(Cursor.getDefaultCursor());
        repaint();
        changeListeners.fire();
    }

    private Tag selectedTag;

    public void setSelectedTag(Tag selectedTag) {
        // Null is always accepted, and any other tag only when the panel is enabled and the tag is
        // deletable. Listeners fire only when the selection actually changes.
        if((selectedTag == null || isSelectable(selectedTag)) && this.selectedTag != selectedTag) {
            this.selectedTag = selectedTag;
            repaint();
            changeListeners.fire();
        }
    }

    private boolean isSelectable(Tag selectedTag) {
        return isEnabled() && selectedTag.isDeletable();
    }

    public Tag getSelectedTag() {
        return selectedTag;
    }

    /**
     * Add a simple listener for any change to contained tags
     * @param selectionListener a listener to fire for changes
     */
    public void addAdditionalComponentChangeListener(SimpleListener selectionListener) {
        changeListeners.add(selectionListener);
    }

}
