/*
 * Builds a form of named options whose values can be read by name, laid out into a Swing panel on
 * demand, and saved either as XML or as per-user java.util.prefs preferences. The contents list
 * keeps what is shown in display order (options, horizontal rows, child option groups, page
 * choosers, lists of copied options), while separate maps index options, child groups and lists by
 * name for lookups and for saving values. A change made in a component reaches Option.setValue,
 * which fires the option's listeners; through the shared optionChangedListener, that in turn fires
 * the listeners of each Options above it. The panel is built once by getPanel and cached, and a
 * top-level Options restores its stored preferences just before that, so options must be added
 * before the panel is first asked for. The whole structure round-trips through toXML and the
 * Element constructor, which rebuilds each part by reflection from its saved class name.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A set of options shown to the user, e.g. before an operation runs. Options are added in the order
 * they are shown; each has a name by which its value is read ({@link #getValue(String)}), a label
 * and a component. Options can hold child options (shown in a group of their own), and values can
 * be saved as XML ({@link #valuesToXML(String)}, {@link #valuesFromXML(Element)}) and as the user's
 * preferences, which are restored when the options are first shown.
 * <p/>
 * Subclasses add their options in their constructor; many operations subclass Options to give
 * typed access to their values.
 */
public class Options implements XMLSerializable {

    /**
     * How the values of a radio option are laid out.
     */
    public enum Alignment {
        /**
         * A RadioOption with HORIZONTAL_ALIGN puts its buttons in a left-aligned flow row;
         * VERTICAL_ALIGN stacks them in a vertical box.
         */
        HORIZONTAL_ALIGN, VERTICAL_ALIGN
    }

    /**
     * How the user picks which child options page is shown.
     */
    public enum PageChooserType {
        /**
         * BUTTONS makes the page chooser a RadioOption; any other value makes it a ComboBoxOption.
         */
        COMBO_BOX, BUTTONS
    }

    /**
     * Element names written by toXML and valuesToXML and switched on by the Element constructor
     * and valuesFromXML. Changing them stops saved XML from being read back.
     */
    private static final String OPTION = "option";
    private static final String CHILD_OPTION = "childOption";
    private static final String MULTI_OPTION = "multiOption";

    /**
     * The class whose package and simple name name the preference node; when null, getClass() is
     * used, so each subclass keeps its own preferences. Child options made by addChildOptions
     * inherit it.
     */
    private final Class<?> preferenceClass;
    /**
     * Never null after construction, because each constructor turns null into the empty string; it
     * becomes part of the preference node name.
     */
    private String preferenceNameSuffix;

    /** Options, child options and layout markers in the order they are shown. */
    private final List<Object> contents = new ArrayList<Object>();
    /**
     * Every option of this level by name, including those inside horizontal rows and the page
     * chooser. Add order is kept, so getOptions, valuesToXML, savePreferences and
     * verifyOptionsAreValid all go through the options in the order they were added.
     */
    private final Map<String, Option> options = new LinkedHashMap<String, Option>();
    /**
     * Child groups by unique name, in add order; the page chooser's pages and getChildOptions
     * follow this order.
     */
    private final Map<String, ChildOptionsEntry> childOptionsEntries = new LinkedHashMap<String, ChildOptionsEntry>();
    /**
     * The lists of copied options by name, in add order; valuesToXML, valuesFromXML and
     * verifyOptionsAreValid reach them through this map.
     */
    private final Map<String, MultipleOptions> multipleOptions = new LinkedHashMap<String, MultipleOptions>();

    /**
     * Set when these options are added as child options of another Options. A non-null parent
     * stops getPanel from restoring preferences, because the parent restores its children
     * recursively from its own node.
     */
    private Options parentOptions;
    /**
     * Null until addChildOptionsPageChooser is called. While it is set, layOut shows all child
     * groups as pages of one CardLayout instead of one below another.
     */
    private Option childOptionsPageChooser;
    /**
     * Non-null only between beginAlignHorizontally and endAlignHorizontally; while it is set,
     * addOptionInternal puts new options into this row instead of into contents.
     */
    private HorizontalGroup currentHorizontalGroup;

    /**
     * Listeners of this Options; they are fired for changes here and, through
     * optionChangedListener, for changes in options and child groups added below.
     */
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();
    /**
     * One listener instance is registered on each option, each child Options and each list entry
     * added through addValue, so any of their changes refires this object's listeners and goes on
     * bubbling up to the parents.
     */
    private final SimpleListener optionChangedListener = new SimpleListener() {
        public void objectChanged() {
            fireChangeListeners();
        }
    };

    /**
     * The enabled flag is pushed down to each option and child group by setEnabled, and
     * Option.isEnabled also asks the parent, so a disabled Options disables its options even if
     * their own flags are true.
     */
    private boolean enabled = true;
    private boolean visible = true;
    /**
     * Read only by createPanel, so changing inScrollPane or horizontallyCompact after the panel
     * exists has no effect on it.
     */
    private boolean inScrollPane = true;
    private boolean horizontallyCompact = false;
    /**
     * Texts for the button that shows and hides the advanced panel; they are read when the panel
     * is built.
     */
    private String moreOptionsText = "More Options";
    private String fewerOptionsText = "Fewer Options";
    /**
     * Set by any restorePreferences call. getPanel restores only while this is false, so an
     * explicit restore made earlier, possibly with another suffix, is not overwritten by the
     * default one.
     */
    private boolean preferencesRestored = false;
    /** Set for child options shown through a button's dialog instead of in the parent's panel. */
    private boolean shownInDialogOnly = false;

    /**
     * Made once by getPanel and cached; setVisible applies to it directly once it exists.
     */
    private JPanel panel;

    /**
     * Options whose preferences are stored under their own class.
     */
    public Options() {
        // A null preference class makes getPreferenceNode fall back to getClass(), so preferences
        // are stored under the concrete subclass.
        this(null, "");
    }

    /**
     * @param preferenceClass the class the user's preferences for these options are stored under.
     */
    public Options(Class preferenceClass) {
        // Lets several Options classes share one preference node by naming the same class.
        this(preferenceClass, "");
    }

    /**
     * @param preferenceNameSuffix tells apart options of one class that keep separate preferences.
     */
    public Options(Class preferenceClass, String preferenceNameSuffix) {
        this.preferenceClass = preferenceClass;
        // Null becomes the empty string so the node name and the XML attribute never hold null.
        this.preferenceNameSuffix = preferenceNameSuffix == null ? "" : preferenceNameSuffix;
    }

