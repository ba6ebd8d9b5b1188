/*
 * Builds a Swing options pane in which each section is a panel in one scrolling vertical column,
 * chosen through a column of icon toggle tabs on the east edge. A plain click on a tab shows only
 * that tab's panel. A click with shift or the menu modifier adds or removes a panel beside the
 * others. Clicking the only selected tab collapses or expands the whole content area. Every
 * visibility change goes through _setExpanded, which syncs the tab, revalidates, saves state and
 * shows the header only when exactly one section is visible. The visible identifiers and the
 * collapsed flag are persisted to a preferences key or to an XML element, and dontSavePrefs
 * suppresses writes while state is being restored.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdom.Element;

public class TabExpandableOptions extends AbstractExpandableOptions {
    private static final Color PANEL_COLOR = UIManager.getColor("control");
    /**
     * Each channel of the control colour is scaled to 80% and truncated, so a red of 240 becomes
     * 192; this colour is painted behind the tab bar and each tab.
     */
    static final Color DARK_BACKGROUND = new Color((int) (PANEL_COLOR.getRed()*0.8), (int) (PANEL_COLOR.getGreen()*0.8), (int) (PANEL_COLOR.getBlue()*0.8));

    /**
     * Widest preferred width of any panel added so far; it sets the scroll pane's preferred width
     * and is only ever raised, never lowered.
     */
    private int maxWidth = 0;
    private final JPanel mainPanel = new ExpandableOptions.ScrollableJPanel();
    /**
     * The maximum size is pinned to the preferred size so that the tab bar's vertical BoxLayout
     * does not stretch the tab column beyond its buttons.
     */
    private final JPanel tabPanel = new GPanel() {
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    };
    private final JPanel specialButtonPanel = new JPanel();
    private final JPanel topPanel = new JPanel(new BorderLayout());
    private final JScrollPane scroll;
    private final AbstractButton collapseButton;

    /**
     * Kept in the order sections were added, not in display position; it is only used to test
     * which tabs are selected.
     */
    List<AbstractButton> tabButtons = new ArrayList<AbstractButton>();
    private final JLabel headerLabel = new JLabel("General");
    /**
     * Keyed by section identifier; adding a second section with the same identifier replaces the
     * map entry.
     */
    private final Map<String, Section> sections = new HashMap<String, Section>();
    private ZoomPanel zoomPanel;
    private AbstractButton optionsButton;
    private final String preferencesKey;
    private Image hammerTimeImage;



    public TabExpandableOptions(String preferencesKey) {
        setLayout(new BorderLayout());

        this.preferencesKey = preferencesKey;
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));

        specialButtonPanel.setLayout(new BoxLayout(specialButtonPanel, BoxLayout.Y_AXIS));
        specialButtonPanel.setOpaque(false);
        specialButtonPanel.setBorder(new EmptyBorder(2, 0, 0, 0));

        hammerTimeImage = IconUtilities.getImage("hammertime24.gif");

        // The listener added below toggles the collapsed state; setupSpecialButton gives this
        // button its minimum height and border.
        collapseButton = new GeneiousAction("", "Collapse controls") {
            public void actionPerformed(ActionEvent e) {
            }
        }.asToolbarButton();

        setupSpecialButton(collapseButton);
        collapseButton.setBorderPainted(false);
        collapseButton.setContentAreaFilled(false);

        specialButtonPanel.add(collapseButton);
        collapseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setCollapsed(!isCollapsed());
            }
        });

        {
            // The header strip stretches expanderBar.png over its whole area, centres the name of
            // the single visible section, and draws a gray line along its bottom.
            JPanel panel = new JPanel(new BorderLayout()) {
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.drawImage(IconUtilities.getImage("expanderBar.png"), 0, 0, getWidth(), getHeight(), this);
                }
            };

            headerLabel.setOpaque(false);
            headerLabel.setFont(getFont().deriveFont(12f));
            headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
            panel.setPreferredSize(new Dimension(10, 16));
            panel.add(headerLabel, BorderLayout.CENTER);
            panel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
            topPanel.add(panel, BorderLayout.CENTER);
        }

        // Three lines at the left edge, gray then black at alpha 50 and 20, form a shadow against
        // the content; unselected tabs repeat the same lines so that only a selected tab appears
        // joined to the content.
        JPanel tabBar = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(Color.gray);
                g.drawLine(0, 0, 0, getHeight()-1);
                g.setColor(new Color(0, 0, 0, 50));
                g.drawLine(1, 0, 1, getHeight()-1);
                g.setColor(new Color(0, 0, 0, 20));
                g.drawLine(2, 0, 2, getHeight()-1);
            }
        };

        // The preferred height is the header area's height plus 4, so the first tab starts just
        // below the zoom and header strip; the spacer can shrink to 4 pixels.
        GPanel spacer = new GPanel() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(1, 4 + topPanel.getPreferredSize().height);
            }

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(1, 4);
            }
        };

        {
            tabBar.setBorder(new EmptyBorder(0,0,0,2));
            tabBar.setLayout(new BoxLayout(tabBar, BoxLayout.Y_AXIS));
            tabBar.setBackground(DARK_BACKGROUND);
            tabBar.add(spacer);
            tabBar.add(tabPanel);
            tabBar.add(Box.createVerticalStrut(2));
            tabBar.add(specialButtonPanel);

            // The vertical scroll bar's width plus 1 pixel on Windows or 5 elsewhere is added to
            // maxWidth; for example, 420 + 15 + 5 gives a preferred width of 440 with a nominal
            // height of 100.
            int scrollBarWidth = new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width + (SystemUtilities.isWindows() ? 1 : 5);
            scroll = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(maxWidth + scrollBarWidth, 100);
                }
            };
            scroll.setOpaque(false);
            scroll.setBorder(null);
            scroll.getViewport().setOpaque(false);
            final JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.add(scroll, BorderLayout.CENTER);
            contentPanel.add(topPanel, BorderLayout.NORTH);
            add(contentPanel, BorderLayout.CENTER);
            // scroll must exist before setCollapsed runs because setCollapsed uses it; the flag
            // keeps this initial call from overwriting stored preferences.
            dontSavePrefs = true;
            setCollapsed(false);
            dontSavePrefs = false;
        }

        add(tabBar, BorderLayout.EAST);

        setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
    }

    @Override
    public void addSection(final SectionProperties properties, JPanel panel, boolean defaultExpanded, int position) {
        addSection(properties, null, panel, defaultExpanded, position);
    }

    @Override
    public void addSection(SectionProperties properties, Options sectionOptions, boolean defaultExpanded, int position) {
        // The panel is taken from the options, so sectionOptions must not be null on this path.
        JPanel panel = sectionOptions.getPanel();
        addSection(properties, sectionOptions, panel, defaultExpanded, position);
    }

    /**
     * Counts every call and is never decremented; each tab receives the count as its index, which
     * paintComponent uses to find the tab below it.
     */
    private int numberOfSections = 0;
    public void addSection(final SectionProperties properties, final Options sectionOptions, JPanel panel, boolean defaultExpanded, int position) {
        // Selecting any tab repaints the whole tab column because the tab above it draws its
        // bottom border according to whether the next tab is selected.
        JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel() {
            @Override
            public void setSelected(boolean b) {
                super.setSelected(b);
                tabPanel.repaint();
            }
        };


        final TabButton tabButton = new TabButton(properties.getIcons().getIcon16(), model, numberOfSections++);
        tabButton.setToolTipText(properties.getName());

        // The same position is used for the tab and the panel so that the tab order matches the
        // panel order; a new panel stays hidden until it is expanded.
        tabPanel.add(tabButton, position);
        mainPanel.add(panel, position);
        panel.setVisible(false);

        tabButtons.add(tabButton);
        // With panels 300 and 420 wide, maxWidth ends at 420.
        maxWidth = Math.max(maxWidth, panel.getPreferredSize().width);
        if(LOG_WIDTHS) {
            Logs.temp("For section " + properties.getIdentifier() + " width=" + panel.getPreferredSize().width);
        }

        sections.put(properties.getIdentifier(), new Section(tabButton, sectionOptions, panel, properties.getName()));
        // By the time this runs the toggle has already flipped. Example of a plain click: A is
        // shown and B is clicked, so B turns selected; because A is still selected, clearSelection
        // hides A and B is then expanded. If B was already the only selected tab, the click
        // deselects it; it is reselected and the pane collapses or expands instead.
        tabButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0 && (e.getModifiers() & GuiUtilities.MENU_MASK) == 0) {
                    boolean justThisIsSelected = true;
                    for(AbstractButton otherButton : tabButtons) {
                        if(otherButton != tabButton && otherButton.isSelected()) {
                            justThisIsSelected = false;
                            break;
                        }
                    }
                    if(justThisIsSelected) {
                        setCollapsed(!isCollapsed());
                        tabButton.setSelected(true);
                        return;
                    }

                    clearSelection();
                    if(!tabButton.isSelected()) {
                        tabButton.setSelected(true);
                    }
                }

                // This is reached only when a modifier click has deselected the last selected tab;
                // the tab is reselected and the click toggles the collapsed state.
                boolean nothingSelected = true;
                for(AbstractButton tabButton : tabButtons) {
                    if(tabButton.isSelected()) {
                        nothingSelected = false;
                        break;
                    }
                }

                if(nothingSelected) {
                    tabButton.setSelected(true);
                    setCollapsed(!isCollapsed());
                    return;
                }

                // A modifier click adds this panel beside the visible ones or hides it; any tab
                // click also expands a collapsed pane.
                _setExpanded(properties.getIdentifier(), tabButton.isSelected());
                setCollapsed(false);
            }
        });

        // The first section is always expanded, and the flag keeps adding sections from
        // overwriting stored preferences.
        if(defaultExpanded || sections.size() == 1) {
            //if this is then only section then make sure it is expanded
            dontSavePrefs = true;
            _setExpanded(properties.getIdentifier(), true);
            dontSavePrefs = false;
        }
    }

    /**
     * Only visible panels are touched, and each hide goes through _setExpanded, so every hidden
     * section saves preferences and recomputes the header.
     */
    private void clearSelection() {
        for(Map.Entry<String, Section> curr : sections.entrySet()) {
            if(curr.getValue().panel.isVisible()) {
                _setExpanded(curr.getKey(), false);
            }
        }
    }

    public boolean isExpanded(String identifier) {
        final Section section = sections.get(identifier);
        if (section != null) {
            return section.panel.isVisible();
        }
        return false;
    }

    /**
     * Returns the tab's former index in the tab column, or -1 for an unknown identifier; maxWidth
     * and numberOfSections are left unchanged.
     */
    public int removeSection(String identifier) {
        final Section section = sections.get(identifier);
        if (section != null) {
            for (int i = 0; i < tabPanel.getComponentCount(); i++) {
                if (tabPanel.getComponent(i) == section.button) {
                    tabPanel.remove(i);
                    if(section.panel != null){
                        mainPanel.remove(section.panel);
                    }
                    tabButtons.remove(section.button);
                    sections.remove(identifier);
                    return i;
                }
            }
            assert false : "failed to remove section";
        }
        return -1;
    }

    public void removeAllSections() {
        sections.clear();
        mainPanel.removeAll();
        tabPanel.removeAll();
        tabButtons.clear();
    }

    /**
     * Exclusive variant: all visible sections are hidden first, so true leaves only this section
     * shown and false leaves none shown.
     */
    public void setExpanded(String identifier, boolean e) {
        clearSelection();
        _setExpanded(identifier, e);
    }
    
    /**
     * Non-exclusive variant: other sections keep their state, and an unknown identifier is
     * ignored.
     */
    public void _setExpanded(String identifier, boolean e) {
        final Section section = sections.get(identifier);
        if (section == null) return;

        // setSelected is called only on a real change, which avoids extra model events and
        // repaints of the tab column.
        if(section.button.isSelected() != e) {
            section.button.setSelected(e);
        }

        section.panel.setVisible(e);
        revalidate();

        savePreferences();

        // name survives the loop only when exactly one panel is visible; a second visible panel
        // resets it to null, so with zero or several visible sections the header label is hidden.
        String name = null;
        for(Section s : sections.values()) {
            if(s.panel.isVisible()) {
                if(name != null) {
                    name = null;
                    break;
                } else {
                    name = s.name;
                }
            }
        }
        headerLabel.setVisible(name != null);
        if(name != null) headerLabel.setText(name);
    }


    /**
     * The element text holds the comma-joined visible identifiers, and the collapsed attribute is
     * written only when the pane is collapsed.
     */
    public Element stateToXml(String elementName) {
        Element elem = new Element(elementName);
        elem.setText(stateToString());
        if(isCollapsed()) {
            elem.setAttribute("collapsed", "true");
        }
        return elem;
    }

    public void stateFromXml(Element element) {
        stateFromString(element.getText());
        // Any collapsed attribute counts as collapsed, whatever its value. dontSavePrefs is not
        // set here, so restoring from XML also writes preferences when a key exists.
        setCollapsed(element.getAttribute("collapsed") != null);
    }


    /**
     * Visible sections "a" and "b" yield "a,b" in HashMap iteration order; an identifier
     * containing a comma would not survive being read back.
     */
    private String stateToString() {
        List<String> ids = new ArrayList<String>();
        for(Map.Entry<String, Section> curr : sections.entrySet()) {
            if(curr.getValue().panel.isVisible()) {
                ids.add(curr.getKey());
            }
        }
        return StringUtilities.join(",", ids);
    }

    private void stateFromString(String idsStr) {
        // Null or empty input leaves the current expansion untouched, unlike a list of unknown
        // identifiers, which first hides everything and then expands nothing.
        if(idsStr == null || idsStr.length() == 0) {
            return;
        }

        String[] ids = idsStr.split(",");
        clearSelection();
        for(String id : ids) {
            _setExpanded(id, true);
        }
    }

    private void savePreferences() {
        // Both the identifier list and the collapsed flag are written, the flag under the key with
        // COLLAPSED_SUFFIX appended.
        if (preferencesKey == null || dontSavePrefs) return;

        String state = stateToString();
        PREFS.put(preferencesKey, state);
        PREFS.putBoolean(preferencesKey + COLLAPSED_SUFFIX, isCollapsed());
    }

    private boolean dontSavePrefs = false;

    /**
     * Only the content column and header area are hidden; the tab bar stays visible. The collapsed
     * state is read back from the scroll pane's visibility rather than kept in a separate field.
     */
    public void setCollapsed(boolean collapsed) {
        scroll.setVisible(!collapsed);
        topPanel.setVisible(!collapsed);
        collapseButton.setIcon(IconUtilities.getIcons(collapsed ? "expand16.png" : "collapse16.png").getIcon16());
        collapseButton.setRolloverIcon(IconUtilities.getIcons(collapsed ? "expand16_dark.png" : "collapse16_dark.png").getIcon16());
        savePreferences();
    }

    private boolean isCollapsed() {
        return !scroll.isVisible();
    }

    private static final String COLLAPSED_SUFFIX = "_collapsed";

    @Override
    public void loadPreferences() {
        if(preferencesKey == null) {
            return;
        }
        // A missing entry gives a null string, which leaves the sections as they are; the
        // collapsed flag defaults to false.
        dontSavePrefs = true;
        stateFromString(PREFS.get(preferencesKey, null));
        setCollapsed(PREFS.getBoolean(preferencesKey + COLLAPSED_SUFFIX, false));
        dontSavePrefs = false;
    }

    @Override
    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
        // The zoom panel sits above the header strip in topPanel and is hidden with it when the
        // pane collapses.
        topPanel.add(zoomPanel, BorderLayout.NORTH);
    }

    @Override
    public void setOptionsAction(GeneiousAction.SubMenu menu) {
        this.optionsButton = menu.asToolbarButton();
        optionsButton.setIcon(IconUtilities.getIcons("grayCog16.png").getIcon16());
        setupSpecialButton(optionsButton);
        optionsButton.setContentAreaFilled(false);
        optionsButton.setBorderPainted(false);
        optionsButton.setRolloverIcon(IconUtilities.getIcons("grayCog16_dark.png").getIcon16());
        optionsButton.setText(null);
        // Inserted at index 0 so it sits above the collapse button; the width is pinned so
        // BoxLayout cannot widen the button column, while the height is unbounded.
        specialButtonPanel.add(optionsButton, 0);
        specialButtonPanel.setMaximumSize(new Dimension(specialButtonPanel.getPreferredSize().width, Integer.MAX_VALUE));
    }

    private void setupSpecialButton(AbstractButton button) {
        // The minimum height is forced to 16. On Mac only the margins are zeroed; elsewhere a
        // 2-pixel top and left gap is wrapped around the existing border.
        button.setMinimumSize(new Dimension(button.getMinimumSize().width, 16));

        if(SystemUtilities.isMac()) {
            button.setMargin(new Insets(0,0,0,0));
        }
        else {
            button.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(2, 2, 0, 0), button.getBorder()));
        }
    }

    /** Sets the Icon for the specified section.  If a section with the specified identifier is not found does nothing. */
    public void setIcon(String identifier, Icon icon) {
        Section section = sections.get(identifier);
        if(section != null) {
            section.button.setIcon(icon);
        }
    }

    /**
     * Hides the collapse button, zoom panel and options button, draws a full gray border and
     * returns this pane itself; the zoom panel stays in topPanel but hidden.
     */
    public JPanel getMainPanel() {
        collapseButton.setVisible(false);
        if(zoomPanel != null) {
            zoomPanel.setVisible(false);
            zoomPanel = null;
        }
        if(optionsButton != null) {
            optionsButton.setVisible(false);
        }
        setBorder(new MatteBorder(1, 1, 1, 1, Color.gray));

        return this;
    }

    /**
     * One record per identifier; options is null for sections added with a bare panel.
     */
    private static final class Section {
        final TabButton button;
        final Options options;
        final JPanel panel;
        final String name;

        private Section(TabButton button, Options options, JPanel panel, String name) {
            this.button = button;
            this.options = options;
            this.panel = panel;
            this.name = name;
        }
    }

    /**
     * A custom-painted tab; mouseIn and mouseDown track hover and press for paintComponent.
     */
    private final class TabButton extends JToggleButton {
        private Icon hammerTime;
        private boolean mouseIn = false;
        private boolean mouseDown = false;
        private int index;

        private TabButton(Icon icon, ToggleButtonModel model, int index) {
            super(icon);
            // Built from the single image loaded in the constructor. A primary-button press with
            // both Ctrl and Alt held swaps the tab's icon to this one, and it is also drawn
            // whenever the tab has no icon.
            hammerTime = new AnimatedIcon(new Image[] {hammerTimeImage}, 20);
            setModel(model);
            this.index = index;
            setBorderPainted(false);
            setOpaque(true);
            setFocusable(false);

            addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                    if(e.getButton() == MouseEvent.BUTTON1) {
                        if((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) {
                            setIcon(hammerTime);
                        } else {
                            mouseDown = true;
                            repaint();
                        }
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    mouseDown = false;
                    repaint();
                }

                public void mouseEntered(MouseEvent e) {
                    mouseIn = true;
                    repaint();
                }

                public void mouseExited(MouseEvent e) {
                    mouseIn = false;
                    repaint();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // The first tab is one pixel taller because it alone draws a top border, which
            // paintComponent offsets by 1.
            return new Dimension(31, getParent().getComponent(0) == this ? 31 : 30);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(getPreferredSize().width, 16);
        }

        protected void paintComponent(Graphics g) {
            boolean first = getParent().getComponent(0) == this;
            boolean nextIsSelected = false;
            // The next tab is looked up in the parent at position index + 1; a collapsed pane
            // never shows a selected neighbour.
            if(!isCollapsed() && getParent().getComponentCount() > index + 1) {
                nextIsSelected = ((TabButton)getParent().getComponent(index + 1)).isSelected();
            }
            int offset = first ? 1:0;

            // A selected tab in an expanded pane fills its full width and skips the shadow lines,
            // so it merges with the content on its left; other tabs leave 3 pixels of dark
            // background at the right.
            int width = isSelected() && !isCollapsed() ? getWidth() : getWidth() - 3;
            g.setColor(DARK_BACKGROUND);
            g.fillRect(0, 0, getWidth(), getHeight());
            boolean selectedState = isSelected() && !isCollapsed();

            if(selectedState) {
                g.setColor(PANEL_COLOR);
                g.fillRect(0, offset, width - 1, getHeight() - 1 - offset);
            } else if (!(mouseDown && mouseIn)) {
                g.setColor(PANEL_COLOR);
                g.fillRect(0, offset, width - 1, getHeight() - 1 - offset);
                if(!mouseIn) {
                    g.setColor(new Color(0, 0, 0, 20));
                    g.fillRect(0, offset, width - 1, getHeight() - 1 - offset);
                }
            }

            g.setColor(Color.gray);
            // Single gray pixels at the two right-hand corners, together with the shortened edge
            // lines, give rounded corners.
            g.fillRect(width - 2, offset, 1, 1);
            g.fillRect(width - 2, getHeight() - 2, 1, 1);

            if(first) {
                g.drawLine(0, 0, width - 3, 0);
            }

            g.drawLine(width - 1, 1 + offset, width - 1, getHeight() - 3);
            g.drawLine(0, getHeight() - 1, width - 3, getHeight() - 1);

            if(!selectedState) {
                g.drawLine(0, 0, 0, getHeight() - 2);

                g.setColor(new Color(0, 0, 0, 50));
                g.drawLine(1, 0, 1, getHeight() - 2);
                g.setColor(new Color(0, 0, 0, 20));
                g.drawLine(2, 0, 2, getHeight() - 2);

                // Only the first tab draws a top line, so the tab above a selected tab extends its
                // bottom line across the full width to close the selected tab's top edge.
                if (nextIsSelected) {
                    g.setColor(Color.gray);
                    g.drawLine(0, getHeight() - 1, width, getHeight() - 1);
                }
            }

            Icon i = getIcon();
            if(i == null ) {
                i = hammerTime;
            }
            // The icon is centred in the painted width, then shifted left by 1 and down by offset;
            // for example, a 16-pixel icon on an unselected non-first tab with width 28 and height
            // 30 is drawn at x 5, y 7.
            i.paintIcon(this, g, (width - i.getIconWidth())/2 - 1, (getHeight() - i.getIconHeight())/2 + offset);
        }
    }
}
