package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * GeneiousActionOptions encapsulates options and preferences for a
 * {@link com.nordedex.geneious.publicapi.plugin.GeneiousAction}.
 * This enables settings that should be consistent for all implementations of a plugin to be set.
 * For example, if all actions for a plugin should be in the Sequence menu, but different actions
 * are created in different methods, the options object could be set to do this.
 *
 * @see GeneiousAction
 */
public class GeneiousActionOptions {
    /**
     * Default position used for the main menu, popup menu and main toolbar
     */
    public static final double DEFAULT_POSITION = 0.5;

    /**
     * Main menus that plugins can be added to
     */
    public enum MainMenu {
        NotPresent, File, Collaboration, Edit, View, Tools, Sequence, AnnotateAndPredict, Grid, Import, Export, Help, Pro
    }

    /**
     * Categories for organising Actions.
     */
    public enum Category {
       None, Alignment, TreeBuilding, GenomeVsGenomeAlignment, StructureAlignment
    }

    private Category category;
    private String name;
    private MainMenu menuLocation;
    private double menuPosition = DEFAULT_POSITION;
    private double popupPosition = DEFAULT_POSITION;
    private double toolbarPosition = DEFAULT_POSITION;

    /**
     * Once any getter that sets this flag has run, every setter throws IllegalStateException, so
     * the options are frozen after the first such read. getName, the icon getters and the position
     * getters do not set it.
     */
    private boolean getterCalled = false;

    private boolean isInPopupMenu = false;
    private boolean isInToolbar = false;
    private Icons icons;
    private String description;
    private KeyStroke shortcut;
    private boolean isProOnly;

    private final String identifier;

    private GeneiousActionOptions parentOptions;

    private String toolbarName;
    private List<Double> submenuDividers = new ArrayList<Double>();

    /**
     * Default constructor for actions without submenus, in the None category, and not in any menu
     *
     * @param name the name of the action
     */
    public GeneiousActionOptions(String name) {
        this(name, null);
    }

    /**
     * Default constructor for actions without submenus, in the None category, and not in any menu or toolbar
     *
     * @param name        the name of the action
     * @param description the description of the action, may be null
     */
    public GeneiousActionOptions(String name, String description) {
        this(name, description, null);
    }

    /**
     * Default constructor for actions without submenus, in the None category, and not in any menu or toolbar
     *
     * @param name        the name of the action
     * @param description the description of the action, may be null
     * @param icons       The action's icons
     * @see Icons
     */
    public GeneiousActionOptions(String name, String description, Icons icons) {
        this(name, description, icons, Category.None);
    }

    /**
     * Constructor for actions that have no keyboard shortcut, aren't in any menu or toolbar and aren't Pro only
     *
     * @param name        the name of the action
     * @param description the description of the action, may be null
     * @param icons       The action's icons
     * @param category    The category this action belongs to.
     * @see Icons
     * @see Category
     */
    public GeneiousActionOptions(String name, String description, Icons icons, Category category) {
        this(name, description, icons, category, MainMenu.NotPresent, false, false, null, false);
    }

    /**
     * Main constructor for a GeneiousActionOptions instance
     *
     * @param name              the name of the action
     * @param description       the description of the action, may be null
     * @param icons             The action's icons
     * @param category          The category this action belongs to.
     * @param menu              a constant giving this action's menu position, null means NotPresent
     * @param isInPopupMenu     Whether or not the action should be put in the popup menu
     * @param isInMainToolbar   Whether or not the action should be put in the main toolbar
     * @param shortcut          Shortcut for this GeneiousAction.
     * @param isProOnly         True if the user must be Geneious Pro for this action to be available
     * @see Icons
     * @see Category
     */
    @Deprecated
    public GeneiousActionOptions(String name, String description, Icons icons, Category category, MainMenu menu, boolean isInPopupMenu, boolean isInMainToolbar, KeyStroke shortcut, boolean isProOnly) {
        // The name is assigned before the null check, but the throw stops construction, so no
        // instance ever holds a null name.
        this.name = name;
        if (name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        } 
        this.description = description;
        // Fixed at construction, for example name "Align" with a null description gives
        // "Align:null". setName and setDescription change neither this nor the preference key
        // below.
        this.identifier = name + ":" + description;
        // The preference key is derived from the identifier, so two actions with the same name and
        // description share one user shortcut override.
        this.overrideShortcutCode = "overrideShortcut-"+identifier;
        // A null menu is stored as NotPresent, so the constructed options never hold a null menu
        // location.
        if (menu == null) {
            menu = MainMenu.NotPresent;
        }
        this.menuLocation = menu;
        this.isInPopupMenu = isInPopupMenu;
        this.shortcut = shortcut;
        // NULL_ICONS stands in for null, so the icon getters can call through icons without a null
        // check.
        if(icons == null) {
            icons = NULL_ICONS;
        }
        this.icons = icons;
        this.isInToolbar = isInMainToolbar;
        if(category == null) {
            category = Category.None;
        }
        this.category = category;
        this.isProOnly = isProOnly;
    }

