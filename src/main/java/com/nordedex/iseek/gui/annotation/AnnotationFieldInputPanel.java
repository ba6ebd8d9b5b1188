/*
 * Builds the controls for entering one note field's value: a bold name label, an input component
 * chosen from the field's value type and filled with any given value, and a button that lists the
 * field's constraints. The constructor does not add these to the panel itself; it exposes
 * labelPanel, valuePanel and constraintPanel as public fields for a containing layout to place.
 * getInputValue reads back whatever the input component holds.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.gui.DateButton;
import com.nordedex.iseek.gui.SearchInputComponent;
import com.nordedex.utilities.GuiUtils;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * this panel present a Field and input control for the note type dialog
 */
public class AnnotationFieldInputPanel extends JPanel {
    /**
     * The field definition this panel was built for; the constraints button reads its constraint
     * list when clicked.
     */
    public DocumentNoteField field;
    public JPanel valuePanel;
    public JPanel labelPanel = new JPanel(new GridLayout());
    public JPanel constraintPanel;
    /**
     * The value control chosen in the constructor; getInputValue reads from it.
     */
    public SearchInputComponent inputComponent=null;

    /**
     * initlialize this panel for the given Field
     * @param fieldDefinition field definition to create control for
     * @param value default value (null if none)
     */
    public AnnotationFieldInputPanel(final DocumentNoteField fieldDefinition, Object value) {
        this.field = fieldDefinition;
        Font font = getFont();
        JLabel label = new JLabel("    " + fieldDefinition.getName() + ": ",SwingConstants.LEFT);
        label.setOpaque(false);
        label.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
        Class type = fieldDefinition.getValueType();
        // the numbers select the kind of input control the component shows
        if(fieldDefinition.isEnumeratedField()) {
            // Enumeration is tested before the value type, so an enumerated String field gets a
            // drop-down of its enumeration values rather than a text box.
            inputComponent = new SearchInputComponent(9, fieldDefinition.getEnumerationValues());
            if (value != null) {
                // A starting value is set by reaching into the component's selected control, whose
                // class depends on the branch: a combo box here, a text field for text, number and
                // URL types, and a panel whose first child is a DateButton for dates.
                JComboBox combo = (JComboBox) inputComponent.getSelectedComponent();
                combo.setSelectedItem(value);
            }

        } else if(type == String.class){
            inputComponent = new SearchInputComponent(2);
            if (value != null) {
                JTextField tfld = (JTextField) inputComponent.getSelectedComponent();
                tfld.setText(value.toString());
            }
            
        } else if(type == Integer.class){
            inputComponent = new SearchInputComponent(6);
            if (value != null) {
                JTextField tfld = (JTextField) inputComponent.getSelectedComponent();
                tfld.setText(value.toString());
            }
            
        } else if(type == Double.class){
            inputComponent = new SearchInputComponent(7);
            if (value != null) {
                JTextField tfld = (JTextField) inputComponent.getSelectedComponent();
                tfld.setText(value.toString());
            }
            
        } else if(type == Float.class){
            inputComponent = new SearchInputComponent(8);
            if (value != null) {
                JTextField tfld = (JTextField) inputComponent.getSelectedComponent();
                tfld.setText(value.toString());
            }
            
        } else if(type == Boolean.class){
            // Booleans reuse the drop-down control with the two fixed choices true and false.
            Object[] bools = new Object[] {true,false};
            inputComponent = new SearchInputComponent(9, bools);
            if (value != null) {
                JComboBox combo = (JComboBox) inputComponent.getSelectedComponent();
                combo.setSelectedItem(value);
            }
            
        } else if(type == Date.class){
            inputComponent = new SearchInputComponent(1);
            if (value != null) {
                DateButton dateButton = (DateButton)inputComponent.getSelectedComponent().getComponent(0);
                dateButton.setDate((Date)value);
            }
            
        } else if(type == URL.class){
            inputComponent = new SearchInputComponent(11);
            if (value != null) {
                JTextField tfld = (JTextField) inputComponent.getSelectedComponent();
                tfld.setText(value.toString());
            }
        } else {
            Logs.logFine("<<< UNSUPPORTED FIELD TYPE: >>> "+type.toString());
        }
        inputComponent.getSelectedComponent().setToolTipText("Enter Value");
        inputComponent.setOpaque(true);
        JButton btnViewConstraints = new JButton("View Constraints");
        // Button transparency follows the application-wide MenuHelper setting.
        if (MenuHelper.transparentButtons) {
            btnViewConstraints.setOpaque(false);
        }
        btnViewConstraints.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List<Constraint> cons = fieldDefinition.getConstraints();
                // The listener checks again for an empty list, although the button is disabled in
                // that case below.
                if (!cons.isEmpty()) {
                    String stres = Constraint.constraintsToString(cons);
                    GuiUtils.showMessage(null, stres, "Constraints on '" + fieldDefinition.getName() + "'", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        if (fieldDefinition.getConstraints().isEmpty()) {
            btnViewConstraints.setEnabled(false);
            btnViewConstraints.setToolTipText("(No Constraints)");
        } else {
            btnViewConstraints.setToolTipText("View Constraints");
        }
        labelPanel.add(label);
        labelPanel.setOpaque(false);
        valuePanel = GuiUtils.createBorderedPanel(inputComponent,  1, 1, 1, 0, true, false);
        constraintPanel = GuiUtils.createBorderedPanel(btnViewConstraints, 1,0,1,1, false,false);
    }

    /**
     * Delegates to the input component, so the form of the value depends on which control was
     * chosen in the constructor.
     */
    public final Object getInputValue() {
        return inputComponent.getValue();
    }
}
