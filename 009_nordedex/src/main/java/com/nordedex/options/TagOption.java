/*
 * An option whose value is a list of tags, edited through a TagPanel. A value set on the option
 * reaches the panel through setValueOnComponent and updatePanelTags, which clear the panel and
 * re-add every tag. Edits in the panel fire its changeListeners, and the listener installed in
 * createTagPanel copies the panel's tags back with setValue. The updatingPanel flag keeps the two
 * directions from feeding into each other. Values are stored as a root XML element holding one
 * "part" element per tag and are parsed back as instances of tagClass.
 */
package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * List of Tags associated with some data.
 */
public class TagOption<T extends Tag> extends Options.Option<List<T>, TagPanel<T>> {

    /**
     * Element name shared by toXml and parseTags, so the two stay compatible.
     */
    private static final String PART_ELEMENT_NAME = "part";

    private String emptyLabel;
    /**
     * Set once createTagPanel has run; the text setters only forward to getComponent after that.
     */
    private boolean panelCreated = false;
    /**
     * True while updatePanelTags is rebuilding the panel; both the rebuild itself and the panel's
     * change listener check it.
     */
    private boolean updatingPanel = false;

    /**
     * Class that each "part" element is deserialised into.
     */
    private final Class<T> tagClass;

    private String textBeforeTags = "";
    private String textAfterTags = "";
    private final boolean wrapText;

    /**
     * @param emptyLabel null is a valid value
     */
    public TagOption(String name, Class<T> tagClass, String emptyLabel) {
        this(name, tagClass, emptyLabel, true);
    }

    /**
     * @param emptyLabel null is a valid value
     */
    public TagOption(String name, Class<T> tagClass, String emptyLabel, boolean wrapText) {
        // Starts with an empty, immutable list and an empty description.
        super(name, "", Collections.<T>emptyList());
        this.tagClass = tagClass;
        // A null label is stored as an empty string.
        this.emptyLabel = emptyLabel == null ? "" : emptyLabel;
        this.wrapText = wrapText;
        setSpanningComponent(true);
        setFillHorizontalSpace(true);
        setVerticalWeight(1.0);
    }

    /**
     * The text is stored even before the panel exists, and createTagPanel applies it when the
     * panel is built.
     */
    public void setTextBeforeTags2(String textBeforeTags) {
        this.textBeforeTags = textBeforeTags;
        if (panelCreated) {
            getComponent().setTextBeforeTags(textBeforeTags);
        }
    }

    public void setTextAfterTags2(String textAfterTags) {
        this.textAfterTags = textAfterTags;
        if (panelCreated) {
            getComponent().setTextAfterTags(textAfterTags);
        }
    }

    public void setEmptyLabel2(String emptyLabel) {
        // Unlike the constructor, this setter does not turn null into an empty string.
        this.emptyLabel = emptyLabel;
        if (panelCreated) {
            getComponent().setEmptyLabel(emptyLabel);
        }
    }

    /**
     * Each tag is cloned through XML, so the tags in the current value are not modified. URNs are
     * handed out in order, and only UrnTag copies use one. For example, tags [UrnTag, plain,
     * UrnTag] with two URNs give the first URN to tag 0 and the second to tag 2. Too few URNs
     * throw IllegalStateException before setValue runs, leaving the value unchanged, and extra
     * URNs are ignored.
     */
    public void assignUrns(List<URN> documents) throws DocumentOperationException {
        Iterator<URN> iter = documents.iterator();
        List<T> tags = getValue();
        List<T> copies = new ArrayList<T>();
        for (T tag : tags) {
            try {
                copies.add(XMLSerializer.clone(tag));
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Could not create copy of old tag: " + e.getMessage(), e);
            }
        }
        int tagCount = copies.size();
        for (T tag : copies) {
            if (tag instanceof UrnTag) {
                if (iter.hasNext()) {
                    URN urn = iter.next();
                    ((UrnTag)tag).setUrn(urn);
                } else {
                    throw new IllegalStateException("Not enough URNs provided for the number of tags. " +
                        tagCount + " tags but " + documents.size() + " urns.");
                }
            }
        }
        setValue(copies);
    }

