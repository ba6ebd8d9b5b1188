/*
 * Holds where and how an action is presented: main menu and position, popup menu, main toolbar,
 * shortcut, icons, category, and whether workflows and search can use it. Most setters return this
 * so they can be chained, and those guarded by checkNotRead throw once any getter that sets
 * getCalled has run, so configuration must finish before the options are read. getShortcut first
 * consults a shared Preferences node under a key derived from the fixed name:description
 * identifier and falls back to the constructor's shortcut. setOverrideShortcut writes that node
 * and notifies the static listener list.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Options for a GeneiousAction instance.
 */
public class GeneiousActionOptions {

    /**
     * Midpoint of the 0..1 position range; the one-argument placement setters and the initial
     * field values use it.
     */
    public static final double DEFAULT_POSITION = 0.5;
    /**
     * Shared preset placed in the popup menu and main toolbar at 0.21 and under Tools at 0.06. A
     * getter call on this single static instance locks its guarded setters for every user.
     */
    public static final GeneiousActionOptions ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS =
            new GeneiousActionOptions("Align/Assemble", "Align or assemble sequences", StandardIcons.alignment.getIcons())
                    .setInPopupMenu(true, 0.21).setInMainToolbar(true, 0.21)
                    .setMainMenuLocation(MainMenu.Tools, 0.06).setProOnly(false);
    /**
     * Also adds one submenu divider at 0.2 and marks the preset pro only.
     */
    public static final GeneiousActionOptions PRIMERS_MENU_ACTION_OPTIONS =
            new GeneiousActionOptions("Primers", "Design or Test PCR Primers and DNA Probes", StandardIcons.primers.getIcons()).setInPopupMenu(true, 0.24)
                    .setInMainToolbar(true, 0.24).setMainMenuLocation(MainMenu.Tools, 0.14).setProOnly(true).addSubmenuDivider(0.2);

    /**
     * Each constant's varargs become Divider actions placed in that same menu at those positions,
     * so a constant declared without arguments has an empty divider list.
     */
    public enum MainMenu {
        NotPresent,
        File(0.46, 0.55, 0.7, 0.75, 0.8, 0.98),
        New,
        Collaboration,
        Edit(0.1, 0.23, 0.3, 0.4),
        View(0.1, 0.2, 0.3, 0.5, 0.7),
        Tools(0.1, 0.2, 0.3, 0.9),
        Sequence(0.1, 0.3, 0.4, 0.41, 0.45, 0.49),
        /**
         * Overrides toString so getLocationAsHtml shows this text, passed through
         * escapeHtmlCharacters, instead of the constant name.
         */
        AnnotateAndPredict(0.015, 0.023, 0.033, 0.036, 0.269, 0.51){
            public String toString(){
                return "Annotate & Predict";
            }
        },
        Grid(0.2, 0.8),
        Import(0.2),
        Export(0.7),
        Help(0.07, 0.09, 0.3),
        @Deprecated Pro;

        private final List<GeneiousAction.Divider> dividers;
        /**
         * Passing this hands Divider the constant being built. The cast narrows the chained
         * setter's return back to Divider, and the unmodifiable wrapper stops callers of
         * getDividers from changing the list.
         */
        MainMenu(double... dividerLocations){
            List<GeneiousAction.Divider> list = new ArrayList<GeneiousAction.Divider>();
            for(double d : dividerLocations) {
                list.add((GeneiousAction.Divider) new GeneiousAction.Divider().setMainMenuLocation(this, d));
            }
            this.dividers = Collections.unmodifiableList(list);
        }

        public List<GeneiousAction.Divider> getDividers(){
            return dividers;
        }
    }
    /**
     * A category other than None makes the constructor mark the action available to workflows.
     * getCategory may replace the stored value for three specific identifiers.
     */
    public enum Category{
        None,
        Alignment,
        TreeBuilding,
        GenomeVsGenomeAlignment,
        StructureAlignment
    }

