package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * An action shown in menus, toolbars and popup menus. Where it appears, its icons and its shortcut
 * come from its {@link GeneiousActionOptions}; the name, description and icons can be changed later
 * and the buttons and menu items showing the action follow.
 */
public abstract class GeneiousAction extends AbstractAction {
    private final GeneiousActionOptions options;
    /**
     * Set once setDescription is called; until then the description comes from the options, read
     * only when first needed so the options can still be set up after the action is made.
     */
    private String description;
    private boolean descriptionSet = false;

    public GeneiousAction(GeneiousActionOptions options) {
        if (options == null) {
            throw new NullPointerException("options cannot be null");
        }
        this.options = options;
        putValue(NAME, options.getName());
        Icons icons = options.getIcons();
        if (icons != null) {
            putValue(SMALL_ICON, icons.getIcon16());
        }
    }

    public GeneiousAction(String name) {
        this(new GeneiousActionOptions(name));
    }

    public GeneiousAction(String name, String description) {
        this(new GeneiousActionOptions(name, description));
    }

    public GeneiousAction(String name, String description, Icons icons) {
        this(new GeneiousActionOptions(name, description, icons));
    }

    /**
     * @deprecated use {@link #GeneiousAction(GeneiousActionOptions)}
     */
    @Deprecated
    public GeneiousAction(String name, String description, Icons icons, GeneiousActionOptions.Category category, GeneiousActionOptions.MainMenu mainMenuLocation,
                          boolean isInPopupMenu, boolean isInMainToolbar, KeyStroke shortcut) {
        this(new GeneiousActionOptions(name, description, icons, category, mainMenuLocation, isInPopupMenu, isInMainToolbar, shortcut, false));
    }

    /**
     * Makes an action with a copy of another action's options, which can still be changed.
     */
    public GeneiousAction(GeneiousAction action) {
        this(action.getOptions().createCopy());
    }

    public final GeneiousActionOptions getOptions() {
        return options;
    }

    @Override
    public Object getValue(String key) {
        if (SHORT_DESCRIPTION.equals(key)) {
            return getDescription();
        }
        if (ACCELERATOR_KEY.equals(key)) {
            return getShortcut();
        }
        return super.getValue(key);
    }

    public String getName() {
        return (String) super.getValue(NAME);
    }

    public void setName(String name) {
        options.setName(name);
        putValue(NAME, name);
    }

    public String getDescription() {
        return descriptionSet ? description : options.getDescription();
    }

    public void setDescription(String description) {
        String old = getDescription();
        this.description = description;
        descriptionSet = true;
        firePropertyChange(SHORT_DESCRIPTION, old, description);
    }

    public void setIcons(Icons icons) {
        options.setIcons(icons);
        putValue(SMALL_ICON, options.getIcons() == null ? null : options.getIcons().getIcon16());
    }

    public Icons getIcons() {
        return options.getIcons();
    }

    public Icon getIcon16() {
        return options.getIcon16();
    }

    public Icon getIcon24() {
        return options.getIcon24();
    }

    public String getIdentifier() {
        return options.getIdentifier();
    }

    public KeyStroke getShortcut() {
        return options.getShortcut();
    }

    public GeneiousActionOptions.MainMenu getMainMenuLocation() {
        return options.getMainMenuLocation();
    }

    public boolean isInPopupMenu() {
        return options.isInPopupMenu();
    }

    public boolean isInMainToolbar() {
        return options.isInMainToolbar();
    }

    public boolean isProOnly() {
        return options.isProOnly();
    }

