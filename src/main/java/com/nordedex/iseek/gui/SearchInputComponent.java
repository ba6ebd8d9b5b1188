/*
 * Panel that shows one of several search input widgets, chosen by an integer input type, and
 * converts that widget's contents into a typed query value. All widgets are built once at
 * construction into a map keyed by the type number as a string. setSelectedComponent swaps which
 * one sits in the panel's centre, and it can rebuild the options combo box. getValue reads the
 * current widget by type: a Date, Integer, Float, Double, String, URL, Date[], String[],
 * Integer[], Double[] or the chosen option. Key listeners are attached to the text-field widgets
 * rather than to the panel.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SearchInputComponent extends JPanel {

    /**
     * Sentinel placed first in options combo boxes built by the constructor. getValue compares by
     * identity and reports it as null, so an unchosen option reads as no value.
     */
    public static final Object CHOOSE_VALUE_PLACEHOLDER = new Object(){
        @Override
        public String toString() {
            return "Choose a value...";
        }
    };
    
    /**
     * Input type number of the widget currently shown. It must match a key in allComponents, or
     * getValue and the panel contents fail.
     */
    private int currentlySelectedComponent;

    // input components keyed by their input type number as a string
    private HashMap allComponents = new HashMap();

    /**
     * values fills the options combo box (type 9) behind the placeholder; the other constructor
     * leaves that combo box empty.
     */
    public SearchInputComponent(int initiallySelectedInputComponent, Object[] values) {
        this.currentlySelectedComponent = initiallySelectedInputComponent;
        initComponents(values);
    }

    public SearchInputComponent(int initiallySelectedInputComponent){
        this.currentlySelectedComponent = initiallySelectedInputComponent;
        initComponents(null);
    }

    private void initComponents(Object[] values) {
        // Type 1 wraps the date button in a GridBagLayout panel with fill NONE and WEST anchor, so
        // the button keeps its preferred size at the left instead of stretching. getValue unwraps
        // it with getComponent(0).
        DateButton dateChooser = new DateButton(null, true);
        dateChooser.setOpaque(!MenuHelper.transparentButtons);
        JPanel dateChooserContainerPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        dateChooserContainerPanel.setOpaque(false);
        dateChooserContainerPanel.add(dateChooser, gridBagConstraints);
        
        // Registered types are 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 13, 14 and 15. There are no widgets
        // for 5 or 12.
        allComponents.put(String.valueOf(1), dateChooserContainerPanel);
        allComponents.put(String.valueOf(2),
                new JTextField(""));
        allComponents.put(String.valueOf(11),  new JTextField(""));
        allComponents.put(String.valueOf(13),
                new HistorySearchField("searchHistory"));
        JTextArea textArea = new JTextArea("");
        textArea.setMargin(new Insets(4,3,0,0));
        // The text area takes this panel's font.
        textArea.setFont(getFont());
        allComponents.put(String.valueOf(10), textArea);
        allComponents.put(String.valueOf(3),
                new DateButtonRange());

        allComponents.put(String.valueOf(4), new AuthorTextField());
        JTextField integerField = new JTextField("");
        integerField.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());
        allComponents.put(String.valueOf(6), integerField);
        JTextField doubleField = new JTextField("");
        doubleField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());

        allComponents.put(String.valueOf(7),
                doubleField);
        JTextField floatField = new JTextField("");
        // Types 7 and 8 both use the double-only document. They differ only in whether getValue
        // parses a Double or a Float.
        floatField.setDocument(RestrictedTextFieldDocuments.createDoubleOnlyDocument());
        allComponents.put(String.valueOf(8),  floatField);
        if(values == null){
            allComponents.put(String.valueOf(9), new JComboBox());
        }
        else{
            // The given values move up one slot behind the placeholder. For example, {"A","B"}
            // becomes {placeholder, "A", "B"}, and the placeholder is selected first.
            Object[] valuesWithPlaceHolder = new Object[values.length+1];
            System.arraycopy(values, 0, valuesWithPlaceHolder, 1, values.length);
            valuesWithPlaceHolder[0] = CHOOSE_VALUE_PLACEHOLDER;
            JComboBox comboBox = new JComboBox(valuesWithPlaceHolder);
            comboBox.setOpaque(false);
            allComponents.put(String.valueOf(9),  comboBox);
        }
        allComponents.put(String.valueOf(14),
                new IntegerRange());
        allComponents.put(String.valueOf(15),
                new DoubleRange());

        // The initial type must be one of the registered keys; otherwise the lookup yields null
        // and nothing usable is added.
        JComponent selectedComponent = (JComponent) allComponents.get(
                String.valueOf(this.currentlySelectedComponent));
        setLayout(new BorderLayout());
        add(selectedComponent, BorderLayout.CENTER);
        setVisible(true);
        setOpaque(false);
    }


    public final void setSelectedComponent(int index, Object[] values) {
        // The panel is rebuilt only when the type changes or new values arrive, so re-selecting
        // the same type with null values keeps its current contents.
        if(index!=this.currentlySelectedComponent || values != null){
            this.currentlySelectedComponent = index;
            if(values != null){
                // This replacement combo box has no placeholder, so its first value is selected
                // from the start and getValue never returns null for it.
                JComboBox comboBox = new JComboBox(values);
                comboBox.setOpaque(false);
                allComponents.put(String.valueOf(9), comboBox);
            }
            JComponent selectedComponent = (JComponent) allComponents.get(
                    String.valueOf(this.currentlySelectedComponent));
            // Removing everything first ensures only one widget is in the centre.
            removeAll();
            add(selectedComponent, BorderLayout.CENTER);
            repaint();
        }
    }

    public final JComponent getSelectedComponent() {
        return (JComponent) allComponents.get(String.valueOf(this.currentlySelectedComponent));
    }

    @Override
    public final boolean requestFocusInWindow() {
        // The panel's own focus result is returned, while focus is also passed to the shown widget
        // so typing lands in it.
        boolean success = super.requestFocusInWindow();
        JComponent component = (JComponent) allComponents.get(String.valueOf(this.currentlySelectedComponent));

        if(component == null) return success;
        component.requestFocusInWindow();
        return success;

    }

    /**
     * Returns null for an empty numeric field, for the options placeholder and for unregistered
     * types. A URL field with invalid text returns the raw String instead of a URL.
     */
    public final Object getValue() {
        JComponent component = (JComponent) allComponents.get(String.valueOf(this.currentlySelectedComponent));
        Object result = null;

        String intText;
        switch (this.currentlySelectedComponent) {
            case 1: // date
                DateButton button = (DateButton) component.getComponent(0);
                result = button.date;
                break;
            case 6: // integer
                intText = ((JTextField) component).getText();
                if(intText.length()==0) return null;
                // Non-empty text is parsed directly. Text the integer-only document lets through
                // but that is not a full number makes the constructor throw NumberFormatException.
                result = new Integer(intText);
                break;
            case 8: // float
                intText = ((JTextField) component).getText();
                if(intText.length()==0) return null;
                result = new Float(((JTextField) component).getText());
                break;
            case 7: // double
                intText = ((JTextField) component).getText();
                if(intText.length()==0) return null;
                result = new Double(((JTextField) component).getText());
                break;
            case 2: // text
                result = ((JTextField) component).getText();
                break;
            case 10: // text area
                result = ((JTextArea) component).getText();
                break;
            case 13: // history search
                result = ((HistorySearchField) component).getText();
                break;
            case 3: // date range
                Date startDate = ((DateButtonRange) component).getStartDate();
                Date endDate = ((DateButtonRange) component).getEndDate();
                // Both ends are returned as a two-element array in start, end order.
                result = new Date[]{startDate, endDate};
                break;
            case 4: // author
                String lastName = ((AuthorTextField) component).getLastName();
                String initials = ((AuthorTextField) component).getInitials();
                // Returned as {lastName, initials}.
                result = new String[]{lastName, initials};
                break;
            case 9: // options
                Object sel = ((JComboBox) component).getSelectedItem();
                if (sel == CHOOSE_VALUE_PLACEHOLDER) {
                    result = null;
                } else {
                    result = sel;
                }
                break;
            case 14: // integer range
                result = (new Integer[]{((IntegerRange) component).getLower(),
                                        ((IntegerRange) component).getUpper()});
                break;
            case 15: // double range
                result = (new Double[]{((DoubleRange) component).getLower(),
                                       ((DoubleRange) component).getUpper()});
                break;
            case 11: // url
                String v = ((JTextField) component).getText();
                if (v.startsWith("www.")) {
                    v = "http://" + v;
                }
                try {
                    result = new URL(v);
                } catch (MalformedURLException e) {
                    // After the user is warned, the unparsed text is returned, so callers may
                    // receive a String here instead of a URL.
                    GuiUtils.showHtmlMessage(this, "The Link \"" + v + "\" is not valid.\n" +
                            "It should look like \"http://www.sample.example\".");
                    result = v;
                }
                break;
            default:
                // Types without a case here, including any unregistered number, yield null.
                Logs.logFine("Could not find Component");
                break;
        }
        return result;
    }


    @Override
    public final void addKeyListener(KeyListener listener) {
        Iterator it = allComponents.values().iterator();
        while (it.hasNext()) {
            JComponent component = (JComponent) it.next();
            if (component instanceof JTextField || component instanceof AuthorTextField) {
                component.addKeyListener(listener);
            }
        }
    }

}