    private MainMenu mainMenu;
    private double mainMenuPosition = DEFAULT_POSITION;
    private double popupMenuPosition = DEFAULT_POSITION;
    private double mainToolbarPosition = DEFAULT_POSITION;
    /**
     * Set to true by most getters. Once it is true, checkNotRead makes the guarded setters throw
     * IllegalStateException.
     */
    private boolean getCalled = false;
    /**
     * The constructor and the placement setters only ever turn this on. Only
     * setAvailableToWorkflows can turn it off again.
     */
    private boolean availableToWorkflows = false;
    private Category category;
    private String name;
    private boolean inPopupMenu = false;
    private boolean inMainToolbar = false;
    private Icons icons;
    private String description;
    private KeyStroke shortcut;
    private boolean proOnly;
    /**
     * Computed once as name + ":" + description, for example "Primers:Design or Test PCR Primers
     * and DNA Probes". setName and setDescription therefore change neither this value nor the
     * shortcut preference key.
     */
    private final String identifier;
    private boolean searchable;
    private boolean workflow;
    /**
     * Non-null only for copies made by createSubmenuActionOptions. Only one level of nesting is
     * accepted.
     */
    private GeneiousActionOptions parentOptions;
    private String toolbarName;
    private String searchName;
    private List<Double> submenuDividerPositions = new ArrayList<Double>();
    private String toolbarGroup;

    public GeneiousActionOptions(String name){
        this(name, null);
    }

    public GeneiousActionOptions(String name, String description){
        this(name, description, null);
    }

    public GeneiousActionOptions(String name, String description, Icons icons){
        this(name, description, icons, Category.None);
    }

    /**
     * Delegates with NotPresent, no popup, no toolbar, no shortcut and not pro, so
     * availableToWorkflows then depends only on whether category is something other than None.
     */
    public GeneiousActionOptions(String name, String description, Icons icons, Category category){
        this(name, description, icons, category, MainMenu.NotPresent, false, false, null, false);
    }