    /**
     * Copy constructor
     * @param toCopy GeneiousActionOptions to be copied
     */
    protected GeneiousActionOptions(GeneiousActionOptions toCopy) {
        // Delegates to the four-argument constructor, which resets menu, toolbar, popup and
        // shortcut. Every field is then overwritten from toCopy. Fields are read directly, so
        // toCopy is not frozen, and the copy starts unfrozen.
        this(toCopy.name, toCopy.description, toCopy.icons, toCopy.category);
        isProOnly = toCopy.isProOnly;
        menuLocation = toCopy.menuLocation;
        menuPosition = toCopy.menuPosition;
        isInToolbar = toCopy.isInToolbar;
        toolbarPosition = toCopy.toolbarPosition;
        isInPopupMenu = toCopy.isInPopupMenu;
        popupPosition = toCopy.popupPosition;
        shortcut = toCopy.shortcut;
        // A new list, so dividers added to the copy do not appear in toCopy.
        submenuDividers = new ArrayList<Double>(toCopy.submenuDividers);
        toolbarName = toCopy.toolbarName;
        parentOptions = toCopy.parentOptions;
    }

    /**
     * @return a copy of these options.  Subclasses must override this method to return an instance of the correct type
     */
    protected GeneiousActionOptions createCopy() {
        // Used by createSubmenuActionOptions. Overriding keeps the subclass type in submenu
        // options.
        return new GeneiousActionOptions(this);
    }

    /**
     * Set this action to appear in the specified main menu at {@link #DEFAULT_POSITION}.
     *
     * @param menu the menu, may be null
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu) {
        return setMainMenuLocation(menu, DEFAULT_POSITION);
    }

    /**
     * Set this action to appear in the specified main menu.
     *
     * @param menu the menu, may be null
     * @param mainMenuPosition The position this should be displayed at in the main menu, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu, double mainMenuPosition) {
        // Throws if the options are already frozen. The menu is stored as given, with no null
        // mapping.
        assertGetterNotBeenCalled();
        this.menuLocation = menu;
        this.menuPosition = mainMenuPosition;
        return this;
    }

    /**
     * Sets whether this action should appear in the main toolbar, at {@link #DEFAULT_POSITION}.
     *
     * @param isInMainToolbar Whether the action should be in the main toolbar
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar) {
        return setInMainToolbar(isInMainToolbar, DEFAULT_POSITION);
    }

    /**
     * Sets whether this action should appear in the main toolbar. If specified, the action will appear at
     * the given position
     *
     * @param isInMainToolbar Whether the action should be in the main toolbar
     * @param mainToolbarPosition The position this should be displayed at in the main toolbar, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar, double mainToolbarPosition) {
        assertGetterNotBeenCalled();
        this.isInToolbar = isInMainToolbar;
        this.toolbarPosition = mainToolbarPosition;
        return this;
    }

    /**
     * Sets whether this action should appear in the top level popup menu, at {@link #DEFAULT_POSITION}.
     *
     * @param isInPopupMenu true if the action should appear in the popup menu, false otherwise
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu) {
        return setInPopupMenu(isInPopupMenu, DEFAULT_POSITION);
    }

    /**
     * Sets whether this action should appear in the top level popup menu. If specified, the action will appear at the
     * given position
     *
     * @param isInPopupMenu true if the action should appear in the popup menu, false otherwise
     * @param popupMenuPosition The position this should be displayed at in the top level popup menu, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu, double popupMenuPosition) {
        assertGetterNotBeenCalled();
        this.isInPopupMenu = isInPopupMenu;
        this.popupPosition = popupMenuPosition;
        return this;
    }

    public GeneiousActionOptions setShortcutKey(KeyStroke shortcutKey) {
        assertGetterNotBeenCalled();
        this.shortcut = shortcutKey;
        return this;
    }

    /**
     * Sets whether this action should appear only in Geneious Pro
     *
     * @param proOnly true if the action should only appear in Geneious Pro, false otherwise
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setProOnly(boolean proOnly) {
        assertGetterNotBeenCalled();
        this.isProOnly = proOnly;
        return this;
    }


    /**
     * Shared guard for every public setter. It does not cover the package-private setName,
     * setIcons and setDescription.
     */
    private void assertGetterNotBeenCalled() {
        if(getterCalled) {
            throw new IllegalStateException("Set methods cannot be called on GeneiousActionOptions once a get method has" +
                    "been called (set methods must be called immediately after constructing the options).");
        }
    }