    public List<T> parseTags(String serialisedTags) {
        try {
            Element element = StringUtilities.parseElement(serialisedTags);
            List<T> tags = new ArrayList<T>();
            // Only direct children named "part" are read; any other children are skipped.
            for (Element child : (List<Element>) element.getChildren(PART_ELEMENT_NAME)) {
                tags.add(XMLSerializer.classFromXML(child, tagClass));
            }
            return tags;
        } catch (JDOMException e) {
            // Parse and deserialisation failures are rethrown unchecked, so getValueFromString
            // declares no exceptions.
            throw new RuntimeException(e);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getHumanReadableString() {
        List<T> tags = getValue();
        StringBuilder sb = new StringBuilder();
        // Each tag's text is followed by a space, trailing space included; an empty list gives an
        // empty string.
        for (Tag tag : tags) {
            sb.append(tag.getDisplayText());
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     *
     * @param data the tags to serialise
     * @return the String representation of the given data
     */
    public String toXml(List<T> data) {
        Element root = new Element("root");
        for (Tag tag : data) {
            root.addContent(XMLSerializer.classToXML(PART_ELEMENT_NAME, tag));
        }
        // Compact format keeps the serialised value on a single line without indentation.
        XMLOutputter o = new XMLOutputter(Format.getCompactFormat());
        return o.outputString(root);
    }

    /**
     * Method called to update a tag list component when the associated data changes.
     *
     * @param tagList  The tag list component to update
     * @param tags  The new data for this component
     */
    protected void updatePanelTags(TagPanel<T> tagList, List<T> tags) {
        // Adding tags can fire the panel's listeners, which could call back into setValue; the
        // flag makes any nested call return at once.
        if (updatingPanel) {
            return;
        }
        updatingPanel = true;
        tagList.clearTags();
        for (T tag : tags) {
            tagList.addTag(tag, true);
        }
        updatingPanel = false;
        // Fired once, after the flag is cleared, so the listener copies the fully rebuilt list
        // instead of reacting to each addTag.
        tagList.changeListeners.fire();
    }

    /**
     * Enables or disables the given component.  Called when the enabled state of this option changes.
     *
     * @param panel    The component to enable or disable
     * @param enabled  Whether the component should be enabled or not
     */
    protected void setPanelEnabled(TagPanel<T> panel, boolean enabled) {
        panel.setEnabled(enabled);
    }

    public void addTag2(T tag) {
        // Copies the list first, because the default value is Collections.emptyList, which cannot
        // be modified.
        List<T> value = new ArrayList<T>(getValue());
        value.add(tag);
        setValue(value);
    }

    public Tag getSelectedTag2() {
        return getComponent().getSelectedTag();
    }

    public void setSelectedTag2(Tag tag) {
        getComponent().setSelectedTag(tag);
    }

    protected TagPanel<T> createTagPanel() {
        // The panel starts from the option's current value and the stored label texts.
        final TagPanel<T> tagPanel = new TagPanel<T>(this.getValue(), emptyLabel, wrapText);
        tagPanel.setTextBeforeTags(textBeforeTags);
        tagPanel.setTextAfterTags(textAfterTags);
        tagPanel.changeListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(!updatingPanel) {
                    // The selection is read before setValue and restored only if that tag is still
                    // in the new list, in case the update clears the panel's selection.
                    Tag selectedTag = TagOption.this.getSelectedTag2();
                    List<T> newValue = tagPanel.getTags();
                    TagOption.this.setValue(new ArrayList<T>(newValue));
                    if(newValue.contains(selectedTag)) {
                        TagOption.this.setSelectedTag2(selectedTag);
                    }
                }
            }
        });
        // Set after the panel is fully configured, so later text setters forward to it.
        panelCreated = true;
        return tagPanel;
    }

    @Override
    protected JComponent createComponent() {
        return createTagPanel();
    }

    @Override
    protected void setValueOnComponent(JComponent component, Object value) {
        // The unchecked casts rely on this option only ever being given its own TagPanel and lists
        // of T.
        updatePanelTags((TagPanel<T>)component, (List<T>)value);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected void handleSetEnabled(JComponent component, boolean enabled) {
        setPanelEnabled((TagPanel<T>)component, enabled);
    }

    @SuppressWarnings("unchecked")
    public String getValueAsString(Object value) {
        // Serialises through toXml, and getValueFromString reverses it through parseTags.
        return toXml((List<T>) value);
    }

    public Object getValueFromString(String serialisedTags) {
        return parseTags(serialisedTags);
    }
}