    /**
     * Rejects a null name and substitutes NotPresent, DEFAULT_ICONS and None for a null menu, null
     * icons and null category. Example: an action placed only in Export with category None stays
     * unavailable to workflows.
     */
    @Deprecated
    public GeneiousActionOptions(String name, String description, Icons icons, Category category,
                                 MainMenu mainMenuLocation, boolean isInPopupMenu, boolean isInMainToolbar,
                                 KeyStroke shortcut, boolean isProOnly){
        if(name == null){
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.name = name;
        this.description = description;
        identifier = name + ":" + description;
        // Two options with the same name and description share one override shortcut preference.
        overrideShortcutKey = "overrideShortcut-" + identifier;
        if(mainMenuLocation == null){
            mainMenuLocation = MainMenu.NotPresent;
        }
        mainMenu = mainMenuLocation;
        inPopupMenu = isInPopupMenu;
        this.shortcut = shortcut;
        this.icons = icons == null ? DEFAULT_ICONS : icons;
        this.inMainToolbar = isInMainToolbar;
        if(category == null) {
            category = Category.None;
        }
        this.category = category;
        proOnly = isProOnly;
        searchable = true;
        if(isInMainToolbar || isInPopupMenu || isWorkflowMenu(mainMenu) || category != Category.None) {
            availableToWorkflows = true;
        }
    }

    /**
     * The delegated constructor recomputes identifier and the override key, then the remaining
     * fields are overwritten from the source. The raw description and default shortcut are copied,
     * not their getter results. getCalled keeps its false default, so the copy starts unlocked.
     */
    protected GeneiousActionOptions(GeneiousActionOptions toCopy) {
        this(toCopy.name, toCopy.description, toCopy.icons, toCopy.category);
        this.proOnly = toCopy.proOnly;
        this.mainMenu = toCopy.mainMenu;
        this.mainMenuPosition = toCopy.mainMenuPosition;
        this.inMainToolbar = toCopy.inMainToolbar;
        this.mainToolbarPosition = toCopy.mainToolbarPosition;
        this.inPopupMenu = toCopy.inPopupMenu;
        this.popupMenuPosition = toCopy.popupMenuPosition;
        this.shortcut = toCopy.shortcut;
        // The divider list is copied so that later addSubmenuDivider calls on either object do not
        // affect the other.
        this.submenuDividerPositions = new ArrayList<Double>(toCopy.submenuDividerPositions);
        this.toolbarName = toCopy.toolbarName;
        this.toolbarGroup = toCopy.toolbarGroup;
        this.parentOptions = toCopy.parentOptions;
        this.availableToWorkflows = toCopy.availableToWorkflows;
        this.searchable = toCopy.searchable;
        this.workflow = toCopy.workflow;
        this.searchName = toCopy.searchName;
    }

    /**
     * Protected so a subclass can return its own type; createSubmenuActionOptions relies on this.
     */
    protected GeneiousActionOptions createCopy() {
        return new GeneiousActionOptions(this);
    }

    public GeneiousActionOptions setMainMenuLocation(MainMenu menu){
        return setMainMenuLocation(menu, DEFAULT_POSITION);
    }

    /**
     * @param menu                 Which Geneious menu to put the option in
     * @param mainMenuPosition Position between 0 and 1.
     *                             <pre>
     *                                0   - to go at the top of the list
     *                                0.1 - to go in sorted order between 0 and 0.2
     *                                0.2 - to go at the location of the next MainMenuDivider
     *                                0.3 - To go in sorted order between 0.2 and 0.4
     *                                0.4 - to go at the location of the next MainMenuDivider
     *                                1   - to go at the bottom of the list
     *                             </pre>
     * @return This GeneiousActionOptions
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu menu, double mainMenuPosition){
        // The lock is checked before any assignment, so a rejected call changes nothing.
        checkNotRead();
        mainMenu = menu;
        this.mainMenuPosition = mainMenuPosition;
        // A menu change can only enable workflows. Moving from Tools to NotPresent leaves the flag
        // true.
        if(isWorkflowMenu(mainMenu)) {
            availableToWorkflows = true;
        }
        return this;
    }

    /**
     * Returns false for null, Export, Import, New and NotPresent, and true for every other menu,
     * including Collaboration and Pro.
     */
    private boolean isWorkflowMenu(MainMenu menu) {
        return menu != null && (menu != MainMenu.Export && menu != MainMenu.Import && menu != MainMenu.New && menu != MainMenu.NotPresent);
    }

    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar){
        return setInMainToolbar(isInMainToolbar, DEFAULT_POSITION);
    }

    /**
     * @param isInMainToolbar Whether the action appears in the main toolbar.
     * @param mainToolbarPosition   A number between 0 and 1 to indicate where the button should appear in the toolbar.
     *                             <pre>
     *                                0   - to go at the left of the toolbar
     *                                0.1 - to go left of the left group (see setToolbarGroup)
     *                                0.2 - somewhere between the left group and the left divider
     *                                0.3 - just right of the left divider
     *                                0.4 - just right of the middle group
     *                                0.5 - between the middle and right groups
     *                                0.6 - just right of the right divider
     *                                0.7 - just right of the middle group
     *                                1   - to put the button right of the right divider
     *                             </pre>
     * @return the modified GeneiousActionOptions.
     */
    public GeneiousActionOptions setInMainToolbar(boolean isInMainToolbar, double mainToolbarPosition){
        checkNotRead();
        this.inMainToolbar = isInMainToolbar;
        this.mainToolbarPosition = mainToolbarPosition;
        // Passing false leaves availableToWorkflows as it was.
        if(isInMainToolbar) {
            availableToWorkflows = true;
        }
        return this;
    }