    /**
     * Adds a divider (horizontal line) at the given position in the popup/main menus.
     * This is used to separate groups of related menu items.
     *
     * @param position The position, from 0 to 1, that the divider should appear at.
     *                 e.g. to split a menu into thirds, you would place dividers at 1/3 and 2/3.
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions addSubmenuDivider(double position) {
        // Positions are neither checked against 0 to 1 nor sorted, and duplicates are kept.
        assertGetterNotBeenCalled();
        submenuDividers.add(position);
        return this;
    }

    /**
     * @return The positions between 0 and 1 where dividers should be drawn for the submenu this options represents.
     */
    public List<Double> getSubmenuDividerPositions() {
        // Returns the live list. Changes made through it are not blocked once the options are
        // frozen.
        return submenuDividers;
    }

    /**
     * Creates options for an action that should appear in a submenu of a previously defined action.
     * <p/>
     * Sub menus can only be nested one level deep. i.e. A submenu action can't be the parent options for another
     * action
     *
     * @param parentOptions Options for the action that should appear in the top level menu item
     * @param childOptions  Options for the action that should appear inside the submenu under the top level menu item.
     * @return Options for the action that should appear in the submenu
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parentOptions, GeneiousActionOptions childOptions) {
        // Only one level of nesting is allowed. Calling getParentOptions here also freezes
        // parentOptions.
        if (parentOptions.getParentOptions() != null) {
            throw new UnsupportedOperationException("Submenus in submenus is not yet supported");
        }
        // childOptions itself is left unchanged. The copy is unfrozen, so setters can still be
        // called on the returned options.
        GeneiousActionOptions toReturn = childOptions.createCopy();
        toReturn.parentOptions = parentOptions;
        return toReturn;
    }

    /**
     * @return The options for the parent action of the action described by these options.
     *         This GeneiousActionOptions may be null.
     */
    public final GeneiousActionOptions getParentOptions() {
        getterCalled = true;
        return parentOptions;
    }

    /**
     * @return a constant describing this action's location in the menu bar
     */
    public final MainMenu getMainMenuLocation() {
        getterCalled = true;
        return menuLocation;
    }

    /**
     * @return the name of this action
     */
    public final String getName() {
        return name;
    }

    /**
     * @return true if this action should be available from a document's popup menu
     */
    public final boolean isInPopupMenu() {
        getterCalled = true;
        return isInPopupMenu;
    }

    /**
     * Returns a 32x32 image associated with this action
     *
     * @return a 32x32 image associated with this action (may be null)
     */
    public final Icon getIcon32() {
        return icons.getIcon32();
    }

    /**
     * Returns a 24x24 image associated with this action.
     *
     * @return a 24x24 image associated with this action (may be null)
     */
    public final Icon getIcon24() {
        return icons.getIcon24();
    }

    /**
     * Returns a 16x16 image associated with this action.
     *
     * @return a 16x16 image associated with this action (may be null)
     */
    public final Icon getIcon16() {
        return icons.getIcon16();
    }

    /**
     * Returns the Icons used by the Action
     *
     * @return The icons used by the Action
     */
    public final Icons getIcons() {
        return icons;
    }

    /**
     * @return true if this action should be displayed in the main toolbar
     */
    public final boolean isInMainToolbar() {
        getterCalled = true;
        return isInToolbar;
    }

    /**
     * @return the description of this action
     */
    public final String getDescription() {
        getterCalled = true;
        return description;
    }

    /**
     * @return the shortcut for this action, taking any user override into account, or null if there is none.
     */
    public final KeyStroke getShortcut() {
        getterCalled = true;
        // Order of precedence: the "noShortcut" marker means no shortcut. A parseable override is
        // used next. Otherwise, including for a malformed stored value, the default shortcut is
        // returned.
        String override = PREFS.get(overrideShortcutCode, null);
        if(NO_SHORTCUT_PREF_VALUE.equals(override)) {
            return null;
        }
        if(override != null) {
            KeyStroke keyStroke = keyStrokeFromString(override);
            if(keyStroke != null) {
                return keyStroke;
            }
        }
        return shortcut;
    }

    /**
     * Returns the Category the action belongs to
     *
     * @return the Category the action belongs to
     */
    public final Category getCategory() {
        getterCalled = true;
        return category;
    }

    /**
     * @return true if the action is Geneious Pro only
     */
    public final boolean isProOnly() {
        getterCalled = true;
        return isProOnly;
    }

    /**
     * @return the identifier of this action
     */
    public final String getIdentifier() {
        getterCalled = true;
        return identifier;
    }

