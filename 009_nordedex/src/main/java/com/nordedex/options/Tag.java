package com.nordedex.options;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;

import org.jdom.Element;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Represents a tag which can be applied to items. Tags have a color, a display text, and an
 * optional description.
 */
public class Tag implements XMLSerializable {

    private static final String KEY_COLOR = "color";
    private static final String KEY_DISPLAY_TEXT = "displayText";
    private static final String KEY_DESCRIPTION = "description";

    private Color color;
    private String displayText;
    private String description;
    private boolean visible = true;
    /**
     * Listeners fire on changes to colour, display text and description. Visibility changes do not
     * fire them.
     */
    private SimpleListenerManager listenerManager = new SimpleListenerManager();

    public Tag() {
        // The description stays null, and toXML writes no description element for it.
        displayText = "";
        color = Color.LIGHT_GRAY;
    }

    public Tag(Color color, String displayText) {
        if(color == null) {
            color = Color.LIGHT_GRAY;
        }
        if(displayText == null) {
            displayText = "";
        }
        this.displayText = displayText;
        this.color = color;
    }

    public Tag(Element element) throws XMLSerializationException {
        // getChildText returns null for a missing child. Display text and colour are required,
        // while description is optional.
        displayText = element.getChildText(KEY_DISPLAY_TEXT);
        if(displayText == null) {
            throw new XMLSerializationException("displayText element missing");
        }
        description = element.getChildText(KEY_DESCRIPTION);
        String colorString = element.getChildText(KEY_COLOR);
        if(colorString == null) {
            throw new XMLSerializationException("color element missing");
        }
        // The colour is stored as a signed decimal, for example "-65536" for opaque red. new
        // Color(int) ignores alpha, so the colour read back is opaque. Non-numeric text throws
        // NumberFormatException.
        int intColor = Integer.parseInt(colorString);
        color = new Color(intColor);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        // Colours are compared by identity, so an equal but distinct Color still fires listeners.
        if (this.color == color) {
            return;
        }
        this.color = color;
        listenerManager.fire();
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        // While the current text is null, every call fires listeners, even one that sets null
        // again.
        if(this.displayText != null && this.displayText.equals(displayText)) {
            return;
        }
        this.displayText = displayText;
        listenerManager.fire();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if(this.description != null && this.description.equals(description)) {
            return;
        }
        this.description = description;
        listenerManager.fire();
    }

    @Override
    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(KEY_DISPLAY_TEXT).setText(displayText));
        if(description != null) {
            root.addContent(new Element(KEY_DESCRIPTION).setText(description));
        }
        root.addContent(new Element(KEY_COLOR).setText("" + color.getRGB()));
        return root;
    }

    public void fromXML(Element e) throws XMLSerializationException {
        // Instances are restored from XML only through the Tag(Element) constructor.
        throw new UnsupportedOperationException("Construct with Tag(Element) instead");
    }

    @Override
    public String toString() {
        return "Tag{" + "color=" + color + ", displayText='" + displayText + '\'' + ", description='" + description + '\'' + '}';
    }

    /**
     * A listener will be attached to components representing this Tag.
     * @return A mouse listener to integrate this tag with the rest of the application, or null if none.
     */
    public MouseListener getMouseListener() {
        return null;
    }

    public SimpleListenerManager getListenerManager() {
        return listenerManager;
    }

    /**
     * @return true if this tag will be draggable, false if otherwise.
     */
    public boolean isDraggable() {
        return false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * @return true if this tag can be deleted
     */
    public boolean isDeletable() {
        return false;
    }

    /**
     * @return true if this tag can be edited
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * Menu items for modifying this tag.
     *
     * @return a list of menu items, or null if none
     */
    public JMenuItem[] getMenuItems() {
        return null;
    }

    public Dimension getPreferredSize() {
        return null;
    }

    public AbstractTagComponent<? extends Tag> createTagComponent(TagContext tagContext) {
        // This is the default component, and subclasses override it to supply their own.
        return new TagComponent<>(this, tagContext);
    }
}
