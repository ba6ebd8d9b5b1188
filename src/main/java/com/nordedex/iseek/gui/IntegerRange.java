package com.nordedex.iseek.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Displays a range of two JTextFields for input where only integer values are accepted.
 * The getLower and getUpper values will only return a non null value when they have
 * some input.
 *
 */
public class IntegerRange extends JPanel {
    private JTextField lower, upper;


    public IntegerRange() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(0, 2, 0, 2);

        lower = new JTextField();
        lower.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());

        upper = new JTextField();
        upper.setDocument(RestrictedTextFieldDocuments.createIntegerOnlyDocument());

        add(lower, c);
        // The label gets no extra width, so spare space is split between the two fields.
        c.weightx = 0;
        add(new JLabel("and"), c);
        c.weightx = 1;
        add(upper, c);

        this.setOpaque(false);
    }

    public final Integer getLower() {
        // An empty field means no bound. Otherwise the text is parsed as an int, which throws
        // NumberFormatException if it is outside the int range.
        if(lower.getText().equals(""))
            return null;

        return new Integer(lower.getText());
    }

    public final Integer getUpper() {
        if(upper.getText().equals(""))
            return null;

        return new Integer(upper.getText());
    }
}
