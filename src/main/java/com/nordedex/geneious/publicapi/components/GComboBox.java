/*
 * A combo box whose renderer draws null, empty and JSeparator items as separators and greys out
 * items that report themselves disabled; it also adds descriptions, icons or alternative text in
 * the dropdown. Each rendered cell passes through trackForSizeAdjustment, which records the widest
 * cell, stores per-item heights and finds the popup. A popup listener uses these just before the
 * popup shows to size it to its items. ComboListener puts the selection back to the last enabled,
 * non-separator item. Every constructor except the model one installs a model whose selection
 * changes fire no contentsChanged unless the box is editable.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.JTextComponent;

/**
 * A combo box whose dropdown is sized to fit its items, with support for disabled items,
 * item descriptions, icons and alternative dropdown text.
 */
public class GComboBox extends JComboBox {
    /**
     * Item count at construction, used only to size the itemHeights map.
     */
    int numItems;
    /**
     * Rendered heights keyed by item rather than index, so equal items share one entry; cleared
     * whenever the renderer changes.
     */
    HashMap<Object, Integer> itemHeights;
    private Font originalFont;

    public GComboBox(final ComboBoxModel aModel) {
        super(aModel);
        numItems = aModel.getSize();
        itemHeights = new HashMap<Object, Integer>(numItems);
        init(false);
    }

    public GComboBox(Object[] items) {
        super(new DefaultModelWhereSetSelectedItemDoesntFireContentsChanged(items));
        numItems = items.length;
        itemHeights = new HashMap<Object, Integer>(numItems);
        init(false);
    }

    public GComboBox(Collection<?> items) {
        this(items.toArray(new Object[items.size()]));
    }

    /**
     * Skips init, so no renderer, popup sizing, ComboListener or font capture is set up.
     */
    GComboBox(Object[] items, Object dummy) {
        super(new DefaultModelWhereSetSelectedItemDoesntFireContentsChanged(items));
        numItems = items.length;
        itemHeights = new HashMap<Object, Integer>(numItems);
    }

    public GComboBox(Vector<?> items) {
        super(new DefaultModelWhereSetSelectedItemDoesntFireContentsChanged(items));
        numItems = items.size();
        itemHeights = new HashMap<Object, Integer>(numItems);
        init(false);
    }

    public GComboBox() {
        super(new DefaultModelWhereSetSelectedItemDoesntFireContentsChanged());
        numItems = 0;
        itemHeights = new HashMap<Object, Integer>(numItems);
        init(false);
    }

    public GComboBox(boolean small) {
        super(new DefaultModelWhereSetSelectedItemDoesntFireContentsChanged());
        numItems = 0;
        itemHeights = new HashMap<Object, Integer>(numItems);
        init(small);
    }

    /**
     * A model whose setSelectedItem doesn't fire contentsChanged unless the combo box is editable
     */
    public static class DefaultModelWhereSetSelectedItemDoesntFireContentsChanged extends DefaultComboBoxModel {
        /**
         * Mirrors the owning combo's editable state; GComboBox keeps it in step through
         * setEditableFlagOnModelIfPossible.
         */
        private boolean isEditableComboBox = false;
        /**
         * Reflective handle to DefaultComboBoxModel's private selectedObject, so the selection can
         * be written without fireContentsChanged. Each constructor fails with a RuntimeException
         * if the field is absent.
         */
        private final Field selectedObjectField;

