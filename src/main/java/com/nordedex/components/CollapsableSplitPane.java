package com.nordedex.components;

import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.gag.annotation.remark.Hack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.virion.jam.util.SimpleListenerManager;

/**
 * A SplitPane which can be collapsed by clicking the button which appears when hovering over the divider.
 */
public class CollapsableSplitPane extends JSplitPane {

    /** Width (or height) in pixels of the divider's hit box while the pane is not collapsed */
    private static final int DIVIDER_DRAG_SIZE = 8;

    /** Control the hit box area of the splitpane divider */
    private final int dividerDragOffset;

    /** The size in pixels of each button drawn for collapsing each of the pane's sides */
    public static final int BUTTON_SIZE = 16;

    /**
     * The component removed by the current collapse, put back when the pane expands; only one side
     * is ever held.
     */
    private Component collapseComponent;

    private CollapseState collapsed = CollapseState.normal;
    /**
     * The divider location when it is not collapsed, restored when the pane is expanded again
     */
    private int normalLocation;

    private String prefsPath;
    private Class<?> globalPrefsClass;
    private final int defaultLocation;

    private String stateIdentifier = null; //null means the base preference keys are used unprefixed

    private CollapseState defaultCollapseState = CollapseState.normal;

    // Keys for the Preferences
    private static final String KEY_COLLAPSED = "collapsableSplitPaneCollapsed";
    private static final String KEY_LOCATION = "collapsableSplitPaneLocation";

    private Preferences getPrefs() {
        return Preferences.userRoot().node(prefsPath);
    }

    private Preferences getGlobalPrefs() {
        // Null when no global class is set; the put and load helpers then skip the global node.
        return globalPrefsClass == null ? null : Preferences.userNodeForPackage(globalPrefsClass);
    }

    public enum CollapseState{
        collapsed,
        normal,
        oppositeCollapsed
    }

