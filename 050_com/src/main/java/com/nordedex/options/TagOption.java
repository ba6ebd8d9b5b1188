package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * An option that allows the user to add/remove/change the values of a list of object that implement the Tag interface.
 *
 * @param <T> The class of Tag
 */
public class TagOption<T extends Tag> extends Options.Option<List<T>, TagPanel<T>> {
    static final String PART_ELEMENT = "part";
    private final boolean removingEnabled;
    private final String emptyText;
    private boolean componentCreated = false;
    private boolean settingPanelValue = false;
    private Class<T> tagClass;
    private String textBeforeTags = "";
    private String textAfterTags = "";

    /**
     *
     * @param name Name for this TagOption
     * @param tagClass the class of the tags in the the option.  Used for XML persistance
     * @param emptyText The text to display when no tags are present in the component
     * @param removingEnabled Whether to enable the ability to remove tags
     */
    public TagOption(String name, Class<T> tagClass, String emptyText, boolean removingEnabled) {
        // The default value is an immutable empty list, so callers must copy getValue() before
        // changing it, as addTag, removeTag and replaceTag do.
        super(name, "", Collections.<T>emptyList());
        this.tagClass = tagClass;
        this.removingEnabled = removingEnabled;
        // A null emptyText becomes "", so the panel's empty label always gets a string.
        this.emptyText = emptyText == null ? "" : emptyText;
        setSpanningComponent(true);
        setFillHorizontalSpace(true);
        setVerticalWeight(1.0);
    }

    /**
     * @param textBeforeTags The text to display before the Tags and also on the same line
     */
    public void setTextBeforeTags(String textBeforeTags) {
        this.textBeforeTags = textBeforeTags;
        // Before any panel exists the text is only stored, and createTagPanel applies it later;
        // afterwards only the panel returned by getComponent() is updated.
        if(componentCreated) {
            getComponent().setTextBeforeTags(textBeforeTags);
        }
    }

    /**
     * @param textAfterTags The text to display after the Tags and also on the same line
     */
    public void setTextAfterTags(String textAfterTags) {
        this.textAfterTags = textAfterTags;
        if(componentCreated) {
            getComponent().setTextAfterTags(textAfterTags);
        }
    }

    /**
     * @param s XML definining an array of tags
     * @return a List of Tags
     */
    public List<T> parseTags(String s) {
        try {
            Element element = StringUtilities.parseElement(s);
            // Only "part" children are read, in document order; the root element's name and any
            // other children are ignored.
            List<T> list = new ArrayList<T>();
            //noinspection unchecked
            for (Element element1 : (List<Element>) element.getChildren(PART_ELEMENT)) {
                //noinspection unchecked
                list.add(XMLSerializer.classFromXML(element1, tagClass));
            }
            return list;
        } catch (JDOMException e) {
            // Malformed XML and unreadable tags fail with an unchecked exception instead of giving
            // an empty list, so getValueFromString keeps its signature.
            throw new RuntimeException(e);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a List of Tags to a String
     *
     * @param tags a list of Tags
     * @return a String represenation of the tags (i.e. XML)
     */
    public String tagsToString(List<T> tags) {
        // An empty list gives an empty "root" element, which parseTags reads back as an empty
        // list.
        Element element = new Element("root");
        for (Tag tag : tags) {
            element.addContent(XMLSerializer.classToXML(PART_ELEMENT, tag));
        }
        return new XMLOutputter(Format.getCompactFormat()).outputString(element);
    }

    /**
     * Replaces the tags shown in the panel without propagating the panel's change events back to this option.
     */
    protected void setPanelTags(TagPanel<T> panel, List<T> tags) {
        // The panel fires change events during clearTags and for every addTag. This flag stops the
        // listener in createTagPanel from calling setValue with each partial list.
        settingPanelValue = true;
        panel.clearTags();
        for (T tag : tags) {
            panel.addTag(tag);
        }
        settingPanelValue = false;
    }

    /**
     * Enables or disables the panel.
     */
    protected void setPanelEnabled(TagPanel<T> panel, boolean enabled) {
        panel.setEnabled(enabled);
    }

    /**
     * Add a tag to the tag option.  This will fire listeners to this Option.
     *
     * @param tag Tag to add to the option
         */
    public void addTag(T tag) {
        // A copy is needed because the current value may be the immutable default list.
        List<T> ts = new ArrayList<T>(getValue());
        ts.add(tag);
        setValue(ts);
    }

    /**
     * Remove a tag from the tag option.  This will fire listeners to this Option.
     *
     * @param tag Tag to remove from the option
     */
    public void removeTag(T tag) {
        List<T> ts = new ArrayList<T>(getValue());
        // Only the first equal tag is removed; if the tag is absent, setValue is still called with
        // an unchanged list.
        ts.remove(tag);
        setValue(ts);
    }

    /**
     * Replace a tag from the tag option.  This will fire listeners to this Option.
     *
     * @param oldTag The tag to replace
     * @param newTag The tag to replace it with
     */
    public void replaceTag(T oldTag, T newTag) {
        List<T> ts = new ArrayList<T>(getValue());
        // Only the first equal tag is replaced. If oldTag is absent, indexOf gives -1 and set
        // throws IndexOutOfBoundsException.
        ts.set(ts.indexOf(oldTag), newTag);
        setValue(ts);
    }

    /**
     * Creates a new TagPanel.  This called by createComponent() so the first time createTagPanel is called this TagOption's
     * components is implicitly created.  You should not have to call this yourself, but you may call it to create extra TagPanels
     * as well.
     *
     * @return a new TagPanel
     */
    protected TagPanel<T> createTagPanel() {
        final TagPanel<T> tagPanel = new TagPanel<T>(getValue(), emptyText, removingEnabled);
        tagPanel.setTextBeforeTags(textBeforeTags);
        tagPanel.setTextAfterTags(textAfterTags);
        tagPanel.changeListeners.add(new SimpleListener() {
            public void objectChanged() {
                // Panel edits such as drag, delete and add become the option's value here, as a
                // copy of the panel's list.
                if(!settingPanelValue) {
                    setValue(new ArrayList<T>(tagPanel.getTags()));
                }
            }
        });
        componentCreated = true;
        return tagPanel;
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent createComponent() {
        return createTagPanel();
    }

    /**
     * {@inheritDoc}
     */
    protected void setValueOnComponent(JComponent component, Object value) {
        // The value must be a List of T; the casts are unchecked.
        setPanelTags(((TagPanel<T>)component), (List<T>)value);
    }

    /**
     * {@inheritDoc}
     */
    protected void handleSetEnabled(JComponent component, boolean enabled) {
        setPanelEnabled(((TagPanel<T>)component), enabled);
    }

    /**
     * {@inheritDoc}
     */
    public String getValueAsString(Object value) {
        return tagsToString((List)value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getValueFromString(String text) {
        return parseTags(text);
    }
}