    /**
     * Recreates options (with their options, child options and values) from {@link #toXML()}.
     */
    public Options(Element element) throws XMLSerializationException {
        // The saved preference class may not be loadable now, for example when its plugin is gone;
        // either lookup failure leaves the class null, so preferences fall back to this object's
        // own class.
        String className = element.getAttributeValue("preferenceClass");
        Class<?> cl = null;
        if (className != null) {
            try {
                cl = PluginUtilities.getClass(className);
            } catch (ClassNotFoundException e) {
                cl = null;
            } catch (IllegalStateException e) {
                cl = null;
            }
        }
        preferenceClass = cl;
        String suffix = element.getAttributeValue("preferenceNameSuffix");
        preferenceNameSuffix = suffix == null ? "" : suffix;
        // Only the exact text "false" turns these off; a missing attribute leaves the options
        // enabled and visible.
        enabled = !"false".equals(element.getAttributeValue("enabled"));
        visible = !"false".equals(element.getAttributeValue("visible"));
        // Children are handled in saved order, so contents comes back in the same display order.
        // Elements with other names are ignored.
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            if (child.getName().equals(OPTION)) {
                // createFromXML builds the saved Option subclass, and addOptionInternal then
                // registers it as if it had been added by hand, so listeners and the parent link
                // are set the same way.
                Option option = (Option) createFromXML(child, Option.class);
                addOptionInternal(option);
            } else if (child.getName().equals(CHILD_OPTION)) {
                // The child options' own toXML was renamed to "options" when saved; inBorder is
                // true only for the exact text "true".
                Element optionsElement = child.getChild("options");
                Options childOptions = (Options) createFromXML(optionsElement, Options.class);
                addChildOptions(child.getAttributeValue("name"), child.getAttributeValue("label"), child.getAttributeValue("description"),
                        childOptions, "true".equals(child.getAttributeValue("inBorder")));
            } else if (child.getName().equals(MULTI_OPTION)) {
                // The list rebuilds its example and entries itself; it is then linked to this
                // Options and placed at its position in contents.
                MultipleOptions multiple = new MultipleOptions(child);
                multipleOptions.put(multiple.name, multiple);
                multiple.parent = this;
                contents.add(multiple);
            }
        }
    }

    /**
     * Makes an object of the class named in the element's "class" attribute through its
     * constructor taking an Element.
     */
    static Object createFromXML(Element element, Class<?> expectedClass) throws XMLSerializationException {
        // The class attribute is required; toXML on Options, Option and each possible OptionValue
        // writes it.
        String className = element.getAttributeValue("class");
        if (className == null) {
            throw new XMLSerializationException("No class given for " + element.getName());
        }
        try {
            Class<?> cl;
            try {
                // Tries the normal class loader first, then the plugin lookup, so classes from
                // plugins can also be rebuilt.
                cl = Class.forName(className);
            } catch (ClassNotFoundException e) {
                cl = PluginUtilities.getClass(className);
            }
            // Checked before any constructor runs, so a class of the wrong kind fails with an
            // XMLSerializationException and not with a ClassCastException at the caller.
            if (!expectedClass.isAssignableFrom(cl)) {
                throw new XMLSerializationException(className + " is not a " + expectedClass.getName());
            }
            // Each rebuildable class needs a constructor taking an Element; setAccessible lets
            // this reach the protected ones the Option subclasses declare.
            Constructor<?> constructor = cl.getDeclaredConstructor(Element.class);
            constructor.setAccessible(true);
            return constructor.newInstance(element);
        } catch (XMLSerializationException e) {
            throw e;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflection wrapper so an XMLSerializationException thrown by the
            // constructor itself reaches the caller unchanged; any other cause is wrapped with a
            // message naming the class.
            if (e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) e.getCause();
            }
            throw new XMLSerializationException("Could not create " + className + ": " + e.getCause(), e.getCause());
        } catch (Exception e) {
            // Covers every other reflection failure, such as a missing Element constructor or an
            // abstract class, and a failed plugin class lookup, turning each into an
            // XMLSerializationException.
            throw new XMLSerializationException("Could not create " + className + ": " + e, e);
        }
    }

    /**
     * @return these options, their child options and values as XML, read back by
     * {@link #Options(Element)}.
     */
    public Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        // The concrete class name is what createFromXML reads to rebuild the same subclass, so
        // every Options subclass saved this way must have a constructor taking an Element.
        element.setAttribute("class", getClass().getName());
        if (preferenceClass != null) {
            element.setAttribute("preferenceClass", preferenceClass.getName());
        }
        element.setAttribute("preferenceNameSuffix", preferenceNameSuffix);
        element.setAttribute("enabled", String.valueOf(enabled));
        element.setAttribute("visible", String.valueOf(visible));
        // Contents are written in display order, which the Element constructor relies on to
        // rebuild the same order.
        for (Object content : contents) {
            if (content instanceof CustomComponentOption) {
                // a component made by the caller can't be recreated from XML
                continue;
            }
            // Each option's own element is renamed to "option" and given its class name, so the
            // constructor recognises it and createFromXML rebuilds the right subclass.
            if (content instanceof Option) {
                Element optionElement = ((Option) content).toXML();
                optionElement.setName(OPTION);
                optionElement.setAttribute("class", content.getClass().getName());
                element.addContent(optionElement);
            } else if (content instanceof ChildOptionsEntry) {
                ChildOptionsEntry entry = (ChildOptionsEntry) content;
                Element childElement = new Element(CHILD_OPTION);
                childElement.setAttribute("name", entry.name);
                // A null label or description is saved as the empty string and so reads back as
                // empty rather than null; an empty label still makes the page chooser use the
                // child's name.
                childElement.setAttribute("label", entry.label == null ? "" : entry.label);
                childElement.setAttribute("description", entry.description == null ? "" : entry.description);
                childElement.setAttribute("inBorder", String.valueOf(entry.inBorder));
                // Child options are saved whole and nested, so their own child groups and lists
                // are saved recursively.
                Element optionsElement = entry.options.toXML();
                optionsElement.setName("options");
                childElement.addContent(optionsElement);
                element.addContent(childElement);
            } else if (content instanceof MultipleOptions) {
                element.addContent(((MultipleOptions) content).toXML());
            }
        }
        return element;
    }

    /**
     * Options are only recreated through {@link #Options(Element)}.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // Options are rebuilt only through the Element constructor; fromXML throws.
        throw new UnsupportedOperationException("Options are recreated through the constructor taking an Element");
    }

    //----- adding options

    private <T extends Option> T addOptionInternal(T option) {
        // Names must be unique within this level only; a child group may hold an option of the
        // same name, which getOption then finds only through a "child.name" path.
        if (options.containsKey(option.getName())) {
            throw new IllegalArgumentException("An option named " + option.getName() + " has already been added");
        }
        options.put(option.getName(), option);
        // The parent link makes the option's isEnabled follow this Options, and the shared
        // listener makes its changes fire this object's listeners.
        option.setParentOptions(this);
        option.addChangeListener(optionChangedListener);
        // An option in a horizontal row is kept in the row's list and not in contents; contents
        // holds the row once, at the place where beginAlignHorizontally was called.
        if (currentHorizontalGroup != null) {
            currentHorizontalGroup.options.add(option);
        } else {
            contents.add(option);
        }
        return option;
    }

    /**
     * Adds an option made elsewhere (for example a custom subclass of {@link Option}).
     *
     * @return the option
     */
    public <T extends Option> T addCustomOption(T option) {
        return addOptionInternal(option);
    }

    public BooleanOption addBooleanOption(String name, String label, boolean defaultValue) {
        return addOptionInternal(new BooleanOption(name, label, defaultValue));
    }

    public IntegerOption addIntegerOption(String name, String label, int defaultValue) {
        // With no bounds given, the option accepts the whole int range.
        return addIntegerOption(name, label, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public IntegerOption addIntegerOption(String name, String label, int defaultValue, int minimum, int maximum) {
        return addOptionInternal(new IntegerOption(name, label, defaultValue, minimum, maximum));
    }

    public DoubleOption addDoubleOption(String name, String label, double defaultValue) {
        // -Double.MAX_VALUE is the most negative finite double, so with no bounds given any finite
        // value is accepted.
        return addDoubleOption(name, label, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public DoubleOption addDoubleOption(String name, String label, double defaultValue, double minimum, double maximum) {
        return addOptionInternal(new DoubleOption(name, label, defaultValue, minimum, maximum));
    }

    public StringOption addStringOption(String name, String label, String defaultValue) {
        return addOptionInternal(new StringOption(name, label, defaultValue));
    }

    /**
     * @param emptyValueDescription shown greyed in the field while it is empty; may be null.
     */
    public StringOption addStringOption(String name, String label, String defaultValue, String emptyValueDescription) {
        StringOption option = new StringOption(name, label, defaultValue);
        option.setEmptyValueDescription(emptyValueDescription);
        return addOptionInternal(option);
    }

    public MultipleLineStringOption addMultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean wrapText) {
        return addOptionInternal(new MultipleLineStringOption(name, label, defaultValue, numberOfLines, wrapText));
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, T[] possibleValues, T defaultValue) {
        // The array is viewed as a list; ComboBoxOption copies it, so later changes to the array
        // do not change the choices.
        return addComboBoxOption(name, label, java.util.Arrays.asList(possibleValues), defaultValue);
    }

    public <T extends OptionValue> ComboBoxOption<T> addComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
        return addOptionInternal(new ComboBoxOption<T>(name, label, possibleValues, defaultValue));
    }

    public EditableComboBoxOption addEditableComboBoxOption(String name, String label, String defaultValue, String... possibleValues) {
        return addOptionInternal(new EditableComboBoxOption(name, label, defaultValue, possibleValues));
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, T[] possibleValues, T defaultValue, Alignment alignment) {
        return addRadioOption(name, label, java.util.Arrays.asList(possibleValues), defaultValue, alignment);
    }

    public <T extends OptionValue> RadioOption<T> addRadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
        return addOptionInternal(new RadioOption<T>(name, label, possibleValues, defaultValue, alignment));
    }

    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue) {
        return addOptionInternal(new FileSelectionOption(name, label, defaultValue));
    }

    /**
     * @param allowedExtensions only files with these extensions can be chosen; empty for any.
     * @param buttonText        the text of the button that opens the file chooser.
     */
    public FileSelectionOption addFileSelectionOption(String name, String label, String defaultValue, String[] allowedExtensions, String buttonText) {
        FileSelectionOption option = new FileSelectionOption(name, label, defaultValue, allowedExtensions, buttonText);
        return addOptionInternal(option);
    }

    /**
     * A file selection option for the location of a program, defaulting to the program's name
     * found on the path.
     */
    public ExecutableFileSelectionOption addExecutableFileSelectionOption(String name, String label, String executableName) {
        return addExecutableFileSelectionOption(name, label, executableName, executableName);
    }

    public ExecutableFileSelectionOption addExecutableFileSelectionOption(String name, String label, String executableName, String defaultLocation) {
        return addOptionInternal(new ExecutableFileSelectionOption(name, label, executableName, defaultLocation));
    }

    public ButtonOption addButtonOption(String name, String label, String buttonText) {
        return addButtonOption(name, label, buttonText, null, javax.swing.SwingConstants.LEFT);
    }

    /**
     * @param icons    shown on the button; may be null.
     * @param position where the button sits in its row (a SwingConstants value).
     */
    public ButtonOption addButtonOption(String name, String label, String buttonText, Icons icons, int position) {
        return addOptionInternal(new ButtonOption(name, label, buttonText, icons, position));
    }

    public LabelOption addLabel(String label) {
        return addLabel(label, false, false);
    }

    /**
     * @param alignWithOptionComponents true to put the label in the column of the option components.
     * @param spanning                  true to let it take the whole width.
     */
    public LabelOption addLabel(String label, boolean alignWithOptionComponents, boolean spanning) {
        // Labels get generated names such as label0, label1 so they can sit in the options map
        // beside real options without the caller naming them.
        LabelOption option = new LabelOption(nextAutomaticName("label"), label);
        option.alignWithOptionComponents = alignWithOptionComponents;
        option.setSpanningComponent(spanning);
        return addOptionInternal(option);
    }

    public LabelOption addLabelWithIcon(String label, Icons icons) {
        LabelOption option = new LabelOption(nextAutomaticName("label"), label);
        option.icons = icons;
        return addOptionInternal(option);
    }

    public LabelOption addDivider(String label) {
        LabelOption option = new LabelOption(nextAutomaticName("divider"), label);
        // The divider flag makes LabelOption.addToPanel draw a divider line, with the text as its
        // title when the text is not empty.
        option.divider = true;
        return addOptionInternal(option);
    }

    public LabelOption addDivider() {
        return addDivider("");
    }

    /**
     * Shows a component among the options. The option's value is a string the caller may use to
     * keep the component's state with the other values.
     */
    public <C extends JComponent> CustomComponentOption<C> addCustomComponent(C component) {
        // The generated name (component0, component1 and so on) is how the component's string
        // value can be read or set.
        return addOptionInternal(new CustomComponentOption<C>(nextAutomaticName("component"), component));
    }

    /**
     * Adds an option for choosing oligos (primers and probes) from the user's documents.
     *
     * @param allowMultipleSelections true to let the user pick several.
     * @param additionalDocuments     documents offered besides those found by searching.
     */
    public DocumentSelectionOption addPrimerSelectionOption(String name, String label, DocumentSelectionOption.FolderOrDocuments defaultValue,
                                                            boolean allowMultipleSelections, List<AnnotatedPluginDocument> additionalDocuments) {
        // The list of extra documents is copied, so later changes to the caller's list do not
        // change what is offered.
        return addOptionInternal(new DocumentSelectionOption(name, label, defaultValue, DocumentType.OLIGO_DOC_TYPE, null,
                allowMultipleSelections, new ArrayList<AnnotatedPluginDocument>(additionalDocuments)));
    }

    /**
     * Probes from 0 up for the first free name among this level's options. For example, with
     * label0 and label1 taken, nextAutomaticName("label") returns label2.
     */
    private String nextAutomaticName(String prefix) {
        int i = 0;
        while (options.containsKey(prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    /**
     * Options added until {@link #endAlignHorizontally()} are shown in one row.
     *
     * @param label              shown before the row; may be null or empty.
     * @param fillHorizontalSpace true to stretch the row across the panel.
     */
    public void beginAlignHorizontally(String label, boolean fillHorizontalSpace) {
        // Rows cannot be nested; a second begin before an end throws.
        if (currentHorizontalGroup != null) {
            throw new IllegalStateException("beginAlignHorizontally called twice without endAlignHorizontally");
        }
        currentHorizontalGroup = new HorizontalGroup(label, fillHorizontalSpace);
        // The row joins contents now, so it is shown where begin was called even though its
        // options are added afterwards.
        contents.add(currentHorizontalGroup);
    }

    public void endAlignHorizontally() {
        if (currentHorizontalGroup == null) {
            throw new IllegalStateException("endAlignHorizontally called without beginAlignHorizontally");
        }
        // Later options go straight to contents again. A row left empty stays in contents, but
        // layOut adds a row only when it has options to show.
        currentHorizontalGroup = null;
    }

    /**
     * Adds new, empty child options shown in a group of their own.
     *
     * @return the child options, to add options to.
     */
    public Options addChildOptions(String name, String label, String description) {
        // The new child group keeps the same preference class and suffix; its values still land in
        // their own node, because savePreferences stores each child under a sub node named after
        // the child.
        Options childOptions = new Options(preferenceClass != null ? preferenceClass : getClass(), preferenceNameSuffix);
        addChildOptions(name, label, description, childOptions);
        return childOptions;
    }

    /**
     * Adds options shown in a group of their own; their values are read through
     * {@link #getChildOptions()} or "name.optionName" paths.
     */
    public void addChildOptions(String name, String label, String description, Options childOptions) {
        addChildOptions(name, label, description, childOptions, false);
    }

    /**
     * @param inBorder true to draw a border around the child options.
     */
    public void addChildOptions(String name, String label, String description, Options childOptions, boolean inBorder) {
        // Child names must be unique, since they are used as map keys, XML names, preference sub
        // node names and card names.
        if (childOptionsEntries.containsKey(name)) {
            throw new IllegalArgumentException("Child options named " + name + " have already been added");
        }
        ChildOptionsEntry entry = new ChildOptionsEntry(name, label, description, childOptions, inBorder);
        childOptionsEntries.put(name, entry);
        // Linking the parent makes the child's getPanel skip its own preference restore and makes
        // the child's changes fire this object's listeners.
        childOptions.parentOptions = this;
        childOptions.addChangeListener(optionChangedListener);
        contents.add(entry);
    }

    /**
     * Adds an option choosing which one of the child options added so far is shown; the others
     * are hidden and not validated.
     *
     * @param dependentOptionNames names of options (besides the child options) enabled only for the
     *                             page of the same name.
     * @return the chooser, whose value's name is the name of the child options shown.
     */
    public Option addChildOptionsPageChooser(String name, String label, List<?> dependentOptionNames, PageChooserType type, boolean alignHorizontally) {
        // One page per child group, in add order; a page shows the child's label, or its name when
        // the label is null or empty.
        List<OptionValue> pages = new ArrayList<OptionValue>();
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            pages.add(new OptionValue(entry.name, entry.label == null || entry.label.length() == 0 ? entry.name : entry.label, entry.description));
        }
        // Child groups must be added first, because the chooser's values are built from those that
        // exist now; groups added later get no page.
        if (pages.isEmpty()) {
            throw new IllegalStateException("Child options must be added before the page chooser");
        }
        Option<OptionValue, ?> chooser;
        if (type == PageChooserType.BUTTONS) {
            chooser = new RadioOption<OptionValue>(name, label, pages, pages.get(0), alignHorizontally ? Alignment.HORIZONTAL_ALIGN : Alignment.VERTICAL_ALIGN);
        } else {
            chooser = new ComboBoxOption<OptionValue>(name, label, pages, pages.get(0));
        }
        // The chooser goes before the pages it chooses between.
        options.put(chooser.getName(), chooser);
        // The chooser is registered by hand rather than through addOptionInternal, so it is not
        // put into an open horizontal row and can be placed at a chosen index below.
        chooser.setParentOptions(this);
        chooser.addChangeListener(optionChangedListener);
        // Finds the first child group in contents so the chooser sits just above the pages. For
        // example, contents [a, childX, b, childY] becomes [a, chooser, childX, b, childY].
        int firstPage = contents.size();
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i) instanceof ChildOptionsEntry) {
                firstPage = i;
                break;
            }
        }
        contents.add(firstPage, chooser);
        childOptionsPageChooser = chooser;
        final Option<OptionValue, ?> finalChooser = chooser;
        // Besides the shared listener, this one switches the visible page each time the chooser's
        // value changes.
        finalChooser.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateChildOptionsPages();
            }
        });
        // Hides all pages but the first right away, before any panel exists, so that
        // verifyOptionsAreValid skips the hidden pages from the start.
        updateChildOptionsPages();
        return chooser;
    }

    /**
     * @return the option added with {@link #addChildOptionsPageChooser}, or null.
     */
    public Option getChildOptionsPageChooser() {
        return childOptionsPageChooser;
    }

    /**
     * Does nothing until a chooser exists. Otherwise it makes only the selected child group
     * visible, which also keeps the hidden ones out of verifyOptionsAreValid, and flips the cards
     * once they are built.
     */
    private void updateChildOptionsPages() {
        if (childOptionsPageChooser == null) {
            return;
        }
        // The chooser's values were made from the child names, so the selected value's name is
        // also the card name and the child's name.
        String selected = ((OptionValue) childOptionsPageChooser.getValue()).getName();
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            entry.options.setVisible(entry.name.equals(selected));
        }
        if (panel != null && pagesPanel != null) {
            ((CardLayout) pagesPanel.getLayout()).show(pagesPanel, selected);
        }
    }

    /**
     * Made by layOut while it builds the main panel when a page chooser exists; its cards are
     * named after the child groups.
     */
    private JPanel pagesPanel;

    /**
     * Adds a list of copies of the given options; the user adds and removes entries.
     *
     * @param exampleOptions     the options each entry is a copy of.
     * @param startWithOneValue  true to start with one entry, false with none.
     */
    public MultipleOptions addMultipleOptions(String name, Options exampleOptions, boolean startWithOneValue) {
        // The list adds this Options as its parent after it is made, so entries added later
        // through addValue fire this object's listeners.
        MultipleOptions multiple = new MultipleOptions(name, exampleOptions, startWithOneValue);
        multiple.parent = this;
        multipleOptions.put(name, multiple);
        contents.add(multiple);
        return multiple;
    }

    /**
     * A read-only view of the live map, so it reflects lists added later.
     */
    public Map<String, MultipleOptions> getMultipleOptionsMap() {
        return Collections.unmodifiableMap(multipleOptions);
    }

    //----- reading and setting values

    /**
     * @return the options added directly to these options, in the order added.
     */
    public List<Option> getOptions() {
        // A copy of this level's options in add order, including those in horizontal rows and the
        // page chooser, but not those of child groups.
        return new ArrayList<Option>(options.values());
    }

    /**
     * @param name an option's name, or "child.name" for an option in child options.
     * @return the option, or null if there is none with that name.
     */
    public Option getOption(String name) {
        // An exact name match at this level wins first, so an option whose own name contains a dot
        // is still found directly.
        Option option = options.get(name);
        if (option != null) {
            return option;
        }
        // Splits at the first dot only and looks up the rest in the child, recursively. For
        // example, "a.b.c" looks up "b.c" in child a, which may split it again. A leading dot is
        // not treated as a path.
        int dot = name.indexOf('.');
        if (dot > 0) {
            // getChildOptions builds a fresh map on each call; the lookup only reads it.
            Options child = getChildOptions().get(name.substring(0, dot));
            if (child != null) {
                return child.getOption(name.substring(dot + 1));
            }
        }
        return null;
    }

    private Option getOptionOrThrow(String name) {
        Option option = getOption(name);
        if (option == null) {
            throw new IllegalArgumentException("There is no option named " + name);
        }
        return option;
    }

    /**
     * @param name an option's name, or "child.name" for an option in child options.
     * @return the option's value.
     * @throws IllegalArgumentException if there is no such option.
     */
    public Object getValue(String name) {
        // While the option is disabled and has a disabled value, that value is returned instead of
        // the stored one.
        return getOptionOrThrow(name).getValue();
    }

    public String getValueAsString(String name) {
        Option option = getOptionOrThrow(name);
        // Gives the same string form that valuesToXML and savePreferences store.
        return option.getValueAsString(option.getValue());
    }

    /**
     * @return false if there is no option with this name (nothing is set then).
     */
    @SuppressWarnings("unchecked")
    public boolean setValue(String name, Object value) {
        // The value is not type-checked here; the option receives it as it is, after its own
        // generateValidValue, and fires listeners only if the value changed.
        Option option = getOption(name);
        if (option == null) {
            return false;
        }
        option.setValue(value);
        return true;
    }

    /**
     * @return false if there is no option with this name (nothing is set then).
     */
    public boolean setValueFromString(String name, String value) {
        Option option = getOption(name);
        if (option == null) {
            return false;
        }
        // The text is parsed by the option's own getValueFromString; for a number option, for
        // example, text that is not a number gives the default.
        option.setValueFromString(value);
        return true;
    }

    /**
     * @return the child options by name, in the order added.
     */
    public Map<String, Options> getChildOptions() {
        // A new map on each call, so changing it does not add or remove child groups.
        Map<String, Options> result = new LinkedHashMap<String, Options>();
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            result.put(entry.name, entry.options);
        }
        return result;
    }

    /**
     * @return the options these are child options of, or null.
     */
    public Options getParentOptions() {
        return parentOptions;
    }

    /**
     * @return the values as XML: an "option" element (with a "name" attribute) per option, a
     * "childOption" element per child options and a "multiOption" element per list of options.
     */
    public Element valuesToXML(String elementName) {
        // Only values are written, not the structure; options without a value, such as labels and
        // buttons, are left out. The output looks like an element holding option elements such as
        // name "count" with text "5", then a childOption element per child group, then a
        // multiOption element per list.
        Element element = new Element(elementName);
        for (Option option : options.values()) {
            if (!option.hasValue()) {
                continue;
            }
            Element optionElement = new Element(OPTION);
            optionElement.setAttribute("name", option.getName());
            optionElement.setText(option.getValueAsString(option.getValue()));
            element.addContent(optionElement);
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            // Each child's values are written recursively under a childOption element tagged with
            // the child's name, the same shape valuesFromXML reads back.
            Element childElement = entry.options.valuesToXML(CHILD_OPTION);
            childElement.setAttribute("name", entry.name);
            element.addContent(childElement);
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            element.addContent(multiple.valuesToXML());
        }
        return element;
    }

    /**
     * Sets the values from {@link #valuesToXML(String)}. Values of options that no longer exist are
     * ignored; options without a value in the XML keep theirs.
     */
    public void valuesFromXML(Element element) {
        // Names with no match here are skipped, so XML saved from an older set of options can
        // still be applied.
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            String name = child.getAttributeValue("name");
            if (name == null) {
                continue;
            }
            if (child.getName().equals(OPTION)) {
                // Only options of this level are matched; options of child groups are found
                // through their nested childOption element, not through dotted names.
                Option option = options.get(name);
                if (option != null && option.hasValue()) {
                    // Values are set one at a time through setValue, so each one that changes
                    // fires listeners on its own.
                    option.setValueFromString(child.getText());
                }
            } else if (child.getName().equals(CHILD_OPTION)) {
                ChildOptionsEntry entry = childOptionsEntries.get(name);
                if (entry != null) {
                    entry.options.valuesFromXML(child);
                }
            } else if (child.getName().equals(MULTI_OPTION)) {
                MultipleOptions multiple = multipleOptions.get(name);
                if (multiple != null) {
                    multiple.valuesFromXML(child);
                }
            }
        }
    }

    /**
     * @return null if the values are acceptable, otherwise a message telling the user what is
     * wrong. Checks the enabled and visible child options. Subclasses add their own checks.
     */
    public String verifyOptionsAreValid() {
        // Returns the first message found, in add order. Every option of this level is checked
        // even if disabled or hidden; child groups only while enabled and visible, so the hidden
        // pages of a page chooser are skipped; and every list entry is checked.
        for (Option option : options.values()) {
            String message = option.verifyValue();
            if (message != null) {
                return message;
            }
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            if (entry.options.isEnabled() && entry.options.isVisible()) {
                String message = entry.options.verifyOptionsAreValid();
                if (message != null) {
                    return message;
                }
            }
        }
        for (MultipleOptions multiple : multipleOptions.values()) {
            for (Options value : multiple.getValues()) {
                String message = value.verifyOptionsAreValid();
                if (message != null) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Gives every option (and child option) its default value, except those set not to be restored.
     */
    public void restoreDefaults() {
        // Options marked not to restore defaults keep their value. Child groups are reset
        // recursively; entries of copied option lists are not touched.
        for (Option option : options.values()) {
            if (option.isRestoreDefaultApplies()) {
                option.restoreDefault();
            }
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            entry.options.restoreDefaults();
        }
    }

    //----- preferences

    private Preferences getPreferenceNode(String suffix) {
        // The node lives under the class's package node and is named after the class's simple name
        // plus "Options" plus the suffix. For example, class com.x.Foo with suffix "A" uses the
        // node FooOptionsA under /com/x.
        Class<?> cl = preferenceClass != null ? preferenceClass : getClass();
        Preferences node = Preferences.userNodeForPackage(cl).node(cl.getSimpleName() + "Options" + suffix);
        return node;
    }

    /**
     * Stores the current values as the user's preferences (under the preference name suffix given
     * when the options were made).
     */
    public void savePreferences() {
        savePreferences(preferenceNameSuffix);
    }

    public void savePreferences(String preferenceNameSuffix) {
        // Writes the values into the node, then flushes that same node so they reach the backing
        // store.
        savePreferences(getPreferenceNode(preferenceNameSuffix));
        try {
            getPreferenceNode(preferenceNameSuffix).flush();
        } catch (java.util.prefs.BackingStoreException e) {
            // the values stay in memory and are written later
        }
    }

    /**
     * Each child group is saved in a sub node named after the child, so options with the same name
     * in different children do not overwrite each other.
     */
    private void savePreferences(Preferences node) {
        for (Option option : options.values()) {
            // Options without a value, and those marked not to be kept in preferences, are not
            // written.
            if (option.hasValue() && option.isRestorePreferenceApplies()) {
                node.put(option.getName(), option.getValueAsString(option.getValue()));
            }
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            entry.options.savePreferences(node.node(entry.name));
        }
    }

    /**
     * Gives the options the values last stored with {@link #savePreferences()}, except those set
     * not to be restored.
     */
    public void restorePreferences() {
        restorePreferences(preferenceNameSuffix, false);
    }

    /**
     * @param preferenceNameSuffix     which stored values to use.
     * @param useDefaultsWhereNoneSaved true to give options that have no stored value their default.
     */
    public void restorePreferences(String preferenceNameSuffix, boolean useDefaultsWhereNoneSaved) {
        // Marking the options as restored stops getPanel from running its own restore afterwards.
        preferencesRestored = true;
        restorePreferences(getPreferenceNode(preferenceNameSuffix), useDefaultsWhereNoneSaved);
    }

    /**
     * The private form also marks each child group as restored while recursing, so a child whose
     * panel is built later does not restore on its own.
     */
    private void restorePreferences(Preferences node, boolean useDefaultsWhereNoneSaved) {
        preferencesRestored = true;
        for (Option option : options.values()) {
            if (!option.hasValue() || !option.isRestorePreferenceApplies()) {
                continue;
            }
            // A stored string is parsed through setValueFromString, so invalid or out-of-range
            // text is handled by the option (clamped or replaced by the default). A missing key
            // gives the default only when asked; otherwise the current value stays.
            String stored = node.get(option.getName(), null);
            if (stored != null) {
                option.setValueFromString(stored);
            } else if (useDefaultsWhereNoneSaved) {
                option.restoreDefault();
            }
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            // Children read from the sub nodes savePreferences wrote under their names.
            entry.options.restorePreferences(node.node(entry.name), useDefaultsWhereNoneSaved);
        }
    }

    //----- listeners

    /**
     * The listener is told whenever any value (including child options' values) changes.
     */
    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Protected so subclasses can tell listeners about changes to their own state.
     */
    protected void fireChangeListeners() {
        changeListeners.fire();
    }

    /**
     * Tells the listeners of every option (and child options) that the values changed, e.g. after
     * setting many values at once.
     */
    public void fireListenersToFireAfterChangingAllValues() {
        // Each option fires its listeners whether or not its value changed. Each of those firings
        // also bubbles up through optionChangedListener, so this object's listeners are fired once
        // per option, at every level below.
        for (Option option : options.values()) {
            option.fireChangeListeners();
        }
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            entry.options.fireListenersToFireAfterChangingAllValues();
        }
    }

    //----- state

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables every option.
     */
    public void setEnabled(boolean enabled) {
        // The flag is set before the options are updated, so when each option's setEnabled checks
        // isEnabled (which asks this parent) and updates its dependents, it already sees the new
        // state.
        this.enabled = enabled;
        for (Option option : options.values()) {
            option.setEnabled(enabled);
        }
        // Child groups get the same state directly; entries of copied option lists are not changed
        // here.
        for (ChildOptionsEntry entry : childOptionsEntries.values()) {
            entry.options.setEnabled(enabled);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only the panel's visibility changes; the options keep their own visible flags. A panel made
     * later picks up the flag in getPanel.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (panel != null) {
            panel.setVisible(visible);
        }
    }

    /**
     * @param inScrollPane true (the default) to let the panel scroll if it is too big.
     */
    public void setInScrollPane(boolean inScrollPane) {
        // Takes effect only if called before the panel is built.
        this.inScrollPane = inScrollPane;
    }

    public void setHorizontallyCompact(boolean horizontallyCompact) {
        this.horizontallyCompact = horizontallyCompact;
    }

    /**
     * Sets the texts of the button that shows and hides the advanced options.
     */
    public void setMoreOptionsButtonText(String moreOptionsText, String fewerOptionsText) {
        this.moreOptionsText = moreOptionsText;
        this.fewerOptionsText = fewerOptionsText;
    }

    //----- panels

    /**
     * @return the panel showing these options, made on first use. The user's preferences are
     * restored into the options before it is first made.
     */
    public final JPanel getPanel() {
        // The panel is built once and cached. A top-level Options that has not restored
        // preferences does so first, so the panel starts with the user's last values; child groups
        // rely on their parent for this.
        if (panel == null) {
            if (!preferencesRestored && parentOptions == null) {
                restorePreferences();
            }
            // A subclass's createPanel may return null; the cache then stays empty, so the next
            // getPanel call tries again.
            panel = createPanel();
            if (panel != null) {
                panel.setVisible(visible);
            }
        }
        return panel;
    }

    /**
     * @return the panel showing the advanced options, or null if there are none.
     */
    public JPanel getAdvancedPanel() {
        // Calls getPanel first because the advanced panel is made inside createPanel.
        getPanel();
        return advancedPanel;
    }

    /**
     * Made at most once, guarded by advancedPanelMade, even though createPanel may be called again
     * (the dialog of ButtonOption.addDependentChildOptions calls it on each press); a null result
     * is also remembered.
     */
    private JPanel advancedPanel;
    private boolean advancedPanelMade = false;

    /**
     * Lays the options out. Subclasses may override this to show their own panel.
     */
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(inScrollPane, !horizontallyCompact);
        optionsPanel.setHorizontallyCompact(horizontallyCompact);
        // Puts in the options that are not marked advanced; the advanced ones go into a separate
        // panel below.
        layOut(optionsPanel, false);
        if (!advancedPanelMade) {
            advancedPanelMade = true;
            advancedPanel = createAdvancedPanel();
        }
        // Without advanced options there is no show-more button; the plain panel is returned.
        if (advancedPanel == null) {
            return optionsPanel;
        }
        JPanel holder = new GPanel(new BorderLayout());
        holder.add(optionsPanel, BorderLayout.CENTER);
        final JPanel advanced = advancedPanel;
        final MoreOptionsButton moreOptionsButton = new MoreOptionsButton(true);
        moreOptionsButton.setText(moreOptionsText, fewerOptionsText);
        // The advanced panel starts hidden; the listener below shows it only while the button is
        // not in its more-options state.
        advanced.setVisible(false);
        moreOptionsButton.addStateChangeListener(new SimpleListener() {
            public void objectChanged() {
                advanced.setVisible(!moreOptionsButton.isMoreOptions());
                // Revalidating makes the surrounding layout grow or shrink to fit the panel that
                // was shown or hidden.
                advanced.revalidate();
            }
        });
        // The button row sits on top, with the advanced panel under it, and both go below the
        // basic options.
        JPanel bottom = new GPanel(new BorderLayout());
        JPanel buttonHolder = new GPanel(new FlowLayout(FlowLayout.LEFT));
        buttonHolder.add(moreOptionsButton);
        bottom.add(buttonHolder, BorderLayout.NORTH);
        bottom.add(advanced, BorderLayout.CENTER);
        holder.add(bottom, BorderLayout.SOUTH);
        return holder;
    }

    /**
     * @return the panel of the options set as advanced, or null if there are none. Subclasses that
     * show their own panel may return null to leave the advanced options out.
     */
    protected JPanel createAdvancedPanel() {
        // Checks only this level's options, including those in horizontal rows; child groups lay
        // out their own advanced options in their own panels.
        boolean anyAdvanced = false;
        for (Option option : options.values()) {
            if (option.isAdvanced()) {
                anyAdvanced = true;
            }
        }
        if (!anyAdvanced) {
            return null;
        }
        // The advanced panel is never scrollable on its own, since it sits inside the main holder.
        OptionsPanel optionsPanel = new OptionsPanel(false, !horizontallyCompact);
        layOut(optionsPanel, true);
        return optionsPanel;
    }

    /**
     * Walks contents in display order, placing only the options whose advanced flag matches the
     * pass. Child groups and lists of copied options are placed only in the basic pass.
     */
    private void layOut(OptionsPanel optionsPanel, boolean advanced) {
        boolean pagesAdded = false;
        for (Object content : contents) {
            if (content instanceof Option) {
                Option option = (Option) content;
                if (option.isAdvanced() == advanced) {
                    option.addToPanel(optionsPanel);
                }
            } else if (content instanceof HorizontalGroup) {
                HorizontalGroup group = (HorizontalGroup) content;
                // Only a row's options of this pass's kind are shown, and a row is added only if
                // it has any, so a row whose options are all advanced appears only in the advanced
                // panel.
                List<Option> groupOptions = new ArrayList<Option>();
                for (Option option : group.options) {
                    if (option.isAdvanced() == advanced) {
                        groupOptions.add(option);
                    }
                }
                if (!groupOptions.isEmpty()) {
                    group.addToPanel(optionsPanel, groupOptions);
                }
            } else if (content instanceof ChildOptionsEntry && !advanced) {
                ChildOptionsEntry entry = (ChildOptionsEntry) content;
                // With a page chooser, the first child group met places one card panel holding all
                // pages at that spot; later child groups are skipped, since they are already
                // cards.
                if (childOptionsPageChooser != null) {
                    if (!pagesAdded) {
                        pagesAdded = true;
                        pagesPanel = new GPanel(new CardLayout());
                        for (ChildOptionsEntry page : childOptionsEntries.values()) {
                            JPanel pagePanel = page.options.getPanel();
                            // A child with no panel gets an empty placeholder card so
                            // CardLayout.show still finds its name.
                            pagesPanel.add(pagePanel == null ? new GPanel() : pagePanel, page.name);
                        }
                        optionsPanel.addSpanningComponent(pagesPanel);
                        // Now that the card panel exists, shows the card of the value currently
                        // selected.
                        updateChildOptionsPages();
                    }
                    continue;
                }
                // Children attached to a ButtonOption dialog are left out; they are shown only
                // when that button is pressed.
                if (entry.options.shownInDialogOnly) {
                    continue;
                }
                // The child has a parent, so its getPanel does not restore preferences. A null
                // panel leaves the group out.
                JPanel childPanel = entry.options.getPanel();
                if (childPanel == null) {
                    continue;
                }
                // A label alone also puts the child in a bordered group, so the title has a place;
                // inBorder without a label gives a border with no title.
                boolean hasLabel = entry.label != null && entry.label.length() > 0;
                if (entry.inBorder || hasLabel) {
                    optionsPanel.beginBorderedGroup(hasLabel ? entry.label : null, !hasLabel);
                    optionsPanel.addSpanningComponent(childPanel);
                    optionsPanel.endBorderedGroup();
                } else {
                    optionsPanel.addSpanningComponent(childPanel);
                }
                // The description becomes the tooltip of the whole child panel, not of single
                // options.
                if (entry.description != null && entry.description.length() > 0) {
                    childPanel.setToolTipText(entry.description);
                }
            } else if (content instanceof MultipleOptions && !advanced) {
                // The list's component is built on first use and fills the whole width.
                optionsPanel.addSpanningComponent(((MultipleOptions) content).getComponent());
            }
        }
    }

    @Override
    public String toString() {
        // Built from valuesToXML, so it shows values only, not the structure of the options.
        return valuesToXML("options").getChildren().toString();
    }

    /**
     * @return each option's label and current value, one a line, those of child options included.
     */
    @SuppressWarnings("unchecked")
    public String getDescriptionAndState() {
        // Lists this level's options in add order, labels and buttons included, and then appends
        // the text of each child group in turn; lists of copied options are not included.
        StringBuilder description = new StringBuilder();
        for (Option option : getOptions()) {
            description.append(option.getLabel()).append(' ').append(option.getValueAsString(option.getValue())).append('\n');
        }
        for (Options child : getChildOptions().values()) {
            description.append(child.getDescriptionAndState());
        }
        return description.toString();
    }

    /**
     * Holds what is needed to show and save one child group: its name, label, description, options
     * and border flag.
     */
    private static final class ChildOptionsEntry {
        final String name;
        final String label;
        final String description;
        final Options options;
        final boolean inBorder;

        ChildOptionsEntry(String name, String label, String description, Options options, boolean inBorder) {
            this.name = name;
            this.label = label;
            this.description = description;
            this.options = options;
            this.inBorder = inBorder;
        }
    }

    /**
     * Options shown in one row between beginAlignHorizontally and endAlignHorizontally.
     */
    private static final class HorizontalGroup {
        /**
         * Holds one row's label and layout setting, with the options added while it was open.
         */
        final String label;
        final boolean fillHorizontalSpace;
        final List<Option> options = new ArrayList<Option>();

        HorizontalGroup(String label, boolean fillHorizontalSpace) {
            this.label = label;
            this.fillHorizontalSpace = fillHorizontalSpace;
        }

        /**
         * Lays the row's options left to right with a 4 pixel gap. A JLabel goes before each
         * component except for labels and check boxes, which show their own text.
         */
        void addToPanel(OptionsPanel panel, List<Option> groupOptions) {
            final JPanel row = new GPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            for (Option option : groupOptions) {
                String optionLabel = option.getLabel();
                if (optionLabel != null && optionLabel.length() > 0 && !(option instanceof LabelOption) && !(option instanceof BooleanOption)) {
                    final JLabel jLabel = new JLabel(optionLabel);
                    // Storing the JLabel in the option, as addToPanel does, lets setLabel,
                    // setVisible, setEnabled and setDescription update it later. Nested classes
                    // may read this private field because they share the enclosing top-level
                    // class.
                    option.labelComponent = jLabel;
                    jLabel.setVisible(option.isVisible());
                    jLabel.setEnabled(option.isEnabled());
                    row.add(jLabel);
                }
                row.add(option.getComponent());
            }
            // With a row label, the whole row sits in the component column beside it; without one,
            // it is added as a plain component.
            if (label != null && label.length() > 0) {
                panel.addComponentWithLabel(label, row, fillHorizontalSpace);
            } else {
                panel.addComponent(row, fillHorizontalSpace);
            }
        }
    }

    /**
     * A list of options that all have the same form (copies of one example); the user adds and
     * removes entries.
     */
    public static class MultipleOptions {
        /**
         * The entries are separate Options objects, each a copy of the example.
         */
        private final String name;
        private final Options exampleOptions;
        private final List<Options> values = new ArrayList<Options>();
        private Options parent;
        private JPanel component;
        /**
         * A snapshot of the example taken when the list is made; changes to the example after that
         * do not reach new entries.
         */
        private final Element exampleXML;

        MultipleOptions(String name, Options exampleOptions, boolean startWithOneValue) {
            this.name = name;
            this.exampleOptions = exampleOptions;
            this.exampleXML = exampleOptions.toXML();
            if (startWithOneValue) {
                // Runs before the list has a parent, so this first entry fires nothing when it is
                // added.
                addValue(false);
            }
        }

        MultipleOptions(Element element) throws XMLSerializationException {
            this.name = element.getAttributeValue("name");
            Element example = element.getChild("example");
            // Cloned so the snapshot is detached from the parsed document; JDOM does not let an
            // element belong to two parents, and toXML later adds copies of it elsewhere.
            this.exampleXML = (Element) ((Element) example.getChildren().get(0)).clone();
            this.exampleOptions = (Options) createFromXML(exampleXML, Options.class);
            for (Object o : element.getChildren("value")) {
                // Each "value" element wraps one saved Options element.
                Element valueElement = (Element) ((Element) o).getChildren().get(0);
                values.add((Options) createFromXML(valueElement, Options.class));
            }
        }

        Element toXML() {
            Element element = new Element(MULTI_OPTION);
            element.setAttribute("name", name);
            Element example = new Element("example");
            // Cloned again so the stored snapshot stays detached and can be reused by addValue and
            // later saves.
            example.addContent((Element) exampleXML.clone());
            element.addContent(example);
            for (Options value : values) {
                Element valueElement = new Element("value");
                valueElement.addContent(value.toXML());
                element.addContent(valueElement);
            }
            return element;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the entries, in order.
         */
        public List<Options> getValues() {
            return Collections.unmodifiableList(values);
        }

        /**
         * Adds an entry, a copy of the example options.
         *
         * @param fireListeners true to tell the parent options' listeners.
         * @return the new entry.
         */
        public Options addValue(boolean fireListeners) {
            // Each entry is rebuilt from the snapshot XML, so it is a full copy with the example's
            // values as they were when the snapshot was taken.
            Options value;
            try {
                value = (Options) createFromXML(exampleXML, Options.class);
            } catch (XMLSerializationException e) {
                // The checked exception becomes an unchecked one so addValue needs no throws
                // clause.
                throw new IllegalStateException("Could not copy the options of " + name, e);
            }
            values.add(value);
            // Links the new entry so changes made inside it fire the parent's listeners.
            if (parent != null) {
                value.addChangeListener(parent.optionChangedListener);
            }
            rebuildComponent();
            if (fireListeners && parent != null) {
                parent.fireChangeListeners();
            }
            return value;
        }

        public void removeValue(Options value) {
            // Options does not override equals, so removal matches by identity and removes that
            // exact entry.
            values.remove(value);
            rebuildComponent();
            if (parent != null) {
                parent.fireChangeListeners();
            }
        }

        /**
         * Saves only each entry's values, one "options" element per entry in order; valuesFromXML
         * matches entries by position.
         */
        Element valuesToXML() {
            Element element = new Element(MULTI_OPTION);
            element.setAttribute("name", name);
            for (Options value : values) {
                element.addContent(value.valuesToXML("options"));
            }
            return element;
        }

        /**
         * Makes the entry count match the XML, then sets values by position. For example, with 3
         * entries and 1 saved element, the last two are removed; with 5 saved, two fresh copies
         * are added.
         */
        void valuesFromXML(Element element) {
            List<?> children = element.getChildren();
            while (values.size() > children.size()) {
                // Removes from the end, so the entries kept are the first ones, which then receive
                // the saved values in order.
                values.remove(values.size() - 1);
            }
            while (values.size() < children.size()) {
                // Copies added here fire no listeners; the values set on them afterwards fire
                // listeners as they change.
                addValue(false);
            }
            for (int i = 0; i < children.size(); i++) {
                values.get(i).valuesFromXML((Element) children.get(i));
            }
            rebuildComponent();
        }

        /**
         * Built on first use as a vertical stack; until then, rebuildComponent has nothing to
         * update.
         */
        JComponent getComponent() {
            if (component == null) {
                component = new GPanel();
                component.setLayout(new javax.swing.BoxLayout(component, javax.swing.BoxLayout.Y_AXIS));
                rebuildComponent();
            }
            return component;
        }

        /**
         * Rebuilds everything on each change: one row per entry with its panel and a "-" button,
         * then a final row with a "+" button.
         */
        private void rebuildComponent() {
            if (component == null) {
                return;
            }
            component.removeAll();
            for (final Options value : values) {
                JPanel row = new GPanel(new BorderLayout());
                row.add(value.getPanel(), BorderLayout.CENTER);
                JPanel buttons = new GPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
                com.nordedex.geneious.publicapi.components.GButton remove = new com.nordedex.geneious.publicapi.components.GButton("-");
                remove.setToolTipText("Remove");
                remove.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Each "-" button removes the entry captured for its own row.
                        removeValue(value);
                    }
                });
                buttons.add(remove);
                row.add(buttons, BorderLayout.EAST);
                component.add(row);
            }
            JPanel addRow = new GPanel(new FlowLayout(FlowLayout.LEFT));
            com.nordedex.geneious.publicapi.components.GButton add = new com.nordedex.geneious.publicapi.components.GButton("+");
            add.setToolTipText("Add");
            add.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The "+" button fires listeners, unlike the silent adds of valuesFromXML.
                    addValue(true);
                }
            });
            addRow.add(add);
            component.add(addRow);
            // Needed after removeAll and add so Swing lays out and repaints the new rows.
            component.revalidate();
            component.repaint();
        }
    }

    //===== values shown in combo boxes and radio buttons

    /**
     * One of the values a {@link ComboBoxOption} or {@link RadioOption} can take. Values are told
     * apart by name; the label is shown to the user. toString() gives the name.
     */
    public static class OptionValue implements XMLSerializable {
        private final String name;
        private final String label;
        private final String description;
        /**
         * Not saved by toXML, so a value rebuilt from XML starts enabled.
         */
        private boolean enabled = true;
        /**
         * Fired by setEnabled; RadioOption uses it to enable or disable the matching button.
         */
        private final SimpleListenerManager enabledListeners = new SimpleListenerManager();

        public OptionValue(String name, String label) {
            this(name, label, null);
        }

        public OptionValue(String name, String label, String description) {
            this(name, label, description, true);
        }

        /**
         * @param enabled false to show the value but not let the user pick it.
         */
        public OptionValue(String name, String label, String description, boolean enabled) {
            // The name is what equals, hashCode and saved values rely on, so it may not be null.
            if (name == null) {
                throw new NullPointerException("OptionValue name cannot be null");
            }
            this.name = name;
            this.label = label;
            this.description = description;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Lets the user pick this value (or not) in the radio buttons or combo boxes showing it.
         */
        public void setEnabled(boolean enabled) {
            // Listeners are told on every call, even if the state did not change.
            this.enabled = enabled;
            enabledListeners.fire();
        }

        void addEnabledListener(SimpleListener listener) {
            enabledListeners.add(listener);
        }

        public OptionValue(Element element) throws XMLSerializationException {
            // getChildText gives null for a missing child, so a missing name is rejected and a
            // missing label or description stays null.
            this.name = element.getChildText("name");
            if (name == null) {
                throw new XMLSerializationException("OptionValue has no name");
            }
            this.label = element.getChildText("label");
            this.description = element.getChildText("description");
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        /**
         * A null label or description is left out, so it reads back as null.
         */
        public Element toXML() {
            Element element = new Element(ROOT_ELEMENT_NAME);
            element.addContent(new Element("name").setText(name));
            if (label != null) {
                element.addContent(new Element("label").setText(label));
            }
            if (description != null) {
                element.addContent(new Element("description").setText(description));
            }
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("OptionValues are recreated through the constructor taking an Element");
        }

        @Override
        public boolean equals(Object o) {
            // Equal by name only, so two values with the same name but different labels are equal.
            // Because of this, setValue treats such a swap as no change, and
            // ComboBoxOption.setPossibleValues can find the matching new instance with indexOf.
            return o instanceof OptionValue && name.equals(((OptionValue) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            // Returns the name, so the inherited getValueAsString saves the name, and
            // getValueFromString in ComboBoxOption and RadioOption matches it back.
            return name;
        }
    }

    //===== options

    /**
     * One option: a value of type V shown by a component of type C. A subclass makes the component
     * ({@link #createComponent()}), shows a value on it ({@link #setValueOnComponent}) and calls
     * {@link #setValue} when the user changes it; it also converts values to and from strings for
     * saving.
     */
    public static abstract class Option<V, C extends JComponent> implements XMLSerializable {
        private final String name;
        private String label;
        /**
         * The default is also the first value, and it is what restoreDefault and a missing saved
         * value fall back to.
         */
        private V defaultValue;
        private V value;
        /**
         * Returned by getValue while the option is disabled, but only after setDisabledValue has
         * been called; hasDisabledValue tells a null disabled value apart from none set.
         */
        private V disabledValue;
        private boolean hasDisabledValue = false;
        private String description;
        private String help;
        private boolean enabled = true;
        private boolean visible = true;
        private boolean advanced = false;
        private boolean fillHorizontalSpace = false;
        private boolean spanningComponent = false;
        private boolean restoreDefaultApplies = true;
        private boolean restorePreferenceApplies = true;
        private boolean proOnly = false;
        private int preferredWidth = -1;
        /**
         * Set when the option is added to an Options; isEnabled also requires this parent to be
         * enabled.
         */
        private Options parentOptions;
        private C component;
        /**
         * Made by addToPanel or by HorizontalGroup when the option shows a separate label; null
         * otherwise.
         */
        private JLabel labelComponent;
        /**
         * True while code pushes a value onto the component; the component's own listeners check
         * it so this push is not fed back into setValue as a change by the user.
         */
        private boolean settingValueOnComponent = false;
        /**
         * Fired when the value changes; the Options the option belongs to is registered here too.
         */
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();
        /** Options enabled only while this option has a given value. */
        private final List<Dependent> dependents = new ArrayList<Dependent>();

        protected Option(String name, String label, V defaultValue) {
            if (name == null) {
                throw new NullPointerException("Option name cannot be null");
            }
            this.name = name;
            this.label = label;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /**
         * Recreates an option from {@link #toXML()}. The value is read with
         * {@link #getValueFromString(String)}.
         */
        protected Option(Element element) throws XMLSerializationException {
            // The name must be present, because Options looks options up by it.
            name = element.getAttributeValue("name");
            if (name == null) {
                throw new XMLSerializationException("Option has no name");
            }
            label = element.getChildText("label");
            description = element.getChildText("description");
            help = element.getChildText("help");
            // A missing flag takes its normal default: enabled, visible, restorable, and not
            // advanced, since advanced needs the exact text "true".
            enabled = !"false".equals(element.getChildText("enabled"));
            visible = !"false".equals(element.getChildText("visible"));
            advanced = "true".equals(element.getChildText("advanced"));
            restoreDefaultApplies = !"false".equals(element.getChildText("restoreDefaultApplies"));
            restorePreferenceApplies = !"false".equals(element.getChildText("restorePreferenceApplies"));
            // Runs before any subclass fields exist, so subclasses that parse with their own
            // fields call it again at the end of their own constructor.
            readValuesFromXML(element);
        }

        /**
         * Reads the default and current value saved by {@link #toXML()}; subclasses whose
         * {@link #getValueFromString(String)} needs their own fields call this again once those are
         * restored.
         */
        protected final void readValuesFromXML(Element element) {
            // A missing default becomes null, and a missing value falls back to the default.
            String defaultString = element.getChildText("defaultValue");
            String valueString = element.getChildText("value");
            defaultValue = defaultString == null ? null : getValueFromString(defaultString);
            value = valueString == null ? defaultValue : getValueFromString(valueString);
        }

        public Element toXML() {
            Element element = new Element(ROOT_ELEMENT_NAME);
            element.setAttribute("name", name);
            if (label != null) {
                element.addContent(new Element("label").setText(label));
            }
            if (description != null) {
                element.addContent(new Element("description").setText(description));
            }
            if (help != null) {
                element.addContent(new Element("help").setText(help));
            }
            element.addContent(new Element("enabled").setText(String.valueOf(enabled)));
            element.addContent(new Element("visible").setText(String.valueOf(visible)));
            element.addContent(new Element("advanced").setText(String.valueOf(advanced)));
            element.addContent(new Element("restoreDefaultApplies").setText(String.valueOf(restoreDefaultApplies)));
            element.addContent(new Element("restorePreferenceApplies").setText(String.valueOf(restorePreferenceApplies)));
            // Options without a value save no values; a null default or a null value is left out
            // and comes back null or as the default.
            if (hasValue()) {
                if (defaultValue != null) {
                    element.addContent(new Element("defaultValue").setText(getValueAsString(defaultValue)));
                }
                if (value != null) {
                    element.addContent(new Element("value").setText(getValueAsString(value)));
                }
            }
            return element;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("Options are recreated through the constructor taking an Element");
        }

        /**
         * @return the value read from a string made by {@link #getValueAsString(Object)}.
         */
        public abstract V getValueFromString(String value);

        /**
         * @return the value as a string, for saving; defaults to toString().
         */
        public String getValueAsString(V value) {
            // A null value is saved as the empty string, so a null string option reads back as
            // empty.
            return value == null ? "" : value.toString();
        }

        /**
         * Shows the value on the component.
         */
        protected abstract void setValueOnComponent(C component, V value);

        /**
         * @return a new component showing the option, which calls setValue when the user changes it.
         */
        protected abstract C createComponent();

        /**
         * Enables or disables the component; defaults to component.setEnabled.
         */
        protected void handleSetEnabled(C component, boolean enabled) {
            component.setEnabled(enabled);
        }

        /**
         * @return the value to use for a value about to be set, e.g. a corrected one. Defaults to
         * the value itself.
         */
        protected V generateValidValue(V candidateValue) {
            // Called by setValue before comparing and storing, so number options clamp here and
            // setValue never stores an out-of-range value.
            return candidateValue;
        }

        /**
         * @return false for options that only show something and hold no value.
         */
        boolean hasValue() {
            // False for labels and buttons; such options are left out of valuesToXML,
            // valuesFromXML and preferences.
            return true;
        }

        /**
         * @return null if the value is acceptable, otherwise why not.
         */
        String verifyValue() {
            // Package-private so Options.verifyOptionsAreValid can ask each option; the base
            // accepts any value.
            return null;
        }

        public final String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
            // Updates the shown label at once if there is one.
            if (labelComponent != null) {
                labelComponent.setText(label);
            }
        }

        /**
         * @return the value, or the disabled value (if one was set) while the option is disabled.
         */
        public V getValue() {
            // The stored value is kept while the option is disabled and comes back when it is
            // enabled again.
            if (!isEnabled() && hasDisabledValue) {
                return disabledValue;
            }
            return value;
        }

        /**
         * Sets the value, shows it on the component and tells the listeners if it changed.
         */
        public void setValue(V newValue) {
            // The new value is normalised first. For example, an IntegerOption from 1 to 10 given
            // 15 stores 10; given 15 again, equals finds no change and nothing is fired.
            V valid = generateValidValue(newValue);
            boolean changed = value == null ? valid != null : !value.equals(valid);
            value = valid;
            // When the user changed the component, its listener called setValue with the flag
            // false, so the value is pushed back; the flag stops the component's listener from
            // calling setValue again, and any call made while the flag is set leaves the component
            // alone.
            if (component != null && !settingValueOnComponent) {
                settingValueOnComponent = true;
                try {
                    setValueOnComponent(component, valid);
                } finally {
                    settingValueOnComponent = false;
                }
            }
            // Dependents are updated before listeners run, so listeners already see the
            // dependents' new enabled state; with no change, neither happens.
            if (changed) {
                updateDependents();
                fireChangeListeners();
            }
        }

        public void setValueFromString(String valueString) {
            setValue(getValueFromString(valueString));
        }

        public V getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(V defaultValue) {
            // Only the default is changed; the current value stays as it is.
            this.defaultValue = defaultValue;
        }

        /**
         * Sets the value back to the default.
         */
        public void restoreDefault() {
            // Goes through setValue, so the default is normalised and listeners fire if the value
            // changes.
            setValue(defaultValue);
        }

        /**
         * @param disabledValue the value {@link #getValue()} gives while the option is disabled.
         */
        public void setDisabledValue(V disabledValue) {
            // Once set, a disabled value stays in use. If the option is disabled now, the
            // component shows it at once.
            this.disabledValue = disabledValue;
            this.hasDisabledValue = true;
            if (component != null && !isEnabled()) {
                setValueOnComponent(component, disabledValue);
            }
        }

        public String getDescription() {
            return description;
        }

        /**
         * @param description shown as the tooltip of the option.
         */
        public void setDescription(String description) {
            this.description = description;
            if (component != null) {
                component.setToolTipText(description);
            }
            if (labelComponent != null) {
                labelComponent.setToolTipText(description);
            }
        }

        public String getHelp() {
            return help;
        }

        public void setHelp(String help) {
            this.help = help;
        }

        public boolean isEnabled() {
            // All three must hold: its own flag, an enabled parent (if any), and for Pro-only
            // options a Pro license. The license is queried only for Pro-only options, so other
            // options work before a license implementation is installed.
            return enabled && (parentOptions == null || parentOptions.isEnabled()) && (!proOnly || License.isProVersion());
        }

        /**
         * @param proOnly true to let only users with a Pro license use this option; for others it
         *                is disabled and marked as Pro only.
         */
        public void setProOnly(boolean proOnly) {
            // Reapplies the enabled state, which now depends on the license, and marks the label
            // as Pro-only through License.proOnlyName.
            this.proOnly = proOnly;
            if (component != null) {
                handleSetEnabled(component, isEnabled());
            }
            if (labelComponent != null && label != null) {
                labelComponent.setText(proOnly ? License.proOnlyName(label) : label);
            }
        }

        public boolean isProOnly() {
            return proOnly;
        }

        /**
         * @param preferredWidth the width of the component in pixels.
         */
        public void setPreferredWidth(int preferredWidth) {
            this.preferredWidth = preferredWidth;
            if (component != null) {
                applyPreferredWidth();
            }
        }

        /**
         * Only the width is forced, keeping the preferred height; the default of -1, or any value
         * of zero or less, leaves the size alone.
         */
        private void applyPreferredWidth() {
            if (preferredWidth > 0) {
                java.awt.Dimension size = component.getPreferredSize();
                component.setPreferredSize(new java.awt.Dimension(preferredWidth, size.height));
            }
        }

        public void setEnabled(boolean enabled) {
            // The effective state is noted first so listeners can be told below if it changed
            // while a disabled value swaps in or out.
            boolean wasEnabled = isEnabled();
            this.enabled = enabled;
            if (component != null) {
                handleSetEnabled(component, isEnabled());
                if (hasDisabledValue) {
                    // The component shows the stored value or the disabled value according to the
                    // option's own flag, quietly, so no setValue is triggered.
                    setValueOnComponentQuietly(enabled ? value : disabledValue);
                }
            }
            if (labelComponent != null) {
                labelComponent.setEnabled(isEnabled());
            }
            // Dependents are always updated, so they follow both this option's value and its
            // enabled state, and changes chain on through their own dependents.
            updateDependents();
            // Only with a disabled value can getValue change when the enabled state changes, so
            // only then are listeners fired.
            if (wasEnabled != isEnabled() && hasDisabledValue) {
                fireChangeListeners();
            }
        }

        private void setValueOnComponentQuietly(V shownValue) {
            settingValueOnComponent = true;
            try {
                setValueOnComponent(component, shownValue);
            } finally {
                settingValueOnComponent = false;
            }
        }

        /**
         * @return true while the component is showing the value (so changes it reports are not
         * the user's).
         */
        protected boolean isSettingValueOnComponent() {
            // Subclasses' component listeners check this to ignore the changes caused by
            // setValueOnComponent.
            return settingValueOnComponent;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            if (component != null) {
                component.setVisible(visible);
            }
            if (labelComponent != null) {
                labelComponent.setVisible(visible);
            }
        }

        public boolean isAdvanced() {
            return advanced;
        }

        /**
         * @param advanced true to show the option only when the user asks for more options.
         */
        public void setAdvanced(boolean advanced) {
            // Read when the panel is laid out, so it must be set before the panel is built.
            this.advanced = advanced;
        }

        public void setFillHorizontalSpace(boolean fillHorizontalSpace) {
            this.fillHorizontalSpace = fillHorizontalSpace;
        }

        public boolean isFillHorizontalSpace() {
            return fillHorizontalSpace;
        }

        /**
         * @param spanningComponent true to let the option take the whole width of the panel.
         */
        public void setSpanningComponent(boolean spanningComponent) {
            this.spanningComponent = spanningComponent;
        }

        public boolean isSpanningComponent() {
            return spanningComponent;
        }

        /**
         * @param restoreDefaultApplies false to keep the value when the options are restored to defaults.
         */
        public void setRestoreDefaultApplies(boolean restoreDefaultApplies) {
            this.restoreDefaultApplies = restoreDefaultApplies;
        }

        public boolean isRestoreDefaultApplies() {
            return restoreDefaultApplies;
        }

        /**
         * @param restorePreferenceApplies false to keep the value out of the user's stored preferences.
         */
        public void setRestorePreferenceApplies(boolean restorePreferenceApplies) {
            // Also decides whether restorePreferences changes this option.
            this.restorePreferenceApplies = restorePreferenceApplies;
        }

        public boolean isRestorePreferenceApplies() {
            return restorePreferenceApplies;
        }

        /**
         * @return the options this option was added to, or null.
         */
        public Options getParentOptions() {
            return parentOptions;
        }

        void setParentOptions(Options parentOptions) {
            this.parentOptions = parentOptions;
        }

        /**
         * @return the component showing this option, made on first use.
         */
        public final C getComponent() {
            // The component is made once and then set up: it shows the disabled value if it
            // applies, and it gets the enabled state, visibility, tooltip and width. Later changes
            // reach it through the setters that check for an existing component.
            if (component == null) {
                component = createComponent();
                setValueOnComponentQuietly(!isEnabled() && hasDisabledValue ? disabledValue : value);
                handleSetEnabled(component, isEnabled());
                component.setVisible(visible);
                if (description != null) {
                    component.setToolTipText(description);
                }
                applyPreferredWidth();
            }
            return component;
        }

        /**
         * The listener is told whenever the value changes.
         */
        public void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        protected void fireChangeListeners() {
            changeListeners.fire();
        }

        /**
         * @param dependent           an option enabled only while this one has the given value.
         * @param enabledWhenSelected true to enable the dependent when this option has the value,
         *                            false to disable it then.
         */
        public void addDependent(V value, Option dependent, boolean enabledWhenSelected) {
            // The dependent is updated at once so its state matches the current value.
            dependents.add(new Dependent(value, dependent, enabledWhenSelected));
            updateDependents();
        }

        void updateDependents() {
            for (Dependent dependent : dependents) {
                V current = value;
                // Compares the stored value, not getValue(), so a disabled value of this option
                // does not change its dependents.
                boolean selected = current == null ? dependent.value == null : current.equals(dependent.value);
                // Enabled when this option is enabled and the match equals enabledWhenSelected.
                // For example, an unticked check box with a dependent for TRUE gives false ==
                // true, so the dependent is disabled; with enabledWhenSelected false it is
                // enabled.
                dependent.option.setEnabled(isEnabled() && (selected == dependent.enabledWhenSelected));
            }
        }

        private final class Dependent {
            final V value;
            final Option option;
            final boolean enabledWhenSelected;

            Dependent(V value, Option option, boolean enabledWhenSelected) {
                this.value = value;
                this.option = option;
                this.enabledWhenSelected = enabledWhenSelected;
            }
        }

        /**
         * Adds the option's label and component to the panel.
         */
        void addToPanel(OptionsPanel panel) {
            // A spanning option takes the whole width; one without a label goes in the component
            // column; otherwise the panel makes a label, kept in labelComponent for later updates,
            // with the Pro-only marking when it applies.
            JComponent c = getComponent();
            if (spanningComponent) {
                panel.addSpanningComponent(c, fillHorizontalSpace, java.awt.GridBagConstraints.LINE_START);
            } else if (label == null || label.length() == 0) {
                panel.addComponent(c, fillHorizontalSpace);
            } else {
                labelComponent = panel.addComponentWithLabel(proOnly ? License.proOnlyName(label) : label, c, fillHorizontalSpace);
                labelComponent.setVisible(visible);
                labelComponent.setEnabled(isEnabled());
                if (description != null) {
                    labelComponent.setToolTipText(description);
                }
            }
        }

        @Override
        public String toString() {
            // Gives name=value, for example count=5, using the value getValue returns.
            return name + "=" + getValueAsString(getValue());
        }
    }

    /**
     * A check box.
     */
    public static class BooleanOption extends Option<Boolean, javax.swing.JCheckBox> {

        protected BooleanOption(String name, String label, Boolean defaultValue) {
            super(name, label, defaultValue);
        }

        protected BooleanOption(Element element) throws XMLSerializationException {
            super(element);
        }

        public Boolean getValueFromString(String value) {
            // Boolean.valueOf gives true only for "true" in any case; any other text, including
            // the empty string, gives false.
            return Boolean.valueOf(value);
        }

        protected void setValueOnComponent(javax.swing.JCheckBox component, Boolean value) {
            // A null value shows as unticked.
            component.setSelected(Boolean.TRUE.equals(value));
        }

        protected javax.swing.JCheckBox createComponent() {
            // The label is the check box's own text, which is why addToPanel adds no separate
            // label.
            final javax.swing.JCheckBox checkBox = new com.nordedex.geneious.publicapi.components.GCheckBox(getLabel());
            checkBox.setOpaque(false);
            checkBox.addItemListener(new java.awt.event.ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if (!isSettingValueOnComponent()) {
                        // Reached only for real clicks; values pushed by setValueOnComponent are
                        // skipped by the guard.
                        setValue(checkBox.isSelected());
                    }
                }
            });
            return checkBox;
        }

        /**
         * @param dependent        enabled while this box is ticked (or while it is not, if
         *                         enabledWhenTicked is false).
         */
        public void addDependent(Option dependent, boolean enabledWhenTicked) {
            // Dependents are keyed on TRUE: enabled while ticked if enabledWhenTicked is true, and
            // while unticked otherwise.
            addDependent(Boolean.TRUE, dependent, enabledWhenTicked);
        }

        /**
         * @param dependent              enabled while this box is ticked (or while it is not, if
         *                               enabledWhenTicked is false).
         * @param useDefaultWhenDisabled true to make the dependent's value its default while it is
         *                               disabled.
         */
        public void addDependent(Option dependent, boolean enabledWhenTicked, boolean useDefaultWhenDisabled) {
            if (useDefaultWhenDisabled) {
                // The dependent's default becomes its disabled value, so while disabled its
                // getValue gives the default whatever the user typed.
                dependent.setDisabledValue(dependent.getDefaultValue());
            }
            addDependent(Boolean.TRUE, dependent, enabledWhenTicked);
        }

        /**
         * @param childOptions      options enabled while this box is ticked (or while it is not,
         *                          if enabledWhenTicked is false).
         * @param hideWhenDisabled  true to also hide them while they are disabled.
         */
        public void addChildOptionsDependent(final Options childOptions, final boolean enabledWhenTicked, final boolean hideWhenDisabled) {
            SimpleListener update = new SimpleListener() {
                public void objectChanged() {
                    // The child group is enabled only while this box is enabled and its ticked
                    // state matches enabledWhenTicked; it is also hidden while disabled if asked.
                    boolean ticked = Boolean.TRUE.equals(getValue());
                    boolean enable = isEnabled() && ticked == enabledWhenTicked;
                    childOptions.setEnabled(enable);
                    if (hideWhenDisabled) {
                        childOptions.setVisible(enable);
                    }
                }
            };
            addChangeListener(update);
            // Run once now so the child group starts in the right state; afterwards it runs on
            // each change of this box's value.
            update.objectChanged();
        }

        /**
         * The label is the check box's text, so only the component is added.
         */
        @Override
        void addToPanel(OptionsPanel panel) {
            if (isSpanningComponent()) {
                panel.addSpanningComponent(getComponent(), isFillHorizontalSpace(), java.awt.GridBagConstraints.LINE_START);
            } else {
                panel.addComponent(getComponent(), isFillHorizontalSpace());
            }
        }
    }

    /**
     * A whole number between a minimum and a maximum.
     */
    public static class IntegerOption extends Option<Integer, javax.swing.JSpinner> {
        private int minimum;
        private int maximum;
        private String units;

        protected IntegerOption(String name, String label, Integer defaultValue, Integer minimum, Integer maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected IntegerOption(Element element) throws XMLSerializationException {
            super(element);
            // Missing or unreadable bounds fall back to the full int range.
            minimum = parseInt(element.getChildText("minimum"), Integer.MIN_VALUE);
            maximum = parseInt(element.getChildText("maximum"), Integer.MAX_VALUE);
            // The base constructor read the values while both bounds were still 0, which clamped
            // everything to 0; reading again with the real bounds gives the saved values.
            readValuesFromXML(element);
        }

        private static int parseInt(String s, int defaultValue) {
            try {
                return s == null ? defaultValue : Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("minimum").setText(String.valueOf(minimum)));
            element.addContent(new Element("maximum").setText(String.valueOf(maximum)));
            return element;
        }

        public Integer getValueFromString(String value) {
            try {
                // Surrounding spaces are ignored and the number is clamped; text that is not a
                // number gives the default without clamping. For example, with bounds 1 to 100,
                // "250" gives 100, " 7 " gives 7 and "abc" gives the default.
                return clamp(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return getDefaultValue();
            }
        }

        private int clamp(int value) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        @Override
        protected Integer generateValidValue(Integer candidateValue) {
            // Null passes through unclamped, so an option may hold no value.
            return candidateValue == null ? null : clamp(candidateValue);
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        public void setMinimum(int minimum) {
            this.minimum = minimum;
            // Putting the current value back through setValue clamps it to the new bound. For
            // example, a value of 3 becomes 5 after setMinimum(5), and listeners fire.
            setValue(getValue());
        }

        public void setMaximum(int maximum) {
            this.maximum = maximum;
            setValue(getValue());
        }

        /**
         * @param units shown after the field, e.g. "bp".
         */
        public void setUnits(String units) {
            this.units = units;
        }

        protected void setValueOnComponent(javax.swing.JSpinner component, Integer value) {
            // The spinner's bounds are updated before the value, so a value inside the new bounds
            // is accepted.
            javax.swing.SpinnerNumberModel model = (javax.swing.SpinnerNumberModel) component.getModel();
            model.setMinimum(minimum);
            model.setMaximum(maximum);
            if (value != null) {
                // A null value leaves the spinner showing what it had.
                component.setValue(value);
            }
        }

        protected javax.swing.JSpinner createComponent() {
            Integer current = getValue();
            // With no value, the spinner starts at 0 clamped into range, for example at 5 when the
            // minimum is 5; SpinnerNumberModel rejects a start outside its bounds.
            int start = current == null ? Math.max(minimum, Math.min(maximum, 0)) : current;
            final javax.swing.JSpinner spinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(start, minimum, maximum, 1));
            // The "#" pattern shows whole numbers without grouping separators.
            spinner.setEditor(new javax.swing.JSpinner.NumberEditor(spinner, "#"));
            spinner.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    if (!isSettingValueOnComponent()) {
                        setValue(((Number) spinner.getValue()).intValue());
                    }
                }
            });
            // Units are shown only as the spinner's tooltip, and only if set before the spinner is
            // made; a description set on the option replaces this tooltip.
            if (units != null) {
                spinner.setToolTipText(units);
            }
            return spinner;
        }
    }

    /**
     * A decimal number between a minimum and a maximum.
     */
    public static class DoubleOption extends Option<Double, javax.swing.JSpinner> {
        private double minimum;
        private double maximum;
        private double increment = 1.0;
        private String units;

        protected DoubleOption(String name, String label, Double defaultValue, Double minimum, Double maximum) {
            super(name, label, defaultValue);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        protected DoubleOption(Element element) throws XMLSerializationException {
            super(element);
            // Missing or unreadable bounds fall back to the full finite range, and the step falls
            // back to 1.
            minimum = parseDouble(element.getChildText("minimum"), -Double.MAX_VALUE);
            maximum = parseDouble(element.getChildText("maximum"), Double.MAX_VALUE);
            increment = parseDouble(element.getChildText("increment"), 1.0);
            // Read again now that the bounds are known, for the same reason as in IntegerOption.
            readValuesFromXML(element);
        }

        private static double parseDouble(String s, double defaultValue) {
            try {
                return s == null ? defaultValue : Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("minimum").setText(String.valueOf(minimum)));
            element.addContent(new Element("maximum").setText(String.valueOf(maximum)));
            element.addContent(new Element("increment").setText(String.valueOf(increment)));
            return element;
        }

        public Double getValueFromString(String value) {
            try {
                // Parsed, trimmed and clamped as in IntegerOption; text that is not a number gives
                // the default.
                return clamp(Double.parseDouble(value.trim()));
            } catch (NumberFormatException e) {
                return getDefaultValue();
            }
        }

        private double clamp(double value) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        @Override
        protected Double generateValidValue(Double candidateValue) {
            return candidateValue == null ? null : clamp(candidateValue);
        }

        public double getMinimum() {
            return minimum;
        }

        public double getMaximum() {
            return maximum;
        }

        public void setMinimum(double minimum) {
            this.minimum = minimum;
            // Putting the current value back clamps it to the new bound and fires listeners if it
            // changed.
            setValue(getValue());
        }

        public void setMaximum(double maximum) {
            this.maximum = maximum;
            setValue(getValue());
        }

        /**
         * @param increment how much the spinner arrows change the value.
         */
        public void setIncrement(double increment) {
            this.increment = increment;
        }

        public void setUnits(String units) {
            this.units = units;
        }

        protected void setValueOnComponent(javax.swing.JSpinner component, Double value) {
            // Only the value is pushed; the spinner keeps the bounds and step it was made with.
            if (value != null) {
                component.setValue(value);
            }
        }

        protected javax.swing.JSpinner createComponent() {
            Double current = getValue();
            // With no value, the spinner starts at 0 clamped into range.
            double start = current == null ? clamp(0) : current;
            // The step is read only here, so setIncrement affects only spinners made after it is
            // called.
            final javax.swing.JSpinner spinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(start, minimum, maximum, increment));
            // The pattern shows at least one decimal digit and more when the value has them.
            spinner.setEditor(new javax.swing.JSpinner.NumberEditor(spinner, "0.0##########"));
            spinner.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    if (!isSettingValueOnComponent()) {
                        setValue(((Number) spinner.getValue()).doubleValue());
                    }
                }
            });
            if (units != null) {
                spinner.setToolTipText(units);
            }
            return spinner;
        }
    }

    /**
     * A single line of text.
     */
    public static class StringOption extends Option<String, javax.swing.JTextField> {
        private String emptyValueDescription;

        protected StringOption(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
        }

        protected StringOption(Element element) throws XMLSerializationException {
            super(element);
        }

        public String getValueFromString(String value) {
            return value;
        }

        /**
         * @param emptyValueDescription shown as the field's tooltip while it is empty.
         */
        public void setEmptyValueDescription(String emptyValueDescription) {
            this.emptyValueDescription = emptyValueDescription;
        }

        protected void setValueOnComponent(javax.swing.JTextField component, String value) {
            // The text is replaced only when it differs. When the user types, setValue pushes the
            // same text back, and skipping setText then avoids changing the document from inside
            // its own listener, which Swing does not allow.
            if (!component.getText().equals(value == null ? "" : value)) {
                component.setText(value == null ? "" : value);
            }
        }

        protected javax.swing.JTextField createComponent() {
            final javax.swing.JTextField field = new com.nordedex.geneious.publicapi.components.GTextField(20);
            // The empty-value text becomes the field's tooltip only when the option has no
            // description; a description is set as the tooltip by getComponent after this.
            if (emptyValueDescription != null && getDescription() == null) {
                field.setToolTipText(emptyValueDescription);
            }
            field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                // Each insert or removal, such as a single keystroke, sets the value, so listeners
                // see each edit.
                private void changed() {
                    if (!isSettingValueOnComponent()) {
                        setValue(field.getText());
                    }
                }
            });
            return field;
        }
    }

    /**
     * Several lines of text.
     */
    public static class MultipleLineStringOption extends Option<String, JComponent> {
        private int numberOfLines;
        private boolean wrapText;
        /**
         * The component is the scroll pane around this text area, so the area is kept here to read
         * and set its text.
         */
        private javax.swing.JTextArea textArea;

        protected MultipleLineStringOption(String name, String label, String defaultValue, int numberOfLines, boolean wrapText) {
            super(name, label, defaultValue);
            this.numberOfLines = numberOfLines;
            this.wrapText = wrapText;
        }

        protected MultipleLineStringOption(Element element) throws XMLSerializationException {
            super(element);
            String lines = element.getChildText("numberOfLines");
            // Missing line count falls back to three lines; wrapping is on only for the text
            // "true".
            numberOfLines = lines == null ? 3 : Integer.parseInt(lines);
            wrapText = "true".equals(element.getChildText("wrapText"));
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("numberOfLines").setText(String.valueOf(numberOfLines)));
            element.addContent(new Element("wrapText").setText(String.valueOf(wrapText)));
            return element;
        }

        public String getValueFromString(String value) {
            return value;
        }

        protected void setValueOnComponent(JComponent component, String value) {
            // The text is replaced only when it differs, for the same reason as in StringOption.
            if (!textArea.getText().equals(value == null ? "" : value)) {
                textArea.setText(value == null ? "" : value);
            }
        }

        @Override
        protected void handleSetEnabled(JComponent component, boolean enabled) {
            component.setEnabled(enabled);
            textArea.setEnabled(enabled);
        }

        protected JComponent createComponent() {
            textArea = new com.nordedex.geneious.publicapi.components.GTextArea(numberOfLines, 20);
            textArea.setLineWrap(wrapText);
            textArea.setWrapStyleWord(wrapText);
            textArea.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                private void changed() {
                    if (!isSettingValueOnComponent()) {
                        setValue(textArea.getText());
                    }
                }
            });
            return new com.nordedex.geneious.publicapi.components.GScrollPane(textArea);
        }
    }

    /**
     * Shows values in a combo box; the value is one of the possible values.
     */
    public static class ComboBoxOption<T extends OptionValue> extends Option<T, JComboBoxOfValues> {
        private List<T> possibleValues;

        protected ComboBoxOption(String name, String label, List<? extends T> possibleValues, T defaultValue) {
            super(name, label, defaultValue);
            // At least one value is required, so the fallbacks that return the first value always
            // find one.
            if (possibleValues.isEmpty()) {
                throw new IllegalArgumentException("A combo box option needs at least one value");
            }
            this.possibleValues = new ArrayList<T>(possibleValues);
        }

        @SuppressWarnings("unchecked")
        protected ComboBoxOption(Element element) throws XMLSerializationException {
            super(element);
            // The base constructor already ran readValuesFromXML while possibleValues was null,
            // and got null values; the list is now read and the values read again.
            possibleValues = new ArrayList<T>();
            Element valuesElement = element.getChild("possibleValues");
            if (valuesElement != null) {
                for (Object o : valuesElement.getChildren()) {
                    // Each saved value is rebuilt through its own class, so OptionValue subclasses
                    // need a constructor taking an Element.
                    possibleValues.add((T) createFromXML((Element) o, OptionValue.class));
                }
            }
            readValuesFromXML(element);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            Element valuesElement = new Element("possibleValues");
            for (T possibleValue : possibleValues) {
                Element valueElement = possibleValue.toXML();
                valueElement.setName("value");
                valueElement.setAttribute("class", possibleValue.getClass().getName());
                valuesElement.addContent(valueElement);
            }
            element.addContent(valuesElement);
            return element;
        }

        /**
         * @return the possible value with the given name, or the default if there is none.
         */
        public T getValueFromString(String value) {
            // Null only while the base constructor runs, before the subclass fields are set.
            if (possibleValues == null) {
                return null;
            }
            for (T possibleValue : possibleValues) {
                if (possibleValue.getName().equals(value)) {
                    return possibleValue;
                }
            }
            // A name not among the values gives the default, or the first value when there is no
            // default; for example, a saved choice that is no longer offered comes back as the
            // default.
            return getDefaultValue() != null ? getDefaultValue() : possibleValues.get(0);
        }

        public List<T> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        /**
         * Replaces the values the user can pick from. The value is kept if it is among the new
         * values, otherwise it becomes the first new value.
         */
        public void setPossibleValues(List<? extends T> newValues) {
            if (newValues.isEmpty()) {
                throw new IllegalArgumentException("A combo box option needs at least one value");
            }
            possibleValues = new ArrayList<T>(newValues);
            // The default is kept only if a value with its name is in the new list; otherwise it
            // becomes the first new value.
            if (!possibleValues.contains(getDefaultValue())) {
                setDefaultValue(possibleValues.get(0));
            }
            // The current value is read before the combo box gets its new model.
            T current = getValue();
            JComboBoxOfValues comboBox = componentIfMade();
            if (comboBox != null) {
                comboBox.setValues(possibleValues);
            }
            // indexOf finds the value with the same name, so the new instance, which may have a
            // new label, replaces the old one. Since names match, setValue sees no change and
            // fires nothing.
            T newValue = possibleValues.contains(current) ? possibleValues.get(possibleValues.indexOf(current)) : possibleValues.get(0);
            setValue(newValue);
            if (comboBox != null) {
                setValueOnComponent(comboBox, newValue);
            }
        }

        /**
         * The combo box made by createComponent, kept here so setPossibleValues can give it the
         * new values.
         */
        private JComboBoxOfValues made;

        private JComboBoxOfValues componentIfMade() {
            return made;
        }

        protected void setValueOnComponent(JComboBoxOfValues component, T value) {
            component.setSelectedItem(value);
        }

        protected JComboBoxOfValues createComponent() {
            final JComboBoxOfValues comboBox = new JComboBoxOfValues(possibleValues);
            comboBox.addActionListener(new java.awt.event.ActionListener() {
                @SuppressWarnings("unchecked")
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Ignores pushes made by setValueOnComponent and empty selections, for example
                    // while the model is being replaced.
                    if (isSettingValueOnComponent() || comboBox.getSelectedItem() == null) {
                        return;
                    }
                    T selected = (T) comboBox.getSelectedItem();
                    // Picking a disabled value is undone by showing the current value again, and
                    // the stored value is not changed.
                    if (selected.isEnabled()) {
                        setValue(selected);
                    } else {
                        // a value that can't be picked now: show the current value again
                        setValueOnComponent(comboBox, getValue());
                    }
                }
            });
            made = comboBox;
            return comboBox;
        }
    }

    /**
     * The combo box of a {@link ComboBoxOption}, showing each value's label.
     */
    public static class JComboBoxOfValues extends com.nordedex.geneious.publicapi.components.GComboBox {
        JComboBoxOfValues(List<? extends OptionValue> values) {
            super(values.toArray());
            setRenderer(new javax.swing.DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof OptionValue) {
                        OptionValue optionValue = (OptionValue) value;
                        setText(optionValue.getLabel() == null ? optionValue.getName() : optionValue.getLabel());
                        c.setEnabled(optionValue.isEnabled());
                        if (optionValue.getDescription() != null) {
                            list.setToolTipText(optionValue.getDescription());
                        }
                    }
                    return c;
                }
            });
        }

        void setValues(List<? extends OptionValue> values) {
            // A new DefaultComboBoxModel built from a non-empty array selects its first item.
            setModel(new javax.swing.DefaultComboBoxModel(values.toArray()));
        }
    }

    /**
     * A combo box where the user can also type a value of their own.
     */
    public static class EditableComboBoxOption extends Option<String, javax.swing.JComboBox> {
        private final List<String> possibleValues;

        protected EditableComboBoxOption(String name, String label, String defaultValue, String... possibleValues) {
            super(name, label, defaultValue);
            // The suggestions are copied, so later changes to the caller's array do not change
            // them.
            this.possibleValues = new ArrayList<String>(java.util.Arrays.asList(possibleValues));
        }

        protected EditableComboBoxOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = new ArrayList<String>();
            Element valuesElement = element.getChild("possibleValues");
            if (valuesElement != null) {
                for (Object o : valuesElement.getChildren()) {
                    possibleValues.add(((Element) o).getText());
                }
            }
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            Element valuesElement = new Element("possibleValues");
            for (String possibleValue : possibleValues) {
                valuesElement.addContent(new Element("value").setText(possibleValue));
            }
            element.addContent(valuesElement);
            return element;
        }

        public String getValueFromString(String value) {
            return value;
        }

        protected void setValueOnComponent(javax.swing.JComboBox component, String value) {
            // An editable combo box also accepts text that is not in its list and shows it in the
            // editor.
            component.setSelectedItem(value);
        }

        protected javax.swing.JComboBox createComponent() {
            final javax.swing.JComboBox comboBox = new com.nordedex.geneious.publicapi.components.GComboBox(possibleValues.toArray());
            comboBox.setEditable(true);
            comboBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Fires when the user picks a suggestion or commits typed text; the item's
                    // text becomes the value.
                    if (!isSettingValueOnComponent() && comboBox.getSelectedItem() != null) {
                        setValue(comboBox.getSelectedItem().toString());
                    }
                }
            });
            return comboBox;
        }
    }

    /**
     * Shows values as radio buttons; the value is one of the possible values.
     */
    public static class RadioOption<T extends OptionValue> extends Option<T, JPanel> {

        /**
         * Where the options that depend on a radio button are shown.
         */
        public enum DependentPosition {
            BELOW, RIGHT
        }

        /**
         * Parallel to radioButtons: the button at index i shows the value at index i.
         */
        private final List<T> possibleValues;
        private final Alignment alignment;
        private DependentPosition dependentPosition = DependentPosition.BELOW;
        private final List<javax.swing.AbstractButton> radioButtons = new ArrayList<javax.swing.AbstractButton>();

        protected RadioOption(String name, String label, List<? extends T> possibleValues, T defaultValue, Alignment alignment) {
            super(name, label, defaultValue);
            this.possibleValues = new ArrayList<T>(possibleValues);
            this.alignment = alignment;
        }

        @SuppressWarnings("unchecked")
        protected RadioOption(Element element) throws XMLSerializationException {
            super(element);
            possibleValues = new ArrayList<T>();
            Element valuesElement = element.getChild("possibleValues");
            if (valuesElement != null) {
                for (Object o : valuesElement.getChildren()) {
                    possibleValues.add((T) createFromXML((Element) o, OptionValue.class));
                }
            }
            String alignmentName = element.getChildText("alignment");
            // A missing alignment falls back to vertical.
            alignment = alignmentName == null ? Alignment.VERTICAL_ALIGN : Alignment.valueOf(alignmentName);
            readValuesFromXML(element);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            Element valuesElement = new Element("possibleValues");
            for (T possibleValue : possibleValues) {
                Element valueElement = possibleValue.toXML();
                valueElement.setName("value");
                valueElement.setAttribute("class", possibleValue.getClass().getName());
                valuesElement.addContent(valueElement);
            }
            element.addContent(valuesElement);
            element.addContent(new Element("alignment").setText(alignment.name()));
            return element;
        }

        public T getValueFromString(String value) {
            if (possibleValues == null) {
                return null;
            }
            for (T possibleValue : possibleValues) {
                if (possibleValue.getName().equals(value)) {
                    return possibleValue;
                }
            }
            return getDefaultValue() != null ? getDefaultValue() : possibleValues.get(0);
        }

        public List<T> getPossibleOptionValues() {
            return Collections.unmodifiableList(possibleValues);
        }

        public void setDependentPosition(DependentPosition dependentPosition) {
            this.dependentPosition = dependentPosition;
        }

        /**
         * @return the radio buttons, one per possible value in order (made with the component).
         */
        public List<javax.swing.AbstractButton> getRadioButtons() {
            // Makes the component first so the list of buttons is filled.
            getComponent();
            return Collections.unmodifiableList(radioButtons);
        }

        protected void setValueOnComponent(JPanel component, T value) {
            for (int i = 0; i < radioButtons.size(); i++) {
                // Selects the button whose value has the same name as the given value; a value
                // matching none leaves all buttons unselected.
                radioButtons.get(i).setSelected(possibleValues.get(i).equals(value));
            }
        }

        @Override
        protected void handleSetEnabled(JPanel component, boolean enabled) {
            // A button is enabled only while the option is enabled and its own value is enabled.
            component.setEnabled(enabled);
            for (int i = 0; i < radioButtons.size(); i++) {
                radioButtons.get(i).setEnabled(enabled && possibleValues.get(i).isEnabled());
            }
        }

        protected JPanel createComponent() {
            JPanel panel = new GPanel();
            if (alignment == Alignment.HORIZONTAL_ALIGN) {
                panel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
            } else {
                panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
            }
            // The group keeps only one button selected at a time.
            javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
            // Emptied so the list matches only the buttons of the panel being made.
            radioButtons.clear();
            for (final T possibleValue : possibleValues) {
                final javax.swing.JRadioButton button = new javax.swing.JRadioButton(possibleValue.getLabel() == null ? possibleValue.getName() : possibleValue.getLabel());
                button.setOpaque(false);
                if (possibleValue.getDescription() != null) {
                    button.setToolTipText(possibleValue.getDescription());
                }
                button.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        // Only a button that becomes selected sets the value, and the guard skips
                        // selections pushed by setValueOnComponent.
                        if (!isSettingValueOnComponent() && button.isSelected()) {
                            setValue(possibleValue);
                        }
                    }
                });
                // Starts from the value's own state; getComponent then applies the option's state
                // through handleSetEnabled.
                button.setEnabled(possibleValue.isEnabled());
                // Keeps the button in step when the value is enabled or disabled later, still
                // taking the option's state into account.
                possibleValue.addEnabledListener(new SimpleListener() {
                    public void objectChanged() {
                        button.setEnabled(isEnabled() && possibleValue.isEnabled());
                    }
                });
                group.add(button);
                radioButtons.add(button);
                panel.add(button);
            }
            return panel;
        }
    }

    /**
     * The path of a file or folder, typed or chosen with a file chooser.
     */
    public static class FileSelectionOption extends Option<String, JPanel> {
        private String[] allowedExtensions;
        private String buttonText;
        private int selectionType = javax.swing.JFileChooser.FILES_ONLY;
        /**
         * The text field inside the panel; setValueOnComponent reads and writes this field rather
         * than the panel.
         */
        private javax.swing.JTextField field;

        protected FileSelectionOption(String name, String label, String defaultValue) {
            this(name, label, defaultValue, new String[0], "Browse...");
        }

        protected FileSelectionOption(String name, String label, String defaultValue, String[] allowedExtensions, String buttonText) {
            super(name, label, defaultValue);
            // Null extensions mean any file, and a null button text falls back to "Browse...".
            this.allowedExtensions = allowedExtensions == null ? new String[0] : allowedExtensions;
            this.buttonText = buttonText == null ? "Browse..." : buttonText;
        }

        protected FileSelectionOption(Element element) throws XMLSerializationException {
            super(element);
            // Extensions are not saved by toXML, so an option rebuilt from XML accepts any file.
            allowedExtensions = new String[0];
            buttonText = element.getChildText("buttonText") == null ? "Browse..." : element.getChildText("buttonText");
            String type = element.getChildText("selectionType");
            // The selection type is saved as the JFileChooser mode number.
            selectionType = type == null ? javax.swing.JFileChooser.FILES_ONLY : Integer.parseInt(type);
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("buttonText").setText(buttonText));
            element.addContent(new Element("selectionType").setText(String.valueOf(selectionType)));
            return element;
        }

        public String getValueFromString(String value) {
            return value;
        }

        /**
         * @param selectionType a JFileChooser selection mode (FILES_ONLY, DIRECTORIES_ONLY,
         *                      FILES_AND_DIRECTORIES).
         */
        public void setSelectionType(int selectionType) {
            this.selectionType = selectionType;
        }

        protected void setValueOnComponent(JPanel component, String value) {
            // The text is replaced only when it differs, for the same reason as in StringOption.
            if (!field.getText().equals(value == null ? "" : value)) {
                field.setText(value == null ? "" : value);
            }
        }

        @Override
        protected void handleSetEnabled(JPanel component, boolean enabled) {
            // Enables or disables each child of the panel, so the text field and the browse button
            // follow together.
            for (Component c : component.getComponents()) {
                c.setEnabled(enabled);
            }
        }

        protected JPanel createComponent() {
            JPanel panel = new GPanel(new BorderLayout(4, 0));
            field = new com.nordedex.geneious.publicapi.components.GTextField(20);
            field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
                public void insertUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void removeUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                public void changedUpdate(javax.swing.event.DocumentEvent e) {
                    changed();
                }

                private void changed() {
                    if (!isSettingValueOnComponent()) {
                        setValue(field.getText());
                    }
                }
            });
            final javax.swing.JButton button = new com.nordedex.geneious.publicapi.components.GButton(buttonText);
            button.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // A chooser is made on each press, using the current selection type.
                    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
                    chooser.setFileSelectionMode(selectionType);
                    String current = getValue();
                    if (current != null && current.length() > 0) {
                        java.io.File file = new java.io.File(current);
                        // An existing folder opens itself; a file path opens its parent folder
                        // with the file selected. A bare name has no parent, and a null directory
                        // makes JFileChooser open the user's default folder.
                        chooser.setCurrentDirectory(file.isDirectory() ? file : file.getParentFile());
                        chooser.setSelectedFile(file);
                    }
                    if (allowedExtensions.length > 0) {
                        // The description lists the extensions as given, for example ".fa,
                        // .fasta"; the filter needs them without dots, so stripDots turns ".fasta"
                        // into "fasta".
                        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                                String.join(", ", allowedExtensions), stripDots(allowedExtensions)));
                    }
                    if (chooser.showOpenDialog(button) == javax.swing.JFileChooser.APPROVE_OPTION) {
                        // The chosen file is stored as an absolute path, which also updates the
                        // text field.
                        setValue(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
            panel.add(field, BorderLayout.CENTER);
            panel.add(button, BorderLayout.EAST);
            return panel;
        }

        private static String[] stripDots(String[] extensions) {
            String[] result = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                // Only one leading dot is removed, and extensions without one are kept as given.
                result[i] = extensions[i].startsWith(".") ? extensions[i].substring(1) : extensions[i];
            }
            return result;
        }
    }

    /**
     * The location of a program, by default the program's name (found on the path) or a given
     * location.
     */
    public static class ExecutableFileSelectionOption extends FileSelectionOption {

        protected ExecutableFileSelectionOption(String name, String label, String executableName, String defaultLocation) {
            // The default value is the given location, or just the program name when no location
            // is given.
            super(name, label, defaultLocation != null ? defaultLocation : executableName, new String[0], "Browse...");
            setSelectionType(javax.swing.JFileChooser.FILES_ONLY);
        }

        protected ExecutableFileSelectionOption(Element element) throws XMLSerializationException {
            super(element);
        }
    }

    /**
     * A button; it holds no value. Its action listeners are told when it is pressed.
     */
    public static class ButtonOption extends Option<String, javax.swing.JButton> {
        private final String buttonText;
        private final Icons icons;
        private final int position;
        private final List<java.awt.event.ActionListener> actionListeners = new ArrayList<java.awt.event.ActionListener>();

        protected ButtonOption(String name, String label, String buttonText, Icons icons, int position) {
            // The button text doubles as the value, so setValue changes the text shown on the
            // button.
            super(name, label, buttonText);
            this.buttonText = buttonText;
            this.icons = icons;
            this.position = position;
        }

        protected ButtonOption(Element element) throws XMLSerializationException {
            super(element);
            this.buttonText = element.getChildText("buttonText");
            this.icons = null;
            // Icons and position are not saved, so a rebuilt button has no icon and is
            // left-aligned.
            this.position = javax.swing.SwingConstants.LEFT;
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("buttonText").setText(buttonText == null ? "" : buttonText));
            return element;
        }

        @Override
        boolean hasValue() {
            // The button holds no value, so it is left out of saved values and preferences.
            return false;
        }

        public String getValueFromString(String value) {
            return value;
        }

        public void addActionListener(java.awt.event.ActionListener listener) {
            actionListeners.add(listener);
        }

        /**
         * Shows the child options in a dialog when the button is pressed, instead of in the panel
         * of the options they were added to. Cancelling the dialog puts the values back.
         *
         * @param childOptions options added with addChildOptions.
         * @param title        the title of the dialog.
         */
        public void addDependentChildOptions(final Options childOptions, final String title) {
            // Marks the child group so the parent's layOut leaves it out; it is shown only in this
            // dialog.
            childOptions.shownInDialogOnly = true;
            addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The child's values are saved before the dialog opens, so they can be put
                    // back if the dialog is not confirmed.
                    Element oldValues = childOptions.valuesToXML("values");
                    // createPanel is called directly on each press, so each dialog gets a fresh
                    // panel and no preference restore is run.
                    JPanel dialogPanel = childOptions.createPanel();
                    com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions dialogOptions =
                            new com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions(
                                    com.nordedex.geneious.publicapi.components.Dialogs.OK_CANCEL, title,
                                    getComponent(), com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon.NO_ICON);
                    Object result = com.nordedex.geneious.publicapi.components.Dialogs.showDialog(dialogOptions, dialogPanel, new JComponent[0]);
                    // Any result other than OK, including closing the dialog, puts the saved
                    // values back, and listeners fire for each value that changes back.
                    if (result != com.nordedex.geneious.publicapi.components.Dialogs.OK) {
                        childOptions.valuesFromXML(oldValues);
                    }
                }
            });
        }

        public void removeActionListener(java.awt.event.ActionListener listener) {
            actionListeners.remove(listener);
        }

        protected void setValueOnComponent(javax.swing.JButton component, String value) {
            component.setText(value);
        }

        protected javax.swing.JButton createComponent() {
            javax.swing.JButton button = new com.nordedex.geneious.publicapi.components.GButton(buttonText);
            if (icons != null) {
                button.setIcon(icons.getIcon16());
            }
            button.setHorizontalAlignment(position);
            button.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The listeners are copied first, so a listener may add or remove listeners
                    // while the event is being handed out.
                    for (java.awt.event.ActionListener listener : new ArrayList<java.awt.event.ActionListener>(actionListeners)) {
                        listener.actionPerformed(e);
                    }
                }
            });
            return button;
        }
    }

    /**
     * Text (or a divider) shown among the options; it holds no value.
     */
    public static class LabelOption extends Option<String, JLabel> {
        private boolean alignWithOptionComponents = false;
        private boolean divider = false;
        private Icons icons;

        protected LabelOption(String name, String label) {
            // The text is also the value, so getValueAsString and toString show the label's text.
            super(name, label, label);
        }

        protected LabelOption(Element element) throws XMLSerializationException {
            super(element);
            alignWithOptionComponents = "true".equals(element.getChildText("alignWithOptionComponents"));
            // The flags come back only for the exact text "true"; an icon is not saved.
            divider = "true".equals(element.getChildText("divider"));
        }

        @Override
        public Element toXML() {
            Element element = super.toXML();
            element.addContent(new Element("alignWithOptionComponents").setText(String.valueOf(alignWithOptionComponents)));
            element.addContent(new Element("divider").setText(String.valueOf(divider)));
            return element;
        }

        @Override
        boolean hasValue() {
            // A label holds no value to save, although its text is kept as the value.
            return false;
        }

        public String getValueFromString(String value) {
            return value;
        }

        private javax.swing.Icon icon;

        /**
         * @param icon shown before the text.
         * @return this option
         */
        public LabelOption setIcon(javax.swing.Icon icon) {
            this.icon = icon;
            // The label made by createComponent, kept so setIcon can update it after it is shown.
            if (componentMade != null) {
                componentMade.setIcon(icon);
            }
            return this;
        }

        private JLabel componentMade;

        protected void setValueOnComponent(JLabel component, String value) {
            component.setText(value);
        }

        @Override
        public void setLabel(String label) {
            // The value is set too, so setValue pushes the new text onto the shown JLabel.
            super.setLabel(label);
            setValue(label);
        }

        protected JLabel createComponent() {
            // An icon given with setIcon takes precedence over the icons set by addLabelWithIcon.
            JLabel jLabel = new JLabel(getLabel());
            if (icon != null) {
                jLabel.setIcon(icon);
            } else if (icons != null) {
                jLabel.setIcon(icons.getIcon16());
            }
            componentMade = jLabel;
            return jLabel;
        }

        @Override
        void addToPanel(OptionsPanel panel) {
            // A divider is drawn by the panel itself, so no JLabel is made.
            if (divider) {
                String text = getLabel();
                if (text == null || text.length() == 0) {
                    panel.addDivider();
                } else {
                    panel.addDividerWithLabel(text);
                }
                return;
            }
            // Aligned labels go in the component column; others span the whole width.
            if (alignWithOptionComponents) {
                panel.addComponent(getComponent(), isFillHorizontalSpace());
            } else {
                panel.addSpanningComponent(getComponent(), isFillHorizontalSpace() || isSpanningComponent(), java.awt.GridBagConstraints.LINE_START);
            }
        }
    }

    /**
     * A component shown among the options. Its value is a string the caller may use to keep the
     * component's state with the other values.
     */
    public static class CustomComponentOption<C extends JComponent> extends Option<String, C> {
        private final C customComponent;

        protected CustomComponentOption(String name, C component) {
            // No label and an empty value. Options.toXML skips these options, since the component
            // cannot be rebuilt.
            super(name, null, "");
            this.customComponent = component;
        }

        public String getValueFromString(String value) {
            return value;
        }

        /**
         * Does nothing; the component's state is up to the caller, and the string value is stored
         * only in the option.
         */
        protected void setValueOnComponent(C component, String value) {
        }

        /**
         * Hands back the caller's component, so getComponent adopts it and applies the tooltip,
         * width, enabled state and visibility to it.
         */
        protected C createComponent() {
            return customComponent;
        }

        @Override
        void addToPanel(OptionsPanel panel) {
            // Added without a separate label, either spanning the width or in the component
            // column.
            if (isSpanningComponent()) {
                panel.addSpanningComponent(getComponent(), isFillHorizontalSpace(), java.awt.GridBagConstraints.LINE_START);
            } else {
                panel.addComponent(getComponent(), isFillHorizontalSpace());
            }
        }
    }
}