    /**
     * Creates a CollapsableSplitPane
     * @param newOrientation Can be either VERTICAL_SPLIT or HORIZONTAL_SPLIT
     * @param newLeftComponent Either the left component (for a HORIZONTAL_SPLIT) or the top component (for a VERTICAL_SPLIT)
     * @param newRightComponent Either the right component (for a HORIZONTAL_SPLIT) or the bottom component (for a VERTICAL_SPLIT)
     * @param defaultLocation the divider location to use by default.  if set to -1, the current location will be used
     * @param dividerDragOffset pixel offset of the divider from its position
     */
    public CollapsableSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent, int defaultLocation, int dividerDragOffset) {
        super(newOrientation);
        this.dividerDragOffset = dividerDragOffset;
        setContinuousLayout(true);
        // The divider takes no space while expanded; layout() widens only its hit box.
        setDividerSize(0);//hide the divider while the pane is not collapsed
        setLeftComponent(newLeftComponent);
        setRightComponent(newRightComponent);
        this.defaultLocation = defaultLocation;
        //This is so the preferences get saved whenever the divider is moved
        this.getDivider().addComponentListener(new ComponentAdapter(){
            public void componentMoved(ComponentEvent e){
                savePreferences();
            }
        });
    }
    public void setOppositeCollapsed(boolean collapsed) {
        if(collapsed && this.collapsed != CollapseState.oppositeCollapsed) {
            // Going straight from collapsed to oppositeCollapsed would return to normal instead,
            // because performCollapseChange toggles through normal. Expanding first lets the
            // second call collapse the other side.
            if(this.collapsed == CollapseState.collapsed) {
                performCollapseChange(false); //uncollapse first
            }
            performCollapseChange(true); //now opposite collapse
        } else if(!collapsed && this.collapsed == CollapseState.oppositeCollapsed) {
            performCollapseChange(true); //uncollapse opposite
        }
    }
    /**
     * Collapses or expands the SplitPane to or from its current position.
     * @param oppositeDirection to opposite direction than the default action
     */
    private void performCollapseChange(boolean oppositeDirection){
        // Any state other than normal goes back to normal, whatever oppositeDirection is. The flag
        // only picks which side to collapse when starting from normal.
        boolean wasOppositeCollapsed = (collapsed == CollapseState.oppositeCollapsed);
        if(collapsed == CollapseState.normal) {
            collapsed = oppositeDirection ? CollapseState.oppositeCollapsed : CollapseState.collapsed;
        } else {
            collapsed = CollapseState.normal;
        }
        if (collapsed == CollapseState.normal){//We have just expanded the pane
            if(!wasOppositeCollapsed) {
                expansionListeners.fire();
            } else {
                oppositeExpansionListeners.fire();
            }
        }else{//We have just collapsed the pane
            if (collapsed == CollapseState.collapsed) {
                collapseListeners.fire();
            } else {
                oppositeCollapseListeners.fire();
            }
            // The location is captured after the listeners fire and before a component is removed,
            // so it is the location the pane will expand back to.
            normalLocation = getDividerLocation();
        }
        // Only one component can be removed at a time, because collapseComponent holds a single
        // reference. Horizontal collapsed removes the left component; vertical collapsed removes
        // the bottom one.
        if (this.getOrientation() == HORIZONTAL_SPLIT){
            if(collapsed == CollapseState.collapsed) {
                collapseComponent = getLeftComponent();
                setLeftComponent(null);
            } else if(collapsed == CollapseState.oppositeCollapsed) {
                collapseComponent = getRightComponent();
                setRightComponent(null);
            } else if(wasOppositeCollapsed) {
                setRightComponent(collapseComponent);
            } else {
                setLeftComponent(collapseComponent);
            }
        }else{
            if(collapsed == CollapseState.collapsed){
                collapseComponent = getBottomComponent();
                setBottomComponent(null);
            }else if (collapsed == CollapseState.oppositeCollapsed) {
                collapseComponent = getTopComponent();
                setTopComponent(null);
            } else if(wasOppositeCollapsed){
                setTopComponent(collapseComponent);
            }else{
                setBottomComponent(collapseComponent);
            }
        }


        // Expanding restores the remembered location and hides the divider again; the zero-size
        // divider is drawn only through the hit-box handling in layout().
        if (collapsed == CollapseState.normal){//if we are expanding, reset the divider.
            UsageTrackingConstants.getLogger().info("collapseChange=" + normalLocation);
            setDividerLocation(normalLocation);
            setDividerSize(0);//turn off the divider
            ((ZeroSizeDivider)getDivider()).setPermanentButtonVisible(false);
        }else{
            // While collapsed, the divider gets BUTTON_SIZE pixels so the permanent button fits
            // inside it.
            setDividerSize(BUTTON_SIZE); //make the divider bigger so there is room for buttons
            ((ZeroSizeDivider)getDivider()).setPermanentButtonVisible(true);
        }

        savePreferences();
    }

    private void savePreferences() {
        // The opposite-collapsed state and its location are never written, so a reload restores
        // the last normal or collapsed values.
        if(collapsed == CollapseState.oppositeCollapsed) {
            return;
        }
        Preferences prefs = getPrefs();
        Integer curLocation = loadLocationFromPreferences();
        CollapseState curState = loadStateFromPreferences();
        // Skips writing when the stored location equals the current one and the stored state
        // equals defaultCollapseState. Both values come from the own node first and then the
        // global node.
        if(curLocation == getDividerLocation() && curState == defaultCollapseState) {
            return; // no need to write if the current location and state are the same as the default values
        }
        putInPrefsIfPrefsNotNull(prefs, getPrefKey(KEY_COLLAPSED), collapsed.name());
        putInPrefsIfPrefsNotNull(getGlobalPrefs(), getPrefKey(KEY_COLLAPSED), collapsed.name());
        if (collapsed == CollapseState.normal){
            putInPrefsIfPrefsNotNull(prefs, getPrefKey(KEY_LOCATION), getDividerLocation());
            putInPrefsIfPrefsNotNull(getGlobalPrefs(), getPrefKey(KEY_LOCATION), getDividerLocation());
        }
    }

    private static void putInPrefsIfPrefsNotNull(Preferences prefs, String key, Object value) {
        if(prefs == null) {
            return;
        }
        // Integers use putInt so they can be read back with getInt; anything else is stored as its
        // toString().
        if(value instanceof Integer) {
            prefs.putInt(key, (Integer)value);
        } else {
            prefs.put(key, value.toString());
        }
    }

    private static Object loadFromPrefs(Preferences prefs, String key, Object defaultValue, boolean isInt) {
        if(prefs == null) {
            return defaultValue;
        }
        if(isInt) {
            // Sentinel meaning "no int stored". A caller passing null gets null back instead of a
            // number. A stored value equal to this sentinel is also read as absent.
            int noValue = -354657;
            if(defaultValue == null) {
                defaultValue = noValue; //something we'll never use
            }
            // getInt also returns the default when the stored value is not a parseable int.
            int value = prefs.getInt(key, (Integer)defaultValue);
            if(value == noValue) {
                return null;
            }
            return value;
        }
        return prefs.get(key, (String)defaultValue);
    }


    private Integer loadLocationFromPreferences() {
        // Lookup order is this pane's node, then the global node, then defaultLocation. If
        // defaultLocation is -1, the current divider location is used.
        Integer v = (Integer)loadFromPrefs(getPrefs(), getPrefKey(KEY_LOCATION), null, true);
        if(v == null) {
            v = (Integer)loadFromPrefs(getGlobalPrefs(), getPrefKey(KEY_LOCATION), defaultLocation == -1 ? getDividerLocation() : defaultLocation, true);
        }
        return v;
    }

    private CollapseState loadStateFromPreferences() {
        try{
            String stateString = (String)loadFromPrefs(getPrefs(), getPrefKey(KEY_COLLAPSED), null, false);
            if(stateString == null) {
                stateString = (String)loadFromPrefs(getGlobalPrefs(), getPrefKey(KEY_COLLAPSED), defaultCollapseState.name(), false);
            }
            // An unknown stored name makes valueOf throw IllegalArgumentException, which falls
            // back to the default state.
            return CollapseState.valueOf(stateString);
        }catch(IllegalArgumentException e){
            return defaultCollapseState;
        }
    }


    private void loadPreferences(boolean allowCollapsedInitially, CollapseState defaultCollapseState) {
        this.defaultCollapseState = defaultCollapseState;
        Integer location = loadLocationFromPreferences();
        CollapseState collapsedState = loadStateFromPreferences();
        switch (collapsedState) {
            case collapsed:
                if(allowCollapsedInitially) {
                    setCollapsed(true);
                    // performCollapseChange overwrites normalLocation with the current divider
                    // location, so the stored location must be assigned after setCollapsed for a
                    // later expand to restore it.
                    normalLocation = location;
                }else{
                    setDividerLocation(location);
                }
                break;
            case normal:
                setCollapsed(false);
                setDividerLocation(location);
                break;
            case oppositeCollapsed:
                if(allowCollapsedInitially) {
                    setOppositeCollapsed(true);
                    // Assigned after setOppositeCollapsed for the same reason: the collapse step
                    // has just replaced normalLocation with the current divider location.
                    normalLocation = location;
                }else{
                    setDividerLocation(location);
                }
                break;
        }
    }

    /**
     * Ensure that the bottom or right component is not collapsed.
     * Does NOT have any effect if the opposite (top/left) component is collapsed
     */
    public void setBottomOrRightComponentNotCollapsed() {
        //do nothing if the top/left is collapsed
        if(collapsed == CollapseState.oppositeCollapsed) {
            return;
        }
        setCollapsed(false);
    }

    public void setCollapsed(boolean isCollapsed) {
        if(isCollapsed && collapsed != CollapseState.collapsed) {
            // Same reasoning as setOppositeCollapsed: leave the opposite collapse first, since a
            // single performCollapseChange from a non-normal state only expands.
            if(collapsed == CollapseState.oppositeCollapsed) {
                performCollapseChange(true); //uncollapse this
            }
            performCollapseChange(false); //now collapse
        } else if(!isCollapsed && collapsed != CollapseState.normal) {
            // From either collapsed state this expands, because any non-normal state returns to
            // normal.
            performCollapseChange(false);
        }
    }

    /**
     * Sets the preferences node used to restore the collapsed state and divider location of the split
     * pane, and restores them from it.
     *
     * The CollapsableSplitPane's collapsed state and divider location is persisted whenever the pane is collapsed or expanded
     * or the divider is moved.
     */
    public void setPreferences(Preferences preferences) {
        // Only the path is kept; getPrefs() resolves the node again on each use.
        this.prefsPath = preferences.absolutePath();
        // Collapsed state is not applied from these preferences; only the divider location is
        // restored.
        loadPreferences(false, CollapseState.normal);
    }

    /**
     * similar to {@link #setPreferences(Preferences)}, but useful when it is okay for the default values to come from elsewhere
     * @param preferencesClass class whose package preferences node holds the default values
     */
    public void setGlobalDefaultPreferences(Class<?> preferencesClass) {
        this.globalPrefsClass = preferencesClass;
    }

    /**
     * Listeners notified when the pane is expanded or collapsed, in the normal or the opposite direction.
     */
    public SimpleListenerManager expansionListeners = new SimpleListenerManager();
    public SimpleListenerManager oppositeExpansionListeners = new SimpleListenerManager();

    public SimpleListenerManager collapseListeners = new SimpleListenerManager();
    public SimpleListenerManager oppositeCollapseListeners = new SimpleListenerManager();


    public void setStateIdentifier(String stateIdentifier, CollapseState defaultCollapseState) {
        this.stateIdentifier = stateIdentifier;
        // Unlike setPreferences, a stored collapsed or opposite-collapsed state is applied here.
        loadPreferences(true, defaultCollapseState);
    }
    private String getPrefKey(String base) {
        if(stateIdentifier == null) {
            return base;
        } else {
            // With identifier "a", the location key becomes "a_collapsableSplitPaneLocation", so
            // several states can share one node.
            return stateIdentifier+"_"+base;
        }
    }

    /*
     * The divider's hit box is made smaller than the bounds the layout gives it. To achieve this we let layout() set the
     * divider to the size the layout wants, remember those bounds, then shrink the hit box without invalidating the parent.
     */
    private Rectangle originalDividerBounds = null;
    @Override
    public void layout() {
        BasicSplitPaneDivider divider = getDivider();
        // Put back the full bounds from the last layout before super.layout() runs, so the layout
        // starts from the bounds it computed rather than the shrunk hit box.
        if(collapsed == CollapseState.normal && originalDividerBounds != null) {  //restore the full bounds before laying out again
            setDividerBoundsButDontInvalidateParent(divider, originalDividerBounds);
        }

        super.layout();

        Rectangle dividerBounds = divider.getBounds();
        originalDividerBounds = new Rectangle(dividerBounds);
        if(collapsed == CollapseState.normal) { //only shrink the hit box of the divider while it is not collapsed
            //make the divider bounds smaller to avoid it drawing a blank divider when not hovered over
            if(orientation == HORIZONTAL_SPLIT) {
                // Shift the hit box back by the offset and widen it. For example, with a
                // zero-width divider at x=200 and an offset of 4, the hit box covers x=196 to 203.
                dividerBounds.x = dividerBounds.x - dividerDragOffset;
                dividerBounds.width = DIVIDER_DRAG_SIZE;
            } else {
                dividerBounds.y = dividerBounds.y - dividerDragOffset;
                dividerBounds.height = DIVIDER_DRAG_SIZE;
            }
            setDividerBoundsButDontInvalidateParent(divider, dividerBounds);
        }
    }

    /**
     * Writes Component's x/width (or y/height) fields directly, bypassing setBounds. This avoids
     * invalidating the parent and avoids the setBounds override that records
     * originalDividerBounds. If the fields are missing or inaccessible, it throws
     * RuntimeException.
     */
    @Hack
    private void setDividerBoundsButDontInvalidateParent(BasicSplitPaneDivider divider, Rectangle r) { //sets the Component fields directly so the parent is not invalidated
        Class<?> clazz = Component.class;
        try {
            if(orientation == HORIZONTAL_SPLIT) {
                Field f = clazz.getDeclaredField("x");
                f.setAccessible(true);
                f.set(divider, r.x);

                f = clazz.getDeclaredField("width");
                f.setAccessible(true);
                f.set(divider, r.width);
            } else {
                Field f = clazz.getDeclaredField("y");
                f.setAccessible(true);
                f.set(divider, r.y);

                f = clazz.getDeclaredField("height");
                f.setAccessible(true);
                f.set(divider, r.height);
            }
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Hack to adjust divider hit box area failed.", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Hack to adjust divider hit box area failed.", e);
        }
    }

    private BasicSplitPaneDivider getDivider() {
        return ((BasicSplitPaneUI)getUI()).getDivider();
    }

    @Override
    public void updateUI() {
        // Always installs ZeroSizeSplitPaneUI whatever the look and feel. getDivider() and the
        // ZeroSizeDivider casts depend on this.
        setUI(new ZeroSizeSplitPaneUI());
        revalidate();
    }

    private class ZeroSizeDivider extends BasicSplitPaneDivider {
        public static final int BUTTON_INSET_X = 34;
        public static final int BUTTON_INSET_Y = 40;

        private final CollapseButton popupButton;
        private final CollapseButton permanentButton;
        private Popup currentPopup = null;
        private boolean pressed = false;

        public ZeroSizeDivider(BasicSplitPaneUI ui) {
            super(ui);
            // The popup button's border is painted on every platform except Mac; the permanent
            // button always has one.
            popupButton = new CollapseButton(!SystemUtilities.isMac());
            permanentButton = new CollapseButton(true);

            // The class's own setBorder ignores every call, so super is used here to clear the
            // border the UI installs.
            super.setBorder(null); // Apparently JSplitPaneDivider has a border by default.
            permanentButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    CollapsableSplitPane.this.performCollapseChange(false);
                }
            });
            if (CollapsableSplitPane.this.getOrientation() == HORIZONTAL_SPLIT) {
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                add(Box.createVerticalGlue());
                add(permanentButton);
                // Glue pushes the permanent button toward the far end of the divider, and the
                // strut keeps it BUTTON_INSET_Y pixels from that end.
                add(Box.createVerticalStrut(BUTTON_INSET_Y));
            } else {
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                add(Box.createHorizontalGlue());
                add(permanentButton);
                add(Box.createHorizontalStrut(BUTTON_INSET_X));
            }
            // Stays hidden until the pane collapses; performCollapseChange toggles it.
            permanentButton.setVisible(false);
            //if the mouse is moved over the divider, show the button popup.
            this.addMouseListener(new MouseAdapter(){
                @Override
                public void mousePressed(MouseEvent e) {
                    pressed = true;
                    // The popup is hidden while the divider is being dragged so it does not stay
                    // behind at the old position.
                    setButtonVisible(false);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    pressed = false;
                    Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
                    // The button is shown again only if the release is still inside the divider
                    // and the pane is expanded.
                    if(bounds.contains(e.getPoint())) { //if the mouse has not been dragged outside of the divider
                        if(collapsed == CollapseState.normal) {
                            setButtonVisible(true); //unhide the buttons
                        }
                    }
                }

                public void mouseEntered(MouseEvent e){
                    // If button 1 is up on entry, any earlier press ended outside this component,
                    // so a stale pressed flag is cleared.
                    if((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
                        pressed = false; //just in case the button was pressed outside the window
                    }
                    if(collapsed == CollapseState.normal && !pressed) {
                        setButtonVisible(true);
                        repaint();//we need to repaint the area behind the CollapseButton components as we remove them
                    }
                }
                public void mouseExited(MouseEvent e) {
                    // Fires only while dragging a collapsed divider with button 1 held after a
                    // press on it.
                    if ((collapsed == CollapseState.collapsed || collapsed == CollapseState.oppositeCollapsed) && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK && pressed) {
                            //if we are dragging a collapsed divider and the mouse moves off of it, uncollapse it so that you are not still dragging the collapsed divider once the mouse button is let go
                        setCollapsed(false);
                        pressed = false;
                        repaint();
                    } else {
                        // In a vertical split, exits within the first DIVIDER_DRAG_SIZE pixels
                        // count as leaving the divider and hide the button.
                        int xOffset = 0;
                        if(CollapsableSplitPane.this.getOrientation() == VERTICAL_SPLIT) {
                            xOffset = DIVIDER_DRAG_SIZE;
                        }
                        Rectangle bounds = new Rectangle(xOffset, 0, getWidth() - xOffset, getHeight());
                        if(!bounds.contains(e.getPoint())) { //if the mouse is outside of the divider
                            setButtonVisible(false);
                            repaint();
                        }
                    }
                }
            });
            popupButton.addMouseListener(new MouseAdapter(){
                public void mouseEntered(MouseEvent e){
                    if(collapsed == CollapseState.normal && !pressed) {
                        setButtonVisible(true);//We may lose this notification if the mouse is moved quickly from the middle of the divider
                        repaint();
                    }
                }
                public void mouseExited(MouseEvent e){
                    // getLocationOnScreen throws when the component is not showing, so the check
                    // is skipped then.
                    if (isShowing()) {
                        Point locationOnScreen = getLocationOnScreen();
                        Rectangle r = new Rectangle(locationOnScreen.x, locationOnScreen.y, getWidth(), getHeight());
                        if (!r.contains(e.getLocationOnScreen())) {       //Make sure the mouse point is outside of the divider as the mouse is often too quick and moves off the CollapseButton before getting to the divider, which keeps the buttons displayed on the divider.
                            setButtonVisible(false);
                            repaint();//we need to repaint the area behind the CollapseButton components as we remove them
                        }

                    }
                }
            });
        }

        public void setPermanentButtonVisible(boolean visible) {
            permanentButton.setVisible(visible);

        }

        @Override
        public void setBorder(Border border) {
            //JSplitPaneDivider has a border but we don't need one.  Just to be 100% sure no matter what L&F is we don't have one, nullify this
        }

        private void setButtonVisible(boolean showCollapseButton){
            if (showCollapseButton && currentPopup == null){
                // Place the popup button near the end of the divider, offset by the drag offset
                // so that it is still hovered over after a click.
                int x;
                int y;
                // 0 is VERTICAL_SPLIT, where the divider runs horizontally. The button goes near
                // its right end, inset by BUTTON_INSET_X, and is centred on the drawn line.
                if (getBasicSplitPaneUI().getOrientation()==0){
                    x = getLocationOnScreen().x + getWidth() - popupButton.getPreferredSize().width - BUTTON_INSET_X;
                    y = getLocationOnScreen().y - popupButton.getPreferredSize().height / 2 + dividerDragOffset;
                }else{
                    x = getLocationOnScreen().x - popupButton.getPreferredSize().width / 2 + dividerDragOffset;
                    y = getLocationOnScreen().y + getHeight() - popupButton.getPreferredSize().width - BUTTON_INSET_Y;
                }

                // Ensure that the button popup is always visible on the screen.
                Rectangle screen = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(SwingUtilities.getWindowAncestor(this).getBounds());
                Rectangle finalBounds = GuiUtilities.ensureRectangleIsWithinBounds(new Rectangle(x, y, popupButton.getPreferredSize().width, popupButton.getPreferredSize().height), screen);
                x = finalBounds.x;
                y = finalBounds.y;

                popupButton.setAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        CollapsableSplitPane.this.performCollapseChange(false);
                        // The popup is hidden after the state change, and the reference is cleared
                        // so that setButtonVisible(true) can create a new one.
                        currentPopup.hide();
                        currentPopup = null;
                    }
                });
                // Only one popup exists at a time; currentPopup being non-null is what marks the
                // button as shown.
                currentPopup = PopupFactory.getSharedInstance().getPopup(this,popupButton,x,y);
                currentPopup.show();
            } else if (!showCollapseButton && currentPopup != null) {
                currentPopup.hide();
                currentPopup = null;
            }
        }

        public void paint(Graphics g){
            if(collapsed == CollapseState.normal) {
                if(isMouseOver() || currentPopup != null || pressed) {//We only want to paint a divider when we are dragging or having the mouse over it
                    g.setColor(new Color(160, 160, 160));
                    // 0 is VERTICAL_SPLIT. A 1-pixel line is drawn at the offset so it lines up
                    // with where the divider sits inside the shifted hit box.
                    if(getBasicSplitPaneUI().getOrientation() == 0) {
                        g.fillRect(0, dividerDragOffset, getWidth(), 1);
                    } else {
                        g.fillRect(dividerDragOffset-1, 0, 1, getHeight());
                    }
                }
            } else { //If we are collapsed then paint as normal
                super.paint(g);
            }
        }

        protected void dragDividerTo(int location) {
            // Undo the hit-box shift. With an offset of 4, a drag reported at 196 moves the
            // divider to 200.
            super.dragDividerTo(location + dividerDragOffset);
        }
        protected void finishDraggingTo(int location) {
            super.finishDraggingTo(location + dividerDragOffset);
        }

        // See CollapsableSplitPane.layout()
        public void setBounds(int x, int y, int width, int height) {
            // The layout calls setBounds, so this records the full bounds. The reflective shrink
            // in layout() skips this method, so the recorded bounds are never the shrunk ones.
            super.setBounds(x, y, width, height);
            originalDividerBounds = new Rectangle(x, y, width, height);
        }
    }

    /** This button is quite simplistic so all drawing is done by the button */
    private class CollapseButton extends JButton {
        private boolean mouseOver = false;

        public CollapseButton(boolean paintBorder) {
            super(" ");
            setBorderPainted(paintBorder);
            setCursor(Cursor.getDefaultCursor());
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    mouseOver = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    mouseOver = false;
                    repaint();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(BUTTON_SIZE, BUTTON_SIZE);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(mouseOver ? Color.gray : new Color(180, 180, 180));
            // Cap 1 and join 2 are BasicStroke's round cap and bevel join.
            g2.setStroke(new BasicStroke(1.5f, 1, 2, 0, null, 0));

            int angle = 0;
            if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                if (collapsed == CollapseState.collapsed) {
                    angle = 270;
                } else {
                    angle = 90;
                }
            } else {
                if (collapsed == CollapseState.collapsed) {
                    angle = 180;
                }
            }
            // Rotation is about (8,8), the centre of the 16-pixel button. At 0 degrees the
            // polyline is a chevron pointing down.
            g2.rotate(Math.toRadians(angle), 8, 8);
            g2.drawPolyline(new int[]{5, 8, 11}, new int[]{7, 10, 7}, 3);
        }
    }

    private class ZeroSizeSplitPaneUI extends BasicSplitPaneUI{
        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            return new ZeroSizeDivider(this);
        }
    }
}