        public DefaultModelWhereSetSelectedItemDoesntFireContentsChanged() {
            try {
                selectedObjectField = DefaultComboBoxModel.class.getDeclaredField("selectedObject");
                selectedObjectField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        public DefaultModelWhereSetSelectedItemDoesntFireContentsChanged(Object[] items) {
            super(items);
            try {
                selectedObjectField = DefaultComboBoxModel.class.getDeclaredField("selectedObject");
                selectedObjectField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        public DefaultModelWhereSetSelectedItemDoesntFireContentsChanged(Vector<?> items) {
            super(items);
            try {
                selectedObjectField = DefaultComboBoxModel.class.getDeclaredField("selectedObject");
                selectedObjectField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // Editable boxes use the normal path, which notifies model listeners.
            if(isEditableComboBox) {
                super.setSelectedItem(anObject);
                return;
            }
            boolean equal = true;
            Object temp;
            try {
                temp = selectedObjectField.get(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            // Null-aware inequality: current null and new "A" writes the field; current "A" and
            // new "A" leaves it alone. Listeners on the model receive no contentsChanged event
            // either way.
            if ((temp != null && !temp.equals(anObject)) ||
                    (temp == null && anObject != null)) {
                equal = false;
            }
            if (!equal) {
                try {
                    selectedObjectField.set(this, anObject);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        private void setEditableComboBox(boolean isEditable) {
            this.isEditableComboBox = isEditable;
        }
    }

    @Override
    public void setModel(ComboBoxModel aModel) {
        super.setModel(aModel);
        setEditableFlagOnModelIfPossible();
    }

    /**
     * Only the custom model carries the flag; other models are left untouched.
     */
    private void setEditableFlagOnModelIfPossible() {
        ComboBoxModel currentModel = getModel();
        if(currentModel instanceof DefaultModelWhereSetSelectedItemDoesntFireContentsChanged) {
            ((DefaultModelWhereSetSelectedItemDoesntFireContentsChanged)currentModel).setEditableComboBox(isEditable());
        }
    }

    @Override
    public void setEditable(boolean aFlag) {
        super.setEditable(aFlag);
        setEditableFlagOnModelIfPossible();
        if(aFlag) {
            // The editor component gets edit-menu, undo and popup-menu support only when it is a
            // text component.
            Component editorComponent = getEditor().getEditorComponent();
            if(editorComponent instanceof JTextComponent) { // could be a combo box with icons in it or something crazy
                GuiUtilities.addEditMenuSupport((JTextComponent) editorComponent);
                GuiUtilities.addUndoSupport((JTextComponent) editorComponent);
                GuiUtilities.addPopupEditMenu((JTextComponent) editorComponent);
            }

            if(SystemUtilities.isMac()) {
                getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent e) {
                        if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                            // popup is set only in trackForSizeAdjustment, in the same call that
                            // sets list, so list is non-null here. Enter commits the highlighted
                            // list item, or the typed text if nothing is highlighted.
                            if(popup != null && popup.isVisible()) {
                                Object highlightedItem = list.getSelectedValue();
                                if(highlightedItem != null) {
                                    setSelectedItem(highlightedItem);
                                }
                                else if(editorComponent instanceof JTextComponent) {
                                    setSelectedItem(((JTextComponent)editorComponent).getText());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * popup is found on demand from the rendered list; list holds the last list passed to the
     * renderer.
     */
    BasicComboPopup popup;
    private JList list;

    public void setSmall(final boolean small) {
        // Uses originalFont from init, so it must not run before init; small means one point
        // smaller.
        setFont(small ? originalFont.deriveFont(originalFont.getSize() - 1.0f) : originalFont);
    }

    /**
     * Widest preferred cell width seen so far; -1 until a cell is rendered and reset to -1
     * whenever items change.
     */
    int largestCell = -1;
    double totalHeight = 0;
    int heightCounter = 0;

    /**
     * Text field with a 5px left inset. setText returns early when the text is unchanged, so the
     * document content is not replaced with the same text.
     */
    static class ComboTextField extends JTextField {
        public ComboTextField(String text, int columns) {
            super(text, columns);
            setBorder(new EmptyBorder(0, 5, 0, 0));
        }

        public void setText(String s) {
            if (this.getText().equals(s))
                return;
            super.setText(s);
        }
    }

    /**
     * Puts a ComboTextField into BasicComboBoxEditor's private editor field by reflection. If that
     * fails, the stack trace is printed and setEditor is skipped, leaving the current editor. The
     * combo is then laid out again: the arrow button (an AbstractButton) goes EAST and every other
     * child goes WEST.
     */
    private void setEditor() {
        BasicComboBoxEditor editor = new BasicComboBoxEditor();
        ComboTextField result = new ComboTextField("", 9);

        Field f;
        try {
            f = BasicComboBoxEditor.class.getDeclaredField("editor");
            f.setAccessible(true);
            f.set(editor, result);
            setEditor(editor);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.setLayout(new BorderLayout());
        Component[] c = this.getComponents();
        for (Component component : c) {
            if (component instanceof AbstractButton) {
                this.add(component, BorderLayout.EAST);
            } else
                this.add(component, BorderLayout.WEST);
        }
    }

    private void init(final boolean small) {
        // Also caps how many items the popup listener adds up for height.
        this.setMaximumRowCount(40);
        // The font is captured before setSmall, which derives the small font from it.
        originalFont = getFont();
        setOpaque(false);
        setSmall(small);
        //on Windows XP, replace the editor with a plain text field
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows XP")) {
            setEditor();
        }

        // Each call builds a new BasicComboBoxRenderer label, so nothing set on a label carries
        // over to the next cell.
        setRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof JSeparator) {
                    trackForSizeAdjustment(list, index, (JSeparator) value);
                    return (JSeparator) value;
                }

                if (value == null || value.toString().equals("")) {
                    JSeparator result = new JSeparator();
                    trackForSizeAdjustment(list, index, result);
                    return result;
                }

                JLabel defaultResult = new BasicComboBoxRenderer();
                String result = value.toString();

                // Index -1 is the closed box's own display, so alternative text and descriptions
                // appear only in the dropdown.
                if (index != -1 && value instanceof AlternativeDropDownTextProvider) {
                    result = ((AlternativeDropDownTextProvider) value).getDropDownText(isSelected);
                } else if (value instanceof DescriptionProvider) {
                    String description = ((DescriptionProvider) value).getDescription();

                    if (index != -1 && description != null && description.length() != 0) {  // show the description in the dropdown
                        int maxTotalWidth = 200;
                        // Lengths are in characters: name, plus 2, plus description, plus 1. With
                        // a 50-char name and a 180-char description, fullWidth is 233, so the
                        // description is cut to max(0, 180-33)=147 chars plus "...".
                        int fullWidth = result.length() + 2 + description.length() + 1;

                        if (fullWidth > maxTotalWidth) {
                            int truncatedLen = Math.max(0, description.length() - (fullWidth - maxTotalWidth));

                            description = description.substring(0, truncatedLen) + "...";
                        }

                        // Grey only when unselected, so selected rows keep the list's selection
                        // foreground.
                        String htmlOpenBoldTag = !isSelected ? "<font color=\"gray\">" : "";
                        String htmlCloseBoldTag = !isSelected ? "</font>" : "";

                        // Strips the outer html wrapper ("<html>" is 6 chars, "</html>" 7) so name
                        // and description can share one html string.
                        if (result.toLowerCase().startsWith("<html>")) {
                            result = result.substring(6);

                            if (result.toLowerCase().endsWith("</html>")) {
                                result = result.substring(0, result.length() - 7);
                            }
                            if (isSelected) {
                                result = stripFontTags(result);
                            }
                        }

                        // Example: name "Foo" with description "(bar)" gives "<html>Foo
                        // (bar)</html>", the description in a gray font when unselected. A
                        // description not starting with "(" is joined with a colon and two spaces.
                        String join = description.startsWith("(") ? " " : ":  ";

                        result = "<html>" + result + join + htmlOpenBoldTag + description + htmlCloseBoldTag + "</html>";

                    } else {
                        // Selected html items lose their font tags so the selection colours show.
                        if (index != -1 && isSelected && result.toLowerCase().startsWith("<html>")) {
                            result = stripFontTags(result);
                        }
                    }
                }

                if (result.toLowerCase().startsWith("<html><center>")) {
                    defaultResult.setHorizontalAlignment(SwingConstants.CENTER);
                }

                defaultResult.setText(result);
                defaultResult.setIcon(null);
                if (value instanceof IconsProvider) {
                    Icons icons = ((IconsProvider) value).getIcons();
                    if (icons != null) {
                        defaultResult.setIcon(icons.getIcon16());
                    }
                }
                defaultResult.setOpaque(true);

                if (isSelected) {
                    defaultResult.setBackground(list.getSelectionBackground());
                    defaultResult.setForeground(list.getSelectionForeground());
                }
                else {
                    defaultResult.setBackground(list.getBackground());
                    defaultResult.setForeground(list.getForeground());
                }

                // Disabled items keep the list background even when selected. Their text colour is
                // darkened if it matches that background, so the text stays visible.
                if (!itemIsEnabled(value)) {
                    Color labelForeground = GuiUtilities.getDisabledLabelForegroundColor();
                    Color listBackground = list.getBackground();

                    if (labelForeground.equals(listBackground)) {
                        labelForeground = labelForeground.darker();
                    }

                    defaultResult.setForeground(labelForeground);
                    defaultResult.setBackground(listBackground);
                }

                trackForSizeAdjustment(list, index, defaultResult);

                return defaultResult;
            }

        });

        addPopupCustomWidthAdjustmentListener();
        // If the current item is disabled, the first enabled item is selected; if none is enabled,
        // construction fails. An empty box has a null selection, which counts as enabled, so it
        // passes.
        if(!itemIsEnabled(getSelectedItem())) {
            for(int i = 0; i < getItemCount(); i++) {
                if(itemIsEnabled(getItemAt(i))) {
                    setSelectedIndex(i);
                    break;
                }
                if(i == getItemCount() - 1) {
                    throw new IllegalArgumentException("All items in combobox are disabled. This is not supported because one value" +
                            "must be selected at all times.");
                }
            }
        }

        // Created after the reselection above, so its first remembered item is enabled.
        addActionListener(new ComboListener(this));

        if (getEditor().getEditorComponent() instanceof JTextField) {
            ((JTextField) getEditor().getEditorComponent()).setDocument(new ValidXMLText());
        }
    }

    /**
     * Looks three parents up from the list for the BasicComboPopup. Widths are recorded on every
     * call, including index -1. A height is stored only once per item, and the first rendering
     * wins.
     */
    void trackForSizeAdjustment(JList listParam, int index, JComponent result) {
        if (popup == null) {
            Container c = getGreatGrandparent(listParam);
            if (c instanceof BasicComboPopup) {
                popup = (BasicComboPopup) c;
            }
        }
        Dimension d = result.getPreferredSize();
        int h = d.height;
        Border b = result.getBorder();


        // Example: a preferred height of 18 with 1px top and bottom insets is stored as 20.
        if(b != null && !b.getClass().getName().contains("FlatComboBoxUI$CellPaddingBorder")) { //FlatLaf's cell padding border is not added
            h += result.getInsets().top + result.getInsets().bottom;
        }
        if (d.width > largestCell) {
            largestCell = d.width;
        }
        // For index -1 the key is discarded, so the closed display never adds a height.
        Object key = getItemAt(index);
        if (index > -1 && !itemHeights.containsKey(key)) {
            itemHeights.put(key, h);
        }
        this.list = listParam;
    }

    void addPopupCustomWidthAdjustmentListener() {
        PopupMenuListener popupListener = new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Nothing can be sized until a rendered cell has revealed the popup.
                if (popup == null) {
                    return;
                }

                popup.setPreferredSize(null);
                popup.getPreferredSize();

                // Sum the heights of the items that will be visible
                int neededHeight = 2;

                // Only the first min(maximumRowCount, item count) items are added up, and items
                // with no stored height are rendered now to get one. Three 20px items give
                // 2+60=62.
                int numItems = getItemCount();
                int max = getMaximumRowCount();
                int loopCount = Math.min(max, numItems);
                for (int i = 0; i < loopCount; i++) {
                    Object item = getItemAt(i);
                    Integer height = itemHeights.get(item);
                    if (height == null) {
                        JComponent c = (JComponent) getRenderer().getListCellRendererComponent(popup.getList(), item, i, false, false);
                        trackForSizeAdjustment(popup.getList(), i, c);
                        height = itemHeights.get(item);
                    }

                    if (height != null) {
                        neededHeight += height;
                    }
                }

                JScrollBar tmpSB = new JScrollBar();
                // Example: a 150px widest cell with a 17px scrollbar gives 150+3+17=170.
                int width = largestCell + 3 + (int) tmpSB.getPreferredSize().getWidth();

                Rectangle comboBounds = new Rectangle(getLocationOnScreen(), getSize());
                Rectangle monitorBounds = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(comboBounds);

                int spaceAboveMouse = comboBounds.y - monitorBounds.y;
                int spaceUnderMouse = (monitorBounds.y + monitorBounds.height) - (comboBounds.y + comboBounds.height);
                // A scrollbar is assumed only when the popup fits neither above nor below the
                // combo on its monitor.
                boolean needScrollBar = neededHeight > spaceAboveMouse && neededHeight > spaceUnderMouse;

                // The popup is never narrower than the combo. With a scrollbar a 200px combo
                // counts as 179 (never under 50), so a 170 width is raised to 179.
                int comboSize = getSize().width;
                if (needScrollBar) {
                    //leave room for the scrollbar
                    comboSize = Math.max(comboSize - 21, 50);
                }
                if (width < comboSize) {
                    width = comboSize;
                }

                Dimension d = new Dimension(width, neededHeight);

                // A single-cell grid makes the popup's child fill the forced size.
                popup.setLayout(new GridLayout(1, 1));
                popup.setPreferredSize(d);
                popup.pack();
                popup.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        };
        addPopupMenuListener(popupListener);
    }

    @Override
    public void setRenderer(ListCellRenderer aRenderer) {
        // The null check covers calls made before itemHeights is assigned, such as from the
        // superclass constructor. A new renderer may size cells differently, so cached heights are
        // dropped.
        if (itemHeights != null) {
            itemHeights.clear();
        }
        super.setRenderer(aRenderer);
    }

    private Container getGreatGrandparent(JList list) {
        Container parent = list.getParent();
        if (parent == null) {
            return null;
        }
        Container grandParent = parent.getParent();
        if (grandParent == null) {
            return null;
        }
        return grandParent.getParent();
    }

    /**
     * Reverting calls setSelectedItem, which fires another action event; the reverted item is
     * valid, so that second pass just records it. A null selection is ignored.
     */
    private static class ComboListener implements ActionListener {
        JComboBox comboBox;
        Object lastValidItem;

        ComboListener(JComboBox comboBox) {
            this.comboBox = comboBox;
            this.lastValidItem = comboBox.getSelectedItem();
        }

        public void actionPerformed(ActionEvent e) {
            Object selectedItem = comboBox.getSelectedItem();
            if (selectedItem == null) {
                return;
            }

            if (itemIsEnabled(selectedItem) && !(selectedItem instanceof JSeparator)) {
                lastValidItem = selectedItem;
            } else {
                comboBox.setSelectedItem(lastValidItem);
            }

        }
    }

    public interface EnabledStateProvider {
        boolean isEnabled();
    }

    public interface DescriptionProvider {
        String getDescription();
    }

    public interface IconsProvider {
        Icons getIcons();
    }

    public interface AlternativeDropDownTextProvider {
        String getDropDownText(boolean selected);
    }

    private static boolean itemIsEnabled(Object value) {
        // True for anything not implementing EnabledStateProvider, including null and separators.
        return !(value instanceof EnabledStateProvider && !((EnabledStateProvider) value).isEnabled());
    }

    @Override
    public void addItem(Object item) {
        super.addItem(item);
        resetPopupSize();
    }

    @Override
    public void insertItemAt(Object item, int index) {
        super.insertItemAt(item, index);
        resetPopupSize();
    }

    private void resetPopupSize() {
        // Only the width is reset; itemHeights stays, so items that remain keep their cached
        // heights.
        largestCell = -1;
    }

    @Override
    public void removeItem(Object anObject) {
        super.removeItem(anObject);
        resetPopupSize();
    }

    @Override
    public void removeItemAt(int anIndex) {
        super.removeItemAt(anIndex);
        resetPopupSize();
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        resetPopupSize();
    }

    @Override
    public void setSelectedIndex(int anIndex) {
        // A non-editable box can never be cleared through this method; the attempt is reported on
        // stderr and ignored.
        if (anIndex == -1 && !isEditable()) {
            System.err.println("Prevented index -1 from being selected in GComboBox");
            return;
        }
        super.setSelectedIndex(anIndex);
        repaint();
    }

    static String stripFontTags(String htmlText){
        // Removes opening and closing font tags, e.g. "<html><font color=\"red\">A</font></html>"
        // becomes "<html>A</html>".
        return htmlText.replaceAll("</?font[^>]*>", "");
    }
}