    /**
     * Returns the toolbar name to display for this action. Defaults to the full name without the "..." suffix
     *
     * @return the name for this action to display in the toolbar
     */
    public String getToolbarName() {
        // For example "Align..." becomes "Align". Only one trailing "..." is removed. An explicit
        // toolbarName is returned unchanged.
        getterCalled = true;
        if (toolbarName == null) {
            String name = getName();
            if (name.endsWith("...")) {
                name = name.substring(0, name.length() - 3);
            }
            return name;
        } else {
            return toolbarName;
        }
    }

    /**
     * Returns the position this item should appear at in the main menu, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     *
     * @return the position this item should appear at in the main menu
     */
    public double getMainMenuPosition() {
        return menuPosition;
    }

    /**
     * Returns the position this item should appear at in the popup menu, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     *
     * @return the position this item should appear at in the popup menu
     */
    public double getPopupMenuPosition() {
        return popupPosition;
    }

    /**
     * Returns the position this item should appear at in the main toolbar, between 0 and 1,
     * where 0 is near the beginning and 1 near the end. If not specified, DEFAULT_POSITION is used.
     *
     * @return the position this item should appear at in the main toolbar
     */
    public double getMainToolbarPosition() {
        return toolbarPosition;
    }

    /**
     * Sets the name to display for this action in the toolbar.
     *
     * @param toolbarName the name for this action to display in the toolbar.
     * @return this GeneiousActionOptions instance
     */
    public GeneiousActionOptions setToolbarName(String toolbarName) {
        assertGetterNotBeenCalled();
        this.toolbarName = toolbarName;
        return this;
    }

    /**
     * These package-private setters skip the frozen check and do not update identifier or
     * overrideShortcutCode.
     */
    void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.name = name;
    }

    void setIcons(Icons icons) {
        // Applies the same null-to-NULL_ICONS rule as the constructor.
        this.icons = icons == null ? NULL_ICONS : icons;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * One preferences node, for the package of GeneiousAction, is shared by all actions. Entries
     * are kept apart by overrideShortcutCode.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(GeneiousAction.class);
    private final String overrideShortcutCode;



    /**
     * Ignores any user override, and unlike getShortcut it does not freeze the options.
     */
    public KeyStroke getDefaultShortcut() {
        return shortcut;
    }

    /**
     * Allows a shortcut to be overridden (e.g. by the user in a preferences panel).
     * Passing null removes the shortcut.
     *
     * @param keyStroke the new Shortcut, or null can be used to disable a shortcut.
     */
    public void setOverrideShortcut(KeyStroke keyStroke) {
       // A null keyStroke stores the "noShortcut" marker rather than removing the key. getShortcut
       // then returns null instead of falling back to the default.
       if(keyStroke != null) {
           PREFS.put(overrideShortcutCode, keyStrokeToString(keyStroke));
       }
       else {
           PREFS.put(overrideShortcutCode, NO_SHORTCUT_PREF_VALUE);
       }
        // The listener list is copied under the same class lock used by the static add and remove
        // methods. Callbacks run outside the lock, so a listener may add or remove listeners while
        // being notified.
        final List<ShortcutChangeListener> listeners;
        synchronized (GeneiousActionOptions.class) {
            listeners = new ArrayList<ShortcutChangeListener>(shortcutChangeListeners);
        }
        for (ShortcutChangeListener shortcutChangeListener : listeners) {
            // getIdentifier freezes these options. Listeners receive the resolved shortcut, which
            // is null when it has been disabled.
            shortcutChangeListener.shortcutChanged(getIdentifier(), getShortcut());
        }
    }

    private static final String NO_SHORTCUT_PREF_VALUE = "noShortcut";

    private static String keyStrokeToString(KeyStroke keyStroke) {
        // Stored as "keyCode.modifiers", for example key code 65 with modifiers 0 is stored as
        // "65.0".
        return ""+keyStroke.getKeyCode()+"."+keyStroke.getModifiers();
    }

    private static KeyStroke keyStrokeFromString(String override) {
        // Any value that does not split into exactly two integers returns null, so getShortcut
        // uses the default. For example "65." splits into one part.
        String[] parts = override.split("\\.");
        if(parts.length != 2) {
            return null;
        }
        try {
            return KeyStroke.getKeyStroke(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }


    /**
     * Static and shared by every instance. Access is guarded by the class lock. Duplicates are
     * allowed, so a listener added twice is notified twice, and remove drops only one occurrence.
     */
    private static final List<ShortcutChangeListener> shortcutChangeListeners = new ArrayList<ShortcutChangeListener>();

    public static synchronized void addShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.add(listener);
    }
    public static synchronized void removeShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.remove(listener);
    }


    public interface ShortcutChangeListener {
        void shortcutChanged(String actionIdentifier, KeyStroke keyStroke);
    }

    /**
     * A single shared instance, used wherever icons are null.
     */
    private static final Icons NULL_ICONS = new Icons(null, null);

}