    /**
     * @param toolbarPosition Determines placement of the toolbar button.  Applies only if isInMainToolbar is true.
     * <pre>
     *     0     Far left
     *     0.1   Left group
     *     0.2   Left divider
     *     0.3   Middle group
     *     0.4   Middle divider
     *     0.5   Right group
     *     1.0   Far right
     * </pre>
     * @return the modified GeneiousActionOptions
     */
    public GeneiousActionOptions setToolbarPosition(double toolbarPosition){
        // Changes only the position; inMainToolbar is not turned on.
        checkNotRead();
        this.mainToolbarPosition = toolbarPosition;
        return this;
    }

    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu){
        return setInPopupMenu(isInPopupMenu, DEFAULT_POSITION);
    }

    public GeneiousActionOptions setInPopupMenu(boolean isInPopupMenu, double popupMenuPosition){
        checkNotRead();
        inPopupMenu = isInPopupMenu;
        this.popupMenuPosition = popupMenuPosition;
        if(isInPopupMenu) {
            availableToWorkflows = true;
        }
        return this;
    }

    /**
     * Not guarded by checkNotRead, so it still works after getters have run.
     */
    public GeneiousActionOptions setSearchName(String searchName) {
        this.searchName = searchName;
        return this;
    }

    /**
     * Falls back to the display name and does not set getCalled.
     */
    public String getSearchName() {
        if(searchName == null) {
            return name;
        }
        return searchName;
    }

    public GeneiousActionOptions setShortcutKey(KeyStroke shortcutKey){
        checkNotRead();
        shortcut = shortcutKey;
        return this;
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public GeneiousActionOptions addSubmenuDivider(double position){
        checkNotRead();
        submenuDividerPositions.add(position);
        return this;
    }

    public List<Double> getSubmenuDividerPositions(){
        return submenuDividerPositions;
    }

    public GeneiousActionOptions setProOnly(boolean isProOnly){
        checkNotRead();
        proOnly = isProOnly;
        return this;
    }

    private void checkNotRead(){
        if(getCalled) {
            throw new IllegalStateException("Set methods cannot be called on GeneiousActionOptions once a get method has" +
                "been called (set methods must be called immediately after constructing the options).");
        }
    }

    /**
     * Calling getParentOptions on the parent sets the parent's getCalled, which locks its setters.
     * The child is copied, so the caller's child object is untouched and the copy can still be
     * configured, and the copy is always made available to workflows.
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parentOptions, GeneiousActionOptions childOptions){
        if(parentOptions.getParentOptions() != null) {
            throw new UnsupportedOperationException("Submenus in submenus is not yet supported");
        }
        GeneiousActionOptions options = childOptions.createCopy();
        options.parentOptions = parentOptions;
        options.availableToWorkflows = true;
        return options;
    }
    
    /**
     * Sets getCalled, so guarded setters fail from here on.
     */
    public final MainMenu getMainMenuLocation(){
        getCalled = true;
        return mainMenu;
    }
    
    /**
     * Example: "Align..." becomes "Align"; a name without the trailing dots is returned as is.
     */
    private String getNameWithoutEllipsis() {
        String name = getName();
        if(name.endsWith("...")) {
            return name.substring(0, name.length()-3);
        }
        return name;
    }

    /**
     * Get a HTML string describing the action's location as a path.  For example:
     * <pre>
     * {@code<html>
     *     <i>Some menu -&gt; Some submenu -&gt; Action name</i>
     * </html>
     * }
     * </pre>
     *
     * @return A HTML representation of the location of the action.  Returns null if the action does not appear in any menus, toolbars or popup menus.
     */
    public String getLocationAsHtml(){
        // Checks parent first, then main menu, then popup, so a toolbar-only action returns null.
        // Example: for a child "Design" under a parent in Tools named "Primers", the parent yields
        // "<i>Tools-&gt;Primers</i>" and "<i>Design</i>" is appended directly after it.
        if(parentOptions != null) {
            return parentOptions.getLocationAsHtml() + "<i>" + getNameWithoutEllipsis() + "</i>";
        } else if(mainMenu != MainMenu.NotPresent) {
            return "<i>" + StringUtilities.escapeHtmlCharacters(mainMenu.toString()) + "-&gt;" + getNameWithoutEllipsis() + "</i>";
        } else if(isInPopupMenu()) {
            return "<i>Popup menu-&gt;" + getNameWithoutEllipsis() + "</i>";    
        }
        return null;
    }

    /**
     * Unlike most getters, this does not set getCalled.
     */
    public final String getName(){
        return name;
    }

    public final boolean isInPopupMenu(){
        getCalled = true;
        return inPopupMenu;
    }

    /**
     * icons is never null, because the constructor and setIcons substitute DEFAULT_ICONS, although
     * the returned Icon itself may be null.
     */
    public final Icon getIcon32(){
        return icons.getIcon32();
    }

    public final Icon getIcon24(){
        return icons.getIcon24();
    }

    public final Icon getIcon16(){
        return icons.getIcon16();
    }

    public final Icons getIcons(){
        return icons;
    }

    public final boolean isInMainToolbar(){
        getCalled = true;
        return inMainToolbar;
    }

    public final String getDescription(){
        getCalled = true;
        // When no description is set but a toolbar group is, the name is returned in place of
        // null.
        if(description == null && toolbarGroup != null) {
            return getName();
        }
        return description;
    }

    /**
     * A stored NO_SHORTCUT means the user removed the shortcut, so null is returned instead of the
     * default. A value such as "83.128" is parsed into key code 83 with modifiers 128. A value
     * that cannot be parsed, or a missing value, falls back to the default shortcut.
     */
    public final KeyStroke getShortcut(){
        getCalled = true;
        String shortcutString = preferences.get(overrideShortcutKey, null);
        if(NO_SHORTCUT.equals(shortcutString)) {
            return null;
        }
        if(shortcutString != null) {
            KeyStroke stroke = stringToKeyStroke(shortcutString);
            if(stroke != null) {
                return stroke;
            }
        }
        return shortcut;
    }

    /**
     * Three exact identifiers get fixed categories whatever was passed in; every other identifier
     * gets the stored category.
     */
    public final Category getCategory(){
        getCalled = true;
        if("Mauve Genome:Align whole genomes with Mauve".equals(identifier)){
            return Category.GenomeVsGenomeAlignment;
        } else if ("LASTZ Alignment:Align chromosomal sequences with LASTZ".equals(identifier)) {
            return Category.GenomeVsGenomeAlignment;
        } else if("Align 3D Structures:Aligns two PDB structures".equals(identifier)) {
            return Category.StructureAlignment;
        } else {
            return category;
        }
    }

    public final boolean isProOnly(){
        getCalled = true;
        return proOnly;
    }

    public final String getIdentifier(){
        getCalled = true;
        return identifier;
    }
    /**
     * Stored as a value so that an explicitly removed shortcut can be told apart from an absent
     * key, which means no override.
     */
    private static final String NO_SHORTCUT = "noShortcut";

    private static final Icons DEFAULT_ICONS = new Icons(null, null);

    /**
     * The parent actions for this action if it exists in a submenu.
     * @return the parent options or null if it is a top level menuAction
     */
    public final GeneiousActionOptions getParentOptions() {
        getCalled = true;
        return parentOptions;
    }

    /**
     * Returns an empty string when a toolbar group is set. Otherwise it returns the custom toolbar
     * name, or the name with a trailing "..." removed when no custom name is set.
     */
    public String getToolbarName() {
        getCalled = true;
        if(toolbarGroup != null){
            return "";
        } else if(toolbarName == null) {
            String name = getName();
            if(name.endsWith("...")) {
                name = name.substring(0, name.length()-3);
            }
            return (name);
        } else {
            return toolbarName;
        }
    }

    /**
     * None of the three position getters sets getCalled.
     */
    public double getMainMenuPosition() {
        return mainMenuPosition;
    }

    public double getPopupMenuPosition() {
        return popupMenuPosition;
    }

    public double getMainToolbarPosition() {
        return mainToolbarPosition;
    }

    public GeneiousActionOptions setToolbarName(String toolbarName) {
        checkNotRead();
        this.toolbarName = toolbarName;
        this.toolbarGroup = null;
        return this;
    }

    //Split toolbarGroup and toolbarName to be mutually exclusive (only 1 of the 2 is valid at once)
    public GeneiousActionOptions setToolbarGroup(String toolbarGroup) {
        checkNotRead();
        if(toolbarGroup != null){
            this.toolbarGroup = toolbarGroup;
            this.toolbarName = null;
        }
        return this;
    }

    public String getToolbarGroup() {
        return toolbarGroup;
    }

    //note that these are just setters and not modifiers.
    void setName(String name) {
        if(name == null){
            throw new IllegalArgumentException("GeneiousActionOptions name cannot be null");
        }
        this.name = name;
    }

    void setIcons(Icons icons) {
        this.icons = icons == null ? DEFAULT_ICONS : icons;
    }

    void setDescription(String description) {
        this.description = description;
    }
    
    public boolean isAvailableToWorkflows() {
        return availableToWorkflows;
    }
    
    /**
     * Unguarded, and the only way to clear a flag the placement setters have set.
     */
    public GeneiousActionOptions setAvailableToWorkflows(boolean availableToWorkflows) {
        this.availableToWorkflows = availableToWorkflows;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public GeneiousActionOptions setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public GeneiousActionOptions setWorkflow(boolean isWorkflow) {
        this.workflow = isWorkflow;
        return this;
    }

    /**
     * One node shared by all instances; refreshPreferences replaces it with a fresh lookup of the
     * same package node.
     */
    private static Preferences preferences = loadPreferences();
    final private String overrideShortcutKey;

    static void refreshPreferences(){
        preferences = loadPreferences();
    }
    
    private static Preferences loadPreferences() {
        return Preferences.userNodeForPackage(GeneiousAction.class);
    }

    /**
     * Ignores any stored override and does not set getCalled.
     */
    public KeyStroke getDefaultShortcut(){
        return shortcut;
    }

    /**
     * @param keyStroke The override shortcut to be set.  A null value removes the shortcut entirely.
     */
    public void setOverrideShortcut(KeyStroke keyStroke){
        // Null is stored as NO_SHORTCUT so that getShortcut returns null instead of the default.
        // Listeners are snapshotted under the same class monitor that the static add and remove
        // methods use, so a listener that registers or unregisters during notification does not
        // disturb the loop. Each listener receives the effective shortcut, and these getter calls
        // lock this instance's setters.
        preferences.put(overrideShortcutKey, keyStroke == null ? NO_SHORTCUT : keyStrokeToString(keyStroke));
        List<ShortcutChangeListener> list;
        synchronized(GeneiousActionOptions.class) { // Access to listeners needs synchronising.
            list = new ArrayList<ShortcutChangeListener>(shortcutChangeListeners);
        }
        for (ShortcutChangeListener listener : list) {
            listener.shortcutChanged(getIdentifier(), getShortcut());
        }
    }

    /**
     * Format is "keyCode.modifiers", the exact inverse of stringToKeyStroke.
     */
    private static String keyStrokeToString(KeyStroke stroke) {
        return "" + stroke.getKeyCode() + "." + stroke.getModifiers();
    }

    /**
     * Anything other than exactly two dot-separated integers gives null. For example, "83" or
     * "a.b" both return null.
     */
    private static KeyStroke stringToKeyStroke(String keyString) {
        String[] parts = keyString.split("\\.");
        if(parts.length != 2) {
            return null;
        }
        try {
            return KeyStroke.getKeyStroke(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public interface ShortcutChangeListener {
        void shortcutChanged(String identifier, KeyStroke stroke);
    }

    /**
     * Static and shared by every instance, and guarded by the GeneiousActionOptions.class monitor.
     */
    private static final List<ShortcutChangeListener> shortcutChangeListeners = new ArrayList<ShortcutChangeListener>();

    public synchronized static void addShortcutChangeListener(ShortcutChangeListener shortcutChangeListener) {
        shortcutChangeListeners.add(shortcutChangeListener);
    }


    public synchronized static void removeShortcutChangeListener(ShortcutChangeListener shortcutChangeListener) {
        shortcutChangeListeners.remove(shortcutChangeListener);
    }
}