    /**
     * Sets where the action appears in the main menus. Must be called before the action is shown.
     *
     * @return this action
     */
    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu menu) {
        options.setMainMenuLocation(menu);
        return this;
    }

    public GeneiousAction setMainMenuLocation(GeneiousActionOptions.MainMenu menu, double position) {
        options.setMainMenuLocation(menu, position);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean isInPopupMenu, double position) {
        options.setInPopupMenu(isInPopupMenu, position);
        return this;
    }

    public GeneiousAction setInMainToolbar(boolean isInMainToolbar, double position) {
        options.setInMainToolbar(isInMainToolbar, position);
        return this;
    }

    public GeneiousAction setInMainToolbar(boolean isInMainToolbar) {
        options.setInMainToolbar(isInMainToolbar);
        return this;
    }

    public GeneiousAction setInPopupMenu(boolean isInPopupMenu) {
        options.setInPopupMenu(isInPopupMenu);
        return this;
    }

    public GeneiousAction setProOnly(boolean proOnly) {
        options.setProOnly(proOnly);
        return this;
    }

    /**
     * @param shortcut the key that runs the action, or null for none.
     * @return this action
     */
    public GeneiousAction setShortcutKey(KeyStroke shortcut) {
        options.setShortcutKey(shortcut);
        return this;
    }

    /**
     * @return a button for this action, for toolbars outside the main one.
     */
    public AbstractButton asToolbarButton() {
        if (isProOnly()) {
            return new ProOnlyComponents.Button(this);
        }
        return new GButton(this);
    }

    /**
     * @return a menu item for this action (a separator for a divider, a menu for a sub menu).
     */
    public JComponent asMenuItem() {
        if (isProOnly()) {
            return new ProOnlyComponents.MenuItem(this);
        }
        return new GMenuItem(this);
    }

    /**
     * @return the actions sorted by their main menu position; actions at the same position keep
     * their order.
     */
    public static List<GeneiousAction> getActionsInMainMenuOrder(List<GeneiousAction> actions) {
        List<GeneiousAction> sorted = new ArrayList<GeneiousAction>(actions);
        Collections.sort(sorted, new Comparator<GeneiousAction>() {
            public int compare(GeneiousAction a, GeneiousAction b) {
                return Double.compare(a.getOptions().getMainMenuPosition(), b.getOptions().getMainMenuPosition());
            }
        });
        return sorted;
    }

    /**
     * @return the actions sorted by their popup menu position; actions at the same position keep
     * their order.
     */
    public static List<GeneiousAction> getActionsInPopupMenuOrder(List<GeneiousAction> actions) {
        List<GeneiousAction> sorted = new ArrayList<GeneiousAction>(actions);
        Collections.sort(sorted, new Comparator<GeneiousAction>() {
            public int compare(GeneiousAction a, GeneiousAction b) {
                return Double.compare(a.getOptions().getPopupMenuPosition(), b.getOptions().getPopupMenuPosition());
            }
        });
        return sorted;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * An action that is on or off, shown as a toggle button or check box menu item.
     */
    public static abstract class ToggleAction extends GeneiousAction {
        /**
         * The state last reported to actionToggled. A button bound to this action changes the
         * selected state itself before the action is performed; a direct call does not, and is
         * then taken as a toggle.
         */
        private boolean lastState;

        public ToggleAction(GeneiousActionOptions options) {
            this(options, false);
        }

        public ToggleAction(GeneiousActionOptions options, boolean selected) {
            super(options);
            setSelected(selected);
        }

        /**
         * Called when the user switches the action on or off.
         *
         * @param e        the event that toggled the action.
         * @param selected the new state.
         */
        public abstract void actionToggled(ActionEvent e, boolean selected);

        public final void actionPerformed(ActionEvent e) {
            boolean selected = isSelected();
            if (selected == lastState) {
                selected = !selected;
                putValue(SELECTED_KEY, selected);
            }
            lastState = selected;
            actionToggled(e, selected);
        }

        public boolean isSelected() {
            return Boolean.TRUE.equals(getValue(SELECTED_KEY));
        }

        /**
         * Sets the state without calling actionToggled.
         */
        public void setSelected(boolean selected) {
            lastState = selected;
            putValue(SELECTED_KEY, selected);
        }

        @Override
        public AbstractButton asToolbarButton() {
            if (isProOnly()) {
                return new ProOnlyComponents.ToggleButton(this);
            }
            return new JToggleButton(this);
        }

        @Override
        public JComponent asMenuItem() {
            if (isProOnly()) {
                return new ProOnlyComponents.CheckBoxMenuItem(this);
            }
            return new JCheckBoxMenuItem(this);
        }
    }

    /**
     * An action that opens a menu of other actions.
     */
    public static class SubMenu extends GeneiousAction {
        public static final String SUB_MENU_ACTIONS_PROPERTY = "subMenuActions";
        private List<GeneiousAction> subMenuActions;

        public SubMenu(GeneiousActionOptions options, List<GeneiousAction> subMenuActions) {
            super(options);
            this.subMenuActions = new ArrayList<GeneiousAction>(subMenuActions);
        }

        public List<GeneiousAction> getSubMenuActions() {
            return Collections.unmodifiableList(subMenuActions);
        }

        public void setSubMenuActions(List<GeneiousAction> subMenuActions) {
            List<GeneiousAction> old = this.subMenuActions;
            this.subMenuActions = new ArrayList<GeneiousAction>(subMenuActions);
            firePropertyChange(SUB_MENU_ACTIONS_PROPERTY, old, this.subMenuActions);
        }

        /**
         * Shows the sub menu under the button (or component) the event came from.
         */
        public void actionPerformed(ActionEvent e) {
            if (e != null && e.getSource() instanceof JComponent) {
                JComponent source = (JComponent) e.getSource();
                JPopupMenu popup = new GPopupMenu();
                for (GeneiousAction action : subMenuActions) {
                    popup.add(action.asMenuItem());
                }
                popup.show(source, 0, source.getHeight());
            }
        }

        @Override
        public AbstractButton asToolbarButton() {
            return new GButton(this);
        }

        /**
         * @return a menu whose items are rebuilt from the current sub menu actions each time it
         * opens.
         */
        @Override
        public JComponent asMenuItem() {
            final JMenu menu = isProOnly() ? new ProOnlyComponents.Menu(getName()) : new JMenu(getName());
            Icons icons = getIcons();
            if (icons != null) {
                menu.setIcon(icons.getIcon16());
            }
            menu.setEnabled(isEnabled());
            menu.addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent e) {
                    menu.removeAll();
                    for (GeneiousAction action : subMenuActions) {
                        menu.add(action.asMenuItem());
                    }
                }

                public void menuDeselected(MenuEvent e) {
                }

                public void menuCanceled(MenuEvent e) {
                }
            });
            for (GeneiousAction action : subMenuActions) {
                menu.add(action.asMenuItem());
            }
            return menu;
        }
    }

    /**
     * Marks a place in a menu where a separator line goes.
     */
    public static class Divider extends GeneiousAction {
        public Divider() {
            super(new GeneiousActionOptions(""));
        }

        public void actionPerformed(ActionEvent e) {
        }

        @Override
        public JComponent asMenuItem() {
            return new JPopupMenu.Separator();
        }
    }
}
